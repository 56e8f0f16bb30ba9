/*
 * Binds a CommonPopup to its layout: the constructor finds the tip text and the OK and cancel
 * buttons in the source view, stores them on the target, and sends each button's clicks to
 * target.ok() or target.cancel(). Both button views are kept here so that unbind() can remove
 * their listeners. unbind() may run only once; after it, the target's fields are null.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bokecc.dwlivedemo.R;

public class CommonPopup_ViewBinding implements Unbinder {
  private CommonPopup target;

  private View view2131231237;

  private View view2131231236;

  public CommonPopup_ViewBinding(final CommonPopup target, View source) {
    this.target = target;

    View view;
    target.mTip = Utils.findRequiredViewAsType(source, R.id.id_choose_dialog_tip, "field 'mTip'", TextView.class);
    // The same looked-up view serves both the typed field and the click listener, and it is kept
    // so unbind() can detach that listener.
    view = Utils.findRequiredView(source, R.id.id_choose_dialog_ok, "field 'mOk' and method 'ok'");
    target.mOk = Utils.castView(view, R.id.id_choose_dialog_ok, "field 'mOk'", Button.class);
    view2131231237 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.ok();
      }
    });
    view = Utils.findRequiredView(source, R.id.id_choose_dialog_cancel, "field 'mCancel' and method 'cancel'");
    target.mCancel = Utils.castView(view, R.id.id_choose_dialog_cancel, "field 'mCancel'", Button.class);
    view2131231236 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    CommonPopup target = this.target;
    // A second unbind() fails here because this.target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTip = null;
    target.mOk = null;
    target.mCancel = null;

    view2131231237.setOnClickListener(null);
    view2131231237 = null;
    view2131231236.setOnClickListener(null);
    view2131231236 = null;
  }
}
