/*
 * Turns adapter ad callbacks into ProviderEvent objects and forwards them to one bound
 * ProviderEventSink. Subclasses can override canRelayProviderEvent to switch all forwarding off.
 * They can also override the onProvider* hooks to observe view acquisition, show and click before
 * the matching event goes out. Every event passes through emit, which drops it when no sink is
 * bound, the event is null, or relaying is disabled. Binding and clearing replace a volatile
 * reference, so callbacks on another thread see either the latest sink or none.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderEvent;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;

/** Relays adapter callbacks to the bound provider event sink. */
abstract class NativeProviderEventRelay implements AdapterAdEventSink {
    /**
     * Volatile so a bind or clear on one thread is visible to callbacks on another; while null,
     * every event is dropped.
     */
    private volatile ProviderEventSink eventSink;

    /**
     * Checked before the hooks and again inside emit, so returning false suppresses both the hooks
     * and all emitted events.
     */
    public boolean canRelayProviderEvent() {
        return true;
    }

    public void onProviderViewAcquired(View view) {}

    public void onProviderShown(View view) {}

    public void onProviderClicked(View view) {}

    private void emit(ProviderEvent event) {
        // The volatile field is read once, so a concurrent clear cannot null the sink between the
        // check and accept.
        ProviderEventSink sink = eventSink;
        if (sink != null && event != null && canRelayProviderEvent()) {
            sink.accept(event);
        }
    }

    /**
     * Shared by onClick and onCreativeClick, so both paths run the click hook and emit the same
     * clicked event.
     */
    private void emitClicked(View view) {
        if (!canRelayProviderEvent()) return;
        onProviderClicked(view);
        emit(ProviderEvent.clicked(view));
    }

    public final void bindProviderEventSink(ProviderEventSink sink) {
        eventSink = sink;
    }

    public final void clearProviderEventSink() {
        eventSink = null;
    }

    @Override
    public final void onViewAcquired(View view) {
        // Only the hook runs here; acquiring a view emits no event.
        if (canRelayProviderEvent()) onProviderViewAcquired(view);
    }

    @Override
    public final void onShow(View view) {
        if (!canRelayProviderEvent()) return;
        onProviderShown(view);
        emit(ProviderEvent.simple(3));
    }

    @Override
    public final void onClick(View view) {
        emitClicked(view);
    }

    @Override
    public final void onCreativeClick(View view) {
        emitClicked(view);
    }

    @Override
    public final void onClose() {
        emit(ProviderEvent.simple(14));
    }

    @Override
    public final void onVideoStart() {
        emit(ProviderEvent.simple(5));
    }

    @Override
    public final void onVideoPause() {
        emit(ProviderEvent.simple(6));
    }

    @Override
    public final void onVideoResume() {
        emit(ProviderEvent.simple(7));
    }

    @Override
    public final void onVideoComplete(long durationMs) {
        // The duration is clamped into int range: a negative value becomes 0 and anything above
        // Integer.MAX_VALUE becomes Integer.MAX_VALUE.
        emit(ProviderEvent.simple(8,
                toIntClamped(durationMs)));
    }

    @Override
    public final void onVideoPrepared() {
        emit(ProviderEvent.simple(17));
    }

    @Override
    public final void onVideoFailure(int errorCode, String message) {
        emit(ProviderEvent.failed(18, errorCode, message));
    }

    @Override
    public final void onDownloadStart(long id, String url, String path) {
        // At start no byte counts are known, so progress and both counts are reported as zero.
        emit(ProviderEvent.download(9, 0, id, 0L, 0L, url, path));
    }

    @Override
    public final void onDownloadProgress(long id, long total, long current, String url, String path) {
        emit(ProviderEvent.download(15,
                progressPercent(total, current), id, total, current, url, path));
    }

    @Override
    public final void onDownloadPause(long id, long total, long current, String url, String path) {
        emit(ProviderEvent.download(10, 0, id, total, current, url, path));
    }

    @Override
    public final void onDownloadComplete(long id, long total, String url, String path) {
        // On completion, progress is reported as 100 and current is set equal to total.
        emit(ProviderEvent.download(11, 100, id, total, total, url, path));
    }

    @Override
    public final void onInstalled(long id, String url, String path) {
        emit(ProviderEvent.download(12, 100, id, 0L, 0L, url, path));
    }

    @Override
    public final void onDownloadFailure(long id, long total, long current, String url, String path,
                                        int errorCode, String errorMessage) {
        emit(ProviderEvent.downloadFailed(errorCode, id, total, current, url, path, errorMessage));
    }

    @Override
    public final void onRenderFailure(View view, int errorCode, String message) {
        emit(ProviderEvent.failed(13, errorCode, message));
    }

    /**
     * Returns current as a percentage of total, in the range 0 to 100. A non-positive total
     * returns 0 and avoids dividing by zero, a negative current counts as 0, and overshoot is
     * capped. For example, total 200 and current 50 give 25, while current 300 gives 150, which is
     * capped to 100.
     */
    private static int progressPercent(long total, long current) {
        if (total <= 0) return 0;
        long safeCurrent = Math.max(0L, current);
        return (int) Math.min(100L, safeCurrent * 100L / total);
    }

    private static int toIntClamped(long value) {
        if (value > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.max(0L, value);
    }
}
