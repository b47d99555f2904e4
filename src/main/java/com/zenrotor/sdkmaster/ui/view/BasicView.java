/*
 * Base layout for views built in code: every constructor ends by calling init, so subclasses build
 * their children there. init runs inside the superclass constructor, before the subclass's own
 * field initializers have run, so fields it sets can be overwritten afterwards.
 */
package com.zenrotor.sdkmaster.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** Base of the SDK's code-built views: each constructor hands over to {@link #init(Context)}. */
public abstract class BasicView extends RelativeLayout {
    public BasicView(Context context) {
        super(context);
        init(context);
    }

    public BasicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BasicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected abstract void init(Context context);
}
