/*
 * Tests token refresh and LoginClient's failure types against the ApiStub server. The first test
 * stores the current token again with a negative lifetime so that it counts as expired. It then
 * checks that the next tree request is preceded by exactly one refresh call and leaves a new,
 * unexpired token. The second test pushes signup and login into each non-401 failure and reads the
 * LoginException type that each one throws.
 */
package com.jalbetix.shoebox.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.communication.TreeClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * TestApi.stub starts the server only on its first call and returns the same instance after,
     * so every test class shares one server.
     */
    private final ApiStub stub = TestApi.stub();

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheNextCall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApi.signInWithTree(app, "Refreshed");
        String old = Authentication.apiToken(app);
        AuthenticationResponse expired = new AuthenticationResponse();
        expired.token = old;
        // A lifetime of -60 seconds keeps the same token string but dates its expiry a minute in
        // the past, which the assertion below confirms.
        expired.expiresIn = -60;
        Authentication.handleAuthentication(app, expired);
        assertTrue(Authentication.isTokenExpired(app));

        // Without clearing, getTrees could answer from a cached list and send no request, so the
        // refresh would never show in the log.
        TreeClient.clearCache();
        // Counting from here excludes earlier traffic, such as the sign-in, from the slice
        // compared below.
        int before = stub.requestCount();
        // The stand-in drops a token once it is swapped, so this answer needs the new one.
        assertEquals("Refreshed", TreeClient.getTrees().get(0).getName());
        List<String> sent = stub.requests();
        // Exactly two requests, in this order: the refresh is sent before the tree list, not after
        // a failed call.
        assertEquals(Arrays.asList("POST /users/1.0/refresh.json", "GET /trees/1.0/trees.json/"), sent.subList(before, sent.size()));
        assertNotEquals(old, Authentication.apiToken(app));
        assertFalse(Authentication.isTokenExpired(app));
    }

    /**
     * Returns the type of the LoginException that the call throws. Any other exception propagates,
     * and a normal return fails the test; the return after fail is only there for the compiler,
     * since fail throws.
     */
    private static LoginClient.LoginException.Type failure(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (LoginClient.LoginException e) {
            return e.getType();
        }
        fail("No failure");
        return null;
    }

    /** Wrong details (401) are LoginActivityTest's; here the other answers. */
    @Test
    public void loginClientTypesItsFailures() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        stub.addUser("taken@example.com", "secret1");
        assertEquals(LoginClient.LoginException.Type.EMAIL_TAKEN,
                failure(() -> LoginClient.signup(app, "taken@example.com", "secret1", "Ann", "Other")));
        // The stand-in refuses a sign-up with no surname (400).
        assertEquals(LoginClient.LoginException.Type.OTHER,
                failure(() -> LoginClient.signup(app, "new@example.com", "secret1", "Ann", "")));
        // With the server stopped, the login cannot connect, and LoginClient is expected to report
        // this as NETWORK.
        stub.stop();
        try {
            assertEquals(LoginClient.LoginException.Type.NETWORK,
                    failure(() -> LoginClient.login(app, "taken@example.com", "secret1")));
        } finally {
            // Restarting in finally keeps the shared server up for later tests even when the
            // assertion fails.
            stub.restart();
        }
    }
}
