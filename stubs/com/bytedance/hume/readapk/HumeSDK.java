// Stand-in for the ByteDance Hume channel reader (com.bytedance.hume.readapk.HumeSDK): reads the
// channel a packager wrote as the installed APK's zip comment; "" when there is none.
package com.bytedance.hume.readapk;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class HumeSDK {

    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getPackageCodePath(), "r")) {
            long len = apk.length();
            // The end-of-central-directory record (22 bytes + comment) closes the zip.
            for (long pos = len - 22; pos >= Math.max(0, len - 22 - 0xFFFF); pos--) {
                apk.seek(pos);
                if (Integer.reverseBytes(apk.readInt()) == 0x06054b50) {
                    apk.seek(pos + 20);
                    int n = Short.reverseBytes(apk.readShort()) & 0xFFFF;
                    byte[] comment = new byte[n];
                    apk.readFully(comment);
                    return new String(comment, StandardCharsets.UTF_8).trim();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * A fixed string here, not the Hume SDK's own version number.
     */
    public static String getVersion() {
        return "1.0.0-standin";
    }
}
