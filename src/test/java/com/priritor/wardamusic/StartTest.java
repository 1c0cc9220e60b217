/*
 * Starts the activity from nothing and checks the toolbar title, the play control, one list row
 * per title in the resource array, and the saved playlist file. It prints each laid-out row's
 * title and renders the decor view into a PNG using native graphics. It then edits the saved JSON
 * and relaunches: an untouched timestamp shows the edited title, while one two days old brings
 * back the resource title.
 */
package com.priritor.wardamusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Opening the screen, and the README's start command: the launcher opens the screen, the list is
 * expanded from the resource arrays and saved, and a later start loads the saved file. Writes
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestSupport {

    @Test
    public void opensScreenExpandsListAndLoadsItLater() throws Exception {
        launch();

        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio546367_activity_title), toolbar.getTitle());
        assertNotNull(activity.findViewById(R.id.play));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final String[] titles = activity.getResources().getStringArray(R.array.Audio546367_track_titles);
        // The adapter count, not the number of laid-out children, is compared with the resource
        // titles.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        final File saved = new File(activity.getFilesDir(), "Audio546367_playlist.json");
        assertTrue(saved.exists());

        // Only laid-out children are printed, which may be fewer than the adapter's rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; drawing real pixels relies on the
        // NATIVE graphics mode set on the class.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // a second start within a day loads the saved list instead of expanding it
        controller.pause().stop().destroy();
        // Lets the teardown finish before the saved file is edited.
        settle();
        final String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Changing the first title in the file shows whether the next launch reads the file or the
        // resource arrays.
        Files.write(saved.toPath(), json.replace(titles[0], "Loaded title").getBytes("UTF-8"));
        launch();
        final RecyclerView loaded = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals("Loaded title", ((TextView) loaded.getChildAt(0)
                .findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAnew() throws Exception {
        launch();
        controller.pause().stop().destroy();
        settle();
        final File saved = new File(activity.getFilesDir(), "Audio546367_playlist.json");
        final String[] titles = activity.getResources().getStringArray(R.array.Audio546367_track_titles);
        // The timestamp is set 2 * 86400000 ms, 48 hours, into the past, beyond the one-day limit;
        // replaceFirst only matches a number written straight after the colon.
        final String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8")
                .replace(titles[0], "Stale title")
                .replaceFirst("\"timestamp\":\\d+",
                        "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L));
        Files.write(saved.toPath(), json.getBytes("UTF-8"));

        launch();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The resource title is back, so the stale file was ignored and the list expanded anew.
        assertEquals(titles[0], ((TextView) list.getChildAt(0)
                .findViewById(R.id.row_title)).getText().toString());
    }
}
