/*
 * Both public methods read an image through load, which opens the path under DIR, decodes it and
 * returns null on any failure. A missing file, a broken stream and an undecodable image all end as
 * a null drawable rather than an exception, and try-with-resources closes the asset stream in
 * every case.
 */
package com.zenrotor.sdkmaster.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/** Drawables from the SDK's art in {@code assets/huores/}; null when the file is missing. */
public class ResourceLoader {
    private static final String DIR = "huores/";

    public static Drawable getBitmapDrawableFromAssets(Context context, String file) {
        Bitmap bm = load(context, file);
        return bm == null ? null : new BitmapDrawable(context.getResources(), bm);
    }

    /** A {@code .9.png} from assets is not compiled: its one-pixel marker border is cut off. */
    public static Drawable getNinePatchDrawableFromAssets(Context context, String file) {
        Bitmap bm = load(context, file);
        if (bm == null) return null;
        // Cropping one pixel from each side turns a 10x8 image into 8x6; images of 2 pixels or
        // less on a side are kept whole, since cropping them would leave no width or height.
        if (bm.getWidth() > 2 && bm.getHeight() > 2) bm = Bitmap.createBitmap(bm, 1, 1, bm.getWidth() - 2, bm.getHeight() - 2);
        return new BitmapDrawable(context.getResources(), bm);
    }

    private static Bitmap load(Context context, String file) {
        try (InputStream in = context.getAssets().open(DIR + file)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
