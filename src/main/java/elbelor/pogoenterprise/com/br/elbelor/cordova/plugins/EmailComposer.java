/*
 * Opens the Android share chooser for a single attachment and reports whether any app handles
 * mailto links. execute rebuilds the extension-to-MIME table on every call. For "open" it stores
 * the callback and builds an ACTION_SEND intent from the first attachment path. getUriForPath
 * picks a helper by prefix: most helpers copy assets, raw resources or Base64 data into an
 * external cache folder, and all of them expose the result through FileProvider. The stored
 * callback is completed in onActivityResult when the chooser returns, while "isAvailable" is
 * answered on a worker thread.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailComposer extends CordovaPlugin {
    /**
     * Callback of the latest "open" call; each call overwrites it, so only the most recent one is
     * completed in onActivityResult.
     */
    private CallbackContext command;
    /**
     * Subfolder of the external cache dir where copied attachments are written; it starts with a
     * slash because it is appended to the dir path by string concatenation.
     */
    private static final String STORAGE_FOLDER = "/email_composer";

    /**
     * Authority for the saved-document helpers; both reassign it to the app's package name right
     * before using it.
     */
    private static String FILE_PROVIDER = "br.com.pogoenterprise.appcenter.activity";

    /**
     * Keys are lower case with a leading dot, matching the lower-cased output of
     * getFileExtenstion.
     */
    private Hashtable<String, String> suppoertedMimeTypesMap = null;

    @Override
    public boolean execute (String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The table is rebuilt on every call, so it is always filled before open looks up a MIME
        // type.
        this.loadSupportedMimeTypes();

        if ("open".equals(action)) {
            command = callbackContext;
            open(args);
            return true;
        }

        if ("isAvailable".equals(action)) {
            isAvailable(callbackContext);
            return true;
        }

        return false;
    }

    private void loadSupportedMimeTypes() {
        this.suppoertedMimeTypesMap = new Hashtable<>();
        this.suppoertedMimeTypesMap.put(".vcf", "text/x-vcard");
        this.suppoertedMimeTypesMap.put(".pdf", "application/pdf");
        this.suppoertedMimeTypesMap.put(".txt", "text/plain");
        this.suppoertedMimeTypesMap.put(".png", "image/png");
        this.suppoertedMimeTypesMap.put(".jpg", "image/jpeg");
        this.suppoertedMimeTypesMap.put(".jpeg", "image/jpeg");
        this.suppoertedMimeTypesMap.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        this.suppoertedMimeTypesMap.put(".doc", "application/msword");
        this.suppoertedMimeTypesMap.put(".xls", "application/vnd.ms-excel");
        this.suppoertedMimeTypesMap.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        this.suppoertedMimeTypesMap.put(".ppt", "application/vnd.ms-powerpoint");
        this.suppoertedMimeTypesMap.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    /**
     * The package query runs on a pool thread, and the answer comes back as a boolean OK result.
     */
    private void isAvailable (final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Boolean avail = isEmailAccountConfigured();
                PluginResult result = new PluginResult(PluginResult.Status.OK, avail);
                callbackContext.sendPluginResult(result);
            }
        });
    }

    private void open (JSONArray args) throws JSONException {

        Intent draft = new Intent();
        // The read grant lets the app chosen in the chooser open the content URI placed in
        // EXTRA_STREAM.
        draft.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        draft.setAction(Intent.ACTION_SEND);
        // getJSONObject throws JSONException when the first argument is missing or not an object,
        // and the exception propagates out of execute.
        JSONObject properties = args.getJSONObject(0);

        // Only the first entry of attachments is shared; any further entries are ignored.
        if(properties != null && properties.length() > 0 && properties.optJSONArray("attachments") != null && properties.optJSONArray("attachments").length() > 0){

            String filePath = properties.getJSONArray("attachments").getString(0);
            String fileMimeType = getFileMimeType(filePath);

            // An unsupported extension still opens the chooser, but with an error text in place of
            // the file.
            if(fileMimeType == null){
                draft.putExtra(Intent.EXTRA_TEXT, "ERRO: O tipo de arquivo " + getFileExtenstion(filePath) + " não é suportado para compartilhamento!");
                draft.setType("text/plain");
            }else{
                draft.putExtra(Intent.EXTRA_STREAM, getUriForPath(filePath));
                draft.setType(fileMimeType);
            }

        }else{
            draft.putExtra(Intent.EXTRA_TEXT, "ERRO: Mensagem sem anexo!");
            draft.setType("text/plain");
        }

        final Intent chooserIntent = Intent.createChooser(draft, "Share with");
        final EmailComposer plugin = this;

        // The chooser is started from a pool thread with request code 0, so this plugin's
        // onActivityResult receives the result.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.startActivityForResult(plugin, chooserIntent, 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Completes the stored callback with no data whatever resultCode is, since the chooser
        // gives no reliable sign of whether anything was sent.
        command.success();
    }

    private String getFileMimeType(String fullPathFile){

        String fileExtension =  this.getFileExtenstion(fullPathFile);

        if(fileExtension == null)
            return null;

        return this.suppoertedMimeTypesMap.get(fileExtension.toLowerCase());
    }

    private String getFileExtenstion(String fullPathFile){

        if(fullPathFile == null || fullPathFile.length() <= 0)
            return null;

        // For Base64 input the name sits between the prefix and "//", so only that part is
        // searched; "base64:report.pdf//<data>" is cut to "base64:report.pdf" and yields ".pdf".
        if(fullPathFile.startsWith("base64:"))
            fullPathFile = fullPathFile.substring(0, fullPathFile.indexOf("//"));

        // The text from the last dot is taken, so "a.tar.gz" yields ".gz".
        int lastPointIndex = fullPathFile.lastIndexOf(".");

        if(lastPointIndex < 0)
            return null;

        return fullPathFile.substring( lastPointIndex);
    }

    /**
     * Builds a multi-send intent from subject, body, to, cc, bcc and attachments, skipping keys
     * that are absent; the target package is set only when that app is installed.
     */
    private Intent getDraftWithProperties (JSONObject properties) throws JSONException {
        Intent draft  = new Intent(Intent.ACTION_SEND_MULTIPLE);

        String app = properties.optString("app", null);
        // This type is replaced by setBody whenever a body is given.
        draft.setType("plain/text");

        if (properties.has("subject"))
            setSubject(properties.getString("subject"), draft);

        if (properties.has("body"))
            setBody(properties.getString("body"), properties.optBoolean("isHtml"), draft);

        if (properties.has("to"))
            setRecipients(properties.getJSONArray("to"), draft);

        if (properties.has("cc"))
            setCcRecipients(properties.getJSONArray("cc"), draft);

        if (properties.has("bcc"))
            setBccRecipients(properties.getJSONArray("bcc"), draft);

        if (properties.has("attachments"))
            setAttachments(properties.getJSONArray("attachments"), draft);

        if (app != null && isAppInstalled(app))
            draft.setPackage(app);

        draft.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return draft;
    }

    private  void setSubject(String value, Intent draft) {
        draft.putExtra(Intent.EXTRA_SUBJECT, value);
    }

    /**
     * For HTML, EXTRA_TEXT gets the parsed Spanned text, and on API levels above 15 the raw markup
     * also goes into EXTRA_HTML_TEXT.
     */
    private void setBody(String value, Boolean isHtml, Intent draft) {
        if (isHtml) {
            draft.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(value));
            draft.setType("text/html");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                draft.putExtra(Intent.EXTRA_HTML_TEXT, value);

            return;
        }

        draft.putExtra(Intent.EXTRA_TEXT, value);
        draft.setType("text/plain");
    }

    /**
     * Copies the JSON array into a String array for EXTRA_EMAIL; the cc and bcc versions below
     * differ only in the extra key.
     */
    private void setRecipients(JSONArray value, Intent draft) throws JSONException {
        String[] recipients = new String[value.length()];

        for (int i = 0; i < value.length(); i++) {
            recipients[i] = value.getString(i);
        }

        draft.putExtra(Intent.EXTRA_EMAIL, recipients);
    }

    private void setCcRecipients(JSONArray value, Intent draft) throws JSONException {
        String[] recipients = new String[value.length()];

        for (int i = 0; i < value.length(); i++) {
            recipients[i] = value.getString(i);
        }

        draft.putExtra(Intent.EXTRA_CC, recipients);
    }

    private void setBccRecipients(JSONArray value, Intent draft) throws JSONException {
        String[] recipients = new String[value.length()];

        for (int i = 0; i < value.length(); i++) {
            recipients[i] = value.getString(i);
        }

        draft.putExtra(Intent.EXTRA_BCC, recipients);
    }

    /**
     * Each entry goes through getUriForPath, so a helper that fails leaves Uri.EMPTY in the list
     * instead of stopping.
     */
    private void setAttachments(JSONArray value, Intent draft) throws JSONException {
        ArrayList<Uri> attachments = new ArrayList<Uri>();

        for (int i = 0; i < value.length(); i++) {
            attachments.add(this.getUriForPath(value.getString(i)));
        }

        draft.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
    }

    private Uri getUriForPath (String path) {
        if (path.startsWith("res:"))
            return getUriForResourcePath(path);

        if (path.startsWith("file:///"))
            return getUriForAbsolutePath(path);

        if (path.startsWith("file://"))
            return getUriForAssetPath(path);

        if (path.startsWith("base64:"))
            return getUriForBase64Content(path);

        if (path.startsWith("saveddoc:"))
            return getUriForSavedDocument(path);

        if (path.startsWith("abssaveddoc:"))
            return getUriForSavedDocumentFromAbsolutePath(path);

        return Uri.parse(path);
    }

    private Uri getUriForAbsolutePath (String path) {
        path = path.replaceFirst("file://", "");
        File file = new File(path);

        // A missing file is only logged, and the URI is still built.
        if (!file.exists()) {
            Log.e("EmailComposer", "File not found: "+file.getAbsolutePath());
        }

        // The authority is the package name, so it has to match a FileProvider declared for that
        // authority, or getUriForFile throws.
        return FileProvider.getUriForFile(cordova.getActivity(), getPackageName(), file);
    }

    private Uri getUriForSavedDocument (String path) {
        path = path.replaceFirst("saveddoc://", "");

        String[] parts = path.split("/");
        String folderName = parts[0];
        String fileName = parts[1];

        File folder = this.cordova.getActivity().getDir(folderName, Context.MODE_PRIVATE);
        File file = new File(folder.getAbsolutePath() + "/" + fileName);

        FILE_PROVIDER = ElbeLorMain.getAppContext().getPackageName();

        return FileProvider.getUriForFile(this.cordova.getActivity(),
                FILE_PROVIDER,
                file);
    }

    private Uri getUriForSavedDocumentFromAbsolutePath (String path) {
        path = path.replaceFirst("abssaveddoc://", "");

        File file = new File(path);

        FILE_PROVIDER = ElbeLorMain.getAppContext().getPackageName();

        return FileProvider.getUriForFile(this.cordova.getActivity(),
                FILE_PROVIDER,
                file);
    }

    private Uri getUriForAssetPath (String path) {
        String resPath = path.replaceFirst("file:/", "www");
        String fileName = resPath.substring(resPath.lastIndexOf('/') + 1);
        File dir        = cordova.getActivity().getExternalCacheDir();

        // getExternalCacheDir returns null when external storage is unavailable, and Uri.EMPTY is
        // then returned.
        if (dir == null) {
            Log.e("EmailComposer", "Missing external cache dir");
            return Uri.EMPTY;
        }

        String storage  = dir.toString() + STORAGE_FOLDER;
        File tmpFile    = new File(storage, fileName);
        File storageDir = new File(storage);

        // The mkdir result is not needed, since an existing folder is fine; the copy below
        // overwrites any earlier file with the same name.
        storageDir.mkdir();

        AssetManager am = cordova.getActivity().getAssets();
        try (InputStream in = am.open(resPath); FileOutputStream fos = new FileOutputStream(tmpFile)) {
            copyFile(in, fos);
            fos.flush();
        } catch (Exception e) {
            Log.e("EmailComposer", "File not found: assets/" + resPath);
            e.printStackTrace();
            return Uri.EMPTY;
        }

        return FileProvider.getUriForFile(cordova.getActivity(), getPackageName(), tmpFile);
    }

    private Uri getUriForResourcePath (String path) {
        String resPath  = path.replaceFirst("res://", "");
        String fileName = resPath.substring(resPath.lastIndexOf('/') + 1);
        String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
        String ext      = resPath.substring(resPath.lastIndexOf('.'));
        File dir        = cordova.getActivity().getExternalCacheDir();

        if (dir == null) {
            Log.e("EmailComposer", "Missing external cache dir");
            return Uri.EMPTY;
        }

        String storage  = dir.toString() + STORAGE_FOLDER;
        int resId       = getResId(resPath);
        File tmpFile    = new File(storage, baseName + ext);
        File storageDir = new File(storage);

        // getResId returns 0 when neither the given type nor drawable holds the name.
        if (resId == 0) {
            Log.e("EmailComposer", "File not found: " + resPath);
            return Uri.EMPTY;
        }

        storageDir.mkdir();

        Resources res = cordova.getActivity().getResources();
        try (InputStream in = res.openRawResource(resId); FileOutputStream fos = new FileOutputStream(tmpFile)) {
            copyFile(in, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return Uri.EMPTY;
        }

        return FileProvider.getUriForFile(cordova.getActivity(), getPackageName(), tmpFile);
    }

    private Uri getUriForBase64Content (String data) {
        // Todo: Add support for data:image/gif;base64,
        String name = data.substring(data.indexOf(":") + 1, data.indexOf("//"));
        // Base64 starts after the double slash
        data = data.substring(data.indexOf("//") + 2);
        File dir  = cordova.getActivity().getExternalCacheDir();
        byte[] bytes;

        try {
            // Base64.decode throws IllegalArgumentException for bad input, which is caught and
            // turned into Uri.EMPTY.
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("EmailComposer", "Invalid Base64 string");
            return Uri.EMPTY;
        }

        if (dir == null) {
            Log.e("EmailComposer", "Missing external cache dir");
            return Uri.EMPTY;
        }

        String storage  = dir.toString() + STORAGE_FOLDER;
        File tmpFile    = new File(storage, name);
        File storageDir = new File(storage);

        storageDir.mkdir();

        try (FileOutputStream os = new FileOutputStream(tmpFile)) {
            os.write(bytes);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return Uri.EMPTY;
        }

        return FileProvider.getUriForFile(cordova.getActivity(), getPackageName(), tmpFile);
    }

    /**
     * Copies in 1 KB chunks and leaves closing to the callers' try-with-resources.
     */
    private void copyFile (InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * "raw/logo.png" looks up "logo" of type raw, and a path with no folder defaults to drawable.
     * If the given type has no such name, drawable is tried as well.
     */
    private int getResId (String resPath) {
        Resources res = cordova.getActivity().getResources();
        String pkgName = getPackageName();
        String dirType;

        if (resPath.contains("/")) {
            dirType = resPath.substring(0, resPath.lastIndexOf('/'));
            resPath = resPath.substring(resPath.lastIndexOf('/') + 1);
        } else {
            dirType = "drawable";
        }

        String resName  = resPath.substring(0, resPath.lastIndexOf('.'));
        int resId       = res.getIdentifier(resName, dirType, pkgName);

        if (resId == 0) {
            resId = res.getIdentifier(resName, "drawable", pkgName);
        }

        return resId;
    }

    /**
     * Probes with a placeholder mailto address; the answer is true when at least one activity can
     * handle ACTION_SENDTO for it.
     */
    private Boolean isEmailAccountConfigured () {
        Uri uri = Uri.fromParts("mailto", "recipient@mail.example", null);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        List<ResolveInfo> resInfo = cordova.getActivity().getPackageManager().queryIntentActivities(intent, 0);

        return resInfo.size() > 0;
    }

    /**
     * The parameter is a package name; getPackageInfo throws NameNotFoundException when no such
     * package is installed.
     */
    private boolean isAppInstalled (String uri) {
        PackageManager pm = cordova.getActivity().getPackageManager();
        boolean installed = false;

        try {
            pm.getPackageInfo(uri, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Package of the host activity, used both as the FileProvider authority and for resource
     * lookups.
     */
    private String getPackageName() {
        return cordova.getActivity().getPackageName();
    }

}
