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
        System.err.println("T " + System.currentTimeMillis() + " logIn(0);");
        SosActivity sos = Robolectric.buildActivity(SosActivity.class).setup().get();
        System.err.println("T " + System.currentTimeMillis() + " SosActivity sos = Robolectric.buildActiv");
        View form = sos.findViewById(R.id.container);
        System.err.println("T " + System.currentTimeMillis() + " View form = sos.findViewById(R.id.contai");
        type(form, R.id.sos_email1, "asha@mail.example");
        System.err.println("T " + System.currentTimeMillis() + " type(form, R.id.sos_email1, 'asha@mail.e");
        type(form, R.id.sos_phone1, "9000000001");
        System.err.println("T " + System.currentTimeMillis() + " type(form, R.id.sos_phone1, '9000000001'");
        type(form, R.id.sos_email2, "ravi@mail.example");
        System.err.println("T " + System.currentTimeMillis() + " type(form, R.id.sos_email2, 'ravi@mail.e");
        type(form, R.id.sos_phone2, "9000000002");
        System.err.println("T " + System.currentTimeMillis() + " type(form, R.id.sos_phone2, '9000000002'");
        form.findViewById(R.id.sos_add).performClick();
        System.err.println("T " + System.currentTimeMillis() + " form.findViewById(R.id.sos_add).performC");
        assertTrue(sos.isFinishing());
        System.err.println("T " + System.currentTimeMillis() + " assertTrue(sos.isFinishing());");
        assertEquals(1, rows(SosTable.CONTENT_URI, "mobile=? AND mobile2=?", "9000000001", "9000000002"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(1, rows(SosTable.CONTENT_UR");
        Intent saved = Shadows.shadowOf(app).getNextStartedService();
        System.err.println("T " + System.currentTimeMillis() + " Intent saved = Shadows.shadowOf(app).get");
        assertEquals(SOSService.class.getName(), saved.getComponent().getClassName());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(SOSService.class.getName(),");
        Robolectric.buildService(SOSService.class, saved).create().startCommand(0, 1);
        System.err.println("T " + System.currentTimeMillis() + " Robolectric.buildService(SOSService.clas");
        waitFor(() -> sosContacts() != null);
        System.err.println("T " + System.currentTimeMillis() + " waitFor(() -> sosContacts() != null);");
        assertEquals("ravi@mail.example", sosContacts().get("email_id_ref1"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals('ravi@mail.example', sosCon");

        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        System.err.println("T " + System.currentTimeMillis() + " MyActivity main = Robolectric.buildActiv");
        main.onNavigationDrawerItemSelected(7);
        System.err.println("T " + System.currentTimeMillis() + " main.onNavigationDrawerItemSelected(7);");
        assertEquals(SosActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(SosActivity.class.getName()");
        Intent alert = null;
        System.err.println("T " + System.currentTimeMillis() + " Intent alert = null;");
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(NotifySOSService.class.getName())) {
                alert = i;
            }
        }
        fix(28.6139, 77.209);
        System.err.println("T " + System.currentTimeMillis() + " fix(28.6139, 77.209);");
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default());
        System.err.println("T " + System.currentTimeMillis() + " ShadowServiceManager.addBinderService('i");
        Robolectric.buildService(NotifySOSService.class, alert).create().startCommand(0, 1);
        System.err.println("T " + System.currentTimeMillis() + " Robolectric.buildService(NotifySOSServic");
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        System.err.println("T " + System.currentTimeMillis() + " ShadowSmsManager sms = Shadows.shadowOf(");
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        System.err.println("T " + System.currentTimeMillis() + " waitFor(() -> sms.getLastSentMultipartTe");
        synchronized (Server.state()) {
            Map<String, Object> call = Server.list("sos_alerts").get(0);
            assertEquals("28.6139", call.get("nLatitude"));
            assertEquals("9000000002", call.get("sMobileNumberRef2"));
        }
        ShadowSmsManager.TextMultipartParams last = sms.getLastSentMultipartTextMessageParams();
        System.err.println("T " + System.currentTimeMillis() + " ShadowSmsManager.TextMultipartParams las");
        assertEquals("9000000002", last.getDestinationAddress());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals('9000000002', last.getDesti");
        assertTrue(String.join("", last.getParts()).startsWith("SOS! Your friend 9876543210, travelling with"));
        System.err.println("T " + System.currentTimeMillis() + " assertTrue(String.join('', last.getParts");
    }
}
