/*
 * Cordova action that deletes one named file from a named folder in the app's private storage. It
 * validates both arguments, resolves the folder with getDir, and deletes the file if it is
 * present. It then checks the disk again, so the reply depends on whether the file is gone. Every
 * handled path returns true, and failures are sent through callbackContext.error.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.Context;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DeleteSavedFile extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("deletesavedfile")) {

            //Validações dos parametros====================================================================================
            if(args == null) {
                callbackContext.error("Erro nenhum par\ufffdmetro informado ao executar deletesavedfile plugin.");
                // Returning true marks the action as handled, so the JavaScript side gets this
                // message instead of an unknown-action failure.
                return true;
            }

            // Parâmetro 1 = Pasta onde o arquivo será salvo
            String folderName = args.optString(0);

            // Parâmetro 2 = Nome para salvar o arquivo.
            String fileName = args.optString(1);

            if(folderName.isEmpty()){
                callbackContext.error("Erro par\ufffdmetro de indice 0 (Pasta onde o arquivo ser\ufffd salvo) n\ufffdo informado.");
                return true;
            }
            // Rejecting both separators keeps each name a single path component; for example,
            // "a/b" is refused before any path is built.
            if(folderName.contains("\\") || folderName.contains("/")){
                callbackContext.error("Erro par\ufffdmetro de indice 1, nome da pasta n\ufffdo pode conter \\ ou /");
                return true;
            }
            if(fileName.isEmpty()){
                callbackContext.error("Erro par\ufffdmetro de indice 1 (Nome para salvar o arquivo) n\ufffdo informado.");
                return true;
            }
            if(fileName.contains("\\") || fileName.contains("/")){
                callbackContext.error("Erro par\ufffdmetro de indice 1, nome do arquivo n\ufffdo pode conter \\ ou /");
                return true;
            }
            //=============================================================================================================

            //Pasta privada do aplicativo
            File storageDirectory = cordova.getActivity().getDir(folderName, Context.MODE_PRIVATE);
            if(storageDirectory == null) {
                callbackContext.error("N\ufffdo foi poss\ufffdvel encontrar a pasta:" + folderName);
                return true;
            }

            String fullFilePath = storageDirectory.getAbsolutePath() + "/" + fileName;

            //Apaga o arquivo, caso ele exista.
            try {
                File myFile = new File(fullFilePath);
                if(myFile.exists()){
                    myFile.delete();
                }
            } catch (Exception ex) {
                callbackContext.error("Erro ao apagar o arquivo:" + ex.getMessage());
            }

            // A fresh File checks the disk after the attempt. The boolean returned by delete is
            // ignored, so this existence check alone decides between error and success.
            File myFile = new File(fullFilePath);
            if(myFile.exists()){
                callbackContext.error("Arquivo continua no disco mesmo ap\ufffds apagado!");
            }else{
                // A file that never existed also ends here, so success means the file is absent,
                // not necessarily that it was deleted.
                callbackContext.success("");
            }


            return true;
        } else {
            return false;
        }
    }
}
