/*
 * Gives the SDK test classes a shared fixture: one GameServer for the whole class, a new
 * Robolectric activity for each test, the InnerSdkManager singleton, and a got list that test
 * callbacks append to. A test starts work on the SDK, then calls waitFor, which pumps the main
 * looper until a condition holds. tryPlay chains fasterTryPlay into sdkloginSuccess, so a subclass
 * can log a member in with one call. The server field is static and stopServer stops whatever it
 * holds last, so a test that stops it must start a new one before the class ends.
 */
package com.zenrotor.sdkmaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.zenrotor.sdkmaster.inner.InnerSdkManager;
import com.zenrotor.sdkmaster.model.User;
import com.zenrotor.server.GameServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The game's side for the SDK tests: the stand-in server, the game's activity, the callbacks it got. */
public abstract class SdkTestBase {
    /**
     * Shared by every test in the class; stopServer dereferences it, so startServer must have
     * succeeded for teardown to pass.
     */
    protected static GameServer server;
    protected final InnerSdkManager sdk = InnerSdkManager.getInstance();
    /**
     * Callbacks append here in arrival order; waitFor prints it when it times out.
     */
    protected final List<String> got = new ArrayList<>();
    protected Activity game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newGame() throws Exception {
        // the SDK's 300 ms repeat guards read the wall clock and keep the last call in static fields
        Thread.sleep(310);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void removeFloatBall() {
        // the SDK singleton outlives the test's application: take its float ball down with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling the looper first runs the work already posted, so the removal comes after it.
        sdk.removeFloatView();
    }

    /**
     * Runs at most 300 rounds; each idles the main looper for 100 ms of looper time and sleeps 10
     * ms of real time so background threads can progress. That gives about 3 s of real time and 30
     * s of looper time before the assert fails.
     */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false; // asked once per round: some conditions take what they look at
        // The condition is assigned inside the loop test, so the value asserted below is the last
        // one read and is never evaluated a second time.
        for (int i = 0; i < 300 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The failure message carries got and the latest toast, which often say why the SDK
        // stopped.
        assertTrue("timed out; got " + got + ", toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), ok);
    }

    /** A try-play login as the login screen runs it, handed on with ddm; returns once the login event is reported. */
    protected User tryPlay(String ddm) throws InterruptedException {
        // One-element arrays let the anonymous callbacks hand results back to this method after
        // waitFor returns.
        User[] member = new User[1];
        boolean[] done = new boolean[1];
        sdk.fasterTryPlay(new BaseServerCallback<User>() {
            @Override
            public void onSuccess(User user, String msg) {
                member[0] = user;
                // Runs only after the try-play succeeds, with a null first argument and the new
                // member's id. If fasterTryPlay or this call never succeeds, done stays false and
                // waitFor fails after its rounds.
                sdk.sdkloginSuccess(null, user.mem_id, ddm, user, new BaseServerCallback() {
                    @Override
                    public void onSuccess(Object data, String msg) {
                        done[0] = true;
                    }
                });
            }
        });
        waitFor(() -> done[0]);
        // member is set before sdkloginSuccess is called, so it is filled whenever done is true.
        return member[0];
    }
}
