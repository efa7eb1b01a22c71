/*
 * Reads seed.json from the given folder into a map, adds an empty list for each runtime list and
 * an empty "sos" map when absent, then gives trips, messages and recharges formatted US-locale
 * date strings worked out from their relative fields against the current clock, so every load
 * yields dates near now.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the servers' databases: reads stubs/seed.json and turns its relative times
 * ("_pickup_in_min", "_months_ago" + "_day" + "_time", "_minutes_ago") into the
 * dates the app reads, counted from now.
 */
final class Seed {

    /** The lists the app's posts fill, empty in the seed. */
    private static final String[] RUNTIME_LISTS = {"requests", "registrations", "devices", "sos_alerts",
            "locations", "gcm_errors", "payment_attempts"};

    private Seed() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> load(File stubs) {
        Map<String, Object> state;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(stubs, "seed.json")), StandardCharsets.UTF_8)) {
            state = (Map<String, Object>) Json.read(reader);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/seed.json could not be read", e);
        }
        for (String name : RUNTIME_LISTS) {
            if (!state.containsKey(name)) {
                state.put(name, new ArrayList<>());
            }
        }
        if (!state.containsKey("sos")) {
            state.put("sos", new HashMap<String, Object>());
        }
        for (Map<String, Object> trip : (List<Map<String, Object>>) state.get("trips")) {
            Date when = when(trip);
            if (when != null) {
                trip.put("pickupdate", format("EEE,dd-MMM-yyyy", when));
                trip.put("pickuptime", format("hh:mm aa", when));
                trip.put("_date", format("yyyy-MM-dd", when));
            }
        }
        for (Map<String, Object> message : (List<Map<String, Object>>) state.get("messages")) {
            Date when = when(message);
            message.put("pickupdate", format("EEE,dd-MMM-yyyy", when));
            message.put("pickuptime", format("hh:mm aa", when));
            Date sent = new Date(System.currentTimeMillis() - 60000L * ((Number) message.get("_minutes_ago")).longValue());
            message.put("dSentDateTime", format("yyyy-MM-dd HH:mm:ss", sent));
        }
        for (Map<String, Object> recharge : (List<Map<String, Object>>) state.get("recharges")) {
            Date when = when(recharge);
            recharge.put("time_payment", format("dd-MM-yyyy hh:mm aa", when));
            recharge.put("_date", format("yyyy-MM-dd", when));
        }
        return state;
    }

    static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** The moment a seed record's relative fields name, or null when it has none. */
    private static Date when(Map<String, Object> record) {
        Calendar c = Calendar.getInstance();
        if (record.containsKey("_pickup_in_min")) {
            c.add(Calendar.MINUTE, ((Number) record.get("_pickup_in_min")).intValue());
            return c.getTime();
        }
        if (record.containsKey("_months_ago")) {
            int today = c.get(Calendar.DAY_OF_MONTH);
            int monthsAgo = ((Number) record.get("_months_ago")).intValue();
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -monthsAgo);
            int day = Math.min(((Number) record.get("_day")).intValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH));
            // This month's records are never later than today.
            c.set(Calendar.DAY_OF_MONTH, monthsAgo == 0 ? Math.min(day, today) : day);
            String[] time = String.valueOf(record.get("_time")).split(":");
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            return c.getTime();
        }
        return null;
    }
}
