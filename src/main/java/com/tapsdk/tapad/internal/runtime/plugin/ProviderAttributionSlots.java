package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

/** The slots Core lays out for the network's attribution (ad logo, source label). */
public final class ProviderAttributionSlots {
    private final List<ViewGroup> slots;

    public ProviderAttributionSlots(List<ViewGroup> slots) {
        this.slots = slots == null ? Collections.<ViewGroup>emptyList() : slots;
    }

    public List<ViewGroup> getSlots() {
        return slots;
    }
}
