/*
 * Shows a loading screen while the installed apps are scanned and indexed, then closes with
 * RESULT_OK. The steps are chained through delayed posts. After 200 ms the text and layout appear
 * and the storage folders are created if they are missing. After another 1000 ms AppScanTask runs,
 * and when it completes the index is saved and the screen finishes 300 ms later.
 */
package co.renrerel.home.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;
import co.renrerel.home.background.AppScanTask;
import co.renrerel.home.util.AppIndex;

public class LoadingDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
        final TextView smallText = findViewById(R.id.loading_small);
        final LinearLayout loadingLayout = findViewById(R.id.loadingDialog);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The text comes from the "loadingText" preference and falls back to the smallText
                // string.
                smallText.setText(HomeActivity.prefs.getString("loadingText", getString(R.string.smallText)));
                loadingLayout.setVisibility(View.VISIBLE);
                if(!HomeActivity.storageDirsExist()){ HomeActivity.createStorageDirs(); }
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void run() {
                        new AppScanTask(App.getAppContext()) {
                            @Override
                            protected void onPostExecute(Void param) {
                                super.onPostExecute(param);
                                // Runs on scan completion: the scanned result is saved through
                                // AppIndex before the result code is set and the layout hidden.
                                new AppIndex(LoadingDialog.this).saveIndex(result);
                                LoadingDialog.this.setResult(Activity.RESULT_OK);
                                loadingLayout.setVisibility(View.GONE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingDialog.this.finish();
                                    }
                                }, 300);
                            }
                        }.execute();
                    }
                }, 1000);
            }
        }, 200);
    }
    /**
     * Left empty so a back press cannot close the screen during the scan.
     */
    @Override
    public void onBackPressed() {

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true, consuming the event, only for touches outside the window; other touches go
        // unhandled.
        return MotionEvent.ACTION_OUTSIDE == event.getAction();
    }
}
