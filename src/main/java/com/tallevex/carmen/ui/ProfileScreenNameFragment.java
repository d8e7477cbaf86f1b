/*
 * Collects a screen name and hands it to a background registration job. When the text is
 * non-empty, the send button hides the keyboard, swaps itself for a progress bar and queues the
 * job. It then posts SCREEN_NAME_END on the default EventBus in every case. A text watcher clears
 * the field when its only character is a plus sign or a space.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.ProfileInputFragmentActivityEvent;
import com.tallevex.carmen.jobs.ScreennameRegistrationJob;

import de.greenrobot.event.EventBus;

public class ProfileScreenNameFragment extends Fragment {

    private EditText screenNameEt;
    private Button sendBtn;
    private ProgressBar sendPb;

    public static ProfileScreenNameFragment newInstance() {
        ProfileScreenNameFragment fragment = new ProfileScreenNameFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_screen_name, container, false);

        // The views are looked up here in onCreateView, so the listeners below can use them
        // straight away.
        screenNameEt = (EditText) view.findViewById(2131297584);
        sendBtn = (Button) view.findViewById(2131297748);
        sendPb = (ProgressBar) view.findViewById(2131297623);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard();
                final String screenName = screenNameEt.getText().toString();

                // An empty name skips the job and leaves the button visible, but the end event
                // below is still posted.
                if (!screenName.isEmpty()) {
                    sendBtn.setVisibility(View.INVISIBLE);
                    sendPb.setVisibility(View.VISIBLE);
                    // The job is queued in the background, so the click handler does not wait for
                    // registration.
                    CarmenApp.getInstance().getJobManager().addJobInBackground(new ScreennameRegistrationJob(screenName));
                }
                EventBus.getDefault().post(new ProfileInputFragmentActivityEvent(LREventType.SCREEN_NAME_END, null));

            }
        });

        screenNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Clears a lone "+" or space. Typing "+" into an empty field clears it, while "a+"
                // or "+1" is kept. The setText call fires this watcher again with empty text,
                // which fails the first check, so it does not loop.
                if (!screenNameEt.getText().toString().isEmpty() && screenNameEt.getText().toString().length() < 2 &&
                        (screenNameEt.getText().toString().startsWith("+") || screenNameEt.getText().toString().startsWith(" "))){
                    screenNameEt.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return view;
    }

    private void hideKeyboard() {
        // Skips the keyboard when the fragment is detached, since getActivity would return null.
        if (isAdded() && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(screenNameEt.getWindowToken(), 0);
            }
        }
    }
}
