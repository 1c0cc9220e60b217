/*
 * Tests playback end to end: each test launches the screen, acts through row clicks, buttons,
 * toolbar and row menus, and then checks both AudioService state and the text the screen shows.
 * Every action is followed by settle, so started services and posted work run before the
 * assertions. idleFor moves the main looper's clock forward, which is how progress, track ends and
 * scheduled player errors occur. The last two tests replace the service instance to check how a
 * new service handles a PLAY for a list it has not loaded.
 */
package com.priritor.wardamusic;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play, transport, seek, shuffle, repeat and share as far as AudioService drives them: every
 * test starts from the screen, and Robolectric's MediaPlayer shadow plays the tracks (8 s each).
 */
public class PlaybackTest extends AppTestSupport {

    /**
     * Also the length the screen shows: 8000 ms formats as "0:08".
     */
    private static final int LENGTH = 8000;
    private AudioService service;

    @Before
    public void setUpPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            }
        });
        // setUpHost already created and bound this instance, so service() returns the same object
        // the screen talks to.
        service = service(AudioService.class);
    }

    private View row(final int position) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Works only for a row that is laid out; otherwise findViewHolderForAdapterPosition
        // returns null and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void rowMenu(final int position, final int group) {
        activity.onContextItemSelected(rowItem(position, group));
        settle();
    }

    private void menu(final int id) {
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        settle();
    }

    /**
     * Moves the looper clock forward so the player's progress, completion and scheduled errors
     * happen, then delivers whatever they started.
     */
    private void idleFor(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private String title(final int position) {
        // The titles are compared by position, so title(i) is the expected title of row i in the
        // list that launch loads.
        return activity.getResources().getStringArray(R.array.Audio546367_track_titles)[position];
    }

    @Test
    public void tapOnRowPlaysTrackAndControlsFollow() {
        launch();
        row(1).performClick();
        settle();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title(1), service.getCurrentItem().title);
        assertEquals(title(1), text(R.id.track_title));
        assertEquals("0:08", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        idleFor(3500);
        // After 3500 ms: 3500 / 1000 = 3 seconds, which formats as "0:03".
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void transportButtonsAndMenuStop() {
        launch();
        row(0).performClick();
        settle();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title(0), service.getCurrentItem().title);

        click(R.id.next);
        assertEquals(title(1), text(R.id.track_title));
        // Next goes from row 0 to row 1, and two prevs go 1 to 0 and then wrap to row 2, the last
        // of the three.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(title(2), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuOffersWhatTheStateAllows() {
        launch();
        // Before anything plays, row 0's menu has neither group 16 nor group 17.
        assertNull(rowItem(0, 16));
        assertNull(rowItem(0, 17));
        // After group 14 the service plays and row 0 stops offering it, while row 1 still does.
        rowMenu(0, 14);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertNull(rowItem(0, 14));
        assertNotNull(rowItem(1, 14));

        idleFor(3000);
        // 3000 ms in, group 18 puts the position back to 0 and the shown time follows.
        rowMenu(0, 18);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));

        rowMenu(0, 16);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertNull(rowItem(0, 16));
        rowMenu(0, 14);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Once the service is Stopped, neither group 17 nor group 18 is offered any longer.
        rowMenu(0, 17);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(rowItem(0, 17));
        assertNull(rowItem(0, 18));
    }

    @Test
    public void draggingSeekBarSeeksTheTrack() {
        launch();
        row(0).performClick();
        settle();

        final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        final long now = SystemClock.uptimeMillis();
        final float y = bar.getHeight() / 2f;
        final float left = bar.getPaddingLeft();
        // x is the middle of the track between the paddings; the drag starts at the left edge,
        // moves to x and is released there.
        final float x = left + (bar.getWidth() - left - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();

        final int position = service.getCurrentPosition();
        // Half of the 8000 ms track is 4000, allowed to be off by LENGTH / 20 = 400 ms, since the
        // touch maps to a whole step of the bar.
        assertEquals(LENGTH / 2, position, LENGTH / 20);
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleApplyWhenTrackEnds() {
        launch();
        click(R.id.indicator_repeat);
        row(2).performClick();
        settle();
        // 500 ms past the end, so the completion has run; after the first repeat click, row 2 is
        // still current and playing.
        idleFor(LENGTH + 500);
        assertEquals(title(2), service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        click(R.id.indicator_repeat);
        // After the second repeat click, the end of row 2 moves on to row 0, wrapping past the
        // last row.
        idleFor(LENGTH);
        assertEquals(title(0), service.getCurrentItem().title);

        click(R.id.indicator_shuffle);
        final Playlist list = service.getPlaylist();
        // The track that follows row 0 in the shuffle order, wrapping over the three entries: with
        // [2, 0, 1], indexOf(0) is 1, so the next track is at index 2, which is row 1; if 0 were
        // last, % 3 would pick the first entry.
        final int next = list.shuffleOrder.get((list.shuffleOrder.indexOf(0) + 1) % 3);
        idleFor(LENGTH);
        assertEquals(title(next), service.getCurrentItem().title);
        assertEquals(title(next), text(R.id.track_title));

        // The third repeat click and the second shuffle click leave a mode in which the end of the
        // last row stops playback.
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        row(2).performClick();
        settle();
        idleFor(LENGTH + 500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shareNamesThePlayingTrack() {
        launch();
        row(1).performClick();
        settle();
        menu(R.id.share);
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // send started by the row menu.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, title(1)),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 2 names row 2's title, although row 1 is the one playing.
        rowMenu(2, 4);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, title(2)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackThatCannotBePreparedOrFailsShowsErrorInTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
                // No media info for any source, so the track cannot be prepared and the title
                // shows the error string.
                return null;
            }
        });
        launch();
        row(0).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_playing_track, title(0)),
                text(R.id.track_title));

        // a track that fails while playing
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
                final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
                // The error fires 1000 ms into playback, and idleFor(1500) moves past it.
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return info;
            }
        });
        row(1).performClick();
        settle();
        assertEquals(title(1), text(R.id.track_title));
        idleFor(1500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_playing_track, title(1)),
                text(R.id.track_title));
    }

    /**
     * A PLAY for the screen's list reaches a new service whose load finds no saved list: the
     * screen has the manager expand the list anew, and the service plays the expanded list.
     */
    @Test
    public void playForAListThatIsExpandedAnewPlaysTheExpandedList() {
        launch();
        // Removes the running instance so that service() creates a new one with no list loaded.
        destroy(AudioService.class);
        final AudioService restarted = service(AudioService.class);
        final Intent play = new Intent("com.priritor.wardamusic.audio.action.PLAY", null, app,
                AudioService.class);
        play.putExtra("com.priritor.wardamusic.extra.TRACK_INDEX", 1);
        play.putExtra("com.priritor.wardamusic.extra.PLAYLIST_ID",
                Audio546367_PlaylistManager.getCurrentPlaylist().id);
        // The load intent points at "missing.json", a file that does not exist, while the PLAY
        // names the screen's current list id.
        play.putExtra("com.priritor.wardamusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                app, 0, Audio546367_PlaylistManager.createLoadIntent(app, "missing.json"), 0));
        app.startService(play);
        settle();
        assertEquals(AudioService.PlaybackState.Playing, restarted.getState());
        assertEquals(title(1), restarted.getCurrentItem().title);
    }

    /**
     * Download and play, with the audio service gone once the screen closed: the download's PLAY
     * names the screen's list, so the new service has the manager load it, then plays the copy.
     */
    @Test
    public void playForAnotherListLoadsItThenPlays() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                // Any path returns the bytes of the app's track1.wav asset, so the download is a
                // file the player can open.
                final byte[] body = Files.readAllBytes(Paths.get("src/main/assets/track1.wav"));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            launch();
            // Closing the screen writes the saved list; each occurrence of "track1.wav" in it is
            // then replaced with the server URL, so the relaunched screen lists a remote track.
            controller.pause().stop().destroy();
            settle();
            final File saved = new File(app.getFilesDir(), "Audio546367_playlist.json");
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
            final String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
            Files.write(saved.toPath(), json.replace("track1.wav", url).getBytes("UTF-8"));
            launch();

            // Group 11, the group CacheTest calls DOWNLOAD_AND_PLAY, on row 0.
            activity.onContextItemSelected(rowItem(0, 11));
            // The screen and the service instance are both gone while the download runs; waitFor
            // settles, which delivers the download's PLAY to the new instance.
            controller.pause().stop().destroy();
            destroy(AudioService.class);
            final AudioService restarted = service(AudioService.class);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return restarted.isPlaying();
                }
            });
            assertEquals(url, restarted.getCurrentItem().uri);
            assertEquals(0, restarted.getPlaylist().getCurrentIndex());
            // Index 0 with the remote uri, but not streaming, so the downloaded copy is what
            // plays.
            assertFalse(restarted.isStreaming());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
