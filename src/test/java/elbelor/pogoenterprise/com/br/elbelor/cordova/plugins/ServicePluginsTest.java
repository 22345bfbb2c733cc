package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.SingletonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plugins that reach the app's services: push notifications with the server, analytics events. */
@RunWith(RobolectricTestRunner.class)
public class ServicePluginsTest extends SignedIn {

    @Test
    public void setPushNotificationsKeepsTheSwitchAndDropsOrRegistersTheToken() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        AppTestSupport.waitUntil("the token registered at sign-in", () -> token.equals(server.pushToken("ana")));
        // With 0 the stored flag is already off when ok() returns, while the server's removal is
        // waited for.
        PluginCall.exec(web, "SetPushNotifications", "setpushnotifications", "0").ok();
        assertFalse(SingletonHelper.isPushNotificationEnabled(main));
        AppTestSupport.waitUntil("the token dropped", () -> server.pushToken("ana") == null);
        PluginCall.exec(web, "SetPushNotifications", "setpushnotifications", "1").ok();
        assertTrue(SingletonHelper.isPushNotificationEnabled(main));
        AppTestSupport.waitUntil("the token registered", () -> token.equals(server.pushToken("ana")));
        assertTrue(PluginCall.exec(web, "SetPushNotifications", "setpushnotifications").failure().startsWith("No parameter received"));
    }

    @Test
    public void sendFireBaseEventLogsTheEventWithItsInfo() throws Exception {
        PluginCall.exec(web, "SendFireBaseEvent", "sendfirebaseevent", "abrir_pedido", "pedido 42").ok();
        PluginCall.exec(web, "SendFireBaseEvent", "sendfirebaseevent", "abrir_painel").ok();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("abrir_pedido additional_info=pedido 42")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("abrir_painel")));
    }
}
