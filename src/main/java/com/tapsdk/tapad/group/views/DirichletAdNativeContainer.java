/*
 * A plain FrameLayout with only the Context constructor, so it is built in code rather than
 * inflated from XML.
 */
package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.widget.FrameLayout;

/** The container an app puts a self-rendered ad's views into; the network binds its tracking to it. */
public class DirichletAdNativeContainer extends FrameLayout {
    public DirichletAdNativeContainer(Context context) {
        super(context);
    }
}
