/*
 * Robolectric tests for the full-screen image screen, which is started with "url" and "title"
 * extras and loads the picture in the background. Each test pumps the main looper in 500 ms steps
 * until the load outcome is visible. One test checks that a loaded image takes the progress view's
 * place and that the title is shown. The other checks that a failing url leads to the error toast.
 */
package com.melnebex.hseq.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.HseqTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import no.melnebex.hseq.lakeside.R;

public class ImageFullScreenActivityTest extends HseqTestBase {

    /**
     * Builds the activity through setup(), so create, start and resume have run before the test
     * reads any views. The title is always "The team".
     */
    private ImageFullScreenActivity open(String url) {
        Intent i = new Intent(context, ImageFullScreenActivity.class).putExtra("url", url).putExtra("title", "The team");
        return Robolectric.buildActivity(ImageFullScreenActivity.class, i).setup().get();
    }

    /**
     * Moves the paused main looper clock forward 500 ms so that callbacks posted by the image load
     * can run. waitFor calls it again on each poll.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void loadsTheImageAndShowsItsTitle() throws Exception {
        ImageFullScreenActivity a = open("https://www.hseq-lakeside.example/images/team.png");
        ImageView image = a.findViewById(R.id.image);
        waitFor(() -> {
            idle();
            return image.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        // A width of 640 shows that the decoded picture from team.png, not some other drawable,
        // was put into the view.
        assertEquals(640, image.getDrawable().getIntrinsicWidth());
        assertEquals("The team", ((TextView) a.findViewById(R.id.formName)).getText().toString());
    }

    @Test
    public void failingUrlShowsToast() throws Exception {
        // missing.jpg is expected to fail. The test waits for any toast and only then checks its
        // text.
        open("https://www.hseq-lakeside.example/images/missing.jpg");
        waitFor(() -> {
            idle();
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals(context.getString(R.string.news_image_error), ShadowToast.getTextOfLatestToast());
    }
}
