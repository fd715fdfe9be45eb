/*
 * Shows a downloadable image gallery: an XML list is fetched over HTTP on a background task,
 * parsed into GalleryItem objects, and shown in a two-column grid that six category buttons
 * filter. showImageAt, given an index into a list, fades in a dim layer and a large preview; its
 * apply button either downloads the full image or reuses a file already in storage, writes a Temp
 * PNG copy and opens PickImageCrop. The preview, overlays and apply button live in static fields
 * set in onCreate, so the static showImageAt, downloadImage and saveImage work only after onCreate
 * has run. The static resumed flag, toggled in onResume and onPause, tells the load task and the
 * download callbacks whether they may still touch the screen.
 */
package co.renrerel.home.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;
import co.renrerel.home.adapter.GalleryAdapter;
import co.renrerel.home.icon.GalleryItem;
import co.renrerel.home.util.GalleryListParser;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Every theme decision and the list address are read from HomeActivity.prefs, so that must be
 * loaded before this activity starts.
 */
public class GalleryActivity extends Activity {

    /**
     * Parallel to categoryBackgrounds: index 0 is the ALL button and 1 to 5 are the named
     * categories; selectedIndex points into both arrays.
     */
    public Button[] categoryButtons;
    /**
     * Each button's background, cast in onCreate; startTransition highlights a button and
     * reverseTransition returns it to the plain state, so only the selected index should be in the
     * highlighted state.
     */
    public TransitionDrawable[] categoryBackgrounds;
    /**
     * Index of the highlighted button; every click handler un-highlights this index before
     * overwriting it.
     */
    public int selectedIndex = 0;
    /**
     * Must equal the number of buttons looked up in onCreate, because both arrays and the cast
     * loop are sized by it.
     */
    public int categoryCount = 6;
    /**
     * Static so the static preview and download methods can reach them; backFadeLayout is the dim
     * layer behind the preview, downloadFadeLayout covers the screen while a download runs, and
     * their isShown state decides what back does.
     */
    public static FrameLayout backFadeLayout, downloadFadeLayout;
    public static LinearLayout imageFrameLayout;
    public static TextView imageTitleView;
    public static ImageView bigImageView;
    public static Button applyButton;
    View rootLayout;
    /**
     * imageFile is the plain title.png path and tempImageFile the Temp-prefixed copy that
     * saveImage actually writes; both are reassigned on each save or apply tap.
     */
    public static File tempImageFile, imageFile;
    RecyclerView imageGrid;
    /**
     * Replaced whenever the list is reloaded; onPause and onResume inspect only the latest
     * instance.
     */
    private AsyncTask<String, Void, List<GalleryItem>> loadTask;
    /**
     * allItems stays null until the first successful load, which makes filterByCategory do
     * nothing; categoryItems is rebuilt on every filter.
     */
    ArrayList<GalleryItem> allItems, categoryItems;
    GalleryAdapter allImagesAdapter, categoryAdapter;
    /**
     * resumed is static and shared with callbacks that can outlive the visible activity;
     * cropPending turns true when the crop screen is opened and false when the user leaves with
     * back.
     */
    static boolean resumed, cropPending;
    /**
     * ALL marks the unfiltered grid; any other value is the category last applied, which a reload
     * applies again.
     */
    public String selectedCategory = "ALL";
    /**
     * Default list address, used when the GalleryListUrl preference is absent.
     */
    static final String GALLERY_LIST_URL = "http://launcher.example/images/gallery/.gallerylistinfo.xml";


    /**
     * Click handler for the ALL button: un-highlights the current button with the theme's dim text
     * color, highlights button 0, then shows the full-list adapter. Before the first load
     * allImagesAdapter is null, so the grid is left empty.
     */
    public void allAdapter(View view){
        categoryBackgrounds[selectedIndex].reverseTransition(300);
        // Dim text is #999999 when DarkMode is on or AppTheme is 1, otherwise #333333; the same
        // test appears in every category handler and in onCreate.
        if (HomeActivity.prefs.getBoolean("DarkMode", false) | HomeActivity.prefs.getInt("AppTheme", 0) == 1){
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#999999"));
        }else
        {
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#333333"));
        }
        selectedIndex = 0;
        // Set immediately here, unlike filterByCategory, which sets it only when its delayed swap
        // runs.
        selectedCategory = "ALL";
        categoryBackgrounds[selectedIndex].startTransition(300);
        categoryButtons[selectedIndex].setTextColor(Color.parseColor("#FFFFFF"));

        // The grid fades out over 200 ms and the adapter swap is posted after the same 200 ms, so
        // the contents change while the grid is invisible.
        imageGrid.animate().setDuration(200).alpha(0).start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageGrid.setAdapter(allImagesAdapter);
                imageGrid.animate().setDuration(200).alpha(1).start();
            }
        }, 200);

    }

    /**
     * Handlers 1 to 5 repeat the ALL handler's highlight swap with their own index and then filter
     * by the matching string resource, e.g. button 3 filters by R.string.third_category.
     */
    public void categoryNum1(View view){
        categoryBackgrounds[selectedIndex].reverseTransition(300);
        if (HomeActivity.prefs.getBoolean("DarkMode", false) | HomeActivity.prefs.getInt("AppTheme", 0) == 1){
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#999999"));
        }else
        {
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#333333"));
        }
        selectedIndex = 1;
        categoryBackgrounds[selectedIndex].startTransition(300);
        categoryButtons[selectedIndex].setTextColor(Color.parseColor("#FFFFFF"));
        filterByCategory(getString(R.string.first_category));
    }

    /**
     * Same steps as categoryNum1 with index 2 and the second_category string.
     */
    public void categoryNum2(View view){
        categoryBackgrounds[selectedIndex].reverseTransition(300);
        if (HomeActivity.prefs.getBoolean("DarkMode", false) | HomeActivity.prefs.getInt("AppTheme", 0) == 1){
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#999999"));
        }else
        {
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#333333"));
        }
        selectedIndex = 2;
        categoryBackgrounds[selectedIndex].startTransition(300);
        categoryButtons[selectedIndex].setTextColor(Color.parseColor("#FFFFFF"));
        filterByCategory(getString(R.string.second_category));
    }

    /**
     * Same steps with index 3 and the third_category string.
     */
    public void categoryNum3(View view){
        categoryBackgrounds[selectedIndex].reverseTransition(300);
        if (HomeActivity.prefs.getBoolean("DarkMode", false) | HomeActivity.prefs.getInt("AppTheme", 0) == 1){
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#999999"));
        }else
        {
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#333333"));
        }
        selectedIndex = 3;
        categoryBackgrounds[selectedIndex].startTransition(300);
        categoryButtons[selectedIndex].setTextColor(Color.parseColor("#FFFFFF"));
        filterByCategory(getString(R.string.third_category));
    }

    /**
     * Same steps with index 4 and the forth_category string.
     */
    public void categoryNum4(View view){
        categoryBackgrounds[selectedIndex].reverseTransition(300);
        if (HomeActivity.prefs.getBoolean("DarkMode", false) | HomeActivity.prefs.getInt("AppTheme", 0) == 1){
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#999999"));
        }else
        {
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#333333"));
        }
        selectedIndex = 4;
        categoryBackgrounds[selectedIndex].startTransition(300);
        categoryButtons[selectedIndex].setTextColor(Color.parseColor("#FFFFFF"));
        filterByCategory(getString(R.string.forth_category));
    }

    /**
     * Same steps with index 5 and the fifth_category string.
     */
    public void categoryNum5(View view){
        categoryBackgrounds[selectedIndex].reverseTransition(300);
        if (HomeActivity.prefs.getBoolean("DarkMode", false) | HomeActivity.prefs.getInt("AppTheme", 0) == 1){
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#999999"));
        }else
        {
            categoryButtons[selectedIndex].setTextColor(Color.parseColor("#333333"));
        }
        selectedIndex = 5;
        categoryBackgrounds[selectedIndex].startTransition(300);
        categoryButtons[selectedIndex].setTextColor(Color.parseColor("#FFFFFF"));
        filterByCategory(getString(R.string.fifth_category));
    }

    /**
     * Hides the status bar and dims system UI but leaves the navigation bar; IMMERSIVE_STICKY
     * makes bars that are swiped in hide again by themselves. onCreate applies this variant.
     */
    public void enterStableImmersiveMode() {
        rootLayout.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Same as the stable variant but also hides the navigation bar and lays content out under
     * where it would be.
     */
    public void enterImmersiveMode() {
        rootLayout.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Back has three outcomes: with the preview open and no download running it closes the
     * preview; while the download overlay is shown it only shows a toast and the overlay stays;
     * otherwise it leaves the gallery.
     */
    @Override
    public void onBackPressed(){
        if (backFadeLayout.isShown() & !downloadFadeLayout.isShown()){
            // Shrinks the frame to 0.95 and fades it out, the reverse of the opening in
            // showImageAt; only then does the dim layer fade, and both views are set GONE 350 ms
            // later, when that fade has ended.
            imageFrameLayout.animate().setDuration(350).scaleX(0.95f).start();
            imageFrameLayout.animate().setDuration(350).scaleY(0.95f).start();
            imageFrameLayout.animate().setDuration(350).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    backFadeLayout.animate().setDuration(350).alpha(0).start();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imageFrameLayout.setVisibility(View.GONE);
                            backFadeLayout.setVisibility(View.GONE);
                        }
                    }, 350);
                }
            }).start();
            // Detaches the apply action so the fading button does nothing if tapped.
            applyButton.setOnClickListener(null);
        } else if (downloadFadeLayout.isShown()){
            Toast.makeText(this, "Please wait", Toast.LENGTH_LONG).show();
        }else {
            // Leaving the gallery clears cropPending before finishing with the fade and slide-down
            // animations.
            cropPending = false;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.slide_in_down);
        }
    }

    /**
     * Builds categoryItems from copies of the items whose category matches, then fades the grid
     * out and swaps in a new adapter 200 ms later. String.matches reads the category text as a
     * regular expression that must match the whole category, e.g. Nature matches Nature but not
     * Nature2. While allItems is null nothing happens, so the button is highlighted but the grid
     * and selectedCategory stay as they were.
     */
    public void filterByCategory(final String category) {
        if (allItems != null){
            int num = allItems.size();
            categoryItems = new ArrayList<>();
            for (int i = 0; i < num; i++){
                // Each match is copied field by field into a fresh GalleryItem, so the filtered
                // list shares no GalleryItem objects with allItems.
                GalleryItem galleryItem = new GalleryItem();
                if (allItems.get(i).getCategory().matches(category)){
                    galleryItem.setTitle(allItems.get(i).getTitle());
                    galleryItem.setUser(allItems.get(i).getUser());
                    galleryItem.setThumbUrl(allItems.get(i).getThumbUrl());
                    galleryItem.setCategory(allItems.get(i).getCategory());
                    galleryItem.setPreviewUrl(allItems.get(i).getPreviewUrl());
                    galleryItem.setDownloadUrl(allItems.get(i).getDownloadUrl());
                    categoryItems.add(galleryItem);
                }
            }
            categoryAdapter = new GalleryAdapter(getApplicationContext(), categoryItems);
            imageGrid.animate().setDuration(200).alpha(0).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageGrid.setAdapter(categoryAdapter);
                    // Updated only when the swap runs, so a reload finishing within those 200 ms
                    // still filters by the previous category.
                    selectedCategory = category;
                    imageGrid.animate().setDuration(200).alpha(1).start();
                }
            }, 200);

        }
    }

    /**
     * Fades the download overlay in to 0.8 alpha and, once it is up, has Glide fetch the full
     * image as a Bitmap. On success while resumed, the bitmap goes to saveImage and the crop
     * screen is opened; otherwise the overlay is removed with a toast. The application context is
     * used throughout because the method is static and may complete after the activity has paused.
     */
    public static void downloadImage(final String imageName, final String url){
        downloadFadeLayout.setVisibility(View.VISIBLE);
        downloadFadeLayout.animate().setDuration(350).alpha(0.8f).withEndAction(new Runnable() {
            @Override
            public void run() {
                Glide.with(App.getAppContext())
                        .asBitmap()
                        .load(url)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // A failed load is reported only while resumed; when paused, the
                                // overlay is left as it is.
                                if (resumed){
                                downloadFadeLayout.animate().setDuration(350).alpha(0).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadFadeLayout.setVisibility(View.GONE);
                                        Toast.makeText(App.getAppContext(), "Cannot download the image", Toast.LENGTH_LONG).show();
                                    }
                                }).start();
                            }
                                // Returning false lets Glide go on to notify the target as it
                                // normally would.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(new CustomTarget<Bitmap>() {

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // Order matters: saveImage runs only while resumed, so a paused
                                // activity never writes the temp file and falls to the error
                                // branch instead.
                                if (resumed && saveImage(resource, imageName)) {
                                    Intent i = new Intent(App.getAppContext(), PickImageCrop.class);
                                    // Needed because the start comes from the application context
                                    // rather than from an Activity.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Both flags are raised before the crop activity is started.
                                    HomeActivity.pickingStaticImages = true;
                                    cropPending = true;
                                    App.getAppContext().startActivity(i);
                                    // The preview is closed only if it is still showing; the
                                    // download overlay then fades together with the dim layer, and
                                    // all three are set GONE after 350 ms.
                                    if (backFadeLayout.isShown()) {
                                        imageFrameLayout.animate().setDuration(350).scaleX(0.95f).start();
                                        imageFrameLayout.animate().setDuration(350).scaleY(0.95f).start();
                                        imageFrameLayout.animate().setDuration(350).alpha(0).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadFadeLayout.animate().setDuration(350).alpha(0).start();
                                                backFadeLayout.animate().setDuration(350).alpha(0).start();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        imageFrameLayout.setVisibility(View.GONE);
                                                        backFadeLayout.setVisibility(View.GONE);
                                                        downloadFadeLayout.setVisibility(View.GONE);

                                                    }
                                                }, 350);
                                            }
                                        }).start();
                                        applyButton.setOnClickListener(null);
                                    }
                                } else {
                                    // Reached on a paused activity or a failed save; the overlay
                                    // fades and a toast reports the failure.
                                    downloadFadeLayout.animate().setDuration(350).alpha(0).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadFadeLayout.setVisibility(View.GONE);
                                            Toast.makeText(App.getAppContext(), "Cannot download the image", Toast.LENGTH_LONG).show();
                                        }
                                    }).start();
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
        } ).start();
    }

    /**
     * Opens the preview for items.get(index): sets the title, fades the dim layer to full over 250
     * ms, then loads the preview URL into bigImageView. The frame and apply button appear only
     * once the image is ready, and on failure the dim layer closes again. index must be valid for
     * items, since get is called before anything is shown.
     */
    public static void showImageAt(final int index, final List<GalleryItem> items){

        imageTitleView.setText(items.get(index).getTitle());
            backFadeLayout.setVisibility(View.VISIBLE);
            backFadeLayout.animate().setDuration(250).alpha(1).withEndAction(new Runnable() {
                @Override
                public void run() {
                    Glide.with(App.getAppContext())
                            .load(items.get(index).getPreviewUrl())
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Closes the overlay only if back has not already dismissed
                                    // it, and hides the apply button with it.
                                    if (backFadeLayout.isShown()) {
                                        imageFrameLayout.animate().setDuration(350).scaleX(0.95f).start();
                                        imageFrameLayout.animate().setDuration(350).scaleY(0.95f).start();
                                        imageFrameLayout.animate().setDuration(350).alpha(0).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                backFadeLayout.animate().setDuration(350).alpha(0).start();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        imageFrameLayout.setVisibility(View.GONE);
                                                        backFadeLayout.setVisibility(View.GONE);
                                                        applyButton.setVisibility(View.GONE);

                                                    }
                                                }, 350);
                                            }
                                        }).start();
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Same check on success: a preview that arrives after back was
                                    // pressed is not shown.
                                    if (backFadeLayout.isShown()) {
                                        applyButton.setVisibility(View.VISIBLE);
                                        imageFrameLayout.setVisibility(View.VISIBLE);
                                        // Scales the frame from the 0.95 set in onCreate or by the
                                        // last close back to 1 while fading it in.
                                        imageFrameLayout.animate().setDuration(350).scaleX(1).start();
                                        imageFrameLayout.animate().setDuration(350).scaleY(1).start();
                                        imageFrameLayout.animate().setDuration(350).alpha(1).start();

                                        // A new listener per preview captures this index and list;
                                        // back and the closing paths reset it to null.
                                        applyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                File storageRoot;
                                                // From Android 10 (Q) the app-specific external
                                                // files directory is used, earlier the shared
                                                // external storage root; saveImage chooses the same
                                                // way, so both resolve the same folder.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                    storageRoot = App.getAppContext().getExternalFilesDir(null);
                                                } else {
                                                    storageRoot = Environment.getExternalStorageDirectory();
                                                }
                                                try {
                                                    // Throws when the title would place the file outside
                                                    // the Images folder; the tap then ends with a toast.
                                                    imageFile = resolveImageFile(storageRoot, items.get(index).getTitle() + ".png");
                                                } catch (IOException e) {
                                                    Toast.makeText(App.getAppContext(), "Cannot download the image", Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                // saveImage writes only the Temp copy, so this finds
                                                // a file only if one named after the title is
                                                // already in the folder; otherwise the full image is
                                                // downloaded.
                                                if (!imageFile.exists()) {
                                                    String imageName = items.get(index).getTitle();
                                                    downloadImage(imageName, items.get(index).getDownloadUrl());

                                                } else {
                                                    // decodeFile returns null for a file it cannot
                                                    // decode; saveImage then fails on the null bitmap
                                                    // and the toast is shown.
                                                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                                    if (!saveImage(bitmap, items.get(index).getTitle())) {
                                                        Toast.makeText(App.getAppContext(), "Cannot download the image", Toast.LENGTH_LONG).show();
                                                        return;
                                                    }
                                                    // Same crop launch and close sequence as the
                                                    // download path.
                                                    Intent i = new Intent(App.getAppContext(), PickImageCrop.class);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    HomeActivity.pickingStaticImages = true;
                                                    cropPending = true;
                                                    App.getAppContext().startActivity(i);
                                                    if (backFadeLayout.isShown()) {
                                                        imageFrameLayout.animate().setDuration(350).scaleX(0.95f).start();
                                                        imageFrameLayout.animate().setDuration(350).scaleY(0.95f).start();
                                                        imageFrameLayout.animate().setDuration(350).alpha(0).withEndAction(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                downloadFadeLayout.animate().setDuration(350).alpha(0).start();
                                                                backFadeLayout.animate().setDuration(350).alpha(0).start();
                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        imageFrameLayout.setVisibility(View.GONE);
                                                                        backFadeLayout.setVisibility(View.GONE);
                                                                        downloadFadeLayout.setVisibility(View.GONE);

                                                                    }
                                                                }, 350);
                                                            }
                                                        }).start();
                                                        applyButton.setOnClickListener(null);
                                                    }
                                                }
                                            }
                                        });

                                    }
                                    return false;
                                }
                            })
                            .into(bigImageView);
                }
            }).start();
    }
    /** Writes the temp copy that the crop opens; false when it could not be written. */
    public static boolean saveImage(final Bitmap bitmap, final String imageName) {
        // Resolves title.png and Temptitle.png under the same root as the apply button and stores
        // both in the static fields once both names pass, so the fields change even if the write
        // then fails. Any exception, such as a null bitmap, a rejected name or a missing folder,
        // becomes false.
        try {
            // E.g. the title Sunset gives TempSunset.png beside Sunset.png.
            String fileName = "Temp" + imageName + ".png";
            File storageRoot;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                storageRoot = App.getAppContext().getExternalFilesDir(null);
            } else {
                storageRoot = Environment.getExternalStorageDirectory();
            }
            File image = resolveImageFile(storageRoot, imageName + ".png");
            File temp = resolveImageFile(storageRoot, fileName);
            imageFile = image;
            tempImageFile = temp;
            try (FileOutputStream out = new FileOutputStream(tempImageFile)) {
                // PNG is lossless, so the quality value 100 has no effect; compress returns false
                // if it cannot encode, and the stream is closed either way.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Joins fileName to storageRoot/axis/Launcher/Images and accepts it only if its canonical path
     * still lies inside that folder. E.g. Sunset.png resolves to .../Images/Sunset.png and passes,
     * while ../x.png becomes .../Launcher/x.png, lacks the Images prefix plus separator and
     * throws. Appending the separator also rejects a sibling folder such as ImagesOld. The folder
     * is not created here.
     */
    private static File resolveImageFile(File storageRoot, String fileName) throws IOException {
        File imagesDir = new File(storageRoot, "axis/Launcher/Images");
        File file = new File(imagesDir, fileName);
        if (!file.getCanonicalPath().startsWith(imagesDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid image name: " + fileName);
        }
        return file;
    }

    /**
     * Binds the views to fields (many static), themes the category buttons, highlights ALL, sizes
     * the preview, hides the grid and frame until they are needed, then starts the first list load
     * and stable immersive mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        rootLayout = findViewById(R.id.GalleryLayout);
        boolean darkModeTheme = HomeActivity.prefs.getBoolean("DarkMode", false);
        int appTheme = HomeActivity.prefs.getInt("AppTheme", 0);
        categoryButtons = new Button[categoryCount];
        categoryButtons[0] = findViewById(R.id.CatBtn1);
        categoryButtons[1] = findViewById(R.id.CatBtn2);
        categoryButtons[2] = findViewById(R.id.CatBtn3);
        categoryButtons[3] = findViewById(R.id.CatBtn4);
        categoryButtons[4] = findViewById(R.id.CatBtn5);
        categoryButtons[5] = findViewById(R.id.CatBtn6);
        imageGrid = findViewById(R.id.imagegallery);
        imageGrid.setHasFixedSize(true);
        // Two columns, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2, RecyclerView.VERTICAL, false);
        imageGrid.setLayoutManager(gridLayoutManager);
        // Hidden at once with a zero-length animation; onPostExecute or filterByCategory fades it
        // in when data arrives.
        imageGrid.animate().setDuration(0).alpha(0).start();
        imageFrameLayout = findViewById(R.id.imageFrame);
        backFadeLayout = findViewById(R.id.backFade);
        downloadFadeLayout = findViewById(R.id.downloadFade);
        TextView galleryTitle = findViewById(R.id.galleryTitle);
        imageTitleView = findViewById(R.id.imageTitle);
        bigImageView = findViewById(R.id.imgBig);
        applyButton = findViewById(R.id.applyButton);
        final  ImageView headerCorners = findViewById(R.id.imgBigCorners);
        // The dark theme repaints the fixed chrome and gives each button the dark highlight
        // drawable for the AppColor preference, falling back to a plain dark drawable when no
        // colour matches.
        if (darkModeTheme | appTheme == 1){
            Button refreshButton = findViewById(R.id.refreshButton);
            ImageView refreshIcon = findViewById(R.id.galleryRefreshIcon);
            ImageView categoriesSeparator = findViewById(R.id.categoriesSeparator);
            rootLayout.setBackgroundColor(Color.parseColor("#141414"));
            galleryTitle.setTextColor(Color.parseColor("#FFFFFF"));
            refreshIcon.setImageResource(R.drawable.gallery_icon_dark);
            categoriesSeparator.setBackgroundColor(Color.parseColor("#333333"));
            refreshButton.setBackgroundResource(R.drawable.btn_select_dark);
            for (int i = 0; i < categoryButtons.length; i++){
                if (HomeActivity.prefs.getString("AppColor", "Default").equals("Red")){
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_dark_red);
                }else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Orange")){
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_dark_orange);
                }else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Purple")){
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_dark_purple);
                }else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Green")){
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_dark_green);
                }else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Pink")){
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_dark_pink);
                }else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Yellow")){
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_dark_yellow);
                }else {
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_dark);
                }
                categoryButtons[i].setTextColor(Color.parseColor("#999999"));
            }
        }else {

            // In the light theme only a named AppColor swaps the drawable; with Default or any
            // other value the layout's own background stays, and it too must be a
            // TransitionDrawable for the cast below.
            for (int i = 0; i < categoryButtons.length; i++) {
                if (HomeActivity.prefs.getString("AppColor", "Default").equals("Red")) {
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_red);
                } else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Orange")) {
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_orange);
                } else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Purple")) {
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_purple);
                } else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Green")) {
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_green);
                } else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Pink")) {
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_pink);
                } else if (HomeActivity.prefs.getString("AppColor", "Default").equals("Yellow")){
                    categoryButtons[i].setBackgroundResource(R.drawable.rd10_btn_anim_yellow);
                }
            }
        }
        // Taken after the drawables are set so each entry is the button's current background; the
        // cast throws ClassCastException if a background is not a TransitionDrawable.
        categoryBackgrounds = new TransitionDrawable[categoryCount];
        for (int i = 0; i < categoryCount; i++){
            categoryBackgrounds[i] = (TransitionDrawable) categoryButtons[i].getBackground();
        }
        // Zero duration shows ALL highlighted immediately.
        categoryBackgrounds[selectedIndex].startTransition(0);
        categoryButtons[selectedIndex].setTextColor(Color.parseColor("#FFFFFF"));
        bigImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keep the preview at a 540:960 aspect ratio
                float width = bigImageView.getWidth();
                // E.g. a 540 px wide view gets a 960 px minimum and a 1080 px one gets 1920 px;
                // this runs on every layout pass of the tree.
                float minHeight = width / 540f * 960f;
                bigImageView.setMinimumHeight((int) minHeight);
                headerCorners.setMinimumHeight((int) minHeight);
            }
        });
        // Starts the frame in the shrunk, transparent state that showImageAt animates from.
        imageFrameLayout.animate().setDuration(0).scaleX(0.95f).start();
        imageFrameLayout.animate().setDuration(0).scaleY(0.95f).start();
        imageFrameLayout.animate().setDuration(0).alpha(0).start();
        // Must be assigned here because onPause reads loadTask without a null check.
        loadTask = new GalleryLoadTask();
        loadTask.execute(GALLERY_LIST_URL);
        enterStableImmersiveMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A list still loading is cancelled here and loaded again in onResume.
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) loadTask.cancel(true);
        // Cleared after the cancel so pending callbacks see the activity as paused and leave the
        // screen alone.
        resumed = false;
    }

    /**
     * Restarts a load only if onPause cancelled one; a finished load is kept, and the first
     * onResume after onCreate finds the task still running and starts nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (loadTask.isCancelled()) {
            loadTask = new GalleryLoadTask();
            loadTask.execute(GALLERY_LIST_URL);
        }
    }

    /**
     * Fetches and parses the list off the main thread; any exception becomes a null result, which
     * onPostExecute reports with the error dialog.
     */
    private class GalleryLoadTask extends AsyncTask<String, Void, List<GalleryItem>> {
        @Override
        protected List<GalleryItem> doInBackground(String... params) {
            try {
                return loadGalleryList();
            } catch (Exception e) {return null;}
        }

        /**
         * Runs on the main thread and only for a task that was not cancelled; a result arriving
         * while resumed is false is dropped.
         */
        @Override
        protected void onPostExecute(List<GalleryItem> galleryItems) {
            super.onPostExecute(galleryItems);
            if (resumed) {

                if (galleryItems != null) {
                    // Copies each parsed item into the list that the ALL adapter and
                    // filterByCategory read.
                    allItems = new ArrayList<GalleryItem>();
                    for (int i = 0; i < galleryItems.size(); i++) {
                        GalleryItem galleryAll = new GalleryItem();
                        galleryAll.setTitle(galleryItems.get(i).getTitle());
                        galleryAll.setUser(galleryItems.get(i).getUser());
                        galleryAll.setThumbUrl(galleryItems.get(i).getThumbUrl());
                        galleryAll.setCategory(galleryItems.get(i).getCategory());
                        galleryAll.setPreviewUrl(galleryItems.get(i).getPreviewUrl());
                        galleryAll.setDownloadUrl(galleryItems.get(i).getDownloadUrl());
                        allItems.add(galleryAll);
                    }
                    allImagesAdapter = new GalleryAdapter(getApplicationContext(), allItems);
                    // Restores the category chosen before the reload; filterByCategory fades the
                    // grid in itself.
                    if (selectedCategory.equals("ALL")) {
                        imageGrid.setAdapter(allImagesAdapter);
                        imageGrid.animate().setDuration(200).alpha(1).start();
                    } else {
                        filterByCategory(selectedCategory);
                    }
                }else {
                    showErrorDialog("Bad internet connection", "Make sure that you have an active internet connection then try again.");
                }
            }
        }

        }
    /**
     * Refresh button: fades the grid out, clears it after 200 ms, then loads the list again in a
     * new task that onPause and onResume will track.
     */
    public void refreshGallery(View view){
        imageGrid.animate().setDuration(200).alpha(0).start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageGrid.setAdapter(null);
                loadTask = new GalleryLoadTask();
                loadTask.execute(GALLERY_LIST_URL);
            }
        }, 200);
    }

    /**
     * Styled dark or light on Lollipop and later, plain below; OK closes the dialog and also
     * finishes the activity, so a failed load leaves the gallery.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder;
        boolean darkModeTheme = HomeActivity.prefs.getBoolean("DarkMode", false);
        int appTheme = HomeActivity.prefs.getInt("AppTheme", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (darkModeTheme | appTheme == 1){
                builder = new AlertDialog.Builder(this, R.style.darkAlertDialog);
            }else {
                builder = new AlertDialog.Builder(this, R.style.lightAlertDialog);
            }
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }

        // Error has occurred
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Parses the stream from openGalleryListStream; the finally block closes it whether parse
     * returns or throws, and errors propagate to doInBackground.
     */
    private List<GalleryItem> loadGalleryList() throws IOException {
        GalleryListParser parser = new GalleryListParser();
        InputStream in = null;
        try {
            in = openGalleryListStream();
            return parser.parse(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Opens a GET to the GalleryListUrl preference, falling back to the constant, with a 15 s
     * connect timeout, a 10 s read timeout and caching off. getInputStream throws IOException on
     * timeouts and error HTTP statuses, which the task turns into the error dialog.
     */
    private InputStream openGalleryListStream() throws IOException {
        URL url = new URL(HomeActivity.prefs.getString("GalleryListUrl", GALLERY_LIST_URL));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty ( "Content-Type", "application/xml" );
        conn.connect();
        return conn.getInputStream();
    }
}
