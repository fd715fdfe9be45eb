/*
 * Finds icon packs by asking the package manager which activities answer either theme action, then
 * maps apps to icons through each pack's appfilter XML. getIconPacks builds one IconPack per
 * package and caches them all in a static map. Each IconPack reads its appfilter lazily on the
 * first getIcon call and keeps the result. Any failure while loading or drawing makes getIcon
 * return null, just as it does when a pack has no icon for the app.
 */
package co.renrerel.home.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;

import co.renrerel.home.App;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the installed icon packs: apps that answer one of the common launcher-theme intents.
 */
public class IconPackManager {
    private static final String[] THEME_ACTIONS = {"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme"};
    /**
     * Static, so every manager instance shares the same cache.
     */
    private static Map<String, IconPack> iconPacks;

    /**
     * Packs keyed by package name, which is what "IconPackName" stores. The result is kept until
     * a reload is forced.
     */
    public Map<String, IconPack> getIconPacks(boolean forceReload) {
        if (iconPacks == null || forceReload) {
            // A new map replaces the old one, so a forced reload drops uninstalled packs along
            // with every appfilter already loaded.
            iconPacks = new HashMap<>();
            PackageManager pm = App.getAppContext().getPackageManager();
            for (String action : THEME_ACTIONS) {
                for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
                    // A package that answers both actions is put twice; the second put replaces
                    // the first with a fresh, unloaded IconPack.
                    iconPacks.put(info.activityInfo.packageName, new IconPack(info.activityInfo.packageName));
                }
            }
        }
        return iconPacks;
    }

    public static class IconPack {
        private final String packageName;
        private Resources resources;
        /** App package to drawable name, from the pack's appfilter XML. */
        private Map<String, String> drawables;

        IconPack(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Reads entries such as {@code <item component="ComponentInfo{pkg/cls}" drawable="name"/>}
         * once, from res/xml/appfilter of the pack.
         */
        private void load() throws Exception {
            // drawables is set before anything can throw, so a failed load is never retried: later
            // calls see a non-null, possibly empty map.
            drawables = new HashMap<>();
            resources = App.getAppContext().getPackageManager().getResourcesForApplication(packageName);
            int id = resources.getIdentifier("appfilter", "xml", packageName);
            // A pack without res/xml/appfilter leaves the map empty, so every lookup returns null.
            if (id == 0) return;
            XmlPullParser parser = resources.getXml(id);
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG || !parser.getName().equals("item")) continue;
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");
                if (component == null || drawable == null || !component.startsWith("ComponentInfo{")) continue;
                int slash = component.indexOf('/');
                // Only the package part is kept, e.g.
                // ComponentInfo{com.example.mail/com.example.mail.Main} gives com.example.mail;
                // when a package has several items, the last one wins.
                if (slash > 0) drawables.put(component.substring("ComponentInfo{".length(), slash), drawable);
            }
        }

        /**
         * The pack's icon for the app, or null when the pack maps nothing for it.
         */
        public Bitmap getIcon(String appPackage, Bitmap original) {
            try {
                if (drawables == null) load();
                // The lookup is by package alone, so every activity of an app gets the same icon.
                String name = drawables.get(appPackage);
                // The drawable name is resolved in the pack's own resources; a name the pack lacks
                // gives 0, and so null.
                int id = name == null ? 0 : resources.getIdentifier(name, "drawable", packageName);
                return id == 0 ? null : BitmapUtils.drawableToBitmap(resources.getDrawable(id, null));
            } catch (Exception e) {
                return null;
            }
        }
    }
}
