/*
 * A list row for a Tree: the constructor inflates tree_list_item_view into this layout, and
 * setTree writes the tree's name into its item_text TextView.
 */
package com.jalbetix.shoebox.viewing;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Tree;

/**
 * A list item view to show a Tree
 */

public class TreeListItemView extends RelativeLayout {
	public TreeListItemView(Context context) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		layoutInflater.inflate( R.layout.tree_list_item_view, this );
	}

	public void setTree( Tree tree ) {
		// The text view is looked up on every call; the inflated layout must contain item_text.
		TextView t = (TextView) this.findViewById( R.id.item_text );
		t.setText( tree.getName() );
	}
}
