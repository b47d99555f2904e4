/*
 * A FrameLayout that holds at most one content view at a time: each setAdContent call replaces the
 * previous content, and destroy empties it and detaches it from its parent.
 */
package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.AdNetworkType;

/** Hosts a network's ad view (media or template) inside the app's layout. */
public class DirichletAdView extends FrameLayout {
    public DirichletAdView(Context context) {
        super(context);
    }

    /** Moves content into this view, keeping its own LayoutParams or else filling it; format (described to accessibility) and network say what it shows. */
    public void setAdContent(View content, String format, AdNetworkType networkType) {
        // Set before the null check, so a null content still updates the description and clears
        // the old view.
        setContentDescription(format);
        removeAllViews();
        if (content == null) {
            return;
        }
        // The view is detached from its old parent first, because addView throws an
        // IllegalStateException for a child that already has a parent.
        ViewParent parent = content.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(content);
        }
        addView(content);
    }

    /**
     * Removes the children before detaching itself; calling it again leaves nothing further to
     * remove.
     */
    public void destroy() {
        removeAllViews();
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
