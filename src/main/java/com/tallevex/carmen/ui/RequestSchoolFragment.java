/*
 * The host activity must implement OnSchoolRequestInteractionListener, and onAttach checks this.
 * The host gets the trimmed texts only when the school name is not blank; city, region and
 * description may be empty. Submit is disabled as soon as the texts are handed over, so further
 * taps send nothing until the host calls onAddSchoolFail, which enables it again and shows a
 * toast.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tallevex.carmen.R;

/**
 * Form for asking to add a school that is not listed: name, city, region and a free description.
 * Submit hands the four texts to the host; a failed request brings the form back.
 */
public class RequestSchoolFragment extends Fragment {

    /**
     * This is set in onAttach and cleared in onDetach. The click handler uses it without a check,
     * which holds because the view only exists while the fragment is attached.
     */
    private OnSchoolRequestInteractionListener mListener;

    private EditText schoolNameEt;
    private EditText cityEt;
    private EditText regionEt;
    private EditText descriptionEt;
    private View submitButton;

    public interface OnSchoolRequestInteractionListener {
        void onAddSchoolDataInput(String schoolName, String city, String region, String description);
    }

    public static RequestSchoolFragment newInstance() {
        return new RequestSchoolFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSchoolRequestInteractionListener) {
            mListener = (OnSchoolRequestInteractionListener) context;
        } else {
            // Failing here reports a host without the interface at attach time, rather than at the
            // first submit.
            throw new RuntimeException(context.toString() + " must implement OnSchoolRequestInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_school, container, false);
        schoolNameEt = view.findViewById(R.id.request_school_name_et);
        cityEt = view.findViewById(R.id.request_school_city_et);
        regionEt = view.findViewById(R.id.request_school_region_et);
        descriptionEt = view.findViewById(R.id.request_school_description_et);
        submitButton = view.findViewById(R.id.request_school_submit_tv);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String schoolName = schoolNameEt.getText().toString().trim();
                // The name is checked after trimming, so "   " counts as empty. The error is shown
                // on the field, and the button stays enabled.
                if (schoolName.isEmpty()) {
                    schoolNameEt.setError(getString(R.string.request_school_name_missing));
                    return;
                }
                // The button is disabled before the call, so a second tap while the request runs
                // does nothing.
                submitButton.setEnabled(false);
                mListener.onAddSchoolDataInput(schoolName, cityEt.getText().toString().trim(),
                        regionEt.getText().toString().trim(), descriptionEt.getText().toString().trim());
            }
        });
        return view;
    }

    /**
     * Called by the host when the add-school request failed: the form can be sent again.
     */
    public void onAddSchoolFail() {
        // This field is null only if the view was never created, because the fragment does not
        // clear it later.
        if (submitButton != null) {
            submitButton.setEnabled(true);
        }
        // getContext returns null once the fragment is detached, and in that case no toast is
        // shown.
        if (getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.request_school_failed), Toast.LENGTH_LONG).show();
        }
    }
}
