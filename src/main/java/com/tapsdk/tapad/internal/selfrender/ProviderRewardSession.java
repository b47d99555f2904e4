package com.tapsdk.tapad.internal.selfrender;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;

/** A provider reward ad as Core's exit guard sees it. */
public interface ProviderRewardSession {
    /** What the reward's host hears: the provider's own events. */
    interface HostEvents extends AdapterAdEventSink {
    }
}
