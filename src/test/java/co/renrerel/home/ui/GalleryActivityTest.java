/*
 * Drives GalleryActivity against a local GalleryServer that serves the files under stubs/gallery.
 * The gallery's list address is stored in prefs before each test. The tests load the grid, switch
 * categories and refresh, then open a preview and press Apply to download the image into the
 * images folder and start PickImageCrop. They also cover a missing server, an image already
 * downloaded, a name that leaves the folder, and a folder that has gone. Much of the gallery's
 * state is static (applyButton, showImageAt, imageTitleView), so the tests reach it through the
 * class. await advances the main looper while the real download and image-loading threads run.
 */
package co.renrerel.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;
import co.renrerel.home.icon.GalleryItem;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.GalleryServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    private GalleryServer server;
    private File images;

    @Before
    public void setUp() throws Exception {
        // Frames on the clock: the grid's cells ask for a new layout after every layout
        ShadowChoreographer.setPaused(true);
        // Serves the stub folder; the tests build image addresses from its url().
        server = new GalleryServer(new File("stubs/gallery"), 0);
        server.start();
        // commit() writes synchronously, so the activity reads this address as soon as it is
        // built.
        HomeActivity.prefs.edit().putString("GalleryListUrl", server.url()).commit();
        // Creates the storage folders first; the tests copy into the images folder and delete it.
        HomeActivity.createStorageDirs();
        images = new File(App.getAppContext().getExternalFilesDir(null), "axis/Launcher/Images");
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets Glide's shared instance, so one test's image loads and caches don't reach the
        // next.
        Glide.tearDown();
    }

    @Test
    public void gridShowsServedItemsByCategoryAndRefreshes() throws Exception {
        // The user leaves while the list loads, and comes back: the load waits until then.
        List<Runnable> loads = new ArrayList<>();
        // Instead of running them, AsyncTask jobs are collected here, so the list load is held
        // while the activity pauses and resumes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().pause().resume().get();
        // Restores the normal executor before the held load runs, so work it starts later is not
        // captured.
        ShadowPausedAsyncTask.reset();
        loads.forEach(Runnable::run);
        // The served order is Forest, Lake, Street, Nebula; every cell must also show a thumbnail.
        await(() -> titles(gallery).equals(Arrays.asList("Forest", "Lake", "Street", "Nebula"))
                && thumbsShown(gallery));
        // A cell marks a picture that fails, and drops the mark when it shows one that loads.
        GalleryItem forest = gallery.allItems.get(0);
        // Saves the real address so it can be put back after the failing load.
        String thumb = forest.getThumbUrl();
        // An address with ".missing" appended that the server can't serve, so exactly one cell
        // shows its error mark.
        forest.setThumbUrl(thumb + ".missing");
        gallery.allImagesAdapter.notifyDataSetChanged();
        await(() -> errorsShown(gallery) == 1);
        forest.setThumbUrl(thumb);
        gallery.allImagesAdapter.notifyDataSetChanged();
        await(() -> thumbsShown(gallery) && errorsShown(gallery) == 0);
        // CatBtn2 keeps Forest and Lake, CatBtn5 keeps only Nebula, and CatBtn1 shows all four
        // again.
        gallery.findViewById(R.id.CatBtn2).performClick();
        await(() -> titles(gallery).equals(Arrays.asList("Forest", "Lake")));
        gallery.findViewById(R.id.CatBtn5).performClick();
        await(() -> titles(gallery).equals(Arrays.asList("Nebula")));
        gallery.findViewById(R.id.CatBtn1).performClick();
        await(() -> titles(gallery).size() == 4);
        RecyclerView.Adapter<?> before = gallery.imageGrid.getAdapter();
        gallery.findViewById(R.id.refreshButton).performClick();
        // A refresh must install a new adapter, not just redraw the old one, and still show four
        // items.
        await(() -> gallery.imageGrid.getAdapter() != before && titles(gallery).size() == 4);
    }

    @Test
    public void applyDownloadsTheImageAndOpensTheCrop() throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        await(() -> titles(gallery).size() == 4);
        // Tapping the first cell's image opens its preview, where Apply appears.
        gallery.imageGrid.getChildAt(0).findViewById(R.id.img).performClick();
        await(() -> GalleryActivity.applyButton.isShown());
        assertEquals("Forest", GalleryActivity.imageTitleView.getText().toString());
        // Gives the newly shown button 100 ms of looper time to be measured and placed before its
        // size is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the shown button out
        Button apply = GalleryActivity.applyButton;
        assertTrue("Apply has its full height inside the preview on the default 320x470 screen",
                apply.getHeight() >= apply.getMinimumHeight()
                        && apply.getBottom() <= GalleryActivity.imageFrameLayout.getHeight());
        apply.performClick();
        Intent[] started = new Intent[1];
        // The download runs off the main thread, so the test keeps polling until an activity has
        // been started.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        File temp = new File(images, "TempForest.png");
        // The temp copy must be the full image the server serves, 540 pixels wide, not the
        // preview.
        assertEquals(540, BitmapFactory.decodeFile(temp.getPath()).getWidth());
        // PickImageCrop is built from the intent Apply started, and then asks for CropImage with
        // the temp file's path.
        PickImageCrop pick = Robolectric.buildActivity(PickImageCrop.class, started[0]).setup().get();
        Intent crop = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        assertEquals(temp.getPath(), crop.getStringExtra(CropImage.EXTRA_IMAGE_PATH));
        // Once the crop returns RESULT_OK, the final Forest.png path is stored as imgLocation.
        shadowOf(pick).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(new File(images, "Forest.png").getPath(),
                HomeActivity.prefs.getString("imgLocation", null));
    }

    @Test
    public void noServerShowsErrorAndOkCloses() throws Exception {
        // With the server already stopped, the first list load fails and the dialog appears.
        server.stop();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bad internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(gallery::isFinishing);
    }

    @Test
    public void downloadedImageIsNotFetchedAgain() throws Exception {
        // The image is placed in the folder before Apply, and the server is stopped afterwards, so
        // Apply can only succeed by using the local file.
        Files.copy(new File("stubs/gallery/forest.png").toPath(), new File(images, "Forest.png").toPath());
        preview(item("Forest"));
        server.stop();
        GalleryActivity.applyButton.performClick();
        // Read without await: because nothing is fetched, the crop is started before the click
        // returns.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PickImageCrop.class.getName(), started.getComponent().getClassName());
        assertTrue(new File(images, "TempForest.png").length() > 0);
    }

    @Test
    public void nameLeavingImagesFolderIsRefused() throws Exception {
        // "../Evil" would resolve outside the images folder. Apply must refuse it with a toast,
        // show no download overlay and start nothing.
        preview(item("../Evil"));
        GalleryActivity.applyButton.performClick();
        assertEquals("Cannot download the image", ShadowToast.getTextOfLatestToast());
        assertFalse(GalleryActivity.downloadFadeLayout.isShown());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unwritableImagesFolderStartsNoCrop() throws Exception {
        preview(item("Forest"));
        // delete() removes only an empty folder, so this assertion also checks that no earlier
        // step left files in it.
        assertTrue(images.delete());
        GalleryActivity.applyButton.performClick();
        await(() -> "Cannot download the image".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Opens the gallery and the preview of one item, as a tap on its cell would. */
    private void preview(GalleryItem item) throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        await(() -> titles(gallery).size() == 4);
        List<GalleryItem> items = new ArrayList<>();
        items.add(item);
        // Shows the given one-item list at index 0, as a tap on a cell would.
        GalleryActivity.showImageAt(0, items);
        await(() -> GalleryActivity.applyButton.isShown());
    }

    private GalleryItem item(String title) {
        GalleryItem item = new GalleryItem();
        item.setTitle(title);
        // Derives the file addresses by replacing "gallery.xml" in the list address.
        item.setPreviewUrl(server.url().replace("gallery.xml", "forest-preview.png"));
        item.setDownloadUrl(server.url().replace("gallery.xml", "forest.png"));
        return item;
    }

    private static List<String> titles(GalleryActivity gallery) {
        List<String> titles = new ArrayList<>();
        // Reads only cells the grid has laid out, so an item off screen is not counted.
        for (int i = 0; i < gallery.imageGrid.getChildCount(); i++) {
            TextView title = gallery.imageGrid.getChildAt(i).findViewById(R.id.title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static boolean thumbsShown(GalleryActivity gallery) {
        for (int i = 0; i < gallery.imageGrid.getChildCount(); i++) {
            ImageView thumb = gallery.imageGrid.getChildAt(i).findViewById(R.id.img);
            if (thumb.getDrawable() == null) return false;
        }
        return true;
    }

    private static int errorsShown(GalleryActivity gallery) {
        int shown = 0;
        for (int i = 0; i < gallery.imageGrid.getChildCount(); i++) {
            if (gallery.imageGrid.getChildAt(i).findViewById(R.id.error).getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    /** Runs the main looper (animations, posted work) until done holds, for at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each advancing the looper 100 ms and sleeping 50 ms of real time,
        // which gives about 10 s of wall time.
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Fails without a message; the caller's condition is not named.
        fail();
    }
}
