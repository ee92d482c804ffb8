package com.jalbetix.shoebox;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for classes that have none of their own, such as the API clients'
 * static initialisers.
 */
public class ShoeboxApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
