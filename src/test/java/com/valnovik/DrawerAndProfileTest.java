/*
 * Tests the main screen's drawer, action-bar menu, profile, language switch, easy-launcher overlay
 * and bank-details form under Robolectric, against the Server that AppTestCase resets before each
 * test. Most tests sign the seed driver in through logIn, build MyActivity, and step through
 * screens with the drawer helper. They read the shown fragment through content and count served
 * requests with calls. Some tests wrap a step in a lock on Server.state(). As the comments in
 * those tests say, the server holds its replies while that lock is taken, so a screen can be left
 * or changed before its reply arrives. Services are started by hand, because the app only records
 * the intents.
 */
package com.valnovik;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valnovik.activity.AddBankDetailActivity;
import com.valnovik.activity.BalanceRechargeActivity;
import com.valnovik.activity.MyActivity;
import com.valnovik.activity.MyMessagesActivity;
import com.valnovik.activity.NewtripActivity;
import com.valnovik.activity.SosActivity;
import com.valnovik.activity.SplashScreenActivity;
import com.valnovik.component.service.LocationUpdateService;
import com.valnovik.component.service.WindowLauncherService;
import com.valnovik.fragment.DutyFragment;
import com.valnovik.fragment.ERStatementFragment;
import com.valnovik.fragment.MyBookingFragment;
import com.valnovik.fragment.NavigationDrawerFragment;
import com.valnovik.fragment.ProfileFragment;
import com.valnovik.fragment.RawMapFragment;
import com.valnovik.fragment.RegisterDriverFragment;
import com.valnovik.utils.MyVolleySingleton;
import com.valnovik.widget.WindowLauncherView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main screen's drawer and menu, the profile, language, easy launcher and bank details. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndProfileTest extends AppTestCase {

    /**
     * The Robolectric switch that makes a Spinner report a selection only on layout, as a phone
     * does. It is set before each test and cleared after, so it stays out of other test classes
     * that run in the same JVM.
     */
    private static final String SPINNER = "robolectric.useRealSpinnerSelection";
    /**
     * The main screen under test. The language test replaces it with the screen the restarted app
     * opens.
     */
    private MyActivity main;
    /**
     * The JVM default locale from before the test, put back in restore so that a language chosen
     * in one test does not change the strings that later tests expect.
     */
    private Locale locale;

    @Before
    public void phoneSpinner() {
        // Robolectric's spinner would also report setSelection at once; a phone reports it on layout only.
        System.setProperty(SPINNER, "true");
        // Saved before anything can change it. The language test switches the app's language.
        locale = Locale.getDefault();
    }

    @After
    public void restore() {
        // Clearing the property returns Robolectric to its own spinner behaviour for the next test
        // class.
        System.clearProperty(SPINNER);
        Locale.setDefault(locale);
    }

    /**
     * meterStatus 0 signs the driver in off duty, and Home shows the duty switch. Any other value
     * also marks him online, and Home opens on the map.
     */
    private void launchMain(int meterStatus) {
        logIn(meterStatus);
        main = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Runs the work that creating the screen posted, such as the first fragment transaction,
        // before a test reads the screen.
        idle();
    }

    /**
     * Advances the main looper's clock by 300 ms, so tasks posted with short delays run as well as
     * those due now.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Taps a drawer row. Robolectric draws nothing, so the drawer's slide never ends: the toggle
     * the drawer registered is told it closed, as the end of the slide tells it on a phone.
     */
    private void drawer(int position) {
        // The drawer list's id is taken to be its position, so each row click passes the position
        // twice.
        NavigationDrawerFragment nav = main.getNavigationDrawerFragment();
        // The first idle delivers the click. The second runs what the toggle's close callback
        // posted, which is where the chosen screen is swapped in.
        nav.getDrawerListView().performItemClick(null, position, position);
        idle();
        nav.getDrawerToggle().onDrawerClosed(main.findViewById(R.id.navigation_drawer));
        idle();
    }

    /**
     * Screens chosen in the drawer live in the map fragment's child manager under R.id.content.
     * The result is null while none is attached.
     */
    private Fragment content() {
        return main.getMyMapFragment().getChildFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Each call takes one intent from Robolectric's queue of started activities, so a second call
     * sees only later starts and returns null when none is left.
     */
    private Intent started() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
        // missing from the current layout.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Requests whose path and params contain the text. */
    private static int calls(String text) {
        // Matches on the text "path?params" as one string. An empty text therefore counts every
        // request served since the reset, and a param such as "triptype=completed" can be matched
        // inside the params' string form.
        int n = 0;
        // The server records requests from its own thread, so the list is read under the same lock
        // it uses.
        synchronized (Server.state()) {
            for (Map<String, Object> r : Server.requests()) {
                n += (r.get("path") + "?" + r.get("params")).contains(text) ? 1 : 0;
            }
        }
        return n;
    }

    private ProfileFragment openProfile() throws Exception {
        // The seed balance "450.00" only appears once driver_profile.php has answered, so waiting
        // for it means the profile is loaded.
        drawer(1);
        // The extra idle runs what the reply posted after filling the balance, such as hiding the
        // progress view.
        waitFor(() -> text(R.id.txtBalance).equals("450.00"));
        idle();
        return (ProfileFragment) content();
    }

    /** The next start of WindowLauncherService, past the other services the app started. */
    private Intent launcherStart() {
        // Other services the app starts, such as location updates, are taken from the queue and
        // dropped along the way. A later call only sees starts after the one returned here.
        Intent start;
        do {
            start = Shadows.shadowOf(app).getNextStartedService();
        } while (!WindowLauncherService.class.getName().equals(start.getComponent().getClassName()));
        return start;
    }

    /** The easy launchers on the screen. */
    private List<View> launchers() {
        // The shadow window manager keeps every view added through WINDOW_SERVICE, which is where
        // the overlay service puts its launcher.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> launchers = new ArrayList<>();
        for (View view : wm.getViews()) {
            if (view instanceof WindowLauncherView) {
                launchers.add(view);
            }
        }
        return launchers;
    }

    @Test
    public void drawerOpensEachPositionAndBackPopsToTheLastScreen() {
        launchMain(0);
        // With the driver off duty, the screen opens on DutyFragment at drawer position 0.
        assertTrue(content() instanceof DutyFragment);
        assertEquals("Home", main.getActionBar().getTitle());
        String[] titles = app.getResources().getStringArray(R.array.drawer_titles);
        // Indexed by drawer position. Fragment entries must replace the content without starting
        // an activity. Activity entries must start that activity and leave the content as it was.
        Class<?>[] screens = {DutyFragment.class, ProfileFragment.class, MyBookingFragment.class, MyMessagesActivity.class,
                ERStatementFragment.class, BalanceRechargeActivity.class, NewtripActivity.class, SosActivity.class,
                RegisterDriverFragment.class};
        // Position 0 is already shown, so the walk starts at 1.
        for (int i = 1; i < screens.length; i++) {
            drawer(i);
            Intent next = started();
            if (Fragment.class.isAssignableFrom(screens[i])) {
                assertNull(next);
                assertEquals(screens[i], content().getClass());
                assertEquals(titles[i], main.getActionBar().getTitle());
                // The drawer marks the chosen row as checked, but only when it shows a fragment.
                assertTrue(main.getNavigationDrawerFragment().getDrawerListView().isItemChecked(i));
            } else {
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
            }
            // Position 5 opens BalanceRechargeActivity, which must learn that it came from the
            // menu.
            if (i == 5) {
                assertEquals(1, next.getIntExtra("IS_FROM_MENU", 0));
            }
        }
        // Back goes from RegisterDriverFragment at position 8 to ERStatementFragment at 4. The
        // activities at positions 5 to 7 added no entries to the back stack.
        main.onBackPressed();
        idle();
        assertTrue(content() instanceof ERStatementFragment);
        // The map fragment keeps the position of the screen that Back returned to.
        assertEquals(4, main.getMyMapFragment().getLastSelectedPosition());
        assertFalse(main.isFinishing());
        drawer(0);
        assertTrue(content() instanceof DutyFragment);
        // Once Home is shown again, Back has nothing left to pop and closes the app.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void reselectingAnItemRepeatsItsWorkAndOfflineHomeDoesNothing() throws Exception {
        launchMain(0);
        drawer(0);
        assertTrue(content() instanceof DutyFragment);
        // Only one request has reached the server across the launch and the Home reselect, so
        // reselecting Home while off duty sends nothing more.
        assertEquals(1, calls(""));
        openProfile();
        int profiles = calls("driver_profile.php");
        drawer(1);
        assertTrue(content() instanceof ProfileFragment);
        // Reselecting the profile that is already shown does not ask driver_profile.php again.
        assertEquals(profiles, calls("driver_profile.php"));
        drawer(2);
        // Each choice of the bookings row sends the completed-trips request again, even when the
        // bookings are already shown.
        waitFor(() -> calls("triptype=completed") == 1);
        drawer(2);
        waitFor(() -> calls("triptype=completed") == 2);
        assertTrue(content() instanceof MyBookingFragment);
    }

    private Menu menu() {
        // A new RoboMenu on each call, so the visibility and icon reflect the screen's state at
        // that moment.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void actionBarRefreshesTheMapAndOpensLocationSettings() throws Exception {
        // The fix comes before the launch, so the on-duty map has a location to send with its
        // first triprequest.php.
        fix(28.6139, 77.209);
        launchMain(1);
        waitFor(() -> calls("triprequest.php") == 1);
        assertTrue(content() instanceof RawMapFragment);
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_refresh).isVisible());
        // getCreatedFromResId shows which drawable resource the icon was inflated from. The GPS
        // provider is enabled, so the icon shows GPS on.
        assertEquals(R.drawable.ic_gps_on, Shadows.shadowOf(menu.findItem(R.id.action_gps).getIcon()).getCreatedFromResId());
        main.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        waitFor(() -> calls("triprequest.php") == 2);
        // Unlike the off-duty case, reselecting Home while on duty reloads the map's trips.
        drawer(0);
        waitFor(() -> calls("triprequest.php") == 3);

        main.onOptionsItemSelected(menu.findItem(R.id.action_gps));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
        assertFalse(main.isFinishing());
        drawer(1);
        // The refresh item shows only while the map is the content.
        assertFalse(menu().findItem(R.id.action_refresh).isVisible());
        // With every provider off the item opens the settings too, and the main screen stays.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS and network both disabled, the menu is built again to pick up the GPS-off icon.
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        menu = menu();
        assertEquals(R.drawable.ic_gps_off, Shadows.shadowOf(menu.findItem(R.id.action_gps).getIcon()).getCreatedFromResId());
        main.onOptionsItemSelected(menu.findItem(R.id.action_gps));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
        assertFalse(main.isFinishing());
    }

    @Test
    public void profileShowsWhatTheServerHasForTheDriver() throws Exception {
        launchMain(0);
        openProfile();
        // The name field shows the driver's city and full name on two lines.
        assertEquals("Delhi\nRavi Kumar", text(R.id.txtName));
        assertEquals("DL-01-AB-1234", text(R.id.txtTaxiNumber));
        assertEquals(MOBILE, text(R.id.txtPhoneNumber));
        assertEquals("9811122233", text(R.id.txtOwnerNumber));
        // The rupee sign follows from the INR currency code that the profile stores, which is
        // checked below.
        assertEquals("\u20B9", text(R.id.txt_default_rupees));
        assertEquals("AC/Sedan", text(R.id.txtTaxiType));
        assertEquals("Sedan LX", text(R.id.txtModelName));
        assertEquals("4.3", text(R.id.txtAverageRating));
        assertEquals("128", text(R.id.txtRatingCount));
        assertEquals("70", text(R.id.txtFiveRatingCount));
        // The lower-priority vehicle types are shown as text and also saved to prefs as the first
        // priority level.
        assertEquals("Lower level vehicle types: 1  ", text(R.id.txtReferDriver));
        assertEquals("1", prefs.getVehiclePriorityOne());
        assertEquals("INR", prefs.getDriverCurrencyCode());
        // The geocoder finds no address here, so the last location reads as unknown.
        waitFor(() -> text(R.id.txtLastLocation).startsWith("Unknown\n"));
        // The title comes from drawer_titles at position 1.
        assertEquals("My Profile", main.getActionBar().getTitle());
    }

    @Test
    public void languageIsStoredAndTheAppRestartsInIt() throws Exception {
        launchMain(0);
        // Each row holds a locale code followed by the two drawer titles expected at positions 0
        // and 1 once the app runs in that language. The spinner position to choose is the row
        // index plus one.
        String[][] languages = {{"hi", "होम", "मेरी प्रोफ़ाइल"}, {"my", "ပင်မ", "ကျွန်ုပ်၏ ပရိုဖိုင်"}};
        for (int position = 1; position <= 2; position++) {
            String[] language = languages[position - 1];
            openProfile();
            // Opening the profile, with the spinner's first selection reported on layout, must not
            // restart the app. Only a real choice restarts it.
            assertNull(started());
            ((Spinner) main.findViewById(R.id.chooseLanguage)).setSelection(position);
            idle();
            // The choice is stored under pref_locale in the default shared preferences.
            assertEquals(language[0], PreferenceManager.getDefaultSharedPreferences(app).getString("pref_locale", ""));
            Intent restart = started();
            assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
            // The app restarts in a new, cleared task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
            // The splash is built from the very intent the app started, so it applies the stored
            // language. It then starts MyActivity after its own work, which is what the waitFor
            // below awaits.
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, restart).setup().get();
            assertEquals(language[0], splash.getResources().getConfiguration().locale.getLanguage());
            waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
            Intent home = started();
            assertEquals(MyActivity.class.getName(), home.getComponent().getClassName());
            // The new main screen replaces the old one, so the next pass opens the profile on a
            // screen already running in the previous language.
            main = Robolectric.buildActivity(MyActivity.class, home).setup().get();
            idle();
            ListView titles = main.getNavigationDrawerFragment().getDrawerListView();
            assertEquals(language[1], titles.getAdapter().getItem(0));
            assertEquals(language[2], titles.getAdapter().getItem(1));
        }
    }

    @Test
    public void comingBackToTheProfileDoesNotRestartTheApp() throws Exception {
        launchMain(0);
        openProfile();
        List<Request<?>> answered = new ArrayList<>();
        // Collects every request the queue finishes, whether answered or cancelled, so the test
        // can tell when all outstanding replies have been dealt with.
        RequestQueue.RequestFinishedListener<Object> listener = answered::add;
        RequestQueue queue = MyVolleySingleton.getInstance(app).getRequestQueue();
        queue.addRequestFinishedListener(listener);
        // The server holds the bookings' replies until Back has closed the list.
        synchronized (Server.state()) {
            // Inside the lock the bookings open and Back returns to the profile, and no reply can
            // arrive meanwhile.
            drawer(2);
            main.onBackPressed();
            idle();
        }
        // The four trip-list requests the bookings sent, and the profile's reload after Back.
        waitFor(() -> answered.size() == 5);
        // Removed so the listener does not stay on the shared queue after this test.
        queue.removeRequestFinishedListener(listener);
        assertFalse(main.isFinishing());
        assertTrue(content() instanceof ProfileFragment);
        assertNull(started());
        // Returning to the profile re-creates its spinner, and that must store no language and
        // start no restart.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_locale", ""));
    }

    @Test
    public void easyLauncherSwitchShowsAndRemovesTheLauncher() throws Exception {
        launchMain(0);
        openProfile();
        ((Switch) main.findViewById(R.id.enableDisableEasyLauncher)).setChecked(true);
        // The switch stores the setting at once, before any service runs.
        assertTrue(prefs.isEasyLauncherEnabled());
        Intent on = launcherStart();
        assertEquals("com.valnovik.ACTION_APP_GOES_IN_BACKGROUND", on.getAction());
        // Robolectric only records the start, so the service is built from that intent.
        // startCommand passes flags 0 and start id 1.
        ServiceController<WindowLauncherService> service = Robolectric.buildService(WindowLauncherService.class, on)
                .create().startCommand(0, 1);
        assertEquals(1, launchers().size());
        View launcher = launchers().get(0);
        // The launcher is added as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) launcher.getLayoutParams()).type);
        // A down, move and up at the same point, 10 by 10, counts as a tap and not as a drag.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            launcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        Intent tap = started();
        // Only one activity start follows a single tap.
        assertNull("one tap opened the screen twice", started());
        assertEquals(MyActivity.class.getName(), tap.getComponent().getClassName());
        // The tap brings the existing main screen forward in a new task without creating another
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tap.getFlags());

        ((Switch) main.findViewById(R.id.enableDisableEasyLauncher)).setChecked(false);
        assertFalse(prefs.isEasyLauncherEnabled());
        Intent off = launcherStart();
        assertEquals("com.valnovik.ACTION_SWITCH_OF_EASY_LAUNCHER", off.getAction());
        // The switch-off intent reaches the same running service with start id 2, as the system
        // would deliver a second start.
        service.withIntent(off).startCommand(0, 2);
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service removes its overlay view.
        assertTrue(launchers().isEmpty());
    }

    @Test
    public void locationFixesKeepOneLauncherThatDrawsItsIcon() {
        // The setting is stored directly, without a main screen, so the launcher is started by
        // LocationUpdateService alone.
        prefs.enableEasyLauncher(true);
        LocationUpdateService location = Robolectric.buildService(LocationUpdateService.class).create().get();
        ServiceController<WindowLauncherService> service = null;
        for (int i = 0; i < 2; i++) {
            // Each fix makes the location service start WindowLauncherService again.
            location.updateUILocation(fix(28.61, 77.20));
            Intent start = launcherStart();
            // The first start creates the service, and the second reaches the same instance with
            // the new intent.
            service = service == null ? Robolectric.buildService(WindowLauncherService.class, start).create() : service.withIntent(start);
            service.startCommand(0, i + 1);
        }
        // Two starts still leave a single launcher on the screen.
        assertEquals(1, launchers().size());
        // willNotDraw is false, so the view draws its icon.
        assertFalse(launchers().get(0).willNotDraw());
        service.destroy();
        assertTrue(launchers().isEmpty());
    }

    private AddBankDetailActivity openBankDetails() throws Exception {
        // The bank-details link sits on the profile screen.
        main.findViewById(R.id.txtAddBankAccountDetails).performClick();
        Intent intent = started();
        assertEquals(AddBankDetailActivity.class.getName(), intent.getComponent().getClassName());
        final AddBankDetailActivity bank = Robolectric.buildActivity(AddBankDetailActivity.class, intent).setup().get();
        // The form becomes visible once the account lookup answers, and not before.
        waitFor(() -> bank.findViewById(R.id.insertlayout).getVisibility() == View.VISIBLE);
        return bank;
    }

    private static void type(AddBankDetailActivity bank, String name, String account, String ifsc) {
        ((EditText) bank.findViewById(R.id.bankname)).setText(name);
        ((EditText) bank.findViewById(R.id.accountnumber)).setText(account);
        ((EditText) bank.findViewById(R.id.ifsccode)).setText(ifsc);
    }

    @Test
    public void bankDetailsAreSentOnceAndThenShowReadOnly() throws Exception {
        launchMain(0);
        openProfile();
        fix(28.6139, 77.209);
        AddBankDetailActivity bank = openBankDetails();
        // The first and last names are filled in from the driver's profile, split at the space.
        assertEquals("Ravi", ((TextView) bank.findViewById(R.id.fName)).getText().toString());
        assertEquals("Kumar", ((TextView) bank.findViewById(R.id.lName)).getText().toString());
        assertTrue(bank.findViewById(R.id.accountnumber).isEnabled());
        type(bank, "State Bank", "123456789012", "SBIN0000123");
        bank.findViewById(R.id.submitbtn).performClick();
        // bank is reassigned below, so the lambda captures this alias.
        final AddBankDetailActivity sent = bank;
        waitFor(sent::isFinishing);
        assertEquals("your acount is added successfully..", ShadowToast.getTextOfLatestToast());
        @SuppressWarnings("unchecked")
        Map<String, Object> account = (Map<String, Object>) Server.driver().get("_bank");
        assertEquals("123456789012", account.get("account"));
        assertEquals("SBIN0000123", account.get("ifsc"));
        assertEquals("State Bank", account.get("bankname"));
        assertEquals("Ravi", account.get("fname"));
        // owner_phone carries the owner number that the profile showed.
        assertEquals("9811122233", account.get("owner_phone"));

        // With an account on the server, the form opens filled in and locked, and its button reads
        // as already added.
        bank = openBankDetails();
        EditText number = (EditText) bank.findViewById(R.id.accountnumber);
        assertEquals("123456789012", number.getText().toString());
        assertFalse(number.isEnabled());
        assertEquals("Added Account", ((Button) bank.findViewById(R.id.submitbtn)).getText().toString());
    }

    @Test
    public void aBankAccountTheServerRefusesKeepsTheFormOpen() throws Exception {
        launchMain(0);
        openProfile();
        final AddBankDetailActivity bank = openBankDetails();
        synchronized (Server.state()) {
            // The account appears on the server after the form has loaded, so the form still
            // offers to add one.
            Server.driver().put("_bank", "registered meanwhile");
        }
        type(bank, "State Bank", "123456789012", "SBIN0000123");
        bank.findViewById(R.id.submitbtn).performClick();
        waitFor(() -> "Already registered data..".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the form stays open, so the driver can read the message.
        assertFalse(bank.isFinishing());
    }

    @Test
    public void bankDetailsTurnedWithThePhoneShowOneForm() throws Exception {
        // There is no main screen here. Only the signed-in state that the form reads is set.
        logIn(0);
        ActivityController<AddBankDetailActivity> bank = Robolectric.buildActivity(AddBankDetailActivity.class).setup();
        waitFor(() -> bank.get().findViewById(R.id.insertlayout).getVisibility() == View.VISIBLE);
        // recreate destroys and rebuilds the activity, as a turn of the phone does. Its state is
        // saved and restored along the way.
        bank.recreate();
        waitFor(() -> bank.get().findViewById(R.id.insertlayout).getVisibility() == View.VISIBLE);
        // After the rebuild the fragment manager holds one form, not the restored one plus a
        // second new one.
        assertEquals(1, bank.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void bankDetailsMayBeLeftBeforeTheyLoadAndSayWhenTheServerFails() throws Exception {
        launchMain(0);
        openProfile();
        // Back before the account lookup answers.
        synchronized (Server.state()) {
            // The link is clicked and the form is built and destroyed while the lookup's reply is
            // held.
            main.findViewById(R.id.txtAddBankAccountDetails).performClick();
            Robolectric.buildActivity(AddBankDetailActivity.class, started()).setup().pause().stop().destroy();
        }
        // Lets the background tasks end and delivers what they posted, so a reply that arrives
        // after the form is gone runs now. Any error it causes shows up in this test.
        finishTasks();

        AddBankDetailActivity bank = openBankDetails();
        synchronized (Server.state()) {
            Server.list("drivers").add(0, null); // every driver lookup now answers 500
        }
        type(bank, "State Bank", "123456789012", "SBIN0000123");
        bank.findViewById(R.id.submitbtn).performClick();
        finishTasks();
        // A server error on submit shows the connection-error toast and keeps the form open.
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(bank.isFinishing());
        // The toast record is cleared, so the next check can only see a toast shown by the form
        // opened below.
        ShadowToast.reset();
        main.findViewById(R.id.txtAddBankAccountDetails).performClick();
        // A form opened while lookups fail reports the error as soon as it loads.
        Robolectric.buildActivity(AddBankDetailActivity.class, started()).setup();
        finishTasks();
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileTheServerFailsOnStillShowsTheScreen() throws Exception {
        launchMain(0);
        synchronized (Server.state()) {
            Server.list("drivers").add(0, null); // driver_profile.php now answers 500
        }
        drawer(1);
        // The failure shows as a toast, and the screen still swaps in.
        waitFor(() -> app.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // Even after a failed load, the content view is shown and the progress view is gone.
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.layout_view).getVisibility());
        assertEquals(View.GONE, content().getView().findViewById(R.id.layout_progressView).getVisibility());
    }
}
