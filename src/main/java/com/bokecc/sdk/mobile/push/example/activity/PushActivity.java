/*
 * Screen that previews the camera and pushes a live stream through the DWPushSession returned by
 * getInstance, showing status text and one popup at a time. onCreate reads the DWPushConfig from
 * the Intent and posts startPush on the root view, which showPopup uses as the popup anchor.
 * Session callbacks go through runOnUiThread before touching views, so they work from whatever
 * thread the session uses. Choosing another node writes the index into the shared config, stops
 * the session and starts again, while confirming stop stops the session and finishes. Lifecycle
 * calls reach the session only after startPush has set it.
 */
package com.bokecc.sdk.mobile.push.example.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bokecc.dwlivedemo.R;
import com.bokecc.dwlivedemo.base.BaseActivity;
import com.bokecc.sdk.mobile.push.core.DWPushConfig;
import com.bokecc.sdk.mobile.push.core.DWPushSession;
import com.bokecc.sdk.mobile.push.core.listener.DWOnPushStatusListener;
import com.bokecc.sdk.mobile.push.entity.LiveCurrentInfo;
import com.bokecc.sdk.mobile.push.entity.SpeedRtmpNode;
import com.bokecc.sdk.mobile.push.example.popup.BasePopup;
import com.bokecc.sdk.mobile.push.example.popup.CommonPopup;
import com.bokecc.sdk.mobile.push.example.popup.LoadingPopup;
import com.bokecc.sdk.mobile.push.example.popup.SingleBtnPopup;
import com.bokecc.sdk.mobile.push.example.popup.SingleChoosePopup;
import com.bokecc.sdk.mobile.push.view.DWTextureView;

import java.util.ArrayList;
import java.util.List;

/**
 * 推流界面：摄像头预览、推流状态，线路选择和结束直播
 */
public class PushActivity extends BaseActivity {

    private static final String TAG = "PushActivity";
    private DWPushSession mPushSession;
    private DWPushConfig mPushConfig;
    private DWTextureView mTextureView;
    private TextView mStatus;
    private View mRoot;
    /**
     * Only one popup is tracked; showPopup dismisses it before storing a new one.
     */
    BasePopup mPopup; // 当前显示的弹窗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);
        mRoot = findViewById(R.id.id_push_root);
        mTextureView = findViewById(R.id.id_push_preview);
        mStatus = findViewById(R.id.id_push_status);
        findViewById(R.id.id_push_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStop();
            }
        });
        findViewById(R.id.id_push_node).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseNode();
            }
        });
        // The extra key must match the one the launching screen puts. If the extra is missing,
        // mPushConfig is null, and chooseNode reads its fields directly.
        mPushConfig = (DWPushConfig) getIntent().getSerializableExtra("cc_demo_push_config");
        // Posted on the root view so startPush runs once that view is attached, because the
        // loading popup is anchored to it.
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                startPush();
            }
        });
    }

    private void startPush() {
        mPushSession = DWPushSession.getInstance();
        mPushSession.setTextureView(mTextureView);
        // This loading popup stays up until onSuccessed or onClosed dismisses it through
        // showStatus, or another popup replaces it; onDisconnected leaves it showing.
        showPopup(new LoadingPopup(this, getString(R.string.push_connecting)));
        // Views are changed only from runOnUiThread, both here and in showStatus.
        mPushSession.start(mPushConfig, new DWOnPushStatusListener() {
            @Override
            public void onFailed(final String errorMsg) {
                Log.i(TAG, "onFailed " + errorMsg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is null, so OK only closes the popup and the screen stays
                        // open.
                        showPopup(new SingleBtnPopup(PushActivity.this, errorMsg, null));
                    }
                });
            }

            @Override
            public void onSuccessed() {
                Log.i(TAG, "onSuccessed");
                // true dismisses the connecting or reconnecting loading popup.
                showStatus(getString(R.string.push_pushing), true);
            }

            @Override
            public void onDisconnected() {
                Log.i(TAG, "onDisconnected");
                // false keeps any loading popup on screen while the disconnected text is shown.
                showStatus(getString(R.string.push_disconnected), false);
            }

            @Override
            public void onClosed(int action) {
                Log.i(TAG, "onClosed " + action);
                // Per the listener's codes, 0 means stopped on purpose and 1 means stopped because
                // the heartbeat got no response. Both cases show the same text here.
                showStatus(getString(R.string.push_closed), true);
            }

            @Override
            public void onReconnect() {
                Log.i(TAG, "onReconnect");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces whatever popup is showing; the next onSuccessed or onClosed
                        // dismisses it.
                        showPopup(new LoadingPopup(PushActivity.this, getString(R.string.push_reconnecting)));
                    }
                });
            }

            @Override
            public void onConfigMessage(String liveId) {
                // Only logged; the live id is not kept.
                Log.i(TAG, "onConfigMessage " + liveId);
            }

            @Override
            public void onCurrentInfo(LiveCurrentInfo info) {
                // Reads info without a null check, so it relies on the session passing a non-null
                // object.
                Log.i(TAG, "onCurrentInfo freeBufferPercent=" + info.freeBufferPercent);
            }
        });
    }

    /**
     * Both views change inside one UI-thread runnable. Only a LoadingPopup is dismissed, so an
     * error, confirm or choice popup stays open when the status changes.
     */
    private void showStatus(final String status, final boolean dismissPopup) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(status);
                // BasePopup.dismiss returns at once for a popup that is already dismissed, so
                // repeated status updates don't unbind it twice.
                if (dismissPopup && mPopup instanceof LoadingPopup) {
                    mPopup.dismiss();
                }
            }
        });
    }

    private void showPopup(BasePopup popup) {
        // Shows nothing once the Activity is finishing, so no popup window is opened over a
        // closing screen.
        if (isFinishing()) {
            return;
        }
        // The previous popup is dismissed first, so at most one window is tracked and open.
        if (mPopup != null) {
            mPopup.dismiss();
        }
        mPopup = popup;
        popup.show(mRoot);
    }

    /**
     * 确认后结束推流并退出
     */
    private void confirmStop() {
        // Stop and finish run only on OK; CommonPopup dismisses itself before calling this
        // listener.
        showPopup(new CommonPopup(this, getString(R.string.push_stop_tip), new CommonPopup.OnOKClickListener() {
            @Override
            public void onClick() {
                mPushSession.stop();
                finish();
            }
        }));
    }

    /**
     * 选择推流线路，选中后以新线路重新推流
     */
    private void chooseNode() {
        // Labels follow getAllRtmpNodes order. Example: a completed node described as "Node 1"
        // with connectTime 85 becomes "Node 1 85ms", and an unfinished one shows only "Node 1".
        List<String> nodes = new ArrayList<>();
        for (SpeedRtmpNode node : mPushSession.getAllRtmpNodes()) {
            nodes.add(node.getDesc() + (node.isComplete() ? " " + node.getConnectTime() + "ms" : ""));
        }
        // The check mark goes to the user's earlier choice if there is one, otherwise to the
        // session's recommended index.
        int checked = mPushConfig.isSettingIndex ? mPushConfig.rtmpNodeIndex : mPushSession.getRecommendIndex();
        showPopup(new SingleChoosePopup(this, getString(R.string.push_choose_node), nodes, checked,
                new SingleChoosePopup.OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        // The list position is stored as the node index in the config object that
                        // startPush passes to start again.
                        mPushConfig.rtmpNodeIndex = index;
                        mPushConfig.isSettingIndex = true;
                        // The running session is stopped before startPush restarts it with the
                        // updated config.
                        mPushSession.stop();
                        startPush();
                    }
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until the posted startPush runs, so lifecycle calls made before then are skipped.
        if (mPushSession != null) {
            mPushSession.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPushSession != null) {
            mPushSession.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here closes the popup window and releases its view bindings together with the
        // Activity.
        if (mPopup != null) {
            mPopup.dismiss();
        }
        if (mPushSession != null) {
            mPushSession.onDestory();
        }
        super.onDestroy();
    }
}
