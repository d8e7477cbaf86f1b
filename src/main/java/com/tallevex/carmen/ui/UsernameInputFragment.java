/*
 * Collects a username, checks it locally, registers it with a background job and reacts to the
 * job's result through EventBus. Views are bound in onCreateView and unbound in onDestroyView. The
 * bus subscription lasts from onStart to onStop, so results posted outside that window do not
 * reach this fragment. A submit, by button or by the keyboard's send action, hides the keyboard,
 * swaps the button for a spinner and queues UsernameRegistrationJob. On success the username is
 * saved, and with a stored school id a FollowSchoolJob runs before setup success is posted; on any
 * failure the button returns.
 */
package com.tallevex.carmen.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.ProfileInputFragmentActivityEvent;
import com.tallevex.carmen.events.RegistrationEvent;
import com.tallevex.carmen.jobs.FollowSchoolJob;
import com.tallevex.carmen.jobs.UpdateAccountJob;
import com.tallevex.carmen.jobs.UsernameRegistrationJob;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UsernameInputFragment extends Fragment {
	private final static String TAG = UsernameInputFragment.class.getSimpleName();

	@BindView(R.id.username_input)
	EditText usernameInput;
	@BindView(R.id.username_submit_button)
	Button usernameSubmitButton;
	@BindView(R.id.top_layout)
	RelativeLayout topLayout;

	@BindView(R.id.valid_characters_hint_text)
	TextView validCharsHintText;

	@BindView(R.id.send_progress_bar)
	ProgressBar sendProgressBar;

	/**
	 * Checked as lowercase substrings of the input, not as whole names; see
	 * isContainsReservedNames.
	 */
	private String[] reservedNames = new String[]{"tallevex", "admin", "bonjovi"};

	private Unbinder unbinder;

	/**
	 * Holds the delayed focus request posted in onResume; onPause removes it.
	 */
	private final Handler focusHandler = new Handler();

	public UsernameInputFragment() { }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_user_name_input, container, false);

		unbinder = ButterKnife.bind(this, view);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The keyboard's send action runs the same submit path as the button; other actions return
		// false and get the default handling.
		usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onUsernameSubmitBtnClick();
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Waits 100 ms, then focuses the field and asks for the soft keyboard; onPause cancels a
		// pending run so it does not fire after the fragment has left the foreground.
		focusHandler.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				usernameInput.requestFocus();
				if (imgr != null) imgr.showSoftInput(usernameInput, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);

	}


	@Override
	public void onStop() {
		// Paired with the register call in onStart.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onPause() {
		focusHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Sets the bound view fields back to null, so they must not be used after this point.
		unbinder.unbind();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@OnClick(R.id.username_submit_button)
	public void onUsernameSubmitBtnClick() {
		Log.d(TAG, "Username submit button clicked");
		if (usernameInput != null) {
			String username = usernameInput.getText().toString();

			if (!username.isEmpty()) {
				if (isInputTextValid(username)) {
					if (!isContainsReservedNames(username)) {
						hideSoftKeyboard(getActivity());
						usernameSubmitButton.setVisibility(View.INVISIBLE);
						sendProgressBar.setVisibility(View.VISIBLE);
						CarmenApp.getInstance().getJobManager().addJobInBackground(new UsernameRegistrationJob(username));
					} else {
						// A reserved name gets the same message as a username that is already
						// taken.
						usernameInput.setError(getActivity().getResources().getString(R.string.username_already_in_use_text));
					}

				} else {
					usernameInput.setError(getActivity().getResources().getString(R.string.username_not_valid_text));
					validCharsHintText.setVisibility(View.VISIBLE);
				}
			} else {
				usernameInput.setError(getActivity().getResources().getString(R.string.username_empty_text));
			}
		}
	}

	/**
	 * Example: "SuperAdmin1" lowercases to "superadmin1", which contains a reserved entry, so it
	 * is rejected.
	 */
	private boolean isContainsReservedNames(String username) {
		for (int i = 0; i < reservedNames.length; i++) {
			if (username.toLowerCase().contains(reservedNames[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the window token from getCurrentFocus(), so some view in the activity must hold focus
	 * when this runs.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				activity.getCurrentFocus().getWindowToken(), 0);
	}

	private boolean isInputTextValid(String username) {
		// Length is checked on the trimmed text (4 to 15 characters), but the pattern runs on the
		// raw text, so spaces anywhere fail it. Example: "abc" is too short, "ab_12" passes, and "
		// ab_12" passes the length check but fails the pattern.
		if (username.trim().length() > 3 && username.trim().length() < 16) {
			String regex = "^[a-zA-Z0-9_]+$";
			Pattern pattern = Pattern.compile(regex);

			Matcher matcher = pattern.matcher(username);
			return matcher.matches();
		}
		return false;
	}


	/**
	 * EventBus calls this on the main thread because of the onEventMainThread name; it handles
	 * both the registration step and the follow-school step.
	 */
	public void onEventMainThread(RegistrationEvent event) {
		if (event != null) {
			switch (event.eventType) {
				case USERNAME_REGISTRATION_SUCCESSFUL: {
					Object data = event.data;
					if (data != null) {
						// On success the event data is cast to a JSONObject; missing keys read as
						// empty strings.
						JSONObject jsonObject = (JSONObject) data;
						String userId = jsonObject.optString("accountId", "");
						String username = jsonObject.optString("username", "");
						String phoneNumber = jsonObject.optString("phoneNumber", "");

						if (!username.isEmpty()) {
							CarmenApp.saveUsername(username);
						}

						// With a stored school id the flow continues through FollowSchoolJob, and
						// success is posted only when FOLLOW_SCHOOL_SUCCESS arrives; without a
						// school id it is posted at once.
						if (!CarmenApp.loadSchoolId().isEmpty()) {
							CarmenApp.getInstance().getJobManager().addJob(new FollowSchoolJob(CarmenApp.loadSchoolId(), CarmenApp.loadSchoolGrade(), CarmenApp.loadSchoolLetter(), false));
						} else {
							EventBus.getDefault().post(new ProfileInputFragmentActivityEvent(LREventType.PROFILE_USERNAME_SETUP_SUCCESS, null));
						}
					}
				}
				break;
				// A follow-school failure is handled like a registration failure: the button comes
				// back so the user can submit again.
				case FOLLOW_SCHOOL_FAILED:
				case USERNAME_REGISTRATION_FAILED: {
					sendProgressBar.setVisibility(View.INVISIBLE);
					usernameSubmitButton.setVisibility(View.VISIBLE);
					Object data = event.data;
					// An Integer other than 603, or null data, shows a generic toast; non-null
					// data of any other type only restores the button.
					if (data != null && data instanceof Integer) {
						// 603: the username is already taken
						if ((Integer) data == 603) {
							usernameInput.setError(getActivity().getResources().getString(R.string.username_already_in_use_text));
						} else {
							Toast.makeText(getContext(), getResources().getString(R.string.username_submit_error), Toast.LENGTH_SHORT).show();
						}
					} else if (event.data == null) {
						Toast.makeText(getContext(), getResources().getString(R.string.username_submit_error), Toast.LENGTH_SHORT).show();
					}
				}
				break;
				case FOLLOW_SCHOOL_SUCCESS: {
					// Queues UpdateAccountJob with an empty string and false, then posts the same
					// success event as the path without a school.
					CarmenApp.getInstance().getJobManager().addJob(new UpdateAccountJob("", false));
					EventBus.getDefault().post(new ProfileInputFragmentActivityEvent(LREventType.PROFILE_USERNAME_SETUP_SUCCESS, null));
				}
				break;
			}
		}
	}
}
