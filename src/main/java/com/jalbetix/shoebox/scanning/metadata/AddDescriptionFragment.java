/*
 * Fragment that edits an upload's title, description and category. The text fields are filled from
 * the upload when it has a title or description, and the spinner moves to the upload's category
 * when that string is in the categories array. The save button and the keyboard Done action on the
 * description field both copy all three values onto the upload and close the fragment; the button
 * closes first and then saves, the Done action saves first.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;

import java.util.Arrays;

public class AddDescriptionFragment extends PickerFragment {
    private EditText titleEdit;
    private EditText descriptionEdit;
    private Spinner categorySpinner;

    private Upload upload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_description, container, false);

        upload = getUpload();

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFragment();
            }
        });

        Button nextButton = (Button) view.findViewById(R.id.next_button);
        nextButton.setText(R.string.save);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views stay referenced by this fragment's fields, so saveCaption still reads
                // their text after removal has been requested.
                removeFragment();
                saveCaption();
            }
        });

        titleEdit = (EditText) view.findViewById(R.id.title_edit_text);
        descriptionEdit = (EditText) view.findViewById(R.id.description_edit_text);
        categorySpinner = (Spinner) view.findViewById(R.id.category_spinner);

        descriptionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    saveCaption();
                    removeFragment();
                    handled = true;
                }
                return handled;
            }
        });

        ((TextView) view.findViewById(R.id.title)).setText(R.string.add_description);

        // Both fields are filled together, so the one that is not set receives whatever the upload
        // returns for it.
        if (upload.hasDescriptionOrTitle()) {
            descriptionEdit.setText(upload.getDescription());
            titleEdit.setText(upload.getTitle());
        }

        // indexOf compares with equals and gives -1 when the category is null or not in the array;
        // the spinner then keeps its default selection.
        int index = Arrays.asList(getResources().getStringArray(R.array.categories_array)).indexOf(upload.getCategory());

        if (index != -1) {
            categorySpinner.setSelection(index);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is reset onto the title field so that the soft keyboard request targets it.
        titleEdit.clearFocus();
        titleEdit.requestFocus();
        InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void saveCaption() {
        upload.setDescription(descriptionEdit.getText().toString());
        upload.setTitle(titleEdit.getText().toString());
        // Requires the spinner to have a selected item, since its string form is stored as the
        // category.
        upload.setCategory(categorySpinner.getSelectedItem().toString());
    }

    public static AddDescriptionFragment newInstance() {
        return new AddDescriptionFragment();
    }
}
