package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the taxi operator's servers: the driver API (driver_apiv2 / driver_api on
 * driver-api.example and the base_url host), the booking web apps (travelokart, cabportal, app),
 * trip cancel, the CRM registration steps, device details, the voice clips and the payment page
 * the app opens. Every answer is computed from the state that the seed loads and that
 * the app's own posts change.
 * <p>
 * Trip status codes: 10 new (open to every driver near), 30 allocated, 100 reached the pickup,
 * 110 started, 120 completed, 130 cancelled. A driver's meterStatus: 0 off duty, 1 on duty,
 * 2 on duty with a trip.
 */
final class Api {

    static final long NEW = 10, ALLOCATED = 30, REACHED = 100, STARTED = 110, COMPLETED = 120, CANCELLED = 130;

    /** How far from the driver an open trip is still offered, in km. */
    static final double NEAR_KM = 30;

    private static final String V2 = "driver-api.example/Admin/Android/driver_apiv2/";
    private static final String V1 = "driver-api.example/Admin/Android/driver_api/";

    private Api() {
    }

    static void routes(Map<String, Server.Handler> t) {
        t.put(V2 + "login.php", Api::login);
        t.put(V2 + "driverstatus_update.php", Api::dutyStatus);
        t.put(V2 + "updatedriverstatus.php", Api::updateDutyStatus);
        t.put(V2 + "driver_profile.php", Api::profile);
        t.put(V2 + "triprequest.php", Api::tripRequest);
        t.put(V2 + "verifyDriverEligibleTest.php", Api::eligible);
        t.put(V2 + "gcm_tripdetail.php", Api::tripDetail);
        t.put(V2 + "allocatedtrip.php", Api::allocatedTrips);
        t.put(V2 + "fare_test.php", Api::fare);
        t.put(V2 + "customerTripRating.php", Api::rating);
        t.put(V2 + "customerTripRatingbycard.php", Api::rating);
        t.put(V2 + "get_sms.php", Api::messages);
        t.put(V2 + "driver_trip_e_statement.php", Api::statement);
        t.put(V2 + "start_trip.php", Api::startTrip);
        t.put(V2 + "index.php?method=sos", Api::sos);
        t.put("sos.driverapp.example/Admin/Android/driver_apiv2/index.php?method=call_sos", Api::callSos);
        t.put(V1 + "receive_trip_location_new.php", Api::reachedPickup);
        t.put(V1 + "update_driver_location_test.php", Api::driverLocation);
        t.put(V1 + "locationreporting.php", Api::tripLocation);
        t.put("driver-api.example/Admin/Android/AppInstalledDetails/index.php?method=storeInstalledDetails", Api::device);
        t.put("api.ridewell.example/Admin/hit_on_server_gcm.php", Api::gcmError);
        t.put("app.taxi-operator.example/Admin/cancel_allocated_trip_api.php", Api::cancel);
        t.put("webapp.ride-booking.example/app/index.php?r=Booking/ApplyReferralCode", Api::ridePromo);
        t.put("webapp.cabservice.example/cabportal/index.php?r=Booking/ApplyReferralCode", Api::rechargePromo);
        t.put("webapp.cabservice.example/cabportal/index.php?r=Booking/getActivePaymentMethod", Api::paymentMethod);
        t.put("webapp.cabservice.example/cabportal/index.php?r=Payment/checkout", Api::gateway);
        t.put("webapp.taxiservice.example/travelokart/index.php?r=Booking/BookingRideApi", Api::bookRide);
        t.put("webapp.taxiservice.example/travelokart/index.php?r=Booking/saveDriverLocation", Api::saveDriverLocation);
        t.put("webapp.bookmycab.com/travelokart/index.php?r=Booking/endRideTripApi", Api::endRide);
        t.put("crm.driverapp.example/Admin/Android/payfare/registration.php", Api::register);
        t.put("crm.driverapp.example/Admin/Android/payfare/getvtype.php", Api::vehicleTypes);
        t.put("crm.driverapp.example/Admin/Android/payfare/getvehiclemodel.php", Api::vehicleModels);
        t.put("webapp.taxiservice.example/Admin/Android/payfare/verifymobile.php", Api::verifyMobile);
        t.put("webapp.taxiservice.example/Admin/Android/payfare/isdriver.php", Api::isDriver);
        t.put("webapp.taxiservice.example/Admin/Android/payfare/bankdetail.php", Api::bankDetail);
        t.put("webapp.taxiservice.example/Admin/Android/payfare/prepaidvoucher.php", Api::vouchers);
        t.put("webapp.taxiservice.example/Admin/Android/payfare/rechargehistory.php", Api::rechargeHistory);
        t.put("crm.example/Admin/Android/payfare/accountandimage_submission.php", Api::registerAccount);
        t.put("app.ridehail.example/Admin/assets/location/", Api::voiceClip);
    }

    // ---------------------------------------------------------------- driver and duty

    private static Object login(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        // A refusal is status 200 with no data and the reason in errmsg, which LoginActivity shows.
        if (d == null) {
            return obj("status", 200, "data", list(), "errmsg", "This mobile number is not registered.");
        }
        if (!String.valueOf(d.get("_password")).equals(c.get("password"))) {
            return obj("status", 200, "data", list(), "errmsg", "Wrong password.");
        }
        return obj("status", 200, "msg", "Login successful.", "data", list(duty(d)));
    }

    private static Object dutyStatus(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d == null) {
            return obj("status", 200, "data", list(), "errmsg", "This mobile number is not registered.");
        }
        return obj("status", 200, "data", list(duty(d)));
    }

    /** What the app keeps of a driver at login and on every start: DriverLogin's fields. */
    private static Map<String, Object> duty(Map<String, Object> d) {
        return obj("mobile", d.get("mobile"), "meterStatus", d.get("meterStatus"), "appVersion", d.get("appVersion"),
                "onlineStatus", d.get("onlineStatus"));
    }

    private static Object updateDutyStatus(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d == null) {
            return obj("status", 200, "data", list(), "errmsg", "This mobile number is not registered. To register click here");
        }
        if (!c.get("version_code").isEmpty()) {
            d.put("appVersion", (long) c.num("version_code"));
        }
        String msg;
        if (c.get("meterStatus").equals("0")) {
            d.put("meterStatus", 0L);
            d.put("onlineStatus", 0L);
            msg = "You are off duty now.";
        } else {
            Map<String, Object> city = city(s, d);
            if (!"0".equals(d.get("blocked"))) {
                return obj("status", 200, "data", list(), "errmsg", "Your account is blocked. To know why click here");
            }
            if (balance(d) < num(city.get("min_balance"))) {
                return obj("status", 200, "data", list(), "errmsg", String.format(Locale.US,
                        "Your balance is below the minimum of %s %.0f. To recharge click here",
                        city.get("sCurrencyCode"), num(city.get("min_balance"))));
            }
            d.put("meterStatus", runningTrip(s, d) != null ? 2L : 1L);
            d.put("onlineStatus", 1L);
            msg = "You are on duty now.";
        }
        return obj("status", 200, "data", list(obj("successmsg", msg)));
    }

    private static Object profile(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d == null) {
            return refusal(201, "This mobile number is not registered.");
        }
        Map<String, Object> city = city(s, d);
        Map<String, Object> profile = new LinkedHashMap<>(profile(d));
        profile.put("balance", d.get("balance"));
        Map<String, Object> reply = obj("status", 200, "profile", profile, "balance", d.get("balance"),
                "sCityName", city.get("name"), "sCityTimeZone", city.get("sCityTimeZone"),
                "sCurrencyCode", city.get("sCurrencyCode"));
        for (String key : Arrays.asList("rating", "avg_count", "people_count", "blocked", "model",
                "one", "two", "three", "four", "five", "vehicle_lower_priority")) {
            reply.put(key, d.get(key));
        }
        return reply;
    }

    // ---------------------------------------------------------------- trips offered

    /**
     * Open trips near the posted position, nearest first, for the driver's vehicle types; or, with
     * "response_code" (AllocateTripService), the driver's answer to one offered trip.
     */
    private static Object tripRequest(Server.Call c, Map<String, Object> s) {
        if (c.p.containsKey("response_code")) {
            return answerTrip(s, c.get("mobile"), c.get("trip_id"), (int) c.num("response_code"));
        }
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d == null) {
            return obj("status", 200, "data", list(), "errmsg", "This mobile number is not registered.");
        }
        double lat = c.num("lat"), lng = c.num("lng");
        String ownType = String.valueOf(profile(d).get("iVehicleTypeId"));
        List<String> types = new ArrayList<>();
        if (c.get("lower_priority_vehicle_type").isEmpty()) {
            types.add(ownType);
            types.addAll(lowerTypes(d));
        } else {
            types.add(c.get("lower_priority_vehicle_type"));
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> t : trips(s)) {
            if (num(t.get("trip_status")) != NEW || !types.contains(String.valueOf(t.get("vehicle_type")))
                    || rejectedBy(t).contains(d.get("mobile"))) {
                continue;
            }
            double[] at = Maps.latLng(String.valueOf(t.get("pickuplatlng")));
            double km = Maps.km(lat, lng, at[0], at[1]);
            if (km <= NEAR_KM) {
                Map<String, Object> offer = new LinkedHashMap<>(t);
                offer.put("dis", Math.round(km * 100) / 100.0);
                offer.put("priority_status", ownType.equals(String.valueOf(t.get("vehicle_type"))) ? 1 : 0);
                found.add(offer);
            }
        }
        found.sort((a, b) -> Double.compare(num(a.get("dis")), num(b.get("dis"))));
        return obj("status", 200, "data", found, "errmsg", found.isEmpty() ? "No trips near your location right now." : "");
    }

    private static Object eligible(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        Map<String, Object> t = trip(s, c.get("tripId"));
        String why = null;
        if (d == null) {
            why = "This mobile number is not registered.";
        } else if (t == null || num(t.get("trip_status")) != NEW) {
            why = "This trip is no longer available.";
        } else if (num(d.get("meterStatus")) == 0) {
            why = "You are off duty. Go on duty to take trips.";
        } else if (balance(d) < num(t.get("commission"))) {
            why = String.format(Locale.US, "Your balance %s is less than this trip's commission %s. Please recharge.",
                    d.get("balance"), t.get("commission"));
        }
        if (why != null) {
            return obj("status", 200, "data", list(), "errmsg", list(why));
        }
        return obj("status", 200, "data", list(obj("trip_id", t.get("trip_id"), "details", t.get("details"))));
    }

    /**
     * The driver's answer to an offered trip: 1 (yes) allocates it to him, 2 (no) stops offering it
     * to him, 4 (timed out) changes nothing.
     */
    private static Object answerTrip(Map<String, Object> s, String mobile, String tripId, int answer) {
        Map<String, Object> d = driver(s, mobile);
        Map<String, Object> t = trip(s, tripId);
        if (d == null || t == null) {
            return refusal(201, "Unknown driver or trip.");
        }
        if (answer == 2) {
            rejectedBy(t).add(mobile);
            return obj("status", 200, "msg", "Trip rejected.");
        }
        if (answer != 1) {
            return obj("status", 200, "msg", "No answer given.");
        }
        if (num(t.get("trip_status")) != NEW) {
            return refusal(201, "This trip has already been allocated.");
        }
        t.put("_driver", mobile);
        setStatus(t, ALLOCATED);
        d.put("meterStatus", 2L);
        return obj("status", 200, "msg", "Trip allocated to you.", "data", list(t));
    }

    /** The trip itself (with its fare "details") first, then its details again on their own. */
    private static Object tripDetail(Server.Call c, Map<String, Object> s) {
        Map<String, Object> t = trip(s, c.get("tripid"));
        if (t == null) {
            return obj("status", 200, "data", list(), "errmsg", "Trip not found.");
        }
        return obj("status", 200, "data", list(t, obj("details", t.get("details"))));
    }

    /**
     * The driver's trips by triptype: "completed"; "other" cancelled; "upcoming" (and anything
     * else) every trip not yet finished.
     */
    private static Object allocatedTrips(Server.Call c, Map<String, Object> s) {
        String type = c.get("triptype");
        List<Long> statuses = type.equals("completed") ? Collections.singletonList(COMPLETED)
                : type.equals("other") ? Collections.singletonList(CANCELLED)
                : Arrays.asList(ALLOCATED, REACHED, STARTED);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> t : trips(s)) {
            if (c.get("mobile").equals(t.get("_driver")) && statuses.contains((long) num(t.get("trip_status")))) {
                found.add(t);
            }
        }
        return obj("status", 200, "data", found, "errmsg", found.isEmpty() ? "You have no " + (type.isEmpty() ? "upcoming" : type) + " trips." : "");
    }

    // ---------------------------------------------------------------- running trip

    /** GET from the start switch: the allocated trip starts (status 110). */
    private static Object startTrip(Server.Call c, Map<String, Object> s) {
        Map<String, Object> t = trip(s, c.get("trip_id"));
        if (t == null || !c.get("caller_id").equals(t.get("_driver"))) {
            return obj("success", 201, "msg", "This trip is not allocated to you.");
        }
        long status = (long) num(t.get("trip_status"));
        if (status != ALLOCATED && status != REACHED && status != STARTED) {
            return obj("success", 201, "msg", "This trip cannot be started.");
        }
        setStatus(t, STARTED);
        t.put("_start_latlng", c.get("lat") + "," + c.get("long"));
        return obj("success", 200, "msg", "Trip started.");
    }

    /** GET from "notify customer": the driver has reached the pickup. The body is just "200" when done. */
    private static Object reachedPickup(Server.Call c, Map<String, Object> s) {
        Map<String, Object> t = trip(s, c.get("trip_id"));
        if (t == null || !c.get("caller_id").equals(t.get("_driver")) || num(t.get("trip_status")) != ALLOCATED) {
            return "201";
        }
        setStatus(t, REACHED);
        t.put("_reached_latlng", c.get("lat") + "," + c.get("long"));
        return "200";
    }

    private static Object cancel(Server.Call c, Map<String, Object> s) {
        Map<String, Object> t = trip(s, c.get("iTripId"));
        if (t == null) {
            return obj("status", 0, "msg", "Trip not found.");
        }
        if (num(t.get("trip_status")) == COMPLETED || num(t.get("trip_status")) == CANCELLED) {
            return obj("status", 0, "msg", "This trip can no longer be cancelled.");
        }
        setStatus(t, CANCELLED);
        t.put("_cancel_flag", c.get("flag"));
        freeDriver(s, t);
        return obj("status", 1, "msg", "Trip cancelled.");
    }

    /** The fare of a finished allocated trip; the trip is completed and its commission taken. */
    private static Object fare(Server.Call c, Map<String, Object> s) {
        Map<String, Object> t = trip(s, c.get("tripid"));
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (t == null || d == null || !c.get("mobile").equals(t.get("_driver"))) {
            return obj("status", 201, "msg", "This trip is not allocated to you.");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> tariff = (Map<String, Object>) city(s, d).get("tariff");
        String pkgCat = String.valueOf(details(t).get("pkg_cat"));
        double fare;
        if (pkgCat.equals("2")) {
            fare = num(t.get("fare_est"));
        } else if (pkgCat.equals("3") && c.num("fare_est") > 0) {
            fare = c.num("fare_est");
        } else {
            fare = num(tariff.get("base")) + num(tariff.get("per_km")) * c.num("_dis")
                    + num(tariff.get("per_min")) * c.num("tra_time") / 60000 + num(tariff.get("wait_per_min")) * c.num("wta_time");
            if (c.get("ac").equals("1")) {
                fare *= 1 + num(tariff.get("ac_percent")) / 100;
            }
        }
        long rounded = Math.round(fare);
        t.put("fare", String.valueOf(rounded));
        t.put("_distance_km", c.num("_dis"));
        t.put("_toll", c.num("toll_charges"));
        t.put("_parking", c.num("parking_charges"));
        complete(s, t, d);
        Map<String, Object> data = obj("fare", rounded, "discount", num(t.get("_discount")),
                "paymentMethod", num(t.get("_payment_method")), "paymentMethodName", num(t.get("_payment_method")) == 0 ? "Cash" : "Card",
                "sCurrencyCode", city(s, d).get("sCurrencyCode"));
        if (num(t.get("_paid")) > 0) {
            data.put("PaidAmount", num(t.get("_paid")));
        }
        return obj("status", 200, "data", data);
    }

    private static Object rating(Server.Call c, Map<String, Object> s) {
        Map<String, Object> t = trip(s, c.get("sRefTripId"));
        if (t == null) {
            return obj("status", 201, "msg", "Trip not found.");
        }
        t.put("_customer_rating", c.num("nRating"));
        t.put("_rated_customer", c.get("sCustomerMobile"));
        return obj("status", 200, "msg", "Thank you for rating the customer.");
    }

    // ---------------------------------------------------------------- walk-in ride

    /** A street-hail ride booked by the driver: it is created started (110) and allocated to him. */
    private static Object bookRide(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile_driver"));
        if (d == null) {
            return obj("status", 0, "msg", "This mobile number is not registered.");
        }
        Map<String, Object> profile = profile(d);
        Map<String, Object> city = city(s, d);
        String id = String.valueOf(nextTripId(s));
        String name = c.get("name").isEmpty() ? "Walk-in customer" : c.get("name");
        Date now = new Date();
        Map<String, Object> t = obj("trip_id", id, "pickupdate", Seed.format("EEE,dd-MMM-yyyy", now),
                "pickuptime", Seed.format("hh:mm aa", now), "pickuplatlng", c.get("sLatitude") + "," + c.get("sLongitude"),
                "source_name", c.get("pickup_address"), "dest_name", c.get("google_drop_address"),
                "destLatLong", c.get("dLatitude") + "," + c.get("dLongitude"), "packagename", "Ride on meter",
                "package_id", (long) c.num("package"), "package_name", (long) c.num("package"),
                "mobile_customer", c.get("mobile"), "cust_name", name, "customer_country_code", "+91",
                "bIsACVehicleReqd", (long) c.num("bIsAc"), "isAC", c.get("bIsAc").equals("1") ? "AC" : "NON-AC",
                "make", d.get("model"), "vehicle_type", (long) c.num("vehicleType"),
                "iSourceCityId", (long) c.num("city_id"), "fare_est", "0", "fare", "0", "commission", "0",
                "address", c.get("pickup_address"), "remark", "", "sCallMode", "ANDROID_RIDE", "iRequestTypeId", "4",
                "sCurrencyCode", city.get("sCurrencyCode"),
                "details", obj("fare_details", city.get("fare_details"), "pkg_cat", c.get("pkg_cat_id").isEmpty() ? "3" : c.get("pkg_cat_id"),
                        "payment_mode_for_trip", "Cash"),
                "_driver", d.get("mobile"), "_date", Seed.format("yyyy-MM-dd", now), "_discount", 0L, "_paid", 0L,
                "_payment_method", 0L, "_booked_with", new LinkedHashMap<>(c.p));
        setStatus(t, STARTED);
        trips(s).add(t);
        d.put("meterStatus", 2L);
        return obj("status", 1, "msg", "Ride booked.", "data", obj("trip_id", id, "name", name));
    }

    /** The end of a walk-in ride: the driver's fare, less a promo code's discount, is what is due. */
    private static Object endRide(Server.Call c, Map<String, Object> s) {
        Map<String, Object> t = trip(s, c.get("trip_id"));
        Map<String, Object> d = t == null ? null : driver(s, String.valueOf(t.get("_driver")));
        if (d == null) {
            return obj("status", 0, "msg", "Trip not found.");
        }
        long discount = 0;
        Map<String, Object> promo = promo(s, c.get("code"), "ride");
        if (promo != null) {
            discount = (long) num(promo.get("amount"));
        }
        long fare = Math.round(c.num("fare"));
        t.put("fare", String.valueOf(fare));
        t.put("_discount", discount);
        t.put("dest_name", c.get("google_drop_address"));
        t.put("destLatLong", c.get("dLatitude") + "," + c.get("dLongitude"));
        t.put("_distance_km", c.num("nGoogleDistance"));
        t.put("commission", String.format(Locale.US, "%.2f", fare * num(city(s, d).get("commission_percent")) / 100));
        complete(s, t, d);
        return obj("status", 1, "discount", discount, "fare", Math.max(0, fare - discount));
    }

    private static Object ridePromo(Server.Call c, Map<String, Object> s) {
        Map<String, Object> promo = promo(s, c.get("code"), "ride");
        if (promo == null) {
            return obj("status", 201, "msg", "This promo code is not valid.");
        }
        return obj("status", 200, "msg", String.format(Locale.US, "Promo code accepted: %.0f off this ride.", num(promo.get("amount"))));
    }

    // ---------------------------------------------------------------- money

    /** A recharge code adds its amount to the balance, once per driver. */
    @SuppressWarnings("unchecked")
    private static Object rechargePromo(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("driver_mobile"));
        Map<String, Object> promo = promo(s, c.get("code"), "recharge");
        if (d == null || promo == null) {
            return obj("status", 201, "msg", "Entered promo code is invalid.");
        }
        List<Object> used = (List<Object>) d.get("_used_codes");
        if (used.contains(promo.get("code"))) {
            return obj("status", 201, "msg", "This promo code has already been used.");
        }
        used.add(promo.get("code"));
        d.put("balance", String.format(Locale.US, "%.2f", balance(d) + num(promo.get("amount"))));
        return obj("status", 200, "msg", "Promo code applied.", "data", obj("new_balance", d.get("balance")));
    }

    @SuppressWarnings("unchecked")
    private static Object paymentMethod(Server.Call c, Map<String, Object> s) {
        Map<String, Object> gateway = (Map<String, Object>) s.get("gateway");
        if (!Boolean.TRUE.equals(gateway.get("active"))) {
            return obj("status", 201, "msg", "No payment method is active.");
        }
        return obj("status", 200, "data", obj("sUrl", gateway.get("sUrl"), "sName", gateway.get("sName")));
    }

    /** The payment gateway: a billing service that takes no money here, so every payment is unpaid. */
    @SuppressWarnings("unchecked")
    private static Object gateway(Server.Call c, Map<String, Object> s) {
        Map<String, Object> attempt = new LinkedHashMap<>(c.p);
        attempt.put("result", "unpaid");
        ((List<Object>) s.get("payment_attempts")).add(attempt);
        return page("Payment not completed", "<p id=\"result\">unpaid</p><p>The payment"
                + (c.get("vAmount").isEmpty() ? "" : " of " + escape(c.get("vAmount")))
                + " was not made. No money was taken and the balance is unchanged.</p>");
    }

    /** The vouchers sold for a cab operator in a city. */
    private static Object vouchers(Server.Call c, Map<String, Object> s) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> v : items(s, "vouchers")) {
            if (c.get("iCabOperatorId").equals(v.get("iCabOperatorId")) && c.get("iCityId").equals(v.get("iCityId"))) {
                found.add(obj("iVoucherPrice", v.get("iVoucherPrice"), "iVoucherValue", v.get("iVoucherValue")));
            }
        }
        return obj("Response", list(obj("success", found.isEmpty() ? "F" : "S", "data", found,
                "message", found.isEmpty() ? "No vouchers for this operator and city." : "")));
    }

    /** A driver's recharges and deductions in one month ("year" yyyy, "month" MM). */
    private static Object rechargeHistory(Server.Call c, Map<String, Object> s) {
        String prefix = c.get("year") + "-" + c.get("month") + "-";
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> r : items(s, "recharges")) {
            if (c.get("mobile").equals(r.get("_mobile")) && String.valueOf(r.get("_date")).startsWith(prefix)) {
                found.add(r);
            }
        }
        return obj("Response", list(obj("success", found.isEmpty() ? "F" : "S", "data", found)));
    }

    // ---------------------------------------------------------------- messages and statements

    private static Object messages(Server.Call c, Map<String, Object> s) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> m : items(s, "messages")) {
            if (c.get("sMobileNumber").equals(m.get("_mobile"))) {
                mine.add(m);
            }
        }
        return obj("status", 200, "data", mine, "errmsg", mine.isEmpty() ? "No messages." : "");
    }

    /** The driver's completed trips between from_date and to_date (yyyy-MM-dd, either may be blank). */
    private static Object statement(Server.Call c, Map<String, Object> s) {
        String from = c.get("from_date"), to = c.get("to_date");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> t : trips(s)) {
            String date = String.valueOf(t.get("_date"));
            if (c.get("mobile_driver").equals(t.get("_driver")) && num(t.get("trip_status")) == COMPLETED
                    && (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0)) {
                found.add(t);
            }
        }
        return obj("status", 200, "data", found, "errmsg", found.isEmpty() ? "No trips in this period." : "");
    }

    // ---------------------------------------------------------------- positions, SOS, devices

    private static Object driverLocation(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d == null) {
            return refusal(201, "This mobile number is not registered.");
        }
        moveDriver(s, d, c, c.get("lat"), c.get("long"), "");
        d.put("_address", c.get("source_add"));
        return obj("status", 200, "msg", "Location updated.");
    }

    private static Object tripLocation(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mob"));
        if (d == null) {
            return obj("success", "201");
        }
        moveDriver(s, d, c, c.get("lat"), c.get("lng"), c.get("tripId"));
        return obj("success", "200");
    }

    private static Object saveDriverLocation(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d == null) {
            return obj("status", 0, "msg", "This mobile number is not registered.");
        }
        moveDriver(s, d, c, c.get("nLatitude"), c.get("nLongitude"), c.get("iTripId"));
        return obj("status", 1, "msg", "Location saved.");
    }

    @SuppressWarnings("unchecked")
    private static void moveDriver(Map<String, Object> s, Map<String, Object> d, Server.Call c, String lat, String lng, String tripId) {
        d.put("lat", num(lat.replace(',', '.')));
        d.put("lng", num(lng.replace(',', '.')));
        Map<String, Object> report = new LinkedHashMap<>(c.p);
        report.put("_path", c.path);
        ((List<Object>) s.get("locations")).add(report);
        Map<String, Object> t = trip(s, tripId);
        if (t != null) {
            if (!t.containsKey("_route")) {
                t.put("_route", new ArrayList<>());
            }
            ((List<Object>) t.get("_route")).add(lat + "," + lng);
        }
    }

    /** The SOS contacts of a driver (method=sos), kept by mobile number. */
    @SuppressWarnings("unchecked")
    private static Object sos(Server.Call c, Map<String, Object> s) {
        if (driver(s, c.get("sMobileNumber")) == null) {
            return obj("status", "201", "msg", "This mobile number is not registered.");
        }
        ((Map<String, Object>) s.get("sos")).put(c.get("sMobileNumber"), new LinkedHashMap<>(c.p));
        return obj("status", "200", "msg", "SOS contacts saved.");
    }

    /** An SOS call (method=call_sos): the alert is kept with the position and the contacts posted. */
    @SuppressWarnings("unchecked")
    private static Object callSos(Server.Call c, Map<String, Object> s) {
        Map<String, Object> alert = new LinkedHashMap<>(c.p);
        alert.put("_time", Seed.format("yyyy-MM-dd HH:mm:ss", new Date()));
        ((List<Object>) s.get("sos_alerts")).add(alert);
        return obj("status", "200", "msg", "Your SOS contacts have been alerted.");
    }

    @SuppressWarnings("unchecked")
    private static Object device(Server.Call c, Map<String, Object> s) {
        ((List<Object>) s.get("devices")).add(new LinkedHashMap<>(c.p));
        return obj("status", "200", "msg", "Device details saved.");
    }

    @SuppressWarnings("unchecked")
    private static Object gcmError(Server.Call c, Map<String, Object> s) {
        ((List<Object>) s.get("gcm_errors")).add(new LinkedHashMap<>(c.p));
        return obj("status", 200);
    }

    // ---------------------------------------------------------------- registration (CRM)

    /** Step 1: a new driver/vehicle; refused when the mobile number is known already. */
    @SuppressWarnings("unchecked")
    private static Object register(Server.Call c, Map<String, Object> s) {
        String mobile = c.get("mobnum");
        if (driver(s, mobile) != null || Server.find(items(s, "registrations"), "mobnum", mobile) != null) {
            return obj("Response", list(obj("success", "F", "message", "This mobile number is already registered.")));
        }
        Map<String, Object> reg = new LinkedHashMap<>(c.p);
        reg.put("userid", String.valueOf(500 + items(s, "registrations").size() + 1));
        reg.put("_step", 1L);
        ((List<Object>) s.get("registrations")).add(reg);
        return obj("Response", list(obj("success", "S", "message", "Registration saved.", "userid", reg.get("userid"),
                "fname", c.get("fname"), "lname", c.get("lname"))));
    }

    /**
     * Step 2: bank account, schedule and photos for the registration "uid". The reply carries the
     * result under both "success" and "sucess", the key this step's caller reads.
     */
    private static Object registerAccount(Server.Call c, Map<String, Object> s) {
        Map<String, Object> reg = Server.find(items(s, "registrations"), "userid", c.get("uid"));
        if (reg == null) {
            return obj("Response", list(obj("success", "F", "sucess", "F", "message", "Unknown registration.")));
        }
        for (Map.Entry<String, String> e : c.p.entrySet()) {
            reg.put(e.getKey().equals("submit") ? "submit2" : e.getKey(), e.getValue());
        }
        for (Map.Entry<String, byte[]> f : c.files.entrySet()) {
            reg.put("_" + f.getKey() + "_bytes", (long) f.getValue().length);
        }
        reg.put("_step", 2L);
        return obj("Response", list(obj("success", "S", "sucess", "S", "message", "Registration complete.",
                "mobilenum", reg.get("mobnum"), "cabid", c.get("iCabOperatorId"), "iCityid", reg.get("cityid"))));
    }

    /** Vehicle types run in a city (Response is an object here, as its caller reads it). */
    private static Object vehicleTypes(Server.Call c, Map<String, Object> s) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> v : items(s, "vehicle_types")) {
            if (c.get("cityid").equals(v.get("iCityId"))) {
                found.add(obj("ivehicletypeid", v.get("ivehicletypeid"), "svehicletypecode", v.get("svehicletypecode"),
                        "icaboperatorid", v.get("icaboperatorid"), "iSeatingCapacity", v.get("iSeatingCapacity")));
            }
        }
        return obj("Response", obj("success", found.isEmpty() ? "F" : "S", "data", found));
    }

    private static Object vehicleModels(Server.Call c, Map<String, Object> s) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> m : items(s, "vehicle_models")) {
            if (c.get("iCabOperatorId").equals(m.get("icaboperatorid")) && c.get("cityid").equals(m.get("iCityId"))
                    && c.get("vid").equals(m.get("ivehicletypeid"))) {
                found.add(obj("ModelCode", m.get("ModelCode"), "Modelid", m.get("Modelid")));
            }
        }
        return obj("Response", obj("success", found.isEmpty() ? "F" : "S", "data", found));
    }

    /**
     * Whether a number may use the app: "V1" for a driver, "V2" for a number registered through
     * the CRM, "NV" for any other; data[0] carries its city, cab operator and owner's phone.
     */
    private static Object verifyMobile(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d != null) {
            return obj("Response", obj("success", "V1", "data", list(obj("icityid", profile(d).get("iCityId"),
                    "copid", profile(d).get("iCabOperatorId"), "mobilenumber", d.get("mobile"), "ownerphone", profile(d).get("owner_phone")))));
        }
        Map<String, Object> reg = Server.find(items(s, "registrations"), "mobnum", c.get("mobile"));
        if (reg != null) {
            return obj("Response", obj("success", "V2", "data", list(obj("icityid", reg.get("cityid"),
                    "copid", reg.containsKey("iCabOperatorId") ? reg.get("iCabOperatorId") : "", "mobilenumber", reg.get("mobnum"), "ownerphone", ""))));
        }
        return obj("Response", obj("success", "NV", "data", list()));
    }

    /** "S" with the bank account when the driver has one, "NA" when not yet, "F" for an unknown number. */
    @SuppressWarnings("unchecked")
    private static Object isDriver(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d == null) {
            return obj("Response", list(obj("success", "F")));
        }
        Map<String, Object> bank = d.containsKey("_bank") ? (Map<String, Object>) d.get("_bank") : obj();
        return obj("Response", list(obj("success", bank.isEmpty() ? "NA" : "S", "mobile", d.get("mobile"),
                "driver_name", profile(d).get("driver_name"), "owner", profile(d).get("owner_phone"),
                "ifsc", bank.containsKey("ifsc") ? bank.get("ifsc") : "", "sAccountNumber", bank.containsKey("account") ? bank.get("account") : "",
                "bankname", bank.containsKey("bankname") ? bank.get("bankname") : "")));
    }

    /** Stores the driver's bank account once: "1" stored, "0" unknown driver, a blank bank field or already there. */
    private static Object bankDetail(Server.Call c, Map<String, Object> s) {
        Map<String, Object> d = driver(s, c.get("mobile"));
        if (d == null || d.containsKey("_bank")) {
            return obj("status", "0", "msg", d == null ? "This mobile number is not registered." : "A bank account is already registered.");
        }
        if (c.get("bankname").trim().isEmpty() || c.get("account").trim().isEmpty() || c.get("ifsc").trim().isEmpty()) {
            return obj("status", "0", "msg", "Bank name, account number and IFSC are required.");
        }
        d.put("_bank", new LinkedHashMap<>(c.p));
        return obj("status", "1", "msg", "Bank account added.");
    }

    // ---------------------------------------------------------------- voice clips

    /** Each place's spoken name: a short silent AAC (ADTS) clip for any place id a trip names. */
    private static Object voiceClip(Server.Call c, Map<String, Object> s) {
        String id = c.path.substring(c.path.lastIndexOf('/') + 1).replaceFirst("\\.aac$", "");
        for (Map<String, Object> t : trips(s)) {
            if (id.equals(String.valueOf(t.get("source_id"))) || id.equals(String.valueOf(t.get("destination_id")))) {
                return silentAac(16);
            }
        }
        return null;
    }

    /**
     * frames x 1024 samples of silence, AAC-LC mono 16 kHz in ADTS: a 7-byte header (frame length
     * 11) and a raw block of one empty single-channel element (max_sfb 0) and END.
     */
    static byte[] silentAac(int frames) {
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x60, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x00, 0x00, 0x00, 0x07};
        byte[] clip = new byte[frame.length * frames];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(frame, 0, clip, i * frame.length, frame.length);
        }
        return clip;
    }

    // ---------------------------------------------------------------- helpers

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void setStatus(Map<String, Object> t, long status) {
        t.put("trip_status", status);
        t.put("tripstatus", status == ALLOCATED ? "Allocated" : status == REACHED ? "Reached pickup"
                : status == STARTED ? "Started" : status == COMPLETED ? "Completed" : status == CANCELLED ? "Cancelled" : "New");
    }

    /** Completes a trip once: dated today, its commission taken from the driver's balance. */
    private static void complete(Map<String, Object> s, Map<String, Object> t, Map<String, Object> d) {
        if (num(t.get("trip_status")) == COMPLETED) {
            return;
        }
        setStatus(t, COMPLETED);
        t.put("_date", Seed.format("yyyy-MM-dd", new Date()));
        d.put("balance", String.format(Locale.US, "%.2f", balance(d) - num(t.get("commission"))));
        freeDriver(s, t);
    }

    private static void freeDriver(Map<String, Object> s, Map<String, Object> t) {
        Map<String, Object> d = driver(s, String.valueOf(t.get("_driver")));
        if (d != null && num(d.get("meterStatus")) == 2 && runningTrip(s, d) == null) {
            d.put("meterStatus", 1L);
        }
    }

    private static Map<String, Object> runningTrip(Map<String, Object> s, Map<String, Object> d) {
        for (Map<String, Object> t : trips(s)) {
            long status = (long) num(t.get("trip_status"));
            if (d.get("mobile").equals(t.get("_driver")) && (status == ALLOCATED || status == REACHED || status == STARTED)) {
                return t;
            }
        }
        return null;
    }

    private static long nextTripId(Map<String, Object> s) {
        long max = 0;
        for (Map<String, Object> t : trips(s)) {
            max = Math.max(max, (long) num(t.get("trip_id")));
        }
        return max + 1;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> rejectedBy(Map<String, Object> t) {
        if (!t.containsKey("_rejected_by")) {
            t.put("_rejected_by", new ArrayList<>());
        }
        return (List<Object>) t.get("_rejected_by");
    }

    private static List<String> lowerTypes(Map<String, Object> d) {
        List<String> types = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Map<String, Object> lower = (Map<String, Object>) d.get("vehicle_lower_priority");
        for (Object type : lower.values()) {
            types.add(String.valueOf(type));
        }
        return types;
    }

    private static Map<String, Object> promo(Map<String, Object> s, String code, String kind) {
        Map<String, Object> promo = Server.find(items(s, "promo_codes"), "code", code.trim().toUpperCase(Locale.US));
        return promo != null && kind.equals(promo.get("kind")) ? promo : null;
    }

    static Map<String, Object> driver(Map<String, Object> s, String mobile) {
        return Server.find(items(s, "drivers"), "mobile", mobile);
    }

    static Map<String, Object> trip(Map<String, Object> s, String id) {
        return Server.find(trips(s), "trip_id", id);
    }

    static List<Map<String, Object>> trips(Map<String, Object> s) {
        return items(s, "trips");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> s, String name) {
        return (List<Map<String, Object>>) s.get(name);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> profile(Map<String, Object> d) {
        return (Map<String, Object>) d.get("profile");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> details(Map<String, Object> t) {
        return (Map<String, Object>) t.get("details");
    }

    static Map<String, Object> city(Map<String, Object> s, Map<String, Object> d) {
        return Server.find(items(s, "cities"), "iCityId", String.valueOf(profile(d).get("iCityId")));
    }

    private static double balance(Map<String, Object> d) {
        return num(d.get("balance"));
    }

    /** A number from a state value (Number or text); blank or bad text is 0. */
    static double num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> refusal(int status, String message) {
        return obj("status", status, "msg", message, "errmsg", message, "data", list());
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
