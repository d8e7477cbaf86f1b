/*
 * Plays one video URI in a frameless dialog, picking a renderer builder from the content type
 * passed in the arguments. preparePlayer builds the DefaultPlayer, attaches the surface and starts
 * a countdown that ticks once a second. Listener callbacks hide the loading view when playback is
 * ready and dismiss the dialog on end or error; the skip text also dismisses it. onStop releases
 * the player and keeps its position, and onStart rebuilds it from there. The isFinishing flag
 * makes each player's release happen once, whichever of onStop and doFinish runs first.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;
import com.tallevex.carmen.R;
import com.tallevex.carmen.player.DashRendererBuilder;
import com.tallevex.carmen.player.DefaultPlayer;
import com.tallevex.carmen.player.ExtractorRendererBuilder;
import com.tallevex.carmen.player.HlsRendererBuilder;
import com.tallevex.carmen.player.SmoothStreamingRendererBuilder;
import com.tallevex.carmen.utils.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerFragment extends DialogFragment implements SurfaceHolder.Callback, DefaultPlayer.Listener {
    private static final String TAG = PlayerFragment.class.getSimpleName();

    /**
     * Keys for getRendererBuilder; any other value, including the -1 used when arguments are
     * missing, throws IllegalStateException there.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final String CONTENT_URI_EXTRA = "content_uri";
    public static final String CONTENT_TYPE_EXTRA = "content_type";

    /**
     * Null before preparePlayer and after releasePlayer; onStart reads null as the sign that a
     * rebuild is needed.
     */
    private DefaultPlayer player;

    /**
     * Guards release so it happens once, whether onStop or doFinish comes first. onStart resets
     * it when it rebuilds a player that onStop released.
     */
    private final AtomicBoolean isFinishing = new AtomicBoolean(false);

    /**
     * Created without a looper, so it posts to the looper of the thread that built the fragment;
     * the timer runnable is the only thing ever posted to it.
     */
    private final Handler handler = new Handler();
    private Unbinder unbinder;
    private Uri contentUri;
    private int contentType;

    /**
     * Set when a new player is built and cleared after prepare, so prepare runs once per player.
     */
    private boolean playerNeedsPrepare;

    /**
     * Saved by releasePlayer and sought to by the next player, so playback resumes after a stop;
     * it starts at 0 and is not written to saved instance state.
     */
    private long playerPosition;

    @BindView(R.id.videoFrame)
    AspectRatioFrameLayout videoFrame;
    @BindView(R.id.surfaceView)
    SurfaceView surfaceView;
    @BindView(R.id.timerTextView)
    TextView timerTextView;
    @BindView(R.id.skipTextView)
    TextView skipTextView;
    @BindView(R.id.progressLayout)
    RelativeLayout loadingProgressLayout;

    /**
     * Reposts itself every second until releasePlayer removes it, even while player is null.
     * Integer division truncates, so 65400 ms left shows as 1:05.
     */
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                int timeleftSeconds = (int) (player.getTimeLeft() / 1000);
                timerTextView.setText(getTimeleftDisplay(timeleftSeconds));
            }
            handler.postDelayed(this, 1000);
        }
    };

    public static PlayerFragment newInstance(Uri uri, int type) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(CONTENT_URI_EXTRA, uri);
        args.putInt(CONTENT_TYPE_EXTRA, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentUri = getArguments() != null ? (Uri)getArguments().getParcelable(CONTENT_URI_EXTRA) : Uri.EMPTY;
        contentType = getArguments() != null ? getArguments().getInt(CONTENT_TYPE_EXTRA) : -1;

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_player, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Volume keys control the music stream while this dialog's activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // Install the shared cookie manager as the default cookie handler.
        CookieHandler currentHandler = CookieHandler.getDefault();
        // The identity check keeps the static manager from being installed again when an earlier
        // instance already set it.
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }

        // Lets surfaceCreated hand the player a surface that may not exist yet when preparePlayer
        // runs just below.
        surfaceView.getHolder().addCallback(this);
        preparePlayer(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start onViewCreated has already built the player, so this only rebuilds
        // after onStop released it; a null surfaceView means there is no view to play into.
        if (player == null && surfaceView != null) {
            isFinishing.set(false);
            preparePlayer(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Skips the release when doFinish already won the flag for this player.
        if (isFinishing.compareAndSet(false, true)) {
            releasePlayer();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
    }

    @OnClick(R.id.skipTextView)
    protected void onCancel() {
        doFinish();
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.blockingClearSurface();
        }
    }

    // DefaultPlayer.Listener methods

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Only the ended and ready states are handled. On ready the timer shows the full duration,
        // for example 125000 ms as 2:05, until the next tick shows the time left.
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                doFinish();
                break;
            case ExoPlayer.STATE_READY:
                loadingProgressLayout.setVisibility(View.GONE);
                int timeleftSeconds = 0;
                if (player != null) {
                    timeleftSeconds = (int) (player.getDuration() / 1000);
                    timerTextView.setText(getTimeleftDisplay(timeleftSeconds));
                } else {
                    timerTextView.setText("0:00");
                }
                timerTextView.setVisibility(View.VISIBLE);

                skipTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "onError: " + e.getMessage());
        // Set before finishing; releasePlayer then nulls the player, so any later preparePlayer
        // builds and prepares a new one anyway.
        playerNeedsPrepare = true;
        doFinish();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Width is scaled by the pixel aspect ratio before dividing by height, so 1440x1080 with
        // ratio 1.333 gives about 1.777; a height of zero falls back to 1 instead of dividing by
        // zero.
        videoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    // Internal methods

    private void doFinish() {
        // dismiss runs only when this call wins the flag, so a skip click, the ended state and an
        // error together dismiss the dialog once.
        if (isFinishing.compareAndSet(false, true)) {
            releasePlayer();

            dismiss();
        }
    }

    private DefaultPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(getActivity(), "tallevex-carmen");
        switch (contentType) {
            case TYPE_SS:
                return new SmoothStreamingRendererBuilder(getActivity(), userAgent, contentUri.toString(), null);
            case TYPE_DASH:
                return new DashRendererBuilder(getActivity(), userAgent, contentUri.toString(), null);
            case TYPE_HLS:
                return new HlsRendererBuilder(getActivity(), userAgent, contentUri.toString());
            case TYPE_OTHER:
                return new ExtractorRendererBuilder(getActivity(), userAgent, contentUri);
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    private void preparePlayer(boolean playWhenReady) {
        if (player == null) {
            player = new DefaultPlayer(getRendererBuilder());
            player.addListener(this);

            // A fresh player seeks to the saved position, which is 0 the first time.
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
        // A delay of zero runs the first tick as soon as the handler's queue reaches it.
        handler.postDelayed(updateTimerThread, 0);
    }

    private void releasePlayer() {
        // Removing every message stops the timer chain, which would otherwise repost itself
        // without end.
        handler.removeCallbacksAndMessages(null);
        timerTextView.setVisibility(View.GONE);
        skipTextView.setVisibility(View.GONE);
        if (player != null) {
            // The position is read before release so that the next preparePlayer can seek to it.
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    /**
     * Formats seconds as unpadded minutes and two-digit seconds: 9 gives 0:09, 65 gives 1:05 and
     * 600 gives 10:00.
     */
    private String getTimeleftDisplay(int timeleft) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(timeleft/60));
        sb.append(":");
        int seconds = (timeleft)%60;
        sb.append(seconds < 10 ? "0"+String.valueOf(seconds) : String.valueOf(seconds));

        return sb.toString();
    }

    /**
     * Shared by every instance; ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches
     * the server that sent them.
     */
    private static final CookieManager defaultCookieManager;
    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

}
