/*
 * Lets the user crop an image file named by the "image-path" extra and hands back the result.
 * onCreate reads the aspect and output extras and decodes the file. prepareCropView shows the
 * image and, from a background task, has updateCropTask fit a single crop handle to the requested
 * aspect; cropAndFinish does nothing until that handle exists. Saving copies the handle's region,
 * may resize it, and then either returns the bitmap inline or writes it over the same file in the
 * background.
 */
package co.renrerel.home.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;
import co.renrerel.home.util.BitmapHolder;
import co.renrerel.home.util.CropHandle;
import co.renrerel.home.util.CropImageView;
import co.renrerel.home.util.EventBus;
import co.renrerel.home.util.ImageUtils;
import co.renrerel.home.util.ThemedActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class CropImage extends ThemedActivity {
    public static final String EXTRA_IMAGE_PATH = "image-path";
	public static final String EXTRA_SCALE = "scale";
	public static final String EXTRA_ASPECT_X = "aspectX";
	public static final String EXTRA_ASPECT_Y = "aspectY";
	public static final String EXTRA_OUTPUT_X = "outputX";
	public static final String EXTRA_OUTPUT_Y = "outputY";
	public static final String EXTRA_SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
    public static final String EXTRA_RETURN_DATA = "return-data";
    public static final String DATA = "data";
    public static final String EXTRA_INLINE_DATA = "inline-data";
    public static final int RESULT_OK = -1;
    public static final int STORAGE_ERROR = -2;
	private Uri outputUri = null;
	/**
	 * Set once a crop starts, so repeated save taps do nothing and onPause keeps the file.
	 */
	public boolean saved;
	private boolean ready = true;
    /**
     * Assigned by updateCropTask once the fitted handle is in place. While it is null, saving is a
     * no-op.
     */
    public CropHandle cropHandle;
    public Bitmap scaledBitmap;
    public Bitmap decodedBitmap;
    public Bitmap croppedBitmap;
    public Rect scaledRect;
    /**
     * Bound to the looper of the thread that builds the activity; background work posts its view
     * changes here.
     */
    private final Handler uiHandler = new Handler();
	private ContentResolver contentResolver;
    private Bitmap sourceBitmap;
	private int cropAspectX, cropAspectY;
	private int outputWidth, outputHeight;
	private boolean scaleEnabled;
	private boolean scaleUpIfNeeded = true;
    private String imagePath;
    public Uri fileUri;
	private CropImageView cropView;
	private final EventBus.Listener cropListener = new EventBus.Listener();
	public static int getFreeSpaceMb(Activity context) {
		try {
			// When storage is mounted, space is measured at the app's own external files folder
			// from Android Q on, and at the storage root before that. Otherwise the internal files
			// folder is used. A null folder makes requireNonNull throw, which lands in the catch.
			File folder = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState()) ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                  Objects.requireNonNull(App.getAppContext().getExternalFilesDir(null)) :  Environment.getExternalStorageDirectory() : context.getFilesDir();
            StatFs stat = new StatFs(folder.toString());
            // Whole megabytes of 1048576 bytes, so 4,194,304 free bytes gives 4. Any exception
            // returns -2, which showStorageError reports as not enough space.
            return (int) ((float) stat.getAvailableBlocksLong() * (float) stat.getBlockSizeLong() / 1048576f);
		} catch (Exception e) {
			return STORAGE_ERROR;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentResolver = getContentResolver();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropimage);
		// Either the dark mode flag or an AppTheme value of 1 gives the crop screen a dark
		// background.
		if (HomeActivity.prefs.getBoolean("DarkMode", false) | (HomeActivity.prefs.getInt("AppTheme", 0) == 1)) {
			final RelativeLayout cropLayout = findViewById(R.id.cropLayout);
			cropLayout.setBackgroundColor(Color.parseColor("#141414"));
		}
		cropView = findViewById(R.id.image);
		// Only shows a toast on low or missing storage; the crop goes ahead regardless.
		checkStorage(this);
		
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
            imagePath = extras.getString(CropImage.EXTRA_IMAGE_PATH);
            // outputUri points at the same file that is loaded, so a save overwrites the source
            // image.
            outputUri = getFileUri(imagePath);
            sourceBitmap = loadBitmap(imagePath);
			// Aspect values must be present as Integer extras; a missing one or one of another
			// type throws from onCreate.
			if (extras.containsKey(EXTRA_ASPECT_X) && extras.get(EXTRA_ASPECT_X) instanceof Integer) cropAspectX = extras.getInt(EXTRA_ASPECT_X);
			else throw new IllegalArgumentException("aspect_x must be integer");
			if (extras.containsKey(EXTRA_ASPECT_Y) && extras.get(EXTRA_ASPECT_Y) instanceof Integer) cropAspectY = extras.getInt(EXTRA_ASPECT_Y);
			else throw new IllegalArgumentException("aspect_y must be integer");
			// A missing output size reads as 0, and any 0 size skips resizing in cropAndFinish.
			outputWidth = extras.getInt(EXTRA_OUTPUT_X);
			outputHeight = extras.getInt(EXTRA_OUTPUT_Y);
			scaleEnabled = extras.getBoolean(EXTRA_SCALE, true);
			scaleUpIfNeeded = extras.getBoolean(EXTRA_SCALE_UP_IF_NEEDED, true);
		}
		
		// Reached with no bitmap when the extras were absent or the file could not be decoded.
		if (sourceBitmap == null) {
			finish();
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure closes the screen without setting a result, so the caller gets the
				// default RESULT_CANCELED.
				try { cropAndFinish(); }
				catch (Exception e) { finish(); }
			}
		});
        findViewById(R.id.flip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flipped copy replaces the source, and updateCropTask then fits a fresh
                // handle to it.
                sourceBitmap = ImageUtils.flipBitmap(sourceBitmap);
                BitmapHolder holder = new BitmapHolder(sourceBitmap);
                cropView.setBitmapHolder(holder, true);
                updateCropTask.run();
            }
        });
		prepareCropView();
	}
	
	/** Decodes the image file at the given path through its content URI. */
    private Bitmap loadBitmap(String image) {
		Bitmap bitmap = null;
        File file = new File(image);
        // Also stores the URI in fileUri. From Android N on this is a FileProvider content URI
        // whose authority is the package name plus ".provider"; before that it is a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) fileUri = FileProvider.getUriForFile(App.getAppContext(), App.getAppContext().getPackageName() + ".provider", file);
        else fileUri = Uri.fromFile(file);
        try {
			// The first pass decodes only the bounds and consumes the stream, so the second decode
			// opens it again. An inSampleSize of 1 decodes the image at full size.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream is = contentResolver.openInputStream(fileUri);
			BitmapFactory.decodeStream(is, null, bounds);
			if (is != null) is.close();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			is = contentResolver.openInputStream(fileUri);
			decodedBitmap = BitmapFactory.decodeStream(is, null, opts);
			if (is != null) is.close();
			bitmap = decodedBitmap;
		} 
        catch (IOException ignored) { }
		// Null when opening the stream throws an IOException or the data does not decode, which
		// makes onCreate finish.
		return bitmap;
	}

    private Uri getFileUri(String image) {
        File file = new File(image);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return FileProvider.getUriForFile(App.getAppContext(), App.getAppContext().getPackageName() + ".provider", file);
        return Uri.fromFile(file);
    }
	
	private final Runnable updateCropTask = new Runnable() {
        Matrix matrix;
		@Override
		public void run() {
			// The image matrix is captured when the task runs and is handed to the new handle's
			// setup on the UI thread.
			matrix = cropView.getImageMatrix();
			uiHandler.post(new Runnable() {
                @Override
                public void run() {
					fitCropHandle();
					cropView.invalidate();
					// When the view holds exactly one handle after fitCropHandle, that handle
					// becomes cropHandle and takes focus.
					if (cropView.handles.size() == 1) {
                        cropHandle = cropView.handles.get(0);
                        cropHandle.setFocused(true);
					}
				}
                private void fitCropHandle() {
                    final CropHandle handle = new CropHandle(cropView);
                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();

                    Rect imageRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

                    // The handle starts as a centered square on the shorter side, then shrinks on
                    // one axis to fit the aspect. For example, 800x600 at 4:3 gives a side of 600
                    // and a height of 600*3/4 = 450, with left (800-600)/2 = 100 and top
                    // (600-450)/2 = 75, so the rectangle runs from 100,75 to 700,525. At 1:2 the
                    // width becomes 300 instead.
                    int cropHeight = Math.min(width, height);
                    int cropWidth = Math.min(width, height);
                    if ((cropAspectX != 0) && (cropAspectY != 0)) {
                        if (cropAspectX > cropAspectY) cropHeight = cropWidth * cropAspectY / cropAspectX;
                        else cropWidth = cropHeight * cropAspectX / cropAspectY;
                    }
                    int left = (width - cropWidth) / 2;
                    int top = (height - cropHeight) / 2;
                    RectF cropRect = new RectF(left, top, left + cropWidth, top + cropHeight);
                    // The last argument is true only when both aspect values are nonzero; a zero
                    // value keeps the centered square.
                    handle.setup(matrix, imageRect, cropRect, (cropAspectX != 0) && (cropAspectY != 0));
                    cropView.handles.clear();
                    cropView.addHandle(handle);
                }
            });
		}
	};
    private void cropAndFinish() {
		if (saved) return;
		if (cropHandle == null) return;
		saved = true;
        Rect cropRect = cropHandle.getCropRect();
        int width = cropRect.width();
        int height = cropRect.height();
        // Static image picks use ARGB_8888, which keeps alpha, and are later saved as PNG. Other
        // picks use RGB_565 and are saved as JPEG.
        croppedBitmap = HomeActivity.pickingStaticImages ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		if (croppedBitmap == null) return;
		
		Canvas canvas = new Canvas(croppedBitmap);
		Rect dstRect = new Rect(0, 0, width, height);
		// The source and target rectangles are the same size, so this copies the cropped region
		// pixel for pixel.
		canvas.drawBitmap(sourceBitmap, cropRect, dstRect, null);
		if (!((outputWidth == 0) || (outputHeight == 0))) {
			if (scaleEnabled) {
				Bitmap old = croppedBitmap;
                croppedBitmap = ImageUtils.scaleBitmap(new Matrix(), croppedBitmap, outputWidth, outputHeight, scaleUpIfNeeded);
				// scaleBitmap may hand back the same bitmap, so the old one is freed only when a
				// new one was made.
				if (old != croppedBitmap) old.recycle();
			} else {
                Rect sBox = cropHandle.getCropRect();
                int outsideWidth = 0, outsideHeight = 0;
                Rect dest = new Rect(0, 0, outputWidth, outputHeight);
                if (!HomeActivity.pickingStaticImages) {
                    // Only the widths are compared. A crop wider than the output is drawn squeezed
                    // into an output-sized bitmap, so a 1000x800 crop with a 500x500 output
                    // becomes 500x500. A crop no wider than the output keeps its own size.
                    if (sBox.width() > dest.width()) {
                        scaledBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
                        scaledRect = new Rect(0, 0, outputWidth, outputHeight);
                        outsideWidth = (sBox.width() - outputWidth) / 2;
                        outsideHeight = (sBox.height() - outputHeight) / 2;
                    } else {
                        scaledBitmap = Bitmap.createBitmap(sBox.width(), sBox.height(), Bitmap.Config.RGB_565);
                        scaledRect = new Rect(0, 0, sBox.width(), sBox.height());
                    }
                }
                else {
                    if (sBox.width() > dest.width()) {
                        scaledBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                        scaledRect = new Rect(0, 0, outputWidth, outputHeight);
                    } else {
                        scaledBitmap = Bitmap.createBitmap(sBox.width(), sBox.height(), Bitmap.Config.ARGB_8888);
                        scaledRect = new Rect(0, 0, sBox.width(), sBox.height());
                    }
                }
				Canvas canvasSc = new Canvas(scaledBitmap);
				canvasSc.drawBitmap(sourceBitmap, sBox, scaledRect, null);
				croppedBitmap.recycle();	
				croppedBitmap = scaledBitmap;
			}
		}
		Bundle myExtras = getIntent().getExtras();
		// The bitmap goes back inline in the result intent when the caller passed a "data"
		// parcelable or set return-data. Otherwise it is written to the file in the background.
		if (myExtras != null && (myExtras.getParcelable(DATA) != null || myExtras.getBoolean(CropImage.EXTRA_RETURN_DATA))) {
			Bundle extras = new Bundle();
			extras.putParcelable(DATA, croppedBitmap);
			setResult(RESULT_OK, (new Intent()).setAction(CropImage.EXTRA_INLINE_DATA).putExtras(extras));
			finish();
		} else {
            // Held in a final local so the runnable keeps this bitmap even if the field changes.
            final Bitmap b = croppedBitmap;
            ImageUtils.runInBackground(this, null, getString(R.string.saving_image), new Runnable() {
                @Override
                public void run() { saveBitmap(b);
				}
			}, uiHandler);
		}
	}
    private void saveBitmap(Bitmap bmp) {
		// With no output URI nothing is written and no result is set, but the bitmap is still
		// freed and the screen closed.
		if (outputUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = contentResolver.openOutputStream(outputUri);
				// Quality 100 means the highest JPEG quality and is ignored for PNG.
				if (outputStream != null) bmp.compress(HomeActivity.pickingStaticImages ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,  100, outputStream);
			} catch (IOException ex) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			} finally {
				ImageUtils.closeQuietly(outputStream);
			}
			Bundle extras = new Bundle();
			// The result intent's action carries the written URI as a string, and the path comes
			// back as an extra.
			Intent intent = new Intent(outputUri.toString());
			intent.putExtras(extras);
			intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
			setResult(RESULT_OK, intent);
		}
		bmp.recycle();
		finish();
	}
	// utility functions
    public static void checkStorage(Activity activity) { showStorageError(activity, getFreeSpaceMb(activity)); }
	public static void showStorageError(Activity activity, int storage) {
		String errorText = null;
        // A value of -1 selects the storage card messages, and a card that is still being checked
        // gets its own message. A value of 0 means less than one whole megabyte is free.
        if (storage == -1) {
            errorText = activity.getString((Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) ? R.string.preparing_card : R.string.no_storage_card);
        } else if (storage < 1) { errorText = activity.getString(R.string.not_enough_space);
		}
        if (errorText != null) Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
	}

	private void prepareCropView() {
		// Skips setup when the activity is already finishing.
		if (CropImage.this.isFinishing()) return;
		cropView.setBitmap(sourceBitmap, true);
		ImageUtils.runInBackground(this, null, "Please wait…", new Runnable() {
			@Override
			public void run() {
				// The latch holds the background thread until the UI runnable has run, so
				// updateCropTask reads the image matrix after any centering.
				CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = sourceBitmap;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (b != sourceBitmap && b != null) {
							cropView.setBitmap(b, true);
							sourceBitmap.recycle();
							sourceBitmap = b;
						}
						// Centers only while the view is unzoomed at scale 1.
						if (cropView.getScale() == 1F) cropView.center(true, true);
						latch.countDown();
					}
				});
				try { latch.await(); } 
                    catch (InterruptedException e) { throw new RuntimeException(e); }
				updateCropTask.run();
			}
		}, uiHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// croppedBitmap is not freed here, because saveBitmap frees it or it goes back to the
		// caller.
		if (sourceBitmap != null) sourceBitmap.recycle();
		if (scaledBitmap != null) scaledBitmap.recycle();
		if (decodedBitmap != null) decodedBitmap.recycle();
    }
	@Override
	protected void onPause() {
      super.onPause();
      // The source image is removed when the crop is left unsaved, not on a mere pause or a
      // recreation, which loads it again.
      File cropFile = new File(imagePath);
      if (isFinishing() && cropFile.exists() && !saved && !cropFile.delete()) Toast.makeText(App.getAppContext(), getString(R.string.refreshCropError), Toast.LENGTH_LONG).show();
      EventBus.getInstance().unregister(cropListener);
	}
}
