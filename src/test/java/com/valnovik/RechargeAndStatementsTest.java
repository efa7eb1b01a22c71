/*
 * Tests the driver's recharge flow and statement screens under Robolectric, each starting from a
 * logged-in MyActivity and its drawer. Recharge opens BalanceRechargeActivity from the intent the
 * drawer started, picks a voucher and pays; the PostingWebView shadow records what the payment
 * page was posted so the gateway request can be checked. Statements are reached through the month
 * lists of two tabs, each month opening its own activity from the started intent. Server state is
 * read under its lock, and later tests check rotation and leaving screens before their replies
 * arrive, holding AsyncTasks through ShadowPausedAsyncTask's executor.
 */
package com.valnovik;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovik.activity.BalanceRechargeActivity;
import com.valnovik.activity.EStatementListActivity;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.RechargeStatementActivity;
import com.valnovik.entity.DSR;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.EStatementFragment;
import com.valnovik.fragment.MyMapFragment;
import com.valnovik.fragment.PaymentRedirectFragment;
import com.valnovik.fragment.RechargeFragment;
import com.valnovik.fragment.RechargeMonthFragment;
import com.valnovik.utils.MyVolleySingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Recharging the balance through the payment gateway, and the trip and recharge statements. */
@RunWith(RobolectricTestRunner.class)
public class RechargeAndStatementsTest extends AppTestCase {

    /** Robolectric's WebView loads nothing: this keeps what the payment page was posted. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so a test can read what was posted without holding the shadow instance of the
         * WebView that posted it.
         */
        static String url;
        static byte[] form;

        /**
         * Replaces the real post: records the address and body and loads nothing.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostingWebView.url = url;
            form = postData;
        }
    }

    private static Fragment shown(BalanceRechargeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Idles the main looper so work the main screen posts at startup runs before the test
     * continues.
     */
    private MyActivity main() {
        logIn(0);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The recharge screen as the drawer's Recharge opens it, once its vouchers are loaded. */
    private BalanceRechargeActivity vouchers() throws Exception {
        // Drawer item 5 starts BalanceRechargeActivity; building it from that started intent keeps
        // the extras the drawer put in.
        MyActivity main = main();
        main.onNavigationDrawerItemSelected(5);
        BalanceRechargeActivity activity = Robolectric.buildActivity(BalanceRechargeActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // The voucher adapter is set only once the vouchers arrive, so its presence marks the
        // screen as loaded.
        waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    /** How many requests so far named this endpoint. */
    private static int calls(String endpoint) {
        // Matches against the whole request map as a string, so the endpoint can appear in the
        // path or any parameter.
        int n = 0;
        synchronized (Server.state()) {
            for (Map<String, Object> request : Server.requests()) {
                n += String.valueOf(request).contains(endpoint) ? 1 : 0;
            }
        }
        return n;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void rechargeOpensTheGatewayWhichLeavesTheBalance() throws Exception {
        final BalanceRechargeActivity activity = vouchers();
        assertEquals(MOBILE, text(activity, R.id.mobile));
        // The server's balance "450.00" is shown with a currency sign and two decimals.
        assertEquals("\u20B9450.00", text(activity, R.id.balanceAmount));
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        // Voucher position 1 has amount 500 and value 520, which the form body below carries.
        Shadows.shadowOf(list).performItemClick(1);
        assertEquals("500", text(activity, R.id.vAmount));
        assertEquals("520", text(activity, R.id.vValue));

        activity.findViewById(R.id.pay).performClick();
        waitFor(() -> shown(activity) instanceof PaymentRedirectFragment);
        assertNotNull(activity.findViewById(R.id.webView));
        assertEquals("https://webapp.cabservice.example/cabportal/index.php?r=Payment/checkout", PostingWebView.url);
        String form = new String(PostingWebView.form, "UTF-8");
        // The gateway body is form-encoded from the driver's mobile, the voucher's amount and
        // value, city id 2 and the currency code.
        assertEquals("mobile=" + MOBILE + "&vAmount=500&vValue=520&cityid=2&currency_code=INR", form);
        // Opening the gateway leaves the stored balance unchanged.
        assertEquals("450.00", Server.driver().get("balance"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void payWantsAVoucherAndAnActivePaymentMethod() throws Exception {
        final BalanceRechargeActivity activity = vouchers();
        // Pay with no voucher chosen sends no getActivePaymentMethod request.
        activity.findViewById(R.id.pay).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, calls("getActivePaymentMethod"));

        synchronized (Server.state()) {
            ((Map<String, Object>) Server.state().get("gateway")).put("active", false);
        }
        // With a voucher chosen but the gateway inactive, Pay shows a toast and stays on
        // RechargeFragment.
        Shadows.shadowOf((ListView) activity.findViewById(R.id.listview)).performItemClick(0);
        activity.findViewById(R.id.pay).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is sme problem, Please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof RechargeFragment);
    }

    private MyActivity statements() {
        MyActivity activity = main();
        // Drawer item 4 opens the statements tab.
        activity.onNavigationDrawerItemSelected(4);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The statements tab's month list: 0 the trip statement, 1 the recharge statement. */
    private static ListView months(MyActivity activity, int tab) {
        // The statements fragment is nested: the FRAG_CONTAINER fragment's children hold it under
        // its tag, and its own children hold both tabs.
        Fragment statements = activity.getSupportFragmentManager().findFragmentByTag("FRAG_CONTAINER")
                .getChildFragmentManager().findFragmentByTag(MyMapFragment.E_STATEMENT_FRAGMENT_TAG);
        for (Fragment f : statements.getChildFragmentManager().getFragments()) {
            if (tab == 0 ? f instanceof EStatementFragment : f instanceof RechargeMonthFragment) {
                return (ListView) f.getView().findViewById(R.id.listview);
            }
        }
        // Fails the test if neither tab fragment is attached.
        throw new AssertionError("no tab " + tab);
    }

    private EStatementListActivity tripStatement(MyActivity activity, int month) throws Exception {
        Shadows.shadowOf(months(activity, 0)).performItemClick(month);
        final EStatementListActivity list = Robolectric.buildActivity(EStatementListActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        final ListView trips = ((ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // A month with trips shows the trip count, an empty month shows the empty view, so waiting
        // for either covers both.
        waitFor(() -> list.findViewById(R.id.txtTripCount).isShown() || trips.getEmptyView().isShown());
        return list;
    }

    private RechargeStatementActivity rechargeStatement(MyActivity activity, int month) throws Exception {
        Shadows.shadowOf(months(activity, 1)).performItemClick(month);
        final RechargeStatementActivity statement = Robolectric.buildActivity(RechargeStatementActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // An empty recharge month answers with a toast and no adapter, so either ends the wait.
        waitFor(() -> ((ListView) statement.findViewById(R.id.listview)).getAdapter() != null
                || ShadowToast.getTextOfLatestToast() != null);
        return statement;
    }

    @Test
    public void tripStatementOfAMonth() throws Exception {
        MyActivity activity = statements();
        // Four months are offered on the trip tab.
        assertEquals(4, months(activity, 0).getCount());
        EStatementListActivity list = tripStatement(activity, 1);
        // Last month's trips 1022 (fare 420) and 1023 (fare 374), commission 42 + 36.
        assertEquals("Trips: 2", text(list, R.id.txtTripCount));
        assertEquals("Fare: 794.00", text(list, R.id.txtTotalFare));
        assertEquals("Revenue: 78.00", text(list, R.id.txtTotalRevenue));
        ListView trips = ((ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // Position 1 of the month's list holds trip 1022.
        assertEquals("1022", ((TripEntity) trips.getItemAtPosition(1)).getTripID());

        Shadows.shadowOf(list).clickMenuItem(android.R.id.home);
        // Home leads to MyActivity as the declared parent.
        assertEquals(MyActivity.class.getName(), NavUtils.getParentActivityIntent(list).getComponent().getClassName());
    }

    @Test
    public void rechargeStatementOfAMonthNewestFirst() throws Exception {
        RechargeStatementActivity statement = rechargeStatement(statements(), 0);
        ListView list = (ListView) statement.findViewById(R.id.listview);
        // This month: the recharge (1st), two commissions (2nd, 5th); the late fine (4th) is left out.
        assertEquals(3, list.getCount());
        // Newest first: position 0 is the commission of the 5th, shown as a negative amount.
        assertEquals("-29.00", ((DSR) list.getItemAtPosition(0)).getAmt_recharge());
        // The recharge of the 1st is the oldest entry, so it is last.
        assertEquals("recharge", ((DSR) list.getItemAtPosition(2)).getPayment_type());
    }

    @Test
    public void anEmptyMonthSaysSo() throws Exception {
        synchronized (Server.state()) {
            // Trip status is compared as a string so both number and text values are removed.
            Server.list("trips").removeIf(t -> "120".equals(String.valueOf(t.get("trip_status"))));
            Server.list("recharges").clear();
        }
        MyActivity activity = statements();
        EStatementListActivity list = tripStatement(activity, 0);
        ListView trips = ((ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        assertTrue(trips.getEmptyView().isShown());
        // An empty trip month shows its message in the list's empty view.
        assertEquals("No statement for this month", ((TextView) trips.getEmptyView()).getText().toString());

        rechargeStatement(activity, 0);
        // An empty recharge month is reported by toast instead.
        assertEquals("No data found for this month", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statementsTurnedWithThePhoneShowTheirListOnce() throws Exception {
        MyActivity activity = statements();
        Shadows.shadowOf(months(activity, 0)).performItemClick(1);
        ActivityController<EStatementListActivity> trips = Robolectric.buildActivity(EStatementListActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        waitFor(() -> trips.get().findViewById(R.id.txtTripCount).isShown());
        // recreate is the rotation; exactly one fragment afterwards means the list fragment is not
        // added again on recreation.
        trips.recreate();
        waitFor(() -> trips.get().findViewById(R.id.txtTripCount).isShown());
        assertEquals(1, trips.get().getSupportFragmentManager().getFragments().size());

        Shadows.shadowOf(months(activity, 1)).performItemClick(0);
        ActivityController<RechargeStatementActivity> recharges = Robolectric.buildActivity(RechargeStatementActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        waitFor(() -> ((ListView) recharges.get().findViewById(R.id.listview)).getAdapter() != null);
        // The same rotation check for the recharge statement.
        recharges.recreate();
        waitFor(() -> ((ListView) recharges.get().findViewById(R.id.listview)).getAdapter() != null);
        assertEquals(1, recharges.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void statementMonthsComeBackAfterAnotherScreen() throws Exception {
        MyActivity activity = statements();
        // After Profile and Back, the recharge tab must still list its four months and be visible.
        activity.onNavigationDrawerItemSelected(1);
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(4, months(activity, 1).getCount());
        assertTrue(months(activity, 1).isShown());
    }

    /** Waits for the screen's held load, then leaves the screen: the load's dialog goes with it. */
    private static void leave(ActivityController<?> screen, List<Runnable> held) throws Exception {
        // The held list grows when the screen starts its load, which is then kept from running.
        waitFor(() -> !held.isEmpty());
        Dialog loading = ShadowDialog.getLatestDialog();
        // Destroying the screen must close the load's dialog, checked right after.
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // Cleared so the held tasks never run, dropping their replies, and the next leave waits
        // for a fresh load.
        held.clear();
    }

    @Test
    public void leavingAScreenBeforeItsReplyClosesItsDialogAndDropsTheReply() throws Exception {
        MyActivity main = statements();
        main.onNavigationDrawerItemSelected(5);
        Intent recharge = Shadows.shadowOf(main).getNextStartedActivity();
        ActivityController<BalanceRechargeActivity> paying = Robolectric.buildActivity(BalanceRechargeActivity.class, recharge).setup();
        ListView list = (ListView) paying.get().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        Shadows.shadowOf(list).performItemClick(0);
        AtomicBoolean answered = new AtomicBoolean();
        // The listener fires when a Volley request completes, so the test can wait for the reply
        // to the destroyed screen to be handled.
        MyVolleySingleton.getInstance(app).getRequestQueue().addRequestFinishedListener(r -> answered.set(true));
        paying.get().findViewById(R.id.pay).performClick();
        // Destroyed right after Pay, before the reply arrives; waiting for the answer shows the
        // late reply is handled without crashing.
        paying.pause().stop().destroy();
        waitFor(answered::get);

        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are now collected instead of run, so each load below is still pending when
        // its screen is left.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        leave(Robolectric.buildActivity(BalanceRechargeActivity.class, recharge).setup(), held);
        Shadows.shadowOf(months(main, 1)).performItemClick(0);
        leave(Robolectric.buildActivity(RechargeStatementActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup(), held);
    }
}
