/*
 * Exercises, under Robolectric, the message list, the SOS contact form and alert services, and the
 * two-step Refer a Driver form, each test starting with logIn(0) from AppTestCase. Tests drive
 * real activities, services and views, then check three places: rows in the app's content
 * providers, the requests and records kept by Server, and shadows for dialogs, toasts, started
 * intents and SMS. Every read of Server's requests or lists takes the lock of Server.state().
 * Asynchronous work is awaited with waitFor, or with settle, which also runs posted main-looper
 * work on each poll.
 */
package com.valnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.MyMessagesActivity;
import com.valnovik.activity.SosActivity;
import com.valnovik.component.service.GcmIntentService;
import com.valnovik.component.service.NotifySOSService;
import com.valnovik.component.service.SOSService;
import com.valnovik.fragment.DutyFragment;
import com.valnovik.fragment.PaymentRedirectFragment;
import com.valnovik.fragment.ProfileFragment;
import com.valnovik.fragment.RechargeFragment;
import com.valnovik.utils.AppConstant;
import com.zalneren.messages.MessageTable;
import com.zalneren.sos.SosTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Messages, SOS contacts and the SOS alert, refer a driver. */
@RunWith(RobolectricTestRunner.class)
public class MessagesSosReferralTest extends AppTestCase {

    /**
     * Casts the found view to TextView, so an id that is missing or names another kind of view
     * fails the test here.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /**
     * A null where counts every row of the table; try-with-resources closes the cursor even when
     * getCount throws.
     */
    private int rows(Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Counts recorded requests by substring, so a fragment such as "get_sms" matches it anywhere
     * in the path or the printed params.
     */
    private static int requests(String path) {
        int n = 0;
        // The lock is the one the tests take around Server state, so the request list is not
        // changed while it is being iterated.
        synchronized (Server.state()) {
            for (Map<String, Object> r : Server.requests()) {
                // Path and params are joined with "?" so one fragment can match either part; a
                // request without params prints as "null" there.
                n += (r.get("path") + "?" + r.get("params")).contains(path) ? 1 : 0;
            }
        }
        return n;
    }

    /** Idles the main looper, frames included, until the condition holds. */
    private static void settle(Callable<Boolean> condition) throws Exception {
        // Each poll first runs main-looper tasks due within the next 20 ms of looper time, so
        // delayed posts can fire before the condition is checked again.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    // ---------------------------------------------------------------------------- messages

    private static ListView messages(MyMessagesActivity screen) {
        return screen.findViewById(R.id.messagesListView);
    }

    /**
     * A pushed message stored through GcmIntentService must show first, and a second fetch of the
     * same server messages must add no rows.
     */
    @Test
    public void messagesAreFetchedStoredAndListedWithPushedOnes() throws Exception {
        logIn(0);
        Robolectric.buildService(GcmIntentService.class).create().get().storeMyMessages("Pushed notice", "1");
        MyMessagesActivity screen = Robolectric.buildActivity(MyMessagesActivity.class).setup().get();
        ListView list = messages(screen);
        // Before any fetch the list holds only the pushed message.
        waitFor(() -> list.getAdapter().getCount() == 1);

        for (int refresh = 1; refresh <= 2; refresh++) {
            // The loop counter is copied into an effectively final local so the lambda can read
            // it.
            final int asked = refresh;
            Shadows.shadowOf(screen).clickMenuItem(R.id.action_refresh);
            // Waits until exactly refresh requests reached get_sms and the progress dialog of that
            // refresh has closed.
            settle(() -> requests("get_sms") == asked && !ShadowDialog.getLatestDialog().isShowing());
        }
        // Four rows after two refreshes: the pushed one plus three fetched, so the repeated fetch
        // stored nothing twice.
        settle(() -> rows(MessageTable.CONTENT_URI, null) == 4 && list.getAdapter().getCount() == 4);
        assertEquals(1, rows(MessageTable.CONTENT_URI, "trip_id=? AND from_loc=? AND to_loc=?", "1010", "Rajiv Chowk", "Chandni Chowk"));
        // The pushed message was inserted into an empty table before any fetch, so it holds row id
        // 1.
        assertEquals(1, rows(ContentUris.withAppendedId(MessageTable.CONTENT_ID_URI_BASE, 1), "message=?", "Pushed notice"));
        assertEquals("Pushed notice", text(list.getAdapter().getView(0, null, list), R.id.txtMessage));
        View trip = list.getAdapter().getView(1, null, list);
        assertTrue(text(trip, R.id.txtMessage).startsWith("Trip Allocated: Rajiv Chowk"));
        assertTrue(text(trip, R.id.txtMessageDetails).startsWith("Trip 1010 · "));
        // Position 3 is an offer, whose details line is hidden with GONE rather than left empty.
        View offer = list.getAdapter().getView(3, null, list);
        assertTrue(text(offer, R.id.txtMessage).startsWith("Offer:"));
        assertEquals(View.GONE, offer.findViewById(R.id.txtMessageDetails).getVisibility());
    }

    @Test
    public void aFailedRefreshClosesItsDialogAndKeepsTheStoredMessages() throws Exception {
        logIn(0);
        MyMessagesActivity screen = Robolectric.buildActivity(MyMessagesActivity.class).setup().get();
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_refresh);
        // The first refresh stores three messages, the baseline the failed refresh must keep.
        settle(() -> messages(screen).getAdapter().getCount() == 3);
        synchronized (Server.state()) {
            Server.list("messages").add(null); // a record the server fails on: get_sms answers 500
        }
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_refresh);
        // Captured right after the click, while the request is still pending, so the dialog
        // checked below is the one this refresh opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        settle(() -> requests("get_sms") == 2 && !progress.isShowing());
        // The 500 leaves both the adapter and the table at three rows.
        assertEquals(3, messages(screen).getAdapter().getCount());
        assertEquals(3, rows(MessageTable.CONTENT_URI, null));
    }

    // ---------------------------------------------------------------------------- SOS

    /** The phone's SMS service, which the platform SmsManager asks before splitting a text. */
    private static ShadowSmsManager smsService() {
        // SmsManager asks the "isms" binder for the preferred subscription and IMS support; this
        // fake answers subscription 1 and no IMS so texts can be split and sent.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public boolean isImsSmsSupportedForSubscriber(int subId) {
                return false;
            }
        });
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        // Clears earlier sends so a null afterwards means no text was sent since this call.
        sms.clearLastSentMultipartTextMessageParams();
        return sms;
    }

    private static void run(Class<? extends android.app.Service> service, Intent intent) {
        // Creates the service with the intent and delivers one start command with flags 0 and
        // start id 1, because Robolectric only records started services and does not run them.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * Stores one contact with only email and mobile, enough for the alert service to find someone
     * to text.
     */
    private void storeContact(String email, String mobile) {
        ContentValues row = new ContentValues();
        row.put("email", email);
        row.put("mobile", mobile);
        app.getContentResolver().insert(SosTable.CONTENT_URI, row);
    }

    /**
     * Saves two contacts, checks that the server gets them, then raises the alert from the drawer
     * and checks both the server call and the text.
     */
    @Test
    public void sosContactsAreSavedAndTheDrawersSosAlertsThem() throws Exception {
        logIn(0);
        SosActivity sos = Robolectric.buildActivity(SosActivity.class).setup().get();
        View form = sos.findViewById(R.id.container);
        type(form, R.id.sos_email1, "asha@mail.example");
        type(form, R.id.sos_phone1, "9000000001");
        type(form, R.id.sos_email2, "ravi@mail.example");
        type(form, R.id.sos_phone2, "9000000002");
        form.findViewById(R.id.sos_add).performClick();
        assertTrue(sos.isFinishing());
        // Both numbers land in one row, the second as mobile2.
        assertEquals(1, rows(SosTable.CONTENT_URI, "mobile=? AND mobile2=?", "9000000001", "9000000002"));
        // Saving the form starts SOSService, which the test then runs itself.
        Intent send = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(SOSService.class.getName(), send.getComponent().getClassName());
        run(SOSService.class, send);
        // "method=sos" followed by a comma or a closing brace counts the sos call whether or not
        // it is the last printed param, and skips longer method names starting with sos.
        waitFor(() -> requests("method=sos,") + requests("method=sos}") == 1);
        synchronized (Server.state()) {
            // The server keeps saved contacts keyed by the driver's own number MOBILE.
            Map<String, Object> saved = (Map<String, Object>) ((Map<String, Object>) Server.state().get("sos")).get(MOBILE);
            assertEquals("9000000002", saved.get("sMobileNumberRef2"));
            assertEquals("ravi@mail.example", saved.get("email_id_ref1"));
        }

        // A reopened form shows the stored contact with its fields locked until the matching edit
        // button is pressed.
        View again = Robolectric.buildActivity(SosActivity.class).setup().get().findViewById(R.id.container);
        assertEquals("9000000001", text(again, R.id.sos_phone1));
        assertFalse(again.findViewById(R.id.sos_phone1).isEnabled());
        again.findViewById(R.id.sos_edit1).performClick();
        assertTrue(again.findViewById(R.id.sos_phone1).isEnabled());

        // The SMS binder must be registered before the alert service runs.
        ShadowSmsManager sms = smsService();
        fix(28.6139, 77.209);
        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Drawer item 7 both opens SosActivity and starts services; the alert is looked for among
        // them below.
        main.onNavigationDrawerItemSelected(7);
        assertEquals(SosActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent alert = null;
        // Drains every started service and keeps the last NotifySOSService intent, because other
        // services may be started around it.
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            alert = i.getComponent().getClassName().equals(NotifySOSService.class.getName()) ? i : alert;
        }
        assertNotNull(alert);
        run(NotifySOSService.class, alert);
        // Sending the text is the last visible step of the alert, so waiting for it also covers
        // the server call.
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        synchronized (Server.state()) {
            Map<String, Object> call = Server.list("sos_alerts").get(0);
            // The alert carries the fix set by fix() as the decimal strings sent to the server.
            assertEquals("28.6139", call.get("nLatitude"));
            assertEquals("77.209", call.get("nLongitude"));
            assertEquals("9000000001", call.get("sMobileNumberRef1"));
        }
        // The last text sent goes to the second contact number.
        assertEquals("9000000002", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The parts are joined first because a long text may be split into several.
        assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts())
                .matches("SOS! Your friend 9876543210, travelling with .* is in need of your help\\."));
    }

    @Test
    public void malformedOrMissingSosContactsAreRefused() {
        logIn(0);
        SosActivity sos = Robolectric.buildActivity(SosActivity.class).setup().get();
        View form = sos.findViewById(R.id.container);
        // An email without a top-level domain and a phone with a dash must both be refused with
        // field errors.
        type(form, R.id.sos_email1, "asha@mail");
        type(form, R.id.sos_phone1, "98765-4321");
        form.findViewById(R.id.sos_add).performClick();
        assertEquals(app.getString(R.string.error_invalid_email), ((EditText) form.findViewById(R.id.sos_email1)).getError().toString());
        assertEquals(app.getString(R.string.error_invalid_phone), ((EditText) form.findViewById(R.id.sos_phone1)).getError().toString());

        // With both fields empty the phone gets the required-field error instead.
        type(form, R.id.sos_email1, "");
        type(form, R.id.sos_phone1, "");
        form.findViewById(R.id.sos_add).performClick();
        assertEquals(app.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.sos_phone1)).getError().toString());
        assertFalse(sos.isFinishing());
        // A refused form finishes nothing, stores no row and starts no service.
        assertEquals(0, rows(SosTable.CONTENT_URI, null));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    /**
     * With no stored contacts the alert does nothing; with one it still texts the contact after
     * call_sos fails.
     */
    @Test
    public void theAlertNeedsStoredContactsAndTextsThemEvenWhenTheServerFails() throws Exception {
        logIn(0);
        ShadowSmsManager sms = smsService();
        Intent alert = new Intent(app, NotifySOSService.class);
        NotifySOSService idle = Robolectric.buildService(NotifySOSService.class, alert).create().startCommand(0, 1).get();
        // The service stops itself when no contact is stored; the looper is then idled so any
        // posted work would have run before the checks.
        waitFor(() -> Shadows.shadowOf(idle).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
        assertEquals(0, requests("call_sos"));
        assertNull(sms.getLastSentMultipartTextMessageParams());

        storeContact("asha@mail.example", "9000000001");
        synchronized (Server.state()) {
            Server.state().put("sos_alerts", "unavailable"); // call_sos now answers 500
        }
        // The same intent is delivered again now that a contact is stored.
        run(NotifySOSService.class, alert);
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        // One call_sos request was made and answered 500, yet the text still went out.
        assertEquals(1, requests("call_sos"));
        assertEquals("9000000001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    // ---------------------------------------------------------------------------- refer a driver

    /** Opens Refer a Driver from the drawer, at a fix in Delhi that no screen has read before. */
    private ActivityController<MyActivity> referralForm() throws Exception {
        // AppConstant's coordinates are static and can keep a value from an earlier test, so they
        // are reset before the fix is set.
        AppConstant.LATITUDE1 = 0;
        AppConstant.LONGITUDE1 = 0;
        fix(28.6139, 77.209);
        ActivityController<MyActivity> screen = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity main = screen.get();
        // Drawer item 8 opens the referral form inside the main screen.
        main.onNavigationDrawerItemSelected(8);
        // The zip field is filled once geocoding of the fix is done, so later checks of address
        // and zip see final values.
        settle(() -> text(main.getWindow().getDecorView(), R.id.zip).length() > 0);
        return screen;
    }

    private static Fragment content(MyActivity main) {
        // The drawer screens are shown in the content container of the map fragment's child
        // manager.
        return main.getMyMapFragment().getChildFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The registration number is typed in four parts, which are sent joined with dashes.
     */
    private static void fillStepOne(View root, String mobile) {
        type(root, R.id.Fname, "Sunil");
        type(root, R.id.Lname, "Verma");
        type(root, R.id.mobnum, mobile);
        type(root, R.id.email, "sunil@mail.example");
        type(root, R.id.Vregnum1, "DL");
        type(root, R.id.Vregnum2, "01");
        type(root, R.id.Vregnum3, "AB");
        type(root, R.id.Vregnum4, "1234");
    }

    /**
     * Sends both steps, leaves the app while step two is answered, then checks the saved record
     * and that Recharge and payment open with the new driver's number.
     */
    @Test
    public void referredDriverIsRegisteredInTwoStepsAndRechargeOpens() throws Exception {
        logIn(0);
        ActivityController<MyActivity> screen = referralForm();
        MyActivity main = screen.get();
        View root = main.getWindow().getDecorView();
        assertTrue(text(root, R.id.businessaddress).contains("Delhi"));
        assertEquals("110001", text(root, R.id.zip));
        ((Spinner) root.findViewById(R.id.city)).setSelection(1);
        Spinner model = root.findViewById(R.id.model);
        // Choosing the second city loads its models; the model spinner is filled asynchronously.
        settle(() -> model.getAdapter() != null && model.getAdapter().getCount() == 1);
        fillStepOne(root, "9123456780");
        // Checking Ac is what makes the record's ac "1".
        root.findViewById(R.id.Ac).performClick();
        root.findViewById(R.id.nextbtn).performClick();
        // The register button exists only once step one is accepted and step two is shown.
        settle(() -> main.findViewById(R.id.registerbtn) != null);
        Map<String, Object> reg;
        synchronized (Server.state()) {
            // Step two is expected to update this same record map, which is why it is checked
            // again further down.
            reg = Server.list("registrations").get(0);
            // Spinner position 1 is sent as city id "2", and businesslatlong is the fix joined by
            // a comma.
            assertEquals("2", reg.get("cityid"));
            assertEquals("1", reg.get("vid"));
            assertEquals("11", reg.get("mid"));
            assertEquals("DL-01-AB-1234", reg.get("vregnum"));
            assertEquals("110001", reg.get("businesspincode"));
            assertEquals("28.6139,77.209", reg.get("businesslatlong"));
            assertEquals("1", reg.get("ac"));
        }
        // A look at the profile and Back bring the second step back as it was.
        main.onNavigationDrawerItemSelected(1);
        // Each drawer change is awaited before Back, so Back returns to the step that was shown.
        settle(() -> content(main) instanceof ProfileFragment);
        main.onBackPressed();
        settle(() -> main.findViewById(R.id.registerbtn) != null);

        View step2 = main.getWindow().getDecorView();
        // Step two arrives prefilled with the mobile number from step one.
        assertEquals("9123456780", text(step2, R.id.ideanumber));
        type(step2, R.id.bankaccountnum, "123456789012");
        type(step2, R.id.Ifsccode, "BANK0001234");
        // The driver leaves the app while the form is sent.
        synchronized (Server.state()) {
            // The click and the stop both happen while Server's lock is held, so the reply cannot
            // be handled before the screen is stopped.
            step2.findViewById(R.id.registerbtn).performClick();
            screen.pause().stop();
        }
        // Lets the pending send and its reply finish while the screen is in the background.
        finishTasks();
        screen.restart().resume();
        // The reply handled in the background is acted on once the screen resumes, opening
        // Recharge.
        settle(() -> content(main) instanceof RechargeFragment);
        assertEquals("Successful Registration.", ShadowToast.getTextOfLatestToast());
        synchronized (Server.state()) {
            // Step two updated the record step one created, which now holds the uid and bank
            // details.
            assertEquals(2L, reg.get("_step"));
            assertEquals("501", reg.get("uid"));
            assertEquals("1", reg.get("servicetype"));
            assertEquals("123456789012", reg.get("account"));
            assertEquals("BANK0001234", reg.get("ifsc"));
        }
        RechargeFragment recharge = (RechargeFragment) content(main);
        // Recharge is opened for the referred driver's number, not the logged-in driver's.
        assertEquals("9123456780", recharge.getArguments().getString("Mobilenum"));
        ListView vouchers = recharge.getView().findViewById(R.id.listview);
        settle(() -> vouchers.getAdapter() != null);
        assertEquals(3, vouchers.getCount());
        main.onNavigationDrawerItemSelected(1);
        settle(() -> content(main) instanceof ProfileFragment);
        main.onBackPressed();
        // Back after Profile must restore the same Recharge instance with its list visible.
        settle(() -> content(main) == recharge && vouchers.isShown());
        // Voucher position 1 is the one whose amount is 500.
        Shadows.shadowOf(vouchers).performItemClick(1);
        recharge.getView().findViewById(R.id.pay).performClick();
        settle(() -> content(main) instanceof PaymentRedirectFragment);
        Bundle payment = content(main).getArguments();
        assertEquals("9123456780", payment.getString("mobile"));
        assertEquals("500", payment.getString("vAmount"));

        // Other drawer entries must still open after the payment page.
        main.onNavigationDrawerItemSelected(0);
        settle(() -> content(main) instanceof DutyFragment);
        main.onNavigationDrawerItemSelected(1);
        settle(() -> content(main) instanceof ProfileFragment);
    }

    /**
     * Destroying the screen while step two is in flight must not crash when the reply is handled.
     */
    @Test
    public void leavingWhileTheSecondStepIsSentDoesNotCrash() throws Exception {
        logIn(0);
        ActivityController<MyActivity> screen = referralForm();
        View root = screen.get().getWindow().getDecorView();
        fillStepOne(root, "9123456780");
        root.findViewById(R.id.nextbtn).performClick();
        settle(() -> screen.get().findViewById(R.id.registerbtn) != null);
        synchronized (Server.state()) {
            screen.get().findViewById(R.id.registerbtn).performClick();
            // Done under Server's lock so the activity is destroyed before the reply is handled.
            screen.pause().stop().destroy();
        }
        finishTasks();
        // The server still recorded step two.
        assertEquals(2L, Server.list("registrations").get(0).get("_step"));
    }

    @Test
    public void referralFormTakesAnyGeocodesZipAndRefusesMissingFieldsAndKnownNumbers() throws Exception {
        logIn(0);
        synchronized (Server.state()) {
            Server.list("cities").get(0).remove("district"); // Delhi's geocode now has 8 parts
        }
        MyActivity main = referralForm().get();
        View root = main.getWindow().getDecorView();
        // Even with the district missing, the zip is still found in the geocode.
        assertEquals("110001", text(root, R.id.zip));
        // Delhi's vehicle types stay offered after a city the server knows none for.
        Spinner city = root.findViewById(R.id.city);
        Spinner types = root.findViewById(R.id.vtypespinner);
        // The second city offers three vehicle types; selecting the third city is then let finish.
        city.setSelection(1);
        settle(() -> types.getAdapter() != null && types.getAdapter().getCount() == 3);
        city.setSelection(2);
        finishTasks();
        // Position 2 exists only because Delhi's types were kept, and its first seat count is "6".
        types.setSelection(2);
        assertEquals("6", ((Spinner) root.findViewById(R.id.seat)).getAdapter().getItem(0));

        fillStepOne(root, "9123456780");
        // An empty third registration part is refused with a toast before any request is sent.
        type(root, R.id.Vregnum3, "");
        root.findViewById(R.id.nextbtn).performClick();
        assertEquals("Please fill vehicle registration third field.", ShadowToast.getTextOfLatestToast());
        type(root, R.id.Vregnum3, "AB");
        // An address of only a space counts as missing.
        type(root, R.id.businessaddress, " ");
        root.findViewById(R.id.nextbtn).performClick();
        assertEquals("Please fill Address.", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached registration.php.
        assertEquals(0, requests("registration.php"));

        type(root, R.id.businessaddress, "12 Mall Road, Delhi");
        // MOBILE is the logged-in driver's number, already known to the server.
        type(root, R.id.mobnum, MOBILE);
        root.findViewById(R.id.nextbtn).performClick();
        settle(() -> "This mobile number is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        // The known number is refused by the server: one request, no record, and step two never
        // shown.
        assertEquals(1, requests("registration.php"));
        assertEquals(0, Server.list("registrations").size());
        assertNull(main.findViewById(R.id.registerbtn));
    }
}
