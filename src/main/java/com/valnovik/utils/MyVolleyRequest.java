/*
 * Sends form-encoded POST requests through the Volley queue obtained from MyVolleySingleton and
 * hands each reply to a ResponseListener. The instance registers itself as both the success and
 * the error listener on every request it builds. A reply string is parsed into a JSONObject in
 * onResponse, while network errors and parse failures reach the listener's onError as text.
 * addRequest appends a path to a fixed base address and addPostRequest takes a whole URL;
 * otherwise both build the same request. mListener is read only when a reply arrives, so it must
 * be set by then.
 */
package com.valnovik.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valnovik.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVolleyRequest implements Response.ErrorListener, Response.Listener<String> {

    private static final String TAG = "MyVolleyRequest";
    private Context mContext;
    ResponseListener mListener;
    /**
     * Per-attempt timeout of 1,000,000 ms, about 16.7 minutes, used by both request builders.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 1000000;

    public MyVolleyRequest(Context context) {
        mContext = context;
    }

    /**
     * Gives each caller its own instance, so a reply reaches the listener of the screen that sent
     * the request.
     */
    public static synchronized MyVolleyRequest getInstance(Context mContext) {
        return new MyVolleyRequest(mContext);
    }

    /**
     * Replaces the previous listener. A request still in flight on this instance reports to
     * whichever listener was set last.
     */
    public void setResponseListener(ResponseListener mListener) {
        this.mListener = mListener;
    }

    /**
     * url is a path appended to the fixed base address. param is sent as the POST form body
     * through getParams and is not logged, since it can hold a password or personal data.
     */
    public void addRequest(final Map<String, String> param, String url) {
        Log.e(TAG, "URL=>" + "https://driver-api.example/Admin/Android/driver_apiv2/" + url);



        StringRequest request = new StringRequest(Request.Method.POST, "https://driver-api.example/Admin/Android/driver_apiv2/" + url, this, this) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return param;
            }
        };
        // Keeps Volley from storing this reply, so a repeat of the same POST is not answered from
        // the cache.
        request.setShouldCache(false);
        // One retry is allowed after the first attempt fails, with a backoff multiplier of 1.0
        // applied to the timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1.0f));
        MyVolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }


    public void addPostRequest(final Map<String,String> param,String url)
    {
        Log.e(TAG, "URL=>" + url);

        StringRequest request = new StringRequest(Request.Method.POST,url , this, this) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return param;
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1.0f));
        MyVolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    @Override
    public synchronized void onErrorResponse(VolleyError volleyError) {
        try {
            if (mListener != null) {
                if (volleyError != null)
                    Log.e(TAG, "RESPONSE=>" + " below is the error message.");
                volleyError.printStackTrace();
                // The listener gets the localized server_error string, not the Volley error
                // details, which are only printed as a stack trace.
                mListener.onError(mContext.getString(R.string.server_error));
                // Clears the queue's cache after each handled error; the same happens after a
                // successful reply.
                MyVolleySingleton.getInstance(mContext).getRequestQueue().getCache().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onResponse(String response) {
        try {
            if (response != null) {
                Log.e(TAG, "RESPONSE=>" + response);
                Log.d("VERIFICATION_RESPONSE",response);
            }
            if (mListener != null) {
                // Throws JSONException when the body is not a JSON object, for example a JSON
                // array or an HTML page; the catch below turns that into onError.
                mListener.onResponse(new JSONObject(response));
                MyVolleySingleton.getInstance(mContext).getRequestQueue().getCache().clear();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mListener.onError("JSONException=>" + e.toString());
        }
    }

    /**
     * Callbacks for one request: onResponse gets the parsed reply object, onError a message
     * string.
     */
    public interface ResponseListener {
        void onResponse(JSONObject response);

        void onError(String error);
    }
}
