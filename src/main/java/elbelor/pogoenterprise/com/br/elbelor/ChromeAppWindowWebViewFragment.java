/*
 * Hosts a WebView screen with a title bar, a close button that asks before closing the running web
 * app, and a back button that can jump several history entries at once. Pages load through
 * loadURL, which shows a progress dialog and sends a device token header; the NTLMWebViewClient
 * callbacks dismiss that dialog when a load ends. Downloads started by a page run as DownloadTask
 * jobs on the main activity's thread pool, are saved into a private app folder, and are then
 * offered to a viewer app. File inputs in pages start a chooser from the host activity, which gets
 * the result under WEBVIEW_FILE_UPLOAD_DIALOG. onCreateView must run before loadURL or
 * setWindowTitle, since both use views it assigns.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import elbelor.pogoenterprise.com.br.elbelor.webview.NTLMWebViewClient;
import elbelor.pogoenterprise.com.br.elbelor.webview.NTLMWebViewClientCallback;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lannezo.droid.core.dao.LoginDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class ChromeAppWindowWebViewFragment extends Fragment {

    private long lastDownloadEnqueuid = -1;

    /**
     * Assigned in onCreateView and set to null in onDestroyWebView; the other methods that use it
     * assume the view has already been created.
     */
    private WebView currentWebView = null;
    private TextView windowTitle = null;
    /**
     * Created by loadURL and dismissed by any of the three web client callbacks; it stays null
     * until the first loadURL call, hence the null checks there.
     */
    private ProgressDialog progress;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any failure during teardown, including a WebView that was never created, is swallowed
        // inside onDestroyWebView.
        onDestroyWebView();
    }

    private void onDestroyWebView() {
        try {
            // Lets the page run its own teardown script before it is replaced; the script catches
            // its own errors, so a page without that handler only logs.
            currentWebView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
            // Loading a blank page before destroy stops the running page content; nulling the
            // field afterwards keeps later calls from touching a destroyed view.
            currentWebView.loadUrl("about:blank");
            currentWebView.destroy();
            currentWebView = null;
        }catch(Exception ex){
            // Do nothing...
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.chrome_app_window_webview_fragment, container, false);

        windowTitle = (TextView) view.findViewById(R.id.window_title);

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.barclose_button);

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing needs confirmation. The dialog can't be dismissed by tapping outside it,
                // and "no" only closes the dialog.
                new AlertDialog.Builder(
                        ChromeAppWindowWebViewFragment.this.getContext())
                        .setTitle(R.string.warning)
                        .setMessage(
                                getResources().getString(
                                        R.string.logout_message))
                        .setCancelable(false)
                        .setNegativeButton(R.string.label_no, null)
                        .setPositiveButton(R.string.label_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Assumes the host activity is ElbeLorMain; any other host
                                        // would throw a ClassCastException here.
                                        ElbeLorMain activity = (ElbeLorMain) ChromeAppWindowWebViewFragment.this.getActivity();
                                        activity.closeCurrentRunningApp(ApplicationInfo.ApplicationMode.WEB);
                                    }
                                }).create().show();
            }
        });

        ImageButton btnNavBack = (ImageButton) view.findViewById(R.id.navback_button);

        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Boolean handled = false;

                if(currentWebView != null) {
                    // The snapshot is read by index while offsets are probed on the live view, so
                    // both refer to the same history.
                    WebBackForwardList history = currentWebView.copyBackForwardList();

                    //Walk back through the history, newest entry first
                    int offset = -1;
                    // Walks older entries one step at a time. With current index 5, offset -1
                    // reads item 4 and -2 reads item 3, until canGoBackOrForward reports no entry
                    // at that distance.
                    while (currentWebView.canGoBackOrForward(offset)) {
                        WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() + offset);
                        String url = item.getUrl().toLowerCase();

                        //Successfactors test
                        if (url.contains("successfactors")) {
                            // An entry qualifies only if its lowercased URL contains all three
                            // substrings, and the first match going backwards wins. A match at
                            // offset -3 jumps straight from item 5 to item 2.
                            if (url.contains("start?")) {
                                if (url.contains("shell-home")) {
                                    currentWebView.goBackOrForward(offset);
                                    //Stop searching the history at the first second level (shell-home) found
                                    handled = true;
                                    break;
                                }
                            }
                        }

                        offset -= 1;
                    }

                    // Without a qualifying entry, the button acts as a single back step, and it
                    // does nothing when there is no history.
                    if(!handled) {
                        if (currentWebView.canGoBack()) {
                            currentWebView.goBack();
                        }
                    }
                }
            }
        });

        currentWebView = view.findViewById(R.id.ChromeAppWindowWebView);
        // The view is blanked (and, depending on a resource flag, cache, history, form data and
        // cookies are cleared) before settings are applied and before any page loads.
        resetWebView(currentWebView);

        WebSettings MyWebSettings = currentWebView.getSettings();

        MyWebSettings.setAllowFileAccess(true);
        // Overview mode with a wide viewport fits desktop-width pages to the screen; the zoom
        // settings let users enlarge them.
        MyWebSettings.setLoadWithOverviewMode(true);
        MyWebSettings.setJavaScriptEnabled(true);
        MyWebSettings.setUseWideViewPort(true);
        MyWebSettings.setBuiltInZoomControls(true);
        MyWebSettings.setSupportZoom(true);
        MyWebSettings.setDomStorageEnabled(true);
        MyWebSettings.setAllowFileAccess(true);

        // From API 21, HTTP content inside HTTPS pages is blocked. API 19 and above render in a
        // hardware layer; older versions use a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MyWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            currentWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            currentWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            currentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        currentWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // guessFileName combines the URL, the Content-Disposition header and the MIME
                // type.
                String fileName = URLUtil.guessFileName(url,contentDisposition,mimetype);

                //Special case for img (none img mimetype or none filename in url or header in special sites or services)
                if((mimetype == null || mimetype.length() <= 0) && url.contains("IFileName")) //Successfactors!?
                {
                    try {
                        String fileNamePart = url.substring( url.indexOf("IFileName") );
                        fileName = fileNamePart.substring(0, fileNamePart.indexOf(",")).replaceAll("'", "").replaceAll("IFileName","").replaceAll("=","");

                        // getMimeType only reads a URL's extension, so the extracted name is
                        // appended to a fixed base URL. For "photo.png" this gives image/png; an
                        // unknown extension gives null.
                        mimetype = getMimeType("http://www.dummy.com/" + fileName);
                    }catch(Exception ex){
                        //Do nothing...
                    }
                }

                    // The anonymous subclass overrides DownloadTask's empty hooks; files are saved
                    // under the private "chromedownloads" app folder.
                    DownloadTask downloadTask = new DownloadTask(getActivity(), "chromedownloads", fileName, url, mimetype) {
                        @Override
                        public void onDownloadFinished(String filename, String mimetype) {
                            // Runs on the pool thread that ran the download, and only after run()
                            // finished without an early return.
                            File outputFile = new File(filename);
                            if (outputFile.exists()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);

                                // The file sits in private app storage, so it is shared as a
                                // FileProvider content URI with the application id as authority.
                                // The read grant lets the receiving app open it.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(FileProvider.getUriForFile(getActivity(), BuildConfig.APPLICATION_ID, outputFile), mimetype);

                                // When some app handles the type, the user picks one from a
                                // chooser. Otherwise a direct start is still tried, and if it
                                // fails the error is shown as a toast through onDownloadFail.
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    Intent chooser = Intent.createChooser(intent, getString(R.string.openfile));
                                    try {
                                        getActivity().startActivity(chooser);
                                    } catch (ActivityNotFoundException ex) {
                                        //Fall back to no-chooser mode...
                                        getActivity().startActivity(intent);
                                    }
                                } else {
                                    try {
                                        getActivity().startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        onDownloadFail(getString(R.string.noAppToOpenFile) + " " + outputFile.getName());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onDownloadFail(final String error) {
                            super.onDownloadFail(error);
                            // Failures are reported from the download thread, so the toast is
                            // posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onDownloadProgress(int progress) {
                            super.onDownloadProgress(progress);
                        }
                    };

                    ((ElbeLorMain)ElbeLorMain.getAppMainActivity()).getThreadPool().execute(downloadTask);

                    // This toast appears as soon as the job is queued; completion or failure is
                    // reported later by the task's hooks.
                    Toast.makeText(getActivity(), getString(R.string.downloadStart), Toast.LENGTH_LONG).show();
            }
        });

        currentWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The Back key goes back in page history and consumes the event. With no history,
                // or for other keys, returning false lets the host activity handle it.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }

                return false;
            }
        });

        // Each callback closes the loading dialog opened by loadURL; progress is null if no load
        // was started through loadURL.
        currentWebView.setWebViewClient(new NTLMWebViewClient(this, new NTLMWebViewClientCallback() {
            @Override
            public void onLoadError() {
                if(progress != null)
                    progress.dismiss();
            }

            @Override
            public void onLoadCancelled() {
                if(progress != null)
                    progress.dismiss();
            }

            @Override
            public void onLoadFinished() {
                if(progress != null)
                    progress.dismiss();
            }
        }));

        //WebView File Upload support...
        currentWebView.setWebChromeClient(new WebChromeClient() {
            // These openFileChooser overloads store the callback in the activity's mUploadMessage
            // and open a content picker accepting any type. The pick goes back to the activity
            // under WEBVIEW_FILE_UPLOAD_DIALOG. acceptType and capture are not used.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                ElbeLorMain mainActivity = (ElbeLorMain)getActivity();
                mainActivity.mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                mainActivity.startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        ElbeLorMain.WEBVIEW_FILE_UPLOAD_DIALOG);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                ElbeLorMain mainActivity = (ElbeLorMain)getActivity();
                mainActivity.mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                getActivity().startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        ElbeLorMain.WEBVIEW_FILE_UPLOAD_DIALOG);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                ElbeLorMain mainActivity = (ElbeLorMain)getActivity();
                mainActivity.mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                mainActivity.startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        ElbeLorMain.WEBVIEW_FILE_UPLOAD_DIALOG);
            }

            // A callback still pending from an earlier chooser is completed with null before it is
            // replaced, so that request ends with no files.
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                ElbeLorMain mainActivity = (ElbeLorMain)getActivity();

                if (mainActivity.mUploadMessages != null) {
                    mainActivity.mUploadMessages.onReceiveValue(null);
                }

                mainActivity.mUploadMessages = filePathCallback;

                // The camera is offered only when some app handles image capture and an output
                // file could be created; otherwise the chooser lists only the content picker.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();

                        takePictureIntent.putExtra("PhotoPath", mainActivity.mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("WEBVIEW_UPLOAD", "Image file creation failed", ex );
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The path is stored on the activity with a "file:" prefix, next to the
                        // output URI handed to the camera app.
                        mainActivity.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent( Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The content picker is the chooser's main intent; the camera intent, when
                // present, is added as an extra initial option.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                mainActivity.startActivityForResult(chooserIntent, ElbeLorMain.WEBVIEW_FILE_UPLOAD_DIALOG);

                // Returning true tells the WebView that this code will deliver the result through
                // filePathCallback.
                return true;
            }
        });

        return view;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp follows the pattern yyyyMMdd_HHmmss. createTempFile adds a generated part
        // before ".jpg", so two calls in the same second still get distinct files in the public
        // Pictures folder.
        String imageFileName = "img_"+timeStamp+"_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    /**
     * Downloads one URL to a file and reports through three hooks that are empty here; the
     * download listener overrides them. run() executes on a pool thread, so every hook is called
     * off the UI thread.
     */
    private class DownloadTask implements Runnable {
        @Override
        public void run() {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(downloadURL);
                // The connection is wrapped for Firebase Performance monitoring, and caching is
                // off so each download fetches fresh content.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setUseCaches(false);

                // Sends the WebView's cookies for this URL, so a download behind a login uses the
                // same session as the page.
                connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(this.downloadURL));

                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 status, such as 404, is reported with its code and message, and
                    // nothing is saved; the finally block still closes the connection.
                    onDownloadFail(context.getString(R.string.internetDownloadError) + connection.getResponseCode() + " " + connection.getResponseMessage());
                    return;
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // getDir creates the folder in the app's private storage if it is missing.
                File outputFolder = context.getDir(this.folderName, Context.MODE_PRIVATE);

                if(outputFolder == null){
                    onDownloadFail(context.getString(R.string.folderCreationError) + folderName);
                    return;
                }

                this.currentFile = outputFolder.getAbsolutePath() + "/" + fileName;

                Log.i("DownloadAndSaveFile", "Salvando em: " + this.currentFile);

                File fileDown = new File(this.currentFile);

                String outputFolderPath = outputFolder.getCanonicalPath();
                // The resolved path must lie inside the download folder. A name such as "../x"
                // resolves outside it and is rejected.
                if (!fileDown.getCanonicalPath().startsWith(outputFolderPath + File.separator)) {
                    onDownloadFail(context.getString(R.string.genericDownloadError) + " " + fileName);
                    return;
                }

                // An earlier download with the same name is replaced.
                if(fileDown.exists()){
                    Log.i("DownloadAndSaveFile", "Arquivo existe, apagando...");
                    fileDown.delete();
                }

                output = new FileOutputStream(this.currentFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4096-byte chunks. Progress is a percentage computed in long
                // arithmetic, e.g. 2048 of 8192 bytes gives 25. It is skipped when the server
                // reported no length (-1) or zero.
                while ((count = input.read(data)) != -1) {

                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        onDownloadProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or an I/O error, is reported as a
                // generic failure with the exception text.
                onDownloadFail(context.getString(R.string.genericDownloadError) + " " + e.toString());
                return;
            } finally {
                // Streams are closed and the connection is dropped on every path, including the
                // early returns above.
                try {
                    if (output != null) {
                        output.close();
                    }

                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }

            // Reached only when the copy loop ends normally, since every failure path returns
            // first.
            onDownloadFinished(currentFile, mimetype);
        }

        private Context context;
        private PowerManager.WakeLock mWakeLock;

        private String currentFile = null;
        private String folderName = null;
        private String fileName = null;
        private String downloadURL = null;
        private String mimetype = null;

        public DownloadTask(Context context, String folderName, String fileName, String downloadURL, String mimetype) {
            this.context = context;
            this.folderName = folderName;
            this.fileName = fileName;
            this.downloadURL = downloadURL;
            this.mimetype = mimetype;
        }

        /**
         * Default hooks do nothing. Progress arrives as 0 to 100, and only when the content length
         * is known.
         */
        public void onDownloadFinished(String filename, String mimetype) {}

        public void onDownloadFail(String error) {}

        public void onDownloadProgress(int progress) {}
    }

    /**
     * Returns null when the URL has no recognisable extension or the extension has no registered
     * type.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public void setWindowTitle(String title) {
        windowTitle.setText(title);
    }

    public void loadURL(final String url) {
        // Enable cookies for cookie-based authentication
        CookieSyncManager.createInstance(getContext());
        // CookieSyncManager.createInstance is called before the manager is used. The
        // clearWebViewCache resource flag decides whether existing cookies are wiped before each
        // load.
        CookieManager cookieManager = CookieManager.getInstance();
        if(getResources().getBoolean(R.bool.clearWebViewCache))
            cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        // The DEVICE_TOKEN header carries the login token from LoginDAO with the page request.
        final Hashtable<String, String> httpHeaders = new Hashtable();
        httpHeaders.put("DEVICE_TOKEN", LoginDAO.getInstance().getLoginToken(getContext()));

        // Shown before the load starts, and dismissed by the web client callbacks set in
        // onCreateView.
        progress = ProgressDialog.show(getContext(), getContext().getString(R.string.loading), getContext().getString(R.string.carregandopagina), false);

        // Posting defers the load to the view's UI message queue, so it runs after the dialog has
        // been shown.
        currentWebView.post(new Runnable() {
            @Override
            public void run() {
                currentWebView.loadUrl(url, httpHeaders);
            }
        });

    }

    /**
     * Does nothing for null. Otherwise it blanks the page, and when clearWebViewCache is set it
     * also clears the cache including disk files, history, form data and all cookies.
     */
    public void resetWebView(WebView webView) {
        if (webView == null)
            return;

        webView.loadUrl("about:blank");

        if(getResources().getBoolean(R.bool.clearWebViewCache)){
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
    }
}
