/*
 * Form that creates a new person in the upload's family tree on the server and tags that person at
 * a point on the scan. Arguments carry an initial given name and the point. Pressing add checks
 * both names, copies tree id, names and gender into fields, swaps the form for a progress view and
 * starts a background task. On success the task tags the person on the upload and pops the picker
 * back stack; on failure it restores the form and shows an alert. The retained instance keeps the
 * task and the copied values across activity recreation.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.Gender;
import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.communication.PersonClient;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.utils.Alerts;
import com.jalbetix.shoebox.utils.Metrics;

import retrofit.RetrofitError;

public class AddPersonFragment extends PickerFragment {
    public static final String ADD_PERSON_FRAGMENT = "add_person_fragment";
    private static final String EXTRA_POINT = "tag_point";
    private static final String INITIAL_NAME = "initial_name";

    /**
     * Non-null while a request is running; it blocks a second submission and is reset in
     * onPostExecute or onCancelled.
     */
    private AddPersonTask task = null;
    /**
     * Copied from the UI on the main thread before the task starts, so the background work never
     * reads the views.
     */
    protected String treeId, givenName, surname;
    protected Gender gender;

    private EditText givenNameEditText;
    private EditText surnameEditText;
    private RadioGroup genderRadioGroup;
    private View addFormView, addStatusView;

    private float[] point;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the fragment object across activity recreation keeps the running task and the
        // values it reads.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_person, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.add_person);

        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                removeFragment();
            }
        });

        TextView nextButton = (TextView) view.findViewById(R.id.next_button);
        nextButton.setText(R.string.add);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is running.
                if (task == null) {
                    Upload upload = getUpload();
                    treeId = upload.getTreeId();
                    givenName = givenNameEditText.getText().toString();
                    surname = surnameEditText.getText().toString();
                    // Both names must be non-empty; text made only of spaces still passes this
                    // check.
                    if (givenName.length() == 0 || surname.length() == 0) {
                        Alerts.showAlertWithText(R.string.name_surname_required, getActivity(), null);
                    } else {
                        // Any checked id other than the male button, including no selection at
                        // all, gives FEMALE.
                        if (genderRadioGroup.getCheckedRadioButtonId() == R.id.male_button) {
                            gender = Gender.MALE;
                        } else {
                            gender = Gender.FEMALE;
                        }
                        showProgress(true);
                        task = new AddPersonTask();
                        task.execute((Void) null);
                    }
                }
            }
        });

        givenNameEditText = (EditText) view.findViewById(R.id.given_name_text);
        surnameEditText = (EditText) view.findViewById(R.id.surname_text);
        genderRadioGroup = (RadioGroup) view.findViewById(R.id.gender_radio_group);

        // Without arguments the given name stays empty and point stays null, and the tagged person
        // later gets a null point.
        if(this.getArguments() != null){
            givenNameEditText.setText(this.getArguments().getString(INITIAL_NAME));
            point = this.getArguments().getFloatArray(EXTRA_POINT);
        }

        addFormView = view.findViewById(R.id.add_form);
        addStatusView = view.findViewById(R.id.add_status);

        return view;
    }

    /**
     * The point is passed on unchanged and is later stored on the created person.
     */
    public static AddPersonFragment newInstance(String initialName, float[] point) {
        AddPersonFragment fragment = new AddPersonFragment();

        Bundle args = new Bundle();
        args.putString(INITIAL_NAME, initialName);
        args.putFloatArray(EXTRA_POINT, point);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows the progress UI and hides the add form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before fading, so the cross-fade can be seen; each end
            // listener then hides the view that faded out.
            addStatusView.setVisibility(View.VISIBLE);
            addStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    addStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            addFormView.setVisibility(View.VISIBLE);
            addFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    addFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            addStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            addFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private class AddPersonTask extends AsyncTask<Void, Void, Person> {

        @Override
        protected Person doInBackground(Void... params) {
            Person person = null;
            try {
                // A RetrofitError is printed and swallowed; the null result is then handled as a
                // failure in onPostExecute.
                person = PersonClient.addPerson(treeId, givenName, surname, gender);
            } catch (RetrofitError e) {
                e.printStackTrace();
            }

            return person;
        }

        @Override
        protected void onPostExecute(final Person person) {
            super.onPostExecute(person);

            // Cleared first, so the user can submit again after a failure.
            task = null;

            if (person != null) {
                Metrics.track("Add Person Creation Success");
                // The new person receives the point from the arguments before being tagged on the
                // upload.
                person.point = point;
                getUpload().addTaggedPerson(person);
                // Pops every back stack entry down to and including the picker entry, which closes
                // this form and the pickers under it.
                getFragmentManager().popBackStack(DetailsActivity.PICKER_BACK_STACK_STATE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                Metrics.track("Add Person Creation Failure");
                // The form comes back with its text intact, so the user can retry without typing
                // again.
                showProgress(false);
                addFormView.requestFocus();
                Alerts.showAlertWithText("Unable to create person,  please check your network and try again", getActivity(), null);
            }
        }

        @Override
        protected void onCancelled(Person person) {
            task = null;
        }
    }
}
