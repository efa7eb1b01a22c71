/*
 * Fetches a route in the background. It first loads url and continues only when the reply's
 * success field is 200. It then asks JSONParser for directions between the first two LatLng
 * arguments and decodes each step's encoded polyline, passing each step's points to the listener
 * from the worker thread. onPostExecute then reports completion or error on the main thread, and a
 * cancelled task reports through onDirectionTaskCancel instead.
 */
package com.valnovik.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDirectionTask extends AsyncTask<LatLng, Void, Boolean> {

    private DirectionListener mDirectionListener;

    public Context mContext;

    private String url;


    public static GetDirectionTask getNewInstance(String url, DirectionListener directionListener, Context mContext) {
        return new GetDirectionTask(url, directionListener, mContext);
    }

    public GetDirectionTask(String url, DirectionListener directionListener, Context mContext) {
        this.mContext = mContext;
        this.mDirectionListener = directionListener;
        this.url = url;
    }


    @Override
    protected Boolean doInBackground(LatLng... latLng) {

        JSONObject jObject;
        JSONParser jsonParser = JSONParser.getInstance();


        //noinspection TryWithIdenticalCatches
        try {

            String taskResult = jsonParser.loadFromNetwork(url, false);
            jObject = new JSONObject(taskResult);

            // success holds the status code here. Any value other than 200 ends the task with
            // false, and no directions are requested.
            int status = jObject.getInt("success");

            if (status == 200) {

                // Needs at least two points: latLng[0] is the start and latLng[1] the end passed
                // to getDirection.
                JSONObject jsonObject = jsonParser.getDirection(mContext, latLng[0], latLng[1]);
                JSONArray jsonArray = jsonObject.getJSONArray("steps");


                for (int i = 0; i < jsonArray.length(); i++) {
                    List<LatLng> polyPointLatLngList = PolyUtil.decode(jsonArray.getJSONObject(i).getJSONObject("polyline").getString("points"));

                    // Runs on the background thread, so the listener must post any view changes to
                    // the main thread itself.
                    mDirectionListener.onDirectionTaskBackground(polyPointLatLngList);
                    try {
                        // Adds a 100 ms pause per step, so a 20-step route spends at least 2
                        // seconds in this loop.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                return true;
            } else {
                return false;
            }


        } catch (IOException e) {
            return false;
        } catch (JSONException e) {
            return false;
        }

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);


        if (aBoolean) {

            mDirectionListener.onDirectionCompleted();

        } else {

            mDirectionListener.onDirectionTaskError();
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        mDirectionListener.onDirectionTaskCancel();
    }
}
