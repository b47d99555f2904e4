/*
 * Drives the GDT adapter first through the public load, register, show and click path on space
 * 1007. It then checks video on spaces 1008 and 1009 through the app's VideoAdListener. Finally it
 * calls TapGDTNativeFeedAdLoader directly for the self double window download and for video after
 * destroy. FeedTestBase supplies the fixtures and recorder log, and this class plugs in the GDT
 * init flag and a View-based argument format. Each check advances the main looper with drain and
 * compares the ordered callback names.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import com.tapsdk.tapad.FeedTestBase;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * GDT native feed: the public load-register-show-click path after DirichletSdk.init, then the
 * session's download, video and destroyed branches.
 */
@RunWith(RobolectricTestRunner.class)
public class GdtFeedTest extends FeedTestBase {
    @Override
    protected boolean adapterReady() {
        return TapGDTManagerHolder.initSuccess.get();
    }

    @Override
    protected String argText(Object first) {
        // A View argument is shown by its simple class name, so a click on title logs
        // "onAdClick(TextView)" and a show on the native container logs
        // "onShow(DirichletAdNativeContainer)"; other arguments add nothing.
        return first instanceof View ? "(" + first.getClass().getSimpleName() + ")" : "";
    }

    @Test
    public void nativeFeedThroughGdtReturnsDataAndReportsShowAndClick() {
        // Space 1007 returns two ads. The first has an empty compliance app name, while the second
        // has both an app name and version 2.0.2.
        List<DirichletNativeFeedAd> ads = loadFeed(1007);
        assertEquals(2, ads.size());
        DirichletNativeFeedAd ad = ads.get(0);
        assertEquals("GDT 7000000000000007 #1", ad.getTitle());
        assertEquals("Native ad 1 of 7000000000000007", ad.getDescription());
        assertEquals("file:///gdt/7000000000000007/1/icon.png", ad.getIconUrl());
        ImageInfo image = ad.getImageInfoList().get(0);
        assertEquals("file:///gdt/7000000000000007/1/image.png", image.imageUrl);
        assertEquals(720, image.height);
        assertEquals("", ad.getComplianceInfo().getAppName());
        assertEquals("App 7000000000000007", ads.get(1).getComplianceInfo().getAppName());
        assertEquals("2.0.2", ads.get(1).getComplianceInfo().getAppVersion());

        ad.registerViewForInteraction(activity, container, Collections.singletonList(title), Collections.emptyList(),
                recorder(DirichletNativeFeedAd.AdInteractionListener.class));
        assertEquals(Collections.singletonList("onAdShow"), drain(0));
        title.performClick();
        assertEquals(Collections.singletonList("onAdClick(TextView)"), drain(0));
    }

    @Test
    public void videoSpacesOfCsjAndGdtPlayToTheAppsVideoListener() {
        // Both video spaces must behave the same way. The interaction listener is null, so only
        // VideoAdListener events are logged: attaching after registration gives prepared then
        // start, and detaching gives a pause.
        for (long space : new long[]{1008, 1009}) {
            DirichletNativeFeedAd ad = loadFeed(space).get(0);
            assertEquals(2, ad.getImageMode());
            ad.setVideoAdListener(recorder(DirichletNativeFeedAd.VideoAdListener.class));
            ad.registerViewForInteraction(activity, container, Collections.singletonList(title), Collections.emptyList(), null);
            container.addView(ad.getAdView());
            assertEquals(Arrays.asList("onVideoPrepared", "onVideoStart"), drain(0));
            container.removeView(ad.getAdView());
            assertEquals(Collections.singletonList("onVideoPause"), drain(0));
        }
    }

    /**
     * Loads with width 640, height 360 and count 2 and uses only the first session. A failure
     * string or an empty result fails the test, and the recorder becomes the session's event sink.
     */
    private AdapterNativeFeedSession load(String placement) {
        List<Object> got = new ArrayList<>();
        new TapGDTNativeFeedAdLoader().load(activity, new AdapterLoadRequest(placement, 640, 360, 2, false, null, null),
                new AdapterLoadCallback<AdapterNativeFeedSession>() {
                    public void onSuccess(List<AdapterNativeFeedSession> sessions) { got.addAll(sessions); }

                    public void onFailure(int code, String message) { got.add(code + " " + message); }
                });
        drain(0);
        if (got.isEmpty() || !(got.get(0) instanceof AdapterNativeFeedSession)) fail("no session: " + got);
        AdapterNativeFeedSession session = (AdapterNativeFeedSession) got.get(0);
        session.setEventSink(recorder(AdapterAdEventSink.class));
        return session;
    }

    /**
     * The creative view and the self double window flag vary per test, while title is always the
     * clickable view and container is always the root.
     */
    private void bind(AdapterNativeFeedSession session, View creative, boolean selfDoubleWindow) {
        session.bind(activity, new AdapterNativeFeedBinding(container, Collections.singletonList(title),
                Collections.singletonList(creative), null, false, selfDoubleWindow));
    }

    @Test
    public void selfDoubleWindowDownloadRunsAfterHostConfirm() {
        // A button added to container is the creative view. With self double window on, clicking
        // it reports the click first and then asks the host through onDownloadWindowConfirm.
        AdapterNativeFeedSession session = load("app_1");
        TextView button = new TextView(activity);
        container.addView(button);
        bind(session, button, true);
        assertEquals(Collections.singletonList("onShow(DirichletAdNativeContainer)"), drain(0));
        button.performClick();
        assertEquals(Arrays.asList("onClick(TextView)", "onDownloadWindowConfirm"), drain(0));
        session.confirmDownload();
        // After confirmation, 1000 ms of looper time lets the download finish. The assertion drops
        // every onDownloadProgress entry and checks only that start, complete and installed occur
        // in that order.
        List<String> events = drain(1000);
        assertEquals(Arrays.asList("onDownloadStart", "onDownloadComplete", "onInstalled"),
                events.stream().filter(e -> !e.equals("onDownloadProgress")).collect(java.util.stream.Collectors.toList()));
        session.destroy();
    }

    @Test
    public void videoPlaysInMediaViewTakenAfterBindAndDestroyStopsIt() {
        // The media view is fetched after bind, and attaching it emits show, prepared and start.
        AdapterNativeFeedSession session = load("video_1");
        assertEquals(2, session.getImageMode());
        bind(session, title, false);
        View media = session.getMediaView();
        container.addView(media);
        assertEquals(Arrays.asList("onShow(DirichletAdNativeContainer)", "onVideoPrepared", "onVideoStart"), drain(0));
        // Once destroyed, removing all views emits nothing for 1000 ms, not even the pause seen
        // without destroy, and bind then throws IllegalStateException.
        session.destroy();
        container.removeAllViews();
        assertEquals(Collections.emptyList(), drain(1000));
        assertFalse(session.isValid());
        try {
            bind(session, media, false);
            fail("bind after destroy");
        } catch (IllegalStateException expected) {
        }
    }
}
