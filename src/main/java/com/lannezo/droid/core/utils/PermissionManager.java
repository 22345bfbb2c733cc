/*
 * Builds five lists of Android runtime permission names, chosen by the device's SDK level, once
 * per instance, and checks whether a context currently holds every permission in a given list. The
 * constructor fills the lists. Each has-method passes its list to hasPermission, and each getter
 * hands out that same list, so a caller can request exactly what the check tested. The three
 * camera-related lists hold identical entries. The GPS list holds only location (plus activity
 * recognition), and the minimal list only storage or media access (plus notifications).
 */
package com.lannezo.droid.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    /**
     * Distinct request codes, one per permission group, so a request for one group can be told
     * apart from the others.
     */
    public final static int QRCODE_CAMERA_REQUEST_PERMISSION = 5050;
    public final static int QRCODEZBAR_CAMERA_REQUEST_PERMISSION = 5051;
    public final static int CAMERA_LAUNCHER_REQUEST_PERMISSION = 5000;
    public final static int GPS_REQUEST_PERMISSION = 5060;
    public final static int MINIMAL_REQUEST_PERMISSION = 5070;

    /**
     * Set in the constructor; on API 34 it holds 7 names (3 media, camera, 2 location, activity
     * recognition), on API 28 only 5 (2 storage, camera, 2 location).
     */
    private List<String> cameraLauncherPermissions;
    private List<String> qrCodeCameraPermissions = new ArrayList<>();
    private List<String> qrCodeZbarCameraPermissions = new ArrayList<>();
    private List<String> gpsPermissions = new ArrayList<>();
    private List<String> minimalPermissions = new ArrayList<>();

    public PermissionManager() {
        // API 33 (TIRAMISU) and up get the three READ_MEDIA_* permissions in place of external
        // storage read and write; ACTIVITY_RECOGNITION is added only from API 29 (Q).
        int sdkversion = android.os.Build.VERSION.SDK_INT;
        cameraLauncherPermissions = new ArrayList<>();
        if (sdkversion >= Build.VERSION_CODES.TIRAMISU) {
            cameraLauncherPermissions.add("android.permission.READ_MEDIA_IMAGES");
            cameraLauncherPermissions.add("android.permission.READ_MEDIA_AUDIO");
            cameraLauncherPermissions.add("android.permission.READ_MEDIA_VIDEO");
        } else {
            cameraLauncherPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            cameraLauncherPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        cameraLauncherPermissions.add("android.permission.CAMERA");
        cameraLauncherPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
        cameraLauncherPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cameraLauncherPermissions.add("android.permission.ACTIVITY_RECOGNITION");
        }

        qrCodeCameraPermissions = new ArrayList<>();
        if (sdkversion >= Build.VERSION_CODES.TIRAMISU) {
            qrCodeCameraPermissions.add("android.permission.READ_MEDIA_IMAGES");
            qrCodeCameraPermissions.add("android.permission.READ_MEDIA_AUDIO");
            qrCodeCameraPermissions.add("android.permission.READ_MEDIA_VIDEO");
        } else {
            qrCodeCameraPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            qrCodeCameraPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        qrCodeCameraPermissions.add("android.permission.CAMERA");
        qrCodeCameraPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
        qrCodeCameraPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            qrCodeCameraPermissions.add("android.permission.ACTIVITY_RECOGNITION");
        }

        qrCodeZbarCameraPermissions = new ArrayList<>();
        if (sdkversion >= Build.VERSION_CODES.TIRAMISU) {
            qrCodeZbarCameraPermissions.add("android.permission.READ_MEDIA_IMAGES");
            qrCodeZbarCameraPermissions.add("android.permission.READ_MEDIA_AUDIO");
            qrCodeZbarCameraPermissions.add("android.permission.READ_MEDIA_VIDEO");
        } else {
            qrCodeZbarCameraPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            qrCodeZbarCameraPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        qrCodeZbarCameraPermissions.add("android.permission.CAMERA");
        qrCodeZbarCameraPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
        qrCodeZbarCameraPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            qrCodeZbarCameraPermissions.add("android.permission.ACTIVITY_RECOGNITION");
        }

        gpsPermissions = new ArrayList<>();
        gpsPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
        gpsPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            gpsPermissions.add("android.permission.ACTIVITY_RECOGNITION");
        }

        minimalPermissions = new ArrayList<>();
        if (sdkversion >= Build.VERSION_CODES.TIRAMISU) {
            minimalPermissions.add("android.permission.READ_MEDIA_IMAGES");
            minimalPermissions.add("android.permission.READ_MEDIA_AUDIO");
            minimalPermissions.add("android.permission.READ_MEDIA_VIDEO");
            // Notification permission is listed only on API 33 and up, the level where it exists
            // as a runtime permission.
            minimalPermissions.add("android.permission.POST_NOTIFICATIONS");
        } else {
            minimalPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            minimalPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

    }

    /**
     * Returns false at the first permission not granted, so list order does not change the result;
     * an empty list yields true.
     */
    private boolean hasPermission(Context context, List<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean hasCameraLauncherPermission(Context context) {
        return hasPermission(context, cameraLauncherPermissions);
    }

    /**
     * Returns the field itself, not a copy, so any change a caller makes to the list also changes
     * what hasCameraLauncherPermission checks.
     */
    public List<String> getCameraLauncherPermissions() {
        return cameraLauncherPermissions;
    }

    /**
     * Same entries as the camera launcher list, so the result matches hasCameraLauncherPermission
     * for the same context.
     */
    public boolean hasQrCodeCameraPermissions (Context context) {
        return hasPermission(context, qrCodeCameraPermissions);
    }

    public List<String> getQrCodeCameraPermissions() {
        return qrCodeCameraPermissions;
    }

    public boolean hasQrCodeZbarCameraPermissions (Context context) {
        return hasPermission(context, qrCodeZbarCameraPermissions);
    }

    public List<String> getQrCodeZbarCameraPermissions() {
        return qrCodeZbarCameraPermissions;
    }

    /**
     * Checks location and, from API 29, activity recognition; no storage permission is involved.
     */
    public boolean hasGpsPermissions (Context context) {
        return hasPermission(context, gpsPermissions);
    }

    public List<String> getGpsPermissions() {
        return gpsPermissions;
    }

    /**
     * True only when every storage or media permission (and notifications on API 33+) is granted
     * for the context.
     */
    public boolean hasMinimalPermissions (Context context) {
        return hasPermission(context, minimalPermissions);
    }

    public List<String> getMinimalPermissions() {
        return minimalPermissions;
    }
}
