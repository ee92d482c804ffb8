/*
 * Pushes an upload's metadata and person tags to the trees API, and deletes attachments there.
 * Every call goes through one Retrofit service built from the shared HTTP rest adapter. The update
 * methods block the calling thread, while deleteUpload hands its result to a callback.
 * updateAttachment first posts the details built from the upload, then links tags: the first
 * tagged person gets the attachment through a per-person PUT, and the whole tag list is posted to
 * the attachment's references only when there are two or more.
 */
package com.jalbetix.shoebox.communication;

import com.jalbetix.shoebox.data.Upload;

import java.util.List;
import java.util.Locale;

import org.joda.time.Partial;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public class AttachmentClient {
    /**
     * Created when the class loads, from the cached shared adapter, so the endpoint, interceptors
     * and client in use are whatever that adapter was built with.
     */
    private static AttachmentService attachmentService = RestAdapterFactory.getHTTPRestAdapter().create( AttachmentService.class );

    public static void updateAttachment( Upload upload ) {
        updateAttachmentDetails( upload );
        updateTags( upload );
    }

    private static void updateTags( Upload upload ) {
        // Call the API separately for the first tag and then bulk add all
        if ( upload.getTags().size() > 0 ) {
            Person firstTag = upload.getTags().get( 0 );
            AttachmentReference attachmentReference = new AttachmentReference();
            attachmentReference.attachmentId = upload.getAttachmentId();
            attachmentService.addAttachmentReference( upload.getTreeId(), firstTag.personId, attachmentReference );

            // Only push additional tags if more than one
            if ( upload.getTags().size() > 1 ) {
                attachmentService.setAttachmentReferences( upload.getTreeId(), upload.getAttachmentId(), upload.getTags() );
            }
        }
    }

    public static void updateAttachmentDetails( Upload upload ) {
        AttachmentRequest attachmentRequest = buildAttachmentRequest( upload );
        attachmentService.setAttachmentDetails( upload.getTreeId(), upload.getAttachmentId(), attachmentRequest );
    }

    public static void deleteUpload( Upload upload, Callback<Response> callback ) {
        attachmentService.deleteAttachment( upload.getTreeId(), upload.getAttachmentId(), callback );
    }

    /**
     * Only the fields the upload actually has are set, so absent ones stay null and the shared
     * Gson, built without null serialization, leaves them out of the body; category is always
     * "Photo".
     */
    private static AttachmentRequest buildAttachmentRequest( Upload upload ) {
        AttachmentRequest attachmentRequest = new AttachmentRequest();

        if ( upload.hasDate() ) {
            Partial uploadDate = upload.getDatePartial();
            // The date is printed with the formatter that the Partial itself supplies for the
            // fields it holds.
            attachmentRequest.date = uploadDate.getFormatter().print( uploadDate );
        }

        // A null location and an empty one both leave place unset.
        if ( upload.getLocation() != null && upload.getLocation().length() > 0 ) {
            attachmentRequest.place = new AttachmentRequest.Place();
            attachmentRequest.place.name = upload.getLocation();
        }

        if ( upload.hasDescription() ) {
            attachmentRequest.description = upload.getDescription();
        }

        if ( upload.hasTitle() ) {
            attachmentRequest.name = upload.getTitle();
        }

        // Lowercasing with US locale rules keeps the result independent of the device language, so
        // "Portrait" always becomes "portrait".
        attachmentRequest.subCategory = upload.getCategory().toLowerCase( Locale.US ); // Display these lowercase for the API
        return attachmentRequest;
    }

    /**
     * Paths are resolved against the adapter's server; methods that return Response run
     * synchronously, while deleteAttachment's trailing Callback makes Retrofit run it in the
     * background and report back.
     */
    interface AttachmentService {
        @POST("/trees/1.0/trees.json/{treeId}/attachments/{attachmentId}")
        Response setAttachmentDetails( @Path("treeId") String irTreeId, @Path("attachmentId") String irAttachmentId, @Body AttachmentRequest attachmentRequest );

        @POST("/trees/1.0/trees.json/{treeId}/attachments/{attachmentId}/references")
        Response setAttachmentReferences( @Path("treeId") String treeId, @Path("attachmentId") String attachmentId, @Body List<Person> tags );

        @DELETE("/trees/1.0/trees.json/{treeId}/attachments/{attachmentId}")
        void deleteAttachment( @Path("treeId") String treeId, @Path("attachmentId") String attachmentID, Callback<Response> callback );

        @PUT("/trees/1.0/trees.json/{treeId}/persons/{personId}/attachments")
        Response addAttachmentReference( @Path("treeId") String irTreeId, @Path("personId") String irPersonId, @Body AttachmentReference attachmentReference );

    }

    /**
     * Body of the per-person PUT; the shared upper camel case naming policy sends this field as
     * AttachmentId.
     */
    public static class AttachmentReference {
        public String attachmentId;
    }

    public static class AttachmentRequest {
        public String name;
        public String description;
        public String date;
        public Place place;
        public String subCategory;
        public String category = "Photo";

        public static class Place {
            public String name;
        }
    }
}
