/*
 * Gives image-only buttons visual feedback by working out the view's alpha again each time its
 * drawable state changes.
 */
package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An ImageButton that fades while pressed or disabled, so image-only buttons show feedback. */
public class ASImageButton extends ImageButton {

    public ASImageButton(Context context) {
        super(context);
    }

    public ASImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ASImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Disabled wins over pressed: a disabled button stays at 0.4 even while touched, a pressed
        // one gets 0.6, and any other is fully opaque.
        setAlpha(!isEnabled() ? 0.4f : isPressed() ? 0.6f : 1f);
    }
}
