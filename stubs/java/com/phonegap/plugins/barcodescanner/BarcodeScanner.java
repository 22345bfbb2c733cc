// Stand-in for the Cordova barcode scanner plugin (phonegap-plugin-barcodescanner), whose code is not available here:
// scans with the device's scanner app and answers with {text, format, cancelled}.
package com.phonegap.plugins.barcodescanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.lannezo.droid.core.utils.PermissionManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner extends CordovaPlugin {

    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final int SCAN_REQUEST = 5150;

    public static BarcodeScanner currentInstance;

    private CallbackContext callbackContext;

    /**
     * args are ignored here, while the public plugin reads scan options such as preferFrontCamera
     * from them.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Only scan is answered here; the public plugin also handles encode.
        if (!action.equals("scan")) {
            return false;
        }
        keepAsCurrentInstance();
        this.callbackContext = callbackContext;

        PermissionManager manager = new PermissionManager();
        Activity activity = cordova.getActivity();
        if (hasPermissions(manager, activity)) {
            scan();
        } else {
            ActivityCompat.requestPermissions(activity,
                    permissions(manager).toArray(new String[0]), permissionRequestCode());
        }
        return true;
    }

    protected void keepAsCurrentInstance() {
        currentInstance = this;
    }

    protected boolean hasPermissions(PermissionManager manager, Activity activity) {
        return manager.hasQrCodeCameraPermissions(activity);
    }

    protected List<String> permissions(PermissionManager manager) {
        return manager.getQrCodeCameraPermissions();
    }

    protected int permissionRequestCode() {
        return PermissionManager.QRCODE_CAMERA_REQUEST_PERMISSION;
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
