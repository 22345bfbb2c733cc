/*
 * Resizes a base64 image from JavaScript through BitmapResizeUtils, either by a percentage
 * (reduceimage) or by a kilobyte value (reduceimagekb). Both actions validate the image and a
 * numeric second argument in the same way. They then return the resized base64 string through
 * success, or an error when the utility returns null.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import elbelor.pogoenterprise.com.br.elbelor.utils.BitmapResizeUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ReduceImage extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("reduceimage")) {

            if (args == null) {
                callbackContext.error("Erro nenhum parametro informado ao executar reduceimage plugin.");
                return true;
            }

            // optString yields an empty string for a missing index, so the trimmed-length checks
            // below catch absent arguments.
            String imageBase64 = args.optString(0);
            String strValue = args.optString(1);

            if (imageBase64 == null || imageBase64.trim().length() == 0) {
                callbackContext.error("Erro parametro de indice 0 (imagem em base64) nao informado.");
                return true;
            }


            if (strValue == null || strValue.trim().length() == 0) {
                callbackContext.error("Erro parametro de indice 1 (porcentagem) nao informado.");
                return true;
            }

            // parseInt runs on the untrimmed string, so " 50" passes the trim check above but
            // fails here with the number error. There is no range check, so 0 or negative values
            // go straight to the utility.
            Integer val = null;
            try {
                val = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                callbackContext.error("Erro parametro de indice 1 (porcentagem) precisa ser um numero.");
                return true;
            }

            // A null result from the utility is the only failure signal, and it becomes a generic
            // error.
            String resultConversion = BitmapResizeUtils.getBase64ResizedToPercentImageFrom(imageBase64, val);
            if (resultConversion != null) {
                callbackContext.success(resultConversion);
            } else {
                callbackContext.error("Arquivo nao pode ser recalculado!");
            }

            return true;
        }

        // Same validation as reduceimage, but the second argument is a kilobyte value passed to a
        // different utility method.
        if (action.equals("reduceimagekb")) {

            if (args == null) {
                callbackContext.error("Erro nenhum parametro informado ao executar reduceimage plugin.");
                return true;
            }

            String imageBase64 = args.optString(0);
            String kbStr = args.optString(1);

            if (imageBase64 == null || imageBase64.trim().length() == 0) {
                callbackContext.error("Erro parametro de indice 0 (imagem em base64) nao informado.");
                return true;
            }


            if (kbStr == null || kbStr.trim().length() == 0) {
                callbackContext.error("Erro parametro de indice 1 (kb destino) nao informado.");
                return true;
            }

            // As with the percentage, surrounding spaces make parsing fail, and the value is not
            // range-checked.
            Integer kbVal = null;
            try {
                kbVal = Integer.parseInt(kbStr);
            } catch (NumberFormatException e) {
                callbackContext.error("Erro parametro de indice 1 (kb destino) precisa ser um numero.");
                return true;
            }

            // A null return again becomes the generic error, with no detail about why the resize
            // failed.
            String resultConversion = BitmapResizeUtils.getBase64ResizedToKilobyteImageFrom(imageBase64, kbVal);
            if (resultConversion != null) {
                callbackContext.success(resultConversion);
            } else {
                callbackContext.error("Arquivo nao pode ser recalculado!");
            }

            return true;
        }


        // Any other action returns false, which Cordova reports to JavaScript as an invalid
        // action.
        return false;
    }
}
