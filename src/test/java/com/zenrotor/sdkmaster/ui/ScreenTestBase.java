/*
 * Shared set-up for screen tests: before each test it runs the beforeInit hook, initialises the
 * SDK on the game activity and waits for the success callback, then adds a login listener. Both
 * listeners record their outcome as strings in got. The helpers then build whichever activity the
 * game last asked to start, and find, click or fill views by their shown text or hint.
 */
package com.zenrotor.sdkmaster.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrotor.gamesdk.listener.OnInitSdkListener;
import com.zenrotor.gamesdk.listener.OnLoginListener;
import com.zenrotor.gamesdk.model.LoginErrorMsg;
import com.zenrotor.gamesdk.model.LogincallBack;
import com.zenrotor.sdkmaster.SdkTestBase;
import com.zenrotor.sdkmaster.ui.activity.MasterActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

/** The screen tests' game: an initialised SDK and a login listener. */
public abstract class ScreenTestBase extends SdkTestBase {

    @Before
    public void initSdk() throws Exception {
        beforeInit();
        sdk.initSdk(game, new OnInitSdkListener() {
            public void initSuccess(String code, String msg) { got.add("init"); }
            public void initError(String code, String msg) { got.add("initError " + msg); }
        });
        // An initError adds "initError …" instead, which does not satisfy this wait.
        waitFor(() -> got.contains("init"));
        sdk.addLoginListener(new OnLoginListener() {
            public void loginSuccess(LogincallBack cb) { got.add("loginSuccess " + cb.mem_id); }
            public void loginError(LoginErrorMsg e) { got.add("loginError " + e.code); }
        });
    }

    /**
     * Empty hook; a subclass overrides it for work that must happen before initSdk runs.
     */
    void beforeInit() {
    }

    /** The login screen the game's showLogin opens, as a player opens it: not within 300 ms of the last open. */
    MasterActivity showLogin() throws InterruptedException {
        Thread.sleep(310); // showLogin refuses an open within 300 ms (wall clock) of the one before
        sdk.showLogin();
        return (MasterActivity) open(MasterActivity.class);
    }

    /** Builds the screen the game's activity was last asked to start. */
    Activity open(Class<? extends Activity> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so next[0] keeps the first one
        // found and later polls stop calling it.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertTrue(next[0].toString(), next[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The first view showing text (or, for a field, the hint). */
    static View find(View v, String text) {
        return find(v, text, false);
    }

    private static View find(View v, String text, boolean field) {
        // EditText is tested first, so a field matches only by its hint and never by its text.
        // With field set, plain TextViews are skipped.
        if (v instanceof EditText ? text.contentEquals(((EditText) v).getHint())
                : !field && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            // Searches depth first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text, field);
                if (r != null) return r;
            }
        }
        return null;
    }

    static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    static void click(Activity a, String text) {
        find(a, text).performClick();
    }

    static void type(Activity a, String hint, String value) {
        ((EditText) find(a.getWindow().getDecorView(), hint, true)).setText(value);
    }
}
