/*
 * Keeps a process-wide set of candidates admitted to fullscreen, so a second show of the same
 * candidate is refused. The WeakHashMap lets a claim disappear with its candidate, and the
 * synchronized wrapper makes add atomic.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.internal.utils.ActivityUtil;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Admits each fullscreen candidate to the screen once, only while valid and on a live Activity. */
final class MediationShowAdmissionBridge {
    private static final Set<AdapterAdCandidate<?>> CLAIMED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private MediationShowAdmissionBridge() {
    }

    /** kind is the fullscreen format (1 reward, 2 interstitial); false refuses the show. */
    static boolean claimFullscreen(AdapterAdCandidate<?> candidate, int kind, Activity activity, boolean valid) {
        if (candidate == null || !valid || activity == null || ActivityUtil.isActivityNotAlive(activity)) {
            return false;
        }
        // add returns false for a candidate already present, which turns a repeat claim into a
        // refusal.
        return CLAIMED.add(candidate);
    }
}
