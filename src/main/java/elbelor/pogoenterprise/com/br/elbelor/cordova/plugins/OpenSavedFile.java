/*
 * Opens or shares a file the app saved in one of its private directories, given a folder name,
 * file name, MIME type and share flag from JavaScript. The arguments are validated in order, and
 * the file is located under the folder returned by getDir. A FileProvider content URI with the
 * application ID as authority is then given either to a share chooser or to a view intent. Each
 * error path calls error and returns true, and success is sent only after an activity has started.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import elbelor.pogoenterprise.com.br.elbelor.BuildConfig;
import elbelor.pogoenterprise.com.br.elbelor.R;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenSavedFile extends CordovaPlugin {

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("opensavedfile")) {

            if (args == null) {
                callbackContext.error("Erro nenhum par\ufffdmetro informado ao executar opensavedfile plugin.");
                return true;
            }

            // optString yields an empty string for a missing index, so the isEmpty checks catch
            // absent arguments; an absent sharedFile counts as not shared.
            String folder = args.optString(0);
            String file = args.optString(1);
            String mimeType = args.optString(2);
            String sharedFile = args.optString(3);

            if (folder.isEmpty()) {
                callbackContext.error("Erro par\ufffdmetro de indice 0 (Pasta onde o arquivo esta salvo) n\ufffdo informado.");
                return true;
            }

            // Rejecting either separator keeps the folder name to a single path segment, so it
            // cannot point outside the app's private storage.
            if (folder.contains("\\") || folder.contains("/")) {
                callbackContext.error("Erro par\ufffdmetro de indice 1, nome da pasta n\ufffdo pode conter \\ ou /");
                return true;
            }

            if (file.isEmpty()) {
                callbackContext.error("Erro par\ufffdmetro de indice 1 (Nome para o arquivo) n\ufffdo informado.");
                return true;
            }

            // The same separator rule holds for the file name, keeping the file directly inside
            // the chosen folder.
            if (file.contains("\\") || file.contains("/")) {
                callbackContext.error("Erro par\ufffdmetro de indice 1, nome do arquivo n\ufffdo pode conter \\ ou /");
                return true;
            }

            if (mimeType.isEmpty()) {
                callbackContext.error("Erro par\ufffdmetro de indice 2 (Mime Type) n\ufffdo informado.");
                return true;
            }

            // getDir creates the directory when it does not yet exist, so an unknown folder name
            // produces a new empty directory and then the FILE_NOT_FOUND error below.
            File localFolder = cordova.getActivity().getDir(folder, Context.MODE_PRIVATE);
            if (localFolder == null) {
                callbackContext.error("N\ufffdo foi poss\ufffdvel encontrar a pasta:" + folder);
                return true;
            }

            // For example, folder "docs" and file "a.pdf" resolve to the app's private app_docs
            // directory followed by "/a.pdf".
            String fileUriPath = localFolder.getAbsolutePath() + "/" + file;

            File newFile = new File(fileUriPath);
            if (!newFile.exists()) {
                // Unlike the other errors, this one is a fixed code rather than a readable
                // message, so a caller can compare against it.
                callbackContext.error("FILE_NOT_FOUND");
                return true;
            }

            // Only the exact string "1" selects sharing. Any other value, including an absent one,
            // opens the file for viewing.
            if (sharedFile != null && sharedFile.equals("1")) {
                Uri uri = FileProvider.getUriForFile(cordova.getActivity(), BuildConfig.APPLICATION_ID, newFile);

                // The read-grant flag is on the chooser intent so the picked app can read the
                // content URI. No catch surrounds this startActivity, so a failure propagates out
                // of execute.
                Intent shareIntent = ShareCompat.IntentBuilder.from(cordova.getActivity())
                                                              .setType(mimeType)
                                                              .setStream(uri)
                                                              .setChooserTitle(R.string.openfile)
                                                              .createChooserIntent()
                                                              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cordova.getActivity().startActivity(shareIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // setFlags replaces any existing flags with the read grant that the viewer needs
                // for the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setDataAndType(FileProvider.getUriForFile(cordova.getActivity(),
                        BuildConfig.APPLICATION_ID, newFile), mimeType);

                // When a viewer resolves, it is offered through a chooser titled with
                // R.string.openfile. If the chooser cannot start, the bare intent is tried
                // instead, and a failure there propagates.
                if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                    Intent chooser = Intent.createChooser(intent, cordova.getActivity().getString(R.string.openfile));
                    try {
                        cordova.getActivity().startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        cordova.getActivity().startActivity(intent);
                    }
                } else {
                    // When no viewer resolves, startActivity is still tried, and an
                    // ActivityNotFoundException becomes an error naming the MIME type.
                    try {
                        cordova.getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        callbackContext.error("Nenhum aplicativo instalado abre arquivos do tipo " + mimeType);
                        return true;
                    }
                }
            }

            callbackContext.success();

            return true;
        } else {
            return false;
        }
    }
}
