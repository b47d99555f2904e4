/*
 * Keeps one user token under a single key in a private preferences file of the application
 * Utils.getApp returns; writes use apply, so they finish asynchronously, and hasToken counts an
 * empty token as none.
 */
package com.game.sdk.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;

/** The saved login: the user token of the member logged in. */
public class LoginTokenStore {
    private static SharedPreferences prefs() {
        return Utils.getApp().getSharedPreferences("com.game.sdk.db.login", Context.MODE_PRIVATE);
    }

    public static void clear() {
        prefs().edit().remove("user_token").apply();
    }

    public static void save(String userToken) {
        prefs().edit().putString("user_token", userToken).apply();
    }

    public static boolean hasToken() {
        return !TextUtils.isEmpty(prefs().getString("user_token", null));
    }
}
