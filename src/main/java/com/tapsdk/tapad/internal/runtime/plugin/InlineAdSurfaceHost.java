/*
 * Keeps inline ad roots in a static table keyed by the integer tokens Core holds in place of the
 * view, and every access is synchronized on the class. A root stays registered until release, or
 * until takeOverForFallback hands it back to the host.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.AdType;

import java.util.HashMap;
import java.util.Map;

/** Hands Core a token for an inline ad root; the host can take the root back for a fallback. */
public final class InlineAdSurfaceHost {
    private static final Map<Integer, FrameLayout> ROOTS = new HashMap<>();
    private static int nextToken = 1;

    private InlineAdSurfaceHost() {
    }

    /** A positive token, or 0 for no root. */
    public static synchronized int register(FrameLayout root, AdType adType) {
        if (root == null || adType == null) {
            return 0;
        }
        // Each call takes the next counter value, starting at 1, so 0 stays free to mean no root.
        int token = nextToken++;
        ROOTS.put(token, root);
        return token;
    }

    /** Ends Core's hold on the root and returns it, or null for an unknown token. */
    public static synchronized FrameLayout takeOverForFallback(int token) {
        // The entry is removed, so a later release of this token finds nothing.
        return ROOTS.remove(token);
    }

    public static synchronized void release(int token) {
        ROOTS.remove(token);
    }
}
