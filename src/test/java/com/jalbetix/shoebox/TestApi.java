package com.jalbetix.shoebox;

import android.content.Context;

import com.jalbetix.shoebox.authentication.Authentication;
import com.jalbetix.shoebox.authentication.AuthenticationResponse;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.utils.GlobalSettings;

import java.net.URI;

import apistub.ApiStub;

/**
 * Starts the API stand-in once, on the loopback port that the build gave the app's endpoint, and
 * signs test users in.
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
}
