/*
 * Runs MainActivity under Robolectric against a local HTTP server that serves HLS files from the
 * test resources under /hls. Each test calls start with a stream URL and takes the PlayerView from
 * the latest dialog. It then drives the main looper with runUntil until the player or the views
 * reach the expected state. Tests steer the server through two shared fields: gate holds requests
 * back, and serving switches every answer to 404. Each served path and its User-Agent is recorded
 * in requests. serveStream runs before each test and stopServer after it, and stopServer tears
 * down the activity before it stops the server.
 */
package com.elvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Bound to port 0, so the system picks a free port, and url reads that port back.
     */
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, so it needs a
     * thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerView playerView;
    /**
     * Volatile because the handler thread reads it while a test changes it. When it is false,
     * every request gets a 404 and the player fails.
     */
    private volatile boolean serving = true;
    /** Holds every request until it is counted down. */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void serveStream() throws Exception {
        // ExoPlayer keeps the decoders that it found in earlier tests: each test has it look again.
        MediaCodecUtil.clearDecoderInfoCache();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The default latch has a count of 0, so the request passes at once. A test that
                // sets a count of 1 stalls every request until it counts down.
                gate.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and still answers the request, so the player is not
                // left waiting.
                Thread.currentThread().interrupt();
            }
            String name = exchange.getRequestURI().getPath();
            // The path and the User-Agent are recorded before the response, so a request that ends
            // in a 404 is still counted.
            requests.add(name + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // A path such as /master.m3u8 maps to the resource /hls/master.m3u8. A missing
            // resource and serving == false both give a null stream, which ends in a 404.
            try (InputStream in = serving ? getClass().getResourceAsStream("/hls" + name) : null) {
                if (in == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = in.readAllBytes();
                    // The whole file has been read, so its exact length can be sent before the
                    // body.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Null when the test has already destroyed the activity itself, so the activity is not
        // destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * setup takes the activity through create, start and resume. The activity opens its player in
     * a fullscreen dialog, so the PlayerView is looked up in the latest dialog and not in the
     * activity's layout.
     */
    private void start(String url) {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("url", url)).setup();
        activity = controller.get();
        playerView = ShadowDialog.getLatestDialog().findViewById(R.id.player_view);
    }

    /**
     * Searches only inside the PlayerView, which also holds the controller and its custom buttons.
     */
    private <T extends View> T view(int id) {
        return playerView.findViewById(id);
    }

    /**
     * ENDED also counts, because the short test stream can finish before the condition is checked.
     */
    private boolean ready() {
        int state = activity.player.getPlaybackState();
        return state == Player.STATE_READY || state == Player.STATE_ENDED;
    }

    /** A touch at the middle of the view, clear of the controls at its edges. */
    private static void touch(View view, int action) {
        // The same time is used for the down time and the event time. For a 400×300 view the touch
        // lands at (200, 150).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /** The placeholder icons are told apart by the colour at their centre. */
    private void assertIcon(int mipmap, Drawable shown) {
        // Both drawables are read as bitmaps at pixel (24, 24), so each icon must be a
        // BitmapDrawable at least 25 pixels square.
        int colour = ((BitmapDrawable) activity.getDrawable(mipmap)).getBitmap().getPixel(24, 24);
        assertEquals(colour, ((BitmapDrawable) shown).getBitmap().getPixel(24, 24));
    }

    /** Runs the main looper, with the clock, until the condition holds or ten seconds pass. */
    private static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, while idleFor advances Robolectric's clock by 10 ms
        // and runs the tasks that become due. The short sleep gives the server and the player's
        // loader threads real time to work. The condition is checked before the first step, so a
        // condition that already holds returns true without running the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return true;
    }

    @Test
    public void playsTheStreamInTheFullscreenDialog() throws Exception {
        start(url("master.m3u8"));

        assertTrue(runUntil(this::ready));
        assertNull(activity.player.getPlayerError());
        // The first request must be the master playlist, sent with the app's own User-Agent.
        assertEquals("/master.m3u8 ElvoNo/1.0 (Linux;Android 15)", requests.get(0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Playing in the fullscreen dialog puts the activity in landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void bufferingShowsTheLoaderAndReadyHidesIt() throws Exception {
        // One count holds back the master playlist, so the player cannot leave buffering until the
        // test releases it.
        gate = new CountDownLatch(1);
        start(url("master.m3u8"));
        // Checked straight after setup, before the looper has run, so the spinner and the
        // controller are both visible while the player waits.
        assertEquals(Player.STATE_BUFFERING, activity.player.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.progress_bar_player).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.exo_controller).getVisibility());

        // Lets the held request through so that loading can finish.
        gate.countDown();
        assertTrue(runUntil(this::ready));
        assertEquals(View.GONE, view(R.id.progress_bar_player).getVisibility());
    }

    @Test
    public void touchTogglesTheControllerAndDragHidesIt() throws Exception {
        start(url("master.m3u8"));
        assertTrue(runUntil(this::ready));
        PlayerControlView controls = view(R.id.exo_controller);
        // The controller may be shown or hidden once playback is ready, so the test checks each
        // toggle against this starting state.
        int before = controls.getVisibility();

        touch(playerView, MotionEvent.ACTION_DOWN);
        touch(playerView, MotionEvent.ACTION_UP);
        assertEquals(before == View.VISIBLE ? View.GONE : View.VISIBLE, controls.getVisibility());
        touch(playerView, MotionEvent.ACTION_DOWN);
        touch(playerView, MotionEvent.ACTION_UP);
        assertEquals(before, controls.getVisibility());
        // A finger that moves a little during the tap still toggles once.
        touch(playerView, MotionEvent.ACTION_DOWN);
        touch(playerView, MotionEvent.ACTION_MOVE);
        touch(playerView, MotionEvent.ACTION_UP);
        assertEquals(before == View.VISIBLE ? View.GONE : View.VISIBLE, controls.getVisibility());

        // Any move on the controller itself hides it, without a down or up event.
        controls.setVisibility(View.VISIBLE);
        touch(controls, MotionEvent.ACTION_MOVE);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void muteSetsTheMusicStreamAndSwapsTheIconAndOpensMutedAtZero() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A nonzero volume makes the activity open with the unmuted icon.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        start(url("master.m3u8"));
        View mute = view(R.id.iv_mute);
        assertIcon(R.mipmap.ic_ummute, mute.getBackground());
        // Muting sets the music stream to 0, and unmuting restores the stream's maximum rather
        // than the earlier 5.
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertIcon(R.mipmap.ic_mute, mute.getBackground());
        mute.performClick();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertIcon(R.mipmap.ic_ummute, mute.getBackground());

        // The first player is released before the activity is started a second time, now at volume
        // 0, which must open with the muted icon.
        activity.player.release();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        start(url("master.m3u8"));
        mute = view(R.id.iv_mute);
        assertIcon(R.mipmap.ic_mute, mute.getBackground());
        mute.performClick();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fullscreenControlMovesThePlayerOutOfTheDialogAndBack() {
        start(url("master.m3u8"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView icon = view(R.id.exo_fullscreen_icon);
        assertIcon(R.mipmap.ic_fullscreen_skrink, icon.getDrawable());

        // Leaving fullscreen moves the PlayerView into the activity's videoView, closes the
        // dialog, switches to portrait, shows the quality button and sets the controller timeout
        // to 5000 ms.
        view(R.id.exo_fullscreen_button).performClick();
        assertSame(activity.findViewById(R.id.videoView), playerView.getParent());
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertIcon(R.mipmap.ic_fullscreen_expand, icon.getDrawable());
        assertEquals(View.VISIBLE, view(R.id.iv_quality).getVisibility());
        assertEquals(5000, playerView.getControllerShowTimeoutMs());

        // The same button puts the same PlayerView back into the reopened dialog and restores
        // landscape.
        view(R.id.exo_fullscreen_button).performClick();
        assertTrue(dialog.isShowing());
        assertSame(playerView, dialog.findViewById(R.id.player_view));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertIcon(R.mipmap.ic_fullscreen_skrink, icon.getDrawable());
    }

    @Test
    public void backArrowLeavesFullscreen() {
        start(url("master.m3u8"));
        // Unlike the fullscreen button, the back arrow leaves the orientation unspecified instead
        // of forcing portrait.
        view(R.id.back).performClick();
        assertSame(activity.findViewById(R.id.videoView), playerView.getParent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void backKeyInTheDialogFinishesTheActivity() {
        start(url("master.m3u8"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both the down and the up event are sent, as a real key press would send them.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedStreamShowsRetryAndRetryPlaysItOnceServed() throws Exception {
        // Every request gets a 404, so the player fails and the retry layout appears.
        serving = false;
        start(url("master.m3u8"));
        assertTrue(runUntil(() -> view(R.id.ly_retry).getVisibility() == View.VISIBLE));

        serving = true;
        // Kept so the test can check that retry builds a new player instead of reusing the failed
        // one.
        SimpleExoPlayer failed = activity.player;
        view(R.id.ly_retry).performClick();
        assertEquals(View.GONE, view(R.id.ly_retry).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress_bar_player).getVisibility());
        assertNotSame(failed, activity.player);
        assertEquals(0, activity.player.getCurrentPosition());
        assertTrue(runUntil(this::ready));
        assertNull(activity.player.getPlayerError());
    }

    @Test
    public void qualityButtonOpensOneDialogWhoseChoiceTheTrackSelectorTakes() throws Exception {
        // Registers an AVC baseline decoder at level 3.1 in Robolectric's codec list, with a
        // shadow codec that copies each input buffer to the output through 65536-byte buffers.
        // This lets the video renderer find a decoder for the stream's video and play the chosen
        // track.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        // Holds the stream back, so the first click on the quality button comes before any tracks
        // are known.
        gate = new CountDownLatch(1);
        start(url("master.m3u8"));
        // Before any tracks are known, the button opens nothing.
        view(R.id.iv_quality).performClick();
        // With no video tracks mapped yet, the click adds no fragment.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        gate.countDown();
        assertTrue(runUntil(this::ready));

        // Two quick clicks must still give only one dialog fragment.
        view(R.id.iv_quality).performClick();
        view(R.id.iv_quality).performClick();
        // Fragment transactions are posted to the main looper and only take effect once it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        AlertDialog dialog = (AlertDialog) ((TrackSelectionDialog) activity.getSupportFragmentManager()
                .getFragments().get(0)).getDialog();
        List<View> tracks = new ArrayList<>();
        collectTracks(dialog.getWindow().getDecorView(), tracks);
        // The test stream offers two video tracks, so the list holds two track rows.
        assertEquals(2, tracks.size());
        // Picks the second row, whose track the wait below expects to be 96 pixels wide. The
        // positive button then hands the choice to the track selector.
        tracks.get(1).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(runUntil(() -> activity.player.getVideoFormat() != null
                && activity.player.getVideoFormat().width == 96));
        // Confirming dismisses the dialog and removes its fragment, and then the button can open a
        // new one.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        view(R.id.iv_quality).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    /** The track rows of the dialog's list: shown, and tagged with the track that they stand for. */
    private static void collectTracks(View view, List<View> tracks) {
        // Walks the view tree depth-first. It keeps only CheckedTextViews that carry a tag and are
        // shown, so untagged rows and hidden rows are left out.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTracks(((ViewGroup) view).getChildAt(i), tracks);
            }
        } else if (view instanceof CheckedTextView && view.getTag() != null && view.isShown()) {
            tracks.add(view);
        }
    }

    @Test
    public void pauseKeepsThePlayerResumePlaysItAndDestroyReleasesIt() throws Exception {
        start(url("master.m3u8"));
        // Pausing and resuming keep the same player and only switch playWhenReady.
        SimpleExoPlayer player = activity.player;
        controller.pause();
        assertSame(player, activity.player);
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertSame(player, activity.player);
        assertTrue(player.getPlayWhenReady());

        // Tears the activity down here and nulls the controller, so stopServer does not destroy it
        // a second time.
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity drops its player reference and releases the player, which leaves
        // it idle.
        assertNull(activity.player);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void playerEventsReachTheLog() throws Exception {
        start(url("master.m3u8"));
        assertTrue(runUntil(this::ready));
        StringBuilder log = new StringBuilder();
        // The EventLogger messages end each playback state name with "]", so the test searches for
        // "BUFFERING]" and "READY]".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("BUFFERING]") && log.toString().contains("READY]"));
    }

    @Test
    public void adTagPlaysTheContentThroughAnAdsMediaSource() throws Exception {
        start(url("master.m3u8"));
        // Rebuilds the player with an ad tag. The ads loader on this classpath asks for no ads and
        // reports an ad playback state with no ad groups, so the content plays on its own.
        activity.initializePlayer(url("master.m3u8"), url("ads.xml"));
        // The ads fields are private, so they are read by reflection.
        assertTrue(ReflectionHelpers.getField(activity, "mediaSourceWithAds") instanceof AdsMediaSource);
        ImaAdsLoader adsLoader = ReflectionHelpers.getField(activity, "adsLoader");
        // The player must have been handed to the ads loader.
        assertSame(activity.player, ReflectionHelpers.getField(adsLoader, "player"));
        // The content plays through to the end with no error.
        assertTrue(runUntil(() -> activity.player.getPlaybackState() == Player.STATE_ENDED));
        assertNull(activity.player.getPlayerError());
    }
}
