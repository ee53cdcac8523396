/*
 * Shows a picture through one matrix that holds both the fit-to-view scale and the user's zoom and
 * pan. resetZoom rebuilds that matrix whenever the picture or the view size changes, and the
 * gestures edit it in place; keepInside then shifts it so no gap opens at an edge. Zoom is always
 * read back from the matrix, so no separate zoom value has to be kept in step.
 */
package no.melnebex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted to the view and lets the user zoom it: pinch to zoom
 * (1x to 4x), drag to pan while zoomed, double tap to zoom in or back out.
 */
public class TouchImageView extends ImageView {

    public static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Set only after super() returns, so it is still null while ImageView's constructor runs and
     * may call the overridden setters; the null checks rely on this.
     */
    private Matrix matrix;
    /** The scale at which the picture fits the view; zoom is measured against it. */
    private float fitScale = 1f;
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 margin absorbs float error after zooming back to 1, so a picture that
                // only looks fitted still counts as not zoomed.
                if (getZoom() > 1.01f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only for a tap that no second tap follows, so click listeners still work
                // without reacting to double taps.
                return performClick();
            }
        });
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the fit scale, so any zoom and pan is dropped.
        resetZoom();
    }

    /** The current zoom, 1 when the picture just fits the view. */
    public float getZoom() {
        if (matrix == null) {
            return 1f;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        // Scale X alone is enough because the matrix is only ever scaled uniformly; fitScale 0.25
        // and a matrix scale of 0.5 give zoom 2.
        return values[Matrix.MSCALE_X] / fitScale;
    }

    /** Fits the picture into the view, centred. */
    public void resetZoom() {
        if (matrix == null) {
            return; // called from ImageView's constructor
        }
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        matrix.reset();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // Example: a 1000×500 content area and a 2000×2000 picture give min(0.5, 0.25) = 0.25,
            // a 500×500 image shifted right by 250 to centre it.
            fitScale = Math.min(vw / dw, vh / dh);
            matrix.setScale(fitScale, fitScale);
            matrix.postTranslate((vw - dw * fitScale) / 2f, (vh - dh * fitScale) / 2f);
        } else {
            fitScale = 1f;
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom();
        // Clamps the new zoom to 1..MAX_ZOOM and applies only the ratio still allowed; zoom 3 with
        // factor 2 gives target 4 and f = 4/3.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float f = target / zoom;
        // Scaling about the focus keeps the point under the fingers or the tap in place on screen.
        matrix.postScale(f, f, focusX, focusY);
        keepInside();
    }

    /** Centres the picture on an axis where it is smaller than the view, else closes gaps at the edges. */
    private void keepInside() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        matrix.postTranslate(offset(r.left, r.right, vw), offset(r.top, r.bottom, vh));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, float size) {
        float length = end - start;
        if (length <= size) {
            // On a 500-wide axis, a picture spanning 40..440 moves by 50 − 40 = 10 to sit at
            // 50..450; a longer one at 20..900 moves by −20 to close the left gap.
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger, outside a pinch, and while zoomed in; at fit size the
                // picture stays centred.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && getZoom() > 1.01f) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInside();
                }
                // Updated even when not panning, so the next move measures from here and the
                // picture does not jump when panning starts.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking continues from one still down: pointer 1 if the
                // first one lifted, else pointer 0.
                int up = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(up), event.getY(up));
                break;
            default:
                break;
        }
        return true;
    }
}
