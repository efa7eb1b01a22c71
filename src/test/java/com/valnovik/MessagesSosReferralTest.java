package com.valnovik;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnovik.activity.MyActivity;
import com.valnovik.activity.MyMessagesActivity;
import com.valnovik.activity.SosActivity;
import com.valnovik.component.service.GcmIntentService;
import com.valnovik.component.service.NotifySOSService;
import com.valnovik.component.service.SOSService;
import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.valnovik.fragment.RechargeFragment;
import com.valnovik.utils.AppConstant;
import com.zalneren.messages.MessageTable;
import com.zalneren.sos.SosTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 14: messages, SOS contacts and alert, refer a driver. */
@RunWith(RobolectricTestRunner.class)
public class MessagesSosReferralTest extends AppTestCase {

    private static int count(String list) {
        synchronized (Server.state()) {
            return Server.list(list).size();
        }
    }

    private static Map<String, Object> sosContacts() {
        synchronized (Server.state()) {
            return (Map<String, Object>) ((Map<String, Object>) Server.state().get("sos")).get(MOBILE);
        }
    }

    private int rows(android.net.Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    // ------------------------------------------------------------------------------ messages

    @Test
    public void messagesAreFetchedStoredAndListedWithPushedOnes() throws Exception {
        logIn(0);
        Robolectric.buildService(GcmIntentService.class).create().get().storeMyMessages("Pushed notice", "3");
        MyMessagesActivity screen = Robolectric.buildActivity(MyMessagesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.messagesListView);
        waitFor(() -> list.getAdapter().getCount() == 1);

        for (int refresh = 1; refresh <= 2; refresh++) {
            Shadows.shadowOf(screen).clickMenuItem(R.id.action_refresh);
            waitFor(() -> rows(MessageTable.CONTENT_URI, null) == 4 && list.getAdapter().getCount() == 4);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(200);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(1, rows(MessageTable.CONTENT_URI, "trip_id=? AND from_loc=? AND to_loc=?", "1010", "Rajiv Chowk", "Chandni Chowk"));

        View trip = list.getAdapter().getView(1, null, list);
        View offer = list.getAdapter().getView(3, null, list);
        assertEquals("Pushed notice", text(list.getAdapter().getView(0, null, list), R.id.txtMessage));
        assertTrue(text(trip, R.id.txtMessageDetails).startsWith("Trip 1010 "));
        assertTrue(text(offer, R.id.txtMessage).startsWith("Offer:"));
        assertEquals(View.GONE, offer.findViewById(R.id.txtMessageDetails).getVisibility());
    }

    // ------------------------------------------------------------------------------ SOS

    @Test
    public void sosContactsAreSavedAndTheAlertReachesThem() throws Exception {
        logIn(0);
        SosActivity sos = Robolectric.buildActivity(SosActivity.class).setup().get();
        View form = sos.findViewById(R.id.container);
        type(form, R.id.sos_email1, "asha@mail.example");
        type(form, R.id.sos_phone1, "9000000001");
        type(form, R.id.sos_email2, "ravi@mail.example");
        type(form, R.id.sos_phone2, "9000000002");
        form.findViewById(R.id.sos_add).performClick();
        assertTrue(sos.isFinishing());
        assertEquals(1, rows(SosTable.CONTENT_URI, "mobile=? AND mobile2=?", "9000000001", "9000000002"));
        Intent saved = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(SOSService.class.getName(), saved.getComponent().getClassName());
        Robolectric.buildService(SOSService.class, saved).create().startCommand(0, 1);
        waitFor(() -> sosContacts() != null);
        assertEquals("ravi@mail.example", sosContacts().get("email_id_ref1"));

        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        main.onNavigationDrawerItemSelected(7);
        assertEquals(SosActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent alert = null;
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(NotifySOSService.class.getName())) {
                alert = i;
            }
        }
        fix(28.6139, 77.209);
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
        Robolectric.buildService(NotifySOSService.class, alert).create().startCommand(0, 1);
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        synchronized (Server.state()) {
            Map<String, Object> call = Server.list("sos_alerts").get(0);
            assertEquals("28.6139", call.get("nLatitude"));
            assertEquals("9000000002", call.get("sMobileNumberRef2"));
        }
        ShadowSmsManager.TextMultipartParams last = sms.getLastSentMultipartTextMessageParams();
        assertEquals("9000000002", last.getDestinationAddress());
        assertTrue(String.join("", last.getParts()).startsWith("SOS! Your friend 9876543210, travelling with"));
    }

    // ------------------------------------------------------------------------------ refer a driver

    /** Opens Refer a Driver from the drawer, at a fix in Delhi that no screen has read before. */
    private MyActivity referralForm() throws Exception {
        AppConstant.LATITUDE1 = 0;
        AppConstant.LONGITUDE1 = 0;
        fix(28.6139, 77.209);
        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        main.onNavigationDrawerItemSelected(8);
        settle(main, () -> text(main.getWindow().getDecorView(), R.id.zip).length() > 0);
        return main;
    }

    /** Idles the main looper, frames included, until the condition holds. */
    private static void settle(android.app.Activity screen, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    @Test
    public void referredDriverIsRegisteredInTwoStepsAndRechargeOpens() throws Exception {
        logIn(0);
        MyActivity main = referralForm();
        View root = main.getWindow().getDecorView();
        assertTrue(text(root, R.id.businessaddress).contains("Delhi"));
        assertEquals("110001", text(root, R.id.zip));
        ((Spinner) root.findViewById(R.id.city)).setSelection(1);
        Spinner model = root.findViewById(R.id.model);
        settle(main, () -> model.getAdapter() != null && model.getAdapter().getCount() == 1);
        type(root, R.id.Fname, "Sunil");
        type(root, R.id.Lname, "Verma");
        type(root, R.id.mobnum, "9123456780");
        type(root, R.id.email, "sunil@mail.example");
        type(root, R.id.Vregnum1, "DL");
        type(root, R.id.Vregnum2, "01");
        type(root, R.id.Vregnum3, "AB");
        type(root, R.id.Vregnum4, "1234");
        root.findViewById(R.id.Ac).performClick();
        root.findViewById(R.id.nextbtn).performClick();
        settle(main, () -> main.findViewById(R.id.registerbtn) != null);
        Map<String, Object> reg;
        synchronized (Server.state()) {
            reg = Server.list("registrations").get(0);
            assertEquals("2", reg.get("cityid"));
            assertEquals("11", reg.get("mid"));
            assertEquals("DL-01-AB-1234", reg.get("vregnum"));
            assertEquals("110001", reg.get("businesspincode"));
            assertEquals("28.6139,77.209", reg.get("businesslatlong"));
            assertEquals("1", reg.get("ac"));
        }

        View step2 = main.getWindow().getDecorView();
        type(step2, R.id.bankaccountnum, "123456789012");
        type(step2, R.id.Ifsccode, "BANK0001234");
        step2.findViewById(R.id.registerbtn).performClick();
        settle(main, () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RechargeFragment);
        assertEquals("Successful Registration.", ShadowToast.getTextOfLatestToast());
        synchronized (Server.state()) {
            assertEquals(2L, reg.get("_step"));
            assertEquals("123456789012", reg.get("account"));
            assertEquals("BANK0001234", reg.get("ifsc"));
            System.err.println("REG " + reg);
        }
    }
}
