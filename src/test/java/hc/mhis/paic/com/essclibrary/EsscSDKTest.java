/*
 * Runs the SDK's entry points under Robolectric against a bare host Activity and checks which
 * screen each one starts. setUp initialises EsscSDK with the application and a base address before
 * every test, so getInstance is ready in each one. One test drives the main screen from start to
 * close and reads the answer the callback got. The other two follow the camera-permission path,
 * granted up front or declined through the PermissionActivity bridge.
 */
package hc.mhis.paic.com.essclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import hc.mhis.paic.com.essclibrary.activity.ESSCMainActivity;
import hc.mhis.paic.com.essclibrary.activity.ESSCScanCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import zalvalin.esscpermission.runtime.PermissionActivity;

@RunWith(RobolectricTestRunner.class)
public class EsscSDKTest {

    private Activity host;

    @Before
    public void setUp() {
        EsscSDK.init(RuntimeEnvironment.getApplication(), "https://essc.test");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startSdkOpensMainScreenWithUrlAndAnswersWhenClosed() {
        // A one-element array lets the lambda store the result, because a lambda may only capture
        // effectively final locals.
        String[] answer = new String[1];
        EsscSDK.getInstance().startSdk(host, "https://essc.test/card", result -> answer[0] = result);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ESSCMainActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the started intent, so the main screen is built from that
        // intent here to give closeSDK a live screen to act on.
        ActivityController<ESSCMainActivity> screen = Robolectric.buildActivity(ESSCMainActivity.class, started).setup();
        EsscSDK.getInstance().closeSDK();
        assertTrue(screen.get().isFinishing());
        // The answer is checked only after the screen has been paused, stopped and destroyed, the
        // path a finishing screen goes through.
        screen.pause().stop().destroy();
        assertEquals("https://essc.test/card", answer[0]);
    }

    @Test
    public void startScanCodeOpensScanScreenWhenCameraGranted() {
        // With camera and both storage permissions granted, the first activity started is expected
        // to be the scan screen itself, with no permission step before it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EsscSDK.getInstance().startScanCode(host);
        assertEquals(ESSCScanCodeActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startScanCodeAsksForCameraAndOpensNothingWhenDeclined() {
        // No permission is granted here, so the first intent started is the PermissionActivity
        // bridge and not the scan screen.
        EsscSDK.getInstance().startScanCode(host);
        Intent ask = shadowOf(host).getNextStartedActivity();
        PermissionActivity bridge = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // The bridge's system permission request also lands in Robolectric's started-activity
        // queue, so the next intent read through the host carries the REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host).getNextStartedActivity().getAction());

        // Each requested permission is answered as denied, one result per name, so the results
        // array has the same length as the names array.
        int[] declined = new int[request.requestedPermissions.length];
        Arrays.fill(declined, PackageManager.PERMISSION_DENIED);
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, declined);
        // After the denial the queue stays empty, so the scan screen was never started, and the
        // latest toast carries the SDK's prompt.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("请先赋予权限", ShadowToast.getTextOfLatestToast());
    }
}
