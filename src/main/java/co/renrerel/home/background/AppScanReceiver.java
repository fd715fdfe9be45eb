/*
 * On every broadcast it receives, this starts a background scan of launchable apps. It passes the
 * last saved index so the scan can flag newly installed packages.
 */
package co.renrerel.home.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.renrerel.home.util.AppIndex;

/**
 * Home-App - BroadcastReceiver that re-scans the list of installed
 * (launchable) apps.
 */
public class AppScanReceiver
    extends BroadcastReceiver
{
    public AppScanReceiver ()
    {
        super();
    }

    @Override
    public void onReceive (Context ctx, Intent intentObj)
    {
        AppIndex appIndex = new AppIndex(ctx);
        AppScanTask scanner = new AppScanTask(ctx,appIndex.loadIndex());
        // The scan runs off the main thread, so onReceive returns at once.
        scanner.execute();
    }

}
