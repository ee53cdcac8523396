/*
 * Sizes an ImageView so that its height always comes from its measured width, ignoring the height
 * the parent offers, and crops the picture to that box unless the layout picks a scale type.
 */
package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/** An ImageView whose height follows its width at a fixed ratio (height / width 9:16). */
public class FixedRatioImageView extends ImageView {

    private static final float RATIO = 9f / 16f;

    public FixedRatioImageView(Context context) {
        this(context, null);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without a scaleType in the layout the picture fills the box.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // With no width to work from, ImageView measures itself first and the width it chose is
        // used instead.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED || width == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = getMeasuredWidth();
        }
        // Example: a width of 1080 gives 1080 × 9/16 = 607.5, which rounds to 608.
        setMeasuredDimension(width, Math.round(width * RATIO));
    }
}
