/*
 * Shows a screen for adding users with four icon-only tabs: phonebook, app contacts, Facebook and
 * invite. They are hosted in a FragmentTabHost that creates each tab's fragment from its class. An
 * intent extra can open the Facebook tab directly, and the same extra is handed to that tab's
 * fragment as an argument. Switching tabs recolours a divider view to match the tab, the back
 * button closes the screen with RESULT_OK, and a granted contacts permission is forwarded to the
 * phonebook fragment.
 */
package com.tallevex.carmen.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TabHost;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallevex.carmen.R;
import com.tallevex.carmen.ui.FaceBookAddUserTabFragment;
import com.tallevex.carmen.ui.InviteAddUserTabFragment;
import com.tallevex.carmen.ui.TalleVexAddUserTabFragment;
import com.tallevex.carmen.ui.PhonebookAddUserTabFragment;
import com.tallevex.carmen.utils.Log;

public class AddUserFragmentActivity extends TalleVexBaseActivity {
    private static final String TAG = AddUserFragmentActivity.class.getSimpleName();

    @BindView(R.id.back_button)
    ImageButton backButton;
    @BindView(R.id.verticalDivider)
    View verticalDivider;

    /**
     * The tags given to these specs in onCreate (tab_pb, tab_lr, tab_fb and tab_in) are what the
     * tab-change listener and the fragment lookup match on.
     */
    private FragmentTabHost tabHost;
    private TabHost.TabSpec tabPb;
    private TabHost.TabSpec tabLr;
    private TabHost.TabSpec tabFb;
    private TabHost.TabSpec tabIn;

    /**
     * These instances are used only for their classes in addTab; the tab host builds its own
     * fragments from those classes, so these objects are never the ones on screen.
     */
    PhonebookAddUserTabFragment phonebookAddUserTabFragment;
    TalleVexAddUserTabFragment talleVexAddUserTabFragment;
    FaceBookAddUserTabFragment faceBookAddUserTabFragment;
    InviteAddUserTabFragment inviteAddUserTabFragment;

    public AddUserFragmentActivity() {
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        setContentView(R.layout.fragment_add_user);

        tabHost = findViewById(android.R.id.tabhost);
        // setup must run before any addTab; tabcontent is the container the host places each tab's
        // fragment in.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        tabPb = tabHost.newTabSpec("tab_pb");
        tabLr = tabHost.newTabSpec("tab_lr");
        tabFb = tabHost.newTabSpec("tab_fb");
        tabIn = tabHost.newTabSpec("tab_in");

        tabPb.setIndicator("", getResources().getDrawable(R.drawable.icon_tab_phonebook));
        tabLr.setIndicator("", getResources().getDrawable(R.drawable.icon_tab_liveringers));
        tabFb.setIndicator("", getResources().getDrawable(R.drawable.icon_tab_facebook));
        tabIn.setIndicator("", getResources().getDrawable(R.drawable.icon_tab_share));

        phonebookAddUserTabFragment = PhonebookAddUserTabFragment.create();
        talleVexAddUserTabFragment = TalleVexAddUserTabFragment.create();
        faceBookAddUserTabFragment = FaceBookAddUserTabFragment.create();
        inviteAddUserTabFragment = InviteAddUserTabFragment.newInstance();

        Bundle dataBundle = new Bundle();
        // Defaults to false when the extra is missing; the bundle reaches only the Facebook tab's
        // fragment, as its arguments.
        dataBundle.putBoolean("isFromFbConnectButton", getIntent().getBooleanExtra("isFromFbConnectButton", false));

        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_friends_divider);
        // The adding order fixes the tab indices 0 to 3 that initTabsAppearance relies on.
        tabHost.addTab(tabPb, phonebookAddUserTabFragment.getClass(), null);
        tabHost.addTab(tabLr, talleVexAddUserTabFragment.getClass(), null);
        tabHost.addTab(tabFb, faceBookAddUserTabFragment.getClass(), dataBundle);
        tabHost.addTab(tabIn, inviteAddUserTabFragment.getClass(), null);

        ButterKnife.bind(this);

        // The base onCreate runs only after the layout, tabs and bindings are in place.
        super.onCreate(savedInstanceState);

        // The Facebook tab is selected before the change listener below is attached, so the
        // divider keeps its layout colour for this first switch.
        if(getIntent().getBooleanExtra("isFromFbConnectButton", false)){
            tabHost.setCurrentTabByTag("tab_fb");
        }

        initTabsAppearance();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // An unknown tag falls back to white.
                switch (tabId) {
                    case "tab_pb":
                        verticalDivider.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.sepia));
                        break;
                    case "tab_lr":
                        verticalDivider.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.greenBlue));
                        break;
                    case "tab_fb":
                        verticalDivider.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.denimBlue));
                        break;
                    case "tab_in":
                        verticalDivider.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.salmon));
                        break;
                    default:
                        verticalDivider.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        break;
                }
            }
        });

    }

    private void initTabsAppearance() {
        // Child indices follow the addTab order: 0 phonebook, 1 app contacts, 2 Facebook, 3
        // invite.
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_friends_phonebook_bg);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_friends_liveringers_bg);
        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.tab_friends_facebook_bg);
        tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.tab_friends_invite_bg);
    }


    @OnClick(R.id.back_button)
    public void onBackButtonClicked() {
        Log.d(TAG, "Back Clicked");

        hideSoftKeyboard();
        // The incoming intent is returned unchanged as the result data.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request code 102, logged as the contacts permission request, is handled; other
        // results are ignored.
        if (requestCode == 102) {

            Log.d(TAG, "REQUEST_CODE_READ_CONTACTS_PERMISSION");
            // Check if contacts permission was granted
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // FragmentTabHost tags each tab's fragment with the tab's tag. If the phonebook
                // tab has never been shown, the lookup returns null, the instanceof check fails
                // and nothing is forwarded. An empty grantResults, as on a cancelled request,
                // counts as a denial.
                Fragment shownPhonebookFragment = getSupportFragmentManager().findFragmentByTag("tab_pb");
                if (shownPhonebookFragment instanceof PhonebookAddUserTabFragment)
                    ((PhonebookAddUserTabFragment) shownPhonebookFragment).permissionRequestResult();
            }

        }
    }
}
