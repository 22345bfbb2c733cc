/*
 * open puts one attachment in an ACTION_SEND draft, wraps it in a chooser started for a result and
 * answers the call only when that result returns; isAvailable answers whether an activity takes
 * mailto SENDTO intents. Attachments come as saveddoc, abssaveddoc, base64 and file URIs, and the
 * supported ones tested here are offered as content URIs. Setup drains the sign-in's started
 * activities so each test sees only what the plugin starts.
 */
package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;

import elbelor.pogoenterprise.com.br.elbelor.AppTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** EmailComposer: open sends an attachment through a send chooser; isAvailable tells whether a mail app is there. */
@RunWith(RobolectricTestRunner.class)
public class EmailComposerTest extends SignedIn {

    /**
     * A small PDF in the private docs folder, written in setup for the saved-document tests.
     */
    private File doc;

    @Before
    @Override
    public void signIn() throws Exception {
        super.signIn();
        // Each call removes one activity started for a result; draining them leaves chooser() to
        // find only the plugin's.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the permission requests of the sign-in
        }
        doc = new File(main.getDir("docs", Context.MODE_PRIVATE), "nota.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 nota".getBytes(StandardCharsets.UTF_8));
    }

    private PluginCall open(String... attachments) throws Exception {
        JSONObject properties = new JSONObject();
        if (attachments.length > 0) properties.put("attachments", new JSONArray(attachments));
        return PluginCall.exec(web, "EmailComposer", "open", properties);
    }

    /** The chooser the plugin starts for a result. */
    private ShadowActivity.IntentForResult chooser() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The array lets the lambda keep what each poll removed, since a captured local cannot be
        // assigned.
        AppTestSupport.waitUntil("the send chooser", () -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].intent.getAction());
        return started[0];
    }

    /** The mail draft in the chooser that open starts for these attachments. */
    private Intent draft(String... attachments) throws Exception {
        open(attachments);
        return chooser().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Checks a SEND draft of the given type whose EXTRA_STREAM has the given scheme and path
     * ending; returns that URI.
     */
    private static Uri assertStream(Intent draft, String type, String scheme, String pathEnd) {
        assertEquals(Intent.ACTION_SEND, draft.getAction());
        assertEquals(type, draft.getType());
        Uri stream = draft.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(scheme, stream.getScheme());
        assertTrue(stream.toString(), stream.getPath().endsWith(pathEnd));
        return stream;
    }

    @Test
    public void openSendsASavedDocumentAndAnswersWhenTheChooserReturns() throws Exception {
        // Folder and name inside the app's folders; the provider offers it at /app_docs/nota.pdf.
        PluginCall call = open("saveddoc://docs/nota.pdf");
        ShadowActivity.IntentForResult chooser = chooser();
        Intent draft = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertStream(draft, "application/pdf", "content", "/app_docs/nota.pdf");
        assertEquals("com.pogoenterprise.appcenter.workforce.prd", ((Uri) draft.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue("no answer before the chooser returns", call.results.isEmpty());
        // Returning RESULT_OK to the chooser is what lets the plugin send its success.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        call.ok();
    }

    @Test
    public void openTakesAbsoluteSavedDocumentsBase64AndFileAttachments() throws Exception {
        // An absolute path to the same file maps to the same content path as saveddoc.
        assertStream(draft("abssaveddoc://" + doc.getAbsolutePath()), "application/pdf", "content", "/app_docs/nota.pdf");
        String base64 = Base64.encodeToString("%PDF-1.4 anexo".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // base64:name//data is decoded into email_composer/name in the external cache and offered
        // from there.
        assertStream(draft("base64:anexo.pdf//" + base64), "application/pdf", "content", "/external_cache/email_composer/anexo.pdf");
        File written = new File(main.getExternalCacheDir(), "email_composer/anexo.pdf");
        assertEquals("%PDF-1.4 anexo", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        assertStream(draft("file://" + doc.getAbsolutePath()), "application/pdf", "content", "/app_docs/nota.pdf");
    }

    @Test
    public void openSendsTheCodesTextForAnUnsupportedTypeOrNoAttachment() throws Exception {
        // An unsupported extension such as .zip gives a text/plain draft carrying an error text
        // instead of the file.
        Intent draft = draft("saveddoc://docs/dados.zip");
        assertEquals("text/plain", draft.getType());
        assertEquals("ERRO: O tipo de arquivo .zip não é suportado para compartilhamento!", draft.getStringExtra(Intent.EXTRA_TEXT));
        // With no arguments the attachments key is left out, and the draft carries the
        // no-attachment text.
        draft = draft();
        assertEquals("ERRO: Mensagem sem anexo!", draft.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void isAvailableAnswersWhetherAMailAppIsThere() throws Exception {
        // No activity takes mailto yet, so the answer is the string "false".
        assertEquals("false", PluginCall.exec(web, "EmailComposer", "isAvailable").ok());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.ComposeActivity");
        // A registered SENDTO handler for mailto turns the answer to "true".
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, filter);
        assertEquals("true", PluginCall.exec(web, "EmailComposer", "isAvailable").ok());
    }
}
