/*
 * Tests the wallpaper crop from pick to storage. openCrop writes a gradient picture, starts
 * PickImageCrop, answers its ACTION_PICK request with a FileProvider URI, and builds the CropImage
 * it then asks for. Tests move, resize, flip, save or discard the crop box. save returns
 * CropImage's result to PickImageCrop and decodes the file whose path ends up in wallLocation.
 * Because red equals x and green equals y, the corners of a saved bitmap show which region was
 * cut. waitFor runs the main looper and also sleeps, so the crop's worker threads can finish.
 */
package co.renrerel.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Picks a 256x200 picture whose red is x and green is y, crops it at the screen's aspect (320x470
 * under Robolectric, so 32:47) and checks the wallpaper stored. The centred box is 60,0,196,200.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickImageCropTest {
    /**
     * Its external files folder holds both the source picture and the Wallpapers folder.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Where the saved wallpaper and its temp file are expected to end up.
     */
    private final File walls = new File(app.getExternalFilesDir(null), "axis/Launcher/Wallpapers");
    private PickImageCrop pick;
    private Intent cropIntent;
    private CropImage crop;

    /** FileProvider keeps its roots in a static cache, which would still name the last test's folders. */
    @Before
    public void forgetOldRoots() throws Exception {
        // Reached by reflection because the field is private. The map is cleared so the next
        // getUriForFile reads this test's folders again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void savedCropBecomesTheWallpaper() {
        // Saved before the home is built; the home is kept so its background can be read after the
        // save.
        HomeActivity.prefsEditor.putBoolean("PermStart", true).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        openCrop();
        // Height 200 at 32:47 gives a width of 200*32/47 = 136.2, so 136. Centring in 256 puts the
        // left edge at (256-136)/2 = 60.
        assertEquals(new Rect(60, 0, 196, 200), crop.cropHandle.getCropRect());
        Bitmap saved = save();
        assertEquals(new File(walls, "beach.png").getPath(), HomeActivity.prefs.getString("wallLocation", null));
        // The temp file is removed after a successful save.
        assertFalse(new File(walls, "tempbeach.png").exists());
        // The region is saved at its own 136x200 size, unscaled.
        assertRegion(saved, new Rect(60, 0, 196, 200), 136, 200, false);
        // After the save, the kept home shows the stored picture as its background, 136 pixels
        // wide.
        Bitmap shown = ((BitmapDrawable) home.get().findViewById(R.id.homeLayout).getBackground()).getBitmap();
        assertEquals(136, shown.getWidth());
        home.destroy();
    }

    @Test
    public void moveAndResizeChangeTheSavedRegion() {
        openCrop();
        Rect box = crop.cropHandle.cropRect;
        // Far past the image's left edge, so the box stops there.
        drag(box.centerX(), box.centerY(), -500);
        box = crop.cropHandle.cropRect;
        // The right edge in by half the box: half the width at the aspect, centred vertically.
        drag(box.right, box.centerY(), -box.width() / 2F);
        Rect cut = crop.cropHandle.getCropRect();
        assertEquals(0, cut.left);
        // Half of 136 is 68. At 32:47 that gives a height of about 100, and centring that in 200
        // gives a top of 50; the tolerance of 1 covers rounding.
        assertEquals(68, cut.width(), 1);
        assertEquals(50, cut.top, 1);
        assertRegion(save(), cut, cut.width(), cut.height(), false);
    }

    @Test
    public void flipMirrorsThePictureAndRefitsTheBox() {
        openCrop();
        Rect box = crop.cropHandle.cropRect;
        drag(box.centerX(), box.centerY(), -500);
        // Flip first moves the box away from its dragged place; waitFor then checks that it has
        // been refitted to the centred left edge of 60.
        crop.findViewById(R.id.flip).performClick();
        waitFor(() -> crop.cropHandle.getCropRect().left == 60);
        // In a mirrored picture, red reads 255 - x, so the same box holds the flipped pixels.
        assertRegion(save(), new Rect(60, 0, 196, 200), 136, 200, true);
    }

    @Test
    @Config(qualifiers = "w100dp-h150dp")
    public void aBoxWiderThanTheScreenIsSavedAtScreenSize() {
        // 2:3 in 256x200 gives a box 133 wide, drawn into the 100x150 screen.
        openCrop();
        // Height 200 at 2:3 gives 133.3, so 133 wide with a left edge at (256-133)/2 = 61. That is
        // larger than the 100x150 screen, so it is scaled down to the screen size.
        assertRegion(save(), new Rect(61, 0, 194, 200), 100, 150, false);
    }

    @Test
    public void discardLeavesNoFileAndNoPreference() {
        openCrop();
        crop.findViewById(R.id.discard).performClick();
        assertTrue(crop.isFinishing());
        // Passes the crop's own result code and data to PickImageCrop, as the platform would on
        // discard.
        shadowOf(pick).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertFalse(new File(walls, "tempbeach.png").exists());
        assertFalse(new File(walls, "beach.png").exists());
        assertNull(HomeActivity.prefs.getString("wallLocation", null));
    }

    /** Starts PickImageCrop, answers the picker with the picture and starts the CropImage it asks for. */
    private void openCrop() {
        HomeActivity.createStorageDirs();
        // Set to false before PickImageCrop starts; this static flag would otherwise be left as
        // another test set it.
        HomeActivity.pickingStaticImages = false;
        int[] pixels = new int[256 * 200];
        // Pixel i sits at x = i % 256 and y = i / 256. For example, i = 512 is (0, 2), with red 0
        // and green 2.
        for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(i % 256, i / 256, 0);
        File file = new File(app.getExternalFilesDir(null), "beach.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 256, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        pick = Robolectric.buildActivity(PickImageCrop.class).setup().get();
        Intent picker = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(pick).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "co.renrerel.home.provider", file)));
        cropIntent = shadowOf(pick).getNextStartedActivityForResult().intent;
        crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
        // cropHandle is still null when setup returns, so the helper waits until it is set.
        waitFor(() -> crop.cropHandle != null);
    }

    /** Presses Save, hands the result to PickImageCrop and reads the stored wallpaper. */
    private Bitmap save() {
        crop.findViewById(R.id.save).performClick();
        // Saving finishes on other threads; the activity finishing marks the point where its
        // result is set.
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(pick).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // Decodes whatever path ends up in wallLocation, so that path must be stored by the time
        // receiveResult returns.
        return BitmapFactory.decodeFile(HomeActivity.prefs.getString("wallLocation", null));
    }

    /** A finger down at (x, y) on the crop view, moved dx sideways in two steps, then up. */
    private void drag(float x, float y, float dx) {
        View view = crop.findViewById(R.id.image);
        long t = SystemClock.uptimeMillis();
        // Every event shares time t. The move is split in two steps, so the box sees an
        // intermediate position before it reaches x + dx.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The bitmap is width x height and shows the picture's region r, mirrored if asked (RGB_565 JPEG, so roughly). */
    private static void assertRegion(Bitmap b, Rect r, int width, int height, boolean mirrored) {
        assertEquals(width, b.getWidth());
        assertEquals(height, b.getHeight());
        // Checks two pixels. The bitmap's top-left should hold the region's (left, top), and its
        // bottom-right should hold (right - 1, bottom - 1).
        for (int[] p : new int[][] {{0, 0, r.left, r.top}, {width - 1, height - 1, r.right - 1, r.bottom - 1}}) {
            int c = b.getPixel(p[0], p[1]);
            // A tolerance of 12 in each channel allows for the lossy stored format.
            assertEquals(mirrored ? 255 - p[2] : p[2], Color.red(c), 12);
            assertEquals(p[3], Color.green(c), 12);
        }
    }

    /** Runs the main looper and lets the crop's worker threads go on until done, for up to 5 s. */
    private static void waitFor(BooleanSupplier done) {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s of wall time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
        // A last idle runs work posted when the condition became true, such as the result the
        // finishing activity sets.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
