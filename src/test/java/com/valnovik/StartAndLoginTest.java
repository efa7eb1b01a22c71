package com.valnovik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.EditText;

import com.valnovik.activity.LoginActivity;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.activity.VerificationActivity;
import com.valnovik.component.service.StoreDeviceDetailsService;
import com.valnovik.fragment.PermissionReasonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 8: from the first start through verification and login to the main screen, and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppTestCase {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private void location(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(app.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** The next screen the app started, checked to be the only one. */
    private Intent started(Class<?> screen) {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertNull("started twice", Shadows.shadowOf(app).getNextStartedActivity());
        return intent;
    }

    private <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private int calls(String path) {
        int n = 0;
        synchronized (Server.state()) {
            for (Map<String, Object> r : Server.requests()) {
                if (String.valueOf(r.get("path")).endsWith(path)) {
                    n++;
                }
            }
        }
        return n;
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstStartVerifiesLogsInAndReachesTheMainScreen() throws Exception {
        Shadows.shadowOf(app).denyPermissions(PERMISSIONS);
        location(true);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Dialog reason = ShadowDialog.getLatestDialog();
        assertTrue(reason instanceof PermissionReasonDialog);
        reason.findViewById(R.id.btnSave).performClick();
        assertEquals(PERMISSIONS.length, Shadows.shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions.length);
        // The system prompt pauses the splash; its answer comes before the resume.
        Shadows.shadowOf(app).grantPermissions(PERMISSIONS);
        splash.pause();
        splash.get().onRequestPermissionsResult(200, PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        splash.resume();

        VerificationActivity verify = launch(VerificationActivity.class, started(VerificationActivity.class));
        type(verify, R.id.mobno, "9000000001");
        verify.findViewById(R.id.verifybtn).performClick();
        waitForToast(app.getString(R.string.mobile_not_registered));
        assertFalse(prefs.isVerificationDone());
        type(verify, R.id.mobno, MOBILE);
        verify.findViewById(R.id.verifybtn).performClick();
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MOBILE, prefs.getVerifiedMobile());
        assertEquals("2", prefs.getVerifiedCity());

        launch(SplashScreenActivity.class, started(SplashScreenActivity.class));
        LoginActivity login = launch(LoginActivity.class, started(LoginActivity.class));
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.login_mobile)).getText().toString());
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        started(MyActivity.class);
        assertTrue(prefs.isLoggedIn());
        assertEquals(MOBILE, prefs.getDriverMobileNumber());

        // The next start: the server has the driver on duty.
        synchronized (Server.state()) {
            Server.driver().put("meterStatus", 1L);
            Server.driver().put("onlineStatus", 1L);
        }
        launch(SplashScreenActivity.class, null);
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        MyActivity main = launch(MyActivity.class, started(MyActivity.class));
        assertEquals(1, calls("driverstatus_update.php"));
        assertEquals(1, prefs.getMeterStatus());
        assertTrue(prefs.isDriverOnline());

        waitFor(() -> "2".equals(prefs.getCityid()));
        assertEquals("Asia/Kolkata", prefs.getDriverTimezone());
        Intent details = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(StoreDeviceDetailsService.class.getName(), details.getComponent().getClassName());
        Robolectric.buildIntentService(StoreDeviceDetailsService.class, details).create().get().onStart(details, 1);
        waitFor(() -> prefs.getIsAppDetailsStoredOnServer() == 1);
        assertEquals(1, Server.list("devices").size());
    }
}
