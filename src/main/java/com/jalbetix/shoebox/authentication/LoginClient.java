/*
 * Builds a login or signup body from the user's details, posts it through a Retrofit service, and
 * returns the API's reply. Any RetrofitError from either call becomes a LoginException whose type,
 * chosen by typeOf, lets the screen pick which field and message to show. Both calls block the
 * calling thread until the reply arrives, so SignupActivity runs signup from an AsyncTask.
 */
package com.jalbetix.shoebox.authentication;

import android.content.Context;

import com.jalbetix.shoebox.communication.RestAdapterFactory;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Signs a user in, or up. It goes through the HTTPS adapter, which sends the app token only.
 */
public class LoginClient {
    /**
     * Created once, when the class is first used, and shared by login and signup.
     */
    private static LoginService loginService = RestAdapterFactory.getHTTPSRestAdapter().create( LoginService.class );

    public static AuthenticationResponse login( Context irContext, String irEmail, String irPassword ) throws LoginException {
        LoginRequest loRequest = new LoginRequest();
        // The login body carries the email under the name username, while the signup body calls
        // the same value email.
        loRequest.username = irEmail;
        loRequest.password = irPassword;
        try {
            // With a plain return type, Retrofit runs the call synchronously and converts the
            // reply's body into the AuthenticationResponse.
            return loginService.login( loRequest );
        } catch ( RetrofitError e ) {
            // The RetrofitError stays as the cause, so the HTTP details are kept while the screen
            // looks only at the type.
            throw new LoginException( typeOf( e ), e );
        }
    }

    /**
     * Creates an account and returns its user id.
     */
    public static String signup( Context irContext, String irEmail, String irPassword, String irGivenName, String irSurname ) throws LoginException {
        SignupRequest loRequest = new SignupRequest();
        loRequest.email = irEmail;
        loRequest.password = irPassword;
        loRequest.givenName = irGivenName;
        loRequest.surname = irSurname;
        try {
            return loginService.signup( loRequest );
        } catch ( RetrofitError e ) {
            throw new LoginException( typeOf( e ), e );
        }
    }

    /**
     * A refused request (401) means wrong details, a conflict (409) an email that is already
     * registered; a request that never got an answer is a network failure.
     */
    private static LoginException.Type typeOf( RetrofitError irError ) {
        // The network check comes first because such an error has no response. For example, a
        // timeout gives NETWORK, a 409 gives EMAIL_TAKEN, and a 500 gives OTHER.
        if ( irError.isNetworkError() ) {
            return LoginException.Type.NETWORK;
        }
        if ( irError.getResponse() != null && irError.getResponse().getStatus() == 401 ) {
            return LoginException.Type.INVALID_DETAILS;
        }
        if ( irError.getResponse() != null && irError.getResponse().getStatus() == 409 ) {
            return LoginException.Type.EMAIL_TAKEN;
        }
        return LoginException.Type.OTHER;
    }

    interface LoginService {
        @POST("/users/1.0/login.json")
        AuthenticationResponse login( @Body LoginRequest irRequest );

        @POST("/users/1.0/signup.json")
        String signup( @Body SignupRequest irRequest );
    }

    static class LoginRequest {
        public String username;
        public String password;
    }

    static class SignupRequest {
        public String email;
        public String password;
        public String givenName;
        public String surname;
    }

    public static class LoginException extends Exception {
        public enum Type { INVALID_DETAILS, EMAIL_TAKEN, NETWORK, OTHER }

        private Type type;

        public LoginException( Type irType, Throwable irCause ) {
            super( irCause );
            type = irType;
        }

        public Type getType() {
            return type;
        }
    }
}
