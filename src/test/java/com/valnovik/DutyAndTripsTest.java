package com.valnovik;

import android.widget.Switch;

import com.valnovik.activity.MyActivity;
import com.valnovik.fragment.DutyFragment;
import com.valnovik.fragment.MyMapFragment;
import com.valnovik.fragment.RawMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DutyAndTripsTest extends AppTestCase {

    private int served(String path) {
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

    @Test
    public void dutyOnAndOff() throws Exception {
        logIn(0);
        fix(28.6139, 77.209);
        ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity a = c.get();
        ShadowLooper.idleMainLooper();
        MyMapFragment map = a.getMyMapFragment();
        DutyFragment duty = (DutyFragment) map.getChildFragmentManager().findFragmentByTag("duty_frag");
        assertNotNull(duty);
        android.widget.CompoundButton sw = (android.widget.CompoundButton) duty.getView().findViewById(R.id.switch1);
        System.out.println("checked " + sw.isChecked());
        sw.setChecked(false);
        waitFor(() -> prefs.isDriverOnline());
        ShadowLooper.idleMainLooper();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("driver " + Server.driver());
        Object f = map.getChildFragmentManager().findFragmentById(R.id.content);
        System.out.println("content " + f);
        waitFor(() -> served("triprequest.php") > 0);
        System.out.println(Server.requests());
    }

    @Test
    public void mapExplore() throws Exception {
        logIn(1);
        prefs.setVehPriorityOne("1");
        fix(28.6139, 77.209);
        ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity a = c.get();
        waitFor(() -> served("triprequest.php") > 0);
        RawMapFragment raw = (RawMapFragment) a.getMyMapFragment().getChildFragmentManager().findFragmentByTag("raw_map");
        waitFor(() -> !raw.getMapTripEntityList().isEmpty());
        for (com.valnovik.entity.MapTripEntity e : raw.getMapTripEntityList()) System.out.println(e.getTripID()+" "+e.getMarker()+" "+e.getPriority());
        raw.onMarkerClick(raw.getMapTripEntityList().get(1).getMarker());
        android.widget.TextView t = (android.widget.TextView) raw.getView().findViewById(R.id.txtDistanceTime);
        System.out.println("T0 " + System.currentTimeMillis());
        waitFor(() -> t.getVisibility() == android.view.View.VISIBLE);
        System.out.println("T0 " + System.currentTimeMillis());
        System.out.println("panel " + t.getText()+" | "+((android.widget.TextView) raw.getView().findViewById(R.id.title)).getText()+" | "+((android.widget.TextView) raw.getView().findViewById(R.id.txtDateTime)).getText());
        raw.getView().findViewById(R.id.button_1).performClick();
        waitFor(() -> served("triprequest.php") > 1);
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        for (com.valnovik.entity.MapTripEntity e : raw.getMapTripEntityList()) System.out.println(e.getTripID()+" "+e.getMarker()+" "+e.getPriority());
        System.out.println("T1 " + System.currentTimeMillis());
        raw.onMarkerClick(raw.getMapTripEntityList().get(0).getMarker());
        waitFor(() -> t.getVisibility() == android.view.View.VISIBLE);
        System.out.println("T2 " + System.currentTimeMillis());
        raw.getView().findViewById(R.id.buttonDetail).performClick();
        System.out.println("next " + org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
        a.getMyMapFragment().getView().findViewById(R.id.get_trip).performClick();
        ShadowLooper.idleMainLooper();
        Object f = a.getMyMapFragment().getChildFragmentManager().findFragmentById(R.id.content);
        System.out.println("content " + f);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println(Server.requests());
    }

    @Test
    public void detailsExplore() throws Exception {
        logIn(1);
        prefs.saveDriverCurrencyCode("INR");
        synchronized (Server.state()) { Server.driver().put("meterStatus", 1L); }
        System.out.println("TT start " + System.currentTimeMillis());
        fix(28.6139, 77.209);
        com.valnovik.entity.MapTripEntity e = new com.google.gson.Gson().fromJson(new com.google.gson.Gson().toJson(Server.trip("1002")), com.valnovik.entity.MapTripEntity.class);
        android.content.Intent in = new android.content.Intent(app, com.valnovik.activity.Activity_TripDetails.class).putExtra("KEY_TRIP_ENTITY", (android.os.Parcelable) e).putExtra("FROM", "ANDROID_MAP");
        ActivityController<com.valnovik.activity.Activity_TripDetails> c = Robolectric.buildActivity(com.valnovik.activity.Activity_TripDetails.class, in).setup();
        com.valnovik.activity.Activity_TripDetails a = c.get();
        waitFor(() -> a.findViewById(R.id.layout_visible).getVisibility() == android.view.View.VISIBLE || a.findViewById(R.id.textViewMessage).getVisibility() == android.view.View.VISIBLE);
        for (int id : new int[]{R.id.cabModel, R.id.txtPickupTimeL, R.id.txtFromL, R.id.txtToL, R.id.txtPickupDateL, R.id.txtPackageNameL, R.id.txtFareL, R.id.txtRupee, R.id.textViewMessage})
            System.out.println("V " + ((android.widget.TextView) a.findViewById(id)).getText());
        System.out.println("TT shown " + System.currentTimeMillis());
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(a, android.net.Uri.fromFile(com.valnovik.utils.VoiceDownloadTask.getOutputMediaFile(".aac"))), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        a.findViewById(R.id.playButton).performClick();
        long t0 = System.currentTimeMillis();
        java.io.File f = com.valnovik.utils.VoiceDownloadTask.getOutputMediaFile(".aac");
        waitFor(() -> f.exists() && f.length() > 0);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("clip " + f + " " + f.length() + " in " + (System.currentTimeMillis() - t0) + " toast " + ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnY).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog " + d);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent svc = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        System.out.println("svc " + svc + " finishing " + a.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast());
        Robolectric.buildService(com.valnovik.component.service.AllocateTripService.class, svc).create().startCommand(0, 1);
        waitFor(() -> "30".equals(String.valueOf(Server.trip("1002").get("trip_status"))));
        ShadowLooper.idleMainLooper();
        System.out.println("TT end " + System.currentTimeMillis());
        System.out.println("after " + org.robolectric.Shadows.shadowOf(app).getNextStartedActivity() + " " + org.robolectric.Shadows.shadowOf(app).getBroadcastIntents());
    }
}
