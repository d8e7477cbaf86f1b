/*
 * Shows a live camera preview with a tag field and a blinking go-live button, runs a three-second
 * countdown, then has CameraHelper take a picture. The countdown starts when the button is
 * pressed, or right after the view is created when the arguments hold a non-empty username or the
 * GAME moment type. CameraHelper reports back through onMomentPictureSaved or
 * onMomentPictureFailed. On success the fragment asks StartScreenActivity to dismiss it and posts
 * a PREPARE_MOMENT event built from the tag and settings; on failure it shows a toast and
 * dismisses itself. The camera opens in onResume and is released in onPause, and EventBus delivery
 * runs from onStart to onStop. The static screen and video sizes are filled in by getScreenSize
 * and isCameraAvailable, then read when choosing a preview size and sizing the preview frame.
 */
package com.tallevex.carmen.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.backend.OnPostProcessingMomentPictureListener;
import com.tallevex.carmen.data.MomentSetupInfo;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenFragmentEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.utils.Camera2helper;
import com.tallevex.carmen.utils.CameraHelper;
import com.tallevex.carmen.utils.ImageUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedEditText;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

/**
 * Acts as its own keyboard-visibility listener, to lift the go-live button above the keyboard, and
 * as CameraHelper's picture-result listener.
 */
public class StartScreenFragment extends Fragment implements KeyboardVisibilityListener, OnPostProcessingMomentPictureListener {

    private static final String TAG = StartScreenFragment.class.getSimpleName();

    // the fragment initialization parameters, e.g. ARG_PAGE
    public static final String ARG_PAGE = "page";

    /**
     * Static, so shared by every instance: screenWidth holds the display's long side and
     * screenHeight its short side, as set by getScreenSize.
     */
    private static int screenWidth;
    /**
     * Static and set to the preview size chosen in isCameraAvailable; setFrameSize reads these
     * values to shape the preview frame.
     */
    private static int videoWidth;
    private static int screenHeight;
    private static int videoHeight;
    /**
     * Static camera id passed to Camera.open; onCreate resets it for each new fragment, and
     * swapCamera toggles it between the front and back facing constants.
     */
    private static int camFacingId;

    private Camera cameraObject;
    private LinearLayout start_view;
    private CameraHelper cameraHelper;
    private Camera2helper camera2helper;
    private FrameLayout cameraPreview;
    private ImageButton cameraFlipButton;
    private ImageButton tagInputCancelBtn;
    private ImageButton snapCancelButton;

    private ImageButton goLiveButton;
    private RelativeLayout tagInputLayout;
    private TypefacedEditText tagInput;
    private RelativeLayout countDownLayout;
    /**
     * Set only after takePicture has been requested; cleared by dismissFragment, onDestroyView and
     * the CLEAR_SNAP_TAKEN_FLAG event.
     */
    private boolean isSnapTaken = false;
    private CountDownTimer countDownTimer;
    private ViewGroup mRootView;
    private StartScreenActivity mActivity;
    /**
     * Forwarded unchanged into MomentSetupInfo when the picture is saved, together with
     * twitterPostSelected and privateInviteSelected.
     */
    private boolean fbPostSelected = false;

    /**
     * Implemented by the host activity, which receives the tag text each time the field holds
     * exactly one character.
     */
    public interface OnGetFromTagInputClickListener {
        void getFromTagInput(String tag);
    }

    private OnGetFromTagInputClickListener tagInputClickListener;

    /**
     * The "username" and "typeOfMoment" keys are read back in onCreate; a non-empty username or
     * the GAME type makes onCreateView hide the tag input and start the countdown at once.
     */
    public static StartScreenFragment create(String username, MomentActivity.TypeOfMoment typeOfMoment) {
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putSerializable("typeOfMoment", typeOfMoment);
        StartScreenFragment fragment = new StartScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            tagInputClickListener = (OnGetFromTagInputClickListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGetFromUserClickListener"); }
    }

    /**
     * Reads the field's text through mRootView, so it must only run after onCreateView has
     * inflated the layout.
     */
    public void getFromTagInput() {
        if (tagInputClickListener != null) {
            EditText tagInput = (EditText) mRootView.findViewById(R.id.tag_input);
            String string = tagInput.getText().toString();
            tagInputClickListener.getFromTagInput(string);
        }
    }

    private boolean twitterPostSelected = false;
    private boolean privateInviteSelected = true;


    private MomentActivity.TypeOfMoment typeOfMoment;
    private String usernameToInvite = "";

    public StartScreenFragment() {
    }

    CoachMarksSingleton coachMarks = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu (true);
        // The host must also be a StartScreenActivity or this cast throws; both mActivity and the
        // click listener refer to the same activity.
        mActivity = (StartScreenActivity) getActivity();

        new ImageUtils();

        // Starts each fragment with no pending cancel, so an earlier stopCountdownTimer call
        // cannot block a fresh countdown.
        cancelGoLive = false;
        if (getArguments() != null) {
            usernameToInvite = getArguments().getString("username");
            typeOfMoment = (MomentActivity.TypeOfMoment)getArguments().getSerializable("typeOfMoment");
        }

        // Overrides any id left in the static field by a previous instance's camera swap.
        camFacingId = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewGroup)inflater.inflate(R.layout.start_view, container, false);

        if(mRootView != null) {

            snapCancelButton = (ImageButton) mRootView.findViewById(R.id.snap_cancel);
            tagInputLayout = (RelativeLayout) mRootView.findViewById(R.id.tag_input_layout);
            cameraFlipButton = (ImageButton) mRootView.findViewById(R.id.camera_flip);
            start_view = (LinearLayout) mRootView.findViewById(R.id.start_view);
            countDownLayout = (RelativeLayout) mRootView.findViewById(R.id.count_down_layout);
            cameraPreview = (FrameLayout) mRootView.findViewById(R.id.l_camera_preview);
            goLiveButton = (ImageButton) mRootView.findViewById(R.id.commit_button);
            tagInput = (TypefacedEditText) mRootView.findViewById(R.id.tag_input);
            tagInputCancelBtn = (ImageButton) mRootView.findViewById(R.id.tag_input_cancel_btn);

            countDownLayout.setVisibility(View.GONE);
            // The automatic path: the tag UI and button are hidden, a GAME moment gets the game_on
            // string as its tag, and the countdown starts before onResume has opened the camera.
            if ((usernameToInvite != null && !usernameToInvite.isEmpty()) || typeOfMoment == MomentActivity.TypeOfMoment.GAME) {
                tagInputLayout.setVisibility(View.GONE);
                goLiveButton.setVisibility(View.GONE);
                if (typeOfMoment == MomentActivity.TypeOfMoment.GAME)
                    tagInput.setText(this.getString(R.string.game_on));
                startCountDownAndGoLive();
            } else {
                tagInputLayout.setVisibility(View.VISIBLE);
                goLiveButton.setVisibility(View.VISIBLE);
            }

            coachMarks = CoachMarksSingleton.getInstance(mRootView.getContext());
        }
        return mRootView;
    }

    /**
     * Set by stopCountdownTimer and consumed, that is reset to false, either by the countdown's
     * onFinish or by onMomentPictureSaved, whichever sees it first.
     */
    private boolean cancelGoLive;

    private void startCountDownAndGoLive() {
        goLiveButton.setVisibility(View.GONE);
        countDownLayout.setVisibility(View.VISIBLE);
        tagInputLayout.setVisibility(View.GONE);

        final TextView countdownText = (TextView) mRootView.findViewById(R.id.countdown_text);
        countdownText.setText("3");
        // Runs for 3000 ms and ticks every 100 ms; each tick shows 1 + millisUntilFinished/1000
        // with integer division, so 2950 ms shows 3, 1999 ms shows 2 and 950 ms shows 1.
        countDownTimer = new CountDownTimer(3000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(String.format(Locale.getDefault(), "%1$d" ,1 + millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {
                // The picture is only requested if no cancel is pending; its result arrives later
                // through onMomentPictureSaved or onMomentPictureFailed.
                if (!cancelGoLive) {
                    countdownText.setText(String.format(Locale.getDefault(), "%1$d" ,1));

                    // A null helper means the camera never opened (or was released), which is
                    // handled the same way as a failed picture.
                    if (cameraHelper != null) {
                        cameraHelper.takePicture();
                        isSnapTaken = true;
                        Log.d("snap", "Snap taken");
                    }
                    else pictureFailed();
                }
                else {
                    // Clears the flag here so the next countdown can go live.
                    cancelGoLive = false;
                    Log.d("snap", "goLive stopped!!!!");
                }
            }
        }.start();
    }

    /**
     * Does nothing if no countdown was ever started; the flag is set before cancel() so any later
     * onFinish or saved-picture callback skips going live.
     */
    public void stopCountdownTimer() {
        if (countDownTimer != null) {
            cancelGoLive = true;
            Log.d("snap", "cancel golive");
            countDownTimer.cancel();
            countDownLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Blinks the go-live button from full to quarter opacity and back, forever, until its
        // click handler clears the animation.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.25f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        goLiveButton.startAnimation(anim);

        cameraFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "CameraFlipBtn onClick called");
                swapCamera();
            }
        });

        // Starts the countdown, stops the blinking and hides the keyboard; the countdown hides
        // this button itself.
        goLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick called");
                startCountDownAndGoLive();
                goLiveButton.clearAnimation();
                mActivity.dismissKeyboard(tagInput);
            }
        });

        snapCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissFragment();
            }
        });

        // Keeps the clear button visible only while the text holds non-whitespace, and hands the
        // tag to the host whenever the length is exactly 1, for example on the first typed
        // character or after deleting down to one.
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!s.toString().trim().isEmpty()) {
                    tagInputCancelBtn.setVisibility(View.VISIBLE);
                } else {
                    tagInputCancelBtn.setVisibility(View.GONE);
                }
                if( s.length() == 1){
                    getFromTagInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tagInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(! hasFocus) {
                    Log.d(TAG, "onFocusChange: " + hasFocus);
                    mActivity.dismissKeyboard(tagInput);
                } else {
                    Log.d(TAG, "onFocusChange: " + hasFocus);
                    mActivity.showKeyboard(tagInput);
                }
            }
        });

        // Clearing the text fires the TextWatcher above, which then hides this cancel button
        // because the text is empty.
        tagInputCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTag();
            }
        });

        // Same condition as the manual path in onCreateView: only then is the tag field focused
        // and the keyboard shown.
        if ((usernameToInvite == null || usernameToInvite.isEmpty()) && typeOfMoment != MomentActivity.TypeOfMoment.GAME) {
            tagInput.requestFocus();
            mActivity.showKeyboard(tagInput);
        }
    }

    public void showCoachMarks() {
        // Stops any coach marks currently showing (NO_ID) before showing them again in red.
        if ((coachMarks != null) && coachMarks.canShowCoachMarks()) {
            coachMarks.stopShowingCoachMarks(CoachMarksSingleton.NO_ID);
            coachMarks.showCoachMarks(mRootView, mRootView.getId(),
                    true, R.color.red, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.d(TAG, "setUserVisibleHint() called");
        }
    }

    /**
     * Called by EventBus on the main thread, and only between register in onStart and unregister
     * in onStop; a null event is ignored.
     */
    public void onEventMainThread(StartScreenFragmentEvent event) {
        if (event != null) {
            switch (event.eventType) {
                case DISABLE_ALL_VIEWS:
                    disableAllViews();
                    break;

                case ENABLE_ALL_VIEWS:
                    enableAllViews();
                    break;

                case CLEAR_SNAP_TAKEN_FLAG:
                    clearSnapTakenFlag();
                    break;

                case CLEAR_TAG:
                    clearTag();
                    break;

                case TWITTER_LOGIN_RESULT:
                    Object data = event.data;
                    if (data != null) {
                        if(data instanceof Boolean) {
                        }
                    }
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen size has to be known before onResume opens the camera, since
        // isCameraAvailable and setFrameSize both read it.
        getScreenSize();
        // Measures the decor view's visible frame on each global layout of the root view, and
        // calls back into onKeyboardVisibilityChanged.
        setKeyboardVisibilityListener(mActivity.getWindow().getDecorView(), mRootView, this);
    }

    public void openCameraPreview(boolean force) {
        // Opens a camera only when none is held, unless force is true; onResume always forces,
        // after onPause has released the previous one.
        if (cameraHelper == null || cameraObject == null || force)
            openCameraAndShowPreview(camFacingId);
    }

    private void swapCamera() {
        // The current camera is released and its preview view removed before the other facing is
        // opened, so only one preview view sits in the frame.
        releaseCameraPreview();

        if (camFacingId == Camera.CameraInfo.CAMERA_FACING_FRONT)
            camFacingId = Camera.CameraInfo.CAMERA_FACING_BACK;
        else
            camFacingId = Camera.CameraInfo.CAMERA_FACING_FRONT;

        showStartPreviews(camFacingId);
    }

    /**
     * Synchronized on the fragment like openCameraAndShowPreview; nulling both fields makes
     * openCameraPreview(false) open a camera again.
     */
    public synchronized void releaseCameraPreview() {
        if (cameraHelper != null) {
            cameraHelper.release();
            cameraHelper = null;
            cameraObject = null;
            cameraPreview.removeAllViews();
        }
    }

    public synchronized void releaseCamera2preview() {
        // The helper's background thread is stopped before release, then the preview views are
        // removed and the field is nulled.
        if (camera2helper != null) {
            camera2helper.stopBackgroundThread();
            camera2helper.release();
            camera2helper = null;
            cameraPreview.removeAllViews();
        }
    }
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Views are enabled here only when the state manager reports the server ready; otherwise
        // they keep their current clickable state.
        if ((mActivity != null) && (mActivity.getmStateManager() != null)) {
            if (mActivity.getmStateManager().isServerReady())
                enableAllViews();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera on every resume because onPause always releases it.
        openCameraPreview(true);

        TalleVexLocalytics.getInstance().trackFlow("[Start]MainScreen");

        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // Releasing the camera here frees it while the fragment is not in the foreground, and
        // onResume opens it again.
        releaseCameraPreview();
        CoachMarksSingleton coachMarks = CoachMarksSingleton.getInstance(getContext());
        coachMarks.stopShowingCoachMarks(R.id.coachmarks_goLive);

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Unregistering here pairs with register in onStart, so events are no longer delivered
        // once the fragment stops.
        EventBus.getDefault().unregister(this);

        CoachMarksSingleton coachMarks = CoachMarksSingleton.getInstance(getContext());
        coachMarks.stopShowingCoachMarks(R.id.coachmarks_goLive);
        super.onStop();
    }
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Empties the tag and clears the snap flag so a recreated view starts from a blank state.
        clearTag();
        isSnapTaken = false;

        super.onDestroyView();
    }

    /**
     * Returns the trimmed tag, or an empty string when the view has not been created.
     */
    public String getMomentTag() {
        String tag = "";
        if(tagInput != null) {
            String input = tagInput.getText().toString();
            tag = input.trim();
        }
        return tag;
    }

    public boolean isSnapTaken() {
        return isSnapTaken;
    }

    public void clearSnapTakenFlag () {
        isSnapTaken = false;
    }

    /**
     * Requires onCreateView to have run, since tagInput is used without a null check.
     */
    public void clearTag() {
        tagInput.setText("");
    }

    private synchronized void openCameraAndShowPreview(int camId) {
        Log.d(TAG, "openCameraAndShowPreview called!");
        // Yields null if the camera cannot be opened; then no preview is added and the frame keeps
        // its size, but coach marks are still shown.
        cameraObject = isCameraAvailable(camId);
        if (cameraObject != null) {
            // The helper is added to the preview frame as a child view; setFrameSize then uses the
            // video size that isCameraAvailable just stored.
            cameraHelper = new CameraHelper(getActivity(), cameraObject, true, camId);
            cameraHelper.setOnPostProcessingMomentPictureListener(this);
            cameraPreview.addView(cameraHelper);
            cameraPreview.setVisibility(View.VISIBLE);

            setFrameSize();
        }

        CoachMarksSingleton coachMarks = CoachMarksSingleton.getInstance(getContext());
        coachMarks.showCoachMarks(mRootView, mRootView.getId(), false, R.color.fadedred, false);
    }


    // ********** Static Camera utilities **********
    private static Camera isCameraAvailable(int camId) {
        // Opens the camera with the given id and sets preview size, picture size, focus, JPEG
        // rotation and display orientation. As a side effect it stores the chosen size in the
        // static video fields. On any RuntimeException it releases a partly opened camera and
        // returns null.
        Camera cameraObj = null;
        Camera.CameraInfo info = new Camera.CameraInfo();

        try {
            cameraObj = Camera.open(camId);

            Camera.Parameters parameters = cameraObj.getParameters();

            Camera.Size optSize;

            Pair<Integer, Integer> pair = CarmenApp.loadCameraPreviewOptSize();
            // A size cached by an earlier open is reused when the camera being opened supports it;
            // otherwise the best size for this camera is chosen.
            if (pair.first > 0 && pair.second > 0) {
                // Builds a Size from the cached values so contains() can match it against the
                // supported list by width and height.
                optSize = cameraObj.new Size(pair.first, pair.second);
                if (!parameters.getSupportedPreviewSizes().contains(optSize))
                    optSize = getBestPreviewSize(screenWidth, screenHeight, parameters);
            } else {
                optSize = getBestPreviewSize(screenWidth, screenHeight, parameters);
                // save best size
                CarmenApp.saveCameraPreviewOptSize(optSize);
            }
            // Null when no supported size fits within screenHeight; the preview size is then left
            // at the camera default and the video fields keep older values.
            if (optSize != null){
                Log.d(TAG, "Configured for width= " + optSize.width + ", height= " + optSize.height);
                parameters.setPreviewSize(optSize.width, optSize.height);
                // The picture size follows the preview size only when the camera supports those
                // same dimensions; otherwise the default picture size is kept.
                if (parameters.getSupportedPictureSizes().contains(optSize))
                    parameters.setPictureSize(optSize.width, optSize.height);
                videoWidth = optSize.width;
                videoHeight = optSize.height;
            }
            // JPEG rotation is 90 for the back camera and 270 for the front; this branches on the
            // static camFacingId, which equals camId on every call path here.
            if (camFacingId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                parameters.setFocusMode(getPossibleFocusMode(parameters));
                parameters.setRotation(90);
            }
            else if (camFacingId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters.setRotation(270);
            }

            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);
            cameraObj.setParameters(parameters);
            // Rotates the preview by 90 degrees so the camera's landscape frames display in
            // portrait.
            cameraObj.setDisplayOrientation(90);

        } catch (RuntimeException re) {
            Log.e(TAG, "Camera failed to open: " + re.getLocalizedMessage());
            if (cameraObj != null)
                cameraObj.release();
            return null;
        }
        return cameraObj;
    }

    /**
     * Continuous-picture focus is chosen when listed, otherwise auto focus is used.
     */
    private static String getPossibleFocusMode(Camera.Parameters params) {
        String mode;
        List<String> modes = params.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else {
            mode = Camera.Parameters.FOCUS_MODE_AUTO;
        }

        return mode;
    }

    /**
     * First pass keeps sizes whose height equals screenHeight and picks the widest: with
     * screenHeight 1080 and sizes 1920x1080, 1440x1080 and 1280x720, it returns 1920x1080.
     */
    private static Camera.Size getBestPreviewSize(int screenWidth, int screenHeight, Camera.Parameters parameters) {

        Camera.Size bestSize = null;
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        for (Camera.Size currentSize : sizeList) {
            Log.d(TAG, "getSupportedPreviewSizes: W" + currentSize.width + ", H"+ currentSize.height);

            if ((currentSize.height == screenHeight)
                    && ((bestSize == null) || (bestSize.width < currentSize.width)))
                bestSize = currentSize;
        }

        if (bestSize != null) {
            return bestSize;
        }

        // Second pass picks the largest area with height at most screenHeight: with screenHeight
        // 1000, 1280x720 wins over 800x600. It returns null when every size is taller.
        for (Camera.Size currentSize : sizeList) {
            if ((currentSize.height <= screenHeight)
                    && ((bestSize == null) || (bestSize.width * bestSize.height < currentSize.width * currentSize.height))) {
                bestSize = currentSize;
            }
        }

        return bestSize;
    }

    /**
     * getCurrentSizeRange reports the smallest and largest widths over all orientations, so
     * outLargest.x is the long side and outSmallest.x the short side, matching the landscape sizes
     * cameras list.
     */
    private void getScreenSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();

        Point outSmallest = new Point();
        Point outLargest = new Point();
        display.getCurrentSizeRange(outSmallest, outLargest);
        screenWidth = outLargest.x;
        screenHeight = outSmallest.x;
    }

    private void setFrameSize() {
        // Camera preview frame should be adjusted to the video
        // capture resolution here, depending on the screen resolution
        Log.d(TAG, " Screen size " + screenWidth + "x" + screenHeight + ", navbar height: " + CarmenApp.getNavBarHeight());
        Log.d(TAG, " Video size " + videoWidth + "x" + videoHeight);
        float videoProportion = (float) videoWidth / (float) videoHeight;

        ViewGroup.LayoutParams imageParams = cameraPreview.getLayoutParams();
        // Compares aspect ratios by cross-multiplying. With screen 1920x1080 and video 1920x1080
        // the test holds, giving width 1080 and height 1080*1.78≈1920. With video 1440x1080 it
        // fails (1555200 < 2073600), giving height 1920 and width 1920/1.33≈1440.
        if (videoWidth * screenHeight >= videoHeight * screenWidth) {
            imageParams.height = (int) (screenHeight * videoProportion);
            imageParams.width = screenHeight;

        } else {
            imageParams.height = screenWidth;
            imageParams.width = (int) (screenWidth / videoProportion);
        }

        cameraPreview.setLayoutParams(imageParams);
    }

    private void mainScreenOn() {
        Log.d(TAG, "mainScreenOn called!");
        start_view.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the chosen camera, then makes the start view visible.
     */
    private void showStartPreviews(int camId) {
        openCameraAndShowPreview(camId);
        mainScreenOn();
    }


    /********************** GUI functions ************************/
    /*************************************************************/
    public void disableAllViews() {
        // Does nothing unless every view has been bound in onCreateView; it is driven by the
        // DISABLE_ALL_VIEWS event.
        if (tagInput != null && goLiveButton != null && snapCancelButton != null && cameraFlipButton != null){
            tagInput.setFocusableInTouchMode(false);
            tagInput.setClickable(false);
            cameraFlipButton.setClickable(false);
            goLiveButton.setClickable(false);
            snapCancelButton.setClickable(false);
        }
    }

    public void enableAllViews() {
        // Same guard as disableAllViews; called from onStart and by the ENABLE_ALL_VIEWS event.
        if (tagInput != null && goLiveButton != null && snapCancelButton != null && cameraFlipButton != null){
            tagInput.setFocusableInTouchMode(true);
            tagInput.setClickable(true);
            cameraFlipButton.setClickable(true);
            goLiveButton.setClickable(true);
            snapCancelButton.setClickable(true);
        }
    }

    /**
     * Replaces the button's layout params entirely, so the button's parent must be a
     * RelativeLayout. A keyboard of 800 px gives a bottom margin of 790, which keeps the button
     * centered above the keyboard.
     */
    private void removeBtnMargin(int keyboardHeight) {
        if(goLiveButton != null) {
            // remove margin, keyboard covers it
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = keyboardHeight - 10;
            layoutParams.bottomMargin = margin;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            goLiveButton.setLayoutParams(layoutParams);
        }
    }

    private void restoreBtnMargin() {
        if(goLiveButton != null) {
            // restore
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The button is put back at a 30 px bottom margin once the keyboard closes.
            layoutParams.bottomMargin = 30;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            goLiveButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Treats the largest visible-frame bottom seen so far as the keyboard-closed height, and
     * reacts only when the bottom differs from the previous layout. Example: the first layout
     * reports 1920 and only records it as the maximum; a drop to 1100 reports opened with 820; a
     * return to 1920 reports closed.
     */
    public static void setKeyboardVisibilityListener(final View windowView, final View rootView, final KeyboardVisibilityListener keyboardVisibilityListener) {

        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // Per-listener state, kept separately by each call of this method.
            private int mMaxHeight = 0;
            private int mPreviousHeight = 0;
            private Rect r = new Rect();

            @Override
            public void onGlobalLayout() {

                windowView.getWindowVisibleDisplayFrame(r);
                int currentHeight = r.bottom;

                if (currentHeight != mPreviousHeight) {

                    if (mMaxHeight > currentHeight) {
                        keyboardVisibilityListener.onKeyboardVisibilityChanged(true, mMaxHeight - currentHeight);
                    } else if (mMaxHeight == currentHeight) {
                        keyboardVisibilityListener.onKeyboardVisibilityChanged(false, 0);
                    } else {
                        // A taller frame only raises the recorded maximum, without a callback.
                        mMaxHeight = currentHeight;
                    }

                    mPreviousHeight = currentHeight;
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean opened, int bottomMargin) {
        if (opened) {
            Log.d(TAG,"### keyboard Visible");

            removeBtnMargin(bottomMargin);
        } else {
            Log.d(TAG,"### keyboard InVisible");

            restoreBtnMargin();
        }
    }

    /**
     * Safe to call before the view exists, since it does nothing while tagInput is null.
     */
    public void requestFocusForTag() {
        if (tagInput != null) {
            tagInput.requestFocus();
            mActivity.showKeyboard(tagInput);
        }
    }

    @Override
    public void onMomentPictureSaved() {

        // If the countdown was cancelled after the picture was requested, the flag is consumed
        // here and the fragment stays on screen.
        if (!cancelGoLive) {
            if(getActivity() != null && getActivity() instanceof  StartScreenActivity) {
                ((StartScreenActivity)getActivity()).dismissStartScreenFragment();
                ((StartScreenActivity)getActivity()).showStartingMomentView();
                // The tag is sent untrimmed, unlike getMomentTag, together with the share settings
                // and the invite target.
                EventBus.getDefault().post(new StateManagerEvent(LREventType.PREPARE_MOMENT,
                        new MomentSetupInfo(tagInput.getText().toString(),
                                fbPostSelected, twitterPostSelected,
                                privateInviteSelected, usernameToInvite, typeOfMoment)));
            }
        } else {
            cancelGoLive = false;
        }
    }

    @Override
    public void onMomentPictureFailed() {
        pictureFailed();
    }

    private void pictureFailed() {
        // Runs only while attached, because getString and getContext need a host; a detached
        // fragment skips the toast and the dismissal.
        if (isAdded()) {
            Toast.makeText(getContext(), getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
            dismissFragment();
        }
    }

    private void dismissFragment() {
        // Resets the snap flag and the camera helper before the activity removes the fragment.
        isSnapTaken = false;
        if (cameraHelper != null)
            cameraHelper.reset();
        ((StartScreenActivity)getActivity()).dismissStartScreenFragment();
    }

    @Override
    public void onProfilePictureSaved(Bitmap profilePicBitmap) {
        // not used here
    }
}
