/*
 * Lets a user pick a profile avatar and, optionally, a screen name, then hands both to background
 * work and announces completion on the event bus. The avatar comes from one of three sources: an
 * in-fragment camera preview driven by CameraHelper, the system camera app, or the media library.
 * Each result is cropped to a 200 by 200 square, written to the private file LR_Profile.jpg and
 * shown circle-cropped through Glide. The Done and later buttons upload that file with
 * TransferUtility and post PROFILE_SCREENNAME_SETUP_SUCCESS, while a screen name typed in edit
 * mode goes to a ScreennameRegistrationJob whose outcome comes back as a RegistrationEvent. Camera
 * and storage permissions are requested in a chain, with shared preference flags and an
 * explanation dialog deciding between asking the system again and sending the user to app
 * settings.
 */
package com.tallevex.carmen.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.backend.OnPostProcessingMomentPictureListener;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.ProfileFragmentEvent;
import com.tallevex.carmen.events.ProfileInputFragmentActivityEvent;
import com.tallevex.carmen.events.RegistrationEvent;
import com.tallevex.carmen.jobs.ScreennameRegistrationJob;
import com.tallevex.carmen.utils.AWSUtil;
import com.tallevex.carmen.utils.CameraHelper;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * Receives finished in-fragment captures through the OnPostProcessingMomentPictureListener
 * callbacks; only onProfilePictureSaved does any work.
 */
public class ProfileAvatarFragment extends Fragment implements OnPostProcessingMomentPictureListener {
    private static final String TAG = ProfileAvatarFragment.class.getSimpleName();
    /**
     * File name inside the app's private files directory; onViewCreated, the upload handlers and
     * saveProfilePic all build the same path from it, so a picture saved by one is the file the
     * others read.
     */
    public static final String PROFILE_PIC_NAME = "LR_Profile.jpg";

    @BindView(R.id.done_button)
    TextView doneButton;
    @BindView(R.id.skip_screenname_layout)
    TextView doItLaterText;
    @BindView(R.id.screenname_input)
    EditText screenNameInput;
    @BindView(R.id.screenname_input_separator)
    View screenNameInputSeparator;
    /**
     * Clicking this image opens the source chooser through onProfilePicClick.
     */
    @BindView(R.id.profile_pic)
    ImageView profilePicView;
    @BindView(R.id.camera_preview)
    FrameLayout cameraPreview;
    @BindView(R.id.take_picture_button)
    ImageButton takePicture;
    @BindView(R.id.close_take_picture_button)
    ImageButton closePicture;
    @BindView(R.id.switch_camera_button)
    ImageButton switchCamera;
    @BindView(R.id.retake_picture_button)
    ImageButton retakePicture;
    @BindView(R.id.btn_progress_bar)
    ProgressBar sendProgressBar;
    @BindView(R.id.upload_profile_avatar_tv)
    TextView uploadAvatarTv;

    /**
     * Latest processed 200 by 200 avatar from the camera or library; it is recycled in onStop.
     */
    private Bitmap profilePic;
    /**
     * Built-in avatar decoded when no picture has been added yet.
     */
    private Bitmap defaultProfilePic;

    /**
     * Records whether the user chose the camera, so the storage permission result in
     * onRequestPermissionsResult resumes the right flow.
     */
    private boolean isCamera;
    /**
     * Read from the arguments: false routes permission requests through the activity, true through
     * this fragment, which decides whose onRequestPermissionsResult receives the answer.
     */
    private boolean shouldHandlePermissionCallback;
    /**
     * When true, the screen name field is shown and Done registers its text.
     */
    private boolean editScreenName;
    private Camera camera;
    private CameraHelper cameraHelper;
    /**
     * Facing of the camera in use; isCameraAvailable reads this field for rotation and focus, so
     * it must be set before each open.
     */
    private int camFacingId;
    /**
     * Preview size last configured by isCameraAvailable and read by setFrameSize; being static, it
     * outlives this instance and is shared by every instance.
     */
    private static int videoHeight;
    private static int videoWidth;
    /**
     * Screen bounds from getScreenSize: screenWidth holds the long side and screenHeight the short
     * side, so they line up with landscape camera sizes.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Built-in avatars; onViewCreated picks one with a uniform random index from 0 to length minus
     * one.
     */
    private int[] defaultProfilePictureIds = {R.drawable.icon_profile_default, R.drawable.genericusericonorange,
            R.drawable.genericusericonpink, R.drawable.genericusericonyellow};

    /**
     * Obtained in onCreate and used by both upload handlers.
     */
    private TransferUtility transferUtility;

    /**
     * Packs the two flags into the arguments bundle so they survive recreation; onCreate reads
     * them back under the same keys.
     */
    public static ProfileAvatarFragment newInstance(boolean fragmentHasChildFragment, boolean editScreenName) {
        Bundle args = new Bundle();
        args.putBoolean("shouldHandlePermissionCallback", fragmentHasChildFragment);
        args.putBoolean("edit_screen_name", editScreenName);
        ProfileAvatarFragment fragment = new ProfileAvatarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments; with no arguments both flags stay false, so permission results go to
     * the activity and the screen name field is hidden.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transferUtility = AWSUtil.getTransferUtility(getContext());

        if (getArguments() != null) {
            shouldHandlePermissionCallback = getArguments().getBoolean("shouldHandlePermissionCallback");
            editScreenName = getArguments().getBoolean("edit_screen_name");
        }
    }

    /**
     * Binds the views and sets the start state: Done shown, spinner hidden, upload hint shown. In
     * edit mode the screen name field is shown and filled with the saved name and the later link
     * is hidden; otherwise the reverse.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_profile_input, container, false);

        ButterKnife.bind(this, view);

        doneButton.setVisibility(View.VISIBLE);
        sendProgressBar.setVisibility(View.INVISIBLE);
        uploadAvatarTv.setVisibility(View.VISIBLE);
        if (editScreenName) {
            screenNameInput.setVisibility(View.VISIBLE);
            screenNameInputSeparator.setVisibility(View.VISIBLE);
            doItLaterText.setVisibility(View.GONE);
            screenNameInput.setText(CarmenApp.loadScreenname());
        } else {
            screenNameInput.setVisibility(View.GONE);
            screenNameInputSeparator.setVisibility(View.GONE);
            doItLaterText.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Chooses the first avatar from the saved-picture flag and the local file. Flag set and file
     * present: the file is shown with a timestamp signature and no disk cache, so Glide decodes
     * the current file rather than a cached copy. Flag clear: a random default is saved and shown.
     * Flag set but file gone: the picture is loaded by username through setProfilePicture.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        File profilePic = new File(getContext().getFilesDir(), PROFILE_PIC_NAME);
        if (profilePic.exists() && CarmenApp.isProfilePicAdded()) {
            Log.d(TAG, "file -> exists");
            GlideApp.with(this)
                    .load(profilePic)
                    .placeholder(R.drawable.icon_profile_default)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(RequestOptions.circleCropTransform().signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))))
                    .apply(RequestOptions.circleCropTransform())
                    .into(profilePicView);
            CarmenApp.saveProfilePicAddedFlag();
            uploadAvatarTv.setVisibility(View.GONE);
        } else if (!CarmenApp.isProfilePicAdded()) {
            Log.d(TAG, "Set random default");
            int randomNum = new Random().nextInt(defaultProfilePictureIds.length);
            int defaultPic = defaultProfilePictureIds[randomNum];

            defaultProfilePic = BitmapFactory.decodeResource(getResources(), defaultPic);
            // Saving the default means the upload handlers find a file to send even if the user
            // never picks a picture; the flag stays clear until an upload handler sets it.
            saveProfilePic(defaultProfilePic);
            GlideApp.with(this)
                    .load(defaultProfilePic)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(RequestOptions.circleCropTransform().signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))))
                    .apply(RequestOptions.circleCropTransform())
                    .into(profilePicView);
        } else {
            Log.d(TAG, "file -> NOT exists");
            setProfilePicture(profilePicView, CarmenApp.loadUsername());
        }
        // Looks the preview frame up again in the inflated view, which yields the same frame
        // Butter Knife bound.
        cameraPreview = view.findViewById(R.id.camera_preview);
        // Screen sizes must be known before any camera opens, since isCameraAvailable and
        // setFrameSize read them.
        getScreenSize();
    }

    /**
     * Clears the field when its whole text is a single plus sign or space, so a name cannot start
     * with either. Example: typing "+" empties the field, while "a+" is kept, and so is "++"
     * pasted at once because its length is 2.
     */
    @OnTextChanged(R.id.screenname_input)
    public void onTextChanged() {
        if (!screenNameInput.getText().toString().isEmpty() && screenNameInput.getText().toString().length() < 2 &&
                (screenNameInput.getText().toString().startsWith("+") || screenNameInput.getText().toString().startsWith(" "))) {
            screenNameInput.setText("");
        }
    }

    /**
     * Loads the avatar from the URL CarmenApp builds for the username into profilePicView; a null
     * or empty name leaves the view untouched.
     */
    public void setProfilePicture(ImageView imageView, String username) {
        if (username != null && !username.isEmpty()) {
            GlideApp.with(this)
                    .load(CarmenApp.getProfilePicUrl(username))
                    .placeholder(R.drawable.icon_profile_default)
                    .listener(new RequestListener<Drawable>() {
                        // A failed load shows the upload hint; returning false lets Glide still
                        // put the placeholder into the view.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            uploadAvatarTv.setVisibility(View.VISIBLE);
                            return false;
                        }

                        // A successful remote load hides the hint and records that a picture
                        // exists; returning false lets Glide set the image itself.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            uploadAvatarTv.setVisibility(View.GONE);
                            CarmenApp.saveProfilePicAddedFlag();
                            return false;
                        }
                    })
                    .apply(RequestOptions.circleCropTransform())
                    .into(profilePicView);
        }
    }

    /**
     * Called by CameraHelper after an in-fragment capture. The preview is torn down first, then
     * the capture is center-cropped and scaled to 200 by 200, saved and shown. A null result from
     * scaling leaves the current avatar unchanged.
     */
    @Override
    public void onProfilePictureSaved(Bitmap mediaBitmap) {
        hideAllCameraViews();
        profilePic = getScaledBitmap(mediaBitmap);

        if (profilePic != null) {
            saveProfilePic(profilePic);

            GlideApp.with(this)
                    .load(profilePic)
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.icon_profile_default)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            uploadAvatarTv.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            uploadAvatarTv.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(profilePicView);
        }
    }

    @Override
    public void onMomentPictureSaved() {
        //not used
    }

    @Override
    public void onMomentPictureFailed() {
        //not used
    }

    /**
     * Registers for RegistrationEvent delivery while started; onStop unregisters, so results
     * arriving while stopped are not seen here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unregisters from the bus before the superclass call and frees the pixel memory of the last
     * processed avatar.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        if (profilePic != null) {
            profilePic.recycle();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @OnClick(R.id.profile_pic)
    public void onProfilePicClick() {
        selectImage();
    }

    /**
     * Swaps the button row for the spinner, then starts background work. In edit mode a non-empty
     * name is queued for registration and saved locally at once. The avatar file, if present, is
     * uploaded as JPEG and the saved-picture flag is set. TransferUtility runs the upload in the
     * background, so the success event is posted without waiting for it, and it is posted whether
     * or not a file exists.
     */
    @OnClick(R.id.done_button)
    public void onDoneButtonClick() {
        doneButton.setVisibility(View.INVISIBLE);
        doItLaterText.setVisibility(View.INVISIBLE);
        sendProgressBar.setVisibility(View.VISIBLE);
        File profilePicFile = new File(getContext().getFilesDir(), PROFILE_PIC_NAME);
        if (editScreenName) {
            String screenName = screenNameInput.getText().toString();

            // An empty field skips registration; the saved name stays as it was.
            if (!screenName.isEmpty()) {
                CarmenApp.getInstance().getJobManager().addJobInBackground(new ScreennameRegistrationJob(screenName));
                CarmenApp.saveScreenname(screenName);
            }
        }
        if (profilePicFile.exists()) {
            // Object key is the username plus "_profile"; for example user42 gives user42_profile.
            String key = CarmenApp.loadUsername() + "_profile";

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType("image/jpeg");
            transferUtility.upload("example-profile-pics-bucket", key, profilePicFile, metadata);

            CarmenApp.saveProfilePicAddedFlag();
            EventBus.getDefault().post(new ProfileInputFragmentActivityEvent(LREventType.PROFILE_SCREENNAME_SETUP_SUCCESS, null));
        } else {
            EventBus.getDefault().post(new ProfileInputFragmentActivityEvent(LREventType.PROFILE_SCREENNAME_SETUP_SUCCESS, null));
        }
    }

    /**
     * Same upload and success event as Done, without the screen name step and without changing
     * button visibility.
     */
    @OnClick(R.id.skip_screenname_layout)
    public void onDoItLaterClicked() {
        File profilePicFile = new File(getContext().getFilesDir(), PROFILE_PIC_NAME);
        if (profilePicFile.exists()) {
            String key = CarmenApp.loadUsername() + "_profile";

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType("image/jpeg");
            transferUtility.upload("example-profile-pics-bucket", key, profilePicFile, metadata);

            CarmenApp.saveProfilePicAddedFlag();
            EventBus.getDefault().post(new ProfileInputFragmentActivityEvent(LREventType.PROFILE_SCREENNAME_SETUP_SUCCESS, null));
        } else {
            EventBus.getDefault().post(new ProfileInputFragmentActivityEvent(LREventType.PROFILE_SCREENNAME_SETUP_SUCCESS, null));
        }
    }

    /**
     * Offers take photo, choose from library or cancel. The choice is matched by its label text,
     * so the three strings must differ. Taking a photo needs camera and storage permission: camera
     * is asked first, and its result then asks for storage. The library needs storage only.
     */
    private void selectImage() {
        final CharSequence[] items = {getResources().getString(R.string.take_photo), getResources().getString(R.string.choose_from_library),
                getResources().getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.profile_pic_layout_text));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.take_photo))) {
                    // Set before any permission request so the storage result knows which flow to
                    // resume.
                    isCamera = true;

                    if (hasCameraPermission() && hasExternalStoragePermission()) {
                        dispatchTakePictureIntent();
                    } else if (!hasCameraPermission()) {
                        requestCameraPermission();
                    } else if (!hasExternalStoragePermission()) {
                        requestExternalStoragePermission();
                    }

                } else if (items[item].equals(getResources().getString(R.string.choose_from_library))) {

                    isCamera = false;

                    if (hasExternalStoragePermission()) {
                        choosePhotoFromLibraryIntent();
                    } else {
                        requestExternalStoragePermission();
                    }
                } else if (items[item].equals(getResources().getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Three outcomes. When the system says a rationale should be shown, the explanation dialog's
     * OK asks again. Otherwise, on the first call, marked by the doNotAskStoragePermission
     * preference, the system prompt is shown directly. On later calls with no rationale, for
     * example after the user turned further prompts off, the dialog offers app settings instead.
     */
    private void requestExternalStoragePermission() {
        if (canShowPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showDialog("external_storage", false);
        } else {

            // By the time this runs from a dialog or result callback the fragment may be detached;
            // without a context no preference can be read, so nothing happens.
            if (isAdded() && getContext() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();

                boolean isAlreadyAsked = prefs.getBoolean("doNotAskStoragePermission", false);

                if (!isAlreadyAsked) {

                    // Written synchronously before the request, so even if the prompt is dismissed
                    // the next call no longer takes this path.
                    editor.putBoolean("doNotAskStoragePermission", true).commit();

                    // ActivityCompat sends the result to the activity; the fragment's own
                    // requestPermissions sends it to onRequestPermissionsResult here.
                    if (!shouldHandlePermissionCallback) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                104);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                104);

                    }

                } else {
                    showDialog("external_storage", true);
                }
            }
        }
    }

    /**
     * Same three-way logic as requestExternalStoragePermission, keyed by doNotAskCameraPermission
     * and using MomentActivity's camera request code, which onRequestPermissionsResult matches.
     */
    private void requestCameraPermission() {
        if (canShowPermissionRequest(Manifest.permission.CAMERA)) {
            showDialog("camera", false);

        } else {

            if (isAdded() && getContext() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();

                boolean isAlreadyAsked = prefs.getBoolean("doNotAskCameraPermission", false);

                if (!isAlreadyAsked) {

                    editor.putBoolean("doNotAskCameraPermission", true).commit();

                    if (!shouldHandlePermissionCallback) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CAMERA},
                                MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION);
                    }

                } else {
                    showDialog("camera", true);
                }
            }
        }
    }

    /**
     * Continues the chain after a grant; a denial or an empty result, as from a cancelled prompt,
     * stops it silently. Camera granted: the capture starts if storage is already granted, else
     * storage is asked next. Storage granted: the library opens when isCamera is false; otherwise
     * the capture starts or camera is asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION:
                Log.d(TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION");

                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION Granted");

                    // Storage is still needed before the capture can start.
                    if (hasExternalStoragePermission()) {
                        dispatchTakePictureIntent();
                    } else {
                        requestExternalStoragePermission();
                    }
                }
                break;

            // 104 is the request code every storage request in this class uses.
            case 104:
                Log.d(TAG, "REQUEST_CODE_EXTERNAL_MEMORY_ACCESS_PERMISSION");

                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_CODE_EXTERNAL_MEMORY_ACCESS_PERMISSION Granted");
                    if (!isCamera) {
                        choosePhotoFromLibraryIntent();
                    } else {
                        if (hasCameraPermission()) {
                            dispatchTakePictureIntent();
                        } else {
                            requestCameraPermission();
                        }
                    }
                }

            // The storage case has no break and falls into this default, which only breaks.
            default:
                break;
        }
    }

    /**
     * True when the system wants a rationale shown, which follows an earlier denial where further
     * prompts were not turned off.
     */
    @TargetApi(23)
    private boolean canShowPermissionRequest(String permission) {
        return (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission));
    }

    /**
     * Same routing rule as the request methods: the flag decides whether the activity or this
     * fragment gets the result.
     */
    private void requestPermissionNow(String permission, int requestCode) {
        if (!shouldHandlePermissionCallback) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
        } else {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * Explanation dialog for type "camera" or "external_storage"; the message is the same either
     * way, only the buttons differ. It cannot be cancelled by back or an outside touch, so a
     * button must be pressed. With showDoNotCheck false only OK shows and it asks the system
     * again; with true a second button that just closes the dialog also shows, and OK opens app
     * settings.
     */
    private void showDialog(final String type, boolean showDoNotCheck) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.permission_explanation_dialog);
        dialog.setCancelable(false);
        TypefacedTextView textView = dialog.findViewById(R.id.text_description_for_the_popup);
        Button okButton = (TypefacedButton) dialog.findViewById(R.id.btn_ok_popup);
        final Button dontCheck = (TypefacedButton) dialog.findViewById(R.id.allow_explicitly_permission);

        switch (type) {

            case "camera":
                if (showDoNotCheck) {
                    textView.setText(getResources().getString(R.string.permission_to_camera_for_picture));
                    dontCheck.setVisibility(View.VISIBLE);

                } else {
                    textView.setText(getResources().getString(R.string.permission_to_camera_for_picture));
                    dontCheck.setVisibility(View.GONE);
                }
                break;

            case "external_storage":
                if (showDoNotCheck) {
                    textView.setText(getResources().getString(R.string.permission_to_external_storage));
                    dontCheck.setVisibility(View.VISIBLE);

                } else {
                    textView.setText(getResources().getString(R.string.permission_to_external_storage));
                    dontCheck.setVisibility(View.GONE);
                }
                break;
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (type.equalsIgnoreCase("camera")) {
                    dialog.dismiss();

                    // In settings mode, OK opens the app's settings page. Otherwise, it asks the
                    // system for the permission again.
                    if (showDoNotCheck) {
                        launchAppSettingsActivityForPermissions();
                    } else {
                        requestPermissionNow(Manifest.permission.CAMERA, MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION);
                    }

                } else if (type.equalsIgnoreCase("external_storage")) {
                    dialog.dismiss();

                    if (showDoNotCheck) {
                        launchAppSettingsActivityForPermissions();
                    } else {
                        requestPermissionNow(Manifest.permission.WRITE_EXTERNAL_STORAGE, 104);
                    }
                }
            }
        });

        dontCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens this app's system details page, where permissions can be switched on by hand;
     * FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    private void launchAppSettingsActivityForPermissions() {
        Intent intentSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getActivity().getPackageName(), null));
        intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentSettings);
    }

    /**
     * Static helper; the activity must have a focused view, since that view's window token is what
     * the keyboard is hidden from.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Always starts with the front camera. When it opens, a CameraHelper preview is placed in the
     * frame and sized to the preview ratio, and the shutter, close and switch buttons are wired;
     * captures return through onProfilePictureSaved. When it does not, the system camera app is
     * started with request code 1, whose small result image onActivityResult handles; if no app
     * resolves the intent, nothing happens.
     */
    private void dispatchTakePictureIntent() {
        // Set before opening because isCameraAvailable reads the field to pick rotation.
        camFacingId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera = isCameraAvailable(Camera.CameraInfo.CAMERA_FACING_FRONT);

        if (camera != null) {
            cameraHelper = new CameraHelper(getActivity(), camera, false, camFacingId);
            cameraHelper.setOnPostProcessingMomentPictureListener(this);
            cameraPreview.addView(cameraHelper);
            cameraPreview.setVisibility(View.VISIBLE);
            setFrameSize();
            showTakePicLayout();

            closePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideAllCameraViews();
                }
            });

            switchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swapCamera();
                }
            });

            takePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cameraHelper.takePicture();
                }
            });
        } else {
            // No camera could be opened here: fall back to the system camera app
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Hides Done while capturing so the preview controls take its place.
     */
    private void showTakePicLayout() {
        doneButton.setVisibility(View.GONE);
        takePicture.setVisibility(View.VISIBLE);
        closePicture.setVisibility(View.VISIBLE);
        switchCamera.setVisibility(View.VISIBLE);
    }

    /**
     * Restores Done and hides the controls; removing the frame's children takes the CameraHelper
     * preview off screen.
     */
    private void hideAllCameraViews() {
        cameraPreview.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
        takePicture.setVisibility(View.GONE);
        closePicture.setVisibility(View.GONE);
        switchCamera.setVisibility(View.GONE);
        closePicture.setVisibility(View.GONE);
        cameraPreview.removeAllViews();
    }

    /**
     * Releases the current camera and empties the frame before toggling the facing and reopening,
     * so the frame never holds two previews. The field is toggled before the reopen because
     * isCameraAvailable reads it for rotation; any value other than back switches to back.
     */
    private void swapCamera() {
        releaseCameraPreview();

        if (camFacingId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            camFacingId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            camFacingId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        showStartPreviews(camFacingId);
    }

    private void showStartPreviews(int camFacingId) {
        openCameraAndShowPreview(camFacingId);
    }

    /**
     * Opens the camera for the given facing and rebuilds the preview as dispatchTakePictureIntent
     * does, without rewiring the buttons; the shutter listener reads the cameraHelper field, so it
     * uses the new helper. Synchronized with releaseCameraPreview, so an open and a release cannot
     * interleave on this fragment.
     */
    synchronized private void openCameraAndShowPreview(int camFacingId) {
        Log.d(TAG, "openCameraAndShowPreview called!");
        camera = isCameraAvailable(camFacingId);
        if (camera != null) {
            cameraHelper = new CameraHelper(getActivity(), camera, false, camFacingId);
            cameraHelper.setOnPostProcessingMomentPictureListener(this);
            cameraPreview.addView(cameraHelper);
            cameraPreview.setVisibility(View.VISIBLE);
            setFrameSize();
        }
    }

    /**
     * Does nothing when no preview exists; otherwise releases through CameraHelper, drops both
     * references and empties the frame.
     */
    synchronized public void releaseCameraPreview() {
        if (cameraHelper != null) {
            cameraHelper.release();
            cameraHelper = null;
            this.camera = null;
            cameraPreview.removeAllViews();
        }
    }

    /**
     * Set frame size to conform to video aspect ratio
     */
    private void setFrameSize() {
        // Makes the frame cover the screen at the preview ratio, overflowing along one axis.
        // Preview sizes are landscape and the display is turned 90 degrees, so the height comes
        // from videoWidth. Example: screen 1920 by 1080 and video 1280 by 720 give equal cross
        // products of 1382400, so the first branch yields 1920 tall by 1080 wide; video 1280 by
        // 960 fails the test and gives 1920 tall by 1440 wide.
        Log.d(TAG, " Screen size " + screenWidth + "x" + screenHeight + ", navbar height: " + CarmenApp.getNavBarHeight());
        Log.d(TAG, " Video size " + videoWidth + "x" + videoHeight);
        float ratio = (float) videoWidth / (float) videoHeight;
        ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();         //get frame layout params

        if (videoWidth * screenHeight >= videoHeight * screenWidth) {
            lp.height = (int) (screenHeight * ratio);      //Adapt frame height
            lp.width = screenHeight;
        } else {
            lp.height = screenWidth;           //Adapt frame height
            lp.width = (int) (screenWidth / ratio);
        }

        cameraPreview.setLayoutParams(lp);           //set new frame params
    }

    /**
     * Returns an opened, configured camera for the facing, or null when no camera has that facing
     * or when opening or configuring throws. The first matching camera id wins.
     */
    private Camera isCameraAvailable(int camFacingId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera c = null;
        Camera.Size bestSize = null;

        try {
            int cameraId = -1;
            // cameraInfo is reused for each id, and the loop stops at the first match.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == camFacingId) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId < 0) {
                return null;
            }
            c = Camera.open(cameraId); // attempt to get a Camera instance
            Camera.Parameters parameters = c.getParameters();
            Pair<Integer, Integer> cameraOptSize = CarmenApp.loadCameraPreviewOptSize();

            // A preview size saved on an earlier run is reused for a later open when the opened
            // camera supports it. Otherwise the size is computed from the screen and saved.
            if (cameraOptSize.first > 0 && cameraOptSize.second > 0
                    && parameters.getSupportedPreviewSizes().contains(c.new Size(cameraOptSize.first, cameraOptSize.second))) {
                bestSize = c.new Size(cameraOptSize.first, cameraOptSize.second);
            } else {
                bestSize = getBestPreviewSize(screenWidth, screenHeight, parameters);
                CarmenApp.saveCameraPreviewOptSize(bestSize);
            }

            // Preview and picture use the same size, and the static video size records it for
            // setFrameSize. With no usable size the camera keeps its own defaults and the static
            // size stays from the previous open.
            if (bestSize != null) {
                Log.d(TAG, "Configured for width= " + bestSize.width + ", height= " + bestSize.height);
                parameters.setPreviewSize(bestSize.width, bestSize.height);
                parameters.setPictureSize(bestSize.width, bestSize.height);
                videoWidth = bestSize.width;
                videoHeight = bestSize.height;
            }

            // camFacingId here is the instance field, not the parameter
            if (this.camFacingId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                parameters.setFocusMode(getPossibleFocusMode(parameters));
                // Rotation asks for the JPEG to be turned: 90 for the back camera, 270 for the
                // front.
                parameters.setRotation(90);
            } else if (this.camFacingId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters.setRotation(270);
            }

            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);
            c.setParameters(parameters);
            // Turns the preview by 90 degrees, which is why setFrameSize swaps width and height.
            c.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            // Camera is not available (in use or does not exist)
            Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
            // A camera opened before the failure is released so it is not left held.
            if (c != null) {
                c.release();
            }
            return null;
        }

        return c;
    }

    /**
     * Prefers continuous picture focus, falls back to auto focus.
     */
    private static String getPossibleFocusMode(Camera.Parameters params) {
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;

        return Camera.Parameters.FOCUS_MODE_AUTO;
    }

    /**
     * Compares heights against screenHeight, the short side, since preview sizes are landscape.
     * Example with screenHeight 1080 and sizes 1920x1080, 1440x1080 and 1280x720: the exact-height
     * pass keeps 1920x1080. With screenHeight 1000 nothing matches, so the second pass keeps the
     * largest area not taller, 1280x720. Returns null when every size is taller than the screen.
     */
    private static Camera.Size getBestPreviewSize(int screenWidth, int screenHeight, Camera.Parameters parameters) {
        Camera.Size result = null;

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // Widest size whose height matches exactly
        for (Camera.Size size : previewSizes) {
            Log.d(TAG, "getSupportedPreviewSizes: W" + size.width + ", H" + size.height);

            if (size.height == screenHeight) {
                if (result == null || result.width < size.width)
                    result = size;
            }
        }

        if (result != null) return result;

        // Otherwise the largest area that is not taller than the screen
        for (Camera.Size size : previewSizes) {
            if (size.height <= screenHeight) {
                if (result == null ||
                        result.width * result.height < size.width * size.height)
                    result = size;
            }
        }

        return result;
    }

    /**
     * Get screen size
     */
    private void getScreenSize() {
        // getCurrentSizeRange fills the smallest and largest app sizes across rotations; taking x
        // from each gives the short side and the long side. Example: a portrait 1080 by 1920
        // display yields about 1080 and a long side near 1920, less any system bars.
        Point size1 = new Point();
        Point size2 = new Point();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getCurrentSizeRange(size1, size2);

        screenWidth = size2.x;
        screenHeight = size1.x;
    }

    /**
     * Request code 2 marks the library result in onActivityResult.
     */
    private void choosePhotoFromLibraryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), 2);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick changes nothing. Both paths turn the image
     * into a 200 by 200 square, save it and show it, without the load listener that toggles the
     * upload hint.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {

                // The system camera returns a small bitmap in the data extra; with no file path
                // there is no EXIF, so no rotation is applied.
                Bundle extras = data.getExtras();
                Bitmap bitmap = (Bitmap) extras.get("data");
                profilePic = getRotatedAndScaledBitmap(null, bitmap);

                if (profilePic != null) {
                    saveProfilePic(profilePic);

                    GlideApp.with(this)
                            .load(profilePic)
                            .apply(RequestOptions.circleCropTransform())
                            .into(profilePicView);
                }

            } else if (requestCode == 2) {

                // The first decode only reads bounds and returns no bitmap; the second decodes at
                // full size because inSampleSize is 1. If decoding yields null, profilePic is null
                // and nothing is saved.
                String path = getImagePath(data.getData());
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                Bitmap imageBitmap = BitmapFactory.decodeFile(path, bitmapOptions);
                bitmapOptions.inSampleSize = 1;
                bitmapOptions.inJustDecodeBounds = false;
                imageBitmap = BitmapFactory.decodeFile(path, bitmapOptions);
                profilePic = imageBitmap != null ? getRotatedAndScaledBitmap(path, imageBitmap) : null;

                if (profilePic != null) {
                    saveProfilePic(profilePic);

                    GlideApp.with(this)
                            .load(profilePic)
                            .apply(RequestOptions.circleCropTransform())
                            .into(profilePicView);
                }
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the media DATA column; an empty cursor yields
     * null, and a null cursor falls back to the URI's own path. loadInBackground runs the query on
     * the calling thread.
     */
    private String getImagePath(Uri uri) {

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        String imagePath;
        CursorLoader cursorLoader = new CursorLoader(getContext(), uri, filePathColumn, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            imagePath = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
        } else {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * Replaces the private avatar file with a quality-100 JPEG of the bitmap; openFileOutput
     * writes to the same files directory the other methods read. Errors are only logged, so
     * callers go on to display the bitmap even when the file was not written.
     */
    private void saveProfilePic(Bitmap profilePic) {
        try {
            Log.d(TAG, "saveProfilePic()");
            File profilePicFile = new File(getContext().getFilesDir(), PROFILE_PIC_NAME);

            if (profilePicFile.exists()) {
                Log.d(TAG, "file -> exists");
                boolean result = profilePicFile.delete();
                Log.d(TAG, "delete file -> result: " + result);
            } else {
                Log.d(TAG, "file -> NOT exists");
            }
            FileOutputStream out = getContext().openFileOutput(PROFILE_PIC_NAME, Context.MODE_PRIVATE);
            profilePic.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ThumbnailUtils center-crops to the target aspect and scales, so any input becomes 200 by
     * 200.
     */
    private Bitmap getScaledBitmap(Bitmap rotatedBitmap) {
        return ThumbnailUtils.extractThumbnail(rotatedBitmap, 200, 200);
    }

    /**
     * Rotates by the file's EXIF orientation when a path is given, center-crops to a square and
     * scales to 200 by 200 with filtering. The input bitmap is recycled in the finally block, so
     * callers must not use it afterwards. An unreadable EXIF header returns null.
     */
    private Bitmap getRotatedAndScaledBitmap(String path, Bitmap imageBitmap) {
        ExifInterface ei = null;
        Matrix matrix = new Matrix();
        int orientation;
        Bitmap rotatedBitmap = null;
        Bitmap croppedBitmap = null;
        Bitmap scaledBitmap = null;
        try {
            try {
                if (path != null) {
                    ei = new ExifInterface(path);
                }

                if (ei != null) {
                    orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    Log.d(TAG, "orientation = " + orientation);
                    // Flip orientations are mapped to their nearest rotation without mirroring:
                    // vertical flip to 180, transpose to 90 and transverse to minus 90.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            Log.d(TAG, "orientation resolved to 180");
                            matrix.setRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            matrix.setRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            matrix.setRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            Log.d(TAG, "orientation resolved to 90");
                            matrix.setRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            matrix.setRotate(-90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            Log.d(TAG, "orientation resolved to 270");
                            matrix.setRotate(-90);
                            break;
                        default:
                            break;
                    }

                    rotatedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);

                    // Square crop taken from the middle of the longer side. Example: 4000 by 3000
                    // starts at x = 2000 - 1500 = 500 and keeps 3000 by 3000; 3000 by 4000 starts
                    // at y = 500.
                    if (rotatedBitmap.getWidth() >= rotatedBitmap.getHeight()) {
                        croppedBitmap = Bitmap.createBitmap(rotatedBitmap, rotatedBitmap.getWidth() / 2 - rotatedBitmap.getHeight() / 2, 0, rotatedBitmap.getHeight(), rotatedBitmap.getHeight());
                    } else {
                        croppedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, rotatedBitmap.getHeight() / 2 - rotatedBitmap.getWidth() / 2, rotatedBitmap.getWidth(), rotatedBitmap.getWidth());
                    }

                    scaledBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

                    // For a 3000 pixel square both factors are 200/3000, about 0.0667, so the
                    // drawn crop fills the 200 by 200 canvas exactly.
                    float scaleX = 200 / (float) croppedBitmap.getWidth();
                    float scaleY = 200 / (float) croppedBitmap.getHeight();

                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.setScale(scaleX, scaleY, 0, 0);

                    Canvas canvas = new Canvas(scaledBitmap);
                    canvas.setMatrix(scaleMatrix);
                    canvas.drawBitmap(croppedBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                } else {
                    // Without EXIF the matrix is identity, so this branch only crops and scales.
                    rotatedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);

                    if (rotatedBitmap.getWidth() >= rotatedBitmap.getHeight()) {
                        croppedBitmap = Bitmap.createBitmap(rotatedBitmap, rotatedBitmap.getWidth() / 2 - rotatedBitmap.getHeight() / 2, 0, rotatedBitmap.getHeight(), rotatedBitmap.getHeight());
                    } else {
                        croppedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, rotatedBitmap.getHeight() / 2 - rotatedBitmap.getWidth() / 2, rotatedBitmap.getWidth(), rotatedBitmap.getWidth());
                    }

                    scaledBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

                    float scaleX = 200 / (float) croppedBitmap.getWidth();
                    float scaleY = 200 / (float) croppedBitmap.getHeight();

                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.setScale(scaleX, scaleY, 0, 0);

                    Canvas canvas = new Canvas(scaledBitmap);
                    canvas.setMatrix(scaleMatrix);
                    canvas.drawBitmap(croppedBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            // Intermediates are recycled even when an exception ends the method; only scaledBitmap
            // is kept.
            if (croppedBitmap != null) {
                croppedBitmap.recycle();
            }

            if (imageBitmap != null) {
                imageBitmap.recycle();
            }

            if (rotatedBitmap != null) {
                rotatedBitmap.recycle();
            }
        }
        return scaledBitmap;
    }

    /**
     * EventBus calls this on the main thread for each RegistrationEvent posted while registered.
     * Success stores the name carried in the event data and posts the end and success events;
     * failure shows a short toast.
     */
    public void onEventMainThread(RegistrationEvent event) {
        if (event != null)
            switch (event.eventType) {
                case SCREENNAME_REGISTRATION_SUCCESSFUL:
                    CarmenApp.saveScreenname((String) event.data);
                    EventBus.getDefault().post(new ProfileInputFragmentActivityEvent(LREventType.SCREEN_NAME_END, null));
                    EventBus.getDefault().post(new ProfileFragmentEvent(LREventType.PROFILE_SCREENNAME_SETUP_SUCCESS, null));
                    break;

                case SCREENNAME_REGISTRATION_FAILED:
                    Toast.makeText(getContext(), getString(R.string.username_submit_error), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
    }
}
