/*
 * Loads the JPEG named by the "filepath" extra as a mutable bitmap, lets the user draw on it in a
 * DrawingView, and on Save writes the result as a new JPEG beside the original. No path, an
 * unreadable file or a failed decode ends the screen at once with a toast and RESULT_CANCELED. A
 * failed write shows a toast and leaves the screen open for another try; Cancel ends with
 * RESULT_CANCELED.
 */
package com.melnebex.hseq.photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.lakeside.R;

/**
 * Draws red strokes over the photo at extra "filepath" (.jpg); Save writes "<name>_edit.jpg" beside
 * it (what QuickReportActivity reloads on EDIT_PHOTO) and returns RESULT_OK.
 */
public class PhotoEditor extends BaseHSEQActivity {

    private DrawingView drawingView;
    private String filepath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_editor);
        drawingView = (DrawingView) findViewById(R.id.drawingView);
        filepath = getIntent().getStringExtra("filepath");
        Bitmap b = null;
        if (filepath != null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // DrawingView draws into the bitmap in place, so a mutable one is requested; the check
            // below copies it into a mutable ARGB_8888 bitmap if the decoder still returns an
            // immutable one.
            opt.inMutable = true;
            try (FileInputStream in = new FileInputStream(filepath)) {
                b = BitmapFactory.decodeStream(in, null, opt);
            } catch (Exception e) {
                b = null;
            }
        }
        if (b != null && !b.isMutable()) {
            b = b.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (b == null) {
            Toast.makeText(this, R.string.photo_editor_load_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            // finish() does not stop onCreate, so this return keeps the buttons from being wired
            // to a screen with no bitmap.
            return;
        }
        drawingView.setBitmap(b);
        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void save() {
        // Same name rule as the reader in QuickReportActivity.
        String target = filepath.replace(".jpg", "_edit.jpg");
        try (FileOutputStream out = new FileOutputStream(target)) {
            // Written as JPEG at quality 90; RESULT_OK is set only after the stream closes without
            // an exception.
            drawingView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Toast.makeText(this, R.string.photo_editor_save_error, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
