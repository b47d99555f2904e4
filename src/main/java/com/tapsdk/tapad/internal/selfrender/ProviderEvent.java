/*
 * Carries one provider event for Core, made up of a kind number, an optional source view and
 * fields for failures and downloads, and serialized by toJson. The factories fill only the fields
 * their kind uses and leave the rest zero or null. toJson then uses those zero and null values to
 * decide which field groups to write.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import org.json.JSONObject;

/**
 * One provider event for Core. Kinds: 1 bound, 2 bind failed, 3 shown, 4 clicked, 5-8 video
 * start/pause/resume/complete, 9-12 download start/pause/complete/installed, 13 render failed,
 * 14 closed, 15 download progress, 16 download failed, 17 video prepared, 18 video failed,
 * 25 click interaction id, 26 click area.
 */
public final class ProviderEvent {
    /**
     * Visible within the package; downloadFailed always creates events of this kind.
     */
    static final int KIND_DOWNLOAD_FAILED = 16;
    public final int kind;
    public final View sourceView;
    /**
     * Holds the click area id for clicks and the percent for download events; simple events may
     * set it too, and it is always written.
     */
    private final int argument;
    private final int code;
    private final String message;
    private final long downloadId;
    private final long totalBytes;
    private final long currentBytes;
    private final String url;
    private final String path;

    private ProviderEvent(int kind, View sourceView, int argument, int code, String message, long downloadId,
                          long totalBytes, long currentBytes, String url, String path) {
        this.kind = kind;
        this.sourceView = sourceView;
        this.argument = argument;
        this.code = code;
        this.message = message;
        this.downloadId = downloadId;
        this.totalBytes = totalBytes;
        this.currentBytes = currentBytes;
        this.url = url;
        this.path = path;
    }

    public static ProviderEvent simple(int kind) {
        return simple(kind, 0);
    }

    public static ProviderEvent simple(int kind, int argument) {
        return new ProviderEvent(kind, null, argument, 0, null, 0, 0, 0, null, null);
    }

    public static ProviderEvent clicked(View view) {
        return clicked(view, 0);
    }

    public static ProviderEvent clicked(View view, int argument) {
        // Clicks always use kind 4 and keep the clicked view, which toJson does not serialize.
        return new ProviderEvent(4, view, argument, 0, null, 0, 0, 0, null, null);
    }

    public static ProviderEvent failed(int kind, int code, String message) {
        return new ProviderEvent(kind, null, 0, code, message, 0, 0, 0, null, null);
    }

    public static ProviderEvent download(int kind, int percent, long id, long total, long current, String url,
                                         String path) {
        // The percent goes into argument; no code or message is set, so the failure group is left
        // out of the JSON.
        return new ProviderEvent(kind, null, percent, 0, null, id, total, current, url, path);
    }

    public static ProviderEvent downloadFailed(int code, long id, long total, long current, String url, String path,
                                               String message) {
        return new ProviderEvent(KIND_DOWNLOAD_FAILED, null, 0, code, message, id, total, current, url, path);
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject().put("kind", kind).put("argument", argument);
            // The failure group is written when either a code or a message is set, with a null
            // message as ""; failed(13, 0, null) therefore yields only kind and argument.
            if (code != 0 || message != null) {
                json.put("code", code).put("message", message == null ? "" : message);
            }
            // currentBytes alone does not trigger the download group, so an event whose id, total,
            // url and path are all empty omits current_bytes too.
            if (downloadId != 0 || url != null || path != null || totalBytes != 0) {
                json.put("download_id", downloadId).put("total_bytes", totalBytes).put("current_bytes", currentBytes)
                        .put("url", url == null ? "" : url).put("path", path == null ? "" : path);
            }
            return json.toString();
        } catch (Exception e) {
            // On a JSON failure only the kind is sent, for example {"kind":4}.
            return "{\"kind\":" + kind + "}";
        }
    }
}
