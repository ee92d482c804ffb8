package com.jalbetix.shoebox.communication;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalbetix.shoebox.ShoeboxApplication;
import com.jalbetix.shoebox.authentication.Authentication;
import com.jalbetix.shoebox.authentication.RefreshUser;
import com.jalbetix.shoebox.utils.ParseHelper;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.converter.GsonConverter;

/**
 * Each adapter is built once, lazily, and shared by every client created from it.
 */
public class RestAdapterFactory {
    /**
     * Readlimit passed to mark, in bytes.
     */
    private static final int MAX_ERROR_BYTES = 100000; // Read limit when marking error response streams

    private static Client httpClient;
    private static RestAdapter httpRestAdapter;
    private static RestAdapter httpsRestAdapter;

    // Add in the security tokens to the HTTP API requests
    private static RequestInterceptor httpRequestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept( RequestFacade request ) {
            request.addQueryParam( "apptoken", APIConstants.APP_TOKEN );
            Context loContext = ShoeboxApplication.getAppContext();
            if ( Authentication.isLoggedIn( loContext ) ) {
                // Just to be sure we aren't using an expired token
                if ( Authentication.isTokenExpired( loContext ) ) {
                    RefreshUser.refreshUser( loContext );
                }

                request.addQueryParam( "usertoken", Authentication.apiToken( loContext ) );
            }
        }
    };

    private static RequestInterceptor httpsRequestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept( RequestFacade request ) {
            // Sends only the app token, never a user token.
            request.addQueryParam( "apptoken", APIConstants.APP_TOKEN );
        }
    };

    // API field names use upper camel case
    public static Gson gson = new GsonBuilder().setFieldNamingPolicy( FieldNamingPolicy.UPPER_CAMEL_CASE ).create();

    // Global error handler
    private static ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public Throwable handleError( RetrofitError cause ) {
            // Errors without a response, such as network failures, throw inside the try, and body
            // stays null.
            String body = null;
            try {
                InputStream is = cause.getResponse().getBody().in();

                // Mark the stream so it can be reset after reading the body
                is.mark( MAX_ERROR_BYTES );
                body = IOUtils.toString( is );
                is.reset();
                is.close();
            } catch ( Exception e ) {
                // ignore
            }

            // TODO: We can start parsing these messages to help the user better
            ParseHelper.recordAPIError(cause.getUrl(), null, cause, body);
            // The original RetrofitError is returned, so callers see it unchanged after it has
            // been recorded.
            return cause;
        }
    };

    /**
     * Synchronized so concurrent first calls build only one adapter.
     */
    public static synchronized RestAdapter getHTTPRestAdapter() {
        if ( httpRestAdapter == null ) {
            RestAdapter.Builder adapterBuilder = new RestAdapter.Builder()
                    .setServer( APIConstants.getEndpoint( true ) )
                    .setRequestInterceptor( httpRequestInterceptor )
                    .setErrorHandler( errorHandler)
                    .setConverter( new GsonConverter( gson ) );

            // An injected client applies only to adapters built after injection. Clients create
            // their services in static initializers, so injection must happen before any client
            // class is first used.
            if ( httpClient != null ) {
                adapterBuilder.setClient( httpClient );
            }

            // Request URLs carry the app and user tokens, so keep them out of the log
            adapterBuilder.setLogLevel( RestAdapter.LogLevel.NONE );

            httpRestAdapter = adapterBuilder.build();
        }

        return httpRestAdapter;
    }

    public static synchronized RestAdapter getHTTPSRestAdapter() {
        if ( httpsRestAdapter == null ) {
            RestAdapter.Builder adapterBuilder = new RestAdapter.Builder()
                    .setServer( APIConstants.getEndpoint( true ) )
                    .setRequestInterceptor( httpsRequestInterceptor )
                    .setConverter( new GsonConverter( gson ) )
                    .setErrorHandler( errorHandler );

            if ( httpClient != null ) {
                adapterBuilder.setClient( httpClient );
            }

            // Request URLs carry the app token, so keep them out of the log
            adapterBuilder.setLogLevel( RestAdapter.LogLevel.NONE );

            httpsRestAdapter = adapterBuilder.build();
        }

        return httpsRestAdapter;
    }

    /**
     * Has no effect on adapters that are already built.
     */
    public static void injectHttpClient( Client client ) {
        httpClient = client;
    }
}
