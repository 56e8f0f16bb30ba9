/*
 * Binds a SingleChoosePopup's title text and RecyclerView from the source view into the target's
 * mTitle and mGroup fields. unbind() nulls both fields and can run only once.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bokecc.dwlivedemo.R;

public class SingleChoosePopup_ViewBinding implements Unbinder {
  private SingleChoosePopup target;

  public SingleChoosePopup_ViewBinding(SingleChoosePopup target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.id_single_choose_title, "field 'mTitle'", TextView.class);
    // Only the RecyclerView itself is bound here; its adapter and items are left to the popup.
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.id_single_choose_group, "field 'mGroup'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SingleChoosePopup target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mGroup = null;
  }
}
