/*
 * Logs a broadcaster into the push SDK with the room id, user name and password from the launching
 * intent. Permission checks wait until login reports success. If camera, microphone or storage
 * access is missing, all three are requested with request code 100, and the result comes back in
 * onRequestPermissionsResult. Only when every permission is granted does toPush build a fixed push
 * configuration, start PushActivity and finish this screen. A failed login or a refused permission
 * leaves the activity open with a toast.
 */
package com.bokecc.dwlivedemo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.bokecc.dwlivedemo.base.BaseActivity;
import com.bokecc.sdk.mobile.push.core.DWPushConfig;
import com.bokecc.sdk.mobile.push.core.DWPushSession;
import com.bokecc.sdk.mobile.push.core.listener.OnLoginStatusListener;
import com.bokecc.sdk.mobile.push.example.activity.PushActivity;
import com.bokecc.sdk.mobile.push.exception.DWPushException;

public class PushStartActivity extends BaseActivity {
    private static final String TAG = "PushStartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DWPushSession dwPushSession = DWPushSession.getInstance();
        Intent intent=getIntent();
        // Login runs asynchronously through the listener: failed only logs and toasts without
        // retrying, and successed is the only path into the permission check.
        dwPushSession.login("YOUR_USER_ID", intent.getStringExtra("room_id"), intent.getStringExtra("username"), intent.getStringExtra("password"), new OnLoginStatusListener() {
            @Override
            public void failed(DWPushException e) {
                Log.d(TAG, "登录失败");
                Toast.makeText(PushStartActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void successed() {
                Log.d(TAG, "登录成功");
                doPermissionCheck();
            }
        });
    }

    private void doPermissionCheck(){
        // All three permissions must already be granted to go straight to pushing; if any one is
        // missing, the whole set is requested, and the system prompts only for those not yet
        // granted.
        boolean isCompleted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(isCompleted){
            toPush();
            return;
        }else{
            // The request code 100 is what onRequestPermissionsResult checks before acting on the
            // result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request (empty grantResults) counts as cancelled: it neither pushes nor asks again.
        if(requestCode==100 && grantResults.length>0){
            boolean isCompleted=true;
            // A single denial blocks pushing.
            for(int grantResult:grantResults){
                if(grantResult==PackageManager.PERMISSION_DENIED){
                    isCompleted=false;
                }
            }
            if(isCompleted){
                toPush();
            }else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // Re-checking asks again while the system still shows the request; a permission denied
                // for good ("don't ask again") is answered at once, so the requests stop there.
                doPermissionCheck();
            }else{
                // Nothing more happens after this toast: the screen stays open and pushing never
                // starts.
                Toast.makeText(this, "缺少权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void toPush(){
        Bundle bundle = new Bundle();
        // Fixed settings of 20 fps, a bitrate of 400 and the beauty filter on; the numeric
        // orientation, camera type and resolution codes are passed to the SDK unchanged, and node
        // index 0 picks the first RTMP node.
        DWPushConfig config = new DWPushConfig.DWPushConfigBuilder()
                .fps(20)
                .beauty(true)
                .bitrate(400)
                .orientation(1)
                .cameraType(1)
                .videoResolution(2)
                .rtmpNodeIndex(0)
                .build();
        // PushActivity receives the whole configuration as one Serializable extra under this key.
        bundle.putSerializable("cc_demo_push_config", config);
        Intent intent = new Intent(this, PushActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing here means backing out of the push screen does not return to this login
        // screen.
        finish();
    }

}
