// Stand-in for the Cordova ZBar barcode scanner plugin, whose code is not available here:
// scans with the device's scanner app and answers with {text, format, cancelled}.
package com.phonegap.plugins.barcodescanner.zbar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.lannezo.droid.core.utils.PermissionManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScannerZBar extends CordovaPlugin {

    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final int SCAN_REQUEST = 5151;

    public static BarcodeScannerZBar currentInstance;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (!action.equals("scan")) {
            return false;
        }
        currentInstance = this;
        this.callbackContext = callbackContext;

        PermissionManager manager = new PermissionManager();
        Activity activity = cordova.getActivity();
        if (manager.hasQrCodeZbarCameraPermissions(activity)) {
            scan();
        } else {
            ActivityCompat.requestPermissions(activity,
                    manager.getQrCodeZbarCameraPermissions().toArray(new String[0]),
                    PermissionManager.QRCODEZBAR_CAMERA_REQUEST_PERMISSION);
        }
        return true;
    }

    public void scan() {
        Intent intent = new Intent(SCAN_ACTION);
        try {
            cordova.startActivityForResult(this, intent, SCAN_REQUEST);
        } catch (ActivityNotFoundException e) {
            callbackContext.error("Nenhum leitor de código encontrado.");
        }
    }

    public void resumeAfterNoPermission(String message) {
        callbackContext.error(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != SCAN_REQUEST) {
            return;
        }
        try {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                callbackContext.success(result(intent.getStringExtra("SCAN_RESULT"),
                        intent.getStringExtra("SCAN_RESULT_FORMAT"), false));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callbackContext.success(result("", "", true));
            } else {
                callbackContext.error("Erro na leitura do código.");
            }
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private static JSONObject result(String text, String format, boolean cancelled) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("text", text);
        result.put("format", format);
        result.put("cancelled", cancelled);
        return result;
    }
}
