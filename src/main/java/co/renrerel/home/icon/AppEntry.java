/*
 * Describes one launchable activity: its label, package and class, a usage count, whether it is
 * installed outside /data/app/, its last update time and a key. An entry is built either from a
 * ResolveInfo, which normalizes the label, looks up install data, hashes the key and writes the
 * icon cache, or from a line made by serialize, which only restores fields. Each entry owns an
 * IconLoader that names its cache file after the key, so the key must be set before any icon is
 * cached or read.
 */
package co.renrerel.home.icon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import co.renrerel.home.label.AppLabelLoader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppEntry {

    private static final String SEPARATOR = ";;";
    private final IconLoader iconLoader;
    private boolean valid = true;
    private String key;
    private String label;
    private String packageName;
    private int usageCount;
    private String className;
    private String iconPack;
    private String extra;
    private boolean external;
    private long lastUpdateTime;

    /**
     * Both public constructors start here. The loader keeps a reference to this entry and reads
     * the key only when it touches the cache file, so the key can be filled in afterwards.
     */
    private AppEntry(Context context) {
        iconLoader = new IconLoader(context, this);
    }

    public AppEntry(Context context, ResolveInfo info) {
        this(context);
        String t = new AppLabelLoader(info).load(context);
        // Replace accented Greek vowels with their unaccented forms
        t = t.replace("\u03ac","\u03b1");
        t = t.replaceAll("\u03ad","\u03b5");
        t = t.replaceAll("\u03ae","\u03b7");
        t = t.replaceAll("\u03af","\u03b9");
        t = t.replaceAll("\u03cc","\u03bf");
        t = t.replaceAll("\u03cd","\u03c5");
        t = t.replaceAll("\u03ce","\u03c9");
        t = t.replaceAll("\u0386","\u0391");
        t = t.replaceAll("\u0388","\u0395");
        t = t.replaceAll("\u0389","\u0397");
        t = t.replaceAll("\u038a","\u0399");
        t = t.replaceAll("\u038c","\u039f");
        t = t.replaceAll("\u038e","\u03a5");
        t = t.replaceAll("\u038f","\u03a9");
        this.label = t;

        // Without activity info, both names become "unknown", external stays false and the key is
        // hashed from those two strings.
        if (info.activityInfo != null) {
            packageName = info.activityInfo.packageName;
            className = info.activityInfo.name;
        } else {
            packageName = className = "unknown";
        }

        usageCount = 0;
        if (info.activityInfo != null)
            external = !info.activityInfo.applicationInfo.sourceDir.startsWith("/data/app/");
        PackageManager pm = context.getPackageManager();
        lastUpdateTime = 0;
        // A failed package lookup prints the stack trace and leaves lastUpdateTime at 0 rather
        // than aborting construction.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The key has to exist before cacheIcon runs, because the icon file is named after it.
        key = computeKey();
        iconLoader.cacheIcon(info);
    }

    public AppEntry(Context context, String s) {
        this(context);
        // The string needs at least six fields in serialize order. The seventh, lastUpdateTime, is
        // optional, so "k;;Maps;;p;;p.Main;;3;;false" loads with lastUpdateTime 0. Fewer fields or
        // a bad number marks the entry invalid, but fields parsed before the failure stay set.
        String[] fields = s.split(SEPARATOR);
        if (fields.length > 5) {
            try {
                key = fields[0];
                label = fields[1];
                packageName = fields[2];
                className = fields[3];
                usageCount = Integer.parseInt(fields[4]);
                external = Boolean.parseBoolean(fields[5]);
                if (fields.length > 6) {
                    lastUpdateTime = Long.parseLong(fields[6]);
                }
                return;
            } catch (Exception e) {
            }
        }
        valid = false;
    }

    /**
     * Hashes the package name and then the class name with MD5 and hex-encodes each byte without
     * zero padding. A byte 0x0a adds "a", not "0a", so the key may be shorter than 32 characters.
     * If MD5 is unavailable, the package name becomes the key.
     */
    private String computeKey() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(packageName.getBytes());
            md.update(className.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString(b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return packageName;
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIconPack() {
        return iconPack;
    }

    public String getExtra() {
        return extra;
    }

    public int getUsageCount() {
        return usageCount;
    }

    /**
     * Equality compares the serialized text, so icon pack and extra are ignored, while usage count
     * and update time must match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AppEntry)) return false;
        AppEntry appEntry = (AppEntry) obj;
        return serialize().equals(appEntry.serialize());
    }

    public String getKey() {
        return key;
    }

    public Drawable getIcon() {
        return iconLoader.getDrawable();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Intent createIntent() {
        Intent i = new Intent();
        i.setClassName(packageName, className);
        return i;
    }

    public String getLabel() {
        return label;
    }

    public Bitmap getBadgeBitmap() {
        return iconLoader.getBadgedBitmap();
    }
	
    public Bitmap getNotiBitmap() {
        return iconLoader.getNotiBitmap();
    }
    
    public String getPackage() {
        return packageName;
    }

    public String getTitle() {
        return getLabel();
    }

    public void incrementUsage() {
        usageCount++;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Keeps the higher of the two usage counts and takes the other entry's label; key, names and
     * flags stay unchanged.
     */
    public void mergeFrom(AppEntry from) {
        setUsageCount(Math.max(getUsageCount(), from.getUsageCount()));
        label = from.getLabel();
    }

    public void setUsageCount(int usages) {
        this.usageCount = usages;
    }

    /**
     * The field order matches the indexes the string constructor reads back.
     */
    public String serialize() {
        return key + SEPARATOR + label + SEPARATOR + packageName + SEPARATOR + className + SEPARATOR + usageCount + SEPARATOR + external + SEPARATOR + lastUpdateTime;
    }
}
