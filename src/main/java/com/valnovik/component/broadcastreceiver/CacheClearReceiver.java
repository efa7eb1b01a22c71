package com.valnovik.component.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Empties the app's cache directory.
 */
public class CacheClearReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        trimCache(context);
    }

    /**
     * Deletes everything under getCacheDir(); the directory itself stays. Throws
     * NullPointerException if a directory cannot be listed.
     */
    public static void trimCache(Context context) {
        for (File file : context.getCacheDir().listFiles()) {
            delete(file);
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);
            }
        }
        file.delete();
    }
}
