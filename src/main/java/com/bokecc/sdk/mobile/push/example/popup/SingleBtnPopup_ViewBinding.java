/*
 * Binds a SingleBtnPopup to its layout: the tip text and the OK button are stored on the target,
 * and OK clicks call target.ok(). The button view is kept so unbind() can remove its listener;
 * unbind() may run only once.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bokecc.dwlivedemo.R;

public class SingleBtnPopup_ViewBinding implements Unbinder {
  private SingleBtnPopup target;

  private View view2131231237;

  public SingleBtnPopup_ViewBinding(final SingleBtnPopup target, View source) {
    this.target = target;

    View view;
    target.mTip = Utils.findRequiredViewAsType(source, R.id.id_choose_dialog_tip, "field 'mTip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.id_choose_dialog_ok, "field 'mOk' and method 'ok'");
    target.mOk = Utils.castView(view, R.id.id_choose_dialog_ok, "field 'mOk'", Button.class);
    view2131231237 = view;
    // The debouncing listener ignores taps that come before the previous click is handled, so a
    // fast double tap calls ok() only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.ok();
      }
    });
  }

  @Override
  public void unbind() {
    SingleBtnPopup target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTip = null;
    target.mOk = null;

    // The anonymous listener holds the final target, so clearing it stops the button from keeping
    // the popup alive.
    view2131231237.setOnClickListener(null);
    view2131231237 = null;
  }
}
