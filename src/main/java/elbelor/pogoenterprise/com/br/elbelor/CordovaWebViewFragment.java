/*
 * Hosts the main Cordova web view under a bar with a logout button that calls ElbeLorMain.logOff.
 * Call order matters: onCreateView builds the layout, and initCordovaWebView then wraps its
 * SystemWebView in a Cordova web view stored in webviewCordova. Every later call works on that
 * field, except pause and resume, which take the web view as a parameter: state save and restore,
 * new intents, pause, resume and destroy.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Hosts the main Cordova web view with a logout button. The host activity must be
 * ElbeLorMain for the init cast.
 */
public class CordovaWebViewFragment extends Fragment {

    /**
     * Null until initCordovaWebView. loadCordovaWebViewState and saveCordovaWebViewState
     * dereference it directly and need it set.
     */
    public CordovaWebView webviewCordova;

    public CordovaWebViewFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cordova_webview_fragment, container, false);

        ImageButton barLogoutButton = (ImageButton)v.findViewById(R.id.barlogout_button);
        // Opens a confirmation dialog; logOff is reached only through Yes.
        barLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The dialog cannot be cancelled, so only Yes or No dismisses it. Yes logs the
                // user off through ElbeLorMain.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.warning)
                        .setMessage(getResources().getString(R.string.logout_message))
                        .setCancelable(false)
                        .setNegativeButton(R.string.label_no, null)
                        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ElbeLorMain.logOff(getActivity());
                            }
                        })
                        .create()
                        .show();
            }
        });

        return v;
    }

    public void initCordovaWebView(){
        // This lookup depends on onCreateView having already returned a view, otherwise getView()
        // gives null.
        View v = this.getView();

        // Loads the Cordova config that the builder then reads via getPluginEntries and
        // getPreferences, so it has to run first.
        Config.init(getActivity());
        webviewCordova = buildCordovaWebViewWithImpl(v, R.id.CordovaWebView);

        SystemWebView systemWebView = (SystemWebView)this.webviewCordova.getView();
        // File access is switched on so content served from local files can load in the WebView.
        systemWebView.getSettings().setAllowFileAccess(true);
    }

    /**
     * Builds the Cordova stack from the inside out: view by id, then the engine, then
     * CordovaWebViewImpl. The cast hands ElbeLorMain to init as the CordovaInterface.
     */
    private CordovaWebView buildCordovaWebViewWithImpl(View v, int resourceID) {
        SystemWebView webView = (SystemWebView) v.findViewById(resourceID);
        CordovaWebView result = new CordovaWebViewImpl(new SystemWebViewEngine(webView));
        result.init((ElbeLorMain)getActivity(), Config.getPluginEntries(), Config.getPreferences());

        return result;
    }

    /**
     * Restores the WebView's back/forward state from the bundle.
     */
    public void loadCordovaWebViewState(Bundle savedInstanceState){
        ((SystemWebView)this.webviewCordova.getView()).restoreState(savedInstanceState);
    }

    public void saveCordovaWebViewState(Bundle outState){
        ((SystemWebView)this.webviewCordova.getView()).saveState(outState);
    }

    /**
     * Forwards the intent to Cordova plugins, and does nothing if the web view or its plugin
     * manager is not ready.
     */
    public void onNewWebViewIntent(Intent intent) {
        if (this.webviewCordova != null && this.webviewCordova.getPluginManager() != null) {
            this.webviewCordova.getPluginManager().onNewIntent(intent);
        }
    }

    /**
     * Lets page scripts handle destroy first, then loads about:blank and calls handleDestroy.
     * Exceptions are swallowed, so a fragment that was never initialised still finishes onDestroy.
     */
    private void onDestroyWebView() {
        try {
            this.webviewCordova.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
            this.webviewCordova.loadUrl("about:blank");
            this.webviewCordova.handleDestroy();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        onDestroyWebView();
        super.onDestroy();
    }

    public void onPauseWebView(CordovaWebView webView){

        String url = webView.getUrl();
        // keepRunning is true here, and the plugins are also paused with multitasking=true below.
        webView.handlePause(true);

        Bundle webviewSuspend = new Bundle();
        ((SystemWebView)webView.getView()).saveState(webviewSuspend);
        webviewSuspend.putString("url", url);
        // The page receives a 'pause' event through cordova.fireDocumentEvent; errors are logged
        // in the JS console.
        webView.loadUrl("javascript:try{cordova.fireDocumentEvent('pause');}catch(e){console.log('exception firing pause event from native');};");

        if(webView.getPluginManager() != null) {
            webView.getPluginManager().onPause(true);
        }
    }

    public void onResumeWebView(CordovaWebView webView){
        // Order: the JS 'resume' event, then handleResume(false), then the plugin manager with
        // true.
        webView.loadUrl("javascript:try{cordova.fireDocumentEvent('resume');}catch(e){console.log('exception firing resume event from native');};");
        webView.handleResume(false);
        if(webView.getPluginManager() != null){
            webView.getPluginManager().onResume(true);
        }
    }
}
