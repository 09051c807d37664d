/*
 * Hosts the app's screens. onCreate runs the base activity's ad setup, puts HomeFragment into the
 * frame as the root screen and starts a permission chain with READ_PHONE_STATE. Each grant
 * reported to onPermissionGranted leads to a request for the next missing permission, and a denial
 * is asked again while a rationale may still be shown. HomeFragment calls showAdIfNotYet before it
 * opens a sub-screen.
 */
package com.garletix.calleridannouncer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import com.phoneutils.crosspromotion.BaseActivity;

public class HomeActivity extends BaseActivity {

    private static final String TAG = HomeActivity.class.getName();

    private FragmentManager fragmentManager;
    private int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initBanner();
        setShowCrossAds(true);
        startLoader("http://crosspromo.example/getapps", "main");

        fragmentManager = getSupportFragmentManager();

        // Added without a back-stack entry, so pressing back on this screen leaves the activity
        // instead of returning to an empty frame.
        replaceFragment(new HomeFragment());

        requestPermission(100, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Fragments are tagged with their class name, and any fragment already under that tag is
     * removed before the replace, so the frame gets a fresh instance.
     */
    public void replaceFragment(Fragment fragment) {
        Fragment oldFragment = fragmentManager
                .findFragmentByTag(fragment.getClass().getName());

        if (oldFragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(oldFragment)
                    .commit();
        }
        fragmentManager.beginTransaction()
                .replace(R.id.frameLayout, fragment, fragment.getClass().getName())
                .commit();
    }

    // asks for the next permission that is still missing
    @Override
    public void onPermissionGranted(int requestCode, String grantedPermission) {
        // The checks run in a fixed order, so after READ_PHONE_STATE the chain goes to outgoing
        // calls, then contacts, then SMS; once all three are held, nothing further is requested.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.PROCESS_OUTGOING_CALLS)) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermission(100, Manifest.permission.PROCESS_OUTGOING_CALLS);
        } else if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermission(100, Manifest.permission.READ_CONTACTS);
        } else if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS)) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermission(100, Manifest.permission.RECEIVE_SMS);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, String deniedPermission) {
        // A denied permission is asked for again straight away, until the user denies it for good.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermission)) {
            requestPermission(requestCode, deniedPermission);
        }
    }

    @Override
    protected void onPause() {
        ((AnnouncerApplication) getApplicationContext()).reset();
        super.onPause();
    }

    /**
     * Delegates to the base activity's interstitial call; HomeFragment calls it on each navigation
     * to a settings screen.
     */
    public void showAdIfNotYet() {
        showInterstitial(2);
    }
}
