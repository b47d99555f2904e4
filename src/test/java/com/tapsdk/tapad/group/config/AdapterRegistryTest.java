/*
 * Checks the adapter registry under Robolectric in two ways. First, capability detection must
 * report which ad networks are packaged, and a capability that is only packaged must refuse to
 * become a registry fact. Second, the coordinator is run end to end: a bad app id must produce a
 * failed completion with nothing ready, and a partner version that differs from its pin must still
 * succeed but show a toast. The coordinator tests share `completions`, which the callback
 * installed by `run` fills. `tapBinding` builds the single TAP binding they feed in, varying only
 * the app id and the pinned and actual versions.
 */
package com.tapsdk.tapad.group.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The adapter registry's rules: detection, packaging-only, init failure, version advisory. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRegistryTest {
    /**
     * Each entry is "success code" from one completion callback. A concurrent list is used so the
     * polling loop in run can read it while the callback adds to it from whatever thread delivers
     * completion.
     */
    final List<String> completions = new CopyOnWriteArrayList<>();

    @Test
    public void detectionFindsTheThreePackagedAdaptersOnly() {
        // detectAll covers every network, and calling toRegistryFact(false, "1") on a detected
        // capability must yield AVAILABLE for each of TAP, TT and GDT.
        Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> all = AdNetworkCapabilityDetector.detectAll();
        for (AdNetworkType type : Arrays.asList(AdNetworkType.AD_TAP, AdNetworkType.AD_TT, AdNetworkType.AD_GDT)) {
            assertEquals(type.getName(), AdapterRegistryNativeBridge.AVAILABLE,
                    all.get(type).toRegistryFact(false, "1").availability);
        }
        // A network that is absent reports the reason "adapter_not_packaged"; for BD only
        // unavailability is asserted, not a reason.
        assertEquals("adapter_not_packaged", all.get(AdNetworkType.AD_IQY).getUnavailableReason());
        assertFalse(all.get(AdNetworkType.AD_BD).isAvailable());
    }

    @Test
    public void packagingOnlyNetworksAreNeverInitialised() throws Exception {
        // A capability from detectAllPackaged must throw IllegalStateException when turned into a
        // fact; reaching fail means the conversion wrongly succeeded.
        try {
            AdNetworkCapabilityDetector.detectAllPackaged().get(AdNetworkType.AD_TT).toRegistryFact(false, "1");
            fail("a packaging-only capability became a registry fact");
        } catch (IllegalStateException expected) {
        }
        // The batch is begun from a TAP fact and a TT fact built with true and an empty string.
        // The TT entry becomes command 4 with REASON_NOT_CONFIGURED and is counted as the one
        // unavailable entry. The batch is not terminal because TAP, command 1, still proceeds.
        AdapterRegistryNativeBridge.CommandBatch batch = AdapterRegistryNativeBridge.begin(Arrays.asList(
                AdNetworkCapabilityDetector.detect(AdNetworkType.AD_TAP).toRegistryFact(false, "1"),
                AdNetworkCapabilityDetector.detect(AdNetworkType.AD_TT).toRegistryFact(true, ""))).initialCommands;
        assertEquals(1, batch.commands.get(0).command);
        assertEquals(4, batch.commands.get(1).command);
        assertEquals(AdapterRegistryNativeBridge.REASON_NOT_CONFIGURED, batch.commands.get(1).reason);
        assertEquals(1, batch.unavailableCount);
        assertFalse(batch.terminal);
    }

    @Test
    public void aFailedAdapterInitLeavesNothingReadyAndFailsInit() throws Exception {
        // An app id that is not a number makes adapter init fail, so exactly one completion "false
        // -1" arrives and no adapter is ready.
        AdapterRegistryCoordinator coordinator = run(tapBinding("not-a-number", "", ""));
        assertEquals(Collections.singletonList("false -1"), completions);
        assertTrue(coordinator.readyAdapters().isEmpty());
    }

    @Test
    public void aPartnerVersionBreakingItsRuleShowsTheToast() throws Exception {
        // Pinned 1.0.0 against actual 2.0.0 does not block init: completion is "true 0", network
        // id 3 from the fact is ready, and the latest toast names the actual version before the
        // expected one. The toast text doubles as the assertion message.
        AdapterRegistryCoordinator coordinator = run(tapBinding("1000001", "1.0.0", "2.0.0"));
        assertEquals(Collections.singletonList("true 0"), completions);
        assertEquals(Collections.singletonList(3), coordinator.readyAdapters().networkIds);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith("TapADN SDK 版本与预期版本不一致，当前版本：2.0.0，预期版本：1.0.0"));
    }

    /**
     * The same appId goes both into the init config's app_id and into the fact, and pinned and
     * actual become the fact's last two strings, which the version test relies on.
     */
    static AdapterRegistryCoordinator.Binding tapBinding(String appId, String pinned, String actual) throws Exception {
        return new AdapterRegistryCoordinator.Binding(AdNetworkType.AD_TAP,
                AdapterInitConfigFactory.create(new JSONObject().put("app_id", appId), "game", false, null, null),
                AdNetworkCapabilityDetector.getManagerHolderClassName(AdNetworkType.AD_TAP),
                new AdapterRegistryNativeBridge.Fact(3, AdapterRegistryNativeBridge.AVAILABLE, 1, 1, 63,
                        "5.3.0.4", appId, pinned, actual), true);
    }

    /**
     * Replaces the bindings under epoch 1, then alternates 10 ms of looper time with 10 ms of real
     * sleep until a completion arrives or 300 rounds (about 3 s) pass. The final idle flushes work
     * still posted to the main looper, such as the toast, before the assertions run.
     */
    AdapterRegistryCoordinator run(AdapterRegistryCoordinator.Binding binding) {
        Application app = RuntimeEnvironment.getApplication();
        AdapterRegistryCoordinator coordinator = new AdapterRegistryCoordinator(app,
                (epoch, success, code, message) -> completions.add(success + " " + code));
        coordinator.replace(1, Collections.singletonList(binding));
        for (int i = 0; i < 300 && completions.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the assertions then judge whatever
                // completions already hold.
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return coordinator;
    }
}
