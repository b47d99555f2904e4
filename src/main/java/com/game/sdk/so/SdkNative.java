/*
 * Loads the properties file from the assets once and keeps it in a static field for every later
 * lookup. getSetting is the single read path: it picks the alt. key when the alternate flag is on
 * and turns unset keys and read errors into an empty string, which the other getters map to 0 or
 * -1.
 */
package com.game.sdk.so;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the SDK settings from the plain settings file in the assets. After {@link #useAlternate(Context)}
 * a setting named "alt.&lt;name&gt;" takes the place of "&lt;name&gt;".
 */
public class SdkNative {
    static final String FILE = "zenrotor_sdk.properties";
    private static Properties settings;
    private static boolean alternate;

    static synchronized Properties settings(Context context) throws IOException {
        // If opening or parsing fails the field stays null, so the next call tries the file again.
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = context.getApplicationContext().getAssets().open(FILE)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            settings = p;
        }
        return settings;
    }

    /** The game id (setting {@link SdkSettings#GAME_ID}), 0 when unset. */
    public static int getGameId(Context context) {
        try {
            // An unset key gives an empty string, which parseInt rejects, so unset and non-numeric
            // ids both give 0; " 42 " is trimmed and gives 42.
            return Integer.parseInt(getSetting(context, SdkSettings.GAME_ID));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Switches to the alternate settings, read by the next load. */
    public static void useAlternate(Context context) {
        // The flag is read on every getSetting, so it takes effect at once for all later lookups;
        // the cached file is not reloaded.
        alternate = true;
    }

    /** The setting, or "" when unset. */
    public static String getSetting(Context context, String key) {
        try {
            Properties p = settings(context);
            // With the flag on, alt.ws_host wins when present and ws_host is the fallback.
            String v = alternate ? p.getProperty("alt." + key, p.getProperty(key)) : p.getProperty(key);
            return v == null ? "" : v.trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** The setting, or "-1" when unset. */
    public static String getSettingOrMinusOne(Context context, String key) {
        String v = getSetting(context, key);
        return v.isEmpty() ? "-1" : v;
    }
}
