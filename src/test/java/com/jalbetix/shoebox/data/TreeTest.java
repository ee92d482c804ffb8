/*
 * Checks that TreeAdapter finds a stored tree in a fresh list by its id alone. A stored copy with
 * an old name and rights matches the new entry with the same id, and the adapter shows the new
 * name. A tree with another id but the same old name is not found. A Tree with no id equals itself
 * but matches no entry.
 */
package com.jalbetix.shoebox.data;

import static org.junit.Assert.assertEquals;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.RestAdapterFactory;
import com.jalbetix.shoebox.viewing.TreeAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TreeTest {

    private static Tree tree(String json) {
        // Parsing through the app's own Gson maps the JSON field names the same way as the API's
        // answers.
        return RestAdapterFactory.gson.fromJson(json, Tree.class);
    }

    @Test
    public void theStoredDefaultIsFoundInAFreshListByItsId() {
        Tree stored = tree("{\"TreeId\":\"12\",\"Name\":\"Old name\",\"TreeRights\":\"Owner\"}");
        TreeAdapter adapter = new TreeAdapter(RuntimeEnvironment.getApplication(), R.layout.simple_list_item_highlight);
        adapter.setTrees(Arrays.asList(tree("{\"TreeId\":\"11\",\"Name\":\"Other\"}"),
                tree("{\"TreeId\":\"12\",\"Name\":\"New name\",\"TreeRights\":\"Editor\"}")));
        // Position 1, although name and rights differ: the match goes by TreeId.
        assertEquals(1, adapter.getPosition(stored));
        assertEquals("New name", adapter.getItem(1).toString());
        assertEquals(-1, adapter.getPosition(tree("{\"TreeId\":\"13\",\"Name\":\"Old name\"}")));

        Tree unsaved = new Tree();
        assertEquals(unsaved, unsaved);
        // Equal to itself, yet not found, so an unset id never matches a listed tree.
        assertEquals(-1, adapter.getPosition(unsaved));
    }
}
