/*
 * Walks the user through six first-run slide panels, hiding each one as it is passed. Each slide
 * handler records its index in currentSlide and then either hides that panel at once or first asks
 * for calendar or storage access. A grant, an already held permission, or the OK on a denial
 * dialog then hides the panel through hideSlide. The last handler stores PermStart as true and
 * opens HomeActivity.
 */
package co.renrerel.home.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;

public class PermissionsManager extends Activity {
    public int currentSlide;
    public FrameLayout[] slideViews;
    /**
     * The request codes are final with constant initializers, which lets them serve as case labels
     * in onRequestPermissionsResult.
     */
    private final int calendarRequestCode = 2;
    private final int storageRequestCode = 3;
    private final int startRequestCode = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_run);

        // Index i holds the panel for slide i + 1, matching the currentSlide values the handlers
        // set.
        slideViews = new FrameLayout[6];
        slideViews[0] = findViewById(R.id.Slide1);
        slideViews[1] = findViewById(R.id.Slide2);
        slideViews[2] = findViewById(R.id.Slide3);
        slideViews[3] = findViewById(R.id.Slide4);
        slideViews[4] = findViewById(R.id.Slide5);
        slideViews[5] = findViewById(R.id.Slide6);
    }
    /**
     * Hides whichever panel currentSlide names, so each handler must set the index first.
     */
    public void hideSlide() { slideViews[currentSlide].setVisibility(View.GONE); }
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionsManager.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hiding waits for the OK, so the denied slide stays up while the message shows.
                hideSlide();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    private void showRationale(String title, String message, final String permission, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionsManager.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(permission, requestCode);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(PermissionsManager.this, new String[]{permission}, requestCode);
    }
    private void requestCalendarPermission() {
        // When access is already granted, the request is skipped and the slide is hidden straight
        // away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) requestPermission(Manifest.permission.READ_CALENDAR, calendarRequestCode);
        else hideSlide();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case calendarRequestCode:
                // An empty result array, as from an interrupted request, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { hideSlide(); }
                else {
                    showDialog("Permission Denied", "Application will still be functional but events list will not be accessible without that permission.");
                    // A calendar denial is remembered under "calenderPer".
                    // HomeActivity.prefsEditor must already exist, as for every write here.
                    HomeActivity.prefsEditor.putBoolean("calenderPer", true);
                    HomeActivity.prefsEditor.apply();
                }
                break;
            case storageRequestCode:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { hideSlide(); }
                else { showDialog("Permission Denied", "Application will still be functional but very limited without that permission."); }
                break;
        }
    }
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode);
        else hideSlide();
    }
    /**
     * The View parameter gives these methods the signature an android:onClick handler needs.
     */
    public void slide1(View view) {
        currentSlide = 0;
        hideSlide();
    }
    public void slide2(View view) {
        currentSlide = 1;
        hideSlide();
    }
    public void slide3(View view) {
        currentSlide = 2;
        requestCalendarPermission();
    }
    public void slide4(View view) {
        currentSlide = 3;
        requestStoragePermission();
    }
    public void slide5(View view) {
        currentSlide = 4;
        hideSlide();
    }
    public void slide6(View view) {
        currentSlide = 5;
        // Stores PermStart before switching to HomeActivity.
        HomeActivity.prefsEditor.putBoolean("PermStart", true);
        HomeActivity.prefsEditor.apply();
        startActivity(new Intent(PermissionsManager.this, HomeActivity.class));
        // Called right after startActivity so the fade applies to this switch.
        overridePendingTransition(R.anim.fade_in, R.anim.no_change);
        // Finishing removes this screen, so back does not return to the slides.
        finish();
    }
}
