/*
 * Hosts the main activity of a launcher for downloaded apps: on creation it checks a stored
 * version and the login state, starts the app update screen and fetches Firebase remote config.
 * Through the AppDownloadListener callback onDownloadSucess, startDefaultCordovaApp then loads the
 * default app into the main Cordova web view. Fragments found by tag in one layout are shown and
 * hidden to switch between the update screen, the main Cordova view, windows for hybrid, web and
 * PDF apps, and a web view that renews the SSO token. Static fields hold the application context,
 * this activity, the last GPS position and pending push-notification data, so static helpers such
 * as logOff, showLogin and getAppContext need onCreate to have run first. The activity also serves
 * as the CordovaInterface for plugins, routing activity results and permission results back to
 * them.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import elbelor.pogoenterprise.com.br.elbelor.gps.GPSManagerService;
import elbelor.pogoenterprise.com.br.elbelor.pusnotification.AppCenterFirebaseMessagingService;
import elbelor.pogoenterprise.com.br.elbelor.utils.HttpGetAsync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.phonegap.plugins.barcodescanner.BarcodeScanner;
import com.phonegap.plugins.barcodescanner.zbar.BarcodeScannerZBar;
import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.ui.ChangePasswordActivity;
import com.lannezo.droid.core.ui.ICoreActivity;
import com.lannezo.droid.core.ui.LoginActivity;
import com.lannezo.droid.core.utils.ISSOWebAppInterfaceListener;
import com.lannezo.droid.core.utils.PermissionManager;
import com.lannezo.droid.core.utils.SSOWebAppInterface;
import com.lannezo.droid.core.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.camera.CameraLauncher;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * One instance plays four roles at once: the activity passed to LoginDAO and the login screens,
 * the CordovaInterface used by plugins, the download listener handed to the update fragment, and
 * an observer of the whole process lifecycle.
 */
public class ElbeLorMain extends AppCompatActivity implements ICoreActivity, CordovaInterface, AppDownloadListener, LifecycleObserver {
    /**
     * Read only by showLogin, which adds it to the login intent only when it is neither null nor
     * empty.
     */
    protected static String appVersion;

    /**
     * Both statics are set in onCreate; getAppContext and getAppMainActivity throw until then, and
     * logOff and hasAppsInstaled read them directly.
     */
    private static Context appContext;
    private static Activity appMainAcitivy;
    /**
     * Passed unchanged as the login_title extra each time showLogin opens LoginActivity.
     */
    protected static String login_title;

    /**
     * Start at 0.0 and change only when broadcastReceiver gets a position broadcast, so callers of
     * the getters see 0.0 until the first fix arrives.
     */
    private static Double lastLatitude = 0.0;
    private static Double lastLongitude = 0.0;
    private static Double accuracy = 0.0;

    /**
     * Registered on ProcessLifecycleOwner, so it fires when the whole app process comes to the
     * foreground rather than on each activity start; the work is posted to the UI thread because
     * the WebView may only be touched there.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnteredForeground() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                ChromeSSOSilentRenewWebViewFragment chromeSSOSilentRenewWebViewFragment =
                        (ChromeSSOSilentRenewWebViewFragment) fragmentManager.findFragmentByTag("chromeSSOSilentRenewWebViewFragment");
                // The fragment is looked up by tag each time and skipped when absent, so a
                // foreground event before the layout has created it does nothing.
                if(chromeSSOSilentRenewWebViewFragment != null) {
                    // Runs the renewToken() function of the page that startDefaultCordovaApp
                    // loaded into the silent-renew web view; results come back through the
                    // SSOWebAppInterface callbacks.
                    chromeSSOSilentRenewWebViewFragment.getCurrentWebView().loadUrl("javascript:renewToken();");
                }
            }
        });
    }

    /**
     * Registered alongside onEnteredForeground but does nothing when the process goes to the
     * background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnteredBackground() {
    }

    /**
     * Called at the end of a full (not file-only) startDefaultCordovaApp; it does nothing here,
     * and being protected it can be overridden by a subclass.
     */
    protected void validateLoginExpiration() {
    }

    /**
     * Registered in onCreate only when enableGPSOnStartup is true, for the action
     * GPSManagerService.str_receiver; the sender must put the position as string extras under the
     * keys "latutide" and "longitude" exactly as spelled here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Double.valueOf throws NumberFormatException for non-numeric text and
            // NullPointerException when an extra is missing, so a broadcast without both keys ends
            // in an exception inside onReceive.
            lastLatitude = Double.valueOf(intent.getStringExtra("latutide"));
            lastLongitude = Double.valueOf(intent.getStringExtra("longitude"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Life Cycle Stop/Start monitoring:
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        setContentView(R.layout.activity_app_center_standalone_main);

        // These two assignments must come before any getAppContext call below, since the getter
        // throws while appContext is null.
        appContext = getApplicationContext();
        appMainAcitivy = this;

        // When the resource flag is set, WebView traffic is forced to go direct before any page is
        // loaded further down.
        Boolean forceDirectProxy = getAppContext().getResources().getBoolean(R.bool.forceDirectProxy);
        if (forceDirectProxy) {
            setProxy();
        }

        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // onDestroy tests this same resource flag to decide whether to unregister, so registration
        // and unregistration stay paired.
        Boolean enableGPSOnStartup = getAppContext().getResources().getBoolean(R.bool.enableGPSOnStartup);
        if (enableGPSOnStartup)
            registerReceiver(broadcastReceiver, new IntentFilter(GPSManagerService.str_receiver));

        Boolean supportLandscape = getAppContext().getResources().getBoolean(R.bool.supportLandscape);
        // Without landscape support the activity is locked to portrait for its whole life;
        // setScreenOrientation can still change it later.
        if (!supportLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Boolean cleanAppOnStart = false;
        Boolean is2Auth = LoginDAO.getInstance().is2ndAuth(this);
        if (cleanAppOnStart && !is2Auth)
            LoginDAO.getInstance().clearLoginToken(this, false);

        // checkUpdateFromLegecyAppCenter returns true after it has wiped the app records and
        // called logOff, which already opens LoginActivity and finishes this activity, so the
        // login check and update are skipped in that case.
        if (!checkUpdateFromLegecyAppCenter()) {
            // checkLogin itself starts the change-password or login screen when it returns false;
            // only a logged-in user reaches the update flow.
            Boolean loggedIn = checkLogin(this);
            if (loggedIn) {
                //Download updates but do not relaunch default html on startup

                CheckAppsUpdates(false);
            } else {
                if (loggedIn && hasAppsInstaled()) {
                    startDefaultCordovaApp(false);
                }
            }
        }

        //1- Get the Remote Config instance
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        //2- Limit the fetches of remote config values
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) //Once per hour
                .build();
        // Settings are applied asynchronously and the fetch below does not wait for them, so the
        // hourly limit may not apply to this first fetch.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // Until this listener runs the flag stays false, so
                            // isFirebaseRemoteConfigLoaded reports false for the whole time the
                            // fetch is in flight as well as after a failure.
                            firebaseRemoteConfigLoaded = true;
                            Log.d("Firebase remote config", "Config params updated");
                        } else {
                            firebaseRemoteConfigLoaded = false;
                            Log.e("Firebase remote config", "Error fetching remove configs");
                        }
                    }
                });


        //load push notification object data if exists
        if(getIntent() != null) {
            // The extras are copied into static fields and used later by startDefaultCordovaApp,
            // which clears them once handled; each key is read only if present, so absent keys
            // leave earlier values untouched.
            Bundle data = getIntent().getExtras();
            if(data != null && data.containsKey("actiontype")){
                pushNotificationActionType = data.getString("actiontype");
            }
            if(data != null && data.containsKey("actionparam")){
                pushNotificationActionParam = data.getString("actionparam");
            }
            if(data != null && data.containsKey("onclick")){
                pushNotificationOnClick = data.getString("onclick");
            }
            if(data != null && data.containsKey("contract")){
                pushNotificationContract = data.getString("contract");
            }
        }
    }

    /**
     * Only when the installed WebView supports PROXY_OVERRIDE; otherwise nothing is changed and
     * the system proxy settings still apply.
     */
    private void setProxy() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // A config with only a direct rule and no proxy server makes WebView connections
            // bypass any system proxy.
            ProxyConfig proxyConfig = new ProxyConfig.Builder()
                    .addDirect()
                    .build();
            // The executor ignores the runnable it is given, so the completion listener passed
            // with it is never run and nothing waits for the override to take effect.
            ProxyController.getInstance().setProxyOverride(proxyConfig, new Executor() {
                @Override
                public void execute(Runnable executor) {

                }
            }, new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Compares the stored app-center version with 4600: for a stored 4500 it removes each
     * installed app record, stores BuildConfig.VERSION_CODE and logs off, returning true; for a
     * stored 4600 or more it changes nothing and returns false.
     */
    private  Boolean checkUpdateFromLegecyAppCenter(){
        int appCenterLastVerision = LoginDAO.getInstance().getAppCenterLastVersion(this);

        if (appCenterLastVerision < 4600) {
            // The list is taken once before the loop, so removing records inside the loop does not
            // alter the list being iterated.
            List<InstalledApplicationInfo> apps = SingletonHelper.getAllInstalledApplication(getAppContext());

            for(InstalledApplicationInfo app: apps) {
                SingletonHelper.removeAppplicationInfo(getAppContext(), app);
            }

            // Storing the current build version means the next start passes the check, as long as
            // VERSION_CODE is at least 4600; a lower build version would repeat the wipe and
            // logoff on every start.
            LoginDAO.getInstance().setAppCenterLastVersion(this, BuildConfig.VERSION_CODE);
            logOff(this);

            return true;
        }
        return false;
    }

    /**
     * A null or empty value logs the event with a null parameter bundle; any other value is sent
     * as the single parameter "additional_info". Relies on mFirebaseAnalytics having been set in
     * onCreate.
     */
    public void logFirebaseEvent(String eventKey, String eventValue) {
        Bundle params = null;
        if (eventValue != null && !eventValue.isEmpty()) {
            params = new Bundle();
            params.putString("additional_info", eventValue);
        }
        mFirebaseAnalytics.logEvent(eventKey, params);
    }

    /**
     * Same as the two-argument form with no additional info, so the event carries no parameters.
     */
    public void logFirebaseEvent(String eventKey) {
        logFirebaseEvent(eventKey, null);
    }
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Handles an unauthorized response by logging off, which clears the stored token and reopens
     * the login screen.
     */
    public void TreatUnauthorized(){
        logOff(this);
    }

    private FirebaseRemoteConfig mFirebaseRemoteConfig = null;
    /**
     * Set only by the fetchAndActivate listener in onCreate: true after a successful fetch, false
     * before completion or after a failure.
     */
    private Boolean firebaseRemoteConfigLoaded = false;

    public Boolean isFirebaseRemoteConfigLoaded(){
        return firebaseRemoteConfigLoaded;
    }
    /**
     * Callers can check isFirebaseRemoteConfigLoaded first, since the fetch started in onCreate
     * may not have finished when this is called.
     */
    public FirebaseRemoteConfigValue getFireBaseRemoteConfigValue(String key){
        return mFirebaseRemoteConfig.getValue(key);
    }
    public Map<String, FirebaseRemoteConfigValue> getAllFireBaseRemoteConfigValues(){
        return mFirebaseRemoteConfig.getAll();
    }

    /**
     * Hides every app window, the main Cordova view and the silent-renew view, shows the update
     * fragment and starts the update with this activity as listener, so the flow continues in
     * onDownloadSucess or onDownloadError.
     */
    public void CheckAppsUpdates(Boolean showUpdateMessage) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        CordovaAppWindowWebViewFragment cordovaAppWindowWebViewFragment = (CordovaAppWindowWebViewFragment) fragmentManager.findFragmentByTag("cordovaAppWindowWebViewFragment");
        CordovaWebViewFragment cordovaWebViewFragment = (CordovaWebViewFragment) fragmentManager.findFragmentByTag("cordovaWebViewFragment");
        ChromeAppWindowWebViewFragment chromeAppWindowWebViewFragment = (ChromeAppWindowWebViewFragment) fragmentManager.findFragmentByTag("chromeAppWindowWebViewFragment");
        PdfAppWindowViewFragment pdfAppWindowViewFragment = (PdfAppWindowViewFragment) fragmentManager.findFragmentByTag("pdfAppWindowViewFragment");
        AppUpdateFragment appUpdateFragment = (AppUpdateFragment) fragmentManager.findFragmentByTag("appUpdateFragment");
        ChromeSSOSilentRenewWebViewFragment chromeSSOSilentRenewWebViewFragment = (ChromeSSOSilentRenewWebViewFragment) fragmentManager.findFragmentByTag("chromeSSOSilentRenewWebViewFragment");

        // hideFragment swallows the exception from a fragment that is missing by tag, but
        // appUpdateFragment must exist because startAppUpdate is called on it directly.
        hideFragment(pdfAppWindowViewFragment);
        hideFragment(chromeAppWindowWebViewFragment);
        hideFragment(cordovaAppWindowWebViewFragment);
        hideFragment(cordovaWebViewFragment);
        hideFragment(chromeSSOSilentRenewWebViewFragment);
        showFragment(appUpdateFragment);

        appUpdateFragment.startAppUpdate(this, showUpdateMessage);
    }

    /**
     * Reads all installed app records on each call and acts on the first whose ID matches,
     * according to its mode. Returns false when no record matches or when an external package
     * launch fails with no fallback URL, and true otherwise, including when a PDF file is missing.
     */
    public boolean openAppByID(int id, String pathAddon) {
        PogoDatabase db = new PogoDatabase(this);
        for (InstalledApplicationInfo installed : db.getAllInstalledApplicationInfo()) {
            if (installed._ApplicationID == id) {
                if (installed._ApplicationMode == ApplicationInfo.ApplicationMode.HYBRID) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    CordovaAppWindowWebViewFragment cordovaAppWindowWebViewFragment = (CordovaAppWindowWebViewFragment) fragmentManager.findFragmentByTag("cordovaAppWindowWebViewFragment");

                    // The window is shown before loading so the slide-in animation runs while the
                    // page loads.
                    showFragment(cordovaAppWindowWebViewFragment, true);

                    cordovaAppWindowWebViewFragment.webviewCordova.loadUrl("file://" + installed._FullPath + ((pathAddon != null && !pathAddon.isEmpty() && !pathAddon.equals("null")) ? (pathAddon) : ("")));
                    // The app name is resolved with this activity as context each time the window
                    // opens.
                    cordovaAppWindowWebViewFragment.setWindowTitle(installed.getApplicationName(this));

                } else if (installed._ApplicationMode == ApplicationInfo.ApplicationMode.WEB) {

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ChromeAppWindowWebViewFragment chromeAppWindowWebViewFragment = (ChromeAppWindowWebViewFragment) fragmentManager.findFragmentByTag("chromeAppWindowWebViewFragment");

                    showFragment(chromeAppWindowWebViewFragment, true);

                    // WEB apps are not stored locally: their download URL is loaded directly in
                    // the in-app browser fragment.
                    chromeAppWindowWebViewFragment.loadURL(installed._ApplicationDownloadURL);
                    chromeAppWindowWebViewFragment.setWindowTitle(installed.getApplicationName(this));


                } else if (installed._ApplicationMode == ApplicationInfo.ApplicationMode.WEB_EXTERNAL) {
                    // A URL not starting with "app@" is opened in whichever app handles
                    // ACTION_VIEW. A null URL fails this test and reaches the else branch, where
                    // split throws and the outer catch returns false.
                    if (installed._ApplicationDownloadURL != null && installed._ApplicationDownloadURL.startsWith("app@") == false) {

                        try {
                            Uri uri = Uri.parse(installed._ApplicationDownloadURL);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    } else {

                        try {
                            String url = null;
                            String[] splittedAddress = installed._ApplicationDownloadURL.split("@");
                            String packageName = splittedAddress[1];
                            PackageManager manager = getPackageManager();
                            try {
                                // Any exception from looking up or starting the package, including
                                // a package that is not installed, falls through to the web
                                // fallback below.
                                Intent i = manager.getLaunchIntentForPackage(packageName);
                                startActivity(i);
                            } catch (Exception err) {
                                //If failed chrome intent, open a web link
                                if (splittedAddress.length > 2) {
                                    url = splittedAddress[2];

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);
                                } else {
                                    // Without a third segment there is nowhere to fall back to, so
                                    // the failure is reported to the caller as false.
                                    return false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }


                    }
                } else if (installed._ApplicationMode == ApplicationInfo.ApplicationMode.PDF) {
                    // For PDF apps _FullPath is the downloaded file; if that file is missing
                    // nothing is opened, yet the method still returns true.
                    String file_url = installed._FullPath;
                    File currentPdf = new File(file_url);
                    if (currentPdf.exists()) {
                        // The callExternalPDF resource chooses between an external viewer app and
                        // the in-app PdfAppWindowViewFragment.
                        if (getResources().getBoolean(R.bool.callExternalPDF) == true) {
                            // FileProvider uses the package name as authority, so a provider with
                            // that authority covering this file's directory must be declared,
                            // otherwise getUriForFile throws IllegalArgumentException.
                            Uri pdfPath = FileProvider.getUriForFile(this, getPackageName(), currentPdf);

                            // This intent is only used to ask which activities handle PDFs, so
                            // each of them can be granted read access to the content URI before
                            // the real intent is sent.
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(currentPdf));
                            pdfIntent.setType("application/pdf");

                            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(pdfIntent, 0);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, pdfPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            // The intent actually started carries the content URI with the PDF
                            // type, not the file URI used for the query above.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(pdfPath, "application/pdf");
                            startActivity(intent);
                        } else {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            PdfAppWindowViewFragment pdfAppWindowViewFragment = (PdfAppWindowViewFragment) fragmentManager.findFragmentByTag("pdfAppWindowViewFragment");
                            // The file is loaded before the fragment is shown, so it appears with
                            // its content rather than empty.
                            pdfAppWindowViewFragment.loadPDF(currentPdf);

                            showFragment(pdfAppWindowViewFragment);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the needed permissions, starts GPS and push registration and loads the default app
     * in the main cordova web view.
     */
    private void startDefaultCordovaApp(Boolean justUpdatingFiles) {
        //Ask for the minimal permissions if not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Minimal permissions are requested only on Android 13 and newer; the answer arrives
            // in onRequestPermissionsResult under MINIMAL_REQUEST_PERMISSION, which only shows a
            // dialog on denial.
            PermissionManager manager = new PermissionManager();
            if (!manager.hasMinimalPermissions(this)) {
                List<String> permissions = manager.getMinimalPermissions();
                try {
                    ActivityCompat.requestPermissions(this,
                            permissions.toArray(new String[permissions.size()]), PermissionManager.MINIMAL_REQUEST_PERMISSION);
                } catch (Exception ex) {
                    //Not critical!
                    Log.e("GPS", ex.getMessage());
                }
            }
        }

        // When justUpdatingFiles is true the GPS, push registration, web view initialisation and
        // push-notification handling are all skipped; only the default app is reloaded and the web
        // view clients are wired again.
        if (justUpdatingFiles == false) {
            Boolean enableGPSOnStartup = getAppContext().getResources().getBoolean(R.bool.enableGPSOnStartup);
            if (enableGPSOnStartup) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionManager manager = new PermissionManager();
                    // Without GPS permission the service is not started here: it starts in the
                    // GPS_REQUEST_PERMISSION branch of onRequestPermissionsResult once the user
                    // grants it.
                    if (!manager.hasGpsPermissions(this)) {
                        List<String> permissions = manager.getGpsPermissions();
                        try {
                            ActivityCompat.requestPermissions(this,
                                    permissions.toArray(new String[permissions.size()]), PermissionManager.GPS_REQUEST_PERMISSION);
                        } catch (Exception ex) {
                            //Not critical!
                            Log.e("GPS", ex.getMessage());
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), GPSManagerService.class);
                        // From Android O a background start must go through
                        // startForegroundService, after which the service must promote itself to
                        // the foreground within the system's time limit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            startForegroundService(intent);
                        else
                            startService(intent);
                    }
                } else {
                    //Start Service
                    Intent intent = new Intent(getApplicationContext(), GPSManagerService.class);
                    // Before Android M there are no runtime permissions, so the service is started
                    // straight away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(intent);
                    else
                        startService(intent);
                }
            }



            // The same token request runs again in onResume, so the backend receives the token at
            // each resume as well as here.
            if (SingletonHelper.isPushNotificationEnabled(getApplicationContext())) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {

                                // Only handle completed tasks
                                if (task.isComplete()) {

                                    // A failed token request is only logged; registration is
                                    // retried at the next onResume or full start.
                                    if (task.isSuccessful() == false) {
                                        Log.w("FIREBASE", "getInstanceId failed", task.getException());
                                        return;
                                    }


                                    // Get new Instance ID token
                                    String token = task.getResult();

                                    Log.i("FIREBASE", "Firebase push token received");
                                    // The token is sent to the backend before it is stored
                                    // locally.
                                    AppCenterFirebaseMessagingService.sendRegistrationIdToBackend(getApplicationContext(), token);
                                    AppCenterFirebaseMessagingService.storeRegistrationId(getApplicationContext(), token);
                                }
                            }
                        });
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        AppUpdateFragment appUpdateFragment = (AppUpdateFragment) fragmentManager.findFragmentByTag("appUpdateFragment");

        CordovaWebViewFragment cordovaWebViewFragment = (CordovaWebViewFragment) fragmentManager.findFragmentByTag("cordovaWebViewFragment");

        // Both Cordova views are initialised only on a full start; an update-only run reuses the
        // existing ones and only reloads content.
        if (justUpdatingFiles == false) {
            cordovaWebViewFragment.initCordovaWebView();
        }

        CordovaAppWindowWebViewFragment cordovaAppWindowWebViewFragment = (CordovaAppWindowWebViewFragment) fragmentManager.findFragmentByTag("cordovaAppWindowWebViewFragment");
        if (justUpdatingFiles == false) {
            cordovaAppWindowWebViewFragment.initCordovaWebView();
        }

        // Final so the anonymous web view client below can capture it.
        final CordovaWebView webviewCordova = cordovaWebViewFragment.webviewCordova;

        // The update fragment stays visible with a loading message until the page-finished
        // callback below swaps it for the main view.
        appUpdateFragment.showInfoMessage(R.string.loading_app);

        PogoDatabase db = new PogoDatabase(this);
        // The default app is found by a linear scan of installed records; if none matches, the
        // error stays on the update screen and the method returns before the SSO setup and the
        // pending push actions.
        int defaultAppID = getDefaultAppID();
        InstalledApplicationInfo defaultApp = null;
        for (InstalledApplicationInfo i : db.getAllInstalledApplicationInfo()) {
            if (i._ApplicationID == defaultAppID) {
                defaultApp = i;
                break;
            }
        }
        if (defaultApp != null) {
            String url = "file://" + defaultApp._FullPath;
            webviewCordova.loadUrl(url);
        } else {
            appUpdateFragment.showInfoMessage("ERROR: Default AppID Not Found: " + defaultAppID);
            return;
        }


        // The replacement client extends Cordova's SystemWebViewClient so Cordova's own handling
        // still runs; the cast fails if the engine is not the system engine, and that error is
        // only logged.
        try {
            ((WebView) webviewCordova.getView()).setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) webviewCordova.getEngine()) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // This runs after every page finish in the main view, not just the first, so
                    // each navigation re-shows the main view and hides the update fragment again.
                    super.onPageFinished(view, url);

                    showFragment(cordovaWebViewFragment);

                    hideFragment(appUpdateFragment);
                }
            });
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }

        /*SSO Silent Renewal*/
        final ChromeSSOSilentRenewWebViewFragment chromeSSOSilentRenewWebViewFragment =
                (ChromeSSOSilentRenewWebViewFragment) fragmentManager.findFragmentByTag("chromeSSOSilentRenewWebViewFragment");
        // The silent-renew page is reloaded on every call, including update-only runs.
        chromeSSOSilentRenewWebViewFragment.loadURL(getResources().getString(R.string.pogo_core_sso_silentrenew_url));

        // The interface is exposed to page JavaScript under the name "Android"; only the
        // silent-renew success callback acts, the login and error callbacks do nothing.
        chromeSSOSilentRenewWebViewFragment.getCurrentWebView().addJavascriptInterface(new SSOWebAppInterface(this, new ISSOWebAppInterfaceListener() {
            @Override
            public void onLoginSuccess(String strjson) {
            }

            @Override
            public void onLoginError(String strError) {

            }

            @Override
            public void onSilentRenewError(String strError) {

            }

            @Override
            public void onSilentRenewSuccess(String strjson) {
                // WebView calls JavaScript interface methods on a background thread, so the result
                // is posted to the UI thread before any web view is touched. An empty or null
                // result is ignored.
                if (strjson != null && strjson.length() > 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            CordovaAppWindowWebViewFragment currentCordovafragment = (CordovaAppWindowWebViewFragment) fragmentManager.findFragmentByTag("cordovaAppWindowWebViewFragment");
                            if (currentCordovafragment != null) {
                                // The JSON text is placed between single quotes in the event's
                                // detail, so the hybrid app window receives it as a string in an
                                // 'appcenterapprenewaccesstoken' event; the main Cordova view does
                                // not receive it.
                                currentCordovafragment.webviewCordova.loadUrl("javascript:document.dispatchEvent(new CustomEvent('appcenterapprenewaccesstoken', { 'detail': '" + strjson + "' }));");
                            }
                        }
                    });
                }
            }
        }), "Android");

        //Open push notification direct on URL
        if (justUpdatingFiles == false) {
            // The onclick URL is requested once in the background and then cleared, so later full
            // starts do not repeat it.
            if(pushNotificationOnClick != null){
                try {
                    new HttpGetAsync().execute(pushNotificationOnClick);
                } catch (Exception e){
                    e.printStackTrace();
                }
                pushNotificationOnClick = null;
            }

            if(pushNotificationActionType != null && pushNotificationActionParam != null){
                try {
                    // The action type is compared upper-cased with Locale.ROOT, so "app" and "App"
                    // both match "APP" regardless of device language.
                    if(pushNotificationActionType.toUpperCase(Locale.ROOT).equals("APP")){

                        int appID = Integer.parseInt(pushNotificationActionParam);

                        if(pushNotificationContract != null && pushNotificationContract.length() > 0) {
                            String js_path_mainclass = "file://" + defaultApp._FullPath + "#/home/" + pushNotificationContract + "/" + appID;
                            webviewCordova.loadUrl(js_path_mainclass);
                        }
                        else
                            openAppByID(appID, null);

                    }
                    else if(pushNotificationActionType.toUpperCase(Locale.ROOT).equals("URL")) {
                       //Open the URL in the browser
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pushNotificationActionParam))); // calls the default browser with the url
                    }
                    // The fields are cleared only when no exception occurred: a non-numeric param
                    // makes parseInt throw first, so the values stay set and are tried again at
                    // the next full start.
                    pushNotificationActionType = null;
                    pushNotificationActionParam = null;
                    pushNotificationContract = null;
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            validateLoginExpiration();
        }
    }


    /**
     * Each branch checks the permissions again through PermissionManager instead of reading
     * grantResults; the plugin branches resume the currentInstance of that plugin, which must have
     * been set by the plugin that made the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager manager = new PermissionManager();


        if (requestCode == PermissionManager.CAMERA_LAUNCHER_REQUEST_PERMISSION) {

            if (!manager.hasCameraLauncherPermission(this.getApplicationContext())) {
                String permission_fail = getString(R.string.phone_permission_not_granted_message);
                // On denial the camera plugin is given the localised not-granted message; on grant
                // it continues the action that was waiting for permission.
                CameraLauncher.currentInstance.resumeAfterNoPermission(permission_fail);
            } else {
                CameraLauncher.currentInstance.resumeAfterPermission();
            }
        }


        if (requestCode == PermissionManager.QRCODE_CAMERA_REQUEST_PERMISSION) {

            if (!manager.hasQrCodeCameraPermissions(this.getApplicationContext())) {
                String permission_fail = getString(R.string.phone_permission_not_granted_message);
                BarcodeScanner.currentInstance.resumeAfterNoPermission(permission_fail);
            } else {
                // Once permission is granted the pending scan is started again directly.
                BarcodeScanner.currentInstance.scan();
            }
        }


        if (requestCode == PermissionManager.QRCODEZBAR_CAMERA_REQUEST_PERMISSION) {

            if (!manager.hasQrCodeZbarCameraPermissions(this.getApplicationContext())) {
                String permission_fail = getString(R.string.phone_permission_not_granted_message);
                BarcodeScannerZBar.currentInstance.resumeAfterNoPermission(permission_fail);
            } else {
                BarcodeScannerZBar.currentInstance.scan();
            }
        }

        if (requestCode == PermissionManager.GPS_REQUEST_PERMISSION) {

            // Denial only shows a dialog and the GPS service stays stopped; a grant starts the
            // service the same way startDefaultCordovaApp does.
            if (!manager.hasGpsPermissions(this.getApplicationContext())) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.phone_permission_not_granted_title)
                        .setMessage(R.string.phone_permission_not_granted_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                Intent intent = new Intent(getApplicationContext(), GPSManagerService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intent);
                else
                    startService(intent);
            }
        }


        if (requestCode == PermissionManager.MINIMAL_REQUEST_PERMISSION) {
            // Nothing happens on a grant here; denial only informs the user.
            if (!manager.hasMinimalPermissions(this.getApplicationContext())) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.phone_permission_not_granted_title)
                        .setMessage(R.string.phone_permission_not_granted_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    /**
     * Closes the window matching the running app's mode: hybrid and web windows slide out, and
     * hybrid also restores the header hidden by setFullScreen. PDF hides without animation, and
     * WEB_EXTERNAL needs nothing since it ran in another app.
     */
    public void closeCurrentRunningApp(ApplicationInfo.ApplicationMode applicationMode) {

        if (applicationMode == ApplicationInfo.ApplicationMode.HYBRID) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            CordovaAppWindowWebViewFragment cordovaAppWindowWebViewFragment = (CordovaAppWindowWebViewFragment) fragmentManager.findFragmentByTag("cordovaAppWindowWebViewFragment");
            hideFragment(cordovaAppWindowWebViewFragment, true);
            setFullScreen(false);

        } else if (applicationMode == ApplicationInfo.ApplicationMode.WEB) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ChromeAppWindowWebViewFragment chromeAppWindowWebViewFragment = (ChromeAppWindowWebViewFragment) fragmentManager.findFragmentByTag("chromeAppWindowWebViewFragment");
            hideFragment(chromeAppWindowWebViewFragment, true);

        } else if (applicationMode == ApplicationInfo.ApplicationMode.PDF) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            PdfAppWindowViewFragment pdfAppWindowViewFragment = (PdfAppWindowViewFragment) fragmentManager.findFragmentByTag("pdfAppWindowViewFragment");
            hideFragment(pdfAppWindowViewFragment);
        }
    }

    private void hideFragment(Fragment fragment) {
        hideFragment(fragment, false);
    }

    /**
     * commit throws IllegalStateException after the activity state is saved, and hide throws for a
     * null fragment; both are swallowed, so the fragment simply stays as it was.
     */
    private void hideFragment(Fragment fragment, Boolean animation) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animation)
                transaction.setCustomAnimations(R.anim.slide_out_down, 0);

            transaction.hide(fragment);
            transaction.commit();
        } catch (Exception e) {
            //Ignore transactions not allowed in the current lifecycle state

        }
    }

    private void showFragment(Fragment fragment) {
        showFragment(fragment, false);
    }

    /**
     * Same error handling as hideFragment: a null fragment or a late commit is ignored and the
     * fragment stays hidden.
     */
    private void showFragment(Fragment fragment, boolean animation) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (animation)
                transaction.setCustomAnimations(R.anim.slide_in_up, 0);

            transaction.show(fragment);
            transaction.commit();
        } catch (Exception e) {
            //Ignore transactions not allowed in the current lifecycle state

        }
    }

    /**
     * Static, so values read from one launch intent survive until a later startDefaultCordovaApp
     * in the same process uses and clears them.
     */
    private static String pushNotificationActionType;
    private static String pushNotificationActionParam;
    private static String pushNotificationOnClick;
    private static String pushNotificationContract;


    /**
     * The web view cleanup is posted to the UI thread of the stored main activity and runs later,
     * while the token is cleared and the login screen opened at once on the calling thread. The
     * silent-renew fragment must exist by then, since it is not checked for null.
     */
    public static void logOff(Activity activity) {
        ElbeLorMain.appMainAcitivy.runOnUiThread(new Runnable() {
            public void run() {
                FragmentManager fragmentManager = ((ElbeLorMain) appMainAcitivy).getSupportFragmentManager();
                ChromeSSOSilentRenewWebViewFragment chromeSSOSilentRenewWebViewFragment =
                        (ChromeSSOSilentRenewWebViewFragment) fragmentManager.findFragmentByTag("chromeSSOSilentRenewWebViewFragment");
                WebView webview = chromeSSOSilentRenewWebViewFragment.getCurrentWebView();
                webview.clearCache(true);
                webview.clearHistory();
                webview.clearFormData();

                CookieManager.getInstance().removeAllCookie();
            }
        });

        LoginDAO.getInstance().clearLoginToken(ElbeLorMain.appContext, false); //just delete token on logoff.
        showLogin(activity);
    }

    /**
     * Clears the token and reopens login from the main activity like logOff, but keeps the web
     * view cache, history and cookies.
     */
    public static void renewSSOToken() {
        LoginDAO.getInstance().clearLoginToken(ElbeLorMain.appContext, false); //just delete token on logoff.
        showLogin(ElbeLorMain.getAppMainActivity());
    }


    /**
     * Uses the activity's own class as the screen to return to after login.
     */
    public static void showLogin(Activity activity) {
        showLogin(activity, activity.getClass().getName());
    }

    public static void showLogin(Activity activity, String goToClassAfterSucess) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // LoginActivity receives the class to open after a successful login; a null or empty
        // target falls back to the calling activity's class.
        intent.putExtra("class_name", Utils.stringIsNullOrEmpty(goToClassAfterSucess) ? activity.getClass().getName() : goToClassAfterSucess);
        intent.putExtra("login_title", login_title);

        if (appVersion != null && !"".equals(appVersion))
            intent.putExtra("appVersion", appVersion);

        activity.startActivity(intent);
        // The caller is finished so going back from the login screen does not return to it.
        activity.finish();
    }

    /**
     * The must-change-password flag is tested first, so even a logged-in user with that flag set
     * is sent to change the password; true is returned only when neither screen had to be shown.
     */
    public static boolean checkLogin(Activity activity) {

        if (LoginDAO.getInstance().mustChangePassword(activity)) {
            showChangePassword(activity);
            return false;
        } else if (!LoginDAO.getInstance().isLoggedIn(activity)) {
            showLogin(activity);
            return false;
        } else {
            return true;
        }

    }

    /**
     * Sets the flag first, so later checkLogin calls keep sending the user to change the password
     * until the flag is cleared.
     */
    public static void changePassword(Activity activity, String goToClassAfterSucess) {
        LoginDAO.getInstance().setMustChangePassword(activity, true);
        showChangePassword(activity, goToClassAfterSucess);
    }

    public static void showChangePassword(Activity activity) {
        showChangePassword(activity, null);
    }

    public static void showChangePassword(Activity activity, String goToClassAfterSucess) {
        Intent intent = new Intent(activity, ChangePasswordActivity.class);

        // A target passed in, even an empty one, means the caller is finished after the screen
        // opens; with null, as from checkLogin, the caller stays open.
        boolean chamouLogin = goToClassAfterSucess != null;

        // For a null or empty target the return class comes from the class_name extra of the
        // caller's own intent, and failing that from the caller's class.
        if (Utils.stringIsNullOrEmpty(goToClassAfterSucess))
            goToClassAfterSucess = activity.getIntent().getStringExtra("class_name");
        intent.putExtra("class_name", Utils.stringIsNullOrEmpty(goToClassAfterSucess) ? activity.getClass().getName() : goToClassAfterSucess);
        activity.startActivity(intent);

        if (chamouLogin)
            activity.finish();
    }

    /**
     * Request code that onActivityResult treats as the web view file chooser; a plugin using 78 as
     * its request code would never get its result.
     */
    public static final int WEBVIEW_FILE_UPLOAD_DIALOG = 78;
    /**
     * Used as the chosen file when the chooser returns OK with no data, the case where a photo was
     * taken instead of a file picked.
     */
    public String mCameraPhotoPath;

    /**
     * mUploadMessages serves the multi-URI chooser from Lollipop on and mUploadMessage the
     * single-URI one before it; each is cleared after use.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessages;


    protected void loadCordovaState(Bundle savedInstanceState) {
        Log.d("debug", "loadCordovaState called");
        FragmentManager fragmentManager = getSupportFragmentManager();
        CordovaWebViewFragment cordovaWebViewFragment = (CordovaWebViewFragment) fragmentManager.findFragmentByTag("cordovaWebViewFragment");

        // Delegates to the main Cordova fragment, which must exist under its tag.
        cordovaWebViewFragment.loadCordovaWebViewState(savedInstanceState);
    }

    protected void saveCordovaState(Bundle outState) {
        Log.d("debug", "saveCordovaState called");
        FragmentManager fragmentManager = getSupportFragmentManager();
        CordovaWebViewFragment cordovaWebViewFragment = (CordovaWebViewFragment) fragmentManager.findFragmentByTag("cordovaWebViewFragment");

        cordovaWebViewFragment.saveCordovaWebViewState(outState);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is forwarded to the main Cordova view only; push extras are read in onCreate
        // and are not taken from a new intent here.
        Log.d("debug", "HomeActivity NewIntent");
        FragmentManager fragmentManager = getSupportFragmentManager();
        CordovaWebViewFragment cordovaWebViewFragment = (CordovaWebViewFragment) fragmentManager.findFragmentByTag("cordovaWebViewFragment");

        cordovaWebViewFragment.onNewWebViewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // File-chooser results are handled here; any other request code goes to the plugin
        // registered by startActivityForResult or setActivityResultCallback.
        if (requestCode == WEBVIEW_FILE_UPLOAD_DIALOG) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A cancelled chooser still answers the callback with null, since the WebView
                // expects an answer before it will open the chooser again.
                if (resultCode != Activity.RESULT_OK) {
                    if (mUploadMessages != null) {
                        mUploadMessages.onReceiveValue(null);
                        mUploadMessages = null;
                    }
                    return;
                }

                Uri[] results = null;
                if ((resultCode == Activity.RESULT_OK)) {
                    if (mUploadMessages == null) {
                        return;
                    }
                    // With no data the camera photo path is returned if set; otherwise the data
                    // string is used, and when both are absent null is delivered.
                    if (intent == null || intent.getData() == null) {
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                mUploadMessages.onReceiveValue(results);
                mUploadMessages = null;
            } else {
                if (mUploadMessage == null) {
                    return;
                }
                // Before Lollipop a single URI is returned, or null when cancelled or no intent
                // came back.
                Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else {
            if (activityResultCallback != null) {
                activityResultCallback.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * An empty help-desk resource opens nothing; otherwise the URL opens in the in-app browser
     * window titled "Helpdesk".
     */
    public void openHelpDeskPage() {
        String helpdeskURL = getResources().getString(R.string.help_desk_page_url);
        if (helpdeskURL != null && !helpdeskURL.isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            ChromeAppWindowWebViewFragment chromeAppWindowWebViewFragment = (ChromeAppWindowWebViewFragment) fragmentManager.findFragmentByTag("chromeAppWindowWebViewFragment");

            showFragment(chromeAppWindowWebViewFragment, true);

            chromeAppWindowWebViewFragment.loadURL(helpdeskURL);
            chromeAppWindowWebViewFragment.setWindowTitle("Helpdesk");

        }
    }

    /**
     * Each resume requests the push token again and sends it to the backend, as long as push
     * notifications are enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (SingletonHelper.isPushNotificationEnabled(getApplicationContext())) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isComplete()) {

                                if (task.isSuccessful() == false) {
                                    Log.w("FIREBASE", "getInstanceId failed", task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                String token = task.getResult();

                                AppCenterFirebaseMessagingService.sendRegistrationIdToBackend(getApplicationContext(), token);
                                AppCenterFirebaseMessagingService.storeRegistrationId(getApplicationContext(), token);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the same resource check as the registration in onCreate.
        if (getAppContext().getResources().getBoolean(R.bool.enableGPSOnStartup))
            unregisterReceiver(broadcastReceiver);
    }

    //Implementacao do CordovaInterface
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Set by startActivityForResult or setActivityResultCallback and used in onActivityResult for
     * all request codes other than the file chooser.
     */
    private CordovaPlugin activityResultCallback;
    private Object keepRunning;
    private Object activityResultKeepRunning;

    /**
     * Called when a message is sent to plugin.
     *
     * @param id   The message id
     * @param data The message data
     * @return Object or null
     */
    @Override
    public Object onMessage(String id, Object data) {
        // Every plugin message gets null back; nothing is handled here.
        return null;
    }

    /**
     * Launch an activity for which you would like a result when it finished. When this activity exits,
     * your onActivityResult() method will be called.
     *
     * @param command     The command object
     * @param intent      The intent to start
     * @param requestCode The request code that is passed to callback to identify the activity
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is recorded before the activity starts so onActivityResult can route the
        // result back to it.
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            // keepRunning becomes false only when a plugin is given; a null command leaves it
            // unchanged.
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Set the plugin to be called when a sub-activity exits.
     *
     * @param plugin The plugin on which onActivityResult is to be called
     */
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        // Overrides the plugin that receives the next non-upload activity result.
        this.activityResultCallback = plugin;
    }

    /**
     * Called by a plugin to request permissions
     *
     * @param plugin      plugin who is requesting
     * @param requestCode code to be used to identify the request
     * @param permissions array of permissions that the plugin wants granted
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
    }

    /**
     * Called by a plugin to request permissions
     *
     * @param plugin      plugin who is requesting
     * @param requestCode code to be used to identify the request
     * @param permissions array of permissions that the plugin wants granted
     */
    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
    }

    /**
     * Called by a plugin to check for a requested permission
     *
     * @param permission permission to be checked
     */
    @Override
    public boolean hasPermission(String permission) {
        // Always false whatever has actually been granted, so plugins relying on it see no
        // permission.
        return false;
    }

    /**
     * Get the Android activity.
     *
     * @return the Activity
     */
    @Override
    public Activity getActivity() {
        // Returns this activity, which also serves as the CordovaInterface.
        return this;
    }


    /**
     * Throws until onCreate has stored the application context, instead of returning null.
     */
    public static Context getAppContext() {
        if (ElbeLorMain.appContext == null) {
            throw new RuntimeException("Critical erros ElbeLorMain.appContext is null. " +
                    "This context variable is used by all activities and should never be null during system execution.");
        }
        return ElbeLorMain.appContext;
    }

    /** Returns the main activity instance. **/
    public static Activity getAppMainActivity() {
        // Throws until onCreate has stored this activity, instead of returning null.
        if(ElbeLorMain.appMainAcitivy == null) {
            throw new RuntimeException("Critical erros ElbeLorMain.appMainAcitivy is null. " +
                    "This context variable is used by all activities and should never be null during system execution.");
        }
        return ElbeLorMain.appMainAcitivy;
    }


    /**
     * Returns a shared thread pool that can be used for background tasks.
     */
    @Override
    public ExecutorService getThreadPool() {
        // One cached pool is created with the activity and shared by all plugins that ask for it.
        return threadPool;
    }

    //AppDownloadListener

    @Override
    public void onDownloadError(String msg, Exception ex) {

    }

    /**
     * Continues the start sequence once the update fragment reports success, passing on whether
     * only files were updated.
     */
    @Override
    public void onDownloadSucess(Boolean justUpdatingFiles) {
        startDefaultCordovaApp(justUpdatingFiles);
    }

    /**
     * Reads appContext directly rather than through getAppContext, so it needs onCreate to have
     * run; a null or empty list gives false.
     */
    public static boolean hasAppsInstaled() {
        PogoDatabase database = new PogoDatabase(ElbeLorMain.appContext);
        ArrayList<InstalledApplicationInfo> intalledApps = database.getAllInstalledApplicationInfo();
        return intalledApps != null && intalledApps.size() > 0;
    }

    /**
     * Delegates to SingletonHelper with the stored application context.
     */
    public static int getDefaultAppID() {
        return SingletonHelper.getDefaultAppID(ElbeLorMain.appContext);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is caught only on ACTION_UP; returning false without calling super means
        // default back handling never runs for that event, so the activity closes only through the
        // dialog.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(getResources().getString(R.string.fecharapp))
                        .setCancelable(false)
                        .setNegativeButton(R.string.label_no, null)
                        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // When the GPS service was started at startup it is sent a STOP
                                // action through the same start call used to launch it, so the
                                // command arrives in the running service.
                                Boolean enableGPSOnStartup = getAppContext().getResources().getBoolean(R.bool.enableGPSOnStartup);
                                if (enableGPSOnStartup) {
                                    Intent intent = new Intent(getApplicationContext(), GPSManagerService.class);

                                    intent.setAction("STOP");

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        startForegroundService(intent);
                                    else
                                        startService(intent);
                                }

                                // Refers to the activity explicitly because this code runs inside
                                // the dialog's click listener.
                                ElbeLorMain.this.finish();
                            }
                        }).create().show();
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismissProgressDialog() {

    }

    @Override
    public void showProgressDialog(boolean show) {

    }

    /**
     * Always reports enabled.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Passes any ActivityInfo orientation constant straight through, overriding the portrait lock
     * set in onCreate.
     */
    public void setScreenOrientation(int orientationNumer) {
        setRequestedOrientation(orientationNumer);
    }

    /**
     * Only hides or shows the header of the hybrid app window; the fragment and its view must
     * already exist, otherwise this throws.
     */
    public void setFullScreen(Boolean isFullScreen) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CordovaAppWindowWebViewFragment cordovaAppWindowWebViewFragment = (CordovaAppWindowWebViewFragment) fragmentManager.findFragmentByTag("cordovaAppWindowWebViewFragment");
        if (isFullScreen)
            cordovaAppWindowWebViewFragment.getView().findViewById(R.id.headerContainer).setVisibility(View.GONE);
        else
            cordovaAppWindowWebViewFragment.getView().findViewById(R.id.headerContainer).setVisibility(View.VISIBLE);

    }

    /**
     * Returns the latest latitude from the GPS broadcast, or 0.0 before any has arrived.
     */
    public static Double getLastLatitude() {
        return lastLatitude;
    }

    public static Double getLastLongitude() {
        return lastLongitude;
    }

    /**
     * Nothing in this activity updates accuracy, so it keeps its initial 0.0 unless set elsewhere.
     */
    public static Double getAccuracy() {
        return accuracy;
    }
}
