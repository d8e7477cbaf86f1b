/*
 * Shows the user's profile screen, with name, screen name, avatar, heart counts and a badge for
 * pending received friend requests, and routes taps to other screens through the host
 * StartScreenActivity. onCreate starts two cursor loaders, one on the user profile table and one
 * on pending received friend requests. Their completion refreshes the heart counts and the badge.
 * onViewCreated looks up the views and points most of them at the single onClick switch, which
 * maps view ids to navigation calls. The fragment listens on the default EventBus between onStart
 * and onStop for screen name updates, and it builds a feedback dialog whose send button state is
 * kept in sendEnabled.
 */
package com.tallevex.carmen.ui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.analytics.TalleVexTracker;
import com.tallevex.carmen.app.SettingsActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.events.ProfileFragmentEvent;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class ProfileFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = ProfileFragment.class.getSimpleName();

    private TextView friendRequestBadge;

    private TextView heartsLifetimeCountText;
    private TextView heartsToSpendCountText;

    private Dialog feedbackDialog;
    private Button ratingSendButton;

    private EditText ratingEditText;
    /**
     * Star rating of the open feedback dialog; it is reset to zero when a dialog is built and
     * after a send.
     */
    private float ratingValue = 0;
    /**
     * Whether feedback can be sent. It outlives a single dialog, so the next dialog opens in the
     * state the last one left, unless a send cleared it.
     */
    private boolean sendEnabled = false;

    /**
     * Every navigation call and the feedback dialog depend on this reference, so the fragment must
     * be hosted by a StartScreenActivity.
     */
    StartScreenActivity startScreenActivity;

    private TextView screenNameView;

    private ImageView profilePicView;

    public static ProfileFragment create() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        startScreenActivity = (StartScreenActivity) getActivity();
        // These loader ids must match the cases in onCreateLoader and onLoadFinished. initLoader
        // reconnects to an existing loader with the same id instead of creating a new one.
        getLoaderManager().initLoader(13, null, this);
        getLoaderManager().initLoader(18, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The pan mode is set on the activity's window, so it affects the whole activity and not
        // only this fragment's layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView userNameView = view.findViewById(2131297940);
        profilePicView = view.findViewById(2131297422);
        screenNameView = view.findViewById(2131297586);

        // Locale.US fixes how the template is formatted, whatever the device locale is.
        userNameView.setText(String.format(Locale.US,
                getResources().getString(R.string.user_name_text), CarmenApp.loadUsername()));

        screenNameView.setText(CarmenApp.loadScreenname());

        ImageView settingsButton = view.findViewById(2131297632);
        Group profileGroup = view.findViewById(2131297649);

        // setProfilePic needs profilePicView, so it can only run after that field is assigned
        // above.
        setProfilePic();

        settingsButton.setOnClickListener(this);
        profilePicView.setOnClickListener(this);

        friendRequestBadge = view.findViewById(2131296889);

        heartsLifetimeCountText = view.findViewById(2131297231);
        heartsToSpendCountText = view.findViewById(2131296693);

        friendRequestBadge.setOnClickListener(this);
        // The hearts-to-spend text view is also a click target; like the other shop-related ids,
        // it opens the shop in onClick.
        view.findViewById(2131296693).setOnClickListener(this);
        view.findViewById(2131296690).setOnClickListener(this);
        view.findViewById(2131297229).setOnClickListener(this);
        view.findViewById(2131296692).setOnClickListener(this);

        view.findViewById(2131297230).setOnClickListener(this);
        view.findViewById(2131297658).setOnClickListener(this);
        view.findViewById(2131297655).setOnClickListener(this);

        view.findViewById(2131296817).setOnClickListener(this);
        view.findViewById(2131296814).setOnClickListener(this);

        view.findViewById(2131297422).setOnClickListener(this);
        view.findViewById(2131297586).setOnClickListener(this);
        view.findViewById(2131296750).setOnClickListener(this);
        view.findViewById(2131297415).setOnClickListener(this);
        view.findViewById(2131296823).setOnClickListener(this);

        view.findViewById(2131296895).setOnClickListener(this);

        view.findViewById(2131297297).setOnClickListener(this);

        view.findViewById(2131296407).setOnClickListener(this);

        // This view gets its own listener instead of going through onClick, and it opens the
        // profile input screen directly.
        view.findViewById(2131297419).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScreenActivity.showProfileInputFragment();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onEventMainThread receives events only while
        // the fragment is started.
        EventBus.getDefault().register(this);
        updateFriendRequestBadge();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Both refreshes run again on every resume, because the picture or the request count may
        // have changed while another screen was shown.
        setProfilePic();
        updateFriendRequestBadge();
    }

    private void setProfilePic() {
        // The locally saved avatar is kept in the app's private files directory under a fixed file
        // name.
        final File file = new File(getContext().getFilesDir(), "LR_Profile.jpg");

        // The local file is used only when it exists and the app flag says a picture was added;
        // otherwise the avatar is fetched from the user's profile URL.
        if (file.exists() && CarmenApp.isProfilePicAdded()){
            Log.d(TAG, "file -> exists");

            // Disk caching is off and the signature is the current time, so each call decodes the
            // file again instead of showing a cached image of an older picture.
            GlideApp.with(this)
                    .load(file)
                    .placeholder(R.drawable.icon_profile_default)
                    .error(R.drawable.icon_profile_default)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(RequestOptions.circleCropTransform()
                            .signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))))
                    .into(profilePicView);
            CarmenApp.saveProfilePicAddedFlag();
        } else{
            Log.d(TAG, "file -> NOT exists");

            // Here the cache signature is the stored app-open count, so the cached image is reused
            // until that count changes. When nothing is stored, the key is "0".
            GlideApp.with(this)
                    .load(CarmenApp.getProfilePicUrl(CarmenApp.loadUsername()))
                    .placeholder(R.drawable.icon_profile_default)
                    .error(R.drawable.icon_profile_default)
                    .signature(new ObjectKey(Integer.toString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("numberAppOpen", 0))))
                    .apply(RequestOptions.circleCropTransform())
                    .into(profilePicView);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

  @Override
  public void onClick(View view) {
    // Every click target that was given this fragment as its listener arrives here and is
    // identified by view id. Ids that are not listed fall to default and do nothing.
    switch (view.getId()){
      case 2131296407:
        // The back action is skipped while the fragment is detached, when getActivity would return
        // null.
        if(isAdded() && getActivity()!= null){
          getActivity().onBackPressed();
        }
        break;
      case 2131296690:
      case 2131296692:
      case 2131296693:
      case 2131297229:
      case 2131297230:
      case 2131297655:
      case 2131297658:
        startScreenActivity.showShopFragment();
        break;
      case 2131296750:
      case 2131297415:
      case 2131297422:
      case 2131297586:
        startScreenActivity.showProfileInputFragment();
        break;
      case 2131296814:
      case 2131296817:
        // "Profile" is the source tag that the dialog forwards with the feedback.
        showRatingDialogView("Profile");
        break;
      case 2131296823:
        startScreenActivity.startAddUserFragmentActivity(true, false);
        break;
      case 2131296889:
      case 2131296895:
        startScreenActivity.showReceivedFriendRequestsFragment();
        break;
      case 2131297097:
        startScreenActivity.startAddUserFragmentActivity(true, false);
        break;
      case 2131297297:
        startScreenActivity.showGroupsAndContactsFragment();
        break;
      case 2131297632:
        Intent settingsIntent = new Intent();
        settingsIntent.setClass(startScreenActivity.getApplicationContext(), SettingsActivity.class);
        startActivity(settingsIntent);
        break;
        default:
    }
  }

  /**
   * Builds a new dialog on every call. The source tag is passed through to sendFeedback.
   * sendEnabled persists across dialogs and is reset only by a send. ratingValue starts at zero
   * with each dialog, like its rating bar.
   */
  public void showRatingDialogView(final String source) {
      Log.d(TAG, "show Rating Dialog");
      feedbackDialog = new Dialog(startScreenActivity);
      feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      feedbackDialog.setContentView(R.layout.rating_view);
      RatingBar ratingBar = feedbackDialog.findViewById(2131296723);
      ratingValue = 0;
      Button closeRatingButton = feedbackDialog.findViewById(2131297454);

      ratingSendButton = feedbackDialog.findViewById(2131297459);
      ratingEditText = feedbackDialog.findViewById(2131297455);

      // SRC_ATOP tints the rating bar's progress drawable, which recolours the filled stars.
      ratingBar.getProgressDrawable().setColorFilter(Color.parseColor("#56C8DA"), PorterDuff.Mode.SRC_ATOP);
      // The button starts in whatever state sendEnabled holds from earlier dialogs.
      ratingSendEnableDisable(sendEnabled);

      ratingEditText.setFocusable(true);
      // The scroller, the vertical scroll bar and the scrolling movement method together let long
      // feedback text scroll inside the field.
      ratingEditText.setScroller(new Scroller(startScreenActivity.getApplicationContext()));
      ratingEditText.setVerticalScrollBarEnabled(true);
      ratingEditText.setMovementMethod(new ScrollingMovementMethod());

      ratingEditText.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

          }

          @Override
          public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

          }

          @Override
          public void afterTextChanged(Editable editable) {
              // After each edit the button follows the text. Non-empty text enables it and empty
              // text disables it, even if a rating was already chosen.
              boolean newSendEnableStatus = validateFields();
              ratingSendEnableDisable(newSendEnableStatus);
          }
      });

      ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
          @Override
          public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
              // Enables the button directly; sendEnabled changes only through validateFields or a
              // send.
              ratingValue = ratingBar.getRating();
              ratingSendEnableDisable(true);

          }
      });

      closeRatingButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              feedbackDialog.dismiss();
          }
      });

      ratingSendButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Without a state manager nothing is sent or tracked, but the dialog still closes
              // and the state below still resets.
              if (startScreenActivity.getmStateManager() != null){
                  String message = ratingEditText.getText().toString();
                  // The rating is rounded to a whole number, so a half-star value of 3.5 is sent
                  // as 4 and 2.4 would be sent as 2.
                  startScreenActivity.getmStateManager().sendFeedback(Math.round(ratingValue), message, source);

                  TalleVexTracker.getInstance().feedbackSubmitted(Math.round(ratingValue));
                  TalleVexLocalytics.getInstance().feedbackSubmitted(String.valueOf(Math.round(ratingValue)));

              } else {
                  Log.d(TAG, "stateManager Null");
              }
              feedbackDialog.dismiss();
              // Resetting here makes the next dialog open with a disabled send button.
              sendEnabled = false;
              ratingValue = 0;
          }
      });
      feedbackDialog.show();
  }

  /**
   * Sets both the look and the enabled state of the send button. ratingSendButton must already
   * have been assigned by showRatingDialogView.
   */
  public void ratingSendEnableDisable(boolean enableSend){
      if (enableSend){
          ratingSendButton.setBackground(startScreenActivity.getApplicationContext().getResources().getDrawable(R.drawable.button_positive_bg));
          ratingSendButton.setTextColor(startScreenActivity.getApplicationContext().getResources().getColor(R.color.tallevex_blue));
      } else{
          ratingSendButton.setBackground(startScreenActivity.getApplicationContext().getResources().getDrawable(R.drawable.rating_button_send_disable));
          ratingSendButton.setTextColor(startScreenActivity.getApplicationContext().getResources().getColor(R.color.grey_e1));
      }
      ratingSendButton.setEnabled(enableSend);
  }

  /**
   * Returns true when the feedback text is non-empty, and stores that result in sendEnabled so the
   * next dialog starts from it.
   */
  private boolean validateFields() {
      String ratingTextNew = ratingEditText.getText().toString();
      boolean shouldEnableSend = ratingTextNew != null && ratingEditText.getText().toString().length() > 0;

      if (shouldEnableSend != sendEnabled){
          sendEnabled = shouldEnableSend;
      }
      return sendEnabled;
  }

  public void updateFriendRequestBadge() {
        // The count is read again through the friend-request helper instead of from a loader
        // cursor, so lifecycle methods can call this method too.
        final int count = LRProviderFriendRequestUtils.getReceivedFriendRequestsCount(getContext());
        // With 3 pending requests the badge reads "3"; with a count of zero or less it is blanked.
        if (count > 0) {
            friendRequestBadge.setText(String.valueOf(count));
            friendRequestBadge.setVisibility(View.VISIBLE);
        } else hideFriendRequestBadge();
    }

    private void hideFriendRequestBadge() {
        friendRequestBadge.setText("");
        // INVISIBLE keeps the badge's space in the layout, so nearby views do not shift when it
        // appears or disappears.
        friendRequestBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Because of its name, EventBus delivers this call on the main thread, so the view can be
     * updated directly. Only the screen-name-setup-success event is handled.
     */
    public void onEventMainThread(ProfileFragmentEvent event) {
        if (event != null)
            switch (event.eventType) {
                case PROFILE_SCREENNAME_SETUP_SUCCESS:
                    screenNameView.setText(CarmenApp.loadScreenname());
                    break;
            }

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        switch (id) {
            case 13:
                // Loader 13 queries the whole user profile table, with no selection and no sort
                // order.
                return new CursorLoader(getActivity(), LRProvider.LRUserProfile.CONTENT_URI, null, null, null, null);

            case 18:
                // Loader 18 selects rows whose status is "pending" and whose type is "received",
                // bound through the selection arguments.
                return new CursorLoader(
                        getContext(),
                        LRProvider.LRUserFriendRequestsContract.CONTENT_URI,
                        null,
                        "status=? and type=?",
                        new String[]{"pending", "received"},
                        null
                );
        }
        // Any other id logs an error and gets no loader.
        Log.e(TAG, "onCreateLoader invalid id");
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Neither case reads the cursor; a finished load only triggers a refresh from app-level
        // values.
        switch (loader.getId()) {
            case 13:
                // The counts use the default locale's digit grouping; for example, 12345 shows as
                // "12,345" in an English locale.
                heartsLifetimeCountText.setText(NumberFormat.getNumberInstance().format(CarmenApp.getUserLifetimeHearts()));
                heartsToSpendCountText.setText(NumberFormat.getNumberInstance().format(CarmenApp.getUserAvailableHearts()));
                break;

            case 18:
                updateFriendRequestBadge();
                break;
        }
    }

    /**
     * No cursor is held, so there is nothing to release when a loader resets.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }
}
