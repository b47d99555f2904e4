/*
 * Subclasses supply adapterReady and argText; setUp builds a fresh activity whose content is a
 * native container holding one title view, then starts DirichletSdk only when the adapter is not
 * yet started. loadFeed blocks through await until the feed listener answers. recorder makes
 * interface proxies whose calls are appended to log, which drain copies and empties after running
 * the main looper. await and drain both advance the Robolectric main looper, so callbacks posted
 * there run while the test waits.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Feed adapter tests: an activity showing a native container with a title, the SDK started once, a call log. */
public abstract class FeedTestBase {
    /**
     * A copy-on-write list, so a proxy appending from another thread while drain copies it cannot
     * cause a ConcurrentModificationException.
     */
    protected final List<String> log = new CopyOnWriteArrayList<>();
    protected Activity activity;
    protected DirichletAdNativeContainer container;
    protected TextView title;

    /** Whether the adapter under test is already started. */
    protected abstract boolean adapterReady();

    /** How a recorded call's first argument shows in the log. */
    protected abstract String argText(Object first);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new DirichletAdNativeContainer(activity);
        title = new TextView(activity);
        container.addView(title);
        activity.setContentView(container);
        if (!adapterReady()) {
            // A one-slot array lets the anonymous listener store its answer; null means no answer
            // yet, and a failure is stored as "code message", so the assertEquals below shows the
            // failure text.
            String[] result = {null};
            DirichletSdk.init(activity.getApplication(), new DirichletAdConfig.Builder().withMediaId(1001).withMediaName("game")
                    .withMediaKey(String.join("", Collections.nCopies(8, "0123abcd"))).build(), new DirichletSdk.InitListener() {
                public void onInitSuccess() { result[0] = "ok"; }

                public void onInitFail(int code, String message) { result[0] = code + " " + message; }
            });
            await(() -> result[0] != null);
            assertEquals("ok", result[0]);
        }
    }

    protected static void await(BooleanSupplier done) {
        // Up to 300 rounds of 20 ms of looper time plus a 5 ms real sleep: about 1.5 s of wall
        // time and 6 s of virtual time before the timeout assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected List<String> drain(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    /** The native feed ads of spaceId, loaded as an app loads them. */
    protected List<DirichletNativeFeedAd> loadFeed(long spaceId) {
        return loadFeed(new DirichletAdRequest.Builder().withSpaceId(spaceId).build());
    }

    protected List<DirichletNativeFeedAd> loadFeed(DirichletAdRequest request) {
        List<List<DirichletNativeFeedAd>> got = new ArrayList<>();
        DirichletAdManager.get().createAdNative(activity).loadNativeFeedAd(request,
                new DirichletAdNative.NativeFeedAdListener() {
                    public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads) { got.add(ads); }

                    public void onError(int code, String message) { fail(code + " " + message); }
                });
        // Only the first list delivered is returned; a later delivery is added to got but ignored.
        await(() -> !got.isEmpty());
        return got.get(0);
    }

    @SuppressWarnings("unchecked")
    protected <T> T recorder(Class<T> type) {
        // Every call not declared by Object is logged as the method name plus argText of the first
        // argument, or the bare name when there are no arguments, so onAdShow() logs "onAdShow";
        // toString, equals and hashCode are not logged.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() != Object.class) {
                log.add(m.getName() + (a != null ? argText(a[0]) : ""));
            }
            // Boolean methods answer false and every other method answers null.
            return m.getReturnType() == boolean.class ? false : null;
        });
    }
}
