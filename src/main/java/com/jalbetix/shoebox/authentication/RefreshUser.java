package com.jalbetix.shoebox.authentication;

import android.content.Context;

import com.jalbetix.shoebox.communication.RestAdapterFactory;
import com.jalbetix.shoebox.utils.ExceptionReporter;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Trades the signed-in user's expired token for a new one. It goes through the HTTPS adapter, whose
 * interceptor does not refresh, since it runs from inside the HTTP adapter's interceptor.
 */
public class RefreshUser {
    private static RefreshService refreshService = RestAdapterFactory.getHTTPSRestAdapter().create( RefreshService.class );

    /**
     * On a failure the old token stays, and the call that needed it fails with the API's answer.
     */
    public static synchronized void refreshUser( Context irContext ) {
        // Another request may have refreshed it while this one waited.
        if ( !Authentication.isTokenExpired( irContext ) ) {
            return;
        }
        RefreshRequest loRequest = new RefreshRequest();
        loRequest.token = Authentication.apiToken( irContext );
        try {
            Authentication.handleAuthentication( irContext, refreshService.refresh( loRequest ) );
        } catch ( RetrofitError e ) {
            ExceptionReporter.reportException( e );
        }
    }

    interface RefreshService {
        @POST("/users/1.0/refresh.json")
        AuthenticationResponse refresh( @Body RefreshRequest irRequest );
    }

    static class RefreshRequest {
        public String token;
    }
}
