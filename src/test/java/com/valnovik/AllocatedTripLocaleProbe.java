package com.valnovik;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllocatedTripLocaleProbe extends AppTestCase {
    @Test
    public void probe() {
        for (String l : new String[]{"en", "hi", "my"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_locale), l).commit();
            com.valnovik.utils.Constant.updateLocale(app);
            System.out.println("PROBE " + l + " " + app.getString(R.string.txt_text_short_2_float, 1.2345) + " " + String.format("%02d", 7)
                + " " + com.valnovik.utils.Utils.getLatOrLng(app, 28.6));
        }
    }
}
