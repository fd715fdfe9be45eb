/*
 * Queries the package manager for launcher activities off the main thread and builds an AppList of
 * them without this app's own package. Each package missing from the previous list is marked as
 * new in shared preferences through HomeActivity.prefsEditor, which App.onCreate sets up
 * beforehand. When the scan finishes, the result is handed to App.appsListener and then saved
 * through AppIndex, but only when a listener is set.
 */
package co.renrerel.home.background;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.icon.AppEntry;
import co.renrerel.home.icon.AppList;
import co.renrerel.home.util.AppIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the launchable apps in the background.
 */
@SuppressWarnings("deprecation")
public class AppScanTask
    extends AsyncTask<Void, AppEntry, Void>
{

    protected AppList          result;
    private final AppList   previous;
    private final Context   context;
    private AppIndex appIndex;

    /**
     * There is no previous list here, so no entry gets flagged as new.
     */
    protected AppScanTask (Context ctx)
    {
        this(ctx, null);
    }

    public AppScanTask (Context ctx, AppList previous)
    {
        this.context = ctx;
        this.result  = new AppList();
        this.previous = previous;
        this.appIndex = new AppIndex(ctx);
    }

    /**
     * Both null counts as equal. Otherwise the sizes must match and every entry of the first list
     * must be contained in the second; order is ignored.
     */
    private boolean sameApps (AppList list1, AppList list2)
    {
        if (list1 == null && list2 == null) return true;
        if (list1 == null || list2 == null) return false;
        if (list1.size() != list2.size()) return false;

        for (AppEntry e1 : list1) {
            if (! list2.contains(e1))
                return false;
        }

        return true;
    }

    private void queryLauncherApps (String category)
    {
        Intent query = new Intent(Intent.ACTION_MAIN, null);
        query.addCategory(Intent.CATEGORY_LAUNCHER);
        query.addCategory(category);
        List<ResolveInfo> apps;
        // Any exception ends this pass quietly, and the entries added before it stay in the
        // result.
        try{

        PackageManager packageManager = context.getPackageManager();
        apps = packageManager.queryIntentActivities(query, 0);
        // Package names from the previous scan. This stays empty when previous is null or empty,
        // which turns off new-app marking, so the first scan flags nothing.
        ArrayList<String> prevlist = new ArrayList<String>();
        if (previous != null) {
            if(previous.size() != 0)
            {
                for (AppEntry app : previous) {
                    prevlist.add(app.getPackage());
                }
            }
        }
        for (ResolveInfo app : apps) {
            AppEntry entry = new AppEntry(context, app);

            // Leaves the launcher's own package, and an app already found, out of the result.
            if (! context.getPackageName().equals(entry.getPackage()) && ! result.contains(entry)) {

                if (prevlist.size() != 0) {
                    if (!prevlist.contains(entry.getPackage())) {
                        // The key joins label and package; for example, label Notes with package
                        // org.sample.notes gives NewNotesorg.sample.notes.
                        HomeActivity.prefsEditor.putInt("New" + entry.getLabel() + entry.getPackage(), 1);
                        HomeActivity.prefsEditor.apply();

                    }
                }

                result.add(entry);
                // indicate that we have got an additional entry available.
                publishProgress(entry);
            }

        }
        }catch (Exception e){
        }
    }

    /**
     * Each query requires CATEGORY_LAUNCHER plus the given category, so the HOME pass finds only
     * launcher activities that also declare HOME, which the first pass has already added.
     */
    @Override
    protected Void doInBackground (Void... notused)
    {
        // first, query for LAUNCHER category applications
        queryLauncherApps(Intent.CATEGORY_LAUNCHER);
        // second, query for HOME category
        queryLauncherApps(Intent.CATEGORY_HOME);
        return null;
    }

    @Override
    protected void onProgressUpdate (AppEntry... p)
    {
        super.onProgressUpdate(p);
    }

    @Override
    protected void onPostExecute (Void dud)
    {
        super.onPostExecute(dud);

        // The index is saved only when a listener exists, so without one the stored index keeps
        // the older list.
        if (App.appsListener != null)
        {
            App.appsListener.onAppsLoaded(this.result);
            appIndex.saveIndex(this.result);
        }
    }

}
