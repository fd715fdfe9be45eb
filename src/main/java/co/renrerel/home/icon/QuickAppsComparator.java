/*
 * Orders entries descending by the int stored in HomeActivity.prefs under "QuickApps" + label +
 * package, which defaults to 0. Ties are broken by the label lowercased in English.
 */
package co.renrerel.home.icon;

import co.renrerel.home.HomeActivity;

import java.util.Comparator;
import java.util.Locale;

class QuickAppsComparator implements Comparator<AppEntry> {
    @Override
    public int compare(AppEntry a, AppEntry b) {
        String alabel = a.getLabel().toLowerCase(Locale.ENGLISH);
        String blabel = b.getLabel().toLowerCase(Locale.ENGLISH);
        int au = HomeActivity.prefs.getInt("QuickApps" + a.getLabel() + a.getPackage(), 0);
        int bu = HomeActivity.prefs.getInt("QuickApps" + b.getLabel() + b.getPackage(), 0);
        int val = (au == bu) ? alabel.compareTo(blabel) : 0;
        // If a has 2 and b has 5, the result is 1, so b comes first; equal values keep the label
        // order.
        val = au < bu ? 1 : (au > bu ? -1 : val);
        return val;
    }
}
