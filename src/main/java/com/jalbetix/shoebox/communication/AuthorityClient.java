/*
 * Looks up place-name suggestions and tree people by name fragment through the authorities API.
 * Place results go through a typed cache keyed by the hash of the query text and are read back
 * with the extended lifetime, while people lookups always go to the network. Both lookups block
 * the calling thread.
 */
package com.jalbetix.shoebox.communication;

import com.google.gson.reflect.TypeToken;
import com.jalbetix.shoebox.ShoeboxApplication;
import com.jalbetix.shoebox.utils.TypedCache;

import java.io.IOException;
import java.util.List;

import retrofit.http.GET;
import retrofit.http.Path;

public class AuthorityClient {

    private static TypedCache<List<PlaceSuggestion>> placeCache = new TypedCache<>( new TypeToken<List<PlaceSuggestion>>() {}, ShoeboxApplication.getAppContext(), "placeCache" );
    private static AuthorityService authorityService = RestAdapterFactory.getHTTPRestAdapter().create( AuthorityService.class );

    public static List<PlaceSuggestion> getPlaces( String irPlaceName ) throws IOException {
        // When the cache returns null for this key and lifetime, the service is called
        // synchronously and its answer is stored under the same key.
        List<PlaceSuggestion> loResponse = placeCache.getObject( getKey( irPlaceName ), APIConstants.EXTENDED_CACHE_LIFETIME );
        if ( loResponse == null ) {
            loResponse = authorityService.getPlaces( irPlaceName );
            // Drop the results if the first entry is a "Nothing found: ..." placeholder
            if ( loResponse.size() > 0 && loResponse.get( 0 ).place.startsWith( "Nothing found" ) ) {
                loResponse.clear();
            }

            // Cache the result
            placeCache.setObject( getKey( irPlaceName ), loResponse );
        }

        return loResponse;
    }

    public static List<Person> getPeople( String irTreeID, String irNameFragment ) {
        return authorityService.getPeople( irTreeID, irNameFragment );
    }

    /**
     * The key is the query's String.hashCode printed in decimal, so equal query texts share one
     * cache entry.
     */
    private static String getKey( String irValue ) {
        return String.valueOf( irValue.hashCode() );
    }

    interface AuthorityService {
        @GET("/authorities/1.0/placeauthority.json/places/{place}")
        List<PlaceSuggestion> getPlaces( @Path("place") String location );

        @GET("/authorities/1.0/nameauthority.json/{treeId}/names/{name}")
        List<Person> getPeople( @Path("treeId") String irTreeId, @Path("name") String irNameFragment );
    }

    /**
     * One item of a place lookup; toString returns the place text, which lets an ArrayAdapter show
     * the suggestion directly.
     */
    public static class PlaceSuggestion {
        public String place;
        public String separator;

        public String toString() {
            return place;
        }
    }
}
