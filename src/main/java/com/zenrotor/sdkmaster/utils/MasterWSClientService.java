package com.zenrotor.sdkmaster.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.game.sdk.so.SdkSettings;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MasterWSClientService extends Service {
   private URI uri;
    public volatile MasterWSClient client;


    private WSClientBinder mBinder = new WSClientBinder();

    private static final long HEART_BEAT_RATE = 30 * 1000;//每隔30秒进行一次对长连接的心跳检测
    /**
     * This Handler is bound to the looper of the thread that creates the service, so the heartbeat
     * runs on the main thread.
     */
    private Handler mHandler = new Handler();
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A closed client is reconnected in place. A null client is rebuilt from scratch.
            if (client != null) {
                if (client.isClosed()) {
                    reconnectWs();
                }
            } else {
                //如果client已为空，重新初始化连接
                client = null;
                initMWClient();
            }
            //每隔30秒进行一次对长连接的心跳检测
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    // A start command builds the client only when there is none, and replaces the pending
    // heartbeat, so one connection stays. START_STICKY lets the system restart the service, which
    // runs this again.
    if (client == null) {
        initMWClient();
    }

        mHandler.removeCallbacks(heartBeatRunnable);
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(heartBeatRunnable);
        closeConnect();
        super.onDestroy();
    }



    public class WSClientBinder extends Binder {
        public MasterWSClientService getService() {
            return MasterWSClientService.this;
        }
    }

    /**
     * 初始化MasterWSClient
     */
    private void initMWClient() {
        // The host part comes from SdkSettings.wsHost.
        URI uri = URI.create("wss://"+ SdkSettings.wsHost + "/wss");
        client = new MasterWSClient(uri) {
            // close() is ignored while connecting: a client the service has dropped (or a stopped
            // service's) closes itself once open and passes nothing on, so one connection stays.
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);
                if (client != this) close();
            }

            @Override
            public void onMessage(String message) {
                if (client != this) return;
                Intent intent = new Intent();
                intent.setAction("com.xdw.ddm.mascontent");
                // setPackage keeps the broadcast inside this app, so only its own receivers get
                // the message.
                intent.setPackage(getPackageName());
                intent.putExtra("message",message);
                sendBroadcast(intent);
            }


        };
        // connect() needs the client assigned above; its worker thread keeps that client, as the
        // field may be cleared by onDestroy meanwhile.
        connect();
    }


    private void connect() {
        // connectBlocking waits for the handshake and does network I/O, which Android forbids on
        // the main thread.
        final MasterWSClient c = client;
        new Thread() {
            @Override
            public void run() {
                try {
                    c.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    private void closeConnect() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if close throws, so the heartbeat always sees null afterwards and rebuilds
            // the client.
            client = null;
        }
    }


    /**
     * 开启重连
     */
    private void reconnectWs() {
        // Clears pending heartbeats. run() re-posts itself right after calling this, so exactly
        // one check stays queued.
        mHandler.removeCallbacks(heartBeatRunnable);
        final MasterWSClient c = client;
        new Thread() {
            @Override
            public void run() {
                try {
                    c.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


}
