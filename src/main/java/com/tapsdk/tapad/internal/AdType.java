/*
 * Declares a single constant, SplashAd; no other surface kind exists.
 */
package com.tapsdk.tapad.internal;

/** The kinds of surface Core hosts. */
public enum AdType {
    SplashAd
}
