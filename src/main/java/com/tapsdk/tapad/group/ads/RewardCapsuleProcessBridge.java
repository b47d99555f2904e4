/*
 * Keeps the reward capsule in step across the app's processes through broadcasts limited to the
 * package. An owner process registers an OwnerCallback per session and sends start, render,
 * select, close and stop commands. Every other process that receives a command runs it on its
 * RewardCapsuleHost, using the Activity it last saw resumed. The host's callbacks come back as
 * events, which onEvent routes to the owner. Each intent carries the sender's pid, and receivers
 * ignore their own. init must run first, because intents are built from appContext.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mirrors the reward capsule into the app's other processes (a network may play its video in
 * its own process). Owners send commands as broadcasts within the app; the process showing the
 * resumed Activity hosts the capsule and sends its events back.
 */
public final class RewardCapsuleProcessBridge {
    private static final RewardCapsuleProcessBridge INSTANCE = new RewardCapsuleProcessBridge();
    /**
     * Suffixes appended to the package name to form the two actions. The receiver tells the two
     * apart with endsWith.
     */
    private static final String ACTION_COMMAND = ".dirichlet.CAPSULE_COMMAND";
    private static final String ACTION_EVENT = ".dirichlet.CAPSULE_EVENT";
    /**
     * Owner callbacks keyed by session id, held in the owner process. onEvent drops events for ids
     * not found here.
     */
    private final Map<String, OwnerCallback> owners = new ConcurrentHashMap<>();
    /**
     * Sessions this process has started remotely. intent() refuses commands for ids not in this
     * set, except stop.
     */
    private final Set<String> remoteSessions = ConcurrentHashMap.newKeySet();
    private volatile Context appContext;
    /**
     * The last Activity seen resumed in this process, held weakly and updated only on resume. It
     * may be an Activity no longer in front, or null once collected.
     */
    private volatile WeakReference<Activity> resumed = new WeakReference<>(null);

    private RewardCapsuleProcessBridge() {
    }

    public static RewardCapsuleProcessBridge getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Runs once per process: a second call, or a null context, returns without registering
        // another receiver.
        if (appContext != null || context == null) {
            return;
        }
        appContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(appContext.getPackageName() + ACTION_COMMAND);
        filter.addAction(appContext.getPackageName() + ACTION_EVENT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A package broadcast reaches every process of the app, including the sender, so
                // comparing the pid drops the sender's own. A missing pid reads as 0 and is
                // handled.
                if (intent.getIntExtra("pid", 0) != android.os.Process.myPid()) {
                    if (intent.getAction().endsWith(ACTION_COMMAND)) {
                        onCommand(intent);
                    } else {
                        onEvent(intent);
                    }
                }
            }
        };
        // From API 33 a runtime receiver must say whether it is exported. NOT_EXPORTED limits it
        // to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        // Lifecycle callbacks need the Application. If the application context is not one, resumed
        // is never set and hosts are started with a null Activity.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    resumed = new WeakReference<>(activity);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    public void registerOwner(String sessionId, OwnerCallback callback) {
        owners.put(sessionId, callback);
    }

    public void unregisterOwner(String sessionId) {
        owners.remove(sessionId);
    }

    public void startRemote(Context context, String sessionId) {
        // add returns false for a session already started, so a repeat start sends nothing.
        if (sessionId != null && remoteSessions.add(sessionId)) {
            send(ACTION_COMMAND, sessionId, "start", null);
        }
    }

    public void stopRemote(Context context, String sessionId) {
        // The id is removed before sending. stop is the one command intent() still builds for an
        // id no longer in remoteSessions.
        if (sessionId != null && remoteSessions.remove(sessionId)) {
            send(ACTION_COMMAND, sessionId, "stop", null);
        }
    }

    public void closeRemote(Context context, String sessionId) {
        // close, render and select go out only while the session is still started remotely, as
        // intent() checks.
        send(ACTION_COMMAND, sessionId, "close", null);
    }

    public void renderRemote(Context context, String sessionId, JSONObject payload) {
        Intent intent = intent(ACTION_COMMAND, sessionId, "render");
        if (intent != null) {
            // A null payload is sent as an empty JSON object, so the receiver's JSONObject parse
            // succeeds.
            appContext.sendBroadcast(intent.putExtra("payload", payload == null ? "{}" : payload.toString()));
        }
    }

    /** Every other process but the selected one stops hosting the session's capsule. */
    public void selectHost(Context context, String sessionId, int hostPid) {
        // The chosen pid travels as host_pid; each receiving process stops its host unless that
        // pid is its own.
        Intent intent = intent(ACTION_COMMAND, sessionId, "select");
        if (intent != null) {
            appContext.sendBroadcast(intent.putExtra("host_pid", hostPid));
        }
    }

    private void send(String action, String sessionId, String type, RewardCapsuleHost.HostEvent event) {
        Intent intent = intent(action, sessionId, type);
        // Process id, process name and activity name are added only when an event is given, which
        // happens only for event intents; commands pass null.
        if (intent != null && event != null) {
            intent.putExtra("host_pid", event.processId).putExtra("process_name", event.processName)
                    .putExtra("activity_name", event.activityName);
        }
        if (intent != null) {
            appContext.sendBroadcast(intent);
        }
    }

    /** Commands go only for sessions started remotely; events back always. */
    private Intent intent(String action, String sessionId, String type) {
        Context context = appContext;
        // Returns null before init or for a null id. For commands other than stop, it also returns
        // null for a session not started remotely, so a render after stopRemote sends nothing.
        // Stop is exempt because stopRemote removes the id before sending.
        if (context == null || sessionId == null
                || ACTION_COMMAND.equals(action) && !"stop".equals(type) && !remoteSessions.contains(sessionId)) {
            return null;
        }
        // setPackage keeps the broadcast within this app, and pid lets receivers skip their own
        // broadcast.
        return new Intent(context.getPackageName() + action).setPackage(context.getPackageName())
                .putExtra("pid", android.os.Process.myPid()).putExtra("session_id", sessionId).putExtra("type", type);
    }

    /** In a hosting process: runs an owner's command on this process's capsule host. */
    private void onCommand(Intent intent) {
        String sessionId = intent.getStringExtra("session_id");
        RewardCapsuleHost host = RewardCapsuleHost.getInstance();
        // String.valueOf turns a missing type into the text null, which falls to default and stops
        // the host, as stop does.
        switch (String.valueOf(intent.getStringExtra("type"))) {
            case "start":
                // The host starts on the last resumed Activity. Each host callback is sent back to
                // the owner as an event of the matching type.
                host.start(appContext, sessionId, resumed.get(), new RewardCapsuleHost.Callback() {
                    @Override
                    public void onHostAttached(RewardCapsuleHost.HostEvent event) {
                        send(ACTION_EVENT, sessionId, "attached", event);
                    }

                    @Override
                    public void onHostResumed(RewardCapsuleHost.HostEvent event) {
                        send(ACTION_EVENT, sessionId, "resumed", event);
                    }

                    @Override
                    public void onHostPaused(RewardCapsuleHost.HostEvent event) {
                        send(ACTION_EVENT, sessionId, "paused", event);
                    }

                    @Override
                    public void onHostClick(RewardCapsuleHost.HostEvent event) {
                        send(ACTION_EVENT, sessionId, "click", event);
                    }

                    @Override
                    public void onCloseResult(RewardCapsuleHost.HostEvent event, boolean accepted, String reason) {
                        // The close result also carries reason, which send() has no field for, so
                        // this builds the intent itself. accepted picks closed or close_refused.
                        Intent result = intent(ACTION_EVENT, sessionId, accepted ? "closed" : "close_refused");
                        if (result != null) {
                            appContext.sendBroadcast(result.putExtra("host_pid", event.processId)
                                    .putExtra("process_name", event.processName)
                                    .putExtra("activity_name", event.activityName).putExtra("reason", reason));
                        }
                    }
                });
                break;
            case "render":
                try {
                    // A bad or missing payload makes the JSONObject constructor throw. The
                    // exception is caught and the render is dropped.
                    host.render(appContext, sessionId, new JSONObject(intent.getStringExtra("payload")));
                } catch (Exception ignored) {
                }
                break;
            case "close":
                host.close(appContext, sessionId);
                break;
            case "select":
                // Only the selected process keeps the capsule. A missing host_pid reads as 0 and
                // stops the host in every receiver.
                if (intent.getIntExtra("host_pid", 0) != android.os.Process.myPid()) {
                    host.stop(appContext, sessionId);
                }
                break;
            default:
                host.stop(appContext, sessionId);
                break;
        }
    }

    /** In the owner's process: hands a hosting process's event to the session's owner. */
    private void onEvent(Intent intent) {
        // Events for a session with no registered owner, such as one already unregistered, are
        // dropped.
        OwnerCallback owner = owners.get(String.valueOf(intent.getStringExtra("session_id")));
        if (owner == null) {
            return;
        }
        RemoteEvent event = new RemoteEvent(intent.getIntExtra("host_pid", 0), intent.getStringExtra("process_name"),
                intent.getStringExtra("activity_name"));
        switch (String.valueOf(intent.getStringExtra("type"))) {
            case "attached":
                owner.onRemoteHostAttached(event);
                break;
            case "resumed":
                owner.onRemoteHostResumed(event);
                break;
            case "paused":
                owner.onRemoteHostPaused(event);
                break;
            case "click":
                owner.onRemoteHostClick(event);
                break;
            default:
                // Any type other than the four host events counts as a close result. It is
                // accepted only when the type is closed, so close_refused or an unknown type
                // reports false.
                owner.onRemoteCloseResult(event, "closed".equals(intent.getStringExtra("type")),
                        intent.getStringExtra("reason"));
                break;
        }
    }

    /**
     * Implemented in the owner process and called from onReceive. That runs on the main thread,
     * because the receiver is registered without a Handler.
     */
    public interface OwnerCallback {
        void onRemoteHostAttached(RemoteEvent event);

        void onRemoteHostResumed(RemoteEvent event);

        void onRemoteHostPaused(RemoteEvent event);

        void onRemoteHostClick(RemoteEvent event);

        void onRemoteCloseResult(RemoteEvent event, boolean accepted, String reason);
    }

    /**
     * Names the process and Activity hosting the capsule; remotePid is 0 when the event carried
     * none.
     */
    public static final class RemoteEvent {
        public final int remotePid;
        public final String remoteProcessName;
        public final String remoteActivityName;

        public RemoteEvent(int remotePid, String remoteProcessName, String remoteActivityName) {
            this.remotePid = remotePid;
            this.remoteProcessName = remoteProcessName;
            this.remoteActivityName = remoteActivityName;
        }
    }
}
