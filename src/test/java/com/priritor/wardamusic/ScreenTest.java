/*
 * Exercises the main screen's toolbar menu, the shuffle and repeat indicators and
 * AspectRatioImageView while no track is playing. Modes are read back from the activity's
 * preferences under PLAYLIST_MODE and REPEAT_MODE, and menu check marks are read only after
 * onPrepareOptionsMenu has been called by hand, so they reflect the stored state.
 */
package com.priritor.wardamusic;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Refresh, shuffle, repeat, kept state, go to current track and AspectRatioImageView without a
 * playing service.
 */
public class ScreenTest extends AppTestSupport {

    /**
     * The options live on the toolbar, so items are looked up in its menu.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The preferences file the activity keeps its modes in, opened with mode 0, which is private
     * to the app.
     */
    private SharedPreferences modes() {
        return activity.getSharedPreferences("com.priritor.wardamusic.AudioActivity", 0);
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpandedAndSaved() {
        launch();
        // Deleting the saved list first makes the later exists check prove that refresh wrote it
        // again.
        final File saved = new File(activity.getFilesDir(), "Audio546367_playlist.json");
        assertTrue(saved.delete());
        final MenuItem refresh = menu().findItem(R.id.refresh);

        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the work is pending and collapses
        // once settle lets it finish.
        assertTrue(refresh.isActionViewExpanded());

        settle();
        assertFalse(refresh.isActionViewExpanded());
        // The status must read SAVED, not just the file exist.
        assertEquals(PlaylistStatus.SAVED, Audio546367_PlaylistManager.readStatus(activity));
        assertTrue(saved.exists());
    }

    @Test
    public void shuffleIndicatorAndMenuToggleTheStoredMode() {
        launch();
        // One tap from the default turns shuffle on and stores SHUFFLE.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        activity.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        // Check marks are recomputed here from the stored mode; without this call they would not
        // be refreshed.
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatIndicatorCyclesThroughTheModes() {
        launch();
        final View indicator = activity.findViewById(R.id.indicator_repeat);
        // Three taps from off step through one track, all tracks and off again; toasts and stored
        // values are paired by index.
        final String[] toasts = {
                activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs),
                activity.getString(R.string.repeat_is_off)};
        final String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            indicator.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes().getString("REPEAT_MODE", null));
        }
        // The menu sets a mode directly rather than stepping the cycle.
        activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void restartKeepsModesListAndStatusText() {
        launch();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // recreate replaces the activity, so the field is pointed at the new instance before
        // anything is read.
        controller.recreate();
        activity = controller.get();
        settle();

        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        // The list still has its three rows and, with no service, the title shows the no-track
        // text.
        assertEquals(3, ((android.support.v7.widget.RecyclerView) activity
                .findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        launch();
        // With nothing playing, going to the current track only shows a toast.
        activity.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioWithinItsTarget() {
        // The view finds its target by id among its parent's views, so the target is the parent
        // itself, sized 400 by 400.
        final FrameLayout target = new FrameLayout(app);
        target.setId(R.id.recycler);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // fit width|height lets both dimensions be bounded, and widthRatio 0.5 caps the width at
        // half the target's 400.
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.targetView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        final AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        target.addView(view);
        // A 100 by 50 bitmap gives the 2:1 ratio the measured size must keep.
        view.setImageDrawable(new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));

        // a 300x300 space capped at half the 400px target: 200 wide, 100 high
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
