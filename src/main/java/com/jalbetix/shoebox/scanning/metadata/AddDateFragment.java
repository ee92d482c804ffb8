/*
 * Fragment in the picker flow that edits an upload's partial date, held as year, month and day
 * text fields. One shared text watcher reruns validation on every edit, shows at most one field
 * error and enables the save button only when the date is valid. Saving validates again and, if
 * the date is valid, copies the parsed year, month and day onto the upload and closes the
 * fragment. Month is only checked when a year is entered, and day only when a month is entered, so
 * a year alone or a year and month is accepted.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.utils.Util;

import org.joda.time.DateTimeFieldType;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.Partial;

public class AddDateFragment extends PickerFragment {
    private EditText dayEdit;
    private EditText monthEdit;
    private EditText yearEdit;
    private Button nextButton;

    private Upload upload;

    /**
     * Attached to all three fields, so an edit in any of them revalidates the whole date.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshDateValidations();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_date, container, false);

        upload = getUpload();

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFragment();
            }
        });

        nextButton = (Button) view.findViewById(R.id.next_button);
        nextButton.setText(R.string.save);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDate();
            }
        });

        yearEdit = (EditText) view.findViewById(R.id.year_edit_text);
        monthEdit = (EditText) view.findViewById(R.id.month_edit_text);
        dayEdit = (EditText) view.findViewById(R.id.day_edit_text);

        yearEdit.addTextChangedListener(textWatcher);
        monthEdit.addTextChangedListener(textWatcher);
        dayEdit.addTextChangedListener(textWatcher);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.add_date);

        // Only the day field handles the keyboard Done action, which saves exactly as the button
        // does; returning false for other actions leaves them to the default handling.
        dayEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    saveDate();
                    handled = true;
                }
                return handled;
            }
        });

        // Prefill follows the nesting of the date, so a day is shown only together with a month.
        // Setting the text also fires the watcher, which runs validation on the prefilled values.
        if (upload.hasDate()) {
            yearEdit.setText(String.valueOf(upload.getYear()));
            if (upload.getMonth() != null) {
                monthEdit.setText(String.valueOf(upload.getMonth()));
                if (upload.getDay() != null) {
                    dayEdit.setText(String.valueOf(upload.getDay()));
                }
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing and requesting focus again puts the year field in focus, so the soft keyboard
        // request below applies to it.
        yearEdit.clearFocus();
        yearEdit.requestFocus();
        InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(yearEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    public static AddDateFragment newInstance() {
        return new AddDateFragment();
    }

    /**
     * Checks year, then month, then day, and returns the first failure. With an empty year no
     * check runs and VALID is returned, even if month or day hold text. For example, year 1990
     * with month 13 builds the year partial, then the month step throws and gives MONTH_INVALID.
     */
    protected ErrorState getErrorState() {
        // Validate
        if (this.getYear() != null) {
            // Years below 1000 or after the current year fail before Joda is asked. For example,
            // 999 gives YEAR_INVALID.
            if (this.getYear() < 1000 || this.getYear() > LocalDate.now().getYear()) {
                return ErrorState.YEAR_INVALID;
            } else {
                Partial p;
                try {
                    p = new Partial()
                            .with(DateTimeFieldType.year(), this.getYear());
                } catch (IllegalFieldValueException e) {
                    return ErrorState.YEAR_INVALID;
                }

                if (this.getMonth() != null) {
                    try {
                        p = p.with(DateTimeFieldType.monthOfYear(), this.getMonth());
                    } catch (IllegalFieldValueException e) {
                        return ErrorState.MONTH_INVALID;
                    }

                    if (this.getDay() != null) {
                        try {
                            // Partial is immutable and the result is discarded, so this call only
                            // tests the day against the year and month already in p.
                            p.with(DateTimeFieldType.dayOfMonth(), this.getDay());
                        } catch (IllegalFieldValueException e) {
                            return ErrorState.DAY_INVALID;
                        }
                    }
                }
            }
        }

        return ErrorState.VALID;
    }

    /**
     * All three errors are cleared first, so a message from an earlier state does not stay on a
     * field that is now fine.
     */
    protected void refreshDateValidations() {
        ErrorState state = getErrorState();

        yearEdit.setError(null);
        monthEdit.setError(null);
        dayEdit.setError(null);

        switch (state) {
            case VALID:
                // Returning here skips the disabling step at the end of the method, which every
                // other state reaches.
                nextButton.setEnabled(true);
                return;
            case YEAR_INVALID:
                yearEdit.setError(getString(R.string.year_invalid));
                break;
            case MONTH_INVALID:
                monthEdit.setError(getString(R.string.month_invalid));
                break;
            case DAY_INVALID:
                dayEdit.setError(getString(R.string.day_invalid));
                break;
            default:
                // Do nothing and leave the  button disabled
        }

        nextButton.setEnabled(false);
    }

    /**
     * Each getter parses the field's current text on every call, so validation and saving always
     * use what is on screen.
     */
    private Integer getDay() {
        return Util.stringToInteger(dayEdit.getText().toString());
    }

    private Integer getMonth() {
        return Util.stringToInteger(monthEdit.getText().toString());
    }

    private Integer getYear() {
        return Util.stringToInteger(yearEdit.getText().toString());
    }

    private void saveDate() {
        // Validation runs again because the Done key reaches this method without going through the
        // enabled state of the button.
        if (getErrorState() == ErrorState.VALID) {
            upload.setYear(getYear());
            upload.setMonth(getMonth());
            upload.setDay(getDay());
            removeFragment();
        } else {
            refreshDateValidations();
        }
    }

    private enum ErrorState {
        VALID, YEAR_INVALID, MONTH_INVALID, DAY_INVALID
    }
}
