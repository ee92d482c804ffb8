package com.jalbetix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalbetix.shoebox.authentication.Authentication;
import com.jalbetix.shoebox.authentication.AuthenticationResponse;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.utils.GlobalSettings;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import apistub.ApiStub;

/**
 * Starts the API stand-in once, on the loopback port that the build gave the app's endpoint, signs
 * test users in, and follows the app from screen to screen.
 */
public class TestApi {
    private static ApiStub stub;
    private static int users;

    public static synchronized ApiStub stub() {
        if (stub == null) {
            stub = ApiStub.start(URI.create(System.getProperty("shoebox.endpoint")).getPort());
        }
        return stub;
    }

    /**
     * A new account, signed in as a login would leave it.
     */
    public static synchronized String signIn(Context context) {
        String email = "user" + (++users) + "@example.com";
        stub().addUser(email, "secret1");
        AuthenticationResponse response = new AuthenticationResponse();
        response.token = stub().issueToken(email);
        response.expiresIn = 3600;
        Authentication.handleAuthentication(context, response);
        return email;
    }

    /**
     * A signed-in user with one tree of their own, made the default.
     */
    public static Tree signInWithTree(Context context, String treeName) {
        String email = signIn(context);
        Tree tree = new Tree();
        tree.setTreeId(stub().addTree(email, treeName, "Owner"));
        tree.setName(treeName);
        GlobalSettings.setDefaultTree(context, tree);
        return tree;
    }

    /**
     * Runs the screen that the activity started last, checking that it is the expected one.
     */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Lets the main looper and background work run until the condition holds (10 s at most).
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; !condition.getAsBoolean(); step++) {
            if (step == 500) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
