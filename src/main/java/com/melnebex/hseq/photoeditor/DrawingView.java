/*
 * Displays a bitmap scaled to fit and centred in the view, and draws finger strokes straight into
 * that bitmap. setBitmap wraps the bitmap in a Canvas and sizes the pen, and updateMatrix, run
 * from setBitmap and on every size change, keeps a bitmap-to-view matrix and its inverse. onDraw
 * paints the bitmap through the matrix, while onTouchEvent maps each touch back through the
 * inverse, so strokes land on bitmap pixels whatever the on-screen scale.
 */
package com.melnebex.hseq.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a mutable bitmap fitted into the view; finger strokes are drawn into the bitmap as red lines.
 */
public class DrawingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * matrix maps bitmap pixels to view coordinates and inverse maps touches back; both stay
     * identity until updateMatrix runs with a bitmap and a non-zero view size.
     */
    private final Matrix matrix = new Matrix(), inverse = new Matrix();
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Previous touch point in bitmap coordinates; each move draws a segment starting here.
     */
    private float lastX, lastY;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** @param b a mutable bitmap; strokes change it in place. */
    public void setBitmap(Bitmap b) {
        bitmap = b;
        canvas = new Canvas(b);
        // Width follows the larger side so strokes look alike on any photo: a 3000-pixel side
        // gives 20 px, and sides under 450 px stay at the 3 px floor.
        paint.setStrokeWidth(Math.max(3f, Math.max(b.getWidth(), b.getHeight()) / 150f));
        updateMatrix();
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        // Before the first layout the view is 0x0, so this returns early and onSizeChanged sets
        // the matrix later.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // The smaller ratio keeps the whole bitmap visible. Example: a 1000x500 view and a
        // 2000x2000 bitmap give scale min(0.5, 0.25) = 0.25, a 500x500 image offset by (250, 0).
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        matrix.invert(inverse);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) c.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no bitmap there is no canvas, so touches are not consumed.
        if (bitmap == null) return false;
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = p[0];
                lastY = p[1];
                // A tap without movement still leaves a dot, and returning true for DOWN is what
                // lets the view receive the following MOVE and UP events.
                canvas.drawPoint(lastX, lastY, paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The shared path is reset so each event draws only the segment since the last
                // point.
                path.reset();
                path.moveTo(lastX, lastY);
                path.lineTo(p[0], p[1]);
                canvas.drawPath(path, paint);
                lastX = p[0];
                lastY = p[1];
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
