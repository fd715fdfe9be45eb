/*
 * Runs the launcher's home screen. onCreate either sends a first-time user to PermissionsManager
 * or loads the saved app index, starting a LoadingDialog scan when it is empty; onAppsLoaded then
 * builds the dock, grid, quick apps and group adapters once and later only refills them. User
 * actions such as launching, grouping and removing write SharedPreferences keys made of a prefix
 * plus label plus package, then call refreshLists, which re-sorts every list from those keys. A
 * static reference to the live instance lets applyWallpaper reach its views.
 */
package co.renrerel.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renrerel.home.adapter.AppGridAdapter;
import co.renrerel.home.adapter.DockAdapter;
import co.renrerel.home.adapter.FolderListAdapter;
import co.renrerel.home.adapter.IconAdapter;
import co.renrerel.home.adapter.QuickAppsAdapter;
import co.renrerel.home.adapter.ThemeAdapter;
import co.renrerel.home.background.ServiceBatteryUpdate;
import co.renrerel.home.icon.AppEntry;
import co.renrerel.home.icon.AppList;
import co.renrerel.home.icon.FilteredAppList;
import co.renrerel.home.ui.GalleryActivity;
import co.renrerel.home.ui.LoadingDialog;
import co.renrerel.home.ui.PermissionsManager;
import co.renrerel.home.ui.PickImageCrop;
import co.renrerel.home.util.AppIndex;
import co.renrerel.home.util.ExpandableHeightGridView;
import co.renrerel.home.util.IconPackManager;
import co.renrerel.home.util.ThemedActivity;

import java.io.File;
import java.util.Set;

/**
 * The home screen: app grid, dock, quick apps, groups, icon packs and themes.
 */
public class HomeActivity extends ThemedActivity
        implements App.AppsLoadedListener, FolderListAdapter.FolderListener {

    /** "AppPref", opened by App for every entry point. */
    public static SharedPreferences prefs;
    /**
     * The one editor every write in this class goes through; each change ends with apply.
     */
    public static SharedPreferences.Editor prefsEditor;
    /** True while a picked image goes to "imgLocation" rather than "wallLocation". */
    public static boolean pickingStaticImages;
    /**
     * The live home, set in onCreate after the permission check and cleared by that same instance
     * in onDestroy.
     */
    private static HomeActivity home;
    /**
     * Request code shared by the first scan and rescan, so both results land in onActivityResult.
     */
    private static final int SCAN_REQUEST = 100;

    private AppIndex index;
    /** Every app, most used first; null until the first non-empty load. */
    private FilteredAppList dockList;
    /**
     * The apps with icon packs sorted first; its positions match the icon pack grid, which is how
     * a tap finds its package.
     */
    private FilteredAppList packList;
    private AppGridAdapter gridAdapter;
    private DockAdapter dockAdapter;
    private QuickAppsAdapter quickAdapter;
    private FolderListAdapter folderAdapter;
    /**
     * Stays null when onCreate sent the user to the permissions screen; onDestroy checks it.
     */
    private View rootLayout;
    private ImageView headerImage;
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose "Adapter_event" extra is "Refresh" re-sort the lists.
            if ("Refresh".equals(intent.getStringExtra("Adapter_event"))) refreshLists();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until "PermStart" is set, the permissions screen replaces home and this instance ends
        // before any view or receiver is set up.
        if (!prefs.getBoolean("PermStart", false)) {
            startActivity(new Intent(this, PermissionsManager.class));
            finish();
            return;
        }
        // Set before applyWallpaper, which does nothing while home is null.
        home = this;
        setContentView(R.layout.activity_home);
        rootLayout = findViewById(R.id.homeLayout);
        headerImage = findViewById(R.id.headerImage);
        if (prefs.getBoolean("DarkMode", false) | prefs.getInt("AppTheme", 0) == 1) {
            rootLayout.setBackgroundColor(Color.parseColor("#141414"));
        }
        applyWallpaper();
        // Registered here and unregistered in onDestroy whenever the layout was set.
        registerReceiver(refreshReceiver, new IntentFilter("pro.renrerel.home.NOTIFICATION_LISTENER_SERVICE"));
        startService(new Intent(this, ServiceBatteryUpdate.class));

        RecyclerView themes = findViewById(R.id.themes);
        themes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        themes.setAdapter(new ThemeAdapter(this, new String[]{"Light", "Dark"},
                new Drawable[]{new ColorDrawable(Color.parseColor("#EEEEEE")), new ColorDrawable(Color.parseColor("#141414"))}));

        App.appsListener = this;
        index = new AppIndex(this);
        AppList saved = index.loadIndex();
        // No saved apps means no scan has run yet; the scan's result comes back through
        // onActivityResult.
        if (saved.isEmpty()) startActivityForResult(new Intent(this, LoadingDialog.class), SCAN_REQUEST);
        else onAppsLoaded(saved);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan reports only success; the apps themselves are read back from the saved index.
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK) onAppsLoaded(index.loadIndex());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing was registered when the walkthrough was opened instead.
        if (rootLayout == null) return;
        unregisterReceiver(refreshReceiver);
        // A newer home may already hold the shared static slots; only the instance that holds them
        // clears them.
        if (home != this) return;
        App.appsListener = null;
        home = null;
    }

    /**
     * Builds the lists on the first non-empty load, afterwards merges the new scan into each.
     */
    @Override
    public void onAppsLoaded(AppList loaded) {
        // An empty result changes nothing, so the adapters stay unbuilt until a scan finds apps.
        if (loaded.isEmpty()) return;
        // dockList doubles as the flag that the adapters already exist.
        if (dockList != null) {
            gridAdapter.setItems(loaded);
            dockAdapter.setItems(loaded);
            quickAdapter.setItems(loaded);
            folderAdapter.refreshFolderData();
        } else {
            // The dock's list is kept for the icon pack list and for saving usage; the grid and
            // quick apps wrap the same loaded apps in lists of their own so each keeps its own
            // sort.
            dockList = new FilteredAppList(loaded);
            dockAdapter = new DockAdapter(this, dockList);
            gridAdapter = new AppGridAdapter(this, new FilteredAppList(loaded));
            quickAdapter = new QuickAppsAdapter(this, new FilteredAppList(loaded));
            // Eight groups unless "FoldersCount" says otherwise; this count fixes the group
            // adapter's array sizes.
            folderAdapter = new FolderListAdapter(this, prefs.getInt("FoldersCount", 8), this);
            showApps(R.id.dock, dockAdapter);
            // A long press on a grid app offers the groups to add it to.
            showApps(R.id.appGrid, gridAdapter).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    chooseGroup(gridAdapter.getItem(position));
                    return true;
                }
            });
            showApps(R.id.quickApps, quickAdapter);
            RecyclerView groups = findViewById(R.id.groups);
            groups.setLayoutManager(new LinearLayoutManager(this));
            groups.setAdapter(folderAdapter);
        }
        // Rebuilt on every load so the pack list follows the newest scan.
        showIconPacks();
        refreshLists();
    }

    /** Shows an app list in its grid; tapping an app starts it. */
    private ExpandableHeightGridView showApps(int gridId, final BaseAdapter adapter) {
        ExpandableHeightGridView grid = findViewById(gridId);
        grid.setExpanded(true);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                launch((AppEntry) adapter.getItem(position));
            }
        });
        return grid;
    }

    /**
     * The dock shows the most used apps; they are flagged "Hide" so that the grid, which leaves
     * out as many apps as the dock holds, sorts them to its cropped end.
     */
    private void updateDockFlags() {
        // Two rows of GridColumn apps: 4 columns give 8 dock slots.
        int dockCount = prefs.getInt("GridColumn", 4) * 2;
        // Runs after the dock adapter is given MOST_USED in refreshLists, so the first dockCount
        // positions are the apps the dock shows.
        for (int i = 0; i < dockList.size(); i++) {
            AppEntry app = dockList.get(i);
            // With 8 slots, entries 0 to 7 get the flag and every later entry loses any flag left
            // from an earlier sort.
            if (i < dockCount) prefsEditor.putInt("Hide" + app.getLabel() + app.getPackage(), 1);
            else prefsEditor.remove("Hide" + app.getLabel() + app.getPackage());
        }
        prefsEditor.apply();
    }

    /** Re-sorts every list from the stored flags and counts, then redraws. */
    private void refreshLists() {
        if (dockList == null) return;
        dockAdapter.setSortMode(FilteredAppList.SortMode.MOST_USED);
        // Must come before the grid's sort, which reads the Hide flags written here.
        updateDockFlags();
        gridAdapter.setSortMode(FilteredAppList.SortMode.ALPHABETICAL_CROPPED);
        quickAdapter.setSortMode(FilteredAppList.SortMode.QuickApps);
        folderAdapter.reloadFolders();
        // Group rows rebind to pick up changed names, counts and open state.
        folderAdapter.notifyDataSetChanged();
    }

    private void launch(AppEntry app) {
        // NEW_TASK starts the app as a task of its own.
        startActivity(app.createIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        app.incrementUsage();
        String key = app.getLabel() + app.getPackage();
        // The usage count sits under label plus package with no prefix; for example 3 becomes 4.
        prefsEditor.putInt(key, prefs.getInt(key, 0) + 1);
        // Launching clears the app's new-app badge.
        prefsEditor.remove("New" + key);
        prefsEditor.apply();
        // Persists dockList after incrementUsage so a later load starts from it.
        index.saveIndex(dockList);
        refreshLists();
    }

    /** Offers quick apps and each group for a grid app, and adds it to the one chosen. */
    private void chooseGroup(final AppEntry app) {
        final int groupCount = folderAdapter.getItemCount();
        // Slot 0 is quick apps and slot i + 1 is group i.
        String[] choices = new String[groupCount + 1];
        choices[0] = "Quick apps";
        for (int i = 0; i < groupCount; i++) {
            choices[i + 1] = prefs.getString("FolderName" + i, "Group " + (i + 1));
        }
        new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example choice 2 gives "Folder1".
                String key = which == 0 ? "QuickApps" : "Folder" + (which - 1);
                String member = key + app.getLabel() + app.getPackage();
                // An app already in the target is left alone, so the count is not raised twice.
                if (prefs.getInt(member, 0) == 1) return;
                prefsEditor.putInt(member, 1);
                prefsEditor.putInt(key + "Num", prefs.getInt(key + "Num", 0) + 1);
                prefsEditor.apply();
                refreshLists();
            }
        }).show();
    }

    @Override
    public void onFolderClick(View view, int position) {
        launch(folderAdapter.getSelectedItem());
    }

    /** Takes the pressed app out of its group. */
    @Override
    public void onFolderLongClick(View view, int position) {
        // Both values were recorded by the adapter's long click just before this call.
        int group = folderAdapter.getSelectedGroup();
        AppEntry app = folderAdapter.getSelectedItem();
        prefsEditor.remove("Folder" + group + app.getLabel() + app.getPackage());
        // The count drops by one to match the removed membership key.
        prefsEditor.putInt("Folder" + group + "Num", prefs.getInt("Folder" + group + "Num", 0) - 1);
        prefsEditor.apply();
        refreshLists();
    }

    /** The group row's edit button (android:onClick). */
    public void renameGroup(View view) {
        // The group comes from the last touch-down the adapter recorded on a row, which arrives
        // before this click.
        final int group = folderAdapter.getSelectedGroup();
        final EditText name = new EditText(this);
        name.setText(folderAdapter.getFolderName(group));
        new AlertDialog.Builder(this).setView(name).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored before setFolderName, whose rebind reads the name from prefs.
                prefsEditor.putString("FolderName" + group, name.getText().toString()).apply();
                folderAdapter.setFolderName(name.getText().toString(), group);
            }
        }).show();
    }

    /** The group row's delete button (android:onClick): empties the group, then compacts. */
    public void deleteGroup(View view) {
        int group = folderAdapter.getSelectedGroup();
        // Only the editor changes inside the loop, so the group's adapter and its count stay fixed
        // while it runs.
        for (int k = 0; k < folderAdapter.getFolderAdapter(group).getCount(); k++) {
            AppEntry app = folderAdapter.getFolderAdapter(group).getItem(k);
            prefsEditor.remove("Folder" + group + app.getLabel() + app.getPackage());
        }
        // This apply commits the removals together with the zero count before compacting reads the
        // prefs.
        prefsEditor.putInt("Folder" + group + "Num", 0).apply();
        folderAdapter.compactFolders();
        folderAdapter.notifyDataSetChanged();
    }

    /** The group row's header (android:onClick): opens or closes the group. */
    public void toggleGroup(View view) {
        int group = folderAdapter.getSelectedGroup();
        // Groups with no stored state count as open.
        boolean open = prefs.getInt("open" + group, 1) == 1;
        prefsEditor.putInt("open" + group, open ? 0 : 1).apply();
        // The stored flag flips first, so a rebind during the fade shows the new state.
        if (open) hideView(folderAdapter.getFolderView(group), 200);
        else showView(folderAdapter.getFolderView(group), 200);
    }

    /**
     * Flags each icon pack among the apps, lists the packs first, and shows them in a grid.
     * Tapping one makes it the pack for every icon and rescans.
     */
    private void showIconPacks() {
        // Only the map's keys are used; they are compared with each app's package.
        Set<String> packs = new IconPackManager().getIconPacks(true).keySet();
        int count = 0;
        for (AppEntry app : dockList) {
            boolean pack = packs.contains(app.getPackage());
            if (pack) prefsEditor.putInt("IconPacks" + app.getLabel() + app.getPackage(), 1);
            else prefsEditor.remove("IconPacks" + app.getLabel() + app.getPackage());
            // count ends as the number of packs among the apps, which sizes the arrays below.
            if (pack) count++;
        }
        prefsEditor.putInt("IconPacksNum", count).apply();
        packList = new FilteredAppList(dockList);
        // The IconPacks sort puts flagged apps first, so positions 0 to count - 1 are the packs.
        packList.setSortMode(FilteredAppList.SortMode.IconPacks);
        String[] titles = new String[count];
        Drawable[] icons = new Drawable[count];
        for (int i = 0; i < count; i++) {
            titles[i] = packList.get(i).getLabel();
            icons[i] = packList.get(i).getIcon();
        }
        ExpandableHeightGridView grid = findViewById(R.id.iconPacks);
        grid.setExpanded(true);
        grid.setAdapter(new IconAdapter(this, titles, icons));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                prefsEditor.putString("IconPackName", packList.get(position).getPackage()).apply();
                // listFiles returns null when the folder can't be read, which the loop below
                // treats as no files.
                File[] files = App.getInternalDir().listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".png")) file.delete();
                }
                // The lists are built anew from the rescan, so no entry keeps its old icon.
                dockList = null;
                rescan(view);
            }
        });
    }

    /** The gallery button (android:onClick). */
    public void openGallery(View view) {
        startActivity(new Intent(this, GalleryActivity.class));
    }

    /** The wallpaper button (android:onClick): a picture from the phone, cropped to the screen. */
    public void pickWallpaper(View view) {
        // false sends the picked image to "wallLocation".
        pickingStaticImages = false;
        startActivity(new Intent(this, PickImageCrop.class));
    }

    /** The rescan button (android:onClick). */
    public void rescan(View view) {
        startActivityForResult(new Intent(this, LoadingDialog.class), SCAN_REQUEST);
    }

    /**
     * Shows "wallLocation" as the home's background and "imgLocation" in the header, each when
     * set and present.
     */
    public static void applyWallpaper() {
        if (home == null) return;
        String wall = prefs.getString("wallLocation", null);
        // An unset or missing file leaves the current background in place.
        if (wall != null && new File(wall).exists()) home.rootLayout.setBackground(Drawable.createFromPath(wall));
        String img = prefs.getString("imgLocation", null);
        if (img != null && new File(img).exists()) {
            home.headerImage.setImageDrawable(Drawable.createFromPath(img));
            // The header stays as the layout left it until an image is found.
            home.headerImage.setVisibility(View.VISIBLE);
        }
    }

    private static File storageRoot() {
        // From Q on, the app's own external files folder; before that, the shared external storage
        // root.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? App.getAppContext().getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
    }

    /** The folders GalleryActivity and PickImageCrop write to. */
    public static boolean storageDirsExist() {
        // A file under either name does not count; both must be directories.
        return new File(storageRoot(), "axis/Launcher/Images").isDirectory()
                && new File(storageRoot(), "axis/Launcher/Wallpapers").isDirectory();
    }

    public static void createStorageDirs() {
        // mkdirs also makes missing parent folders; its result is not checked, so storageDirsExist
        // is the way to confirm.
        new File(storageRoot(), "axis/Launcher/Images").mkdirs();
        new File(storageRoot(), "axis/Launcher/Wallpapers").mkdirs();
    }

    /** Fades the view in over ms milliseconds. */
    public static void showView(View view, int ms) {
        view.setVisibility(View.VISIBLE);
        // Made visible first so the fade-in is seen from the current alpha.
        view.animate().alpha(1).setDuration(ms).start();
    }

    /** Fades the view out over ms milliseconds, then removes it from the layout. */
    public static void hideView(final View view, int ms) {
        // GONE is set only when the fade ends, so the view keeps its place in the layout during
        // it.
        view.animate().alpha(0).setDuration(ms).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }).start();
    }
}
