/*
 * Caches and renders the icon of one AppEntry. cacheIcon writes a PNG named by the entry's key
 * into the app's internal directory. It tries the selected icon pack first, then the package's own
 * icon, and retries with smaller or lower-quality options. getDrawable reads that file back, and
 * the badge and notification bitmaps are composed on top of it. Each result sits behind its own
 * SoftReference, so it is rebuilt whenever memory pressure clears it.
 */
package co.renrerel.home.icon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;
import co.renrerel.home.util.BitmapUtils;
import co.renrerel.home.util.IconPackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Map;

public class IconLoader {
    private final Context context;
    private final AppEntry appEntry;
    /**
     * Soft references may be cleared at any time, so every getter checks both the reference and
     * its referent before reusing it.
     */
    private SoftReference<Drawable> drawableRef;
    private SoftReference<Bitmap> badgedRef;
    private SoftReference<Bitmap> notiRef;

    public IconLoader(Context context, AppEntry appEntry) {
        this.context = context;
        this.appEntry = appEntry;
    }

    private Point getSize(Bitmap bitmap) {
        return new Point(bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean createFile() throws IOException {
        return getFile().createNewFile();
    }

    private File getFile() {
        return new File(App.getInternalDir() + "/" + appEntry.getKey() + ".png");
    }

    /**
     * Returns true as soon as a cache file exists, so an existing file is never replaced here. It
     * returns false when the icon type is not handled or writing fails.
     */
    private boolean saveIcon(IconOptions options, ResolveInfo info, PackageManager packageManager) {
        if (getFile().exists()) return true;

        try{
            // Only the pack whose name equals the "IconPackName" preference (default "none") is
            // used. The app's own icon is rendered at its intrinsic size and handed to the pack as
            // the base image.
            for (Map.Entry<String, IconPackManager.IconPack> entry : new IconPackManager().getIconPacks(true).entrySet()) {
                if (entry.getKey().equals(HomeActivity.prefs.getString("IconPackName", "none"))) {
                    IconPackManager.IconPack pack = entry.getValue();
                    Drawable origDraw = packageManager.getApplicationIcon(info.activityInfo.packageName);
                    Bitmap origBm = Bitmap.createBitmap(origDraw.getIntrinsicWidth(), origDraw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(origBm);
                    origDraw.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                    origDraw.draw(canvas);
                    if (pack.getIcon(appEntry.getPackage(), origBm) != null) {
                        Bitmap bmp = pack.getIcon(appEntry.getPackage(), origBm);
                        createFile();
                        try (FileOutputStream stream = new FileOutputStream(getFile())) {
                            // Scaled with scaleSize to fit within options.size before being
                            // compressed to PNG.
                            Point size = scaleSize(options.size, getSize(bmp));
                            bmp = Bitmap.createScaledBitmap(bmp, size.x, size.y, bmp.getWidth() < size.x);
                            bmp.compress(Bitmap.CompressFormat.PNG, options.quality, stream);
                        }
                        return true;
                    }
                }
            }
        }
        catch(Exception e){ getFile().delete(); }

        try {
            Drawable drawable = packageManager.getApplicationIcon(info.activityInfo.packageName);

            // Bitmap icons are scaled directly. Adaptive icons on API 26 and later are first drawn
            // onto an ARGB bitmap at their intrinsic size.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

                createFile();
                try (FileOutputStream stream = new FileOutputStream(getFile())) {
                    Point size = scaleSize(options.size, getSize(bitmapDrawable.getBitmap()));
                    Bitmap bitmap = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), size.x, size.y,
                            bitmapDrawable.getBitmap().getWidth() < size.x);
                    bitmap.compress(Bitmap.CompressFormat.PNG, options.quality, stream);
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    drawable instanceof AdaptiveIconDrawable) {
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), 
                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                drawable.draw(canvas);
                createFile();
                try (FileOutputStream stream = new FileOutputStream(getFile())) {
                    Point size = scaleSize(options.size, getSize(bitmap));
                    bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y,
                            bitmap.getWidth() < size.x);
                    bitmap.compress(Bitmap.CompressFormat.PNG, options.quality, stream);
                }
            } else {
                // Other drawable types write nothing, so every retry in cacheIcon also returns
                // false.
                return false;
            }
            return true;

        } catch (Exception e) {
            // A half-written file would pass the exists() check above on the next attempt.
            getFile().delete();
            return false;
        }
    }

    /**
     * Tries 256 px at quality 100, then the same again after a garbage collection, then 48 px at
     * quality 100, then 48 px at quality 50. It stops at the first success, and the last attempt's
     * result is ignored.
     */
    public void cacheIcon(ResolveInfo info) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) return;
        if (saveIcon(new IconOptions(), info, packageManager)) return;
        System.gc();
        if (saveIcon(new IconOptions(), info, packageManager)) return;
        if (saveIcon(new SmallIconOptions(), info, packageManager)) return;
        saveIcon(new TinyIconOptions(), info, packageManager);
    }

    /**
     * If the cache file cannot be read, it falls back to the platform ic_menu_more drawable, then
     * to a 1x1 RGB_565 bitmap. Neither fallback is stored, so the next call tries the file again.
     */
    public Drawable getDrawable() {
        if (drawableRef != null && drawableRef.get() != null) {
            return drawableRef.get();
        }

        try (FileInputStream stream = new FileInputStream(getFile())) {
            BitmapDrawable d = new BitmapDrawable(context.getResources(), stream);
            drawableRef = new SoftReference<Drawable>(d);
            return drawableRef.get();
        } catch (Exception e) {
            try {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        ContextCompat.getDrawable(App.getAppContext(), 
                                android.R.drawable.ic_menu_more) :
                        context.getResources().getDrawable(android.R.drawable.ic_menu_more);
            } catch (Exception ex) {
            }
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            return new BitmapDrawable(App.getAppContext().getResources(), bitmap);
        }
    }

    /**
     * Picks the badge overlay from the "AppColor" preference: Red, Orange, Purple, Green, Pink or
     * Yellow. Any other value, including "Default", gives the blue badge. The cached result does
     * not follow later preference changes until the soft reference is cleared.
     */
    public Bitmap getBadgedBitmap() {
        if (badgedRef != null && badgedRef.get() != null) {
            return badgedRef.get();
        }
        Bitmap icon = BitmapUtils.drawableToBitmap(getDrawable());

        Bitmap predrawn = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(predrawn);

        Bitmap mask = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.new_mask);
        Bitmap overlay;
        if(HomeActivity.prefs.getString("AppColor", "Default").equals("Red"))       {overlay = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.new_badge_red);}
        else if(HomeActivity.prefs.getString("AppColor", "Default").equals("Orange")) {overlay = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.new_badge_orange);}
        else if(HomeActivity.prefs.getString("AppColor", "Default").equals("Purple")){overlay = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.new_badge_purple);}
        else if(HomeActivity.prefs.getString("AppColor", "Default").equals("Green"))  {overlay = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.new_badge_green);}
        else if(HomeActivity.prefs.getString("AppColor", "Default").equals("Pink"))   {overlay = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.new_badge_pink);}
        else if(HomeActivity.prefs.getString("AppColor", "Default").equals("Yellow")) {overlay = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.new_badge_yellow);}
        else                           {overlay = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.new_badge_blue);}

        // The mask and overlay are both squares sized from the icon width. A 256 px icon gives 256
        // / 1.25 = 204.8, truncated to 204.
        mask = Bitmap.createScaledBitmap(mask, (int)(icon.getWidth() / 1.25), (int)(icon.getWidth() / 1.25), false);
        Bitmap scaledMask = Bitmap.createBitmap(mask.getWidth(),
                mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(scaledMask);
        maskCanvas.drawBitmap(mask,0,0,new Paint());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(null);
        // DST_OUT erases icon pixels wherever the mask is opaque, clearing room so the badge drawn
        // next is not blended with the icon.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        overlay = Bitmap.createScaledBitmap(overlay, (int)(icon.getWidth() / 1.25), (int)(icon.getWidth() / 1.25), true);

        canvas.drawBitmap(icon,0,0,null);
        // Horizontally centred and bottom-aligned. For a 256x256 icon with a 204 px mask, x = 128
        // - 102 = 26 and y = 256 - 204 = 52.
        canvas.drawBitmap(scaledMask, (icon.getWidth() >> 1) - (overlay.getWidth() >> 1), icon.getHeight() - overlay.getHeight(), paint);
        canvas.drawBitmap(overlay, (icon.getWidth() >> 1) - (overlay.getWidth() >> 1), icon.getHeight() - overlay.getHeight(), null);

        badgedRef = new SoftReference<>(Bitmap.createBitmap(predrawn));
        return badgedRef.get();
    }

    /**
     * Builds the same kind of composite as getBadgedBitmap, but uses the noti mask and badge at
     * the full icon width and aligns them to the top edge. For a 192 px wide icon, x = 96 - 96 =
     * 0.
     */
    Bitmap getNotiBitmap() {
        if (notiRef != null && notiRef.get() != null) {
            return notiRef.get();
        }
        Bitmap icon = BitmapUtils.drawableToBitmap(getDrawable());

        Bitmap predrawn = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(predrawn);

        Bitmap mask = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.noti_mask);
        Bitmap overlay = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.noti_badge);

        mask = Bitmap.createScaledBitmap(mask, icon.getWidth(), icon.getWidth(), false);
        Bitmap scaledMask = Bitmap.createBitmap(mask.getWidth(),
                mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(scaledMask);
        maskCanvas.drawBitmap(mask,0,0,new Paint());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(null);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        overlay = Bitmap.createScaledBitmap(overlay, icon.getWidth(), icon.getWidth(), true);

        canvas.drawBitmap(icon,0,0,null);
        canvas.drawBitmap(scaledMask, (icon.getWidth() >> 1) - (mask.getWidth() >> 1), 0, paint);
        canvas.drawBitmap(overlay, (icon.getWidth() >> 1) - (overlay.getWidth() >> 1), 0, null);

        notiRef = new SoftReference<>(Bitmap.createBitmap(predrawn));
        return notiRef.get();
    }

    /**
     * Leaves the size unchanged when both sides are below max. Otherwise it scales by max over the
     * longer side, keeping the aspect ratio and truncating. With max 256, 512x384 becomes 256x192,
     * and 256x100 stays 256x100 because the scale is 1. It never enlarges.
     */
    public Point scaleSize(int max, Point point) {
        float scale = point.x < max && point.y < max ?
                1.f : max / (float)(point.x > point.y ? point.x : point.y);
        return new Point((int)(point.x * scale), (int)(point.y * scale));
    }

    /**
     * Default cache options: 256 px on the longer side, passed to compress with quality 100.
     */
    class IconOptions {
        public int size = 256;
        public int quality = 100;
    }

    /**
     * Fallback after two full-size attempts fail: 48 px, quality 100.
     */
    class SmallIconOptions extends IconOptions {
        SmallIconOptions() {
            this.size = 48;
        }
    }

    /**
     * Last fallback: 48 px and quality 50.
     */
    class TinyIconOptions extends IconOptions {
        TinyIconOptions() {
            this.size = 48;
            this.quality = 50;
        }
    }
}
