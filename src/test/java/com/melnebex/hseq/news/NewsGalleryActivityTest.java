/*
 * Tests for the photo grid of a news gallery, which is started with a news title and a gallery id.
 * For gallery 3 the grid fills in the background with three photos, the navbar shows the news
 * title and the empty placeholder is hidden. Tapping a cell opens the full-screen image screen
 * with that photo's url and title. An empty gallery id shows the placeholder with the
 * photos-unavailable text.
 */
package com.melnebex.hseq.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melnebex.hseq.HseqTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import no.melnebex.hseq.lakeside.R;

public class NewsGalleryActivityTest extends HseqTestBase {

    /**
     * Passes the same news title every time. Only the gallery id changes between tests.
     */
    private NewsGalleryActivity open(String galleryId) {
        Intent i = new Intent(context, NewsGalleryActivity.class).putExtra("news_title", "Workshop open day")
                .putExtra("photogallery_id", galleryId);
        return Robolectric.buildActivity(NewsGalleryActivity.class, i).setup().get();
    }

    @Test
    public void gridShowsGalleryAndTapOpensPhotoFullScreen() throws Exception {
        NewsGalleryActivity a = open("3");
        GridView grid = a.findViewById(R.id.gridView);
        // The adapter is set in the background, so the test polls until it exists and holds three
        // photos.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals("Workshop open day", ((TextView) a.findViewById(R.id.navbarTitle)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.empty_placeholder_layout).getVisibility());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("The team", ((TextView) cell.findViewById(R.id.title)).getText().toString());

        // Position 1 is the second photo. Its url and title must be passed on unchanged.
        grid.performItemClick(null, 1, 0);
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageFullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("https://www.hseq-lakeside.example/images/station.png", full.getStringExtra("url"));
        assertEquals("Safety station", full.getStringExtra("title"));
    }

    @Test
    public void galleryWithoutPhotosShowsPlaceholder() {
        // With an empty id the placeholder and its label are already set when setup returns, so
        // this test does not wait.
        NewsGalleryActivity a = open("");
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_placeholder_layout).getVisibility());
        assertEquals(context.getString(R.string.news_photos_unavailable),
                ((TextView) a.findViewById(R.id.label1)).getText().toString());
    }
}
