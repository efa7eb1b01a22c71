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
}
