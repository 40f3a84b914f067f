package com.zenlenor.mostaza;

import android.app.Application;

/**
 * The app's Application; screens and network classes reach the shared preferences through
 * getInstance().
 */
public class MostazaApplication extends Application {

    private static MostazaApplication instance;

    public static MostazaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until onCreate runs, getInstance() returns null.
        instance = this;
    }
}
