// Part of the CSJ ad SDK stand-in: runs an action on the main thread once a view is attached to a
// window (an ad counts as shown then), and again on each later attach or detach when asked.
package com.bytedance.sdk.openadsdk;

import android.view.View;

final class ShownWatcher {
    private ShownWatcher() {
    }

    static void onAttach(View view, boolean once, Runnable attached, Runnable detached) {
        if (view.isAttachedToWindow()) {
            TTAdSdk.MAIN.post(attached);
            if (once) return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (once) v.removeOnAttachStateChangeListener(this);
                TTAdSdk.MAIN.post(attached);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (detached != null) TTAdSdk.MAIN.post(detached);
            }
        });
    }
}
