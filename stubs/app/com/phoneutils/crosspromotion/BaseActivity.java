/*
 * Stand-in for the cross-promotion library's BaseActivity, which no registry serves. Its ad and
 * cross-promotion calls are a plain stand-in that shows and fetches nothing; its permission calls
 * do the real work: they ask the system and hand the answer on.
 */
package com.phoneutils.crosspromotion;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public void initBanner() {
    }

    public void setShowCrossAds(boolean showCrossAds) {
    }

    public void startLoader(String url, String screen) {
    }

    public void showInterstitial(int frequency) {
    }

    public void requestPermission(int requestCode, String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(requestCode, permissions[i]);
            } else {
                onPermissionDenied(requestCode, permissions[i]);
            }
        }
    }

    public void onPermissionGranted(int requestCode, String grantedPermission) {
    }

    public void onPermissionDenied(int requestCode, String deniedPermission) {
    }
}
