/*
 * Checks FilteredAppList's sort modes, text filter and merge of a new scan. Entries are built from
 * index rows, as saved by the app. Flags and usage counts are read from HomeActivity's prefs under
 * keys made of a prefix, the label and the package, so each test seeds those keys before building
 * the list. Sorting and filtering are applied to the same list, so the expected orders depend on
 * the mode set last.
 */
package co.renrerel.home.icon;

import static co.renrerel.home.icon.FilteredAppList.SortMode.*;
import static org.junit.Assert.*;

import co.renrerel.home.HomeActivity;
import co.renrerel.home.util.TextSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilteredAppListTest {

    /** An app as the saved index holds it; its package is "p." + label. */
    private static AppEntry app(String label, int usage) {
        // A row of seven ";;"-separated fields: label, label, package "p."+label, activity
        // package+".Main", usage count, false and 0.
        return new AppEntry(RuntimeEnvironment.getApplication(),
                label + ";;" + label + ";;p." + label + ";;p." + label + ".Main;;" + usage + ";;false;;0");
    }

    /**
     * Renders the list in iteration order as "[a, b]", so an order mismatch shows in the assertion
     * message.
     */
    private static String labels(List<AppEntry> list) {
        List<String> labels = new ArrayList<>();
        for (AppEntry e : list) labels.add(e.getLabel());
        return labels.toString();
    }

    /**
     * Sets the mode and reads the list straight away, so each assertion sees only that mode's
     * order.
     */
    private String sorted(FilteredAppList list, FilteredAppList.SortMode mode) {
        list.setSortMode(mode);
        return labels(list);
    }

    @Test
    public void sortsByEachModeAndFiltersByTypedText() {
        // Keys are the label followed by the package. For example, "Mapsp.Maps"=5 and
        // "camerap.camera"=2 give the usage counts behind MOST_USED; the prefixed keys flag one
        // app each for hiding, QuickApps and IconPacks.
        HomeActivity.prefsEditor.putInt("Mapsp.Maps", 5).putInt("camerap.camera", 2)
                .putInt("HideBrowserp.Browser", 1).putInt("QuickAppsmailp.mail", 1)
                .putInt("IconPacksMapsp.Maps", 1).apply();
        FilteredAppList list = new FilteredAppList(Arrays.asList(app("camera", 0), app("Browser", 0), app("Maps", 0), app("mail", 0)));

        assertEquals("[camera, Browser, Maps, mail]", sorted(list, UNSORTED));
        assertEquals("[Browser, camera, mail, Maps]", sorted(list, ALPHABETICAL));
        // Maps (5) and camera (2) lead even though both entries were built with usage 0, so the
        // counts come from the prefs seeded above.
        assertEquals("[Maps, camera, Browser, mail]", sorted(list, MOST_USED));
        assertEquals("[camera, mail, Maps, Browser]", sorted(list, ALPHABETICAL_CROPPED));
        // The flagged mail comes first and the rest follow in ALPHABETICAL order; IconPacks below
        // does the same with Maps.
        assertEquals("[mail, Browser, camera, Maps]", sorted(list, QuickApps));
        assertEquals("[Maps, Browser, camera, mail]", sorted(list, IconPacks));

        list.setSortMode(ALPHABETICAL);
        // "M" matches regardless of case: camera and mail contain an "m", Maps starts with one,
        // and Browser is dropped.
        list.setFilter("M");
        assertEquals("[camera, mail, Maps]", labels(list));
        list.setFilter("");
        // An empty filter brings back all four entries.
        assertEquals(4, list.size());
        assertEquals(3, TextSearch.indexOf("camera", "era", 3));
        assertEquals(-1, TextSearch.indexOf("banana", "an", 0));
    }

    @Test
    public void newScanMergesAndDropsFlagsOfRemovedApps() {
        // Browser and Maps both carry Folder2 and QuickApps flags; the Num keys hold how many apps
        // each group counts.
        HomeActivity.prefsEditor.putInt("Folder2Browserp.Browser", 1).putInt("Folder2Mapsp.Maps", 1).putInt("Folder2Num", 2)
                .putInt("QuickAppsBrowserp.Browser", 1).putInt("QuickAppsNum", 1).apply();
        FilteredAppList list = new FilteredAppList(Arrays.asList(app("Maps", 3), app("Browser", 0)));

        // The new scan keeps Maps, drops Browser and adds camera.
        list.setItems(Arrays.asList(app("Maps", 1), app("camera", 0)));

        assertEquals("[Maps, camera]", labels(list.getApps()));
        // The kept Maps retains its old usage 3, not the 1 the new scan reported.
        assertEquals(3, list.getApps().get(0).getUsageCount());
        assertEquals(0, HomeActivity.prefs.getInt("Folder2Browserp.Browser", 0));
        assertEquals(0, HomeActivity.prefs.getInt("QuickAppsBrowserp.Browser", 0));
        assertEquals(1, HomeActivity.prefs.getInt("Folder2Mapsp.Maps", 0));
        // Dropping Browser lowers Folder2Num from 2 to 1 and QuickAppsNum from 1 to 0, and clears
        // only Browser's flags.
        assertEquals(1, HomeActivity.prefs.getInt("Folder2Num", 0));
        assertEquals(0, HomeActivity.prefs.getInt("QuickAppsNum", 0));
    }
}
