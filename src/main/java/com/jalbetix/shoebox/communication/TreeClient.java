/*
 * Supplies the user's trees from a typed cache, filling it from the API on a miss, and creates new
 * trees. getTrees is synchronized, so concurrent callers wait for one network fill. A cached list
 * older than the standard lifetime is still returned at once, while an asynchronous call refreshes
 * the cache for later calls. Every fetched list is pruned to trees the user may change before it
 * is cached.
 */
package com.jalbetix.shoebox.communication;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.jalbetix.shoebox.ShoeboxApplication;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.TypedCache;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;

public class TreeClient {
    private static TypedCache<List<Tree>> cache = new TypedCache<>( new TypeToken<List<Tree>>() {}, ShoeboxApplication.getAppContext(), "treeCache" );

    private static TreesService treesService = RestAdapterFactory.getHTTPRestAdapter().create( TreesService.class );

    public static synchronized List<Tree> getTrees() throws IOException {
        List<Tree> lrTrees = cache.getObject( "trees", null );
        // An empty cached list counts as a miss too, so a user with no qualifying trees triggers a
        // synchronous fetch on every call.
        if ( lrTrees == null || lrTrees.size() == 0 ) {
            lrTrees = treesService.getTrees();
            filterTrees( lrTrees );
            cache.setObject( "trees", lrTrees );
        }

        // Age is checked apart from reading, so an old list is still returned now: a list cached
        // seven hours ago is returned and a background refresh is started, because the standard
        // lifetime is six hours.
        if ( cache.isExpired( "trees", APIConstants.STANDARD_CACHE_LIFETIME ) ) {
            treesService.getTreesAsync( new Callback<List<Tree>>() {
                @Override
                public void success( List<Tree> trees, Response response ) {
                    // The refreshed list is filtered the same way before it replaces the cache
                    // entry; a failed refresh leaves the old entry in place.
                    filterTrees( trees );

                    // Update cache
                    try {
                        cache.setObject( "trees", trees );
                    } catch (IOException e) {
                        e.printStackTrace();
                        ExceptionReporter.reportException( e );
                    }
                }

                @Override
                public void failure( RetrofitError retrofitError ) {
                    // ignore
                }
            } );
        }

        return lrTrees;
    }

    private static void filterTrees(List<Tree> treeList) {
        Iterator<Tree> iter = treeList.iterator();
        while (iter.hasNext()) {
            Tree loTree = iter.next();
            // Only trees whose rights are Owner, Editor or Contributor are kept; any other value
            // is removed from the list in place.
            if (!loTree.getTreeRights().equals("Owner") && !loTree.getTreeRights().equals("Editor") && !loTree.getTreeRights().equals("Contributor")) {
                iter.remove();
            }
        }
    }

    public static void clearCache() throws IOException {
        // Storing null makes the next getTrees call find no list and fetch synchronously.
        cache.setObject( "trees", null );
    }

    /**
     * Creates the tree on the server as private with a fixed description, then writes the returned
     * ID into the given Tree and returns that same object.
     */
    public static Tree addTree( Context loContext, Tree newTree) {

        TreeRequest treeRequest = new TreeRequest();
        treeRequest.description = "Tree created by Shoebox";
        treeRequest.name = newTree.getName();
        treeRequest.privacySetting = "private";

        String lrResponse = treesService.addTree( treeRequest );

        // we get the newTreeId as a string wrapped in quotes, so need to strip out the quotes
        String newTreeId = lrResponse.replace("\"","");
        newTree.setTreeId(newTreeId);

        return newTree;

    }


    /**
     * Both get methods hit the same URL; the one with a trailing Callback runs in the background.
     */
    interface TreesService {
        @GET("/trees/1.0/trees.json/?filter=all")
        List<Tree> getTrees();

        @GET("/trees/1.0/trees.json/?filter=all")
        void getTreesAsync( Callback<List<Tree>> treeListCallback );

        @PUT("/trees/1.0/trees.json/")
        String addTree( @Body TreeRequest newTree  );
    }

    /**
     * Sent as Name, Description and PrivacySetting under the shared naming policy.
     */
    public static class TreeRequest {
        public String name;
        public String description;
        public String privacySetting;

    }
}
