/*
 * One-button popup for a tip or error. OK dismisses it and then calls the listener only when one
 * was given, so a null listener just closes it.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.bokecc.dwlivedemo.R;

/**
 * 单按钮提示弹窗，用于显示错误信息
 */
public class SingleBtnPopup extends BasePopup {

    TextView mTip;
    Button mOk;
    /**
     * Reuses CommonPopup's listener interface rather than declaring its own.
     */
    private CommonPopup.OnOKClickListener mListener;

    public SingleBtnPopup(Context context, String tip, CommonPopup.OnOKClickListener listener) {
        super(context, R.layout.popup_single_btn);
        mTip.setText(tip);
        mListener = listener;
    }

    void ok() {
        dismiss();
        if (mListener != null) {
            mListener.onClick();
        }
    }
}
