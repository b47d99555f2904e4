/*
 * Drives the CSJ adapter two ways. One is the public path: DirichletAdManager loads, registers,
 * renders and clicks native and express feeds on spaces 1005, 1006 and 1009. The other calls
 * TapCSJNativeFeedAdLoader and TapCSJExpressFeedAdLoader directly to reach session branches such
 * as video, self double window download, destroy and load before init. FeedTestBase supplies the
 * activity, container, title, recorder, drain, await and loadFeed. This class plugs in
 * adapterReady and argText, which shapes how recorded callback arguments appear in drained
 * strings. Every check advances the main looper through drain, then compares the ordered list of
 * callback names that came out.
 */
package com.tapsdk.tapad.lib_csjadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.FeedTestBase;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.ads.DirichletAppDownloadListener;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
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
 * CSJ native and express feed: the public load-register-show-click path after DirichletSdk.init,
 * then the adapter sessions' video, download and destroyed branches.
 */
@RunWith(RobolectricTestRunner.class)
public class CsjFeedTest extends FeedTestBase {
    @Override
    protected boolean adapterReady() {
        // Readiness is the CSJ manager holder's init flag, the same flag
        // loadBeforeAdapterInitFailsWith9999 clears and then restores.
        return TapCSJManagerHolder.initSuccess.get();
    }

    @Override
    protected String argText(Object first) {
        // Only an Integer first argument is shown, as "(n)", so a progress of 50 logs
        // "onUpdateDownloadProgress(50)". Any other argument adds nothing, which is why clicks log
        // as a bare "onAdClick".
        return first instanceof Integer ? "(" + first + ")" : "";
    }

    private DirichletAdNative adNative() {
        // Each call creates a fresh ad native bound to the test activity.
        return DirichletAdManager.get().createAdNative(activity);
    }

    @Test
    public void nativeFeedThroughCsjReturnsDataAndReportsShowAndClick() {
        // Space 1005 yields two ads. The second carries full compliance info, while the first's
        // app name is the empty string rather than null.
        List<DirichletNativeFeedAd> ads = loadFeed(1005);
        assertEquals(2, ads.size());
        DirichletNativeFeedAd ad = ads.get(1);
        assertEquals("Feed 900000005 #2", ad.getTitle());
        assertEquals("Ad 2 of 900000005", ad.getDescription());
        assertEquals("file:///csj/900000005/2/icon.png", ad.getIconUrl());
        ImageInfo image = ad.getImageInfoList().get(0);
        assertEquals("file:///csj/900000005/2/image_1.png", image.imageUrl);
        assertEquals(690, image.width);
        assertEquals("App 900000005", ad.getComplianceInfo().getAppName());
        assertEquals("Developer of 900000005", ad.getComplianceInfo().getDeveloperName());
        assertEquals("", ads.get(0).getComplianceInfo().getAppName());

        // With title as the only clickable view, registration alone reports one show. Each click
        // on title then reports its own onAdClick, so two clicks log two with no deduplication.
        ad.registerViewForInteraction(activity, container, Collections.singletonList(title), Collections.emptyList(),
                recorder(DirichletNativeFeedAd.AdInteractionListener.class));
        assertEquals(Collections.singletonList("onAdShow"), drain(0));
        title.performClick();
        title.performClick();
        assertEquals(Arrays.asList("onAdClick", "onAdClick"), drain(0));
    }

    @Test
    public void expressFeedThroughCsjRendersAndReportsShowClickClose() {
        List<DirichletExpressFeedAd> got = new ArrayList<>();
        // Any load error fails the test at once; await blocks until the success callback has
        // filled got.
        adNative().loadExpressFeedAd(new DirichletAdRequest.Builder().withSpaceId(1006).build(), new DirichletAdNative.NativeExpressAdListener() {
            public void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads) { got.addAll(ads); }

            public void onError(int code, String message) { fail(code + " " + message); }
        });
        await(() -> !got.isEmpty());
        DirichletExpressFeedAd ad = got.get(0);
        ad.setExpressInteractionListener(recorder(DirichletExpressFeedAd.ExpressAdInteractionListener.class));
        // render reports onRenderSuccess on its own, while onAdShow only comes once the express
        // view is attached to container.
        ad.render();
        assertEquals(Collections.singletonList("onRenderSuccess"), drain(0));
        ViewGroup view = (ViewGroup) ad.getExpressAdView();
        assertEquals("Express 900000006 #1", ((TextView) view.getChildAt(0)).getText().toString());
        container.addView(view);
        assertEquals(Collections.singletonList("onAdShow"), drain(0));
        // A click on the express view reports onAdClick and a click on its second child reports
        // onAdClose, in that order.
        view.performClick();
        view.getChildAt(1).performClick();
        assertEquals(Arrays.asList("onAdClick", "onAdClose"), drain(0));
    }

    @Test
    public void requestSizesReachExpressViewImagesAndGdtMediaView() {
        // The same builder is reused for spaces 1006, 1005 and 1009, so all three requests carry
        // 480x270.
        DirichletAdRequest.Builder sized = new DirichletAdRequest.Builder().withExpressViewAcceptedWidth(480).withExpressViewAcceptedHeight(270);
        List<DirichletExpressFeedAd> got = new ArrayList<>();
        adNative().loadExpressFeedAd(sized.withSpaceId(1006).build(), new DirichletAdNative.NativeExpressAdListener() {
            public void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads) { got.addAll(ads); }

            public void onError(int code, String message) { fail(code + " " + message); }
        });
        await(() -> !got.isEmpty());
        got.get(0).setExpressInteractionListener(recorder(DirichletExpressFeedAd.ExpressAdInteractionListener.class));
        got.get(0).render();
        assertEquals(Collections.singletonList("onRenderSuccess"), drain(0));
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams express = got.get(0).getExpressAdView().getLayoutParams();
        // The express view size is the request converted to dp with truncation and then back to
        // pixels. At density 1.5, 480/1.5 = 320 gives back 480, but at density 2.625, 480/2.625 =
        // 182.86 truncates to 182, and 182 × 2.625 gives 477. The expected string therefore
        // repeats the same casts.
        assertEquals((int) ((int) (480 / density) * density) + "x" + (int) ((int) (270 / density) * density), express.width + "x" + express.height);
        // Unlike the express view, the native image on space 1005 keeps the exact requested
        // 480x270.
        ImageInfo image = loadFeed(sized.withSpaceId(1005).build()).get(0).getImageInfoList().get(0);
        assertEquals("480x270", image.width + "x" + image.height);
        // After registration the video ad's view holds its media view as the first child, and that
        // media view takes the requested size.
        DirichletNativeFeedAd video = loadFeed(sized.withSpaceId(1009).build()).get(0);
        video.registerViewForInteraction(activity, container, Collections.singletonList(title), Collections.emptyList(), null);
        View media = ((ViewGroup) video.getAdView()).getChildAt(0);
        assertEquals("480x270", media.getLayoutParams().width + "x" + media.getLayoutParams().height);
    }

    /**
     * Calls a loader directly with the placement as the code id, width 600, height 0 and count 1,
     * and drain(0) delivers the callbacks. A failure string or an empty result fails the test. A
     * returned session gets the recorder as its event sink so that its events appear in later
     * drains.
     */
    private <S extends AdapterAdSession> S load(boolean express, String placement) {
        List<Object> got = new ArrayList<>();
        AdapterLoadCallback<S> callback = new AdapterLoadCallback<S>() {
            public void onSuccess(List<S> sessions) { got.addAll(sessions); }

            public void onFailure(int code, String message) { got.add(code + " " + message); }
        };
        AdapterLoadRequest request = new AdapterLoadRequest(placement, 600, 0, 1, false, null, null);
        if (express) new TapCSJExpressFeedAdLoader().load(activity, request, (AdapterLoadCallback) callback);
        else new TapCSJNativeFeedAdLoader().load(activity, request, (AdapterLoadCallback) callback);
        drain(0);
        // Failures are stored as "code message" strings, so a String in the first slot means no
        // session was returned.
        @SuppressWarnings("unchecked") S s = got.isEmpty() ? null : (S) (got.get(0) instanceof String ? null : got.get(0));
        if (s == null) fail("no session: " + got);
        s.setEventSink(recorder(AdapterAdEventSink.class));
        return s;
    }

    /**
     * Binds with title as the clickable view and container as the creative view, with both
     * trailing flags false, so self double window is off.
     */
    private void bind(AdapterNativeFeedSession session) {
        session.bind(activity, new AdapterNativeFeedBinding(container, Collections.singletonList(title),
                Collections.singletonList(container), null, false, false));
    }

    @Test
    public void loadBeforeAdapterInitFailsWith9999() {
        // The results are asserted without draining, so both loaders must report the failure
        // synchronously inside load. The finally block restores the flag so later tests can still
        // load.
        TapCSJManagerHolder.initSuccess.set(false);
        List<String> got = new ArrayList<>();
        AdapterLoadCallback callback = new AdapterLoadCallback() {
            public void onSuccess(List sessions) { got.add("success"); }

            public void onFailure(int code, String message) { got.add(code + " " + message); }
        };
        AdapterLoadRequest request = new AdapterLoadRequest("900000005", 600, 300, 1, false, null, null);
        try {
            new TapCSJNativeFeedAdLoader().load(activity, request, (AdapterLoadCallback) callback);
            new TapCSJExpressFeedAdLoader().load(activity, request, (AdapterLoadCallback) callback);
        } finally {
            TapCSJManagerHolder.initSuccess.set(true);
        }
        assertEquals(Arrays.asList("9999 请初始化SDK", "9999 请初始化SDK"), got);
    }

    @Test
    public void videoAdReportsPrepareStartAndPause() {
        // The video placement reports image mode 2. Attaching the media view after bind emits
        // show, prepared and start in that order, and detaching it emits a pause.
        AdapterNativeFeedSession session = load(false, "video_1");
        assertEquals(2, session.getImageMode());
        bind(session);
        View media = session.getMediaView();
        container.addView(media);
        assertEquals(Arrays.asList("onShow", "onVideoPrepared", "onVideoStart"), drain(0));
        container.removeView(media);
        assertEquals(Collections.singletonList("onVideoPause"), drain(0));
    }

    @Test
    public void selfDoubleWindowDownloadWaitsForHostAnswerAndCanPause() {
        // The second ad of space 1005 has interaction type 1. With self double window on, a click
        // on container, which is also a creative view, first asks the host through
        // onDownloadWindowConfirm and then reports the click.
        DirichletNativeFeedAd ad = loadFeed(1005).get(1);
        assertEquals(1, ad.getInteractionType());
        ad.setIsSelfDoubleWindow(true);
        ad.setDownloadListener(recorder(DirichletAppDownloadListener.class));
        ad.registerViewForInteraction(activity, container, Collections.singletonList(title), Collections.singletonList(container),
                recorder(DirichletNativeFeedAd.AdInteractionListener.class));
        drain(0);
        container.performClick();
        assertEquals(Arrays.asList("onDownloadWindowConfirm", "onAdClick"), drain(0));
        // Cancelling the prompt emits nothing even after 1000 ms of looper time. A second click
        // asks again, and that prompt is drained unseen before confirming.
        ad.cancelDownload();
        assertEquals(Collections.emptyList(), drain(1000));
        container.performClick();
        drain(0);
        ad.confirmDownload();
        // Confirming starts the download and reports progress 50 right away. Pausing reports
        // onDownloadPause within 1000 ms, and resuming runs on to completion and install.
        assertEquals(Arrays.asList("onDownloadStart", "onUpdateDownloadProgress(50)"), drain(0));
        ad.pauseDownload();
        assertEquals(Collections.singletonList("onDownloadPause"), drain(1000));
        ad.resumeDownload();
        assertEquals(Arrays.asList("onDownloadComplete", "onInstalled"), drain(1000));
    }

    @Test
    public void destroyedAdStopsEventsAndRefusesBind() {
        AdapterNativeFeedSession nativeSession = load(false, "app_2");
        bind(nativeSession);
        drain(0);
        // A second destroy is tolerated. Afterwards clicks emit nothing for 1000 ms, isValid is
        // false, the compliance app name is empty, and bind throws IllegalStateException.
        nativeSession.destroy();
        nativeSession.destroy();
        title.performClick();
        assertEquals(Collections.emptyList(), drain(1000));
        assertFalse(nativeSession.isValid());
        assertEquals("", nativeSession.getComplianceInfo().getAppName());
        try {
            bind(nativeSession);
            fail("bind after destroy");
        } catch (IllegalStateException expected) {
        }
        com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession express = load(true, "tpl_1");
        // Rendering a destroyed express session emits no callback at all, neither success nor
        // failure.
        express.destroy();
        express.render();
        assertEquals(Collections.emptyList(), drain(0));
        assertFalse(express.isValid());
    }
}
