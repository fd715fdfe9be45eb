package co.renrerel.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import co.renrerel.home.icon.AppList;

import java.io.File;

/**
 * Platform - Home-Launcher Main Application Class.
 */
public class App
    extends Application
{

    /**
     * Interface for a listener to notify when the list of installed apps
     * finished loading.
     */
    public interface AppsLoadedListener
    {
        void onAppsLoaded (AppList apps);
    }

    private static App instance;

    private static Context appContext;

    /**
     * There is one static listener. AppScanTask notifies it and saves the app index only when it
     * is set.
     */
    public static App.AppsLoadedListener appsListener;

    public static void applyDefaultTheme (Activity activityToTheme)
    {
        applyTheme(activityToTheme, "light");
    }

    public static void applyTheme (Activity activityToTheme, String themeName)
    {
        activityToTheme.setTheme(themeId(themeName));
    }

    public static File getInternalDir ()
    {
        // Depends on instance, which stays null until onCreate runs.
        return instance.getFilesDir();
    }

    public static Context getAppContext ()
    {
        return appContext;
    }

    // Every theme name maps to resource id 0.
    private static int themeId (String themeName)
    {
        switch (themeName) {
            case "light":
                return 0;
            case "dark":
                return 0;
        }
        return 0;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // The static accessors read these fields, which stay null until the framework calls
        // onCreate.
        instance = this;
        appContext = getApplicationContext();
        // Receivers, services and activities read these before the home screen may have run.
        HomeActivity.prefs = getSharedPreferences("AppPref", MODE_PRIVATE);
        HomeActivity.prefsEditor = HomeActivity.prefs.edit();
    }

}
