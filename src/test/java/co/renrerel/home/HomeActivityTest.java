/*
 * End-to-end Robolectric tests of the home screen: StartHome installs a phone's apps and launches
 * HomeActivity, and each test drives the real views through clicks, long presses and broadcasts,
 * then reads labels, preference keys, started intents and icon pixels. idle advances the main
 * looper so posted work settles before each check. Helpers find a cell by its label and sample its
 * icon at a fraction of its size, so checks hold whatever size the icon is drawn at.
 */
package co.renrerel.home;

import static co.renrerel.home.StartHome.PHONE_APPS;
import static co.renrerel.home.StartHome.installApps;
import static co.renrerel.home.StartHome.labels;
import static co.renrerel.home.StartHome.startHome;
import static co.renrerel.home.StartHome.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renrerel.home.adapter.FolderListAdapter;
import co.renrerel.home.background.AppScanReceiver;
import co.renrerel.home.background.NotificationService;
import co.renrerel.home.background.ServiceBatteryUpdate;
import co.renrerel.home.ui.GalleryActivity;
import co.renrerel.home.ui.LoadingDialog;
import co.renrerel.home.ui.PickImageCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    /**
     * Runs the main looper's posted tasks for one simulated second.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Installs the full PHONE_APPS set before starting, as a first run would find them.
     */
    private static HomeActivity home() throws InterruptedException {
        installApps(PHONE_APPS);
        HomeActivity home = startHome();
        idle();
        return home;
    }

    /** The icon view of the cell labelled so in a grid. */
    private static ImageView icon(View grid, String label) {
        // Only laid-out children are searched, so an app scrolled out of view counts as not shown.
        ViewGroup cells = (ViewGroup) grid;
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (((TextView) cells.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals(label)) {
                return cells.getChildAt(i).findViewById(R.id.imageView);
            }
        }
        throw new AssertionError(label + " is not shown");
    }

    /** The colour at a fraction of the shown icon's width and height. */
    private static int pixel(ImageView icon, double x, double y) {
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // Fractions make sample points size-independent: 0.72 and 0.83 on a 100 px icon read pixel
        // (72, 83).
        return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
    }

    private static void longPressAndChoose(HomeActivity home, String label, int choice) {
        GridView grid = home.findViewById(R.id.appGrid);
        // The cell is the icon's parent; its index among the grid's children serves as both
        // position and id.
        View cell = (View) icon(grid, label).getParent();
        int position = grid.indexOfChild(cell);
        // The listener is called directly, and the latest alert dialog is taken as the menu it
        // opened.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // choice is the menu row index; in these tests 0 adds to quick apps, 1 to group 0 and 2 to
        // group 1.
        dialog.clickOnItem(choice);
        idle();
    }

    /** Touches a group row's control, as a finger does before the click. */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Cancel ends the gesture without a click, so only performClick below triggers the action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        view.performClick();
        idle();
    }

    private static View groupRow(HomeActivity home, int group) {
        RecyclerView groups = home.findViewById(R.id.groups);
        // Rows rebind after changes, so callers look a row up again after each idle instead of
        // keeping it.
        return groups.findViewHolderForAdapterPosition(group).itemView;
    }

    @Test
    public void firstRunEndsOnHomeListingEveryAppOnceInGridOrDock() throws Exception {
        HomeActivity home = home();
        // The first run ends with PermStart set.
        assertTrue(HomeActivity.prefs.getBoolean("PermStart", false));
        String dock = labels(home.getWindow().getDecorView(), R.id.dock);
        // The dock fills first in alphabetical order; the remaining apps go to the grid.
        assertEquals("Browser, Camera, Clock, Mail, Maps, Music, Notes, Phone", dock);
        assertEquals("Photos, Settings, Weather", labels(home.getWindow().getDecorView(), R.id.appGrid));
        // Starting home also starts the battery service.
        assertEquals(ServiceBatteryUpdate.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void fewerAppsThanTheDockHoldsAreAllDockedAndTheGridIsEmpty() throws Exception {
        // Three apps, fewer than the dock holds.
        installApps(PHONE_APPS[0], PHONE_APPS[1], PHONE_APPS[2]);
        HomeActivity home = startHome();
        idle();
        assertEquals("Camera, Clock, Mail", labels(home.getWindow().getDecorView(), R.id.dock));
        // Counted through the adapter, since an empty grid has no children to read labels from.
        assertEquals(0, ((GridView) home.findViewById(R.id.appGrid)).getAdapter().getCount());
    }

    @Test
    public void buttonsOpenTheGalleryThePicturePickerAndARescan() throws Exception {
        HomeActivity home = home();
        // Set beforehand so the test can see one of the button clicks clear it.
        HomeActivity.pickingStaticImages = true;
        String[] opened = {GalleryActivity.class.getName(), PickImageCrop.class.getName(), LoadingDialog.class.getName()};
        String[] labels = {"Gallery", "Wallpaper", "Rescan"};
        // The buttons are the second child of the header image's parent.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(R.id.headerImage).getParent()).getChildAt(1);
        for (int i = 0; i < opened.length; i++) {
            Button button = (Button) buttons.getChildAt(i);
            assertEquals(labels[i], button.getText().toString());
            button.performClick();
            // Each click must start the matching activity, checked in order.
            assertEquals(opened[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(HomeActivity.pickingStaticImages);
    }

    @Test
    public void newAppIsBadgedUntilTappedThenStartsAndMovesToTheDock() throws Exception {
        HomeActivity home = home();
        installApps(new String[]{"com.example.games", "Games", "#2E7D32"});
        // As Android delivers the package broadcast to the manifest's receiver.
        new AppScanReceiver().onReceive(home, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.games")));
        GridView grid = home.findViewById(R.id.appGrid);
        // The scan runs asynchronously; the new app leads the grid once it lands.
        waitFor(() -> labels(grid, R.id.appGrid).startsWith("Games"));
        // A new-app badge at the bottom right shows this blue, while Mail, found by the first
        // scan, has no new flag.
        assertEquals(Color.parseColor("#1976D2"), pixel(icon(grid, "Games"), 0.72, 0.83));
        assertEquals(0, HomeActivity.prefs.getInt("NewMailcom.example.mail", 0));

        // Position and id 0 match Games being first in the grid.
        grid.performItemClick((View) icon(grid, "Games").getParent(), 0, 0);
        idle();
        assertEquals("com.example.games.Main", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Starting an app counts a launch under label plus package and removes its New flag.
        assertEquals(1, HomeActivity.prefs.getInt("Gamescom.example.games", 0));
        assertFalse(HomeActivity.prefs.contains("NewGamescom.example.games"));
        // After the launch Games is in the dock, and the same spot shows the app's own colour, so
        // the badge is gone.
        ImageView docked = icon(home.findViewById(R.id.dock), "Games");
        assertEquals(Color.parseColor("#2E7D32"), pixel(docked, 0.72, 0.83));
    }

    @Test
    public void longPressedAppJoinsQuickAppsAndAGroupThatStartsAndDropsIt() throws Exception {
        HomeActivity home = home();
        // Weather goes to quick apps and Settings to group 1.
        longPressAndChoose(home, "Weather", 0);
        longPressAndChoose(home, "Settings", 2);
        assertEquals("Weather", labels(home.getWindow().getDecorView(), R.id.quickApps));
        assertEquals("Settings", labels(groupRow(home, 1), R.id.Folder));
        // Folder1Num counts the apps in group 1.
        assertEquals(1, HomeActivity.prefs.getInt("Folder1Num", 0));

        GridView group = groupRow(home, 1).findViewById(R.id.Folder);
        // Tapping an app in a group starts it.
        group.performItemClick(group.getChildAt(0), 0, 0);
        assertEquals("com.example.settings.Main", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        idle();
        // Looked up again because idle may have rebound the row.
        group = groupRow(home, 1).findViewById(R.id.Folder);
        group.getOnItemLongClickListener().onItemLongClick(group, group.getChildAt(0), 0, 0);
        idle();
        // Long-pressing the entry removes it from the group: the count drops to 0 and its
        // membership key goes.
        assertEquals(0, HomeActivity.prefs.getInt("Folder1Num", -1));
        assertFalse(HomeActivity.prefs.contains("Folder1Settingscom.example.settings"));
    }

    @Test
    public void groupsRenameCloseAndDelete() throws Exception {
        HomeActivity home = home();
        // Weather goes to group 0 and Settings to group 1.
        longPressAndChoose(home, "Weather", 1);
        longPressAndChoose(home, "Settings", 2);

        // The edit control opens a rename dialog whose view is the EditText filled in next.
        tap(groupRow(home, 0).findViewById(R.id.edit));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Work");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Work", ((TextView) groupRow(home, 0).findViewById(R.id.groupTitle)).getText().toString());

        // folderBG toggles the group's content between gone and visible.
        tap(groupRow(home, 0).findViewById(R.id.folderBG));
        assertEquals(View.GONE, groupRow(home, 0).findViewById(R.id.folderView).getVisibility());
        tap(groupRow(home, 0).findViewById(R.id.folderBG));
        assertEquals(View.VISIBLE, groupRow(home, 0).findViewById(R.id.folderView).getVisibility());

        // Deleting group 0 shifts rows up: Settings now sits in row 0, group 1 is left empty, and
        // Weather's group 0 key is removed.
        tap(groupRow(home, 0).findViewById(R.id.deleteFolder));
        assertEquals("Settings", labels(groupRow(home, 0), R.id.Folder));
        assertEquals(0, HomeActivity.prefs.getInt("Folder1Num", -1));
        assertFalse(HomeActivity.prefs.contains("Folder0Weathercom.example.weather"));
        // A group's count holds before its row is ever bound.
        assertEquals(0, new FolderListAdapter(home, 8, home).getFolderAdapter(1).getCount());
    }

    @Test
    public void postedNotificationBadgesItsApp() throws Exception {
        HomeActivity home = home();
        // setupService creates the listener service through its lifecycle.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        Notification notification = new Notification.Builder(home, "chat").build();
        shadowOf(service).addActiveNotification("com.example.maps", 1, notification);
        // The argument is null, so the badge has to come from the active notification added above.
        service.onNotificationPosted(null);
        idle();
        // The notification badge sits near the top right, at (0.81, 0.19) of the icon; Mail has no
        // notification and so no badge there.
        assertEquals(Color.parseColor("#E53935"), pixel(icon(home.findViewById(R.id.dock), "Maps"), 0.81, 0.19));
        assertNotEquals(Color.parseColor("#E53935"), pixel(icon(home.findViewById(R.id.dock), "Mail"), 0.81, 0.19));
    }

    @Test
    public void choosingAnIconPackChangesTheIcons() throws Exception {
        // The pack is installed before home starts so it is listed among the icon packs.
        StartHome.installIconPack();
        HomeActivity home = home();
        GridView packs = home.findViewById(R.id.iconPacks);
        assertEquals("Pack", labels(packs, R.id.iconPacks));
        // Before a pack is chosen, Mail shows its own install colour.
        assertEquals(Color.parseColor("#1976D2"), pixel(icon(home.findViewById(R.id.dock), "Mail"), 0.5, 0.5));
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        // Choosing a pack starts a rescan; finishScan lets it complete before the icons are
        // checked.
        StartHome.finishScan(home);
        idle();
        assertEquals("com.example.pack", HomeActivity.prefs.getString("IconPackName", null));
        assertEquals(Color.RED, pixel(icon(home.findViewById(R.id.dock), "Mail"), 0.5, 0.5));
        // Camera has no mapping in the pack and keeps its own colour.
        assertEquals(Color.parseColor("#388E3C"), pixel(icon(home.findViewById(R.id.dock), "Camera"), 0.5, 0.5));
    }

    @Test
    public void choosingTheDarkThemeGivesEveryScreenTheDarkStyling() throws Exception {
        HomeActivity home = home();
        RecyclerView themes = home.findViewById(R.id.themes);
        // Theme row 1 stores AppTheme 1, the value ThemedActivity treats as dark.
        themes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).performClick();
        assertEquals(1, HomeActivity.prefs.getInt("AppTheme", 0));
        // A new activity is built because the theme is chosen during onCreate.
        HomeActivity dark = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        assertEquals(Color.parseColor("#141414"), ((ColorDrawable) dark.findViewById(R.id.homeLayout).getBackground()).getColor());
        View mail = (View) icon(dark.findViewById(R.id.dock), "Mail").getParent();
        assertEquals(Color.WHITE, ((TextView) mail.findViewById(R.id.textView)).getCurrentTextColor());
    }
}
