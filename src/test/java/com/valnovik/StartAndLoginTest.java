/*
 * Drives the driver app end to end under Robolectric: the splash's permission and location
 * prompts, phone verification, login, the main screen and its device-details service, sign-out,
 * and the recharge screen's number check. Each step launches the next screen from the intent the
 * app itself started, so a test follows the app's own navigation rather than jumping ahead. Server
 * requests and replies are read or changed only inside a lock on Server.state(). The started
 * helper pops the next started activity and also fails if a second one is queued, so one screen
 * started twice is caught.
 */
package com.valnovik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.EditText;

import com.valnovik.activity.BalanceRechargeActivity;
import com.valnovik.activity.LoginActivity;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.activity.VerificationActivity;
import com.valnovik.component.service.StoreDeviceDetailsService;
import com.valnovik.fragment.EnableGpsDialogFragment;
import com.valnovik.fragment.PermissionReasonDialog;
import com.valnovik.fragment.RechargeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A new phone from the launcher through the permissions, the phone check and the login to
 * the main screen, the next start straight to it, and signing out from its action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppTestCase {

    /**
     * The splash is expected to ask for exactly these five permissions in one request, and the
     * first test checks the count.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Both providers are switched together, so the app sees location either fully off or fully on.
     */
    private void location(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(app.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** The screen the app started last, checked to be the only one started since the last look. */
    private Intent started(Class<?> screen) {
        // Pops the oldest started intent, so each call consumes the intent it checks.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A second pop must find nothing; otherwise a duplicate start would pass here and confuse
        // the next check.
        assertNull("started twice", Shadows.shadowOf(app).getNextStartedActivity());
        return intent;
    }

    private void waitForScreen() throws Exception {
        // Peeks rather than pops, so the intent stays queued for started to check.
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
    }

    private static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup drives the activity through creation to the resumed, visible state before it is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so an older toast with the same text already
        // satisfies the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Counts recorded requests whose path ends with the suffix, e.g. "login.php" matches any path
     * ending in it; a missing path becomes "null" and never matches.
     */
    private static int calls(String path) {
        int n = 0;
        synchronized (Server.state()) {
            for (Map<String, Object> r : Server.requests()) {
                n += String.valueOf(r.get("path")).endsWith(path) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void newPhoneGoesThroughPermissionsVerificationAndLoginToTheMainScreen() throws Exception {
        // With everything denied the splash must ask, and with location off a GPS dialog must
        // follow.
        Shadows.shadowOf(app).denyPermissions(PERMISSIONS);
        location(false);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The app's own explanation dialog comes before the system prompt.
        Dialog reason = ShadowDialog.getLatestDialog();
        assertTrue(reason instanceof PermissionReasonDialog);
        reason.findViewById(R.id.btnSave).performClick();
        assertEquals(5, Shadows.shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions.length);
        // Discards the intent started for the system prompt so it is not taken for the next
        // screen.
        Shadows.shadowOf(app).getNextStartedActivity(); // the system prompt
        // The prompt pauses the splash; its answer arrives just before the splash resumes.
        Shadows.shadowOf(app).grantPermissions(PERMISSIONS);
        splash.pause();
        // An all-zero array is PERMISSION_GRANTED for each of the five permissions.
        splash.get().onRequestPermissionsResult(200, PERMISSIONS, new int[5]);
        splash.resume();
        // Runs the main-looper work posted on resume, which is where the GPS dialog fragment gets
        // added.
        ShadowLooper.idleMainLooper();
        // Counts the GPS dialogs so a second one added on resume would fail the test.
        int gpsDialogs = 0;
        for (Fragment f : splash.get().getSupportFragmentManager().getFragments()) {
            gpsDialogs += f instanceof EnableGpsDialogFragment ? 1 : 0;
        }
        assertEquals(1, gpsDialogs);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                Shadows.shadowOf(app).getNextStartedActivity().getAction());
        // Pausing and resuming around enabling location acts out a return from the settings
        // screen; only then does the splash move to verification.
        splash.pause();
        location(true);
        splash.resume();

        VerificationActivity verify = launch(VerificationActivity.class, started(VerificationActivity.class));
        // A number the server does not know, expected to end with a not-registered toast and no
        // stored verification.
        type(verify, R.id.mobno, "9000000001");
        verify.findViewById(R.id.verifybtn).performClick();
        waitForToast(app.getString(R.string.mobile_not_registered));
        assertFalse(prefs.isVerificationDone());
        type(verify, R.id.mobno, MOBILE);
        verify.findViewById(R.id.verifybtn).performClick();
        waitForScreen();
        assertTrue(prefs.isVerificationDone());
        assertEquals(MOBILE, prefs.getVerifiedMobile());

        // After verification the app goes back to the splash, which then opens login.
        launch(SplashScreenActivity.class, started(SplashScreenActivity.class));
        LoginActivity login = launch(LoginActivity.class, started(LoginActivity.class));
        // The login screen is filled in with the mobile number that was verified.
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.login_mobile)).getText().toString());
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        waitForScreen();
        started(MyActivity.class);
        assertTrue(prefs.isLoggedIn());
        assertEquals(MOBILE, prefs.getDriverMobileNumber());

        // The next start, with the driver on duty at the server, goes past both to the main screen.
        synchronized (Server.state()) {
            Server.driver().put("meterStatus", 1L);
        }
        // A null intent is a plain start, as from the launcher.
        launch(SplashScreenActivity.class, null);
        waitForScreen();
        launch(MyActivity.class, started(MyActivity.class));
        // Exactly one status update is sent on this start.
        assertEquals(1, calls("driverstatus_update.php"));
        assertEquals(1, prefs.getMeterStatus());
        assertTrue(prefs.isDriverOnline());
        // The city id arrives after the screen has started, so it is waited for rather than
        // asserted at once.
        waitFor(() -> "2".equals(prefs.getCityid()));
        assertEquals("Asia/Kolkata", prefs.getDriverTimezone());

        Intent details = null;
        // Picks out the device-details service start among all started services and fails if it
        // was started twice.
        for (Intent i : Shadows.shadowOf(app).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(StoreDeviceDetailsService.class.getName())) {
                assertNull("device details started twice", details);
                details = i;
            }
        }
        // Robolectric does not run started services by itself; the service is built and run here
        // with the captured intent.
        Robolectric.buildIntentService(StoreDeviceDetailsService.class, details).create().handleIntent();
        waitFor(() -> prefs.getIsAppDetailsStoredOnServer() == 1);
        assertEquals(1, Server.list("devices").size());
        assertEquals("Driver", Server.list("devices").get(0).get("sApplicationType"));
        // After clearing the record, a second main-screen launch must not start the service again
        // once the details are stored.
        Shadows.shadowOf(app).clearStartedServices();
        launch(MyActivity.class, null);
        for (Intent i : Shadows.shadowOf(app).getAllStartedServices()) {
            assertFalse(i.getComponent().getClassName().equals(StoreDeviceDetailsService.class.getName()));
        }
    }

    @Test
    public void aRefusalIsAskedAgainButNotOneMadeForGood() {
        Shadows.shadowOf(app).denyPermissions(PERMISSIONS);
        location(true);
        SplashScreenActivity splash = launch(SplashScreenActivity.class, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        // -1 is PERMISSION_DENIED for each of the five permissions.
        int[] refused = {-1, -1, -1, -1, -1};
        // The request object is kept so identity checks can tell whether a new request was made.
        Object asked = Shadows.shadowOf(splash).getLastRequestedPermission();
        // With a rationale to show for the fifth permission, the refusal counts as one the app may
        // ask about again.
        Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[4], true);
        splash.onRequestPermissionsResult(200, PERMISSIONS, refused);
        Object askedAgain = Shadows.shadowOf(splash).getLastRequestedPermission();
        // A different object means the splash asked again.
        assertNotSame(asked, askedAgain);
        // "Never ask again": the system answers at once, and asking again would loop.
        Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[4], false);
        splash.onRequestPermissionsResult(200, PERMISSIONS, refused);
        // The same object means no new request was made after the final refusal.
        assertSame(askedAgain, Shadows.shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void refusedLoginShowsWhyAndStays() throws Exception {
        // Seeds a verified mobile so the login screen can be opened directly.
        prefs.saveVerifiedMobile(MOBILE, true);
        prefs.saveVerification(true);
        LoginActivity login = launch(LoginActivity.class, null);
        // An empty password gives a field error and sends no request.
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(app.getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.login_password)).getError().toString());
        type(login, R.id.login_mobile, "");
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(app.getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.login_mobile)).getError().toString());
        // No login request went out while either field was empty.
        assertEquals(0, calls("login.php"));

        type(login, R.id.login_mobile, MOBILE);
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        waitForToast("Wrong password.");
        assertFalse(prefs.isLoggedIn());
        // The wrong password text must not appear in any log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("wrong"));
        }
        assertFalse(login.isFinishing());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startWithANumberTheServerDoesNotKnowStaysOnTheSplash() throws Exception {
        // The stored number is replaced by one the server does not know, so the splash stops with
        // a toast and starts nothing.
        logIn(0);
        prefs.saveDriverMobileNumber("9000000001");
        launch(SplashScreenActivity.class, null);
        waitForToast("This mobile number is not registered.");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signOutFromTheActionBarOpensLoginAndTheNextStartStopsThere() throws Exception {
        logIn(0);
        location(true);
        MyActivity main = launch(MyActivity.class, null);
        // Clears earlier starts so started sees only what sign-out opens.
        Shadows.shadowOf(app).clearNextStartedActivities();
        // The item is in the action bar's menu that MyActivity inflated.
        assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_sign_out, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.action_sign_out_short), Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the positive button before checking the signed-out state.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.isLoggedIn());
        started(LoginActivity.class);

        // After sign-out the next start goes to login and sends no status update.
        launch(SplashScreenActivity.class, null);
        started(LoginActivity.class);
        assertEquals(0, calls("driverstatus_update.php"));
    }

    @Test
    public void rechargeVerificationOutlivesLeavingTheScreenAndTellsAFailureFromAnUnknownNumber() throws Exception {
        ActivityController<BalanceRechargeActivity> recharge = Robolectric.buildActivity(BalanceRechargeActivity.class).setup();
        type(recharge.get(), R.id.mobno, MOBILE);
        // Home while the number is checked: the recharge is there on return.
        synchronized (Server.state()) {
            recharge.get().findViewById(R.id.verifybtn).performClick();
            recharge.pause().stop();
        }
        finishTasks();
        recharge.restart().resume();
        // After restart the recharge fragment is in the container.
        assertTrue(recharge.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof RechargeFragment);

        ActivityController<BalanceRechargeActivity> left = Robolectric.buildActivity(BalanceRechargeActivity.class).setup();
        type(left.get(), R.id.mobno, MOBILE);
        // Back while the number is checked.
        synchronized (Server.state()) {
            // Here the screen is destroyed before the reply can be handled; the test only needs
            // the later steps to run on without failing.
            left.get().findViewById(R.id.verifybtn).performClick();
            left.pause().stop().destroy();
        }
        finishTasks();

        BalanceRechargeActivity verify = launch(BalanceRechargeActivity.class, null);
        type(verify, R.id.mobno, "9000000001");
        verify.findViewById(R.id.verifybtn).performClick();
        finishTasks();
        // An unknown number gets the not-registered toast.
        assertEquals("Your number is not registered.", ShadowToast.getTextOfLatestToast());
        synchronized (Server.state()) {
            Server.list("drivers").add(0, null); // verifymobile.php now answers 500
        }
        verify.findViewById(R.id.verifybtn).performClick();
        finishTasks();
        // A failed check shows the connection error rather than the not-registered text.
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
