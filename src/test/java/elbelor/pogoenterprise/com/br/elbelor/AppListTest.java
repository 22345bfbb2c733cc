package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Test
    public void signInInstallsTheAppsAndLoadsTheDefaultApp() {
        PogoStubServer server = AppTestSupport.server();
        ElbeLorMain main = AppTestSupport.signInAndInstall("ana", "ana123");
        String url = AppTestSupport.mainWebViewUrl(main);
        assertTrue(url, url.startsWith("file://") && url.endsWith("index.html"));
        assertEquals(101, ElbeLorMain.getDefaultAppID());
        assertNotNull(server);
    }
}
