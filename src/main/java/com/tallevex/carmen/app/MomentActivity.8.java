package com.tallevex.carmen.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.animations.ConfettiAnimation;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.iap.ShopUtils;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.iap.utils.IabResult;
import com.tallevex.carmen.iap.utils.Purchase;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.jobs.BuyHeartsJob;
import com.tallevex.carmen.jobs.UnlockSoundJob;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.StringUtils;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Moment view activity.
 */
public class MomentActivity extends TalleVexBaseActivity
        implements
        InviteFragment.OnInviteDialogInteraction,
        LoaderManager.LoaderCallbacks<Cursor>,
        ShopHeartsAdapter.OnShopHeartsAdapterInteraction,
        GameEventListener,
        EmojiKeyboardGridFragment.OnEmojiconClickedListener,
        EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
        EmojiKeyboardFragment.OnEmojiconSendClickedListener,
        EmojiKeyboardFragment.OnEmojiShowKeyboardListener,
        KeyEvent.Callback,
        SoundsAdapter.OnSoundsAdapterInteractionListener,
        DefaultHardwareBackBtnHandler,
        GamesAdapter.GamesAdapterInteraction,
        LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

    private static final String TAG = MomentActivity.class.getSimpleName();

    private OpenTokSession mSession = null;

    // Moment Views
    private ConstraintLayout momentViewLayout = null;
    private View waitForFriendsView;

    // Purchase Hearts
    private static IabHelper mHelper;
    private double mHeartsCount = -1;
    private ArrayList<SkuDetails> skuHeartsDetailsList;
    private ShopHeartsAdapter shopHeartsAdapter;
    private TypefacedTextView shopHeartsToSpendCountText;
    private View shopView;

    // Purchase Sound
    private View unlockItemView;
    private TextView unlockItemName;
    private ImageView unlockItemImage;
    private TextView unlockItemBuyButton;
    private TextView unlockItemDescription;
    private TextView unlockItemAvailableHearts;
    private ProgressBar unlockItemProgressBar;
    private RelativeLayout unlockItemButtonLayout;

    // Invite contacts view
    private View inviteContactsView;

    // Invite dialog
    private boolean showInviteFriendsAgain = false;

    private TypeOfMoment typeOfMoment;
    private View emptySchoolHintView;

    // Moment hearts calculation
    private int spentHeartsFromCurrentMoment = 0;
    private long userHeartsAvailableOnMomentStart = 0;

    private LRChannelData premiumChannelData = null;
    private SoundAndAnimationData premiumSoundAnimationData = null;

    /**
     * The GAME types decide whether closing the invite dialog without inviting restores the game
     * start button.
     */
    public enum TypeOfMoment {
        NORMAL,
        DIRECT_INVITE,
        GAME,
        GAME_IN_PROGRESS,
        GAME_IN_PROGRESS_WAITING_FOR_USERS
    }

    /**
     * Update the UI to display a new item to unlock.
     */
    private void showPurchaseItemView(final SoundAndAnimationData data) {
        // This clears any previous overlay state, including premiumSoundAnimationData and the
        // dismiss listener, before the new item is shown.
        removePurchaseItemView(true);
        Log.d(TAG, "showPurchaseItemView -> data: " + data);

        // The child views are looked up only once, on first use, and reused after that.
        if (unlockItemView == null) {
            unlockItemView = findViewById(R.id.unlock_item_view);
            unlockItemName = unlockItemView.findViewById(R.id.item_name);
            unlockItemImage = unlockItemView.findViewById(R.id.item_image);
            unlockItemBuyButton = unlockItemView.findViewById(R.id.item_buy_button);
            unlockItemDescription = unlockItemView.findViewById(R.id.item_description);
            unlockItemProgressBar = unlockItemView.findViewById(R.id.item_progress_bar);
            unlockItemButtonLayout = unlockItemView.findViewById(R.id.item_buy_layout);
        }
        unlockItemAvailableHearts = unlockItemView.findViewById(R.id.available_hearts);

        unlockItemProgressBar.setVisibility(View.INVISIBLE);
        unlockItemBuyButton.setVisibility(View.VISIBLE);
        unlockItemButtonLayout.setVisibility(View.VISIBLE);
        unlockItemDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        unlockItemDescription.setVisibility(View.VISIBLE);
        unlockItemName.setText(StringUtils.uppercaseFirstCharacter(data.getName()));

        unlockItemAvailableHearts.setText(String.format("%s \u2665", CarmenApp.getUserAvailableHearts()));
        // The label says USE when the balance covers the price and BUY otherwise; a tap with too
        // few hearts opens the shop instead.
        if (CarmenApp.getUserAvailableHearts() >= data.getHeartsPrice()) {
            unlockItemBuyButton.setText(
                    String.format(
                            Locale.getDefault(),
                            "%s (%d\u2665)",
                            getString(R.string.use).toUpperCase(),
                            data.getHeartsPrice()));
        } else {
            unlockItemBuyButton.setText(
                    String.format(
                            Locale.getDefault(),
                            "%s (%d\u2665)",
                            getString(R.string.buy).toUpperCase(),
                            data.getHeartsPrice()));
        }
        unlockItemDescription.setText(data.getDescription());

        File file = new File(getFilesDir(), data.getName() + ".png");
        if (file.exists()) {
            GlideApp.with(this)
                    .load(file)
                    .into(unlockItemImage);
            unlockItemImage.setVisibility(View.VISIBLE);
        } else {
            unlockItemImage.setVisibility(View.INVISIBLE);
        }

        unlockItemBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "unlockItemBuyButton tapped");

                // The balance is checked again at tap time because it may have changed since the
                // label was chosen.
                if (CarmenApp.getUserAvailableHearts() >= data.getHeartsPrice()) {
                    // The listener is removed before the token request so a second tap cannot
                    // queue a second UnlockSoundJob.
                    unlockItemBuyButton.setOnClickListener(null);
                    unlockItemBuyButton.setVisibility(View.INVISIBLE);
                    unlockItemProgressBar.setVisibility(View.VISIBLE);

                    FirebaseUser user = CarmenApp.getFirebaseUser();
                    if (user != null) {
                        Task<GetTokenResult> task = user.getIdToken(true);
                        task.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult getTokenResult) {
                                Log.d(TAG, "firebase user token -> onSuccess -> " + getTokenResult.getToken());
                                CarmenApp.getInstance().getJobManager().addJob(
                                        new UnlockSoundJob(
                                                getTokenResult.getToken(),
                                                data,
                                                getMomentAvailableHearts()));
                            }
                        });
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(TAG, "firebase user token -> onFailure -> " + e.getLocalizedMessage());
                                TalleVexLocalytics.getInstance().sendUseHeartsErrorEvent(
                                        data.getName(),
                                        "Firebase token error");
                            }
                        });
                    } else {
                        TalleVexLocalytics.getInstance().sendUseHeartsErrorEvent(
                                data.getName(),
                                "Firebase user is null");
                        removePurchaseItemView(true);
                    }
                } else {
                    removePurchaseItemView(true);
                    showShop(null);
                    // This must come after removePurchaseItemView(), which always clears
                    // premiumSoundAnimationData; in the reverse order the item picked for
                    // unlocking would be lost before the shop opens.
                    premiumSoundAnimationData = data;
                }
            }
        });

        momentViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePurchaseItemView(true);
                momentViewLayout.setOnClickListener(null);
            }
        });

        // Setting even a null listener makes the card clickable, so taps on it are consumed and do
        // not reach the dismiss listener on momentViewLayout.
        unlockItemView.setOnClickListener(null);
        // Restarting the profile loader makes onLoadFinished refresh the hearts shown in this view
        // and in the shop.
        getSupportLoaderManager().restartLoader(16, null, this);
        bottomBarDeselectSounds();
        unlockItemView.setVisibility(View.VISIBLE);
    }

    /**
     * Calculates the number of hearts available right now on this moment.
     */
    public long getMomentAvailableHearts() {
        if (isHost()) {
            // -1 means the hearts count is not known yet, so nothing is reported as available.
            if (mHeartsCount == -1) return 0;
            // For example, 20.0 hearts with 5 spent gives 15. A guest always gets 0 from this
            // method.
            return Math.round(mHeartsCount - (double) spentHeartsFromCurrentMoment);
        } else {
            return 0;
        }
    }

    /**
     * Calculates the used hearts for the current moment.
     */
    public void calculateMomentUsedHearts(int usedHearts) {
        // The user's own hearts are used up before the moment's hearts. For example, with 10 own
        // hearts left and 15 used, 5 go to spentHeartsFromCurrentMoment and the own count drops to
        // 0; a later use of 3 adds all 3 to the moment total.
        if (userHeartsAvailableOnMomentStart < usedHearts) {
            Log.d(TAG, "Hearts from current moment are being used");
            spentHeartsFromCurrentMoment += (usedHearts - userHeartsAvailableOnMomentStart);
            userHeartsAvailableOnMomentStart = 0;
        } else {
            Log.d(TAG, "Hearts from current moment are NOT being used");
            userHeartsAvailableOnMomentStart -= usedHearts;
        }
    }

    private void showItemUnlockedConfirmation(final SoundAndAnimationData data) {
        // The confirmation is shown only while the unlock card is still attached.
        if (unlockItemView != null && unlockItemView.getParent() != null) {
            unlockItemButtonLayout.setVisibility(View.INVISIBLE);
            unlockItemBuyButton.setOnClickListener(null);
            unlockItemName.setText(getString(R.string.item_purchased).toUpperCase());
            unlockItemDescription.setVisibility(View.GONE);

            ConfettiAnimation.startEmittingConfetti(
                    getApplicationContext(),
                    momentViewLayout,
                    unlockItemView,
                    2500L);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the 4.5 s delay, the session is signalled only if the activity is
                    // still visible. The confetti runs for 2.5 s of that time.
                    if (isActivityVisible()) {
                        removePurchaseItemView(true);
                        mSession.sendPlaySoundSignal(data.getName());
                    }
                }
            }, 4500L);
        }
    }

    /**
     * Remove the purchase built-in item view from the UI.
     *
     * @param clearMomentClick whether to clear the default moment view click action
     */
    private void removePurchaseItemView(boolean clearMomentClick) {
        Log.d(TAG, "removePurchaseItemView()");
        if (clearMomentClick) {
            momentViewLayout.setOnClickListener(null);
        }
        if (unlockItemView != null) {
            unlockItemView.setVisibility(View.GONE);
        }
        // The pending premium item is always cleared, even when clearMomentClick is false.
        premiumSoundAnimationData = null;
    }

    /**
     * Remove the shop view from the UI.
     */
    private void removeShopView() {
        if (shopView != null) {
            momentViewLayout.removeView(shopView);
        }
    }

    /**
     * Show the hearts shop.
     */
    @Override
    public void showShop(LRChannelData premiumChannelData) {
        // This is null when the shop is opened from the unlock card.
        this.premiumChannelData = premiumChannelData;

        // The shop view is inflated once and reused. It is inflated without a parent, so its
        // layout params are set here.
        if (shopView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            shopView = inflater.inflate(R.layout.shop_hearts_view, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            shopView.setLayoutParams(layoutParams);
        }
        ImageView closeImage = shopView.findViewById(R.id.close_button);
        shopHeartsToSpendCountText = shopView.findViewById(R.id.my_hearts_count_text);

        RecyclerView hearts_recyclerView = shopView.findViewById(R.id.items_list);
        // A new adapter is built on every call so the list reflects the current
        // skuHeartsDetailsList.
        shopHeartsAdapter = new ShopHeartsAdapter(
                this,
                skuHeartsDetailsList,
                false);
        shopHeartsAdapter.setHasStableIds(true);
        hearts_recyclerView.setAdapter(shopHeartsAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        hearts_recyclerView.setLayoutManager(layoutManager);
        hearts_recyclerView.setNestedScrollingEnabled(true);

        bottomBarDeselectSounds();

        shopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dropping this reference stops onLoadFinished from updating the text after the
                // shop is removed.
                shopHeartsToSpendCountText = null;
                removeShopView();
                bottomBarSelectSounds();
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shopHeartsToSpendCountText = null;
                removeShopView();
                bottomBarSelectSounds();
            }
        });

        momentViewLayout.addView(shopView);
        // This reloads the profile so the hearts count in the shop is filled in by onLoadFinished.
        getSupportLoaderManager().restartLoader(16, null, this);
    }

    @Override
    public void onBackNavigation() {
        bottomBarDeselectInvite();
        showGameList(true);
    }

    @Override
    public void mergeLiveMoment(@Nullable String liveMoment) {
        mergeMoment(liveMoment);
    }

    @Override
    public void dialogDismiss() {
        showInviteDialogDelayedIfNeeded();
    }

    public void dialogDismissWithoutInvite() {
        showInviteDialogDelayedIfNeeded();
        Log.d("CLOSE_ERROR", "typeOfMoment -> " + typeOfMoment);
        // Game moments keep their current game button; only other moment types get the start
        // image.
        if (typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
            Log.d("CLOSE_ERROR", "dont show quit button");
        } else {
            Log.d("CLOSE_ERROR", "show quit button");
            setGameButtonStartImage();
        }
    }

    private void removeWaitForFriendsHint() {
        if (waitForFriendsView != null && waitForFriendsView.getParent() != null) {
            ((ViewGroup) waitForFriendsView.getParent()).removeView(waitForFriendsView);
            // The reference is cleared so a later call does nothing until a new hint view is set.
            waitForFriendsView = null;
        }
    }

    private void hideInviteFriendsDialog() {
        if (inviteContactsView != null && inviteContactsView.getParent() != null) {
            ((ViewGroup) inviteContactsView.getParent()).removeView(inviteContactsView);
            inviteContactsView = null;
        }
    }

    /**
     * Show invite contacts dialog again after a certain period of time if not filled
     */
    private void showInviteDialogDelayedIfNeeded() {
        if (emptySchoolHintView == null && showInviteFriendsAgain) {
            // The flag is reset before posting, so at most one delayed re-show is pending per
            // request.
            showInviteFriendsAgain = false;

            Handler handler = new Handler();
            final int delay = 30000;
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The conditions are checked again after 30 s. The dialog opens only if the
                    // activity is still alive, no participant has joined, and the dialog is not
                    // already showing.
                    if (!isFinishing() &&
                            mSession.getParticipantsCount() < 1 &&
                            getFragmentManager().findFragmentByTag("invite_friends_dialog") == null) {
                        showContactListDialog(false, false, false);
                    }
                }
            }, delay);
        }
    }

    @Override
    public void onPurchaseHeartsTapped(SkuDetails skuDetail) {
        Log.d(TAG, "onPurchaseHeartsTapped");

        // purchase flow callback
        final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isFailure()) {
                    Log.d(TAG, "Error purchasing: " + result);
                    shopHeartsAdapter.setPurchaseFlowOngoing(false);

                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        if (mHelper != null) {
                            List<String> skuDetailsList = ShopUtils.getAllSkusList();
                            mHelper.queryInventoryAsync(true, skuDetailsList, mQueryInventoryListener);
                        } else {
                            removeShopView();
                        }
                    }
                } else {
                    Log.d(TAG, "Purchase ok");

                    FirebaseUser user = CarmenApp.getFirebaseUser();
                    if (user != null) {
                        Task<GetTokenResult> task = user.getIdToken(true);
                        task.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult getTokenResult) {
                                Log.d(TAG, "firebase user token -> onSuccess -> " + getTokenResult.getToken());
                                CarmenApp.getInstance().getJobManager().addJob(
                                        new BuyHeartsJob(info, getTokenResult.getToken()));
                            }
                        });
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(TAG, "firebase user token -> onFailure -> ");
                            }
                        });
                    } else {
                        // With no signed-in user, the job is still queued, with an empty token.
                        CarmenApp.getInstance().getJobManager().addJob(
                                new BuyHeartsJob(info, ""));
                    }
                    // The shop closes as soon as the job is queued; it does not wait for the token
                    // request.
                    shopHeartsAdapter.setPurchaseFlowOngoing(false);
                    removeShopView();
                }
            }
        };

        String payload = "payload";
        mHelper.launchPurchaseFlow(
                this,
                skuDetail.getSku(),
                12345,
                mPurchaseFinishedListener,
                payload);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            // Id 16 is shared by showShop() and showPurchaseItemView(); both reload the whole user
            // profile table.
            case 16:
                return new CursorLoader(
                        this,
                        LRProvider.LRUserProfile.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
            default:
                Log.e(TAG, "onCreateLoader invalid id");
                // Any other id gets no loader.
                return null;
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, final Cursor cursor) {
        if (loader.getId() == 16) {
            // The field is null while the shop is closed, so no detached view gets updated.
            if (shopHeartsToSpendCountText != null) {
                final long newHearts = CarmenApp.getUserAvailableHearts();
                if (!shopHeartsToSpendCountText.getText().toString().isEmpty()) {
                    ValueAnimator animation = ValueAnimator.ofInt(
                            Integer.parseInt(shopHeartsToSpendCountText.getText().toString().replaceAll("\\D+","")),
                            (int) newHearts);
                    animation.setDuration(500L);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            shopHeartsToSpendCountText.setText(String.format(Locale.getDefault(), "%1$d", (int) animation.getAnimatedValue()));
                        }
                    });
                    animation.start();
                } else {
                    // Empty text means there is nothing to animate from, so the value is set
                    // directly.
                    shopHeartsToSpendCountText.setText(String.format(Locale.getDefault(), "%1$d", newHearts));
                }
            }

            if (unlockItemAvailableHearts != null) {
                unlockItemAvailableHearts.setText(String.format("%s \u2665", CarmenApp.getUserAvailableHearts()));
            }
        }
    }
}
