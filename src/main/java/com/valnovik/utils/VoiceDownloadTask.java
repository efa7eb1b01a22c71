/*
 * Builds one spoken trip announcement by joining audio clips into a single file and then plays it.
 * The source and destination clips are fetched over HTTP by location id. Fixed clips come from the
 * app assets, and the time clips are asset files whose names FareDbHelper looks up from the pickup
 * time. doInBackground runs getFile on the worker thread and stores the result in the field file.
 * onPostExecute reads that field on the UI thread and either plays it through speakOut or shows a
 * toast. The constructor must run createDataBase before getFile can use the lookups.
 */
package com.valnovik.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.valnovik.entity.TripEntity;
import com.zalneren.FareDbHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class VoiceDownloadTask extends AsyncTask<String, Void, String>
		implements MediaPlayer.OnCompletionListener {
	ProgressDialog dialog;
	FareDbHelper fareDbHelper;
	TripEntity tripEntity;
	/**
	 * The caller's player, which is reset and reused for every announcement this task plays.
	 */
	MediaPlayer mp;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute; it stays null when
	 * building the file fails.
	 */
	File file;
	Context ctx;
	boolean isFromTripRequest;

	public VoiceDownloadTask(Context context, MediaPlayer player_one,
			TripEntity trip, boolean isTripRequest) {
		ctx = context;
		mp = player_one;
		isFromTripRequest = isTripRequest;
		tripEntity = trip;
		dialog = new ProgressDialog(ctx);
		fareDbHelper = new FareDbHelper(ctx);
		// The database must exist before getFile's time lookups; a failure here is only printed,
		// so construction still finishes.
		try {
			fareDbHelper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void speakOut(File file) {
		if (mp != null) {
			// reset returns a player that has already played back to idle, so the new data source
			// is accepted.
			mp.reset();
		}
		try {
			mp.setDataSource(ctx, Uri.fromFile(file));
			mp.setOnCompletionListener(this);

			// prepare blocks until the file can be played; an IOException here is printed and
			// nothing starts.
			mp.prepare();
			mp.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public File getFile() throws IOException, ParseException,
			NumberFormatException {
		// The output is always temp_play.aac in the same folder, so each run overwrites the last
		// one; a null from getOutputMediaFile makes the next line throw, which doInBackground
		// catches.
		File audioFile = getOutputMediaFile(".aac");
		OutputStream out = null;
		out = new BufferedOutputStream(new FileOutputStream(audioFile));
		List<InputStream> inStreamList = new ArrayList<InputStream>();
		InputStream inSource, inClip5001, inDestination, inClip5002, inClip5003, inClip5006, inPahar, inHour, inMinute, inRequest1, inRequest2, inRequest3, inRequest4;
		byte[] buffer = new byte[1024];
		// A clip that can't be fetched comes back as null, and the copy loop below throws when it
		// reaches it, so nothing is played.
		inSource = getInputStreamFromURL("https://app.ridehail.example/Admin/assets/location/"
				+ tripEntity.getSourceId() + ".aac");
		inClip5001 = ctx.getAssets().open("obd/5001.aac");
		inDestination = getInputStreamFromURL("https://app.ridehail.example/Admin/assets/location/"
				+ tripEntity.getDestinationId() + ".aac");
		inClip5002 = ctx.getAssets().open("obd/5002.aac");
		// The asset name is whatever FareDbHelper maps the millisecond value from getPahar to; the
		// log line repeats the same lookup.
		inPahar = ctx.getAssets().open(
				"obd/" + fareDbHelper.getPaharFile(getPahar()) + ".aac");
		Log.d("PAHAR", fareDbHelper.getPaharFile(getPahar()));
		inHour = ctx.getAssets().open(
				"obd/" + fareDbHelper.getHourFile(getHour()) + ".aac");
		Log.d("HOUR", fareDbHelper.getHourFile(getHour()));
		inClip5003 = ctx.getAssets().open("obd/5003.aac");
		inMinute = ctx.getAssets().open(
				"obd/" + fareDbHelper.getMinutesFile(getMinute()) + ".aac");
		Log.d("MINUTE", fareDbHelper.getMinutesFile(getMinute()));
		inClip5006 = ctx.getAssets().open("obd/5006.aac");
		// The order of these adds is the order of speech: source, 5001, destination, 5002, pahar,
		// hour, 5003, minute, 5006.
		inStreamList.add(inSource);
		inStreamList.add(inClip5001);
		inStreamList.add(inDestination);
		inStreamList.add(inClip5002);
		inStreamList.add(inPahar);
		inStreamList.add(inHour);
		inStreamList.add(inClip5003);
		inStreamList.add(inMinute);
		inStreamList.add(inClip5006);

		tripEntity.getTrip_status();
		// Trip requests get extra closing clips appended
		if (isFromTripRequest) {
			inRequest1 = ctx.getAssets().open("obd/5007.aac");
			inRequest2 = ctx.getAssets().open("obd/9008.aac");
			inRequest3 = ctx.getAssets().open("obd/5008.aac");
			inRequest4 = ctx.getAssets().open("obd/9990.aac");
			inStreamList.add(inRequest1);
			inStreamList.add(inRequest2);
			inStreamList.add(inRequest3);
			inStreamList.add(inRequest4);
		}
		Enumeration<InputStream> en = Collections.enumeration(inStreamList);
		// SequenceInputStream reads each stream to its end before moving on, so the clips' bytes
		// are copied back to back, 1024 at a time.
		SequenceInputStream main = new SequenceInputStream(en);
		int len;
		while ((len = main.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		main.close();
		while (en.hasMoreElements()) {
			en.nextElement().close();
		}
		out.flush();
		out.close();
		// The broadcast asks the media scanner to index the new file so other apps can see it.
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(audioFile);
		mediaScanIntent.setData(contentUri);
		ctx.sendBroadcast(mediaScanIntent);
		return audioFile;
	}

	/**
	 * Uses the public Music folder's App subfolder when storage is mounted and Music/App under the
	 * storage root otherwise. Returns null if the folder can't be created, and otherwise a file
	 * named temp_play plus the type, e.g. ".aac" gives temp_play.aac.
	 */
	public static File getOutputMediaFile(String type) {
		File fileRoot;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			fileRoot = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
					"App");
			if (!fileRoot.exists()) {
				if (!fileRoot.mkdirs()) {
					Log.w("App", "failed to create directory");
					return null;
				}
			}
		} else {
			fileRoot = new File(Environment.getExternalStorageDirectory(),
					"Music/App");
			if (!fileRoot.exists()) {
				if (!fileRoot.mkdirs()) {
					Log.w("App", "failed to create directory");
					return null;
				}
			}
		}
		return new File(fileRoot.getPath() + File.separator
				+ "temp_play" + type);
	}

	/**
	 * Turns a 12-hour pickup time into a 24-hour time of day, then into milliseconds on the epoch
	 * day in the default time zone. For example, in a UTC zone "07:30 PM" becomes "19:30:00",
	 * which is 70200000. Text that doesn't match "hh:mm a" throws ParseException.
	 */
	public long getPahar() throws ParseException, NumberFormatException {
		DateFormat inputFormatter = new SimpleDateFormat("hh:mm a");
		DateFormat outputFormatter = new SimpleDateFormat("HH:mm:ss");
		String time24h = outputFormatter.format(inputFormatter.parse(tripEntity
				.getPickupTime()));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		Date date = simpleDateFormat.parse(time24h);
		return date.getTime();
	}

	public InputStream getInputStreamFromURL(String strURL) {
		InputStream inputStream = null;
		URL url = null;
		URLConnection connection = null;
		try {
			url = new URL(strURL);
			connection = url.openConnection();
			inputStream = connection.getInputStream();
		} catch (Exception e) {
			// Unreachable clips are returned as null
		}
		return inputStream;
	}

	@Override
	public String doInBackground(String... params) {
		// Any failure is only logged, so file keeps its old value. The returned result is never
		// used by onPostExecute.
		try {
			file = getFile();
		} catch (Exception e) {
			Log.d("Exception in getting Inputstream", String.valueOf(e.getMessage()));
		}
		return null;
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onPostExecute(String result) {
		if (file != null) {
			speakOut(file);
		} else {
			Toast.makeText(ctx, "No File Exist", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every character other than a digit or dot becomes a space, so "07:30 PM" splits into "07"
	 * and "30" and gives 7. The AM/PM mark is dropped, so 7 PM also gives 7. A time that starts
	 * with a non-digit leaves an empty first part and throws NumberFormatException.
	 */
	public int getHour() {
		String time = tripEntity.getPickupTime().replaceAll("[^\\d.]", " ");
		String[] splitted = time.split(" ");
		return Integer.parseInt(splitted[0]);
	}

	/**
	 * Takes the second number of the same split, e.g. 30 for "07:30 PM".
	 */
	public int getMinute() {
		String time = tripEntity.getPickupTime().replaceAll("[^\\d.]", " ");
		String[] splitted = time.split(" ");
		return Integer.parseInt(splitted[1]);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		return;

	}
}
