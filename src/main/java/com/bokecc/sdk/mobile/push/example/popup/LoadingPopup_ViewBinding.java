/*
 * Binds a LoadingPopup's tip text and DotsTextView from the source view into the target's fields.
 * unbind() nulls both fields and clears the target, so a second call throws IllegalStateException.
 * No click handlers are attached.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bokecc.dwlivedemo.R;
import com.bokecc.sdk.mobile.push.example.view.DotsTextView;

public class LoadingPopup_ViewBinding implements Unbinder {
  private LoadingPopup target;

  public LoadingPopup_ViewBinding(LoadingPopup target, View source) {
    this.target = target;

    // A missing id or a wrong view type fails here, when the binding is built.
    target.mTip = Utils.findRequiredViewAsType(source, R.id.id_loading_tip, "field 'mTip'", TextView.class);
    target.mDots = Utils.findRequiredViewAsType(source, R.id.id_loading_dots, "field 'mDots'", DotsTextView.class);
  }

  @Override
  public void unbind() {
    LoadingPopup target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTip = null;
    target.mDots = null;
  }
}
