/*
 * Works out, by looking up class and method names through a ClassInspector, which ad network
 * adapters and vendor SDKs are packaged and what registry metadata each adapter reports. A
 * NetworkSpec maps each network type to the class names to probe. The private detect checks the
 * adapter marker, vendor SDK and manager holder in turn, stops at the first one missing, and
 * records the reason in a Capability. A Capability can become an AdapterRegistryNativeBridge.Fact
 * only if registry metadata was checked. Packaging-only detection skips that check for every
 * network except AD_TAP.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class AdNetworkCapabilityDetector {
    /**
     * Names of public static no-argument methods looked up on the manager holder class; their
     * results fill the registry fields of a Capability.
     */
    private static final String METHOD_ACTUAL_PARTNER_VERSION = "dirichletActualPartnerVersion";
    private static final String METHOD_ADAPTER_VERSION_RULE = "dirichletAdapterVersionRule";
    private static final String METHOD_CAPABILITY_MASK = "dirichletCapabilityMask";
    private static final String METHOD_PARTNER_VERSION_RULE = "dirichletPartnerVersionRule";
    private static final String METHOD_PINNED_PARTNER_VERSION = "dirichletPinnedPartnerVersion";
    private static final String METHOD_PLATFORM_SUPPORTED = "dirichletPlatformSupported";

    /**
     * Values stored as Capability.unavailableReason; REASON_AVAILABLE is also set when every class
     * is present but the registry metadata is not ready.
     */
    static final String REASON_ADAPTER_NOT_PACKAGED = "adapter_not_packaged";
    static final String REASON_AVAILABLE = "available";
    static final String REASON_ENTRY_POINT_NOT_FOUND = "entry_point_not_found";
    static final String REASON_SDK_NOT_PACKAGED = "sdk_not_packaged";
    static final String REASON_UNSUPPORTED_NETWORK = "unsupported_network";
    public static final int SCHEMA_VERSION = 1;

    /**
     * Fixed iteration order for detectAll and detectAllPackaged; a type not listed here never
     * appears in their maps.
     */
    private static final AdNetworkType[] KNOWN_NETWORKS = new AdNetworkType[]{
            AdNetworkType.AD_TAP,
            AdNetworkType.AD_TT,
            AdNetworkType.AD_GDT,
            AdNetworkType.AD_IQY,
            AdNetworkType.AD_BD,
    };

    private AdNetworkCapabilityDetector() {
    }

    public static Capability detect(AdNetworkType networkType) {
        // Each call builds a new reflection inspector over this class's own class loader; the two
        // detectAll variants below do the same.
        return detect(networkType, new ReflectionClassInspector(AdNetworkCapabilityDetector.class.getClassLoader()));
    }

    public static Map<AdNetworkType, Capability> detectAll() {
        return detectAll(new ReflectionClassInspector(AdNetworkCapabilityDetector.class.getClassLoader()));
    }

    public static Map<AdNetworkType, Capability> detectAllPackaged() {
        return detectAllPackaged(new ReflectionClassInspector(AdNetworkCapabilityDetector.class.getClassLoader()));
    }

    public static Capability detectPackaged(AdNetworkType networkType, ClassInspector inspector) {
        // All networks except AD_TAP are only checked for packaging, without reading registry metadata.
        return detect(networkType, inspector, networkType != AdNetworkType.AD_TAP);
    }

    /**
     * Returns an empty string for null or for any type without a NetworkSpec; the next getter does
     * the same.
     */
    public static String getAdapterPackageName(AdNetworkType networkType) {
        NetworkSpec spec = getNetworkSpec(networkType);
        return spec == null ? "" : spec.adapterPackageName;
    }

    public static String getManagerHolderClassName(AdNetworkType networkType) {
        NetworkSpec spec = getNetworkSpec(networkType);
        return spec == null ? "" : spec.managerHolderClassName;
    }

    /**
     * Builds a new NetworkSpec on each call; null here makes detect report
     * REASON_UNSUPPORTED_NETWORK.
     */
    private static NetworkSpec getNetworkSpec(AdNetworkType networkType) {
        if (networkType == null) {
            return null;
        }

        switch (networkType) {
            case AD_TAP:
                // For AD_TAP the vendor SDK class and the manager holder are the same class, so
                // the SDK check and the entry-point check probe one name, and the version is read
                // from SDK_VERSION_NAME rather than VERSION_NAME.
                return new NetworkSpec(
                        "com.tapsdk.tapad.lib_tapadadapter",
                        "com.tapsdk.tapad.BuildConfig",
                        "SDK_VERSION_NAME",
                        "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder",
                        "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder"
                );
            case AD_TT:
                return optionalNetworkSpec("com.tapsdk.tapad.lib_csjadapter", "CSJ", "com.bytedance.sdk.openadsdk.TTAdSdk");
            case AD_GDT:
                return optionalNetworkSpec("com.tapsdk.tapad.lib_gdtadapter", "GDT", "com.qq.e.comm.managers.GDTAdSdk");
            case AD_IQY:
                return optionalNetworkSpec("com.tapsdk.tapad.lib_iqyadapter", "IQY", "com.mcto.sspsdk.QySdk");
            case AD_BD:
                return optionalNetworkSpec("com.tapsdk.tapad.lib_bdadapter", "BD", "com.baidu.mobads.sdk.api.AdSettings");
            default:
                return null;
        }
    }

    // Registry metadata counts as present only when every metadata method exists.
    private static boolean hasRegistryMetadata(ClassInspector inspector, String managerHolderClassName) {
        return inspector.hasStaticMethod(managerHolderClassName, METHOD_ADAPTER_VERSION_RULE)
                && inspector.hasStaticMethod(managerHolderClassName, METHOD_PARTNER_VERSION_RULE)
                && inspector.hasStaticMethod(managerHolderClassName, METHOD_CAPABILITY_MASK)
                && inspector.hasStaticMethod(managerHolderClassName, METHOD_PINNED_PARTNER_VERSION)
                && inspector.hasStaticMethod(managerHolderClassName, METHOD_ACTUAL_PARTNER_VERSION)
                && inspector.hasStaticMethod(managerHolderClassName, METHOD_PLATFORM_SUPPORTED);
    }

    /**
     * Names derive from the package: package p with suffix X gives marker class p.BuildConfig,
     * read through VERSION_NAME, and manager holder p.TapXManagerHolder.
     */
    private static NetworkSpec optionalNetworkSpec(String adapterPackageName, String vendorSuffix, String vendorSdkClassName) {
        return new NetworkSpec(
                adapterPackageName,
                adapterPackageName + ".BuildConfig",
                "VERSION_NAME",
                vendorSdkClassName,
                adapterPackageName + ".Tap" + vendorSuffix + "ManagerHolder"
        );
    }

    public static Capability detect(AdNetworkType networkType, ClassInspector inspector) {
        return detect(networkType, inspector, false);
    }

    public static Map<AdNetworkType, Capability> detectAll(ClassInspector inspector) {
        // EnumMap keeps entries in enum declaration order; the returned map cannot be modified,
        // and every Capability in it can be converted with toRegistryFact.
        EnumMap<AdNetworkType, Capability> result = new EnumMap<>(AdNetworkType.class);
        for (AdNetworkType networkType : KNOWN_NETWORKS) {
            result.put(networkType, detect(networkType, inspector));
        }
        return Collections.unmodifiableMap(result);
    }

    public static Map<AdNetworkType, Capability> detectAllPackaged(ClassInspector inspector) {
        EnumMap<AdNetworkType, Capability> result = new EnumMap<>(AdNetworkType.class);
        for (AdNetworkType networkType : KNOWN_NETWORKS) {
            result.put(networkType, detectPackaged(networkType, inspector));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Checks run in a fixed order (adapter marker, vendor SDK, manager holder), and the first
     * missing class decides the reason. Both rules become 0 and the mask becomes 63 whenever the
     * registry is not ready or not read.
     */
    private static Capability detect(AdNetworkType networkType, ClassInspector inspector, boolean packagingOnly) {
        NetworkSpec spec = getNetworkSpec(networkType);
        if (spec == null) {
            // The last flag marks whether registry metadata was checked; with packagingOnly
            // true it is false, so toRegistryFact on this result throws.
            return new Capability(networkType, false, false, false, false, "", 0, 0, 63, "", "", false, REASON_UNSUPPORTED_NETWORK, !packagingOnly);
        }

        // The SDK check runs even when the adapter is missing, so an adapter-missing result still
        // reports whether the SDK is there.
        boolean adapterPresent = inspector.isClassPresent(spec.adapterMarkerClassName);
        boolean sdkPresent = inspector.isClassPresent(spec.vendorSdkClassName);
        // The version is read only from a present marker class, so a missing adapter leaves it
        // empty.
        String adapterVersion = adapterPresent
                ? inspector.readStaticString(spec.adapterMarkerClassName, spec.adapterVersionFieldName)
                : "";
        if (!adapterPresent) {
            return new Capability(networkType, false, sdkPresent, false, false, adapterVersion, 0, 0, 63, "", "", false, REASON_ADAPTER_NOT_PACKAGED, !packagingOnly);
        }
        if (!sdkPresent) {
            return new Capability(networkType, true, false, false, false, adapterVersion, 0, 0, 63, "", "", false, REASON_SDK_NOT_PACKAGED, !packagingOnly);
        }
        if (!inspector.isClassPresent(spec.managerHolderClassName)) {
            return new Capability(networkType, true, true, false, false, adapterVersion, 0, 0, 63, "", "", false, REASON_ENTRY_POINT_NOT_FOUND, !packagingOnly);
        }
        // Packaging-only check: registry metadata is not read.
        if (packagingOnly) {
            return new Capability(networkType, true, true, true, false, adapterVersion, 0, 0, 63, "", "",
                false, REASON_AVAILABLE, false);
        }
        // All six metadata methods must exist before any of them is invoked.
        boolean registryMetadataPresent = hasRegistryMetadata(inspector, spec.managerHolderClassName);
        // The -1 fallback lies outside the 0 to 4 range, so a failed or non-numeric result makes
        // registryReady false; the partner rule below works the same way.
        int adapterVersionRule = registryMetadataPresent
                ? inspector.invokeStaticInt(spec.managerHolderClassName, METHOD_ADAPTER_VERSION_RULE, -1)
                : -1;
        int partnerVersionRule = registryMetadataPresent
                ? inspector.invokeStaticInt(spec.managerHolderClassName, METHOD_PARTNER_VERSION_RULE, -1)
                : -1;
        boolean registryReady = registryMetadataPresent
                && isVersionRule(adapterVersionRule)
                && isVersionRule(partnerVersionRule);
        // With metadata present but a non-numeric result, the mask falls back to 0; with metadata
        // absent it is 63.
        int capabilityMask = registryMetadataPresent
                ? inspector.invokeStaticInt(spec.managerHolderClassName, METHOD_CAPABILITY_MASK, 0)
                : 63;
        // The pinned and actual partner versions are invoked even when the registry is not ready.
        // Because of the && short-circuit, the platform method is called only when registryReady
        // is true, and otherwise the result is false.
        return new Capability(
                networkType,
                true,
                true,
                true,
                registryReady,
                adapterVersion,
                registryReady ? adapterVersionRule : 0,
                registryReady ? partnerVersionRule : 0,
                capabilityMask,
                inspector.invokeStaticString(spec.managerHolderClassName, METHOD_PINNED_PARTNER_VERSION),
                inspector.invokeStaticString(spec.managerHolderClassName, METHOD_ACTUAL_PARTNER_VERSION),
                registryReady && inspector.invokeStaticBoolean(spec.managerHolderClassName, METHOD_PLATFORM_SUPPORTED, false),
                REASON_AVAILABLE,
            true
        );
    }

    /**
     * Accepts exactly five rule values, 0 through 4.
     */
    private static boolean isVersionRule(int rule) {
        return rule >= 0 && rule <= 4;
    }

    /**
     * Immutable result of one detection; fields are set once in the constructor and only read
     * afterward.
     */
    public static final class Capability {
        private final AdNetworkType networkType;
        private final boolean adapterPresent;
        private final boolean sdkPresent;
        private final boolean entryPointPresent;
        private final boolean registryMetadataPresent;
        private final String adapterVersion;
        private final int adapterVersionRule;
        private final int partnerVersionRule;
        private final int capabilityMask;
        private final String pinnedPartnerVersion;
        private final String actualPartnerVersion;
        private final boolean platformSupported;
        private final String unavailableReason;
        /**
         * True for every result of the full detect. It is false for non-AD_TAP results of
         * detectPackaged, so toRegistryFact throws for them.
         */
        private final boolean registryMetadataChecked;

        public Capability(
                AdNetworkType networkType,
                boolean adapterPresent,
                boolean sdkPresent,
                boolean entryPointPresent,
                boolean registryMetadataPresent,
                String adapterVersion,
                int adapterVersionRule,
                int partnerVersionRule,
                int capabilityMask,
                String pinnedPartnerVersion,
                String actualPartnerVersion,
                boolean platformSupported,
                String unavailableReason,
                boolean registryMetadataChecked) {
            this.networkType = networkType;
            this.adapterPresent = adapterPresent;
            this.sdkPresent = sdkPresent;
            this.entryPointPresent = entryPointPresent;
            this.registryMetadataPresent = registryMetadataPresent;
            this.adapterVersion = adapterVersion;
            this.adapterVersionRule = adapterVersionRule;
            this.partnerVersionRule = partnerVersionRule;
            this.capabilityMask = capabilityMask;
            this.pinnedPartnerVersion = pinnedPartnerVersion;
            this.actualPartnerVersion = actualPartnerVersion;
            this.platformSupported = platformSupported;
            this.unavailableReason = unavailableReason;
            this.registryMetadataChecked = registryMetadataChecked;
        }

        public String getActualPartnerVersion() {
            return actualPartnerVersion;
        }

        public String getAdapterVersion() {
            return adapterVersion;
        }

        public AdNetworkType getNetworkType() {
            return networkType;
        }

        public String getUnavailableReason() {
            return unavailableReason;
        }

        public boolean isAdapterPresent() {
            return adapterPresent;
        }

        /**
         * Looks only at class presence and ignores registry metadata, so a packaging-only result
         * with all three classes present counts as available.
         */
        public boolean isAvailable() {
            return adapterPresent && sdkPresent && entryPointPresent;
        }

        public boolean isSdkPresent() {
            return sdkPresent;
        }

        /**
         * Packs presence flags into an availability bit set and copies the stored versions, rules
         * and mask into a Fact.
         */
        public AdapterRegistryNativeBridge.Fact toRegistryFact(boolean packagingOnly, String initializeSdkId) {
            if (!registryMetadataChecked) {
                throw new IllegalStateException("packaging-only capability requires registry detection");
            }
            // Availability bit flags: 0x21 always set, 0x02 adapter, 0x04 SDK, 0x08 methods, 0x10 platform.
            int availability;
            // Trace: with adapter and SDK present, entry point and metadata present, and platform
            // supported, the value is 35 | 4 | 8 | 0x10 = 63. With the adapter missing and nothing
            // else present it is 33.
            if (adapterPresent) {
                availability = 35;
            } else {
                availability = 33;
            }
            if (sdkPresent) {
                availability |= 4;
            }
            if (entryPointPresent && registryMetadataPresent) {
                availability |= 8;
            }
            if (platformSupported) {
                availability |= 0x10;
            }
            // A null network type becomes id 0. With packagingOnly the adapter version rule is
            // sent as 0, while the partner rule and mask are sent unchanged.
            return new AdapterRegistryNativeBridge.Fact(
                    networkType == null ? 0 : networkType.getValue(),
                    availability,
                    packagingOnly ? 0 : adapterVersionRule,
                    partnerVersionRule,
                    capabilityMask,
                    adapterVersion,
                    initializeSdkId,
                    pinnedPartnerVersion,
                    actualPartnerVersion
            );
        }
    }

    /**
     * An implementation that supplies only the two abstract methods reports no static methods, so
     * detect never sees registry metadata, keeps mask 63 and sets both rules to 0.
     */
    public interface ClassInspector {
        boolean isClassPresent(String className);

        default boolean hasStaticMethod(String className, String methodName) {
            return false;
        }

        String readStaticString(String className, String fieldName);

        default boolean invokeStaticBoolean(String className, String methodName, boolean defaultValue) {
            return defaultValue;
        }

        default int invokeStaticInt(String className, String methodName, int defaultValue) {
            return defaultValue;
        }

        default String invokeStaticString(String className, String methodName) {
            return "";
        }
    }

    /**
     * Class and field names for one network; adapterPackageName is exposed only through
     * getAdapterPackageName.
     */
    public static final class NetworkSpec {
        final String adapterPackageName;
        final String adapterMarkerClassName;
        final String adapterVersionFieldName;
        final String vendorSdkClassName;
        final String managerHolderClassName;

        public NetworkSpec(
                String adapterPackageName,
                String adapterMarkerClassName,
                String adapterVersionFieldName,
                String vendorSdkClassName,
                String managerHolderClassName) {
            this.adapterPackageName = adapterPackageName;
            this.adapterMarkerClassName = adapterMarkerClassName;
            this.adapterVersionFieldName = adapterVersionFieldName;
            this.vendorSdkClassName = vendorSdkClassName;
            this.managerHolderClassName = managerHolderClassName;
        }
    }

    /**
     * Probes classes through the given loader and turns every lookup or invocation failure into a
     * default value instead of an exception.
     */
    public static final class ReflectionClassInspector implements ClassInspector {
        private final ClassLoader classLoader;

        public ReflectionClassInspector(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        private Object invokeStatic(String className, String methodName) {
            try {
                // Passing false to forName skips static initialization for the lookup; getMethod
                // finds only public methods, inherited ones included.
                Method method = Class.forName(className, false, classLoader).getMethod(methodName);
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0) {
                    return null;
                }
                // Invoking a static method initializes its class, and an exception thrown inside
                // it arrives as InvocationTargetException, which the catch turns into null.
                return method.invoke(null);
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                return null;
            }
        }

        @Override
        public boolean hasStaticMethod(String className, String methodName) {
            try {
                // Same lookup as invokeStatic but without calling the method, so the class stays
                // uninitialized.
                Method method = Class.forName(className, false, classLoader).getMethod(methodName);
                return Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0;
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                return false;
            }
        }

        @Override
        public boolean invokeStaticBoolean(String className, String methodName, boolean defaultValue) {
            Object value = invokeStatic(className, methodName);
            // Any non-Boolean result, including null from a failed call, yields defaultValue.
            return value instanceof Boolean ? (Boolean) value : defaultValue;
        }

        @Override
        public int invokeStaticInt(String className, String methodName, int defaultValue) {
            Object value = invokeStatic(className, methodName);
            // Any Number type is accepted and narrowed by intValue, so a Long or Double result is
            // truncated, for example 2.9 gives 2.
            return value instanceof Number ? ((Number) value).intValue() : defaultValue;
        }

        @Override
        public String invokeStaticString(String className, String methodName) {
            Object value = invokeStatic(className, methodName);
            // Any non-null result is turned into a string, so non-String return types are accepted
            // too.
            return value == null ? "" : String.valueOf(value);
        }

        @Override
        public boolean isClassPresent(String className) {
            try {
                // Loads the class without initializing it; a NoClassDefFoundError from a broken
                // dependency counts as absent through the LinkageError catch.
                Class.forName(className, false, classLoader);
                return true;
            } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
                return false;
            }
        }

        @Override
        public String readStaticString(String className, String fieldName) {
            try {
                Class<?> clazz = Class.forName(className, false, classLoader);
                // getField sees only public fields; a null value or any failure gives an empty
                // string.
                Object value = clazz.getField(fieldName).get(null);
                return value == null ? "" : String.valueOf(value);
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                return "";
            }
        }
    }
}
