/*
 * Passes page-load events to the callback. When the server asks for HTTP authentication, it builds
 * a dialog with username and password fields in the fragment's activity. OK passes the typed
 * credentials to the pending request, and Cancel refuses it and reports the cancellation. The
 * fragment must be attached when a challenge arrives, and the callback must not be null.
 */
package elbelor.pogoenterprise.com.br.elbelor.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import elbelor.pogoenterprise.com.br.elbelor.R;

/**
 * WebViewClient da janela web: avisa o fim e os erros da carga e pede usuario e senha quando o
 * servidor exige autenticacao HTTP (NTLM).
 */
public class NTLMWebViewClient extends WebViewClient {

    private Fragment fragment;
    private NTLMWebViewClientCallback callback;

    public NTLMWebViewClient(Fragment fragment, NTLMWebViewClientCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The callback runs only after the default handling.
        callback.onLoadFinished();
    }

    /**
     * Chamado apenas para erros da pagina principal.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        callback.onLoadError();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        // getActivity() supplies the context for every view and for the dialog itself.
        LinearLayout layout = new LinearLayout(fragment.getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText userName = new EditText(fragment.getActivity());
        userName.setHint(R.string.ntlm_auth_username);
        userName.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(userName);

        final EditText password = new EditText(fragment.getActivity());
        password.setHint(R.string.ntlm_auth_password);
        // The password variation hides the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(password);

        // The dialog cannot be dismissed with back or an outside touch, so the pending request is
        // always either answered with credentials or cancelled.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.ntlm_auth_title)
                .setMessage(host)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are sent exactly as typed, and empty fields are sent too.
                        handler.proceed(userName.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is cancelled before the callback is told about it.
                        handler.cancel();
                        callback.onLoadCancelled();
                    }
                })
                .create()
                .show();
    }
}
