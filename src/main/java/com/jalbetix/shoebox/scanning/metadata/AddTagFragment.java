/*
 * Picker that tags a person at a point on the scan. Typing filters a suggestions adapter for the
 * upload's tree; picking a suggestion tags that person with the point and closes the picker. A
 * header row that offers to add the typed name opens AddPersonFragment with the same text and
 * point. The adapter's error listener swaps the list for an error view when a request fails and
 * back when the error clears. The fragment must be created through newInstance, because the point
 * is read from its arguments.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.Errorable;
import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.utils.Metrics;

public class AddTagFragment extends PickerFragment {
    /**
     * Same string as the point key in AddPersonFragment, so both fragments store the point under
     * one name.
     */
    protected static final String EXTRA_POINT = "tag_point";

    private LinearLayout addLayout;
    private PersonSuggestionsAdapter suggestionsAdapter;
    private EditText tagEdit;
    private ListView suggestionsList;
    private TextView addButton;
    private View errorView;

    private float[] point;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_tag, container, false);

        Metrics.track(AddTagFragment.class, "Open");

        // getArguments is used without a null check, so the arguments set in newInstance are
        // required.
        point = getArguments().getFloatArray(EXTRA_POINT);

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                removeFragment();
            }
        });

        errorView = view.findViewById(R.id.error_view);

        tagEdit = (EditText) view.findViewById(R.id.edit_tag_input);
        suggestionsList = (ListView) view.findViewById(R.id.tag_suggestions_list_view);

        // The add button sits in its own LinearLayout so that it can be added to the list as a
        // header; the click listener recognises the header by comparing the clicked view to this
        // layout.
        addLayout = new LinearLayout(view.getContext());
        addLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        addButton = (TextView) inflater.inflate(R.layout.details_picker_list_item, addLayout, false);
        // Hidden until at least one character has been typed.
        addButton.setVisibility(View.GONE);
        addLayout.addView(addButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The header is added before setAdapter, which older Android versions require for header
        // views.
        suggestionsList.addHeaderView(addLayout);

        suggestionsAdapter = new PersonSuggestionsAdapter(getActivity(), getUpload().getTreeId(), R.layout.details_picker_list_item);
        suggestionsList.setAdapter(suggestionsAdapter);
        suggestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row hands the typed text and the same point on to the create-person
                // form.
                if (view == addLayout) {
                    ((DetailsActivity) getActivity()).showPickerFragment(AddPersonFragment.newInstance(tagEdit.getText().toString(), point));
                } else {
                    // getItemAtPosition goes through the adapter that the list wraps around its
                    // header, so the position already accounts for the header row.
                    Person clickedPerson = (Person) suggestionsList.getItemAtPosition(position);
                    clickedPerson.point = point;
                    getUpload().addTaggedPerson(clickedPerson);
                    Metrics.track(AddTagFragment.class, "Select Person");
                    removeFragment();
                }
            }
        });

        suggestionsAdapter.setErrorListener(new Errorable.ErrorListener() {
            @Override
            public void clearError() {
                suggestionsList.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onRequestFailed() {
                suggestionsList.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        });

        tagEdit.addTextChangedListener(new TextWatcher() {
            // Makes sure the "Text Entered" event is tracked only on the first change seen by this
            // watcher.
            boolean textEntered;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!textEntered) {
                    Metrics.track(AddTagFragment.class, "Text Entered");
                    textEntered = true;
                }
                // Every change filters with the current text. For text shorter than three
                // characters a second filter with null follows; for example, "Jo" filters with
                // "Jo" and then with null.
                suggestionsAdapter.getFilter().filter(s);

                // The add row appears as soon as there is text, and its label repeats the typed
                // name.
                if (s.length() >= 1) {
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setText("Add \"" + s + "\" to your family tree...");
                } else {
                    addButton.setVisibility(View.GONE);
                }

                if (s.length() < 3) {
                    suggestionsAdapter.getFilter().filter(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is reset onto the tag field before the keyboard request.
        tagEdit.clearFocus();
        // The keyboard is shown only for a focused view, so the field takes the focus back first.
        tagEdit.requestFocus();
        InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(tagEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The point is kept in the arguments so that onCreateView can read it back.
     */
    public static AddTagFragment newInstance(float[] point) {
        AddTagFragment fragment = new AddTagFragment();

        Bundle args = new Bundle();
        args.putFloatArray(EXTRA_POINT, point);
        fragment.setArguments(args);

        return fragment;
    }
}
