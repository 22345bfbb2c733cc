// Stand-in for the Cordova camera plugin (cordova-plugin-camera), whose code is not available here:
// takes a picture with the device's camera app and answers with its URI or its image as base64.
package org.apache.cordova.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.lannezo.droid.core.utils.PermissionManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

import java.io.ByteArrayOutputStream;

public class CameraLauncher extends CordovaPlugin {

    private static final int TAKE_PICTURE_REQUEST = 5100;

    public static CameraLauncher currentInstance;

    private CallbackContext callbackContext;

    /**
     * args are ignored here, so this always opens the camera app; the public plugin reads quality,
     * destination and source type from them.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (!action.equals("takePicture")) {
            return false;
        }
        currentInstance = this;
        this.callbackContext = callbackContext;

        PermissionManager manager = new PermissionManager();
        Activity activity = cordova.getActivity();
        if (manager.hasCameraLauncherPermission(activity)) {
            resumeAfterPermission();
        } else {
            ActivityCompat.requestPermissions(activity,
                    manager.getCameraLauncherPermissions().toArray(new String[0]),
                    PermissionManager.CAMERA_LAUNCHER_REQUEST_PERMISSION);
        }
        return true;
    }

    public void resumeAfterPermission() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            cordova.startActivityForResult(this, intent, TAKE_PICTURE_REQUEST);
        } catch (ActivityNotFoundException e) {
            callbackContext.error("Nenhum aplicativo de câmera encontrado.");
        }
    }

    public void resumeAfterNoPermission(String message) {
        callbackContext.error(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != TAKE_PICTURE_REQUEST) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callbackContext.error("Captura cancelada.");
            return;
        }
        if (intent != null && intent.getData() != null) {
            callbackContext.success(intent.getData().toString());
            return;
        }
        Bundle extras = intent == null ? null : intent.getExtras();
        Object data = extras == null ? null : extras.get("data");
        // Always JPEG at quality 90 from the intent's data bitmap; the public plugin uses the
        // quality it is given.
        if (data instanceof Bitmap) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ((Bitmap) data).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            callbackContext.success(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            return;
        }
        callbackContext.error("Nenhuma imagem recebida.");
    }
}
