/*
 * Marks a session as an interstitial; it adds no methods to the base contract.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterInterstitialSession extends AdapterAdSession {
}
