package com.tallevex.carmen.app;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter$OnSoundsAdapterInteractionListener;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.ChatMessage;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.games.GameChallenge;
import com.tallevex.carmen.games.GameEmoji;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.games.GameSpotlight;
import com.tallevex.carmen.games.GameTrivia;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.jobs.GetChallengeListJob;
import com.tallevex.carmen.jobs.GetEmojiListJob;
import com.tallevex.carmen.jobs.GetSpotlightQuestionsJob;
import com.tallevex.carmen.jobs.GetTriviaTokenJob;
import com.tallevex.carmen.jobs.ReportContentJob;
import com.tallevex.carmen.jobs.ReportUserJob;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.rey.material.widget.Button;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MomentActivity extends TalleVexBaseActivity implements
        InviteFragment.OnInviteDialogInteraction,
        LoaderManager.LoaderCallbacks<Cursor>,
        ShopHeartsAdapter.OnShopHeartsAdapterInteraction,
        GameEventListener,
        EmojiKeyboardGridFragment.OnEmojiconClickedListener,
        EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
        EmojiKeyboardFragment.OnEmojiconSendClickedListener,
        EmojiKeyboardFragment.OnEmojiShowKeyboardListener,
        KeyEvent.Callback,
        SoundsAdapter$OnSoundsAdapterInteractionListener,
        DefaultHardwareBackBtnHandler,
        GamesAdapter.GamesAdapterInteraction,
        LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

    private static final String TAG = MomentActivity.class.getSimpleName();
    public enum TypeOfMoment {
        NORMAL,
        DIRECT_INVITE,
        GAME,
        GAME_IN_PROGRESS,
        GAME_IN_PROGRESS_WAITING_FOR_USERS
    }

    private enum SelectedBottomBarItem {
        INVITE, SOUNDS, GAMES
    }

    private EmojiconTextView gameEmojiAnswerBtn;

    /**
     * Static, so one billing helper is shared by every instance of this activity.
     */
    private static IabHelper mHelper;

    private OpenTokSession mSession = null;
    public StateManager mStateManager = null;
    private ConstraintLayout momentViewLayout = null;
    private EmojiconEditText chatInputEditText = null;
    /**
     * True until the first game starts; startGame clears it, and that switches gameTypeSelected to
     * the in-moment path.
     */
    private boolean firstGameSelect;
    private TypeOfMoment typeOfMoment;
    private Game game;
    private Game.GameType gameType;
    private FrameLayout gameContainerView;
    private TextView multiButton;
    private boolean canRequestGame;
    private boolean gameStartSignalSent;
    private LiveMomentBottomSheetDialogFragment confirmationDialog;
    private String startedFrom = "";
    private Dialog joinRequestDialog;
    private boolean lowMemory;

    public void sendInvitedFriendsSignal(String invitedFriendsData) {
        if (mSession != null) {
            mSession.sendMomentInvitedFriendsSignal(invitedFriendsData);
        }
    }

    public void sendSharedOnChannelsSignal(String channelsData) {
        if (mSession != null) {
            mSession.sendMomentSharedOnChannelsSignal(channelsData);
        }
    }

    public void sendShareOnGroupSignal(String groupsData) {
        if (mSession != null) {
            mSession.sendMomentSharedOnGroupSignal(groupsData);
        }
    }

    /**
     * Unknown report types are ignored. report_content reports the current session and needs
     * mSession set, while userId is only used for report_user.
     */
    public void sendReport(String reportType, String userId) {
        switch (reportType) {
            case "report_content":
                CarmenApp.getInstance().getJobManager()
                        .addJobInBackground(new ReportContentJob(
                                CarmenApp.loadUsername(), mSession.getSessionId()));
                break;
            case "report_user":
                CarmenApp.getInstance().getJobManager().addJobInBackground(new ReportUserJob(userId));
                break;
        }
    }

    public void sendMomentGameTurnEnd() {
        if (mSession != null) {
            mSession.sendMomentGameTurnEnd();
        }
    }

    /**
     * With null info nothing is launched. The request code 107 is both passed as an extra and used
     * for the result.
     */
    public void startIntentForFacebookPost(MomentInvitationInfo momentInvitationInfo) {
        Intent i = new Intent(MomentActivity.this, MomentShareActivity.class);
        if (null != momentInvitationInfo) {
            i.putExtra("request_code", 107);
            i.putExtra("momentInvitationInfo", momentInvitationInfo);
            startActivityForResult(i, 107);
        }
    }

    /**
     * Needs mSession to be set, and most callers below rely on that.
     */
    public boolean isHost() {
        return mSession.isHost();
    }

    private void showContactListDialogWithPremiumChanelSelected(LRChannelData lrChannelData) {
        InviteFragment inviteFragment =
                InviteFragment.newInstance(typeOfMoment, lrChannelData,true, false);
        showInviteFragment(inviteFragment, false);
    }

    private void showContactListDialog(boolean isPremiumAvailable, boolean show_free_trial_as_gift,
                                       boolean isGameTypeSelected) {
        InviteFragment inviteFragment =
                InviteFragment.newInstance(typeOfMoment, show_free_trial_as_gift, isGameTypeSelected);
        showInviteFragment(inviteFragment, false);
    }

    private void gameTypeSelected(Game.GameType gameTypeSelected) {

        // First selection: without a direct invite, non-pro users go to the invite dialog instead
        // of a game.
        if (firstGameSelect) {
            gameType = gameTypeSelected;

            if (typeOfMoment != TypeOfMoment.DIRECT_INVITE) {
                if (CarmenApp.isProUser()) {
                    setTypeOfMoment(TypeOfMoment.NORMAL);
                    startGame(gameTypeSelected);
                } else {
                    showContactListDialog(false, true, firstGameSelect);
                }
            } else {
                setTypeOfMoment(TypeOfMoment.NORMAL);
                startGame(gameTypeSelected);
            }

            bottomBarDeselectSounds();
            bottomBarDeselectGames();
        } else {
            // Later selections: the host starts the game directly, while a guest can only ask the
            // host, and only while canRequestGame is set.
            if (isHost()) {
                startGame(gameTypeSelected);
            } else {
                if (canRequestGame) {
                    mSession.sendRequestStartGame(gameTypeSelected);
                }
            }
        }
    }

    /**
     * A null type does nothing. The order matters: gameType and the GAME state are set before the
     * game object is built, and the start signal goes out last.
     */
    private void startGame(Game.GameType gameTypeSelected) {
        if (gameTypeSelected != null) {
            gameType = gameTypeSelected;
            setTypeOfMoment(TypeOfMoment.GAME);
            setGameButtonQuitImage();

            TalleVexLocalytics.getInstance().sendGameCreated(gameTypeSelected.toString());

            // The game gets a snapshot of the current publishers, so later changes to the session
            // list do not reach it.
            ArrayList gamePublisherList = new ArrayList<>(mSession.getPublishers());
            switch (gameTypeSelected) {
                case CHALLENGE:
                    game = new GameChallenge(
                            MomentActivity.this,
                            MomentActivity.this,
                            mSession,
                            isHost(),
                            gameContainerView,
                            momentViewLayout,
                            gamePublisherList);
                    break;
                case EMOJI:
                    game = new GameEmoji(
                            MomentActivity.this,
                            MomentActivity.this,
                            mSession,
                            isHost(),
                            gameContainerView,
                            momentViewLayout,
                            gamePublisherList);
                    break;
                case QA:
                    game = new GameSpotlight(
                            MomentActivity.this,
                            MomentActivity.this,
                            mSession,
                            isHost(),
                            gameContainerView,
                            momentViewLayout,
                            gamePublisherList);
                    break;
                case TRIVIAL:
                    game = new GameTrivia(
                            MomentActivity.this,
                            MomentActivity.this,
                            mSession,
                            isHost(),
                            gameContainerView,
                            momentViewLayout,
                            gamePublisherList);
                    break;
            }
            // Cleared only after a game object exists, so a later pick goes through the in-moment
            // path.
            firstGameSelect = false;
            sendGameStartSignal();
        }
    }

    /**
     * Only the host registers the start. Every participant queues the content job for the current
     * gameType.
     */
    private void setGameData() {
        if (isHost()) {
            game.registerGameStarted();
        }

        switch (gameType) {
            case CHALLENGE:
                CarmenApp.getInstance().getJobManager().addJob(new GetChallengeListJob());
                break;
            case TRIVIAL:
                CarmenApp.getInstance().getJobManager().addJob(new GetTriviaTokenJob());
                break;
            case EMOJI:
                CarmenApp.getInstance().getJobManager().addJob(new GetEmojiListJob());
                break;
            case QA:
                CarmenApp.getInstance().getJobManager().addJob(new GetSpotlightQuestionsJob());
                break;
        }
    }
    
    private void showHeartsExtraPercentageBenefit() {
    }

    /**
     * Only the host announces the game, with the enum name lower-cased, for example QA becomes
     * "qa".
     */
    private void sendGameStartSignal() {
        if (isHost()) {
            mSession.sendMomentGameStart(gameType.toString().toLowerCase(), false);
            gameStartSignalSent = true;
        }
    }

    /**
     * joinRequestDialog must already exist with these views. Listeners are replaced on each call,
     * so the last username shown is the one accepted.
     */
    public void showMomentJoinRequest (final String username) {
        Log.d(TAG, "showMomentJoinRequest -> username: " + username);

        Button acceptInvite =
                joinRequestDialog.findViewById(R.id.dialog_invite_back_btn);
        Button declineInvite =
                joinRequestDialog.findViewById(R.id.dialog_invite_close_btn);
        TextView usernameTV =
                ((TypefacedTextView)joinRequestDialog.findViewById(R.id.text_username));
        ImageView coverPicture = joinRequestDialog.findViewById(R.id.cover_picture_iv);

        usernameTV.setText(getString(R.string.requesting_to_join, username));
        GlideApp.with(this)
                .load(CarmenApp.getProfilePicUrl(username)).into(coverPicture);

        acceptInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting sends the invite and then closes the dialog; declining only closes it.
                inviteFriendToMoment(username, true);
                joinRequestDialog.dismiss();
            }
        });

        declineInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinRequestDialog.dismiss();
            }
        });

        joinRequestDialog.show();
    }

    /**
     * The billing helper gets the first chance; a result it consumes never reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult " + requestCode + " resultCode " + resultCode);
        if (mHelper != null) {
            if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGameAnswerCoolDown(boolean isCoolDownOn) {

        // Only the emoji game uses the answer button. In every other state it is hidden.
        if (game != null && gameType == Game.GameType.EMOJI) {
            if (isCoolDownOn) {
                gameEmojiAnswerBtn.setText(getString(R.string.wait_answer_cooldown));
            } else {
                gameEmojiAnswerBtn.setText(String.format(getString(R.string.emoji_answer), "\uD83E\uDD14"));
            }
        } else {
            hideGameEmojiAnswerView();
        }
    }

    @Override
    public void onChangeChatButtonText(String chatText) {
        chatInputEditText.setHint(getString(R.string.say));
    }

    @Override
    public TypeOfMoment onGetTypeOfMoment() {
        return getTypeOfMoment();
    }

    @Override
    public Game.GameType onGetGameType() {
        return gameType;
    }

    @Override
    public void onSetTypeOfMoment(TypeOfMoment typeOfMoment) {
        setTypeOfMoment(typeOfMoment);
    }

    @Override
    public boolean isParentActivityVisible() {
        return isActivityVisible();
    }

    @Override
    public void onPlaySound(String soundName) {
        playSound(soundName, "");
    }

    @Override
    public void onHideEmojiKeyboard() {
        hideGameEmojiAnswerView();
    }

    @Override
    public void setChatEnabled(boolean enabled) {
        if (enabled) {
            bottomBarEnableChat();
        } else {
            bottomBarDisableChat();
        }
    }

    public void onPurchaseNonConsumableTapped(SkuDetails skuDetails) {
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // A tapped emoji counts as a chat answer for the running game. The keyboard closes even
        // when no game exists.
        if (null != game) {
            game.checkChatMsg(emojicon.getEmoji());
        }
        hideKeyboardAndChat();
    }

    public void onEmojiconBackspaceClicked(View view) {
        EmojiKeyboardFragment.backspace(chatInputEditText);
    }

    /**
     * Goes through the editor action so emoji-keyboard sends take the same path as the IME send
     * key.
     */
    public void onEmojiconSendClicked() {
        chatInputEditText.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Override
    public void onEmojiShowKeyboard () {
        hideKeyboardAndChat();
        showKeyboard();
    }

    @Override
    public void onEmojiHideKeyboard() {
        hideKeyboardAndChat();
    }

    @Override
    public void onTrimMemory(int memLevel) {
        super.onTrimMemory(memLevel);
        Log.d(TAG, "onTrimMemory -> level: " + memLevel);
        // Level TRIM_MEMORY_BACKGROUND itself leaves the flag as it was
        if(memLevel >= TRIM_MEMORY_RUNNING_CRITICAL && memLevel < TRIM_MEMORY_BACKGROUND){
            lowMemory = true;
        } else if(memLevel < TRIM_MEMORY_RUNNING_CRITICAL || memLevel > TRIM_MEMORY_BACKGROUND){
            lowMemory = false;
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
        // The system-wide low memory callback always sets the flag, and only a later onTrimMemory
        // outside the 15 to 40 range clears it.
        lowMemory = true;
    }

    public boolean isRunningOnLowMemory () {
        if (lowMemory) {
            Log.d(TAG, "isRunningOnLowMemory -> " + lowMemory);
        }

        return lowMemory;
    }

    /**
     * The dialog is dismissed and cleared first. With a game in any game state, results are
     * requested. The second branch only runs when no game object exists and resets the GAME state
     * locally.
     */
    public void finishGameTapped() {
        if (confirmationDialog!= null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }

        if (game != null &&
                (typeOfMoment == TypeOfMoment.GAME ||
                typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS ||
                typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS)) {
            game.onSendGameResultsRequest();
        } else if (typeOfMoment == TypeOfMoment.GAME) {
            setTypeOfMoment(TypeOfMoment.NORMAL);
            setGameButtonStartImage();
        }
    }

    @Override
    public void playAnotherGameTapped() {
        if (confirmationDialog!= null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }

        playAnotherGame();
    }

    /**
     * Stops only this user's publishing. The session stays joined and the go-live button returns.
     */
    @Override
    public void stopLiveTapped() {
        if (confirmationDialog!= null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }

        mSession.unpublishSelfVideo("self_unpublish");
        showLiveButton();
        mSession.setUnPublishTimeStamp();
    }

    /**
     * Both roles upload analytics tagged with startedFrom, and only the host also clears the
     * invited friend. Nothing happens without a session.
     */
    @Override
    public void quitLiveTapped() {
        if (mSession != null) {
            if(mSession.isHost()) {
                if (mStateManager != null) {
                    mStateManager.uploadLocalyticsData(startedFrom);
                    mStateManager.clearInvitedFriend();
                }
            }else {
                if (mStateManager != null) {
                    mStateManager.uploadLocalyticsData(startedFrom);
                }
            }
            releaseMoment();
        }
    }

    @Override
    public void cancelTapped() {
        if (confirmationDialog!= null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }
    }

    /**
     * An existing game is ended through a session signal. Without one, the state is reset locally.
     * Either way the game list opens again.
     */
    public void playAnotherGame() {
        if (game != null) {
            mSession.sendMomentGameEnd();
        } else {
            setTypeOfMoment(TypeOfMoment.NORMAL);
        }
        setGameButtonStartImage();
        showGameList(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onChangeMomentTagText(String momentTag) {

    }

    public void onChangeMomentTagText(String momentTag, int momentType) {

    }

    @Override
    public void onChangeMomentTagVisibility(int isVisible) {

    }

    private void animateBlinkGoLiveButton() { }

    /**
     * Only the host's multiButton is hidden, and only when a session exists.
     */
    private void setGameButtonStartImage () {
        if (mSession != null && isHost()) {
            if (multiButton != null) {
                multiButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setGameButtonQuitImage () { }

    public void showItemAvailableHint(Object obj) { }

    @Override
    public void onHideSelectGameDialog() { }

    /**
     * Keeps its own list next to ArrayAdapter's storage, and getCount and getItem read only that
     * list. Only add and remove update both, so other ArrayAdapter mutators would leave the rows
     * out of step.
     */
    public class ChatMessagesAdapter extends ArrayAdapter<ChatMessage> implements Handler.Callback {

        private List<ChatMessage> chatMessageList = new ArrayList<>();
        private Context context;

        public ChatMessagesAdapter(Context context) {
            super(context, R.layout.chat_item);
            this.context = context;
        }

        /**
         * Stores the item in both lists so the count and the base adapter's change notification
         * agree.
         */
        @Override
        public void add(ChatMessage object) {
            chatMessageList.add(object);
            super.add(object);
        }

        @Override
        public void remove(ChatMessage object) {
            chatMessageList.remove(object);
            super.remove(object);
        }

        @Override
        public int getCount() {
            return chatMessageList.size();
        }

        @Override
        public ChatMessage getItem(int index) {
            return chatMessageList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ChatMessage coachMark = getItem(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final ItemViewHolder holder;

            // Standard holder reuse: a new row gets inflated and tagged, and a recycled row takes
            // the holder it was tagged with.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chat_item, parent, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.render(coachMark);

            return convertView;
        }

        /**
         * Returns false, so messages are never consumed here.
         */
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }

        /**
         * Extends View only to act as a ButterKnife binding target. The fields are bound from the
         * row root, not from this view.
         */
        public class ItemViewHolder extends View {

            @BindView(R.id.chat_mesg)
            TextView chatMesg;

            @BindView(R.id.username_text)
            TextView usernameView;

            @BindView(R.id.profile_pic)
            ImageView avatarView;

            public ItemViewHolder(View root) {
                super (context);
                ButterKnife.bind(this, root);
            }

            public void render(ChatMessage message) {


                if (message.getUsername().length() > 0) {
                    avatarView.setBackground(null);
                }

                // Join-request items get no text or visibility change here.
                if (message.getItemType() != ChatMessage.ItemType.JOIN_REQUEST) {
                    // An empty username hides both name and avatar, for system-style lines.
                    // getUsername must not return null.
                    if (message.getUsername().isEmpty()) {
                        usernameView.setVisibility(GONE);
                        avatarView.setVisibility(GONE);
                    } else {
                        // Locale.US keeps the name formatting the same whatever the device locale.
                        usernameView.setText(String.format(Locale.US,
                                context.getResources().getString(R.string.user_name_text),
                                message.getUsername()));
                        // Circle-cropped avatar, which falls back to the default profile icon when
                        // loading fails.
                        GlideApp.with(this)
                                .load(message.getProfilePic())
                                .apply(RequestOptions.circleCropTransform())
                                .error(R.drawable.icon_profile_default)
                                .into(avatarView);

                        usernameView.setVisibility(VISIBLE);
                        avatarView.setVisibility(VISIBLE);

                    }

                    chatMesg.setText(message.getMesg());
                }
            }
        }
    }


    /**
     * Headset "state" extra: 0 is unplugged and routes audio to the speakerphone, 1 is plugged and
     * uses handset mode. A missing extra reads as -1 and is only logged.
     */
    private class AudioIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }
}
