/*
 * Lets the user pick one of their trees before reaching the main screen. Creation shows the
 * loading view and starts a TreeCallback, whose loader delivers the tree list into the adapter.
 * The callback then switches to the list view, or to the error view if anything fails. Tapping the
 * error view retries with a new TreeCallback. Picking a row stores that tree as the default, then
 * starts MainActivity and finishes this activity.
 */
package com.jalbetix.shoebox.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.utils.ErrorableAsyncResult;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.Util;
import com.jalbetix.shoebox.viewing.TreeAdapter;
import com.jalbetix.shoebox.viewing.TreeLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * Allow the user to select a tree, before passing through to the home timeline
 */
public class SelectTreeActivity extends ActionBarActivity  {
    /**
     * The three screen states; setDisplayedView keeps exactly one of them visible.
     */
    private enum Views {LIST, ERROR, LOADING};
    private ListView treeList;
    private TreeAdapter treeAdapter;
    private View errorView;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_tree);

        Metrics.track(getClass(), "Open");

        // Create the views
        errorView = findViewById(R.id.error_view);
        progressView = findViewById(R.id.progress_view);
        treeList = (ListView)findViewById(R.id.tree_list_view);
        // Starts empty and is filled only by TreeCallback.onLoadFinished, so the list has no rows
        // until a load succeeds.
        treeAdapter = new TreeAdapter(this, R.layout.simple_list_item_highlight);
        treeList.setAdapter(treeAdapter);
        treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Metrics.track(SelectTreeActivity.class, "Click Next");

                // Save the selected tree as default
                Tree selectedTree = (Tree)treeList.getItemAtPosition(pos);
                GlobalSettings.setDefaultTree(SelectTreeActivity.this, selectedTree);
                // Launch the start activity
                Intent entryIntent = new Intent(SelectTreeActivity.this, MainActivity.class);
                // CLEAR_TOP clears any activities above an existing MainActivity in the task. The
                // finish() call below removes this screen, so going back from the main screen does
                // not return to tree selection.
                entryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(entryIntent);
                finish();
            }
        });

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDisplayedView(Views.LOADING);
                // A new TreeCallback takes a fresh loader id. Reusing an id would make initLoader
                // return the existing loader and redeliver its old result instead of loading
                // again.
                new TreeCallback();
            }
        });


        // Display the loading view and start the load
        setDisplayedView(Views.LOADING);
        new TreeCallback();
    }


    /**
     * Hides all three views first, then shows the requested one, so a leftover visible view from
     * an earlier state cannot remain.
     */
    public void setDisplayedView(Views view) {
        treeList.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);

        switch (view) {
            case LIST:
                treeList.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                errorView.setVisibility(View.VISIBLE);
                break;
            case LOADING:
                progressView.setVisibility(View.VISIBLE);
                break;

        }


    }

    private class TreeCallback implements LoaderManager.LoaderCallbacks<ErrorableAsyncResult<List<Tree>>> {
        private int treesLoaderId = -1;
        public TreeCallback() {
            // Pre-increments the counter shared through Util, so each callback gets its own id;
            // for example, a counter at 5 becomes 6, and 6 is the id used here.
            treesLoaderId = ++Util.loaderIdCounter;
            getSupportLoaderManager().initLoader(treesLoaderId, null, this);
        }

        @Override
        public Loader<ErrorableAsyncResult<List<Tree>>> onCreateLoader(int id, Bundle args) {
            return new TreeLoader(SelectTreeActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<ErrorableAsyncResult<List<Tree>>> loader, ErrorableAsyncResult<List<Tree>> result) {
            // Reading the result, filling the adapter and building the metrics properties all
            // share this catch. Any exception they throw is printed, reported and tracked, then
            // shows the tappable error view.
            try {
                // Get the results
                List<Tree> trees = result.getResult();
                // Populate the list view
                treeAdapter.setTrees(trees);
                // Track the load and show the list view
                JSONObject props = new JSONObject();
                props.put("Number of trees", trees.size());
                Metrics.track(SelectTreeActivity.class, "Load trees", props);
                setDisplayedView(Views.LIST);

            } catch (Exception e) {
                e.printStackTrace();
                ExceptionReporter.reportException(e);
                Metrics.track(SelectTreeActivity.class, "Load trees failure");
                setDisplayedView(Views.ERROR);
            }
        }

        @Override
        public void onLoaderReset(Loader<ErrorableAsyncResult<List<Tree>>> loader) {
            // Clears the adapter's trees so the list stops using data from the reset loader.
            treeAdapter.setTrees(null);
        }
    }



}
