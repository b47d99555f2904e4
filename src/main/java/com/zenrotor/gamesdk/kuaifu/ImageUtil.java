/*
 * Gives the folder for upload images and turns the result of a gallery pick or camera capture into
 * a file path. retrievePath tries a file uri's own path, then the MediaStore DATA column, and
 * finally a copy into the cache directory, and returns the first that works.
 */
package com.zenrotor.gamesdk.kuaifu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Where upload images live, and the file behind a picked or taken image. */
public class ImageUtil {
    public static String getDirPath() {
        // Built from the external storage root, so a root of /storage/emulated/0 gives
        // /storage/emulated/0/Pictures/kuaifu; the folder is not created here.
        return Environment.getExternalStorageDirectory().getPath() + "/Pictures/kuaifu";
    }

    /**
     * The path of the image in {@code data} (gallery), else of the source intent's EXTRA_OUTPUT
     * (camera). A content uri is read through MediaStore's DATA column, or, when it has none,
     * copied into the app's cache. Null when there is no image.
     */
    public static String retrievePath(Context context, Intent source, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        // The picked uri wins; the camera's EXTRA_OUTPUT uri is used only when data is null or
        // carries no uri.
        if (uri == null && source != null) uri = source.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // A RuntimeException from the query falls through to the copy.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String path = c.getString(0);
                // A DATA value is used only if that file exists; otherwise the content is copied.
                if (path != null && new File(path).exists()) return path;
            }
        } catch (RuntimeException ignored) {
        }
        // The millisecond timestamp gives each copy its own name, upload_<millis>.jpg; copies are
        // not deleted here.
        File out = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns 0 or -1. Any failure returns null and
            // leaves a partly written copy in place.
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            return out.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
