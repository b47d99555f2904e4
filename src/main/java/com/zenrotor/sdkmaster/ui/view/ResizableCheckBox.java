/*
 * Keeps the button image itself and clears the one CheckBox would draw, then paints the kept image
 * stretched over the whole view in onDraw. State changes such as checked are copied onto the image
 * and trigger a redraw. verifyDrawable lets the image's own invalidations reach this view.
 */
package com.zenrotor.sdkmaster.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;

/** A check box whose button image is drawn at the view's own size instead of the image's. */
public class ResizableCheckBox extends CheckBox {
    private Drawable button;

    public ResizableCheckBox(Context context) {
        super(context);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        button = d;
        // Clearing the built-in button stops CheckBox from drawing the image a second time at its
        // natural size.
        super.setButtonDrawable(null);
        if (d != null) {
            d.setCallback(this);
            d.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // setState returns true only when the image's look changed, so a redraw happens only then.
        if (button != null && button.setState(getDrawableState())) invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == button || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (button != null) {
            // Bounds are set on every draw, so size changes need no extra handling; a 48×48 view
            // draws the image at 48×48 whatever its natural size.
            button.setBounds(0, 0, getWidth(), getHeight());
            button.draw(canvas);
        }
    }
}
