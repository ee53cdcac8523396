package no.melnebex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.InputStream;

/** Loads pictures from the camera or the gallery at a size that fits the screen. */
public class DisplayUtils {

    private static DisplayUtils instance;

    private final int screenWidth;
    private final int screenHeight;

    private DisplayUtils(DisplayMetrics metrics) {
        screenWidth = Math.max(1, metrics.widthPixels);
        screenHeight = Math.max(1, metrics.heightPixels);
    }

    public static synchronized void init(Context ctx) {
        instance = new DisplayUtils(ctx.getResources().getDisplayMetrics());
    }

    /** The instance made by init, or one for the system's display when init was not called. */
    public static synchronized DisplayUtils getInstance() {
        if (instance == null) {
            instance = new DisplayUtils(Resources.getSystem().getDisplayMetrics());
        }
        return instance;
    }

    /** The photo in the file, turned upright and scaled to fit the screen; null if unreadable. */
    public Bitmap getBitmapFromCameraFile(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decodeOptions(options));
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(file.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception e) {
            // no EXIF data: keep the picture as stored
        }
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return fit(bitmap);
    }

    /** The picture behind a gallery (content or file) Uri, scaled to fit the screen; null if unreadable. */
    public Bitmap getBitmapFromGalleryUri(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            in = ctx.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decodeOptions(options));
            in.close();
            return bitmap == null ? null : fit(bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /** Options that sample the picture down by a power of two while it stays larger than the screen. */
    private BitmapFactory.Options decodeOptions(BitmapFactory.Options bounds) {
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        int screenLong = Math.max(screenWidth, screenHeight);
        int sample = 1;
        while (longSide / (sample * 2) >= screenLong) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return options;
    }

    /** Scales the bitmap down so its long side is at most the screen's long side. */
    private Bitmap fit(Bitmap bitmap) {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int screenLong = Math.max(screenWidth, screenHeight);
        if (longSide <= screenLong) {
            return bitmap;
        }
        float scale = (float) screenLong / longSide;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
