/*
 * Static image helpers for the crop screen: mirroring, centre-crop scaling to a target size, a
 * background runner with a progress dialog, and quiet stream closing. No state is kept between
 * calls, but scaleBitmap writes into the matrix it is given.
 */
package co.renrerel.home.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap helpers and a background runner for the crop screen.
 */
public class ImageUtils {

    /** Returns a new bitmap mirrored left to right; the source is left as it is. */
    public static Bitmap flipBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        // createBitmap places the mirrored pixels in a new bitmap of the source's size.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Scales the source to cover width x height and cuts the overflow evenly from both sides, like
     * centre-crop. Without scaleUp the scale stops at 1, so a smaller source is only cut, never
     * enlarged. E.g. 400x300 into 200x200 scales by 2/3 to 267x200 and cuts 33 from each side.
     * Returns the source itself when the result would be the same size and scale.
     */
    public static Bitmap scaleBitmap(Matrix scaler, Bitmap source, int width, int height, boolean scaleUp) {
        // Taking the larger ratio makes the scaled image cover both target sides; the smaller one
        // would fit inside and leave gaps.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        if (!scaleUp) {
            scale = Math.min(scale, 1F);
        }
        // Each side is capped at the target. It ends up smaller only when scaleUp is off and the
        // source is smaller, e.g. a 100x80 source for 200x200 keeps scale 1 and is returned as it
        // is.
        int outWidth = Math.min(width, Math.round(source.getWidth() * scale));
        int outHeight = Math.min(height, Math.round(source.getHeight() * scale));
        if (scale == 1F && outWidth == source.getWidth() && outHeight == source.getHeight()) {
            return source;
        }
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, source.getConfig());
        // setScale resets the matrix, so whatever the caller's matrix held before is discarded.
        scaler.setScale(scale, scale);
        // The centring offset is negative when the scaled image overflows; in the 400x300 example
        // it is (200 - 266.7) / 2, about -33, and 0 vertically.
        scaler.postTranslate((outWidth - source.getWidth() * scale) / 2F, (outHeight - source.getHeight() * scale) / 2F);
        new Canvas(result).drawBitmap(source, scaler, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Shows a progress dialog while job runs on a new thread; the dialog is dismissed through
     * handler once the job returns.
     */
    public static void runInBackground(Activity activity, String title, String message, final Runnable job, final Handler handler) {
        // The dialog is indeterminate and can't be cancelled, so the user waits for the job.
        final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                job.run();
                // dismiss runs on handler's thread, which should be the thread that owns the
                // dialog, and only after job has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /** Closes the stream if there is one, ignoring any error. */
    public static void closeQuietly(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
