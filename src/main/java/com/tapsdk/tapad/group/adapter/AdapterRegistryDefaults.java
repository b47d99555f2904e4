package com.tapsdk.tapad.group.adapter;

/**
 * Registry answers of an adapter that pins no partner version, offers every capability and runs
 * on every platform; its holder's dirichlet* methods return these.
 */
public final class AdapterRegistryDefaults {
    public static final int ADAPTER_VERSION_RULE = 1;
    public static final int PARTNER_VERSION_RULE = 0;
    public static final int CAPABILITY_MASK = 63;
    public static final String PARTNER_VERSION = "";
    public static final boolean PLATFORM_SUPPORTED = true;

    private AdapterRegistryDefaults() {
    }
}
