package com.zenlenor.mostaza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlenor.mostaza.MostazaApplication;

public class NetworkUtils {

    /**
     * The "mostaza.backend" setting (a system property such as http://127.0.0.1:8080) points every
     * URL of the backend's *.example hosts at another server; unset, the URL stays as given.
     */
    public static String backend(String url) {
        String backend = System.getProperty("mostaza.backend");
        return backend == null ? url : url.replaceFirst("^https?://[^/]+\\.example", backend);
    }

    public static boolean checkInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) MostazaApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as no connection.
        return info != null && info.isConnected();
    }
}
