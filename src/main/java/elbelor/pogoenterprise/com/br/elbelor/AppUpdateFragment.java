/*
 * Runs the app-center update screen. It fetches the user's application list from the server,
 * compares it with the apps installed locally, removes apps no longer listed, and installs or
 * refreshes the rest. WEB and WEB_EXTERNAL apps are only recorded in the local database. HYBRID
 * and PDF apps are downloaded as zip bundles by DownloadFileAsyncUpdate, unzipped, given Cordova
 * asset files and then recorded. A shared AtomicInteger counts completions across the background
 * work, and when it reaches the number of web plus download apps, the listener given to
 * startAppUpdate gets success on the main thread. The message helpers post to a main-looper
 * Handler so background threads can call them.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.net.IPogoServerConnectionListener;
import com.lannezo.droid.core.net.PogoServerClient;
import com.lannezo.droid.core.net.PogoServletRequest;
import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.ui.PogoServerConnectionListener;
import com.lannezo.droid.core.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateFragment extends Fragment {

    /**
     * Completion counter shared by savewebdb and every download task's callbacks. Both successes
     * and download errors advance it. It is atomic because increments come from the AsyncTask
     * background thread as well as the main thread.
     */
    private final AtomicInteger totalAppsDownloaded = new AtomicInteger();
    /**
     * Number of WEB and WEB_EXTERNAL apps in the current install list. It is set in
     * downloadInstallOrUpdateApps before any install starts and is part of the completion target.
     */
    private int totalWebApps = 0;
    /**
     * Number of HYBRID and PDF apps that need a bundle download. Together with totalWebApps it is
     * the value the counter must reach to finish the run.
     */
    private int totalDownloads = 0;
    /**
     * Listener from the latest startAppUpdate call. The try-again button reruns the update with
     * it, and finishApplicationUpdate reports the final success to it.
     */
    private AppDownloadListener mainAppDownloadListener = null;

    /**
     * Apps the server returned for this user. startAndClearListApp empties it on every run, and
     * the response handler in startAppUpdate fills it.
     */
    public List<ApplicationInfo> listappinfo;

    /**
     * Tarefas de download dos apps HYBRID ou PDF.
     */
    private List<DownloadFileAsyncUpdate> listasyncs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.app_update_fragment, container, false);

        // The task list is created with the view so that startAndClearListApp can clear it on
        // later runs.
        listasyncs = new LinkedList<>();

        Button tryAgainButton = (Button) result.findViewById(R.id.tryAgainButton);

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry reuses the previous run's listener and always passes false for
                // updateFromHome.
                startAppUpdate(mainAppDownloadListener,false);
            }
        });

        return result;
    }

    public void showInfoMessage(final int messageId) {
        // Posting to the main looper lets background code call this method. getView() is read only
        // when the runnable runs, so the fragment's view must still exist at that moment.
        Handler handler = new Handler(ElbeLorMain.getAppContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView textInfoMessage = (TextView) getView().findViewById(R.id.infoMessage);
                textInfoMessage.setVisibility(View.VISIBLE);
                textInfoMessage.setText(messageId);
            }
        });
    }

    /**
     * String variant, used for progress text such as the completion count followed by the
     * updates_ok string.
     */
    public void showInfoMessage(final String message) {
        Handler handler = new Handler(ElbeLorMain.getAppContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView textInfoMessage = (TextView) getView().findViewById(R.id.infoMessage);
                textInfoMessage.setVisibility(View.VISIBLE);
                textInfoMessage.setText(message);
            }
        });
    }


    /**
     * Shows the error text. When showTryAgain is true it also reveals the retry button; false
     * leaves the button's visibility unchanged.
     */
    private void showErrorMessage(final int errorMessageId, final Boolean showTryAgain) {
        Handler handler = new Handler(ElbeLorMain.getAppContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (showTryAgain) {
                    Button tryAgainButton = (Button) getView().findViewById(R.id.tryAgainButton);
                    tryAgainButton.setVisibility(View.VISIBLE);
                }

                TextView textErrorMessage = (TextView) getView().findViewById(R.id.errorMessage);
                textErrorMessage.setVisibility(View.VISIBLE);
                textErrorMessage.setText(errorMessageId);
            }
        });
    }

    /**
     * Lanca o WS de obtencao da lista de Apps do usuario.
     */
    private void getUserApplicationListAsync(final Context context, IPogoServerConnectionListener pogoServerConnectionListener) {
        try {
            final String strJSONServiceName = "UserApplicationList";
            // The service takes no parameters, so an empty parameter string is sent.
            String strJSONParameters = "";

            PogoServletRequest pogoServletRequest = new PogoServletRequest(context, strJSONServiceName, strJSONParameters);

            PogoServerClient client = PogoServerClient.getInstance();
            // The result arrives through the listener callbacks. An exception while building or
            // sending the request is only logged and toasted, and then no callback follows.
            client.executeAsync(context, pogoServletRequest, pogoServerConnectionListener);
        } catch (Exception e) {
            Log.e("UserApplicationListDAO", "getUserApplicationListAsync: " + e);
            Toast.makeText(context, "ERROR: UserApplicationListDAO.getUserApplicationListAsync: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inicia e limpa as listas a serem controladas.
     */
    private void startAndClearListApp() {
        // An existing list instance is kept and emptied rather than replaced, so outside
        // references to this public field see the cleared contents.
        if (listappinfo == null) {
            listappinfo = new ArrayList<>();
        } else {
            listappinfo.clear();
        }

        if (listappinfo == null) {
            listasyncs = new LinkedList<>();
        } else {
            // Clearing drops the references to earlier download tasks; it does not cancel them.
            listasyncs.clear();
        }
    }


    /**
     * Entry point of an update run. It must be called on the main thread because it changes view
     * visibility directly. It hides old errors, resets the lists and asks the server for the app
     * list. All further work happens in the listener callbacks, and updateFromHome is handed
     * unchanged to the final success call.
     */
    public void startAppUpdate(AppDownloadListener appDownloadListener, final Boolean updateFromHome) {
        showInfoMessage(R.string.waiting_for_updates);
        mainAppDownloadListener = appDownloadListener;

        Button tryAgainButton = (Button) getView().findViewById(R.id.tryAgainButton);
        tryAgainButton.setVisibility(View.GONE);

        TextView textErrorMessage = (TextView) getView().findViewById(R.id.errorMessage);
        textErrorMessage.setVisibility(View.GONE);

        startAndClearListApp();

        // In this listener the pre-execute, timeout and HTTP error handlers have empty bodies, so
        // those events show nothing. The progress-dialog and app-update overrides only delegate to
        // the superclass.
        getUserApplicationListAsync(ElbeLorMain.getAppContext(), new PogoServerConnectionListener(ElbeLorMain.getAppMainActivity(), false) {
            @Override
            public void onPreExecute() {

            }

            public void showProgressDialog() {
                super.showProgressDialog();
            }

            public void showProgressDialog(boolean cancelOnTouchOutside) {
                super.showProgressDialog(cancelOnTouchOutside);
            }

            public void dismissProgressDialog() {
                super.dismissProgressDialog();
            }

            @Override
            public void onHTTPRequestTimeOut(Exception e) {
            }

            @Override
            public void onHTTPRequestError(Exception e) {

            }

            public void onPogoServletExecutedWithAppUpdate(PogoServletResponse pogoServletResponse) {
                super.onPogoServletExecutedWithAppUpdate(pogoServletResponse);
            }

            @Override
            public void onSilentSSORequired() {
                // When the server asks for silent SSO, only the token is renewed; this listener
                // does not resend the app-list request.
                ElbeLorMain.renewSSOToken();
            }

            @Override
            public void onPogoServletExecuted(PogoServletResponse pogoServletResponse) {
                super.onPogoServletExecuted(pogoServletResponse);
                    // After the superclass handling, the response is parsed into listappinfo,
                    // which startAndClearListApp has just emptied.
                    showInfoMessage(R.string.checking_for_updates);

                    Log.e("PogoCore",pogoServletResponse.getJsonString());
                    String strJSONResponse = pogoServletResponse.getJsonString();
                    try {
                        JSONObject jsonObj = new JSONObject(strJSONResponse);

                        // Expected shape is a pogoRootList array whose first element is an object
                        // holding the ApplicationInfo key. An empty root list, or a string as its
                        // first element, adds no apps and leads to the permission error below. A
                        // missing pogoRootList key throws and is caught below.
                        if (jsonObj.getJSONArray("pogoRootList").length() > 0) {
                            JSONArray pogoRootListArray = jsonObj.getJSONArray("pogoRootList");
                            if (!(pogoRootListArray.get(0) instanceof String)) {

                                JSONObject objpogoRootList = jsonObj.getJSONArray("pogoRootList").getJSONObject(0);
                                // The key holds an array when there are several apps but a bare
                                // object when there is one. The bare object is wrapped in a
                                // one-element array so the loop handles both. If the key is
                                // absent, getJSONObject throws into the catch below.
                                JSONArray jsonApplicationList = objpogoRootList.optJSONArray("br.com.pogoenterprise.appcenter.data.vo.ApplicationInfo");
                                if (jsonApplicationList == null) {
                                    jsonApplicationList = new JSONArray();
                                    jsonApplicationList.put(objpogoRootList.getJSONObject("br.com.pogoenterprise.appcenter.data.vo.ApplicationInfo"));
                                }

                                for(int u=0 ; u< jsonApplicationList.length();u++){
                                    ApplicationInfo obj = jsonToApplicationInfo(jsonApplicationList.getJSONObject(u));
                                    listappinfo.add(obj);
                                }
                            }
                        }

                        // Zero parsed apps is reported as a permission problem with a retry
                        // button. Otherwise install work starts on a background task.
                        if (listappinfo.size() <= 0) {
                            showErrorMessage(R.string.user_without_apps_permission, true);
                        } else {
                            downloadInstallOrUpdateApps(updateFromHome);
                        }

                    } catch (JSONException e) {
                        // Any JSON that does not match the expected shape is shown as a connection
                        // error.
                        showErrorMessage(R.string.no_internet_connection, true);
                    }
            }

            @Override
            public void onError(PogoServletResponse pogoServletResponse, Exception e) {
                // A server error is shown only when nothing is installed yet. With installed apps,
                // the run is reported as a success through finishApplicationUpdate.
                if (!ElbeLorMain.hasAppsInstaled()) {
                    showErrorMessage(R.string.no_internet_connection, true);
                } else {
                    finishApplicationUpdate(updateFromHome);
                }
            }
        });

    }

    /**
     * Converte um objeto Json de WS em um ApplicationInfo.
     */
    private ApplicationInfo jsonToApplicationInfo(JSONObject obj) {

        ApplicationInfo objReturn = new ApplicationInfo();
        // All fields come from ApplicationInfo.updateFromJson; nothing is checked here.
        objReturn.updateFromJson(obj);

        return objReturn;
    }

    /**
     * Faz download ou atualização dos apps  de acordo com o tipo de implementação de cada um.
     */
    private void downloadInstallOrUpdateApps(final Boolean updateFromHome) {
        // Guard for other callers. Coming from startAppUpdate, the list is already known to be
        // non-empty.
        if (listappinfo == null || listappinfo.size() <= 0) {
            showErrorMessage(R.string.no_profile_access, true);
            return;
        }

        SingletonHelper helper = new SingletonHelper();

        // Runs the installed-versus-server comparison off the main thread. The helper passed to
        // execute is read back, but only SingletonHelper's static methods are called.
        new AsyncTask<SingletonHelper, Void, Void>() {

            private List<InstalledApplicationInfo> listInstalled;
            private List<InstalledApplicationInfo> listRemove;
            private List<InstalledApplicationInfo> listInstall;

            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(SingletonHelper... singletonHelpers) {
                // Without a network the error is shown and the task stops. The listener is not
                // called, so the run ends only when the user retries.
                if (!Utils.isNetworkConnected(ElbeLorMain.getAppContext())) {
                    showErrorMessage(R.string.sem_internet, true);
                    return null;
                }

                SingletonHelper helper = singletonHelpers[0];
                listInstalled = SingletonHelper.getAllInstalledApplication(ElbeLorMain.getAppContext());

                /*
                 * Se o primeiro app marcado como DefaultHome for diferente do salvo, salva o novo
                 * DefaultHome e força o download do bundle dele.
                 */
                int defaultAppIDHome = LoginDAO.getInstance().getDefaultHomeAppID(ElbeLorMain.getAppContext());

                // Unflagged apps are skipped. A _DefaultHome app whose ID equals the stored one
                // lets the loop continue to later flagged apps. The first flagged app with a
                // different ID is stored as the new default and ends the loop. Example: stored ID
                // 5 with flagged apps 5 then 9 gives 5 matches, the loop goes on, and 9 is saved
                // and its installed entry gets version 0.
                ApplicationLoop:
                for(ApplicationInfo appinfo: listappinfo) {
                    if (!appinfo._DefaultHome) {
                        continue;
                    }

                    if (appinfo._ApplicationID != defaultAppIDHome) {
                        LoginDAO.getInstance().setDefaultHomeAppID(ElbeLorMain.getAppContext(), appinfo._ApplicationID);

                        for(InstalledApplicationInfo installedInfo : listInstalled) {
                            if (appinfo._ApplicationID != installedInfo._ApplicationID)
                                continue;

                            // Força o download do bundle do app.
                            installedInfo._ApplicationVersion = 0;
                            // Leaves both loops once the installed entry for the new default app
                            // has been marked.
                            break ApplicationLoop;
                        }
                        // Reached when the new default app is not installed yet; there is nothing
                        // to mark, so the loop ends.
                        break;
                    }
                }

                // The remove and install lists are derived from listInstalled after the
                // default-home step, so they see the zeroed version.
                listRemove = SingletonHelper.getAllInstalledApplicationForRemove(ElbeLorMain.getAppContext(),listInstalled,listappinfo);

                listInstall= SingletonHelper.getAllInstalledApplicationForInstall(ElbeLorMain.getAppContext(),listInstalled,listappinfo);

                Handler uiThreadHandler = new Handler(ElbeLorMain.getAppContext().getMainLooper());
                // Removals run one by one on this background thread and finish before any install
                // starts.
                for (InstalledApplicationInfo i : listRemove) {
                    SingletonHelper.removeAppplicationInfo(ElbeLorMain.getAppContext(),i);
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }

                if(listInstall!= null && listInstall.size() > 0) {

                    /**
                     * Adiciona todos os AppIDs da lista de Apps ao ser dar update.
                     */
                    final Set<Integer> allAppsIDs = new HashSet<>();

                    for (InstalledApplicationInfo i : listInstall) {
                        allAppsIDs.add(i._ApplicationID);
                    }

                    // Counters are reset before any install starts. savewebdb runs inline in the
                    // loop below and compares against totalDownloads + totalWebApps, so both
                    // totals must be final first. Example: 2 web apps and 3 bundles give a target
                    // of 5, and the fifth completion finishes the run.
                    totalAppsDownloaded.set(0);
                    totalWebApps = 0;
                    totalDownloads = 0;

                    boolean hybridOrPdf = false;

                    PogoDatabase db = new PogoDatabase(ElbeLorMain.getAppContext());

                    // Apps in a mode other than WEB, WEB_EXTERNAL, HYBRID or PDF are counted in
                    // neither total and are not installed by the loop below.
                    for (InstalledApplicationInfo a : listInstall) {
                        if(a._ApplicationMode == ApplicationInfo.ApplicationMode.WEB ||
                                a._ApplicationMode ==ApplicationInfo.ApplicationMode.WEB_EXTERNAL) {
                            totalWebApps++;
                        } else if(a._ApplicationMode == ApplicationInfo.ApplicationMode.HYBRID ||
                                a._ApplicationMode ==ApplicationInfo.ApplicationMode.PDF) {
                            totalDownloads++;
                        }
                    }

                    for (InstalledApplicationInfo a : listInstall) {
                        // lastOrder is called on the database for every install candidate,
                        // whatever its mode.
                        db.lastOrder(a);
                        if(a._ApplicationMode == ApplicationInfo.ApplicationMode.HYBRID ||
                                a._ApplicationMode ==ApplicationInfo.ApplicationMode.PDF) {
                            hybridOrPdf = true;

                            // Bundle downloads start asynchronously, while web apps in this loop
                            // complete immediately. The target is therefore usually reached by the
                            // last bundle callback.
                            startDownload(a, updateFromHome);

                        } else if(a._ApplicationMode == ApplicationInfo.ApplicationMode.WEB ||
                                a._ApplicationMode ==ApplicationInfo.ApplicationMode.WEB_EXTERNAL) {
                            //INSTALA O HTML5 PARA APP EXISTENTE
                            savewebdb(a, updateFromHome);
                        }
                    }

                    if(!hybridOrPdf) {
                    }
                } else {
                    // With nothing to install, success is reported at once on the main thread and
                    // the counters are left untouched.
                    Handler handler = new Handler(ElbeLorMain.getAppContext().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mainAppDownloadListener.onDownloadSucess(updateFromHome);
                        }
                    });
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute(helper);
    }

    /**
     * Web apps need no download: folder and launch page both point at _FullPath before the record
     * is saved. Called from the background task, each call counts as one completion. Example: a
     * run with only this single web app has a target of 1, and this call finishes it.
     */
    private void savewebdb(InstalledApplicationInfo a, final Boolean updateFromHome) {

        PogoDatabase db = new PogoDatabase(ElbeLorMain.getAppContext());
        a._ApplicationFolder = a._FullPath;
        a._ApplicationLaunchPage = a._FullPath;
        db.addApplication(a);

        int downloaded = totalAppsDownloaded.incrementAndGet();
        // getResources() needs the fragment to still be attached when this runs.
        showInfoMessage(downloaded + " " + getResources().getString(R.string.updates_ok));

        if ((downloaded)  >= (totalDownloads + totalWebApps)) {
            finishApplicationUpdate(updateFromHome);
        }
    }

    /**
     * Creates one download task per HYBRID or PDF app. The task is started on the main thread, as
     * AsyncTask.execute requires, and kept in listasyncs.
     */
    private void startDownload(final InstalledApplicationInfo appinfo, final Boolean updateFromHome) {
        final DownloadFileAsyncUpdate downloadTask = new DownloadFileAsyncUpdate(updateFromHome, ElbeLorMain.getAppContext(), appinfo, new AppDownloadListener() {
            @Override
            public void onDownloadSucess(Boolean updateFromHome) {
                // A finished bundle advances the shared counter and finishes the run at the
                // target. Example: with 1 web app and 2 bundles the target is 3, and the second
                // bundle success makes the counter 3 and calls finishApplicationUpdate.
                int downloaded = totalAppsDownloaded.incrementAndGet();

                if ((downloaded)  >= (totalDownloads + totalWebApps)) {
                    finishApplicationUpdate(updateFromHome);
                }

                showInfoMessage(downloaded + " " + getResources().getString(R.string.updates_ok));
            }

            @Override
            public void onDownloadError(String errorMessage, Exception exception) {
                // Errors advance the same counter but are compared with totalDownloads alone. When
                // that count is reached, a non-blank message shows unexpected_download_error;
                // otherwise download_not_possible is shown.
                if ((totalAppsDownloaded.incrementAndGet() >= totalDownloads)) {
                    if (errorMessage != null && errorMessage.trim().length() > 0) {
                        showErrorMessage(R.string.unexpected_download_error, true);
                    } else {
                        showErrorMessage(R.string.download_not_possible, true);
                    }
                }
            }
        });

        Handler uiThreadHandler = new Handler(ElbeLorMain.getAppContext().getMainLooper());
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                showInfoMessage(R.string.downloading_updates);
                // params[0] is the bundle URL. params[1] is the app ID as text, which
                // doInBackground uses as the local file name.
                downloadTask.execute(appinfo._ApplicationDownloadURL, Integer.valueOf(appinfo._ApplicationID).toString());
            }
        });

        listasyncs.add(downloadTask);
    }


    private void finishApplicationUpdate(final Boolean updateFromHome) {
        // Posts the final success to the listener on the main thread, passing updateFromHome
        // through unchanged.
        Handler handler = new Handler(ElbeLorMain.getAppContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mainAppDownloadListener.onDownloadSucess(updateFromHome);
            }
        });
    }


    /**
     * Faz atualização e descompactação dos bundles.
     */
    public class DownloadFileAsyncUpdate extends AsyncTask<String, String, String> {

        private Context context;

        private InstalledApplicationInfo appinfo;
        private AppDownloadListener downloadListener = null;
        /**
         * Path of the downloaded zip. doInBackground sets it and decompress reads it in
         * onPostExecute.
         */
        private String lastFilePath;
        /**
         * True only when the whole stream was copied and closed without an exception.
         * onPostExecute uses it to decide whether to install.
         */
        private boolean bSuccessDownload;
        private Boolean updateFromHome = false;

        public DownloadFileAsyncUpdate(Boolean updateFromHome, Context context, InstalledApplicationInfo appinfo, AppDownloadListener downloadListener) {
            this.context = context;
            this.appinfo = appinfo;
            this.downloadListener = downloadListener;
            this.updateFromHome = updateFromHome;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before each run so that a failed download never leads to an install.
            bSuccessDownload = false;
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            InputStream input = null;
            OutputStream output = null;

            try {
                if (!Utils.isNetworkConnected(context)) {
                    // The error is reported from the background thread. bSuccessDownload stays
                    // false, so onPostExecute also shows download_not_possible.
                    downloadListener.onDownloadError(context.getString(R.string.sem_internet), null);
                    return null;
                }
                URL url = new URL(aurl[0]);
                // The instrumented connection is used here only to read the content length. The
                // bytes themselves come from a second stream opened on the same URL below.
                URLConnection conexion = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conexion.connect();

                String fileName = aurl[1];

                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url));
                lastFilePath = SingletonHelper.fullPath(fileName);
                // FileOutputStream replaces any file already at this path.
                output = new FileOutputStream(lastFilePath);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The percentage is only logged. Example: 512 bytes read of a 2048-byte file
                    // publishes "25".
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                bSuccessDownload = true;

            } catch (Exception e) {
                // Any exception reports the error from this background thread and closes whatever
                // streams were opened; bSuccessDownload stays false.
                downloadListener.onDownloadError(context.getString(R.string.unexpected_download_error), e);
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
        }

        @Override
        protected void onPostExecute(String unused) {
            // Runs on the main thread: unzip, inject the Cordova files, then save the record. A
            // completed download sends exactly one success or error to the listener from here.
            if (bSuccessDownload) {
                try {
                    showInfoMessage(R.string.instaling_updates);

                    String name = decompress(appinfo);
                    // Files are injected into the unzipped folder, whose path is the directory, a
                    // slash and the name unzip returned.
                    boolean bInjectCordovaSuccessful = injectCordova(SingletonHelper.fullDirectory() + "/" + name);

                    if(bInjectCordovaSuccessful) {
                        savedb(name);
                        downloadListener.onDownloadSucess(updateFromHome);
                    } else {
                        downloadListener.onDownloadError(context.getString(R.string.cordova_inject_error), null);
                    }
                } catch (Exception e) {
                    downloadListener.onDownloadError(context.getString(R.string.cordova_unexpected_error), e);
                }
            } else {
                showErrorMessage(R.string.download_not_possible, true);
            }
        }

        /**
         * Copies every file listed in the cordova_inject assets into the unzipped app folder and
         * stops at the first failed copy. A null listing is only logged and still returns true.
         */
        private boolean injectCordova(String unzippedFolderPath) {
            AssetManager assetManager = this.context.getAssets();
            String cordovaAssetFolder = "cordova_inject";

            try
            {
                String[] cordovaFiles = assetManager.list(cordovaAssetFolder);

                if(cordovaFiles == null) {
                    Log.e("Cordova Inject", "Error reading " + cordovaAssetFolder + " folder. The folder is empty. " +
                            "This folder should contains the Cordova files to inject into App Center Apps.");
                }
                else {
                    for(int i = 0; i < cordovaFiles.length; i++) {
                        if(!copyFileFromAsset(cordovaAssetFolder, cordovaFiles[i], unzippedFolderPath)) {
                            // Returns when the first error happens injecting Cordova files.
                            return false;
                        }
                    }
                }
            }
            catch (IOException ioException)
            {
                Log.e("Cordova Inject","Unexpected error while injecting cordova files into App Center App", ioException);
                return false;
            }

            return true;
        }

        /**
         * Returns false on any IOException. The finally block closes both streams on every path.
         */
        private boolean copyFileFromAsset(String cordovaAssetFolder, String cordovaFileName, String unzippedFolderPath) {
            InputStream in = null;
            FileOutputStream out = null;

            try {
                String dstName = unzippedFolderPath + cordovaFileName;

                // Create the file and overwrites it if it already exists.
                File destFile = new File(dstName);
                // An existing file is deleted and recreated empty before the copy writes to it.
                if(destFile.exists()) {
                    destFile.delete();
                    destFile.createNewFile();
                }

                out = new FileOutputStream(destFile);
                in = context.getAssets().open(cordovaAssetFolder + "/" + cordovaFileName);
                byte[] buffer = new byte[1024];

                int read;
                // Reads until read returns -1 at end of stream; a zero-byte read writes nothing.
                while((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
            }
            catch (IOException ioException) {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (Exception ignored) {
                }

                return false;
            }
            finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (Exception ignored) {
                }
            }

            return true;
        }

        /**
         * Records the installed bundle in the local database. HYBRID apps launch index.html and
         * PDF apps launch index.pdf, located under the folder built from fullDirectory() and the
         * unzipped name.
         */
        private void savedb(String name){
            PogoDatabase db = new PogoDatabase(this.context);
            if(this.appinfo._ApplicationMode == ApplicationInfo.ApplicationMode.HYBRID ||
                    this.appinfo._ApplicationMode == ApplicationInfo.ApplicationMode.PDF ) {
                String fileExt = "index.html";
                if(this.appinfo._ApplicationMode == ApplicationInfo.ApplicationMode.PDF) {
                    fileExt = "index.pdf";
                }

                String path = SingletonHelper.fullDirectory() + "/" + name + fileExt;
                this.appinfo._FullPath = path;
                this.appinfo._ApplicationFolder = SingletonHelper.fullDirectory() + "/" + name;
                this.appinfo._ApplicationLaunchPage = fileExt;
            } else {
                // Other modes reuse _FullPath for both folder and launch page, the same way
                // savewebdb does.
                this.appinfo._ApplicationFolder = this.appinfo._FullPath;
                this.appinfo._ApplicationLaunchPage = this.appinfo._FullPath;
            }

            db.addApplication(this.appinfo);
        }

        private String decompress(ApplicationInfo appinfo) {
            // Unzips lastFilePath into fullDirectory() plus a slash. The returned string is used
            // by onPostExecute as the app's folder name.
            return new Decompress(lastFilePath,SingletonHelper.fullDirectory() + "/").unzip();
        }
    }
}
