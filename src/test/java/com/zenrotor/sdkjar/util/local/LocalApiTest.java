/*
 * Checks LocalApi's once-a-day flag, which is kept in shared preferences. It is true before
 * anything is stored, false right after updateLastInitTime, and true again once the stored time is
 * moved to an earlier day.
 */
package com.zenrotor.sdkjar.util.local;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalApiTest {

    @Test
    public void firstInitOfTheDay_onFirstRunAndOnANewDayOnly() {
        LocalApi api = LocalApi.getInstance();
        assertTrue("nothing stored yet", api.isFirstInitToday());
        api.updateLastInitTime();
        assertFalse("already ran today", api.isFirstInitToday());
        // The stored time is rewritten two days back (172,800,000 ms), so it falls on an earlier
        // day whatever the current hour. commit writes synchronously before the next check.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.zenrotor.huounion.sdk.pref", Context.MODE_PRIVATE).edit()
                .putLong("pref_last_init_time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        assertTrue("last ran on an earlier day", api.isFirstInitToday());
    }
}
