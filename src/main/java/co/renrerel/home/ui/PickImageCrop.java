/*
 * Lets the user pick a gallery image, or take over one that GalleryActivity has already staged,
 * and crops it to the screen's shape. A picked image is copied into a temp file in an app image
 * folder, and that file is handed to the CropImage activity. After a successful crop, the temp
 * file is renamed to the source's display name, its path is stored in HomeActivity's shared
 * preferences, and the wallpaper is reapplied. onCreate starts either the picker or the crop, and
 * onActivityResult handles the pick result and then the crop result. sourceFile and tempFile must
 * both be set before startCrop runs and before the crop result arrives.
 */
package co.renrerel.home.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickImageCrop extends Activity {
    /**
     * Final path of the cropped image, built from the temp file's folder and the source's name;
     * set only when a crop succeeds.
     */
    public String croppedPath;
    /**
     * sourceFile carries only the picked image's display name, not a real location; tempFile is
     * the copy that gets cropped and later renamed or deleted.
     */
    private File sourceFile, tempFile;
    /**
     * Request codes that let onActivityResult tell the picker's result apart from the crop's
     * result.
     */
    private final int pickRequest = 200, cropRequest = 400;
    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, so 2500 bytes take writes of
     * 1024, 1024 and 452; it leaves both streams open for the caller to close.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Launches CropImage on tempFile so the crop box keeps the screen's reduced aspect ratio; if
     * no activity can handle the intent, it shows cropError and finishes.
     */
    private void startCrop() {
        try {

            Intent intent = new Intent(PickImageCrop.this, CropImage.class);

            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            int x = getResources().getDisplayMetrics().widthPixels;
            int y = getResources().getDisplayMetrics().heightPixels;

            // Reduce the screen size to its smallest aspect ratio
            int gcd = gcd(x, y);
            // Example: a 1080x1920 screen has a gcd of 120, so the requested aspect is 9:16.
            x = x/gcd;
            y = y/gcd;
            // The crop branch of onActivityResult later renames tempFile, so it relies on the
            // cropped result being written back to this same path.
            intent.putExtra(CropImage.EXTRA_IMAGE_PATH, tempFile.getPath());
            intent.putExtra(CropImage.EXTRA_SCALE, false);
            intent.putExtra(CropImage.EXTRA_RETURN_DATA, false);
            intent.putExtra(CropImage.EXTRA_ASPECT_X, x);
            intent.putExtra(CropImage.EXTRA_ASPECT_Y, y);
            // The output size is the unreduced screen size in pixels, such as 1080x1920, while the
            // aspect above is its reduced form.
            intent.putExtra(CropImage.EXTRA_OUTPUT_X, getResources().getDisplayMetrics().widthPixels);
            intent.putExtra(CropImage.EXTRA_OUTPUT_Y, getResources().getDisplayMetrics().heightPixels);
            startActivityForResult(intent, cropRequest);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, getString(R.string.cropError), Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    /**
     * Euclid's algorithm; gcd(1080, 1920) steps through (1920,1080), (1080,840), (840,240),
     * (240,120) and (120,0), returning 120.
     */
    public int gcd(int p, int q) {
        int a = p;
        int b = q;
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == pickRequest){
            // A cancelled pick, or a result with no URI, finishes quietly with no message.
            if (result == RESULT_OK && data != null && data.getData() != null) {
                try {

                    String displayName;
                    Uri returnUri = data.getData();
                    String[] projection = {OpenableColumns.DISPLAY_NAME};
                    // Only the display-name column is read; a null or empty cursor throws, and
                    // that exception lands in the outer catch.
                    try (Cursor cursor = getContentResolver().query(returnUri, projection, null, null, null)) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        displayName = cursor.getString(columnIndex);
                    }
                    // Only the name is used later, as the suffix of the temp name and as the final
                    // file name.
                    sourceFile = new File(displayName);
                    // Static images and wallpapers go to separate folders, in app-specific
                    // external storage on Android 10 and later and under the shared external root
                    // before that; picking beach.jpg as a wallpaper gives
                    // axis/Launcher/Wallpapers/tempbeach.jpg.
                    if (HomeActivity.pickingStaticImages) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            File directory = App.getAppContext().getExternalFilesDir(null);
                            tempFile = new File(directory, "axis/Launcher/Images/temp" + sourceFile.getName());
                        } else {
                            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                            tempFile = new File(root, "axis/Launcher/Images/temp" + sourceFile.getName());

                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            File directory = App.getAppContext().getExternalFilesDir(null);
                            tempFile = new File(directory, "axis/Launcher/Wallpapers/temp" + sourceFile.getName());
                        } else {
                            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                            tempFile = new File(root, "axis/Launcher/Wallpapers/temp" + sourceFile.getName());
                        }
                    }
                    // Any exception in this block, including a failed query or copy, ends the
                    // activity with a message.
                    try (InputStream in = getContentResolver().openInputStream(data.getData());
                         FileOutputStream out = new FileOutputStream(tempFile)) {
                        // A null stream still leaves the temp file created but empty, and the crop
                        // goes ahead on it.
                        if (in != null) {
                            copyStream(in, out);
                        }
                    }
                    // The crop starts only after try-with-resources has closed both streams, so
                    // the copy is fully flushed first.
                    startCrop();

                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.cropError), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else
                finish();
        }
        if(request == cropRequest) {
            if (result == RESULT_OK) {
                // Example: tempbeach.jpg in the Wallpapers folder becomes Wallpapers/beach.jpg.
                croppedPath = tempFile.getParent() + "/" + sourceFile.getName();
                File oldFile = new File(croppedPath);
                // An earlier crop with the same name is removed first, because File.renameTo onto
                // an existing file can fail on some platforms; failures here only show a toast,
                // and the preference is still written.
                if(oldFile.exists()) {
                    boolean deleted = oldFile.delete();
                    if(!deleted){
                        Toast.makeText(App.getAppContext(), getString(R.string.refreshCropError), Toast.LENGTH_LONG).show();
                    }
                }
                File tempImage = new File(tempFile.getPath());
                File newFile = new File(tempFile.getParent() + "/" + sourceFile.getName());
                if (tempImage.exists()){
                    boolean renamed = tempImage.renameTo(newFile);
                    if(!renamed){
                        Toast.makeText(App.getAppContext(), getString(R.string.refreshCropError), Toast.LENGTH_LONG).show();
                    }
                }
                // A fresh editor goes into HomeActivity's static field, and pickingStaticImages
                // picks the key; apply writes asynchronously, and applyWallpaper runs for either
                // key.
                HomeActivity.prefsEditor = HomeActivity.prefs.edit();
                SharedPreferences.Editor editor = HomeActivity.prefsEditor;
                if(HomeActivity.pickingStaticImages){
                    editor.putString("imgLocation", croppedPath);
                } else {
                    editor.putString("wallLocation", croppedPath);
                }
                HomeActivity.prefsEditor.apply();
                HomeActivity.applyWallpaper();
            } else {
                // On a cancelled or failed crop, the temp copy is removed, and croppedPath and the
                // preferences stay untouched.
                File tempImage = new File(tempFile.getPath());
                if (tempImage.exists()) {
                    boolean deleted = tempImage.delete();
                    if(!deleted){
                        Toast.makeText(App.getAppContext(), getString(R.string.refreshCropError), Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Both crop outcomes close the activity.
            finish();
        }

    }



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Files staged by GalleryActivity skip the picker; the flag is cleared so that the next
        // launch opens the picker again.
        if (GalleryActivity.cropPending) {
            tempFile = GalleryActivity.tempImageFile;
            sourceFile = GalleryActivity.imageFile;
            startCrop();
            GalleryActivity.cropPending = false;
        } else {
            // Opens the system picker, limited to image MIME types, on external media images.
            Intent imageIntent = new Intent(Intent.ACTION_PICK);
            imageIntent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"
            );
            startActivityForResult(imageIntent, pickRequest);
        }
    }




}
