/*
 * Confirmation popup with a tip, OK and cancel. OK dismisses first and then calls the listener if
 * one was given; cancel only dismisses.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.bokecc.dwlivedemo.R;

/**
 * 确认弹窗：提示文字、确定和取消
 */
public class CommonPopup extends BasePopup {

    TextView mTip;
    Button mOk;
    Button mCancel;
    private OnOKClickListener mListener;

    public CommonPopup(Context context, String tip, OnOKClickListener listener) {
        super(context, R.layout.popup_common);
        // mTip is already bound by the BasePopup constructor, so it can be set here.
        mTip.setText(tip);
        mListener = listener;
    }

    void ok() {
        dismiss();
        if (mListener != null) {
            mListener.onClick();
        }
    }

    void cancel() {
        dismiss();
    }

    public interface OnOKClickListener {
        void onClick();
    }
}
