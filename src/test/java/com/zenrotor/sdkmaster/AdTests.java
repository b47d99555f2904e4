/*
 * Helpers shared by the game-side ad tests, where one instance holds a single log. recorder
 * proxies write every callback into that log, and drain advances the main looper, then returns and
 * clears it. until polls a condition, startSdk starts a GameServer and initialises the SDK against
 * it, and reported reads back the event requests that server received.
 */
package com.zenrotor.sdkmaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenrotor.gamesdk.listener.OnInitSdkListener;
import com.zenrotor.sdkmaster.inner.InnerSdkManager;
import com.zenrotor.server.GameServer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the game-side ad tests: a recording listener, the game's SDK start, the looper. */
public final class AdTests {
    public final List<String> log = new ArrayList<>();
    public boolean handled;

    /** A listener that logs each callback with its arguments and answers boolean calls with handled. */
    public <T> T recorder(Class<T> type) {
        // Each call is logged as the method name followed by Arrays.toString of its arguments, so
        // onClick(3) logs "onClick[3]". Methods returning boolean answer with handled, and all
        // others get null.
        return type.cast(Proxy.newProxyInstance(AdTests.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            log.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            return m.getReturnType() == boolean.class ? handled : null;
        }));
    }

    /** Runs the main looper ms ahead and returns (and clears) what was logged. */
    public List<String> drain(long ms) {
        // The log is copied before clearing so the caller keeps a snapshot that later callbacks
        // cannot change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 400 rounds, idling the looper and sleeping 25 ms each time, which is
        // about 10 s of real time, then asserts the condition so a timeout fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The game starts the SDK before its ads; the server takes the SDK's event reports. */
    public GameServer startSdk(Activity activity) throws Exception {
        Thread.sleep(310); // initSdk drops a call within 300 ms (wall clock) of the last one
        // The server starts before initSdk so the SDK's reports have somewhere to go. The wait
        // ends at the first logged callback, which must be initSuccess.
        GameServer server = GameServer.start();
        InnerSdkManager.getInstance().initSdk(activity, recorder(OnInitSdkListener.class));
        until(() -> !log.isEmpty());
        assertTrue(drain(0).get(0).startsWith("initSuccess"));
        return server;
    }

    /** The details of the events named name whose end reached the server. */
    public static List<String> reported(GameServer server, String name) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : server.requests("system/event")) {
            // Only requests with a non-empty event-end_time count, and their event-detail values
            // are returned in the order the server received them.
            if (name.equals(r.get("event-name")) && !r.get("event-end_time").isEmpty()) out.add(r.get("event-detail"));
        }
        return out;
    }
}
