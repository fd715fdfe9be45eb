/*
 * Base activity that picks the dark or the default theme from the shared preferences on every
 * creation; subclasses get it by calling super.onCreate before inflating views, since the choice
 * is made inside this onCreate ahead of the platform's own.
 */
package co.renrerel.home.util;

import android.app.Activity;
import android.os.Bundle;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;

/**
 * Activity that applies the app's theme before the subclass builds its views: dark when DarkMode
 * is on or AppTheme is 1, otherwise the default.
 */
public abstract class ThemedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, or the window is already themed.
        if (HomeActivity.prefs.getBoolean("DarkMode", false) || HomeActivity.prefs.getInt("AppTheme", 0) == 1) {
            App.applyTheme(this, "dark");
        } else {
            App.applyDefaultTheme(this);
        }
        super.onCreate(savedInstanceState);
    }
}
