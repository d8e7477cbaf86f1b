/*
 * Runtime-permission screen that asks for camera, contacts and microphone access one row at a time
 * and restyles each row with the outcome. A tap on a row sets that row's tapped flag and fires a
 * system request with a row-specific request code. onRequestPermissionsResult uses the same code
 * to pick which text and marker views to restyle. Once all three flags are set, the continue
 * control replaces the skip control. Skip, continue and back all end in
 * finishActivityWithResultCode, so the caller receives RESULT_OK in every case and must check the
 * permissions itself if it needs them.
 */
package com.tallevex.carmen.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class PermissionsActivity extends TalleVexBaseActivity implements View.OnClickListener
{
    public static final String DIALOG_EXPLANATION_CAMERA = "camera";
    public static final String DIALOG_EXPLANATION_MICROPHONE = "microphone";
    public static final String DIALOG_EXPLANATION_EXTERNAL_STORAGE = "external_storage";
    public static final String DIALOG_EXPLANATION_SEND_SMS = "send_sms";
    public static final String DIALOG_EXPLANATION_READ_CONTACTS = "read_contacts";
    private static final String TAG = PermissionsActivity.class.getSimpleName();

    /**
     * Each permission has a tappable text view and a separate marker view. This class only ever
     * makes the marker visible, doing so when that permission's result arrives, to show a granted
     * or denied marker.
     */
    private TypefacedTextView cameraText;
    private TypefacedTextView microphoneText;
    private TypefacedTextView contactsText;
    private TypefacedTextView continueText;
    private TextView skipText;
    private TextView cameraImage;
    private TextView microphoneImage;
    private TextView contactsImage;

    /**
     * Each flag is set on the tap, before the request result is known, so a denied or dismissed
     * request still counts toward revealing the continue control.
     */
    private boolean cameraTapped;
    private boolean microphoneTapped;
    private boolean contactsTapped;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.permissions_layout );

        if ( permissionsTapped() )
        {
            finishActivityWithResultCode();
        }

        cameraTapped = false;
        microphoneTapped = false;
        contactsTapped = false;

        skipText = ( TextView ) findViewById( R.id.skipTextView );
        continueText = ( TypefacedTextView ) findViewById( R.id.continueTextView );
        cameraText = ( TypefacedTextView ) findViewById( R.id.cameraTextView );
        microphoneText = ( TypefacedTextView ) findViewById( R.id.microphoneTextView );
        contactsText = ( TypefacedTextView ) findViewById( R.id.contactsTextView );

        cameraImage = ( TextView ) findViewById( R.id.cameraImageTextView );
        microphoneImage = ( TextView ) findViewById( R.id.microphoneImageTextView );
        contactsImage = ( TextView ) findViewById( R.id.contactsImageTextView );

        // The continue control gets no listener here. It is wired only in
        // onRequestPermissionsResult after all three rows were tapped, so taps on it do nothing
        // before that.
        skipText.setOnClickListener( this );
        cameraText.setOnClickListener( this );
        microphoneText.setOnClickListener( this );
        contactsText.setOnClickListener( this );
    }

    @Override
    public void onBackPressed()
    {
        // Back behaves like skip: the activity finishes with RESULT_OK instead of the default
        // cancelled result.
        finishActivityWithResultCode();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onClick( View view )
    {
        switch ( view.getId() )
        {
            // Continue and skip share one exit. Continue reaches this switch only once its
            // listener has been set after all three rows were tapped.
            case R.id.continueTextView:
            case R.id.skipTextView:
                finishActivityWithResultCode();
                break;

            case R.id.cameraTextView:
                // A row's listener is removed only on grant, so after a denial the row can be
                // tapped again and re-issues its request; the flag simply stays true.
                cameraTapped = true;
                requestCameraPermission();
                break;

            case R.id.contactsTextView:
                contactsTapped = true;
                requestContactsPermission();
                break;

            case R.id.microphoneTextView:
                microphoneTapped = true;
                requestMicrophonePermission();
                break;

            default:
                break;
        }
    }

    @Override
    public Intent getIntent()
    {
        return super.getIntent();
    }

    @Override
    public void setIntent( Intent newIntent )
    {
        super.setIntent( newIntent );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected boolean isActivityVisible()
    {
        return super.isActivityVisible();
    }

    private void requestCameraPermission()
    {
        // Camera and microphone reuse MomentActivity's request-code constants, and
        // onRequestPermissionsResult matches on those same constants to find the row.
        ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.CAMERA },
            MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION );
    }

    private void requestContactsPermission()
    {
        // The literal 102 must equal the case label in onRequestPermissionsResult, or the contacts
        // row is never restyled.
        ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.READ_CONTACTS },
            102 );
    }

    private void requestMicrophonePermission()
    {
        ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.RECORD_AUDIO },
            MomentActivity.REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION );
    }

    /**
     * Each case restyles one row from its result. On grant, the text view switches to the enabled
     * label, the accepted background and white text, and loses its click listener; the marker
     * shows the accepted style. On denial, only the marker changes, to an X on the plain
     * permission background, leaving the row tappable. Codes not listed skip the restyling and go
     * straight to the final check.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
        @NonNull String permissions[],
        @NonNull int[] grantResults )
    {
        switch ( requestCode )
        {
            case 102:
            {
                Log.d( TAG, "REQUEST_CODE_READ_CONTACTS_PERMISSION" );

                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    Log.d( TAG, "REQUEST_CODE_READ_CONTACTS_PERMISSION Granted" );

                    // Update original button to show the enabled text.
                    contactsText.setText( getString( R.string.contact_permission_enabled_text ) );

                    // Set the accepted background.
                    contactsText.setBackground( ContextCompat.getDrawable( this, R.drawable.permissions_accepted_bg ) );

                    // Set it's color to white.
                    contactsText.setTextColor( ContextCompat.getColor( this, R.color.white ) );

                    // Remove the click listener.
                    contactsText.setOnClickListener( null );

                    // Set the right margin.
                    final ViewGroup.MarginLayoutParams mlp =
                        ( ViewGroup.MarginLayoutParams ) contactsText.getLayoutParams();

                    // The right margin is set to 150 pixels in both outcomes, directly on the
                    // layout params object the view returns.
                    mlp.rightMargin = 150;

                    // The marker is a TextView, so the granted marker is a text glyph, centred and
                    // coloured white on the accepted icon background.
                    contactsImage.setText( "\u2713" );

                    contactsImage.setGravity( Gravity.CENTER );

                    contactsImage.setTextColor( ContextCompat.getColor( this, R.color.white ) );

                    contactsImage.setBackground( ContextCompat.getDrawable( this,
                        R.drawable.permission_accepted_icon_bg ) );

                    contactsImage.setVisibility( View.VISIBLE );
                }
                else
                {
                    // A denial or a cancelled request (empty grantResults) lands here. The row's
                    // text view keeps its listener and original look, so the user can tap and
                    // request again.
                    final ViewGroup.MarginLayoutParams focusMlp =
                        ( ViewGroup.MarginLayoutParams ) contactsText.getLayoutParams();

                    focusMlp.rightMargin = 150;

                    contactsImage.setText( "X" );
                    contactsImage.setTextColor( ContextCompat.getColor( this, R.color.twitter_blue ) );
                    contactsImage.setGravity( Gravity.CENTER );

                    contactsImage.setBackground( ContextCompat.getDrawable( this, R.drawable.permissions_bg ) );

                    contactsImage.setVisibility( View.VISIBLE );
                }
                break;
            }

            // Same restyling as the contacts case, applied to the camera row views and the camera
            // enabled label.
            case MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION:
            {
                Log.d( TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION" );

                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    Log.d( TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION Granted" );

                    // Update original button to show the enabled text.
                    cameraText.setText( getString( R.string.cam_permission_enabled_text ) );

                    // Set the accepted background.
                    cameraText.setBackground( ContextCompat.getDrawable( this, R.drawable.permissions_accepted_bg ) );

                    // Set it's color to white.
                    cameraText.setTextColor( ContextCompat.getColor( this, R.color.white ) );

                    // Remove the click listener.
                    cameraText.setOnClickListener( null );

                    // Set the right margin.
                    final ViewGroup.MarginLayoutParams mlp =
                        ( ViewGroup.MarginLayoutParams ) cameraText.getLayoutParams();

                    mlp.rightMargin = 150;

                    cameraImage.setText( "\u2713" );

                    cameraImage.setGravity( Gravity.CENTER );

                    cameraImage.setTextColor( ContextCompat.getColor( this, R.color.white ) );

                    cameraImage.setBackground( ContextCompat.getDrawable( this,
                        R.drawable.permission_accepted_icon_bg ) );

                    cameraImage.setVisibility( View.VISIBLE );
                }
                else
                {
                    final ViewGroup.MarginLayoutParams focusMlp =
                        ( ViewGroup.MarginLayoutParams ) cameraText.getLayoutParams();

                    focusMlp.rightMargin = 150;

                    cameraImage.setText( "X" );
                    cameraImage.setTextColor( ContextCompat.getColor( this, R.color.twitter_blue ) );
                    cameraImage.setGravity( Gravity.CENTER );

                    cameraImage.setBackground( ContextCompat.getDrawable( this, R.drawable.permissions_bg ) );

                    cameraImage.setVisibility( View.VISIBLE );
                }

                break;
            }

            // Microphone row, restyled the same way as the other two; unlike them, this case logs
            // nothing.
            case MomentActivity.REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    // Update original button to show the enabled text.
                    microphoneText.setText( getString( R.string.mic_permission_enabled_text ) );

                    // Set the accepted background.
                    microphoneText.setBackground( ContextCompat.getDrawable( this,
                        R.drawable.permissions_accepted_bg ) );

                    // Set it's color to white.
                    microphoneText.setTextColor( ContextCompat.getColor( this, R.color.white ) );

                    // Remove the click listener.
                    microphoneText.setOnClickListener( null );

                    // Set the right margin.
                    final ViewGroup.MarginLayoutParams mlp =
                        ( ViewGroup.MarginLayoutParams ) microphoneText.getLayoutParams();

                    mlp.rightMargin = 150;

                    microphoneImage.setText( "\u2713" );

                    microphoneImage.setGravity( Gravity.CENTER );

                    microphoneImage.setTextColor( ContextCompat.getColor( this, R.color.white ) );

                    microphoneImage.setBackground( ContextCompat.getDrawable( this,
                        R.drawable.permission_accepted_icon_bg ) );

                    microphoneImage.setVisibility( View.VISIBLE );
                }
                else
                {
                    final ViewGroup.MarginLayoutParams focusMlp =
                        ( ViewGroup.MarginLayoutParams ) microphoneText.getLayoutParams();

                    focusMlp.rightMargin = 150;

                    microphoneImage.setText( "X" );
                    microphoneImage.setTextColor( ContextCompat.getColor( this, R.color.twitter_blue ) );
                    microphoneImage.setGravity( Gravity.CENTER );

                    microphoneImage.setBackground( ContextCompat.getDrawable( this, R.drawable.permissions_bg ) );

                    microphoneImage.setVisibility( View.VISIBLE );
                }

                break;
            }
        }

        // Runs after every result, whatever the code or outcome. Example: tap camera (deny),
        // contacts (grant), microphone (deny); the microphone result arrives with all three flags
        // true and continue appears.
        if ( permissionsTapped() )
        {
            // Continue is enabled while skip is hidden and detached in the same step, so only one
            // of the two on-screen exit controls is live from here on.
            continueText.setOnClickListener( this );
            continueText.setVisibility( View.VISIBLE );
            skipText.setVisibility( View.INVISIBLE );
            skipText.setOnClickListener( null );
        }
    }

    /**
     * True only once all three rows have been tapped at least once, regardless of whether anything
     * was granted.
     */
    private boolean permissionsTapped()
    {
        return cameraTapped && microphoneTapped && contactsTapped;
    }

    private void finishActivityWithResultCode()
    {
        // The result carries the intent that started this activity back to the caller, with
        // RESULT_OK whether permissions were granted or not.
        setResult( RESULT_OK, getIntent() );
        finish();
    }
}
