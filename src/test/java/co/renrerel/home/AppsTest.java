/*
 * Robolectric tests of the launcher's app scan and what it produces: a fake package manager holds
 * a few launchable apps and an icon pack, the loading dialog scans them, and the tests read back
 * the saved index, the cached PNG icons, preference flags and the views the adapters build. Every
 * test starts from the three packages set up in setUpPhone, and tests that scan wait for the
 * dialog to finish before reading files. The static apps listener is cleared after each test so
 * one test's callback cannot fire in the next.
 */
package co.renrerel.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.renrerel.home.adapter.AppGridAdapter;
import co.renrerel.home.adapter.DockAdapter;
import co.renrerel.home.adapter.FolderAdapter;
import co.renrerel.home.adapter.QuickAppsAdapter;
import co.renrerel.home.icon.AppEntry;
import co.renrerel.home.icon.AppList;
import co.renrerel.home.icon.FilteredAppList;
import co.renrerel.home.ui.LoadingDialog;
import co.renrerel.home.util.AppIndex;
import co.renrerel.home.util.ThinFontTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppsTest {
    /**
     * Robolectric's application context; its files directory holds the index and the cached icons.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the package manager, used to add activities, intent filters and icons without real
     * packages.
     */
    private final ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
    /**
     * The index the scan writes, one line per app.
     */
    private final File indexFile = new File(ctx.getFilesDir(), "index.csv");

    /** A phone's launchable apps: one labelled, one without a label, and an icon pack. */
    @Before
    public void setUpPhone() throws Exception {
        // Mail and clock differ in whether they have a label and in icon colour, so later checks
        // can tell them apart.
        install("com.example.mail", "Mail", Color.BLUE);
        install("com.example.clock", null, Color.GRAY);
        StartHome.installIconPack();
        // The pack package gets its own green icon and is listed as an app too.
        spm.setApplicationIcon("com.example.pack", icon(Color.GREEN));
    }

    @After
    public void noListener() {
        // App.appsListener is static, so leaving it set would carry into other tests.
        App.appsListener = null;
    }

    private void install(String pkg, String label, int color) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Adding the activity creates its ActivityInfo, which is then edited in place; a null
        // label leaves the activity unlabelled.
        ActivityInfo info = spm.addActivityIfNotPresent(main);
        info.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        // MAIN plus LAUNCHER is what makes the activity count as launchable in the scan.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
        spm.setApplicationIcon(pkg, icon(color));
    }

    private BitmapDrawable icon(int color) {
        // A solid 64 by 64 square, so any pixel, such as the centre (32, 32), shows the colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    /** Runs the loading dialog, as the home starts it, until it closes. */
    private Activity scanWithDialog() throws InterruptedException {
        // setup runs the activity through create, start and resume, which starts the scan; waitFor
        // then polls until the dialog finishes itself.
        Activity dialog = Robolectric.buildActivity(LoadingDialog.class).setup().get();
        StartHome.waitFor(dialog::isFinishing);
        return dialog;
    }

    private Bitmap cachedIcon(String pkg) throws Exception {
        // Icons are cached as the entry key plus .png in the files directory, so the key links a
        // package to its file.
        for (AppEntry e : new AppIndex(ctx).loadIndex()) {
            if (!e.getPackage().equals(pkg)) continue;
            byte[] png = Files.readAllBytes(new File(ctx.getFilesDir(), e.getKey() + ".png").toPath());
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        }
        // Null when no indexed entry has the package.
        return null;
    }

    @Test
    public void dialogScansSavesIndexAndIcons() throws Exception {
        // The dialog reports a completed scan through RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(scanWithDialog()).getResultCode());

        String saved = new String(Files.readAllBytes(indexFile.toPath()));
        AppList loaded = new AppIndex(ctx).loadIndex();
        TreeSet<String> labels = new TreeSet<>();
        // A TreeSet sorts the labels, so the assertion does not depend on index order.
        for (AppEntry e : loaded) labels.add(e.getLabel());
        // The launcher leaves itself out; an unlabelled activity shows its class name.
        assertEquals("[Mail, Pack, com.example.clock.Main]", labels.toString());
        // Three apps, three lines; the launcher itself is not among them.
        assertEquals(3, saved.split("\n").length);
        // Saving what was just loaded must reproduce the file exactly, so load and save are
        // inverses for these entries.
        new AppIndex(ctx).saveIndex(loaded);
        assertEquals(saved, new String(Files.readAllBytes(indexFile.toPath())));
        for (AppEntry e : loaded) assertTrue(e.getLabel(), new File(ctx.getFilesDir(), e.getKey() + ".png").exists());
        // With no icon pack chosen, the cached mail icon keeps the installed blue.
        assertEquals(Color.BLUE, cachedIcon("com.example.mail").getPixel(32, 32));
    }

    @Test
    public void packageBroadcastFlagsOnlyTheNewApp() throws Exception {
        scanWithDialog();
        // Installed after the scan, so only this app is new to the index.
        install("com.example.notes", "Notes", Color.YELLOW);
        List<AppList> loaded = new ArrayList<>();
        // Collects every list the app delivers after the broadcast.
        App.appsListener = loaded::add;
        // Robolectric registers manifest receivers without their data scheme: deliver it as the system does.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"));
        // The first receiver matching the broadcast is created by reflection and called directly.
        ResolveInfo receiver = ctx.getPackageManager().queryBroadcastReceivers(added, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(ctx, added);
        // Blocks until the listener has fired at least once.
        StartHome.waitFor(() -> !loaded.isEmpty());
        // Mail, clock, pack and the new notes app.
        assertEquals(4, loaded.get(0).size());
        List<String> flags = new ArrayList<>();
        for (String key : HomeActivity.prefs.getAll().keySet()) if (key.startsWith("New")) flags.add(key);
        // The flag key joins New, the label and the package, and only notes gets one.
        assertEquals("[NewNotescom.example.notes]", flags.toString());
    }

    @Test
    public void chosenIconPackReplacesMappedIcon() throws Exception {
        // The pack is chosen through the preference before scanning, so the scan uses it.
        HomeActivity.prefsEditor.putString("IconPackName", "com.example.pack").apply();
        scanWithDialog();
        // The pack maps only mail, to a red 40x40 shape.
        Bitmap mail = cachedIcon("com.example.mail");
        // A mapped icon takes the pack's drawable size, 40 px here, not the 64 px app icon.
        assertEquals(40, mail.getWidth());
        assertEquals(Color.RED, mail.getPixel(20, 20));
        // Clock has no mapping, so its own grey icon is cached.
        assertEquals(Color.GRAY, cachedIcon("com.example.clock").getPixel(32, 32));
    }

    @Test
    public void newAppGetsColourBadgeAndNotifiedAppNotificationBadge() throws Exception {
        scanWithDialog();
        FilteredAppList apps = new FilteredAppList(new AppIndex(ctx).loadIndex());
        // Alphabetical order puts clock, mail and pack at grid positions 0, 1 and 2.
        apps.setSortMode(FilteredAppList.SortMode.ALPHABETICAL);
        // Colour choice and both badge flags are set before the adapter exists, so it reads them
        // while building cells.
        HomeActivity.prefsEditor.putString("AppColor", "Red").putInt("Newcom.example.clock.Maincom.example.clock", 1)
                .putInt("Noticom.example.mail", 1).apply();
        AppGridAdapter grid = new AppGridAdapter(ctx, apps);
        Bitmap clock = shown(grid, 0), mail = shown(grid, 1), pack = shown(grid, 2);
        // The new-app badge sits at the bottom right, the notification badge at the top right.
        assertEquals(Color.GRAY, clock.getPixel(5, 5));
        // The Red colour choice gives the new-app badge this shade, read near the bottom right of
        // the 64 px icon.
        assertEquals(0xffd32f2f, clock.getPixel(51, 57));
        assertEquals(0xffe53935, mail.getPixel(51, 10));
        // Pack has no Noti flag, so its top right keeps the icon's green.
        assertEquals(Color.GREEN, pack.getPixel(51, 10));
    }

    @Test
    public void cellsKeepTheirLabelsWhileAFilterIsSet() throws Exception {
        scanWithDialog();
        FilteredAppList apps = new FilteredAppList(new AppIndex(ctx).loadIndex());
        // Only mail matches the filter, so position 0 of every adapter should show it.
        apps.setFilter("mail");
        for (BaseAdapter adapter : new BaseAdapter[]{new AppGridAdapter(ctx, apps), new DockAdapter(ctx, apps),
                new QuickAppsAdapter(ctx, apps), new FolderAdapter(ctx, apps)}) {
            // All four adapters put the label in a view with the same textView id, so one lookup
            // covers them.
            TextView label = adapter.getView(0, null, null).findViewById(R.id.textView);
            assertEquals("Mail", label.getText().toString());
        }
    }

    @Test
    public void iconThatCannotBeScaledLeavesNoEmptyCacheFile() throws Exception {
        // One pixel wide: scaled to 256 or 48 px high it is 0 px wide, which Android refuses.
        spm.setApplicationIcon("com.example.mail", new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(1, 600, Bitmap.Config.ARGB_8888)));
        scanWithDialog();
        for (AppEntry e : new AppIndex(ctx).loadIndex()) {
            File png = new File(ctx.getFilesDir(), e.getKey() + ".png");
            // An icon file may be absent, but one that exists must have content.
            assertTrue(e.getLabel(), !png.exists() || png.length() > 0);
        }
    }

    private Bitmap shown(AppGridAdapter grid, int position) {
        ImageView icon = grid.getView(position, null, null).findViewById(R.id.imageView);
        // The cast expects a BitmapDrawable, whose bitmap holds the icon as drawn, badges
        // included.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    @Test
    public void indexDropsBadLinesAndMissingIndexIsEmpty() throws Exception {
        AppIndex index = new AppIndex(ctx);
        // No index file yet loads as an empty list rather than failing.
        assertTrue(index.loadIndex().isEmpty());
        // Fields are separated by ;;. The first line is complete; a blank line, a line with no
        // separators, and a six-field line with a non-numeric count follow it.
        Files.write(indexFile.toPath(), "k;;Mail;;com.example.mail;;com.example.mail.Main;;2;;false;;5\n\ngarbage\nk;;X;;p;;c;;many;;false\n".getBytes());
        AppList loaded = index.loadIndex();
        assertEquals(1, loaded.size());
        // The fifth field, 2, is the usage count.
        assertEquals(2, loaded.get(0).getUsageCount());
    }

    @Test
    public void textViewsGetBoldAndThinTypefaces() {
        TextView title = LayoutInflater.from(ctx).inflate(R.layout.folder_cell_layout, null).findViewById(R.id.groupTitle);
        // The folder cell layout's title comes out bold.
        assertTrue(title.getTypeface().isBold());
        // ThinFontTextView applies weight 100 itself, even with no attributes.
        assertEquals(100, new ThinFontTextView(ctx, null).getTypeface().getWeight());
    }
}
