/*
 * Base activity of the demo screens; toastOnUiThread posts a short Toast through runOnUiThread, so
 * callers on any thread can show one.
 */
package com.bokecc.dwlivedemo.base;

import android.app.Activity;
import android.widget.Toast;

/**
 * Demo界面基类
 */
public class BaseActivity extends Activity {

    /**
     * 在UI线程中显示Toast，可在任意线程调用
     */
    public void toastOnUiThread(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
