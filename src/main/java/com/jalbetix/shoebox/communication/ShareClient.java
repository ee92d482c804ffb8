/*
 * Fetches a shareable link for an uploaded attachment, using the person-scoped share route for the
 * first tagged person when there is one and the tree-level route otherwise. The call blocks the
 * caller, and only the url field of the reply is returned.
 */
package com.jalbetix.shoebox.communication;

import com.jalbetix.shoebox.data.Upload;

import retrofit.http.GET;
import retrofit.http.Path;

public class ShareClient {
    private static ShareService shareService = RestAdapterFactory.getHTTPRestAdapter().create( ShareService.class );

    public static String getShareURL( Upload upload ) {
        // The API call is a little different if a person is tagged
        ShareResponse lrResult;
        // With tags A and B, only A's ID goes into the path; further tags don't change the
        // request.
        if ( upload.getTags().size() > 0 ) {
            lrResult = shareService.getShareURLPerson( upload.getTreeId(), upload.getTags().get( 0 ).personId, upload.getAttachmentId() );
        } else {
            lrResult = shareService.getShareURL( upload.getTreeId(), upload.getAttachmentId() );
        }

        return lrResult.url;
    }

    interface ShareService {
        @GET("/community/1.0/SocialMediaSharing.json/Trees/{treeId}/Attachments/{attachmentId}/share")
        ShareResponse getShareURL( @Path("treeId") String treeId, @Path("attachmentId") String attachmentId );

        @GET("/community/1.0/SocialMediaSharing.json/Trees/{treeId}/persons/{personId}/Attachments/{attachmentId}/share")
        ShareResponse getShareURLPerson( @Path("treeId") String treeId, @Path("personId") String personId, @Path("attachmentId") String attachmentId );
    }

    /**
     * Reply of both share routes; toString gives the url so it can be shown directly.
     */
    public static class ShareResponse {
        public String url;

        public String toString() {
            return url;
        }
    }
}
