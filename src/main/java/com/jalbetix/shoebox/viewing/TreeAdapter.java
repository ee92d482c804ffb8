/*
 * Serves Tree items from a list held in its own field rather than in ArrayAdapter's internal
 * storage. Count, item and position lookups all read that list, and setTrees replaces it and
 * notifies observers.
 */
package com.jalbetix.shoebox.viewing;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalbetix.shoebox.data.Tree;

import java.util.List;

public class TreeAdapter extends ArrayAdapter<Tree> {
    /**
     * Null until setTrees is called; it then acts as empty, with count 0, getItem null and
     * getPosition -1.
     */
    private List<Tree> trees;
	@SuppressWarnings("unused")
	private Context context;

    public TreeAdapter(Context context, int textViewResourceId ) {
    	super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        return this.trees!=null ? this.trees.size() : 0;
    }

    @Override
    public Tree getItem(int position) {
        return this.trees!=null ? this.trees.get(position) : null;
    }

    @Override
    public int getPosition( Tree tree ) {
        return this.trees!=null ? this.trees.indexOf(tree) : -1;
    }

    public void setTrees(List<Tree> trees) {
        this.trees = trees;
        // The list is stored as given, so later changes to the caller's list need another
        // notifyDataSetChanged to show.
        this.notifyDataSetChanged();
    }


}
