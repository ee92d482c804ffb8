/*
 * Creates people in a tree, fetches a person asynchronously, and sets an upload as the default
 * photo for its tagged people. All calls use one Retrofit service on the shared HTTP adapter;
 * addPerson and the photo updates block the caller, while the fetch reports through a callback.
 * The fetch is read into the same type that serves as the photo update body, so only its default
 * photo part is kept.
 */
package com.jalbetix.shoebox.communication;

import com.jalbetix.shoebox.data.Upload;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public class PersonClient {
    private static PersonService personService = RestAdapterFactory.getHTTPRestAdapter().create( PersonService.class );

    public static Person addPerson( String irTreeId, String irGivenName, String irSurname, Gender irGender ) {
        // Package up the request parameters
        PersonRequest personRequest = new PersonRequest();
        personRequest.givenName = irGivenName;
        personRequest.surname = irSurname;
        // The enum constant's name, MALE or FEMALE, is the text the API receives.
        personRequest.gender = irGender.toString();

        // Make the API call to create the object and get back the new ID
        String lrResponse = personService.addPerson( irTreeId, personRequest );

        Person person = new Person();
        // The reply is the new ID in quotes, so a reply of "\"12345\"" yields 12345 once every
        // double quote is removed; the returned Person holds only this ID and "given surname" as
        // its name.
        person.personId = lrResponse.replace( "\"", "" ); // API returns it in quotes
        person.name = irGivenName + " " + irSurname;

        return person;
    }

    public static void getPersonDefaultPhotoAsync( String irTreeId, String irPersonID, Callback<PersonDefaultPhotoRequest> irCallback ) {
        personService.getPerson( irTreeId, irPersonID, irCallback );
    }

    public static void setDefaultPhotosForTags( Upload upload ) {
        for ( Person person : upload.getTags() ) {
            // Tags with hasDefaultPhoto false get this upload's attachment as their default photo,
            // one blocking POST per person; the rest are left unchanged.
            if ( !person.hasDefaultPhoto ) {
                PersonDefaultPhotoRequest personDefaultPhotoRequest = new PersonDefaultPhotoRequest();
                personDefaultPhotoRequest.defaultPhoto = new PersonDefaultPhotoRequest.DefaultPhoto();
                personDefaultPhotoRequest.defaultPhoto.attachmentId = upload.getAttachmentId();
                personService.updatePerson( upload.getTreeId(), person.personId, personDefaultPhotoRequest );
            }
        }
    }

    interface PersonService {

        @PUT("/trees/1.0/trees.json/{treeId}/persons")
        String addPerson( @Path("treeId") String irTreeId, @Body PersonRequest irPersonRequest );

        @GET("/trees/1.0/trees.json/{treeId}/persons/{personId}")
        void getPerson( @Path("treeId") String irTreeId, @Path("personId") String irPersonID, Callback<PersonDefaultPhotoRequest> irCallback );

        @POST("/trees/1.0/trees.json/{treeId}/persons/{personId}")
        Response updatePerson( @Path("treeId") String treeId, @Path("personId") String personId, @Body PersonDefaultPhotoRequest personDefaultPhotoRequest );
    }

    /**
     * Sent as GivenName, Surname and Gender under the shared upper camel case policy.
     */
    static class PersonRequest {
        public String givenName;
        public String surname;
        public String gender;
    }

    /**
     * Serves both as the body of the photo update, holding DefaultPhoto with AttachmentId, and as
     * the reply type of getPerson.
     */
    public static class PersonDefaultPhotoRequest {
        public DefaultPhoto defaultPhoto;

        public static class DefaultPhoto {
            public String attachmentId;

            DefaultPhoto() {}
        }
    }
}
