/*
 * Plays the run end to end as a Robolectric test: it starts the local game and push servers,
 * creates GameActivity, then stands in for the player at each screen the SDK opens, in the chain's
 * order of login, push and payment. Screens and the push service are built by hand from the
 * intents the SDK started, and taps are performClick calls on views found by their text. The test
 * then waits up to 90 seconds for every part in GameActivity.PARTS and prints what is missing
 * instead of failing.
 */
package com.zenrotor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrotor.sdkmaster.ui.activity.MasterActivity;
import com.zenrotor.sdkmaster.utils.MasterWSClientService;
import com.zenrotor.server.GameServer;
import com.zenrotor.server.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Starts the SDK under Robolectric, its Android host here, and lets GameActivity play the game:
 * {@code mvn -q -Pexample test}. This class is the player: Robolectric starts no activity or
 * service by itself, so it builds the screens the SDK asks for and taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    /** Runs the main looper until {@code done} holds or the time is up; true if it holds. */
    static boolean loopUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is wall-clock because idleFor only advances the looper's own clock; the
        // real sleep gives server threads time, so each round costs 20 ms of each.
        long wallEnd = System.currentTimeMillis() + millis;
        boolean ok;
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return ok;
    }

    /** The next intent the SDK started for the given class (others are passed over). */
    static Intent next(Supplier<Intent> started, Class<?> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each intent taken from the queue is gone, so intents for other classes are dropped;
        // after 20 seconds without a match the exception lists the parts already done.
        if (!loopUntil(() -> (next[0] = started.get()) != null && next[0].getComponent().getClassName().equals(type.getName()), 20000)) throw new IllegalStateException("no " + type.getSimpleName() + " started; done " + GameActivity.done);
        return next[0];
    }

    /** The first view showing the text (or, for a field, the hint). */
    static View find(View v, String text) {
        // Depth-first in child order, so the first match wins; a TextView matches on its text or
        // its hint.
        if (v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getText())) || text.equals(String.valueOf(((TextView) v).getHint())))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    static void tap(View v, String text) {
        GameActivity.print("player taps " + text);
        v.performClick();
    }

    static void tap(Activity screen, String text) {
        // The search starts at the decor view, so views outside the content area are found too.
        tap(find(screen.getWindow().getDecorView(), text), text);
    }

    @Test
    public void play() throws Exception {
        Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(GameServer.SETTINGS), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        GameServer server = GameServer.start();
        PushServer push = PushServer.start(settings.getProperty("ws_host"));
        Application app = RuntimeEnvironment.getApplication();
        try {
            // setup runs onCreate, which starts the chain up to the login screen intent.
            Robolectric.buildActivity(GameActivity.class).setup();
            // the login screen: the account row, the consent card, try-play
            MasterActivity login = Robolectric.buildActivity(MasterActivity.class, next(shadowOf(app)::getNextStartedActivity, MasterActivity.class)).setup().get();
            // The field is matched by its hint, and its parent row is what gets tapped.
            tap((View) find(login.getWindow().getDecorView(), "输入手机号或账号").getParent(), "输入手机号或账号");
            tap(login, "同意并登录");
            tap(login, "游客试玩");
            // the float ball asks for the push service; the server pushes a message to it
            Robolectric.buildService(MasterWSClientService.class, next(shadowOf(app)::getNextStartedService, MasterWSClientService.class)).create().startCommand(0, 1);
            loopUntil(() -> !push.getConnections().isEmpty(), 10000);
            Thread.sleep(300);
            GameActivity.print("server pushes to " + push.push("{\"type\":\"im\",\"count\":1}") + " client(s)");
            loopUntil(() -> GameActivity.done.contains("push"), 10000);
            // the pay screen: the player pays the order (the server marks it), then confirms
            MasterActivity pay = Robolectric.buildActivity(MasterActivity.class, next(shadowOf(app)::getNextStartedActivity, MasterActivity.class)).setup().get();
            // Every order the server holds is marked paid, so the confirm tap finds the current
            // order paid whatever id the game made.
            server.orders.keySet().forEach(id -> {
                GameActivity.print("player pays order " + id);
                server.markPaid(id);
            });
            tap(pay, "确认支付");
            // A timeout does not fail the test; the unfinished parts are only printed.
            if (!loopUntil(() -> GameActivity.done.containsAll(GameActivity.PARTS), 90000)) {
                GameActivity.print("not finished: " + GameActivity.PARTS.stream().filter(p -> !GameActivity.done.contains(p)).toList());
            }
            GameActivity.print("server got events " + server.requests("system/event").stream().map(r -> r.get("event-name")).toList());
        } finally {
            // Both servers are stopped even when a step above throws.
            push.stop(1000);
            server.stop();
        }
    }
}
