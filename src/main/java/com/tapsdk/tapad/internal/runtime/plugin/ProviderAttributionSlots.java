package com.tapsdk.tapad.internal.runtime.plugin;

/** The slots Core lays out for the network's attribution (ad logo, source label), passed through to the bindings. */
public final class ProviderAttributionSlots {
}
