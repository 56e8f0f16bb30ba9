/*
 * Reads a room id, viewer name and viewer custom info from the launching intent and uses them to
 * log in to the live SDK as a viewer. On success it opens LivePlayActivity with the viewer's
 * marquee and closes itself. On failure it only shows the exception message as a toast and stays
 * on this screen.
 */
package com.bokecc.dwlivedemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bokecc.dwlivedemo.base.BaseActivity;
import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveLoginListener;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;

public class LiveStartActivity extends BaseActivity{

	private static final String LOG_TAG = "登录信息";
	private String mGroupId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		login();
	}

	/**
	 * 登录接口
	 */
	protected void login() {

		final Intent intent = getIntent();
		String roomId = intent.getStringExtra("room_id"); 
		final String viewerName = intent.getStringExtra("viewer_name");
		final String viewerCustomInfo = intent.getStringExtra("viewer_custom_info");

		Log.i(LOG_TAG,roomId);
		Log.i(LOG_TAG,viewerName);
		Log.i(LOG_TAG,viewerCustomInfo);

		LoginInfo loginInfo = new LoginInfo();
		loginInfo.setRoomId(roomId);
		loginInfo.setUserId("YOUR_USER_ID");
		loginInfo.setViewerName(viewerName);
		loginInfo.setViewerCustomInfo(viewerCustomInfo);
		// A group id is sent only when it has non-whitespace characters, so with the initial empty
		// value the login carries no group.
		if(!"".equals(mGroupId.trim())){
			loginInfo.setGroupId(mGroupId);
		}
		Log.i(LOG_TAG,"开始登录");
		// startLogin takes no arguments and relies on the listener and login info registered here,
		// so this call has to come first.
		DWLive.getInstance().setDWLiveLoginParams(new DWLiveLoginListener() {
			@Override
			public void onLogin(TemplateInfo templateInfo, Viewer viewer,
					RoomInfo roomInfo, PublishInfo publishInfo) {
				Log.i(LOG_TAG,"登录成功");
				Bundle bundle = new Bundle();
				// The play screen receives the marquee as a Serializable extra under the key
				// "marquee".
				bundle.putSerializable("marquee", viewer.getMarquee());

				Intent intent = new Intent(LiveStartActivity.this, LivePlayActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so leaving the player does
				// not return to it.
				LiveStartActivity.this.finish();
				// 去除界面弹出显示动画
				LiveStartActivity.this.overridePendingTransition(0, 0);
			}

			@Override
			public void onException(DWLiveException exception) {
				// The message is shown through the UI-thread helper, whichever thread reports the
				// error; there is no retry.
				toastOnUiThread(exception.getLocalizedMessage());
			}
		}, loginInfo);
		DWLive.getInstance().startLogin();
	}

}
