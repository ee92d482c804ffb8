package com.jalbetix.shoebox.authentication;

/**
 * The API's answer to a login or a token refresh: the user token, its lifetime in seconds and the
 * user's id.
 */
public class AuthenticationResponse {
    public String token;
    public long expiresIn;
    public String userId;
}
