/*
 * Registers one app-wide lifecycle hook that checks each newly created activity; every other
 * callback is left empty. Each call adds another identical hook, so registering once is enough.
 */
package com.zenrotor.sdkmaster.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * When the game is opened from the installer and then again from the launcher, Android starts a
 * second launcher Activity on top of the running task. The copy that is not the task root is
 * finished at once, so the game keeps its one task.
 */
public class InstallOpenBugFix {

    public static void bugFix(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Intent intent = activity.getIntent();
                // All three conditions must hold: a launcher intent that opens as the task root
                // stays, and a non-root activity started by any other intent stays.
                if (!activity.isTaskRoot() && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                        && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    // Finishing it right at creation returns the user to the running task's top
                    // activity.
                    activity.finish();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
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
