/*
 * Profile setup flow that walks a user through username, screen name and avatar steps in one
 * container. On a fresh start it picks the first missing step from the stored profile data. Steps
 * advance through ProfileInputFragmentActivityEvent posts on the EventBus, which reach
 * onEventMainThread only between onStart and onStop. The screen-name success event leaves for
 * StartScreenActivity and finishes. Granted permission results for the avatar step are passed on
 * to the held avatar fragment.
 */
package com.tallevex.carmen.app;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.events.ProfileInputFragmentActivityEvent;
import com.tallevex.carmen.ui.ProfileAvatarFragment;
import com.tallevex.carmen.ui.ProfileScreenNameFragment;
import com.tallevex.carmen.ui.UsernameInputFragment;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

public class ProfileInputActivity extends TalleVexBaseActivity
{
    private static final String TAG = ProfileInputActivity.class.getSimpleName();
    /**
     * Created in onCreate and swapped for the restored instance after recreation, so forwarded
     * permission results reach the fragment actually on screen.
     */
    private ProfileAvatarFragment profileAvatarFragment;
    private UsernameInputFragment usernameInputFragment;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        Log.d( TAG, "onCreate" );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.profile_input_activity_layout );

        usernameInputFragment = new UsernameInputFragment();
        profileAvatarFragment = ProfileAvatarFragment.newInstance( false, false );

        // After recreation the fragment manager already holds the shown step, so no transaction is
        // made here. If the restored step is not the avatar, the fresh avatar instance is kept for
        // a later SCREEN_NAME_END.
        if ( savedInstanceState != null )
        {
            // The fragment manager restores the step that was shown; keep the restored avatar
            // fragment so that permission results reach it.
            if ( getSupportFragmentManager().findFragmentById( R.id.content_frame ) instanceof ProfileAvatarFragment )
            {
                profileAvatarFragment = (ProfileAvatarFragment) getSupportFragmentManager().findFragmentById( R.id.content_frame );
            }
        }
        else if ( CarmenApp.loadUsername().isEmpty() )
        {
            showUsernameInputFragment();
        }
        else if ( CarmenApp.loadScreenname().isEmpty() )
        {
            showScreenNameInputFragment();
        }
        else if ( !CarmenApp.isProfilePicAdded() )
        {
            showProfileInputFragment();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back navigation is disabled on this screen.
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events posted while stopped are
        // not delivered to this activity.
        EventBus.getDefault().register( this );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister( this );
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onActivityResult( final int requestCode, final int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        Log.d( TAG, "onActivityResult" );
    }

    private void showUsernameInputFragment()
    {
        final FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace( R.id.content_frame, usernameInputFragment );
        fm.commit();
    }

    private void showProfileInputFragment()
    {
        final FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace( R.id.content_frame, profileAvatarFragment );
        fm.commit();
    }

    private void showScreenNameInputFragment()
    {
        final FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace( R.id.content_frame, ProfileScreenNameFragment.newInstance() );
        fm.commit();
    }

    /**
     * The greenrobot EventBus delivers to methods named onEventMainThread on the main thread, so
     * the fragment transactions and activity launch here run on the UI thread.
     */
    public void onEventMainThread( final ProfileInputFragmentActivityEvent event )
    {
        if ( event != null )
        {
            switch ( event.eventType )
            {
                case PROFILE_USERNAME_SETUP_SUCCESS:
                    // A new screen-name fragment instance is created on each call, replacing
                    // whatever step is in the container.
                    showScreenNameInputFragment();
                    break;

                case PROFILE_SCREENNAME_SETUP_SUCCESS:
                    Log.d( TAG, "profile input activity is done returning back to phone number activity" );

                    // Screen-name success ends the flow: the start screen opens with a slide
                    // animation, the launch count is bumped and this activity finishes.
                    final Intent returnIntent = new Intent( getApplicationContext(), StartScreenActivity.class );
                    startActivity( returnIntent,
                        ActivityOptions.makeCustomAnimation( getApplicationContext(),
                            R.anim.infromright,
                            R.anim.outtoleft )
                            .toBundle()
                           );

                    CarmenApp.incrementAppLaunchCount();

                    finish();
                    break;

                case SCREEN_NAME_END:
                    Log.d( TAG, "SCREEN_NAME_END" );
                    showProfileInputFragment();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( final int requestCode,
        @NonNull final String permissions[],
        @NonNull final int[] grantResults )
    {
        // Only granted results are forwarded. A denial or an empty result array is dropped after
        // logging, so the avatar fragment never sees it. Code 104 is forwarded under the same rule
        // as the camera code.
        switch ( requestCode )
        {
            case MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION:
            {
                Log.d( TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION" );

                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    Log.d( TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION Granted" );

                    if ( null != profileAvatarFragment )
                    {
                        profileAvatarFragment.onRequestPermissionsResult( requestCode, permissions, grantResults );
                    }
                }

                break;
            }

            case 104:
            {
                Log.d( TAG, "REQUEST_CODE_EXTERNAL_MEMORY_ACCESS_PERMISSION" );

                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    Log.d( TAG, "REQUEST_CODE_EXTERNAL_MEMORY_ACCESS_PERMISSION Granted" );

                    if ( null != profileAvatarFragment )
                    {
                        profileAvatarFragment.onRequestPermissionsResult( requestCode, permissions, grantResults );
                    }
                }

                break;
            }
        }
    }
}
