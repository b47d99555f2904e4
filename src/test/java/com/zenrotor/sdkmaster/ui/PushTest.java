/*
 * Checks the push path end to end against a local PushServer on a free port. Showing the ToolBar
 * float ball must ask to start MasterWSClientService, and that service, built from the same
 * intent, must hold one connection after two start commands. A pushed JSON text must come back
 * unchanged as the "message" extra of a "com.xdw.ddm.mascontent" broadcast and make the ball's
 * "wsim_dot" view visible. Recycling the ball must stop the service, and after destroy no open or
 * new connection may appear, even once the main looper has run 31 seconds ahead.
 */
package com.zenrotor.sdkmaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.zenrotor.sdkmaster.ui.view.ToolBar;
import com.zenrotor.sdkmaster.utils.MasterWSClientService;
import com.zenrotor.server.PushServer;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The float ball starts the push service; a pushed message is rebroadcast and lights its dot. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PushServer server;
    private ServiceController<MasterWSClientService> service;

    @After
    public void stop() throws Exception {
        // The test sets service to null after destroying it, so this destroy runs only when an
        // assertion failed midway.
        if (service != null) service.destroy();
        if (server != null) server.stop(1000);
    }

    @Test
    public void pushedMessageIsRebroadcastAndLightsTheBall() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket closes at once so PushServer can
        // bind that same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        com.game.sdk.so.SdkSettings.wsHost = "127.0.0.1:" + port;
        server = PushServer.start(com.game.sdk.so.SdkSettings.wsHost);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> got = new ArrayList<>();
        game.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getStringExtra("message"));
            }
        }, new IntentFilter("com.xdw.ddm.mascontent"), Context.RECEIVER_NOT_EXPORTED);
        ToolBar ball = new ToolBar(game, 1);
        ball.show();
        // Robolectric only records the start request, so the service below has to be created from
        // this same intent.
        Intent started = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(MasterWSClientService.class.getName(), started.getComponent().getClassName());
        // a second start replaces the connection instead of adding one
        service = Robolectric.buildService(MasterWSClientService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        // Polls up to 100 × 50 ms, about 5 s, for one connection. A timeout does not fail here; it
        // leaves the push count below to catch it.
        for (int i = 0; i < 100 && server.getConnections().size() != 1; i++) Thread.sleep(50);
        Thread.sleep(300);
        assertEquals(1, server.push("{\"type\":\"im\",\"count\":1}"));
        // The broadcast reaches the receiver on the main looper, which Robolectric runs only when
        // idled, so each poll idles it.
        for (int i = 0; i < 100 && got.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[{\"type\":\"im\",\"count\":1}]", got.toString());
        View dot = game.getWindow().getDecorView().findViewWithTag("wsim_dot");
        assertEquals(View.VISIBLE, dot.getVisibility());
        ball.recycle();
        assertTrue(shadowOf(game.getApplication()).getNextStoppedService() != null);
        // a stopped service's heartbeat does not connect again; the server may still list the
        // closed connection while its close handshake ends, so what counts is open or new ones
        Set<WebSocket> beforeDestroy = new HashSet<>(server.getConnections());
        service.destroy();
        service = null;
        for (int i = 0; i < 100 && server.getConnections().stream().anyMatch(WebSocket::isOpen); i++) Thread.sleep(50);
        // Runs the main-looper tasks due in the next 31 s of its clock, so a delayed heartbeat
        // posted there fires now. The wall-clock sleep after it gives any reconnect time to reach
        // the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Thread.sleep(500);
        assertEquals(0, server.getConnections().stream().filter(c -> c.isOpen() || !beforeDestroy.contains(c)).count());
    }
}
