/*
 * Drives the push demo end to end under Robolectric. login builds PushStartActivity with room,
 * user and password extras, and latestPopup reads whichever popup the application showed last. The
 * first test answers the permission request three ways (denied with a rationale, denied for good,
 * granted) and follows the started intent into PushActivity. It then waits for the live status on
 * screen and on the server, switches to another node through the node popup, and confirms the
 * stop. The second test checks that a wrong password shows a toast and goes no further.
 */
package com.bokecc.sdk.mobile.push.example.activity;

import static com.bokecc.sdk.mobile.push.PushTestSupport.addCameras;
import static com.bokecc.sdk.mobile.push.PushTestSupport.play;
import static com.bokecc.sdk.mobile.push.PushTestSupport.push;
import static com.bokecc.sdk.mobile.push.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bokecc.dwlivedemo.R;
import com.bokecc.dwlivedemo.activity.PushStartActivity;
import com.bokecc.sdk.mobile.push.PushTestSupport;
import com.bokecc.sdk.mobile.push.example.popup.CommonPopup;
import com.bokecc.sdk.mobile.push.example.popup.LoadingPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The push demo flow: PushStartActivity logs in and asks for permissions, PushActivity pushes and stops. */
@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {

    /**
     * The order matters: the grant arrays passed to onRequestPermissionsResult line up with it by
     * index, so {0, -1, 0} denies only RECORD_AUDIO (index 1). 0 is
     * PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Only the password extra varies between tests. setup() runs create, start, resume and
     * visible, so the activity's startup work has begun when this returns.
     */
    static ActivityController<PushStartActivity> login(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushStartActivity.class)
                .putExtra("room_id", "ROOM0001").putExtra("username", "Teacher").putExtra("password", password);
        return Robolectric.buildActivity(PushStartActivity.class, intent).setup();
    }

    /**
     * Only the most recently shown popup can be reached this way, so each call has to follow the
     * click that opened the popup it means to inspect.
     */
    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void loginPermissionsPushAndConfirmedStop() throws Exception {
        addCameras();
        PushStartActivity start = login("pushpass").get();
        // The test waits for the permission request instead of reading it right after setup.
        waitFor("permission request", 30000, () -> shadowOf(start).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest first = shadowOf(start).getLastRequestedPermission();
        // Request code 100 must match the code passed back in each onRequestPermissionsResult call
        // below.
        assertEquals(100, first.requestCode);
        // With the rationale flag true, the denial on the next line counts as a plain denial. The
        // activity must then ask again, which records a new request object, checked by identity.
        shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        start.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, -1, 0});
        ShadowActivity.PermissionsRequest second = shadowOf(start).getLastRequestedPermission();
        assertNotSame("a denial asks again", first, second);
        // denied for good ("don't ask again"): the system answers at once, so no more requests
        shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        start.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, -1, 0});
        // assertSame proves no new request was recorded after the permanent denial.
        assertSame(second, shadowOf(start).getLastRequestedPermission());
        assertFalse("no push without the permissions", start.isFinishing());
        assertEquals("缺少权限", ShadowToast.getTextOfLatestToast());
        // Granting the permissions in the shadow keeps the package state in line with the all-zero
        // result passed next. That result makes the activity start PushActivity and finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        start.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0, 0});
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // The intent captured from PushStartActivity builds PushActivity, so whatever extras it
        // carries reach the push screen.
        ActivityController<PushActivity> controller = Robolectric.buildActivity(PushActivity.class, next).setup();
        PushActivity activity = controller.get();
        // While the push connects, mPopup holds the loading popup.
        assertTrue(activity.mPopup instanceof LoadingPopup);
        TextView status = activity.findViewById(R.id.id_push_status);
        // The wait needs both conditions: the status view shows the live text and the latest
        // popup, the loading one, has been dismissed.
        waitFor("pushing", 15000, () -> "直播中".contentEquals(status.getText()) && !latestPopup().isShowing());
        // On the server's play record, status 0 is what the test takes as live; the stop check
        // further down expects 2.
        waitFor("the server sees the room live", 5000, () -> play("ROOM0001").getInt("status") == 0);

        // picking the spare node (index 2) pushes again through it
        activity.findViewById(R.id.id_push_node).performClick();
        RecyclerView nodes = latestPopup().getContentView().findViewById(R.id.id_single_choose_group);
        // Rows are counted only after this, because a RecyclerView adds its child views during
        // layout.
        PushTestSupport.run(200);
        assertEquals(3, nodes.getChildCount());
        // Index 2 is the third row; the wait below expects the server's push record to name node
        // "N3" and the room to be live again.
        nodes.getChildAt(2).performClick();
        waitFor("pushing through the spare node", 15000, () -> "N3".equals(push("ROOM0001", null).getJSONObject("pushLive").optString("nodeId"))
                && "直播中".contentEquals(status.getText()) && play("ROOM0001").getInt("status") == 0);

        // The stop button only swaps mPopup for a confirmation CommonPopup. The activity finishes
        // only after that popup's OK button is clicked.
        activity.findViewById(R.id.id_push_stop).performClick();
        assertTrue(activity.mPopup instanceof CommonPopup);
        PopupWindow confirm = latestPopup();
        assertTrue(confirm.isShowing());
        confirm.getContentView().findViewById(R.id.id_choose_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
        // After the confirmed stop, the server's push record must read "ended" and its play status
        // 2.
        waitFor("push stopped", 5000, () -> "ended".equals(push("ROOM0001", null).getJSONObject("pushLive").getString("status"))
                && play("ROOM0001").getInt("status") == 2);
        // Running the rest of the lifecycle lets PushActivity's teardown happen inside this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordToastsAndStays() throws Exception {
        // With a wrong password, neither a next activity nor a permission request may appear, so
        // the permission step comes only after a successful login.
        PushStartActivity start = login("wrong").get();
        waitFor("failure toast", 30000, () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(start).getNextStartedActivity());
        assertNull(shadowOf(start).getLastRequestedPermission());
    }
}
