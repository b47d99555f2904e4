/*
 * Base class whose static dirichlet* methods give fixed answers about adapter and partner
 * versions, capabilities and platform support. A concrete holder extends it and inherits these
 * answers. A holder can also declare its own static method of the same name, which getMethod then
 * finds before the one here.
 */
package com.tapsdk.tapad.group.adapter;

/**
 * An adapter holder that pins no partner version, offers every capability and runs on every
 * platform. The registry reads these dirichlet* answers through getMethod, which finds them on the
 * holder's superclass.
 */
public abstract class UnpinnedAdapterHolder implements AdapterInitializer {

    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static int dirichletPartnerVersionRule() {
        return 0;
    }

    public static int dirichletCapabilityMask() {
        return 63;
    }

    public static String dirichletPinnedPartnerVersion() {
        return "";
    }

    public static String dirichletActualPartnerVersion() {
        return "";
    }

    public static boolean dirichletPlatformSupported() {
        return true;
    }
}
