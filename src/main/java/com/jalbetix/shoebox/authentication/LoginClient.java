package com.jalbetix.shoebox.authentication;

import android.content.Context;

import com.jalbetix.shoebox.communication.RestAdapterFactory;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Signs a user in. It goes through the HTTPS adapter, which sends the app token only.
 */
public class LoginClient {
    private static LoginService loginService = RestAdapterFactory.getHTTPSRestAdapter().create( LoginService.class );

    public static AuthenticationResponse login( Context irContext, String irEmail, String irPassword ) throws LoginException {
        LoginRequest loRequest = new LoginRequest();
        loRequest.username = irEmail;
        loRequest.password = irPassword;
        try {
            return loginService.login( loRequest );
        } catch ( RetrofitError e ) {
            throw new LoginException( typeOf( e ), e );
        }
    }

    /**
     * A refused request (401) means wrong details; a request that never got an answer is a
     * network failure.
     */
    static LoginException.Type typeOf( RetrofitError irError ) {
        if ( irError.isNetworkError() ) {
            return LoginException.Type.NETWORK;
        }
        if ( irError.getResponse() != null && irError.getResponse().getStatus() == 401 ) {
            return LoginException.Type.INVALID_DETAILS;
        }
        return LoginException.Type.OTHER;
    }

    interface LoginService {
        @POST("/users/1.0/login.json")
        AuthenticationResponse login( @Body LoginRequest irRequest );
    }

    static class LoginRequest {
        public String username;
        public String password;
    }

    public static class LoginException extends Exception {
        public enum Type { INVALID_DETAILS, NETWORK, OTHER }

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
