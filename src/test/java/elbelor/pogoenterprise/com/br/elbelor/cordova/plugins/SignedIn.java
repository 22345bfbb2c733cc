package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;

import stub.server.PogoStubServer;

/** A plugin test's start: the server stand-in, ana signed in with her apps installed, the main Cordova web view. */
public abstract class SignedIn {

    protected PogoStubServer server;
    protected ElbeLorMain main;
    protected CordovaWebView web;

    @Before
    public void signIn() throws Exception {
        server = AppTestSupport.server();
        main = AppTestSupport.signInAndInstall("ana", "ana123");
        web = PluginCall.mainWebView(main);
    }
}
