package com.tallevex.carmen.app;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.JoinersAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter;
import com.tallevex.carmen.data.BenefitsData;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.jobs.InviteFriendsRequestJob;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.Log;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import java.util.ArrayList;
import java.util.Collections;

public class MomentActivity extends TalleVexBaseActivity implements InviteFragment.OnInviteDialogInteraction,
	LoaderManager.LoaderCallbacks<Cursor>,
	ShopHeartsAdapter.OnShopHeartsAdapterInteraction,
	GameEventListener,
	EmojiKeyboardGridFragment.OnEmojiconClickedListener,
	EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
	EmojiKeyboardFragment.OnEmojiconSendClickedListener,
	KeyEvent.Callback,
	EmojiKeyboardFragment.OnEmojiShowKeyboardListener,
	SoundsAdapter.OnSoundsAdapterInteractionListener,
	DefaultHardwareBackBtnHandler,
	GamesAdapter.GamesAdapterInteraction,
	LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

	private static final String TAG = MomentActivity.class.getSimpleName();

	/**
	 * How the moment was opened. It decides the invite flags and the game button state.
	 */
	public enum TypeOfMoment {
		NORMAL,
		DIRECT_INVITE,
		GAME,
		GAME_IN_PROGRESS,
		GAME_IN_PROGRESS_WAITING_FOR_USERS,
	}

    private enum SelectedBottomBarItem {
        INVITE
        , SOUNDS
        , GAMES
    }

	private ImageView flipCameraBg;

	private JoinersAdapter joinersAdapter;
	private ImageView inviteImg;
	private ImageView gameImg;
	private OpenTokSession mSession = null;
	private boolean showInviteFriendsAgain = false;
	/**
	 * Toggle state for the bottom-bar panels. Each flag is set by its select method and cleared by
	 * its deselect method.
	 */
	private boolean soundListShown = false;
	private boolean gameListShown = false;
	private boolean inviteListShown = false;

	private TypeOfMoment typeOfMoment;

	private EmojiconEditText chatInputEditText = null;
	private ImageView soundImg;
	private TextView multiButton;
	private Group soundsLayout;
    private View soundImgBg;
    private View gameImgBg;
    private View inviteImgBg;
	private FrameLayout inviteFrameLayout;

	private boolean isLive = false;
	private boolean canPlaySounds;
	private boolean canRequestGame;
	private BenefitsData benefitsData;
	private BenefitsData myBenefitsData;
	private String friendInvitedFromGoLive;

	/**
	 * Marks the user as live even when the button view has not been bound yet.
	 */
	private void hideLiveButton() {
		isLive = true;
		if(multiButton != null) {
			multiButton.setVisibility(View.INVISIBLE);
		}
	}

    private void setMomentViewForHost()  {
        flipCameraBg.setVisibility(View.VISIBLE);
        // Host-only flag. The participant view never sets it.
        showInviteFriendsAgain = true;

        if (isHost()) {
            if (benefitsData != null && benefitsData.hasBenefits()) {
                Log.d(TAG, "moment has benefits! -> " + benefitsData);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The benefit popup fires 2000 ms after the view is set up. It is skipped
                        // if the activity is no longer visible by then.
                        if (isActivityVisible()) {
                            showHeartsExtraPercentageBenefit();
                        }
                    }
                }, 2000);
            } else {
                Log.d(TAG, "moment does NOT has benefits :(");
            }
        }

        RecyclerView joiners = findViewById(R.id.joiners);
        joiners.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        joinersAdapter = new JoinersAdapter();
        joiners.setAdapter(joinersAdapter);
    }

	private void setMomentViewForParticipant()  {
		// Participants start on a "start moment" button that asks the host to join. Sounds and
		// games are allowed from the start.
		multiButton.setText(getString(R.string.start_moment));
        multiButton.setTextColor(Color.WHITE);
		multiButton.setVisibility(View.VISIBLE);
        multiButton.setBackground(ContextCompat.getDrawable(this, R.drawable.live_bg));
		flipCameraBg.setVisibility(View.GONE);

		multiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkAndRequestPermissions()) {
				    return;
                }

                // The blocked check comes first, so a blocked user sees the blocked message even
                // when the moment is also full.
                if (!mSession.isBlocked()) {
					if (!mSession.isMomentFull()) {
						requestGoLive();
					} else {
						showToastMessage(getResources().getString(R.string.moment_full_text));
					}
				} else {
					showToastMessage(getResources().getString(R.string.blocked_mesg_text));
				}
			}
		});

		bottomBarEnableInvite();
		canPlaySounds = true;
        canRequestGame = true;

		animateBlinkGoLiveButton();

		RecyclerView joiners = findViewById(R.id.joiners);
		joiners.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
	    joinersAdapter = new JoinersAdapter();
		joiners.setAdapter(joinersAdapter);
	}

    /**
     * Returns false at once if either permission is missing, so the caller aborts. The request is
     * posted after 500 ms and asks for one permission per call, camera first. The user must tap
     * again to be asked for the microphone.
     */
    private boolean checkAndRequestPermissions() {
        if (!hasMicrophonePermission() || !hasCameraPermission()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Permissions are checked again when the runnable runs, not when it was
                    // posted, in case one was granted within the 500 ms.
                    if (!hasCameraPermission()) {
                        checkAndRequestCameraPermission();
                    } else if (!hasMicrophonePermission()) {
                        checkAndRequestMicrophonePermission();
                    }
                }
            }, 500);
            return false;
        }

        return true;
    }

	/**
	 * Only sends the request. Nothing changes locally until the host answers.
	 */
	private void requestGoLive() {
		mSession.sendJoinRequestSignal();
	}

	/**
	 * Pro hosts get the contact list. Other hosts get the game list with no close button, and
	 * invite, chat and games are dimmed, so picking a game is the only way forward. The sounds
	 * panel is closed in both cases.
	 */
	private void showStartGameIfHost(boolean isHost) {
		Log.d(TAG, "showStartGameIfHost -> isHost -> " + isHost);
		if(isHost) {
            Log.d("showStartGameIfHost() : Is ProUser:", ""+CarmenApp.isProUser());
		    if(CarmenApp.isProUser()) {
                showContactListDialog(false, false, true);
                bottomBarDisableInvite();
            } else {
                showGameList(false);
                bottomBarDisableInvite();
                bottomBarDisableChat();
                bottomBarDisableGames();
            }

            bottomBarDeselectSounds();
        }
	}

	/**
	 * One-shot check: a DIRECT_INVITE moment is switched to NORMAL here, so only the first call
	 * returns true and later calls return false.
	 */
	public boolean wasStartedFromGoLiveWithFriend() {
    	if (typeOfMoment == TypeOfMoment.DIRECT_INVITE) {
    		setTypeOfMoment(TypeOfMoment.NORMAL);
    		return true;
		}

    	return false;
	}

	public void setTypeOfMoment(TypeOfMoment typeOfMoment) {
        Log.d(TAG, "setTypeOfMoment -> " + typeOfMoment);
        this.typeOfMoment = typeOfMoment;
		// Only NORMAL resets the game button image. Other types leave it as it is.
		if (typeOfMoment == TypeOfMoment.NORMAL) {
			setGameButtonStartImage();
		}
	}

	public TypeOfMoment getTypeOfMoment() {
        Log.d(TAG, "getTypeOfMoment -> " + typeOfMoment);
		return typeOfMoment;
	}

	/**
	 * GAME_IN_PROGRESS_WAITING_FOR_USERS does not count as a game here, so invites sent in that
	 * state are flagged as non-game.
	 */
	public boolean isGame() {
        return typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS;
	}

	public String getUsernameInvitedFromGoLive() {
		return this.friendInvitedFromGoLive;
	}

	public long getPublishSessionTimeStamp() {
		return mSession.getPublishStartTimeStamp();
	}

	/**
	 * A null username is ignored. Otherwise exactly one invite is queued, and the signal and
	 * counter both report a count of 1.
	 */
	public void inviteFriendToMoment(String username, boolean share) {
        if (username == null) return;

        CarmenApp.getInstance().getJobManager().addJobInBackground(
               new InviteFriendsRequestJob(
                       mSession.getSessionId(),
                       new ArrayList<>(Collections.singletonList(username)),
                       isGame(),
                       share)
        );

        sendInvitedFriendsSignal("1");
        invitesSent(false, 1, false);
    }

	public void startMoment(TypeOfMoment typeOfMoment, String friendInvitedFromGoLive) {
		if (mSession.isHost()) {
			setMomentViewForHost();
            // Set the type before the invite job is built, so the job's isGame() reads the new
            // type rather than the previous one.
            setTypeOfMoment(typeOfMoment);
			// friendInvitedFromGoLive must not be null for a DIRECT_INVITE moment, because
			// isEmpty() is called on it. An empty name skips the invite job and the signal.
			if (typeOfMoment == TypeOfMoment.DIRECT_INVITE && !friendInvitedFromGoLive.isEmpty()) {
				this.friendInvitedFromGoLive = friendInvitedFromGoLive;

                CarmenApp.getInstance().getJobManager().addJobInBackground(
                        new InviteFriendsRequestJob(
                                mSession.getSessionId(),
                                new ArrayList<>(Collections.singletonList(friendInvitedFromGoLive)),
                                isGame(),
                                false)
                );

                sendInvitedFriendsSignal("1");
                invitesSent(false, 1, false);
            }

			mSession.publishStream(this, false);
			mSession.startLikeCountBroadcastTimer();
		} else {
			setMomentViewForParticipant();
		}

		// If I am live, school benefits take precedence over my own.
		if(isHost()) {
			if(benefitsData != null && benefitsData.hasBenefits()) {
				Log.d(TAG, "[BENEFITS] School has fx benefits -> " + benefitsData.toString());
				CarmenApp.setBenefitsSoundList(benefitsData.getBenefits().getSoundEffects());
				// Returning here skips the host's own benefits entirely. They are only used when
				// the school has none.
				return;
			}
		}

		// Participants always reach this point, because the school benefits above are only applied
		// when this user is the host.
		if(myBenefitsData != null && myBenefitsData.hasBenefits()) {
			Log.d(TAG, "[BENEFITS] I have my own fx benefits -> " + myBenefitsData.toString());
			CarmenApp.setBenefitsSoundList(myBenefitsData.getBenefits().getSoundEffects());
		} else {
			Log.d(TAG, "[BENEFITS] No fx benefits from school or own");
			CarmenApp.clearBenefitsSoundList();
		}
	}

    private void toggleSelectedBottomBar(SelectedBottomBarItem item) {
        // GAMES and INVITE close the other two panels before toggling. SOUNDS toggles on its own
        // and leaves an open invite or games panel as it is.
        switch (item) {
            case GAMES:
                bottomBarDeselectSounds();
                bottomBarDeselectInvite();
                if(!gameListShown) {
                    bottomBarSelectGames();
                } else {
                    bottomBarDeselectGames();
                }
                break;

            case SOUNDS:
                if(!soundListShown) {
                    bottomBarSelectSounds();
                } else {
                    bottomBarDeselectSounds();
                }
                break;

            case INVITE:
                bottomBarDeselectGames();
                bottomBarDeselectSounds();
                if(!inviteListShown) {
                    bottomBarSelectInvite();
                } else {
                    bottomBarDeselectInvite();
                }
                break;
        }
    }

    private void bottomBarDisableInvite() {
		inviteImg.setAlpha(0.4f);
        inviteImgBg.setAlpha(0.4f);
	}

    private void bottomBarDisableGames() {
        gameImg.setAlpha(0.4f);
        gameImgBg.setAlpha(0.4f);
        // Removing the listener makes taps do nothing until bottomBarEnableGames installs a new
        // one.
        gameImgBg.setOnClickListener(null);
    }

	private void bottomBarDisableChat() {
		chatInputEditText.setAlpha(0.4f);
		chatInputEditText.setEnabled(false);
	}

	private void bottomBarEnableChat() {
		chatInputEditText.setAlpha(1f);
		chatInputEditText.setEnabled(true);
	}

	private void bottomBarEnableInvite() {
		inviteImg.setAlpha(1f);
        inviteImgBg.setAlpha(1f);

        inviteImgBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectedBottomBar(SelectedBottomBarItem.INVITE);
            }
        });
	}

    private void bottomBarEnableGames() {
        gameImg.setAlpha(1f);
        gameImgBg.setAlpha(1f);

        gameImgBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectedBottomBar(SelectedBottomBarItem.GAMES);
            }
        });
    }

	private void bottomBarSelectSounds() {
		soundListShown = true;
        soundImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_selected_item_bg));
        // setClipToOutline and setElevation need API 21. The icon is raised one unit above its
        // background so it draws on top of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundImgBg.setClipToOutline(true);
            soundImgBg.setElevation(6);
            soundImg.setElevation(7);
        }

        soundImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_soundeffects_green));
        soundsLayout.setVisibility(View.VISIBLE);
	}

    private void bottomBarSelectGames() {
        gameListShown = true;
        gameImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gameImgBg.setClipToOutline(true);
            gameImgBg.setElevation(6);
            gameImg.setElevation(7);
        }

        gameImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_games_green));
        showGameList(true);
    }

	private void bottomBarSelectInvite() {
		inviteListShown = true;
        inviteImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inviteImgBg.setClipToOutline(true);
            inviteImgBg.setElevation(6);
            inviteImg.setElevation(7);
        }

        inviteImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_addfriends_selected));
		showContactListDialog(false, true, false);
	}

	private void bottomBarDeselectSounds() {
		soundListShown = false;
        soundImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_not_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundImgBg.setElevation(0);
        }

        soundImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_soundeffects_white));
		soundsLayout.setVisibility(View.GONE);
	}

    private void bottomBarDeselectGames() {
        gameListShown = false;
        gameImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_not_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gameImgBg.setElevation(0);
        }

        gameImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_games_white));
        hideGameList();
    }

	private void bottomBarDeselectInvite() {
		inviteListShown = false;
        inviteImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_not_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inviteImgBg.setElevation(0);
        }

        inviteImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_addfriends));
        removeInviteFragment();
    }

    // Show the select games dialog.
    private void showGameList(boolean showReal) {
        Group selectGamesLayout = findViewById(R.id.game_select_layout);
        TextView gamelistTv = findViewById(R.id.gamelist_title);
        RecyclerView gameList = findViewById(R.id.game_list);
        ImageView closeGameList = findViewById(R.id.close_gamelist);

        // A new adapter is built on every call, so each opening starts from a fresh list.
        GamesAdapter adapter = new GamesAdapter(this);
        adapter.setHasStableIds(true);
        gameList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        gameList.setAdapter(adapter);
        gameList.setHasFixedSize(true);

        selectGamesLayout.setVisibility(View.VISIBLE);
        gamelistTv.setVisibility(View.VISIBLE);
        gameList.setVisibility(View.VISIBLE);
        // Only the bottom-bar path (showReal true) gets a close button that deselects games. The
        // forced host path hides it, so the list cannot be dismissed there.
        if(showReal) {
            closeGameList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomBarDeselectGames();
                }
            });
            closeGameList.setVisibility(View.VISIBLE);
        } else {
            closeGameList.setVisibility(View.GONE);
        }
    }

    private void hideGameList() {
        findViewById(R.id.game_select_layout).setVisibility(View.GONE);
        findViewById(R.id.close_gamelist).setVisibility(View.GONE);
    }

	private void showInviteFragment(InviteFragment fragment, boolean isOfflinePlaymate) {
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag must match the one looked up in removeInviteFragment, or the fragment would
        // never be removed.
        ft.add(R.id.active_moment_layout, fragment, "invite_fragment");
    	ft.commit();

		inviteFrameLayout.setVisibility(View.VISIBLE);
	}

    /**
     * Used when the invite panel is deselected. It hides the frame and drops the tagged fragment.
     */
    private void removeInviteFragment() {
        // The frame is hidden even when no fragment with the tag exists.
        inviteFrameLayout.setVisibility(View.GONE);
        Fragment inviteFragment = getSupportFragmentManager().findFragmentByTag("invite_fragment");
        if (inviteFragment != null) {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.remove(inviteFragment);
        	ft.commit();
        }
    }
}
