/*
 * Keeps a master list of app entries and publishes a filtered, sorted view of it through the
 * inherited AppList items. setItems reconciles the master list with a fresh scan and drops apps
 * that are gone, along with their folder and quick-app preference entries. It then calls
 * setSortMode, which picks a comparator and calls setFilter to rebuild the view. The filter,
 * comparator and sort mode stay in fields, so every reconcile reapplies the last filter and order.
 */
package co.renrerel.home.icon;

import co.renrerel.home.HomeActivity;
import co.renrerel.home.util.TextSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FilteredAppList extends AppList {
	public List<AppEntry> getApps() { return apps; }
	public String getFilter() { return filter; }
	public enum SortMode { UNSORTED, ALPHABETICAL, MOST_USED, ALPHABETICAL_CROPPED, QuickApps, IconPacks }
	public FilteredAppList(List<AppEntry> items) {
		setItems(items);
	}
	@Override
	public void setItems(List<AppEntry> items) {
		List<AppEntry> toRemove = new ArrayList<>();
		int[] isInFolder = new int[8];
		for (AppEntry app : apps) {
			AppEntry item = findByKey(app.getKey(), items);
			if (item == null) {
				toRemove.add(app);
				// Folder membership is stored per folder under "Folder" + index + label + package
				// with the value 1. Each hit removes that key and lowers the folder's "Num" count
				// by one.
				for (int i = 0; i < HomeActivity.prefs.getInt("FoldersCount", 8); i++) {
					isInFolder[i] = HomeActivity.prefs.getInt("Folder" + i + app.getLabel() + app.getPackage(), 0);
					if (isInFolder[i] == 1) {
						HomeActivity.prefsEditor = HomeActivity.prefs.edit();
						HomeActivity.prefsEditor.remove("Folder" + i + app.getLabel() + app.getPackage());
						final int folderNum = HomeActivity.prefs.getInt("Folder" + i + "Num", 0);
						HomeActivity.prefsEditor.putInt("Folder" + i + "Num", folderNum - 1);
						HomeActivity.prefsEditor.apply();
					}
				}
				// Quick apps use the same scheme under the "QuickApps" prefix and the
				// "QuickAppsNum" counter.
				isInFolder[0] = HomeActivity.prefs.getInt("QuickApps" + app.getLabel() + app.getPackage(), 0);
				if (isInFolder[0] == 1) {
					HomeActivity.prefsEditor = HomeActivity.prefs.edit();
					HomeActivity.prefsEditor.remove("QuickApps" + app.getLabel() + app.getPackage());
					final int folderNum = HomeActivity.prefs.getInt("QuickAppsNum", 0);
					HomeActivity.prefsEditor.putInt("QuickAppsNum", folderNum - 1);
					HomeActivity.prefsEditor.apply();
				}
			}
		}
        apps.removeAll(toRemove);

		// Entries are matched by key, not identity. A known entry absorbs the new data through
		// mergeFrom and stays the same object, while unmatched ones are appended at the end.
		for (AppEntry app : items) {
			AppEntry item = findByKey(app.getKey(), apps);
			if (item != null) item.mergeFrom(app);
			else apps.add(app);
		}
        setSortMode(sortMode);
	}

	public void setFilter(String text) {
		// A null text throws here, since normalizeFilter returns it unchanged.
		this.filter = normalizeFilter(text).toLowerCase(Locale.ENGLISH);

		// Matching keeps master order, so with no comparator (UNSORTED) the view follows the
		// master list.
		final List<AppEntry> items = new AppList();
		for (AppEntry entry : apps) if (matches(entry, filter)) items.add(entry);
		if (comparator != null) Collections.sort(items, comparator);
		super.setItems(items);
	}
	public void setSortMode(SortMode sortMode) {
		this.sortMode = sortMode;
		comparator = null;
		if (sortMode.equals(SortMode.ALPHABETICAL)) comparator = new NameComparator();
		else if (sortMode.equals(SortMode.MOST_USED)) comparator = new UsageComparator();
		else if (sortMode.equals(SortMode.ALPHABETICAL_CROPPED)) comparator = new HiddenComparator();
		else if (sortMode.equals(SortMode.QuickApps)) comparator = new QuickAppsComparator();
		else if (sortMode.equals(SortMode.IconPacks)) comparator = new IconPackComparator();

		setFilter(filter);
	}
	private String normalizeFilter(String text) {
		return text;
	}
	private boolean matches(AppEntry entry, String lowerCaseFilter) {
		final String s = entry.getLabel().toLowerCase(Locale.ENGLISH);
		return s.contains(lowerCaseFilter) || matchesSubstring(entry, lowerCaseFilter);
	}

	/**
	 * A linear scan that returns the first entry with an equal key.
	 */
	private static AppEntry findByKey(String key, List<AppEntry> items) {
		for (AppEntry item : items) if (item.getKey().equals(key)) return item;
		return null;
	}
	private boolean matchesSubstring(AppEntry entry, String filter) {
		final String label = entry.getLabel().toLowerCase(Locale.ENGLISH);
		// This is the start offset for the search. For example, label "camera" (6) with filter
		// "ra" (2) starts at index 4, and a filter as long as or longer than the label starts at
		// 0.
		final int length = label.length() - filter.length();
		return TextSearch.indexOf(label, filter, length <= 0 ? 0 : length) != -1;
	}

	private String filter = "";
	private Comparator<AppEntry> comparator = null;
	private SortMode sortMode = SortMode.UNSORTED;
	private List<AppEntry> apps = new ArrayList<>();
}
