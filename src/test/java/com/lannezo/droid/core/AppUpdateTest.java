/*
 * Checks the update offer that the server adds to an answer when it reports a newer app version.
 * One test signs in while an optional update is pending. It checks the warning dialog's text, that
 * the app list waits for the dialog, and that Cancel lets the list run. The other test sends an
 * echo while a mandatory update is pending. It checks that the echo listener runs before the
 * dialog, that Cancel is hidden, and that Download saves the served APK and starts an install
 * intent for it.
 */
package com.lannezo.droid.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.lannezo.droid.core.dao.EchoDAO;
import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.ui.LoginActivity;
import com.lannezo.droid.core.ui.PogoServerConnectionListener;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;
import elbelor.pogoenterprise.com.br.elbelor.ElbeLorMain;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stub.server.PogoStubServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * Must equal the description the server sends with the update, because the dialog message is
     * the update-found text, one space, then this text.
     */
    private static final String DESCRIPTION = "Nova versão do Pogo Enterprise com melhorias de desempenho.";

    @Test
    public void updateOfferedDuringTheAppListRunsTheListAfterCancel() {
        PogoStubServer server = AppTestSupport.server();
        // The second argument is false, so the update is optional here and the Cancel button stays
        // visible, as asserted below.
        server.setServerAppVersion("99.0", false);
        ElbeLorMain main = AppTestSupport.signIn("carla", "carla123").get();
        AppTestSupport.waitUntil("the update dialog", () -> ServerCallsTest.alert() != null);
        AlertDialog dialog = ServerCallsTest.alert();
        assertEquals(main.getString(R.string.alert_warning_title), shadowOf(dialog).getTitle().toString());
        assertEquals(main.getString(R.string.alert_message_update_found) + " " + DESCRIPTION, shadowOf(dialog).getMessage().toString());

        // The list waits for the answer to the dialog; Cancel goes on with it
        TextView message = main.findViewById(elbelor.pogoenterprise.com.br.elbelor.R.id.errorMessage);
        // Queued tasks are drained first, so the hidden error message proves that the list is
        // really waiting for the dialog and has not finished.
        AppTestSupport.finishQueuedTasks();
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // This user has no apps, so the list ends in the no-apps message, and that message
        // appearing shows that the list ran after Cancel.
        AppTestSupport.waitUntil("the app list", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.user_without_apps_permission), message.getText().toString());
    }

    @Test
    public void mandatoryUpdateHidesCancelAndDownloadInstallsTheApk() throws Exception {
        PogoStubServer server = AppTestSupport.server();
        server.setServerAppVersion("99.0", true);
        LoginActivity host = ServerCallsTest.loginScreen();
        List<PogoServletResponse> answers = new ArrayList<>();
        // The listener only collects answers, so the size check below shows whether the servlet
        // result was delivered before the dialog appeared.
        EchoDAO.getInstance().sendEchoMessage(host, "eco", new PogoServerConnectionListener(host) {
            @Override
            public void onPogoServletExecuted(PogoServletResponse response) {
                answers.add(response);
            }
        });
        AppTestSupport.waitUntil("the update dialog", () -> ServerCallsTest.alert() != null);
        AlertDialog dialog = ServerCallsTest.alert();
        assertEquals(1, answers.size()); // executed before the update dialog
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // Activities started earlier are cleared, so the next started activity read below can only
        // be the install intent.
        shadowOf(host).clearNextStartedActivities();
        // External storage is marked as mounted before Download, because the APK is written under
        // the app's external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil("the install intent", () -> shadowOf(host).peekNextStartedActivity() != null);
        Intent install = shadowOf(host).getNextStartedActivity();
        File apk = new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pogoappupdate.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file in the Pictures folder of external files is exposed through a content URI under
        // external_files, so the installer needs the read grant that is checked next.
        assertEquals("content://" + host.getPackageName() + "/external_files/" + Environment.DIRECTORY_PICTURES + "/pogoappupdate.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Compares the saved file byte for byte with what the server serves at
        // update/pogoenterprise.apk, so a partial download fails the test.
        try (InputStream served = new URL(server.baseUrl() + "update/pogoenterprise.apk").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }
}
