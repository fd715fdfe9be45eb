/*
 * Sets a platform sans-serif typeface on a text view, either the bold style or the thin family at
 * normal weight; no font files are read.
 */
package co.renrerel.home.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Gives text views the launcher's bold and thin typefaces, both taken from the platform.
 */
public class FontHelper {

    public static void applyBold(Context context, TextView view) {
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    public static void applyThin(Context context, TextView view) {
        view.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }
}
