/*
 * Orders entries alphabetically by label, ignoring case by lowercasing both labels with the
 * English locale.
 */
package co.renrerel.home.icon;

import java.util.Comparator;
import java.util.Locale;

class NameComparator implements Comparator<AppEntry> {
    @Override
    public int compare(AppEntry o1, AppEntry o2) {
        String label1 = o1.getLabel().toLowerCase(Locale.ENGLISH);
        String label2 = o2.getLabel().toLowerCase(Locale.ENGLISH);
        return label1.compareTo(label2);
    }
}
