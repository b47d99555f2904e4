/*
 * Closes any number of streams in one call and carries on past failures.
 */
package com.zenrotor.dl.dl.utils;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

    /** Closes each non-null stream, ignoring close errors. */
    public static void closeIO(Closeable... closeables) {
        // A null array, as from closeIO((Closeable[]) null), returns at once.
        if (closeables == null) return;
        for (Closeable c : closeables) {
            if (c == null) continue;
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
