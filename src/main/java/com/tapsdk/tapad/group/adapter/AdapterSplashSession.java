/*
 * A loaded splash session that also reports when it expires.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterSplashSession extends AdapterAdSession {
    /** When the ad stops being valid (epoch ms); 0 when the network gives none. */
    long getExpirationTimestamp();
}
