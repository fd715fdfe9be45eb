/*
 * Passes a bitmap between screens through one static slot: constructing a holder stores it, and
 * getBitmap reads it back.
 */
package co.renrerel.home.util;

import android.graphics.Bitmap;

/**
 * Holds the bitmap being cropped. Making a holder makes its bitmap the current one, which is what
 * getBitmap returns.
 */
public class BitmapHolder {
    /**
     * Shared by all holders, so each new holder replaces the previous bitmap.
     */
    private static Bitmap current;

    public BitmapHolder(Bitmap bitmap) {
        current = bitmap;
    }

    /** The bitmap of the last holder made, or null before any. */
    public static Bitmap getBitmap() {
        return current;
    }
}
