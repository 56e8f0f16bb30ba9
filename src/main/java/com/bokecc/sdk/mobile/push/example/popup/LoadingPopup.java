/*
 * Loading popup with a tip and a DotsTextView. It has no buttons, so the code that shows it must
 * dismiss or replace it.
 */
package com.bokecc.sdk.mobile.push.example.popup;

import android.content.Context;
import android.widget.TextView;

import com.bokecc.dwlivedemo.R;
import com.bokecc.sdk.mobile.push.example.view.DotsTextView;

/**
 * 加载中弹窗：提示文字和动态的点
 */
public class LoadingPopup extends BasePopup {

    TextView mTip;
    DotsTextView mDots;

    public LoadingPopup(Context context, String tip) {
        super(context, R.layout.popup_loading);
        mTip.setText(tip);
    }
}
