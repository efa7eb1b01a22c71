package com.valnovik;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.valnovik.activity.MyActivity;
import com.valnovik.fragment.MyMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndProfileTest extends AppTestCase {

    private MyActivity main;

    private MyActivity launchMain(int meterStatus) {
        logIn(meterStatus);
        main = Robolectric.buildActivity(MyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private void drawer(int position) {
        ListView list = main.getNavigationDrawerFragment().getDrawerListView();
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private Fragment content() {
        return main.getMyMapFragment().getChildFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void explore() throws Exception {
        launchMain(0);
        System.out.println("content " + content() + " title " + main.getActionBar().getTitle());
        for (int i = 0; i < 9; i++) {
            drawer(i);
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            System.out.println(i + " content " + content() + " title " + main.getActionBar().getTitle() + " started " + next
                    + " pos " + main.getMyMapFragment().getLastSelectedPosition());
        }
        drawer(0);
        drawer(0);
    }
}
