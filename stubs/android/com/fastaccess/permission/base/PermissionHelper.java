// Stand-in for PermissionHelper (not served here). SYSTEM_ALERT_WINDOW goes through
// Settings.canDrawOverlays and the overlay settings screen; other permissions through
// ActivityCompat.requestPermissions. The activity, which is the callback, hears the outcome.
package com.fastaccess.permission.base;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.fastaccess.permission.base.callback.OnPermissionCallback;

public class PermissionHelper {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_OVERLAY = 2;
    private final Activity activity;
    private final OnPermissionCallback callback;
    private boolean forceAccepting;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
        this.callback = (OnPermissionCallback) activity;
    }

    public static PermissionHelper getInstance(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper setForceAccepting(boolean forceAccepting) {
        this.forceAccepting = forceAccepting;
        return this;
    }

    public PermissionHelper request(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onNoPermissionNeeded();
        } else if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            if (Settings.canDrawOverlays(activity)) {
                callback.onPermissionPreGranted(permission);
            } else {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY);
            }
        } else if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionPreGranted(permission);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            callback.onPermissionNeedExplanation(permission);
        } else {
            requestAfterExplanation(permission);
        }
        return this;
    }

    public void requestAfterExplanation(String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSIONS);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS || permissions.length == 0) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted(permissions);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            callback.onPermissionReallyDeclined(permissions[0]);
        } else if (forceAccepting) {
            requestAfterExplanation(permissions[0]);
        } else {
            callback.onPermissionDeclined(permissions);
        }
    }

    public void onActivityForResult(int requestCode) {
        if (requestCode != REQUEST_OVERLAY) {
            return;
        }
        String[] overlay = {Manifest.permission.SYSTEM_ALERT_WINDOW};
        if (Settings.canDrawOverlays(activity)) {
            callback.onPermissionGranted(overlay);
        } else {
            callback.onPermissionDeclined(overlay);
        }
    }
}
