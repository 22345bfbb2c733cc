/*
 * Opens a PDF at a path given by JavaScript in an external viewer, exposed through a FileProvider
 * content URI. Every package that resolves a PDF view intent is first granted read access to that
 * URI. The view intent is then started, and the outcome is reported through the callback.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenAppInternalPDF extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("openappinternalpdf")) {

            if (args == null) {
                callbackContext.error("Erro nenhum parâmetro informado ao executar openappinternalpdf plugin.");
                return true;
            }

            // optString yields an empty string when index 0 is absent, and the path is used as
            // given, with no existence check.
            String pdffile = args.optString(0);

            File newFile = new File(pdffile);

            // The authority is the package name plus ".activity" and must match a FileProvider
            // declared in the manifest; a file outside that provider's configured paths makes
            // getUriForFile throw IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(cordova.getActivity(), ElbeLorMain.getAppContext().getPackageName() + ".activity", newFile);

            // setType clears the data URI set in the constructor, so this intent only finds
            // activities that handle ACTION_VIEW for the PDF type.
            Intent target = new Intent(Intent.ACTION_VIEW, Uri.fromFile(newFile));
            target.setType("application/pdf");

            List<ResolveInfo> resInfoList = cordova.getActivity().getPackageManager().queryIntentActivities(target, 0);
            // Each matching package gets a read grant so that whichever viewer opens can read the
            // content URI.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                cordova.getActivity().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "application/pdf");
            try {
                cordova.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                callbackContext.error("Nenhum aplicativo instalado abre arquivos PDF.");
                return true;
            }
            callbackContext.success();

            return true;
        } else {
            return false;
        }
    }

}
