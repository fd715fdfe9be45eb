/*
 * Orders entries descending by the int stored in HomeActivity.prefs under label + package with no
 * prefix. Equal counts return 0, leaving their order to the sort.
 */
package co.renrerel.home.icon;

import co.renrerel.home.HomeActivity;

import java.util.Comparator;

public class UsageComparator implements Comparator<AppEntry> {
    @Override
    public int compare(AppEntry a, AppEntry b) {
        int au = HomeActivity.prefs.getInt(a.getLabel() + a.getPackage(), 0);
        int bu = HomeActivity.prefs.getInt(b.getLabel() + b.getPackage(), 0);
        return au < bu ? 1 : (au > bu ? -1 : 0);
    }

    /**
     * Returns false for every object, including this comparator itself.
     */
    @Override
    public boolean equals(Object obj) {
        return false;
    }
}
