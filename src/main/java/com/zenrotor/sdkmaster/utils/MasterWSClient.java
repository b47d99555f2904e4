/*
 * WebSocket client on the RFC 6455 draft whose four callbacks do nothing. Callers subclass it to
 * act on open, message, close or error events.
 */
package com.zenrotor.sdkmaster.utils;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class MasterWSClient extends WebSocketClient {

    public MasterWSClient(URI uri) {
        super(uri, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {

    }


    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {

    }

    @Override
    public void onError(Exception ex) {

    }


}
