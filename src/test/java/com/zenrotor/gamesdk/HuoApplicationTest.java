/*
 * Boots the manifest's application under Robolectric and checks two startup effects. Utils.getApp
 * must return that same application. An Activity launched with a launcher intent that is not its
 * task's root must already be finishing once created.
 */
package com.zenrotor.gamesdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.blankj.utilcode.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HuoApplicationTest {

    @Test
    public void applicationStartsFromManifestThroughBothHelpers() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HuoApplication);
        // Logger.init bound the util library to this application.
        assertSame(RuntimeEnvironment.getApplication(), Utils.getApp());

        // InstallOpenBugFix finishes a second launcher Activity that is not its task's root.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class, launcher);
        // isTaskRoot is forced to false before create, because the test expects the finish
        // decision to be made during creation.
        org.robolectric.Shadows.shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
    }
}
