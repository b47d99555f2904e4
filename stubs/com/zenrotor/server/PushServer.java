// Stand-in for the game server's push websocket (wss://<host>/wss, read by MasterWSClientService).
// TLS comes from push-server.p12 beside this file; the run trusts it through the JVM's
// javax.net.ssl.trustStore settings (pom surefire argLine). Each push goes to every open client.
package com.zenrotor.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer extends WebSocketServer {
    public static final String KEYSTORE = "stubs/com/zenrotor/server/push-server.p12";
    private static final char[] PASSWORD = "zenrotor".toCharArray();
    private final CountDownLatch started = new CountDownLatch(1);

    /** Starts a push server on "host:port" (the host the SDK's settings give) and waits until it listens. */
    public static PushServer start(String hostPort) throws Exception {
        int i = hostPort.lastIndexOf(':');
        PushServer s = new PushServer(new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1))));
        s.start();
        if (!s.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("push server did not start");
        return s;
    }

    public PushServer(InetSocketAddress address) throws Exception {
        super(address);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    /** Sends a message to every open connection (not those closing); returns how many got it. */
    public int push(String message) {
        int n = (int) getConnections().stream().filter(WebSocket::isOpen).count();
        broadcast(message);
        return n;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
