package com.valnovik.utils;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.valnovik.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for media files, location choice, address text and hashing.
 */
public final class Utils {

    public static final String EMPTY_STRING = "";
    public static final int UPDATE_ADDRESS = 1;
    public static final int UPDATE_LATLNG = 2;
    public static String Write = "";
    public static final int TEN_SECONDS = 10 * 1000;
    public static final int TWO_MINUTES = 1000 * 60 * 2;
    public static final int TEN_METERS = 10;
    public static float distanceCount = 0.0f;
    private PrefsManager prefsManager;

    private static Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image */
    public static File getOutputMediaFile(int type){
        //To be safe, you should check that the SDCard is mounted
        //using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // Returns null when the directory cannot be created, so callers must check the result.
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        // The name has one-second resolution. Two files requested in the same second get the same
        // name.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            // Any type other than image or video yields null.
            return null;
        }

        return mediaFile;
    }
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static String getLatOrLng(Context context, double value) {
        return String.format(Locale.ENGLISH, context.getString(R.string.lat_lng_short), value);
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param newLocation  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return The better Location object based on recency and accuracy.
     */
    public static Location getBetterLocation(Location newLocation, Location currentBestLocation) {
        Float accuracy_newlocation = newLocation.getAccuracy();
        Float accuracy_bestlocation = currentBestLocation == null ? 0f : currentBestLocation.getAccuracy();
        // The delta is truncated to whole metres. New 15.9 m against best 15.2 m gives 0, which
        // counts as neither more nor less accurate.
        final int accuracyDelta = (int) (accuracy_newlocation -  accuracy_bestlocation);
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;


        // Check if current location fix is null: with nothing to compare, the new fix is taken
        if (currentBestLocation == null) {
            return newLocation;
        }

        // Check whether the new location fix is newer or older
        final long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        // Fixes within two minutes either way fall through to the accuracy checks.
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer = timeDelta > 0;

        // Each branch below returns the new fix only when it is under 10 m. Otherwise control
        // falls through to the final comparison.
        if (isSignificantlyNewer) {
            if(accuracy_newlocation < TEN_METERS){
                return newLocation;
            }
        } else if (isSignificantlyOlder) {

            // If the new location is more than two minutes older, the current fix wins when it is accurate
            if(accuracy_bestlocation < TEN_METERS){
                return currentBestLocation;
            }
        }

        // Check whether the new location fix is more or less accurate
        final boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                currentBestLocation.getProvider());

        if (isMoreAccurate) {
            if(accuracy_newlocation < TEN_METERS){
                return newLocation;
            }
        } else if (isNewer && !isLessAccurate) {
            if(accuracy_newlocation < TEN_METERS){
                return newLocation;
            }
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            if(accuracy_newlocation < TEN_METERS){
                return newLocation;
            }
        }

        // Final fallback: the smaller accuracy radius wins, and a tie keeps the current fix.
        if (accuracy_newlocation < accuracy_bestlocation) {
            return newLocation;
        } else {
            return currentBestLocation;
        }

    }

    public static Location getBetterLocation_new(Location newLocation) {
        Float accuracy_newlocation = newLocation.getAccuracy();
        if(accuracy_newlocation < TEN_METERS){
            return newLocation;
        }else {
            return newLocation;
        }

    }


    /**
     * A null current fix always yields the new one.
     */
    public static Location pickBetterLocation(Location location, Location currentBestLocation) {
        // This is the assumed top speed in metres per second. Fixes 10 s apart allow at most 420 m
        // between them.
        int MAX_DIS_TRAVELED_PER_SEC = 42;

        if (currentBestLocation == null) {
            return location;
        }

        // The new fix qualifies only with accuracy under 10 m.
        boolean isMoreAccurate = location.getAccuracy() - Utils.TEN_METERS < 0;

        // This is whole seconds, truncated. A gap under 1 s, or a negative gap, allows no movement
        // at all.
        long timeDelta = (location.getTime() - currentBestLocation.getTime())/1000;

        long maxDisTraveled;

        // Farthest distance plausibly covered in the elapsed seconds
        maxDisTraveled = timeDelta * MAX_DIS_TRAVELED_PER_SEC;
        // Side effect: the distance is kept in the static distanceCount.
        distanceCount = location.distanceTo(currentBestLocation);


        // True when the jump fits within the speed limit.
        final boolean isWithinReach = distanceCount <= maxDisTraveled;

        if(isMoreAccurate && isWithinReach){
            return location;
        }

        return currentBestLocation;

    }

    /**
     * Appends to AccuracyNotes/Accuracy.txt on external storage. It returns txt unchanged, and I/O
     * failures are ignored.
     */
    public static String Write_Location(String txt){
        try {
            String timeStamp = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss").format(new Date());
            File root = new File(Environment.getExternalStorageDirectory(), "AccuracyNotes");
            if (!root.exists()) {
                root.mkdirs();
            }
            File accuracyFile = new File(root, "Accuracy.txt");
            if (!accuracyFile.exists()) {
                accuracyFile.createNewFile();
            }

            Write = "||" + txt + "-" + timeStamp + "\n \n";
            BufferedWriter buf = new BufferedWriter(new FileWriter(accuracyFile, true));
            buf.append(Write);
            buf.newLine();
            buf.close();
            Log.d("Accuracy", "saved");
        } catch (IOException e) {

        }
        return txt;
    }

    /** Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Null-safe equality, where two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Missing locality, postal code or country become empty strings.
     */
    public static String getAddressString(Context context, Address address){
        return context.getString(R.string.address_output_string,
                // If there's a street address, add it
                address.getMaxAddressLineIndex() >= 0 ?
                        address.getAddressLine(0) : Utils.EMPTY_STRING,
                // Locality is usually a city
                TextUtils.isEmpty(address.getLocality()) ?
                        Utils.EMPTY_STRING : address.getLocality(),
                TextUtils.isEmpty(address.getPostalCode()) ?
                        Utils.EMPTY_STRING : address.getPostalCode(),
                TextUtils.isEmpty(address.getCountryName()) ?
                        Utils.EMPTY_STRING : address.getCountryName()
        );

    }

    /**
     * Null or empty input returns null without hashing.
     */
    public static String md5(String s) {
        String digest = null;
        if(TextUtils.isEmpty(s)){
            return  null;
        }

        try {

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(s.getBytes());
            // Zero-padded to the usual 32 hex characters.
            digest = String.format("%032x", new BigInteger(1, messageDigest.digest()));


        } catch (NoSuchAlgorithmException e) {

            // Returns null when MD5 is unavailable.
            e.printStackTrace();


        }




        return digest;
    }


}
