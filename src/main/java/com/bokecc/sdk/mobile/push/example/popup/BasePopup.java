/*
 * Base for the demo popups. The constructor inflates the layout, binds the subclass's views with
 * ButterKnife and wraps the content in a focusable PopupWindow. show centers the window over the
 * anchor's window, and dismiss closes it and unbinds it once, after which the instance is not
 * reused.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 弹窗基类：加载布局并用ButterKnife绑定子类的控件，关闭时解除绑定（关闭后不再复用）
 */
public abstract class BasePopup {

    protected Context mContext;
    private PopupWindow mPopupWindow;
    private Unbinder mUnbinder;

    public BasePopup(Context context, int layoutId) {
        mContext = context;
        View contentView = LayoutInflater.from(context).inflate(layoutId, null);
        // Binding runs inside this super constructor, so subclass view fields are already set when
        // the subclass constructor continues.
        mUnbinder = ButterKnife.bind(this, contentView);
        // The last argument makes the window focusable, so it receives touches and the back key.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void show(View anchor) {
        mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        // A null unbinder marks the popup as dismissed, which makes repeated dismiss calls no-ops.
        if (mUnbinder == null) {
            return;
        }
        mPopupWindow.dismiss();
        mUnbinder.unbind();
        mUnbinder = null;
    }
}
