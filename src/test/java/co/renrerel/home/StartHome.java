/*
 * Runs the launcher's first start under Robolectric. It fakes a phone's installed apps through the
 * shadow package manager, then follows the screens the app opens. startHome chains start and next:
 * each screen is built from the intent the previous one queued, so the calls must follow the order
 * in which the app starts its activities. finishScan and waitFor move the paused main looper's
 * clock forward and also sleep for real, so the app's background threads can finish. The test then
 * draws the home's decor view to a PNG and prints the labels of both grids.
 */
package co.renrerel.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageParser;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;


import co.renrerel.home.ui.LoadingDialog;
import co.renrerel.home.ui.PermissionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPackageParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The README's start: Robolectric, the app's host here, starts the launcher as Android does (App,
 * then HomeActivity from the launcher intent) on a phone with a few apps. A new user goes through
 * the first-run slides, the apps are scanned, and what the home screen shows is written to
 * target/home.png and printed. Not a test: surefire runs it only when named with -Dtest=StartHome.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {
    /**
     * Each row is {package, label, colour} and installApps reads it by index 0, 1 and 2. The
     * colour must be a string Color.parseColor accepts, or installation throws
     * IllegalArgumentException.
     */
    static final String[][] PHONE_APPS = {
            {"com.example.mail", "Mail", "#1976D2"}, {"com.example.camera", "Camera", "#388E3C"},
            {"com.example.clock", "Clock", "#F9A825"}, {"com.example.maps", "Maps", "#D32F2F"},
            {"com.example.music", "Music", "#7B1FA2"}, {"com.example.notes", "Notes", "#EF6C00"},
            {"com.example.phone", "Phone", "#00838F"}, {"com.example.photos", "Photos", "#C2185B"},
            {"com.example.settings", "Settings", "#546E7A"}, {"com.example.weather", "Weather", "#0288D1"},
            {"com.example.browser", "Browser", "#6D4C41"}};

    /** Installs launchable apps {package, label, icon colour} as a phone has them. */
    static void installApps(String[]... apps) {
        Application app = RuntimeEnvironment.getApplication();
        for (String[] a : apps) {
            // The activity class is the package name plus ".Main". For example, "com.example.mail"
            // gets "com.example.mail.Main".
            ComponentName component = new ComponentName(a[0], a[0] + ".Main");
            // Reuses an activity already registered for this component, so installing the same row
            // twice doesn't add a second one.
            ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            info.nonLocalizedLabel = a[1];
            // Gives each fake app an archive path under /data/app/<package>.
            info.applicationInfo.sourceDir = "/data/app/" + a[0] + "/base.apk";
            // The MAIN/LAUNCHER filter is what makes a launcher-intent query on the package
            // manager return this activity.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
            // A solid 96x96 square in the row's colour, so each app's icon can be told apart in
            // the screenshot.
            Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.parseColor(a[2]));
            shadowOf(app.getPackageManager()).setApplicationIcon(a[0], new BitmapDrawable(app.getResources(), icon));
        }
    }

    /**
     * Installs the tests' icon pack "Pack" (com.example.pack, built by aapt from src/test/iconpack),
     * which maps Mail to a red 40x40 shape. Robolectric gives installed foreign packages blank
     * Resources, so the pack gets those the platform makes from its archive.
     */
    static void installIconPack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved against the working directory, so this only finds the archive when run from the
        // module root after the test resources are built.
        String apk = new File("target/test-classes/iconpack.apk").getAbsolutePath();
        PackageParser.Package pack = ShadowPackageParser.callParsePackage(Paths.get(apk));
        // The chained assignment points both the private and the public source directory at the
        // same archive.
        pack.applicationInfo.sourceDir = pack.applicationInfo.publicSourceDir = apk;
        // Resources are built from the archive before the package is added; the doc comment says
        // an installed foreign package would get blank ones.
        Resources resources = app.getPackageManager().getResourcesForApplication(pack.applicationInfo);
        shadowOf(app.getPackageManager()).addPackageInternal(pack);
        // Registers those archive-backed Resources under the pack's package name, replacing what
        // the shadow would return for it.
        ShadowPackageManager.resources.put(pack.packageName, resources);
    }

    /** Runs posted and background work until the condition holds (at most 10 s). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each round advances simulated time 50 ms and sleeps 20 ms of real time. 500 rounds give
        // 25 s of looper time and about 10 s of wall time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Checks once more, so a condition that became true in the last round still passes.
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and making it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one started, built as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next intent off the activity's started-intent queue, so each call consumes one
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Only the component's class name is compared. A null intent or a different class fails at
        // once instead of building the wrong screen.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        return start(type, intent);
    }

    /** Lets the home's pending scan run in LoadingDialog and hands its result back. */
    static void finishScan(HomeActivity home) throws InterruptedException {
        LoadingDialog loading = next(home, LoadingDialog.class);
        // The home queues LoadingDialog; the scan counts as done once that dialog finishes itself.
        waitFor(loading::isFinishing);
        // Hands the dialog's own result code back to the home as an activity result, as the
        // platform would when the dialog closes.
        shadowOf(home).receiveResult(new Intent(home, LoadingDialog.class), shadowOf(loading).getResultCode(), null);
        // One simulated second lets the home apply the scan result to its grids.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A new user's start: launcher intent, the first-run slides, then the home and its scan. */
    static HomeActivity startHome() throws InterruptedException {
        // Granting these up front means the first-run slides don't have to answer permission
        // requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A HOME-category launcher intent aimed explicitly at HomeActivity, as the system starts a
        // launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        // On a first start, the home opens PermissionsManager rather than showing apps.
        PermissionsManager slides = next(start(HomeActivity.class, launcher), PermissionsManager.class);
        // Each of the six slides is advanced by clicking the second child of its layout.
        for (int id : new int[]{R.id.Slide1, R.id.Slide2, R.id.Slide3, R.id.Slide4, R.id.Slide5, R.id.Slide6}) {
            ((ViewGroup) slides.findViewById(id)).getChildAt(1).performClick();
        }
        // After the last slide, the slides start a fresh HomeActivity, which then queues the scan.
        HomeActivity home = next(slides, HomeActivity.class);
        finishScan(home);
        return home;
    }

    /** The labels a grid shows, in order. */
    static String labels(View root, int gridId) {
        GridView grid = root.findViewById(gridId);
        StringBuilder labels = new StringBuilder();
        // Only child views the grid has laid out are read, so items scrolled off the screen are
        // not listed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.append(i == 0 ? "" : ", ").append(((TextView) grid.getChildAt(i).findViewById(R.id.textView)).getText());
        }
        return labels.toString();
    }

    @Test
    public void start() throws Exception {
        installApps(PHONE_APPS);
        HomeActivity home = startHome();
        View root = home.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, which is zero until setup has laid
        // the window out.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Apps: " + labels(root, R.id.appGrid));
        System.out.println("Dock: " + labels(root, R.id.dock));
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
