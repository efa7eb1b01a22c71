/*
 * Subscribes one PubNub client per instance to channels and publishes a stored JSONObject to every
 * channel the client is subscribed to. setMessage must be called before subscribeAndPublish or
 * pushMessages, since both send whatever message is stored at that moment. Subscription events and
 * publish results are only written to the log; received messages are not passed on. The
 * unsubscribe methods also remove pushRunnable from the handler before leaving channels.
 */
package com.valnovik.utils;

import android.os.Handler;
import android.util.Log;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import org.json.JSONObject;

public class PubNubUtils {

    private JSONObject message;

    Handler handler = new Handler();
    Runnable pushRunnable = new Runnable() {
        @Override
        public void run() {
            pushMessages();
        }
    };

    public void setMessage(JSONObject message) {
        this.message = message;
    }

    /**
     * Shared result callback for every publish; it logs the outcome and nothing else.
     */
    Callback callback = new Callback() {
        public void successCallback(String channel, Object response) {
            Log.d("PUBNUB", response.toString());
        }

        public void errorCallback(String channel, PubnubError error) {
            Log.d("PUBNUB", error.toString());
        }
    };

    /**
     * Created with each PubNubUtils, so every instance has its own subscriptions.
     */
    private Pubnub mPubnub = new Pubnub("PUBNUB_PUBLISH_KEY",
            "PUBNUB_SUBSCRIBE_KEY", "", "", false);

    public void subscribeAndPublish(String channel) {
        try {
            mPubnub.subscribe(channel, new Callback() {
                @Override
                public void connectCallback(String channel, Object message) {
                    Log.d("PUBNUB", "SUBSCRIBE : CONNECT on channel:" + channel
                            + " : " + message.getClass() + " : "
                            + message.toString());
                }

                @Override
                public void disconnectCallback(String channel, Object message) {
                    Log.d("PUBNUB", "SUBSCRIBE : DISCONNECT on channel:" + channel
                            + " : " + message.getClass() + " : "
                            + message.toString());
                }

                public void reconnectCallback(String channel, Object message) {
                    Log.d("PUBNUB", "SUBSCRIBE : RECONNECT on channel:" + channel
                            + " : " + message.getClass() + " : "
                            + message.toString());
                }

                @Override
                public void successCallback(String channel, Object message) {
                    Log.d("PUBNUB",
                            "SUBSCRIBE : " + channel + " : "
                                    + message.getClass() + " : " + message.toString());
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    Log.d("PUBNUB", "SUBSCRIBE : ERROR on channel " + channel
                            + " : " + error.toString());
                }
            });
        } catch (PubnubException e) {
            Log.d("PUBNUB", e.toString());
        }
        // Runs even when subscribe threw, because the catch only logs and falls through.
        pushMessages();
    }

    public void unSubscribe(String channel) {
        // Drops any pending repost of pushRunnable before unsubscribing, so it cannot publish afterwards.
        handler.removeCallbacks(pushRunnable);
        mPubnub.unsubscribe(channel);
    }

    /**
     * Removes pending pushRunnable posts, then leaves every channel at once.
     */
    public void unSubscribeFromAll() {
        handler.removeCallbacks(pushRunnable);
        mPubnub.unsubscribeAll();
    }

    public void pushMessages() {
        // Takes the channels the client holds now; with none, the loop publishes nothing.
        String[] channels = mPubnub.getSubscribedChannelsArray();

        for (int i = 0; i < channels.length; i++) {
            // Each channel gets its own publish; a failure on one is logged through callback and
            // does not stop the loop.
            mPubnub.publish(channels[i], message, callback);
        }


    }
}
