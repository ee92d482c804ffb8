package com.jalbetix.shoebox.authentication;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbetix.shoebox.communication.TreeClient;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.GlobalSettings;

import java.io.IOException;

/**
 * Keeps the signed-in user's API token and the time it expires.
 */
public class Authentication {
    private static final String PREFERENCES = "authentication";
    private static final String TOKEN = "token";
    private static final String EXPIRY = "expiry";

    private static SharedPreferences getPreferences( Context irContext ) {
        return irContext.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
    }

    public static boolean isLoggedIn( Context irContext ) {
        return apiToken( irContext ) != null;
    }

    public static boolean isTokenExpired( Context irContext ) {
        return System.currentTimeMillis() >= getPreferences( irContext ).getLong( EXPIRY, 0 );
    }

    public static String apiToken( Context irContext ) {
        return getPreferences( irContext ).getString( TOKEN, null );
    }

    /**
     * Stores the token with its expiry, counted from now.
     */
    public static void handleAuthentication( Context irContext, AuthenticationResponse irResponse ) {
        getPreferences( irContext ).edit()
                .putString( TOKEN, irResponse.token )
                .putLong( EXPIRY, System.currentTimeMillis() + irResponse.expiresIn * 1000 )
                .commit();
    }

    /**
     * Forgets the token, the default tree and the cached tree list, so the next user starts clean.
     */
    public static void logOut( Context irContext ) {
        getPreferences( irContext ).edit().clear().commit();
        GlobalSettings.setDefaultTree( irContext, null );
        try {
            TreeClient.clearCache();
        } catch ( IOException e ) {
            ExceptionReporter.reportException( e );
        }
    }
}
