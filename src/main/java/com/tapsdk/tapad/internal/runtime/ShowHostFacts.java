/*
 * Describes a fullscreen or inline surface to Core as a JSON string holding its pixel size,
 * density and orientation, and whether the provider hosts it. Both entry points share one builder,
 * which prefers the view's laid-out size and falls back to the display size.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** The host facts Core lays a surface out by: size, density and orientation, as JSON. */
public final class ShowHostFacts {
    /** Core's answer when the show host refuses the presentation. */
    public static final int ADMISSION_REJECTED = -9700;

    private ShowHostFacts() {
    }

    public static boolean isAdmissionRejection(int result) {
        return result == ADMISSION_REJECTED;
    }

    public static String forFullscreen(Activity activity, boolean providerHosted) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        return facts(decor, activity.getResources().getDisplayMetrics(), "fullscreen", providerHosted);
    }

    public static String forInline(FrameLayout root) {
        return facts(root, root.getResources().getDisplayMetrics(), "inline", false);
    }

    private static String facts(View view, DisplayMetrics metrics, String surface, boolean providerHosted) {
        try {
            // A view that is missing or not yet laid out reports 0, so the DisplayMetrics screen
            // size stands in for that dimension.
            int width = view == null || view.getWidth() == 0 ? metrics.widthPixels : view.getWidth();
            int height = view == null || view.getHeight() == 0 ? metrics.heightPixels : view.getHeight();
            // orientation is 2 when wider than tall and 1 otherwise, so 1920x1080 gives 2 and a
            // square surface gives 1.
            return new JSONObject().put("surface", surface).put("width_px", width).put("height_px", height)
                    .put("density", metrics.density).put("orientation", width > height ? 2 : 1)
                    .put("provider_hosted", providerHosted).toString();
        } catch (Exception e) {
            // On a JSON failure Core gets an empty object, not null.
            return "{}";
        }
    }
}
