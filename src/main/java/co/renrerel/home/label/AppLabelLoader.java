/*
 * Turns a resolved launcher activity into its display label, using the package manager of the
 * given context.
 */
package co.renrerel.home.label;

import android.content.Context;
import android.content.pm.ResolveInfo;

/**
 * Loads the user-visible label of a launchable activity.
 */
public class AppLabelLoader {
    private final ResolveInfo info;

    public AppLabelLoader(ResolveInfo info) {
        this.info = info;
    }

    /**
     * The platform falls back from the activity label to the application label, then to the
     * activity's class name, so the result is never null.
     */
    public String load(Context context) {
        // String.valueOf turns the CharSequence label, which may carry styling, into a plain
        // string.
        return String.valueOf(info.loadLabel(context.getPackageManager()));
    }
}
