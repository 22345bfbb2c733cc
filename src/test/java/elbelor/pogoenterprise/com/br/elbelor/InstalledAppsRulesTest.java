/*
 * Checks the installed-app rules and storage. Given the device's app list and the server's list,
 * SingletonHelper must decide which apps to download and which to remove. PogoDatabase must keep
 * one row per app ID in a fixed order, with a localized name per language. Every app is built
 * through the same JSON path the server list takes, so the fields the database stores come from
 * real parsing.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsRulesTest {

    /**
     * Robolectric gives each test its own application, so the database created from this context
     * starts empty in each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void installAndRemoveListsFollowVersionsDeletedAppsAndTheForcedDownload() throws Exception {
        // Installed at version 0, this app is below the server's version 1 and so must be
        // downloaded again even though the server lists nothing new for it.
        InstalledApplicationInfo forced = app(new InstalledApplicationInfo(), 3, 1, false);
        forced._ApplicationVersion = 0; // as AppUpdateFragment does for a new default home app
        // Device state: app 1 at v2, 2 at v1, 3 at v0, 4 at v1 and 8 at v5.
        List<InstalledApplicationInfo> installed = Arrays.asList(app(new InstalledApplicationInfo(), 1, 2, false),
                app(new InstalledApplicationInfo(), 2, 1, false), forced, app(new InstalledApplicationInfo(), 4, 1, false),
                app(new InstalledApplicationInfo(), 8, 5, false));
        // Server state: 1 at v3, 2 at v1 and deleted, 3 at v1, 5 at v1 (new), 6 at v1 and deleted,
        // 8 at v5 (unchanged).
        List<ApplicationInfo> server = Arrays.asList(app(new ApplicationInfo(), 1, 3, false), app(new ApplicationInfo(), 2, 1, true),
                app(new ApplicationInfo(), 3, 1, false), app(new ApplicationInfo(), 5, 1, false),
                app(new ApplicationInfo(), 6, 1, true), app(new ApplicationInfo(), 8, 5, false));

        // Install expects 1 (3 > 2), 3 (1 > 0) and 5 (not on the device). It excludes 2 and 6
        // because they are deleted, and 8 because its version is equal.
        assertEquals("[1, 3, 5]", ids(SingletonHelper.getAllInstalledApplicationForInstall(context, installed, server)));
        // Remove expects 2 (deleted on the server) and 4 (no longer listed). 6 is deleted too but
        // was never installed, so it has nothing to remove.
        assertEquals("[2, 4]", ids(SingletonHelper.getAllInstalledApplicationForRemove(context, installed, server)));
    }

    @Test
    public void databaseKeepsTheAppsInOrderWithTheirLocalizedNames() throws Exception {
        PogoDatabase db = new PogoDatabase(context);
        InstalledApplicationInfo vendas = app(new InstalledApplicationInfo(), 10, 1, false);
        vendas._FullPath = "/apps/vendas/index.html";
        vendas._ApplicationLaunchPage = "index.html";
        vendas._CategoryID = 7;
        // An empty table gives the first app place 0; once it is stored, the next new app gets
        // place 1.
        assertEquals(Integer.valueOf(0), db.lastOrder(vendas));
        db.addApplication(vendas);
        InstalledApplicationInfo portal = app(new InstalledApplicationInfo(), 20, 1, false);
        assertEquals(Integer.valueOf(1), db.lastOrder(portal));
        db.addApplication(portal);

        // Rebuilding the same object gives it version 2. Its lastOrder must still be 0, and the
        // list below must still hold two apps, so storing it again replaces its row and keeps its
        // place instead of adding a duplicate.
        app(vendas, 10, 2, false); // its new version, stored again in its row and place
        assertEquals(Integer.valueOf(0), db.lastOrder(vendas));
        db.addApplication(vendas);

        ArrayList<InstalledApplicationInfo> all = db.getAllInstalledApplicationInfo();
        assertEquals("[10, 20]", ids(all));
        InstalledApplicationInfo stored = all.get(0);
        assertEquals(2, stored._ApplicationVersion);
        assertEquals("/apps/vendas/index.html", stored._FullPath);
        assertEquals("index.html", stored._ApplicationLaunchPage);
        assertEquals(Integer.valueOf(7), stored._CategoryID);
        // The stored mode must come back as HYBRID from the "ApplicationMode" value that app()
        // puts in the JSON.
        assertEquals(ApplicationInfo.ApplicationMode.HYBRID, stored._ApplicationMode);

        // Moving the second app up by one swaps it with the first, so the stored order becomes 20
        // then 10.
        all.get(1).changeOrder(context, -1);
        assertEquals("[20, 10]", ids(db.getAllInstalledApplicationInfo()));

        // Names are looked up by app ID and language code. app() stores only pt and en, so fr
        // gives null, and so does an ID that was never stored.
        assertEquals("Sales", db.getLocalizedApplcationName(10, "en"));
        assertEquals("Vendas", db.getLocalizedApplcationName(10, "pt"));
        assertNull(db.getLocalizedApplcationName(10, "fr"));
        assertNull(db.getLocalizedApplcationName(99, "en"));
        assertNull(db.getInstalledApplicationInfo(app(new ApplicationInfo(), 99, 1, false)));
    }

    /** The app as the server lists it (ApplicationInfo.updateFromJson), hybrid, named in pt and en. */
    private static <T extends ApplicationInfo> T app(T info, int id, int version, boolean deleted) throws Exception {
        // Every app gets the same pt and en names, so the localized-name checks hold whichever ID
        // is used.
        JSONArray names = new JSONArray()
                .put(new JSONObject().put("languageCode", "pt").put("applicationName", "Vendas"))
                .put(new JSONObject().put("languageCode", "en").put("applicationName", "Sales"));
        // The language list is nested one level down, under the key the parser reads. Only the ID,
        // version and deleted flag change from call to call.
        info.updateFromJson(new JSONObject().put("ApplicationId", id).put("ApplicationName", "App " + id)
                .put("ApplicationMode", "2").put("ApplicationType", "2").put("ApplicationVersion", version)
                .put("ApplicationSupportsFullScreen", 0).put("deletedApp", deleted)
                .put("languages", new JSONArray().put(new JSONObject().put("br.com.pogoenterprise.appcenter.data.vo.AppCenterLanguages", names))));
        return info;
    }

    /**
     * Renders the IDs in list order through List.toString, e.g. apps 1, 3 and 5 become "[1, 3,
     * 5]", so order matters in every comparison.
     */
    private static String ids(List<? extends ApplicationInfo> apps) {
        List<Integer> ids = new ArrayList<>();
        for (ApplicationInfo app : apps) ids.add(app._ApplicationID);
        return ids.toString();
    }
}
