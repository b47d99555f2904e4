/*
 * Minimal handle for a loaded candidate: its track id and a way to destroy it.
 */
package com.tapsdk.tapad.group.ads;

/** A loaded ad candidate before it is handed out as a public ad. */
public interface DirichletAd {
    void destroy();

    String getTrackId();
}
