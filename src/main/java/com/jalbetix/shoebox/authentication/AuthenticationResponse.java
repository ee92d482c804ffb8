package com.jalbetix.shoebox.authentication;

/**
 * The API's answer to a login or a token refresh: the user token and its lifetime in seconds.
 */
public class AuthenticationResponse {
    public String token;
    public long expiresIn;
}
