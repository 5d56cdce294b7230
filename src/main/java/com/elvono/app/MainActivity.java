/*
 * Plays a stream whose address arrives as the "url" intent extra in an ExoPlayer view, which
 * initializePlayer moves into a full-screen dialog. onCreate builds the HTTP user agent, wires the
 * custom controller's buttons (fullscreen, back arrow, retry, quality, mute) and shared settings,
 * then calls initializePlayer. initializePlayer creates the player once and prepares it with a
 * source from createMediaSource. releasePlayer, onPause and onResume share the mResumeWindow flag:
 * while it is set, releasing only pauses the player; otherwise the position and track parameters
 * are saved and the player is freed. A player error reveals the retry layout, which rebuilds the
 * player and plays from the default start.
 */
package com.elvono.app;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class MainActivity extends AppCompatActivity {

    /**
     * One bandwidth meter is shared by every instance of this activity;
     * buildDataSourceFactory(true) passes it to the HTTP data source, so stream transfers are
     * reported to it.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * initPlayerVariables installs this as the process-wide default cookie handler, so the JDK
     * HTTP stack sends cookies set by the stream server back on later requests.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    private PlayerControlView controlView;
    private FrameLayout mFullScreenButton;
    private ImageView mFullScreenIcon, ivArrowDown, ivMute;
    private Dialog mFullScreenDialog;

    /**
     * onPause sets mResumeWindow, and releasePlayer and onResume read it; mExoPlayerFullscreen
     * records whether the player view currently sits in the dialog; isMute mirrors the mute icon.
     */
    private boolean mResumeWindow = false, mExoPlayerFullscreen = false, isMute = false;
    private RelativeLayout lyRetry, lyMotionView;
    private ProgressBar pBPlayer;
    protected int volume = -1;
    /**
     * onCreate replaces this with the music stream's real maximum, and unmuting sets the volume to
     * that value.
     */
    private int maxVolume = 15;
    private AudioManager audioManager;
    private Handler mainHandler, orientationHandler;
    private EventLogger eventLogger;
    private PlayerView simpleExoPlayerView;

    public SimpleExoPlayer player;
    private DataSource.Factory mediaDataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private boolean shouldAutoPlay;
    private boolean inErrorState;
    private TrackGroupArray lastSeenTrackGroupArray;
    /**
     * STREAM_URL is reused by the retry button and by onResume. userAgent must be set before
     * initPlayerVariables builds the data source factory, because the factory takes the string as
     * it is at that moment.
     */
    private String STREAM_URL = "", userAgent = "";
    private boolean startAutoPlay;
    /**
     * startWindow equal to C.INDEX_UNSET means no position is saved, so initializePlayer prepares
     * from the default start; any other value makes it seek to startWindow at resumePosition
     * milliseconds.
     */
    private int startWindow;
    private long resumePosition;
    private AspectRatioFrameLayout aspectRatioFrameLayout;
    private boolean isShowingTrackSelectionDialog;

    private AdsLoader adsLoader;
    private MediaSource mediaSourceWithAds;

    private MediaSource mediaSource;


    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the host that sent
        // them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // getStringExtra returns null when the extra is absent, which leaves STREAM_URL null
        // rather than empty.
        if (getIntent() != null) {
            STREAM_URL = getIntent()
                    .getStringExtra("url");
        }

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Only the major Android version goes into the agent. A release of "11.0.1" is cut at
            // its first dot to "11", giving "ElvoNo/<versionName> (Linux;Android 11)"; a release
            // with no dot, such as "12", is used whole.
            if (Build.VERSION.RELEASE.contains("."))
                userAgent = "ElvoNo/"+versionName +" (Linux;Android " + Build.VERSION.RELEASE.substring(0, Build.VERSION.RELEASE.indexOf(".")) + ")";
            else
                userAgent = "ElvoNo/"+versionName +" (Linux;Android " + Build.VERSION.RELEASE + ")";
        } catch (PackageManager.NameNotFoundException e) {

        }


        orientationHandler = new Handler();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Keeps the display on while this activity is visible, so the screen timeout does not
        // interrupt playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        simpleExoPlayerView = findViewById(R.id.player_view);
        // The order matters. initializeExoControlView creates the dialog, icons and retry layout
        // that initializePlayer and its listener use, and initPlayerVariables builds the data
        // source factory and track parameters that initializePlayer reads.
        initializeExoControlView();
        initPlayerVariables();
        initializePlayer(STREAM_URL, "");
    }


    boolean isLive = false;

    /**
     * Finds the custom controller inside the player view, hides it, and wires its buttons before
     * any player exists. The dialog is created before the fullscreen button, so the button's
     * clicks can rely on it.
     */
    void initializeExoControlView() {

        controlView = simpleExoPlayerView.findViewById(R.id.exo_controller);
        controlView.setVisibility(View.GONE);
        simpleExoPlayerView.setControllerShowTimeoutMs(PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS);
        initFullscreenDialog();
        initFullscreenButton();
        initLoader();
        initDownButton();
        initRetryly();
        initQualityButton();
        initMuteButton();


        // Every move event is consumed and hides the controller if it is showing. Down and up
        // events return false, so the controller's buttons still receive their clicks.
        controlView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (controlView.getVisibility() == View.VISIBLE) {
                        controlView.setVisibility(View.GONE);


                    }
                    return true;

                } else {
                    return false;
                }
            }
        });


        // Each touch toggles the controller once, on its down event. Consuming that event keeps
        // PlayerView's own toggle from undoing it; the touch's other events return false.
        simpleExoPlayerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return false;
                if (controlView.getVisibility() == View.VISIBLE) {
                    controlView.setVisibility(View.GONE);
                } else {
                    controlView.setVisibility(View.VISIBLE);
                }

                return true;
            }
        });

    }


    /**
     * The starting icon and isMute come from the current music-stream volume: a volume of zero
     * shows the muted icon.
     */
    void initMuteButton() {

        ivMute = controlView.findViewById(R.id.iv_mute);
        ivMute.setBackgroundResource(R.mipmap.ic_ummute);

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            ivMute.setBackgroundResource(R.mipmap.ic_mute);
            isMute = true;
        } else {
            ivMute.setBackgroundResource(R.mipmap.ic_ummute);
            isMute = false;
        }

        ivMute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Each click flips isMute, applies the new state to the system volume and swaps
                // the icon to match.
                if (!isMute) {
                    isMute = true;
                    setMute(isMute);
                    ivMute.setBackgroundResource(R.mipmap.ic_mute);

                } else {
                    isMute = false;
                    setMute(isMute);
                    ivMute.setBackgroundResource(R.mipmap.ic_ummute);

                }
            }
        });

    }


    /**
     * Sets the device's music stream volume, not only this player's. Unmuting goes to full volume,
     * e.g. 15 when maxVolume is 15, and does not restore the level that was set before muting.
     * Flags of 0 mean no system volume UI appears.
     */
    public void setMute(boolean isMute) {

        if (isMute) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }
    }

    private void initFullscreenButton() {
        try {
            mFullScreenIcon = controlView.findViewById(R.id.exo_fullscreen_icon);
            mFullScreenButton = controlView.findViewById(R.id.exo_fullscreen_button);

            mFullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mExoPlayerFullscreen decides the direction, and openFullscreenDialog and
                    // closeFullscreenDialog each update it.
                    if (!mExoPlayerFullscreen)
                        openFullscreenDialog(true);
                    else
                        closeFullscreenDialog(true);
                }
            });
        } catch (Exception e) {


        }
    }

    private void initFullscreenDialog() {

        try {
            // The back key inside the full-screen dialog finishes the whole activity instead of
            // only closing the dialog.
            mFullScreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                @Override
                public void onBackPressed() {
                    finish();
                }
            };
        } catch (Exception e) {

            Log.e("PlayLive FullScreen", "" + e);

        }

    }

    /**
     * Detaches the player view from its current parent and adds it to the full-screen dialog,
     * swaps the icon and shows the dialog. Nothing happens while inErrorState is true, and any
     * exception is swallowed.
     */
    public void openFullscreenDialog(boolean isLandscape) {
        try {

            if (!inErrorState) {
                // Landscape is requested first. When isLandscape is false, the request is replaced
                // with unspecified, which leaves rotation to the system.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (!isLandscape)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                // remove the player view from its old parent
                ((ViewGroup) simpleExoPlayerView.getParent()).removeView(simpleExoPlayerView);
                // add it to the full screen dialog and show it
                mFullScreenDialog.addContentView(simpleExoPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_fullscreen_skrink));
                mExoPlayerFullscreen = true;
                mFullScreenDialog.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reverses openFullscreenDialog: the player view returns to the layout's videoView frame and
     * the quality button is shown again. Restoring the default timeout undoes the long timeout set
     * while buffering. The player view must have a parent when this runs.
     */
    public void closeFullscreenDialog(boolean isPortrait) {

        // Portrait is requested first; when isPortrait is false, as it is from the back arrow, the
        // request becomes unspecified.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (!isPortrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        ((ViewGroup) simpleExoPlayerView.getParent()).removeView(simpleExoPlayerView);
        ((FrameLayout) findViewById(R.id.videoView)).addView(simpleExoPlayerView);
        simpleExoPlayerView.findViewById(R.id.iv_quality).setVisibility(View.VISIBLE);
        mExoPlayerFullscreen = false;
        mFullScreenDialog.dismiss();
        mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_fullscreen_expand));
        simpleExoPlayerView.setControllerAutoShow(true);
        simpleExoPlayerView.setControllerShowTimeoutMs(PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS);

    }

    void initLoader() {
        if (simpleExoPlayerView != null) {
            // The progress bar lives inside the controller layout, so it can only be seen while
            // the controller itself is visible.
            pBPlayer = controlView.findViewById(R.id.progress_bar_player);
        }

    }

    void showPlayerLoader() {
        if (pBPlayer != null) {
            pBPlayer.setVisibility(View.VISIBLE);
        }
    }

    void hidePlayerLoader() {
        if (pBPlayer != null) {
            pBPlayer.setVisibility(View.GONE);
        }
    }


    /**
     * The back arrow leaves fullscreen without finishing the activity, unlike the back key inside
     * the dialog.
     */
    private void initDownButton() {


        try {
            ivArrowDown = controlView.findViewById(R.id.back);
            ivArrowDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeFullscreenDialog(false);
                }
            });

        } catch (Exception e) {


        }
    }


    void initRetryly() {
        if (simpleExoPlayerView != null) {
            lyRetry = controlView.findViewById(R.id.ly_retry);
        }
        // lyRetry is used without a null check from here on, so the controller must contain
        // R.id.ly_retry.
        lyRetry.setVisibility(View.GONE);
        lyRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Retrying hides this layout, shows the loader and discards the player. Clearing
                // the saved position makes the new player start at the stream's default position
                // rather than at the point of failure.
                lyRetry.setVisibility(View.GONE);

                showPlayerLoader();
                // releasePlayer frees the player only when mResumeWindow is false, which holds
                // while the activity is resumed. The position it saves is then overwritten by
                // clearStartPosition.
                releasePlayer();
                clearStartPosition();
                initializePlayer(STREAM_URL, "");
            }
        });
    }


    /**
     * Builds the track selector, player and listeners only when player is null. Every call
     * prepares a new source and reopens fullscreen, including calls made by retry and by onResume.
     */
    void initializePlayer(String streamUrl, String adTagUrl) {

        Log.e("Stream-url", "" + streamUrl);

        final boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            // Reapplies the parameters that updateTrackSelectorParameters saved, so track choices
            // made in the quality dialog survive a release.
            trackSelector.setParameters(trackSelectorParameters);

            lastSeenTrackGroupArray = null;
            eventLogger = new EventLogger(trackSelector);
            inErrorState = false;

            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
            player.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    try {
                        if (playbackState == Player.STATE_BUFFERING) {
                            showPlayerLoader();
                            // While buffering, the controller is forced visible with a 600000 ms
                            // (ten-minute) timeout, because the loader is inside it.
                            // closeFullscreenDialog restores the default timeout.
                            simpleExoPlayerView.setControllerShowTimeoutMs(600000);
                            controlView.setVisibility(View.VISIBLE);
                        } else if (playbackState == Player.STATE_READY) {
                            hidePlayerLoader();
                        }
                    } catch (Exception e) {
                        Log.e("Ex-Player-state", "" + e);
                    }
                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                    Log.e("onPlayerError", "" + error);
                    // Any playback error only reveals the retry layout; the player stays as it is
                    // until the layout is tapped.
                    lyRetry.setVisibility(View.VISIBLE);


                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }
            });
            player.addAnalyticsListener(eventLogger);
            // initPlayerVariables sets shouldAutoPlay to true, so playback starts as soon as the
            // player is ready.
            player.setPlayWhenReady(shouldAutoPlay);


            simpleExoPlayerView.setPlayer(player);
        }

        // Example: after a release at window 0 and 42000 ms, the player seeks to 42000 and prepare
        // runs with resetPosition false. After clearStartPosition there is no seek, and
        // resetPosition is true.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            simpleExoPlayerView.getPlayer().seekTo(startWindow, resumePosition);
        }

        // The two booleans are resetPosition and resetState.
        player.prepare(createMediaSource(adTagUrl, streamUrl), !haveStartPosition, false);
        openFullscreenDialog(true);

    }


    /**
     * With no ad tag, the stream is always built as an HLS source, whatever its extension. With an
     * ad tag, the same HLS content is wrapped in an AdsMediaSource whose IMA loader places ads
     * over the player view's overlay frame; ad media go through buildMediaSource.
     */
    MediaSource createMediaSource(String adTagUrl, String streamUrl) {
        MediaSource mediaSource;


        if (!TextUtils.isEmpty(adTagUrl)) {
            MediaSource contentMediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(streamUrl));
            AdViewProvider adViewProvider = new AdViewProvider() {
                @Override
                public ViewGroup getAdViewGroup() {
                    return simpleExoPlayerView.getOverlayFrameLayout();
                }
            };
            // The DRM and error-policy setters ignore their arguments and return this, so ad media
            // are built only from mediaDataSourceFactory.
            MediaSourceFactory mediaSourceFactory =
                    new MediaSourceFactory() {

                        @Override
                        public MediaSource createMediaSource(Uri uri) {
                            return buildMediaSource(uri);
                        }

                        @Override
                        public MediaSource createMediaSource(MediaItem mediaItem) {
                            return createMediaSource(mediaItem.playbackProperties.uri);
                        }

                        @Override
                        public MediaSourceFactory setDrmSessionManagerProvider(@Nullable DrmSessionManagerProvider provider) {
                            return this;
                        }

                        @Override
                        public MediaSourceFactory setDrmSessionManager(@Nullable DrmSessionManager drmSessionManager) {
                            return this;
                        }

                        @Override
                        public MediaSourceFactory setDrmHttpDataSourceFactory(@Nullable HttpDataSource.Factory factory) {
                            return this;
                        }

                        @Override
                        public MediaSourceFactory setDrmUserAgent(@Nullable String drmUserAgent) {
                            return this;
                        }

                        @Override
                        public MediaSourceFactory setLoadErrorHandlingPolicy(@Nullable LoadErrorHandlingPolicy policy) {
                            return this;
                        }

                        @Override
                        public int[] getSupportedTypes() {
                            return new int[]{
                                    C.TYPE_DASH,
                                    C.TYPE_SS,
                                    C.TYPE_HLS,
                                    C.TYPE_OTHER
                            };
                        }
                    };

            adsLoader = new ImaAdsLoader(this, Uri.parse(adTagUrl));


            mediaSourceWithAds =
                    new AdsMediaSource(
                            contentMediaSource, new DataSpec(Uri.parse(adTagUrl)), adTagUrl, mediaSourceFactory, adsLoader, adViewProvider);
            mediaSource = mediaSourceWithAds;

            // initializePlayer builds the player before it calls createMediaSource, so player is
            // non-null when it is attached to the ads loader here.
            adsLoader.setPlayer(player);

        } else {
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(streamUrl));
        }

        return mediaSource;
    }


    private MediaSource buildMediaSource(Uri uri) {
        return buildMediaSource(uri, null);
    }

    /**
     * Unless overrideExtension is given, Util.inferContentType works from the URI's path
     * extension: ".mpd" gives DASH, ".m3u8" gives HLS, and an unrecognised extension gives OTHER,
     * which is played as a progressive file. Any other type, such as Smooth Streaming, throws
     * IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        @C.ContentType int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }


    public void releasePlayer() {
        if (player != null) {

            // When mResumeWindow is set by onPause, the player is only paused and kept, so
            // onResume can continue with the same instance.
            if (mResumeWindow) {

                player.setPlayWhenReady(false);


            } else {
                // Both values are read from the selector and player, so they must be saved before
                // release. Nulling the fields afterwards makes the next initializePlayer build
                // everything again.
                updateTrackSelectorParameters();
                updateStartPosition();
                player.release();
                player = null;
                mediaSource = null;
                trackSelector = null;
            }
        }

    }


    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            // A negative content position is clamped to 0 so the later seek gets a valid time.
            resumePosition = Math.max(0, player.getContentPosition());
        }
    }

    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        // The TIME_UNSET position is never used for a seek, because startWindow equal to
        // INDEX_UNSET makes initializePlayer skip seeking.
        resumePosition = C.TIME_UNSET;
    }


    /**
     * Must run after the user agent is built and before initializePlayer, which reads the factory
     * and parameters set here.
     */
    private void initPlayerVariables() {

        shouldAutoPlay = true;
        clearStartPosition();
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        // CookieHandler.setDefault is global to the process; the check keeps the manager in place
        // when an earlier instance already installed it.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
    }


    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {

        // Passing null instead of the shared meter would build a factory whose transfers are not
        // reported to any meter.
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * The factory keeps userAgent as it is when this runs, so later changes to the field do not
     * reach requests.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The final true allows redirects between http and https.
        return new DefaultHttpDataSourceFactory(
                userAgent, bandwidthMeter, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }


    void initQualityButton() {
        if (this.simpleExoPlayerView != null) {
            final ImageButton ivQuality = simpleExoPlayerView.findViewById(R.id.iv_quality);

            ivQuality.setVisibility(View.VISIBLE);
            ivQuality.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isShowingTrackSelectionDialog stops a second dialog from opening while one
                    // is showing, and the dismiss listener clears it. The dialog opens only when
                    // TrackSelectionDialog.willHaveContent returns true for the current selector.
                    if (v == ivQuality && !isShowingTrackSelectionDialog
                            && TrackSelectionDialog.willHaveContent(trackSelector)) {
                        isShowingTrackSelectionDialog = true;
                        TrackSelectionDialog trackSelectionDialog =
                                TrackSelectionDialog.createForTrackSelector(
                                        trackSelector,
                                        /* onDismissListener= */ dismissedDialog -> isShowingTrackSelectionDialog = false);
                        trackSelectionDialog.show(getSupportFragmentManager(), /* tag= */ null);
                    }
                }
            });
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Setting the flag before releasePlayer makes the release only pause the player instead of
        // freeing it.
        mResumeWindow = true;
        releasePlayer();

    }


    @Override
    public void onResume() {
        super.onResume();
        // Acts only after a pause. It resumes the kept player, or builds a new one if none exists;
        // building a new one also reopens fullscreen. Clearing the flag lets later releases, such
        // as from retry, free the player.
        if (mResumeWindow) {
            if (player != null)
                player.setPlayWhenReady(true);
            else
                initializePlayer(STREAM_URL, "");

            mResumeWindow = false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing mResumeWindow makes releasePlayer free the player, not just pause it.
        mResumeWindow = false;
        releasePlayer();
        // A dialog still shown when the activity goes would leak its window.
        mFullScreenDialog.dismiss();
    }

}
