// Stand-in for the Cordova ZBar barcode scanner plugin, whose code is not available here:
// scans like the barcode scanner stand-in, with its own permission request.
package com.phonegap.plugins.barcodescanner.zbar;

import android.app.Activity;

import com.lannezo.droid.core.utils.PermissionManager;
import com.phonegap.plugins.barcodescanner.BarcodeScanner;

import java.util.List;

public class BarcodeScannerZBar extends BarcodeScanner {

    public static BarcodeScannerZBar currentInstance;

    @Override
    protected void keepAsCurrentInstance() {
        currentInstance = this;
    }

    @Override
    protected boolean hasPermissions(PermissionManager manager, Activity activity) {
        return manager.hasQrCodeZbarCameraPermissions(activity);
    }

    @Override
    protected List<String> permissions(PermissionManager manager) {
        return manager.getQrCodeZbarCameraPermissions();
    }

    @Override
    protected int permissionRequestCode() {
        return PermissionManager.QRCODEZBAR_CAMERA_REQUEST_PERMISSION;
    }
}
