package com.zenrotor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.zenrotor.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the SDK under Robolectric, its Android host here, and lets GameActivity play the game:
 * {@code mvn -q -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    /** Runs the main looper until {@code done} holds or the time is up. */
    static void loopUntil(java.util.function.BooleanSupplier done, long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        long wallEnd = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void play() throws Exception {
        GameServer server = GameServer.start();
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            loopUntil(() -> GameActivity.sdkDone && GameActivity.mediationDone, 60000);
        } finally {
            server.stop();
        }
    }
}
