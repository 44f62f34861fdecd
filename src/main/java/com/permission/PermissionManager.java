/*
 * One shared manager checks a set of permissions and answers at once when all are held. Otherwise
 * it remembers the caller and asks the system, and onRequestPermissionsResult later passes the
 * answer to that caller once.
 */
package com.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions and answers the caller once the user has decided. The activity
 * hands its permission results to {@link #onRequestPermissionsResult}.
 */
public class PermissionManager {
    public static final int REQUEST_CODE = 10350;
    private static PermissionManager instance;
    /**
     * Only one caller waits at a time, and a request made before the previous answer replaces it.
     */
    private PermissionCallback pending;

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                pending = callback;
                // The whole array is asked for, including permissions already held.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                return;
            }
        }
        callback.onGranted();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        PermissionCallback callback = pending;
        // Cleared before answering, so a repeated result is ignored and the callback may start a
        // new request.
        pending = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied();
                return;
            }
        }
        // An empty result array, as when the request is interrupted, counts as denied.
        if (grantResults.length > 0) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
