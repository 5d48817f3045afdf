/*
 * Checks network state without a Context argument by taking the ConnectivityManager from the
 * process's current application.
 */
package com.velvino.mskdjoffln;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device, read through the application of this process.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // It returns false when there is no active network or that network isn't connected.
        return info != null && info.isConnected();
    }
}
