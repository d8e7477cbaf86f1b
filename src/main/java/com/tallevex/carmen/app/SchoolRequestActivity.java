/*
 * School request flow that shows an unlock fragment. When that fragment reports the chosen
 * contacts through selectionEnd, their phone numbers, a pending-unlock flag and the school type
 * are stored in default shared preferences. A good-job fragment then shows for two seconds before
 * the activity routes onward and finishes. It goes to profile input when no username is stored, or
 * to the start screen otherwise.
 */
package com.tallevex.carmen.app;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentTransaction;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.PhoneBookContactData;
import com.tallevex.carmen.ui.GoodJobFragment;
import com.tallevex.carmen.ui.RequestSchoolFragment;
import com.tallevex.carmen.ui.UnlockSchoolRequestFragment;
import com.tallevex.carmen.utils.Log;

import java.util.HashSet;

public class SchoolRequestActivity extends TalleVexBaseActivity implements RequestSchoolFragment.OnSchoolRequestInteractionListener,
                                                                           UnlockSchoolRequestFragment.OnUnlockSchoolRequestListener
{

    private static final String TAG = SchoolRequestActivity.class.getSimpleName();

    /**
     * Read from the school_type_extra intent extra, defaulting to 1 when the extra is absent, and
     * saved with the request.
     */
    private int schoolType;

    /**
     * Runs the delayed routing on the main thread. Its queue is cleared in onDestroy, so the
     * routing does not fire after the activity is destroyed.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_school_request );

        schoolType = getIntent().getIntExtra( "school_type_extra", 1 );
        showUnlockFragment();
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages( null );
        super.onDestroy();
    }

    private void showUnlockFragment()
    {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace( R.id.container, UnlockSchoolRequestFragment.newInstance() );
        fm.commit();
    }

    @SuppressLint( "RestrictedApi" )
    private void showGoodJobFragment()
    {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace( R.id.container, GoodJobFragment.newInstance() );
        fm.commit();
        handler.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                // Turn off the kickoff channels dialog.
                PreferenceManager.getDefaultSharedPreferences( getApplicationContext() )
                                 .edit()
                                 .putBoolean( "showKickoffChannelsDialog", false )
                                 .apply();

                // The kickoff-dialog preference is turned off before this check, so it is written
                // on both branches.
                if ( CarmenApp.loadUsername().isEmpty() )
                {
                    Intent profileInputActivityIntent = new Intent( getApplicationContext(), ProfileInputActivity.class );
                    startActivityForResult( profileInputActivityIntent,
                        106,
                        ActivityOptions.makeCustomAnimation( getApplicationContext(),
                            R.anim.infromright,
                            R.anim.outtoleft )
                                       .toBundle() );
                }
                else
                {
                    Log.d( TAG, "Username check passed username = " + CarmenApp.loadUsername() );

                    Intent startAppIntent = new Intent( getApplicationContext(), StartScreenActivity.class );
                    // NEW_TASK with CLEAR_TASK starts the start screen in a fresh task, clearing
                    // the current one. The launch count is incremented only on this branch.
                    startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivityForResult( startAppIntent,
                        99,
                        ActivityOptions.makeCustomAnimation( getApplicationContext(),
                            R.anim.infromright,
                            R.anim.outtoleft )
                                       .toBundle() );

                    CarmenApp.incrementAppLaunchCount();
                }

                // Finish runs on both branches, so this screen does not stay behind the next
                // screen.
                finish();
            }
        }, 2000 );
    }

    @Override
    public void selectionEnd( HashSet<PhoneBookContactData> selectedContactsData )
    {
        // Collecting into a HashSet drops duplicate numbers; two contacts sharing one number are
        // stored once.
        HashSet<String> phoneNumbers = new HashSet<>();
        for ( PhoneBookContactData data : selectedContactsData )
        {
            phoneNumbers.add( data.getPhoneNumber() );
        }
        //Saving the phone number set
        PreferenceManager.getDefaultSharedPreferences( this )
                         .edit()
                         .putStringSet( "school_request_contact_list", phoneNumbers )
                         .apply();
        //Marking the school request as pending unlock.
        PreferenceManager.getDefaultSharedPreferences( this )
                         .edit()
                         .putBoolean( "school_request_pending_unlock", true )
                         .apply();
        //Saving the school type.
        PreferenceManager.getDefaultSharedPreferences( this )
                         .edit()
                         .putInt( "school_request_type", schoolType )
                         .apply();
        // The three preference writes above are separate asynchronous apply calls. The good-job
        // fragment and the two-second routing start right after them.
        showGoodJobFragment();
    }

    @Override
    public void onAddSchoolDataInput( String schoolName, String year, String clubInfo, String isInternal )
    {

    }
}
