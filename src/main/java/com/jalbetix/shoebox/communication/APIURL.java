/*
 * Builds the TLS address for uploading an attachment file to a tree, appending the tree ID, the
 * current user's API token and a fixed URL-encoded name as query parameters.
 */
package com.jalbetix.shoebox.communication;

import android.content.Context;

import com.jalbetix.shoebox.authentication.Authentication;

public class APIURL {
    public static String getUploadURL( Context irContext, String irTreeID ) {
        String lrURL = APIConstants.ENDPOINT_TLS + "trees/1.0/attachment.file/";

        lrURL += irTreeID + "?";
        lrURL += "usertoken=" + Authentication.apiToken( irContext );
        // TODO: load this from resources
        lrURL += "&name=Shoebox%20by%20Ancestry.com";

        return lrURL;
    }
}
