/*
 * Receives the outcome of a server call and turns it into UI. doUIEvents unpacks a result Bundle
 * and routes its resultCode to the timeout, HTTP error, servlet error, executed or
 * executed-with-update handler; each error path also ends in onError. UI goes through the hosting
 * context only when it is an enabled ICoreActivity, and toasts and alerts are posted to the UI
 * thread. For an app update, a dialog offers the store page, an APK download by DownloadFile that
 * then launches the installer, or a browser download. The executeBeforeUpdate,
 * stopExecutonIfUpdate and continueOnHTTPError flags decide whether and when onPogoServletExecuted
 * runs around updates and errors.
 */
package com.lannezo.droid.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lannezo.droid.core.R;
import com.lannezo.droid.core.net.IPogoServerConnectionListener;
import com.lannezo.droid.core.net.PogoServerConnectionListenerBundle;
import com.lannezo.droid.core.net.PogoServletResponse;
import com.lannezo.droid.core.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class PogoServerConnectionListener implements IPogoServerConnectionListener {
	protected Context pogoContext;
	/**
	 * Activity name handed to CoreActivity.showChangePassword when the server demands a password
	 * change; it is null when set by the shorter constructors.
	 */
	protected String destinationClassName;
	/**
	 * When true, onPogoServletExecuted runs before the update dialog appears; when false, it runs
	 * only from that dialog's buttons.
	 */
	protected boolean executeBeforeUpdate = true;
	/**
	 * With executeBeforeUpdate false, true here means that starting a download or browser update
	 * does not run onPogoServletExecuted; only Cancel does.
	 */
	protected boolean stopExecutonIfUpdate = true;
	/**
	 * When true, OK on a timeout or HTTP error alert calls onPogoServletExecuted(null), so that
	 * hook must accept a null response.
	 */
	protected boolean continueOnHTTPError = false;
	/**
	 * Backs putObject and getObject. Hashtable throws NullPointerException for a null key or
	 * value, and its access is synchronized.
	 */
	private final Hashtable<String, Object> bundle = new Hashtable<String, Object>();
	private final ProgressDialog appDownloadProgressDialog;
	/**
	 * Absolute path of the APK in the app's external Pictures directory, or null when that
	 * directory is unavailable. In that case new File(null) in DownloadFile throws, and the error
	 * text is shown as an alert.
	 */
	private String appUpdateFileName = null;
	
	/**
	 * Downloads the APK at the first URL argument on a worker thread. onPreExecute and
	 * onPostExecute run on the UI thread and surround the work with the non-cancelable progress
	 * dialog; doInBackground returns null on success, or an error message for onPostExecute to
	 * show.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PogoServerConnectionListener.this.appDownloadProgressDialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			PogoServerConnectionListener.this.appDownloadProgressDialog.dismiss();
			if (result != null) {
				PogoServerConnectionListener.this.showAlertDialog(pogoContext.getResources().getString(R.string.alert_title_communication_error), result, null);
			}
		}
		
	    @Override
	    protected String doInBackground(String... sUrl) {
	        try {
	            URL url = new URL(sUrl[0]);
	            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
	            connection.connect();

	            int fileLength = connection.getContentLength();
	            
	            File outputFile = new File(PogoServerConnectionListener.this.appUpdateFileName);
	            // Any earlier download at the same path is removed before writing.
	            if(outputFile.exists()){
                    outputFile.delete();
                }
	             
	            // The bytes come from a second stream opened on the same URL and instrumented by
	            // Firebase Performance; connection itself is only closed in the finally block.
	            InputStream input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url));
	            
	            OutputStream output = new FileOutputStream(PogoServerConnectionListener.this.appUpdateFileName);

	            try {
	                byte data[] = new byte[1024];
	                int count;
	                // Copies in 1 KB chunks until read returns -1 at end of stream. count can be
	                // smaller than the buffer, so only that many bytes are written.
	                while ((count = input.read(data)) != -1) {
	                    output.write(data, 0, count);
	                }

	                output.flush();
	            } finally {
	                // Runs even when reading or writing throws, so both streams are closed before
	                // the exception reaches the outer catch.
	                output.close();
	                input.close();
	                if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
	            }

                //Now the download is performed and the file is saved. Immediate update.

                File file = new File(PogoServerConnectionListener.this.appUpdateFileName);
                Uri uri = Uri.fromFile(file);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                    uri = FileProvider.getUriForFile(PogoServerConnectionListener.this.pogoContext, PogoServerConnectionListener.this.pogoContext.getPackageName(), file);

                }
                Intent installIntent = new Intent(Intent.ACTION_VIEW, uri);
                installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                // setDataAndType replaces the data set in the constructor and adds the APK MIME
                // type, which routes the intent to the package installer.
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                // setFlags overwrites all flags, so it must come before addFlags. NEW_TASK allows
                // starting from a context that is not an Activity, and the read grant lets the
                // installer open the content URI.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                PogoServerConnectionListener.this.pogoContext.startActivity(installIntent);

	        } catch (Exception e) {
	        	Log.e("DownloadManager", "Error downloading update file", e);
	        	// getMessage can be null, so toString supplies non-null text for the alert.
	        	return e.getMessage() != null ? e.getMessage() : e.toString();
	        }
	        return null;
	    }
	}

	public PogoServerConnectionListener(Context pogoContext,
			String destinationClassName) {
		this.pogoContext = pogoContext;
		this.destinationClassName = destinationClassName;
		// The download dialog is built once here and reused by every DownloadFile run.
		this.appDownloadProgressDialog = new ProgressDialog(this.pogoContext);
		this.appDownloadProgressDialog.setMessage(this.pogoContext.getResources().getString(R.string.alert_message_downloading_update));
		File updateDir = pogoContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		this.appUpdateFileName = updateDir == null ? null : updateDir.getAbsolutePath() + "/pogoappupdate.apk";
		this.appDownloadProgressDialog.setCancelable(false);
	}
	
	/**
	 * Sets all three behaviour flags; the other constructors keep the defaults executeBeforeUpdate
	 * true, stopExecutonIfUpdate true and continueOnHTTPError false.
	 */
	public PogoServerConnectionListener(Context pogoContext,
			String destinationClassName, boolean executeBeforeUpdate, boolean stopExecutonIfUpdate, boolean continueOnHTTPError) {
		this(pogoContext, destinationClassName);
		this.executeBeforeUpdate = executeBeforeUpdate;
		this.stopExecutonIfUpdate = stopExecutonIfUpdate;
		this.continueOnHTTPError = continueOnHTTPError;
	}
	
	public PogoServerConnectionListener(Context pogoContext) {
		this(pogoContext, null);
	}

	public PogoServerConnectionListener(Context pogoContext, boolean executeBeforeUpdate) {
		this(pogoContext, null);
		this.executeBeforeUpdate = executeBeforeUpdate;
	}
	
	public void putObject(String key, Object obj) {
		this.bundle.put(key, obj);
	}

	public Object getObject(String key) {
		return this.bundle.get(key);
	}

	/**
	 * Every UI helper here checks this first. The context must be an Activity that also implements
	 * ICoreActivity and reports isEnabled; otherwise dialogs, toasts and progress changes are
	 * silently skipped.
	 */
	public boolean isActivityEnabled() {
		if (this.pogoContext != null && this.pogoContext instanceof Activity
				&& this.pogoContext instanceof ICoreActivity && ((ICoreActivity) this.pogoContext).isEnabled()) {
			return true;
		}
		return false;
	}

	public void showProgressDialog() {
		if (this.isActivityEnabled()) {
			((ICoreActivity) this.pogoContext).showProgressDialog(true);
		}
	}

	public void showProgressDialog(boolean show) {
		if (this.isActivityEnabled()) {
			((ICoreActivity) this.pogoContext).showProgressDialog(show);
		}
	}

	public void dismissProgressDialog() {
		if (this.isActivityEnabled()) {
			((ICoreActivity) this.pogoContext).dismissProgressDialog();
		}
	}
	
	/**
	 * Posted with runOnUiThread, so it can be called from a background thread.
	 */
	protected void showToast(final String message) {
		if (this.isActivityEnabled()) {
			((Activity) this.pogoContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							PogoServerConnectionListener.this.pogoContext,
							message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

    /**
     * Non-cancelable, so only OK closes it. listener runs on OK and may be null, in which case OK
     * only dismisses the dialog.
     */
    protected void showAlertDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
        if (this.isActivityEnabled()) {
            ((Activity) this.pogoContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(PogoServerConnectionListener.this.pogoContext)
                            .setIcon(R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", listener)
                            .show();
                }
            });
        }
    }

    /**
     * Unlike showAlertDialog, this builds and shows the dialog on the calling thread, so it must
     * be called from the UI thread.
     */
    private void showAppUpdateDialog(final String title, final String message, final PogoServletResponse pogoServletResponse) {
        if (this.isActivityEnabled()) {
            try {
                AlertDialog d = new AlertDialog.Builder(this.pogoContext)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(message + " " + pogoServletResponse.getAppUpdateDescription())
                        .setCancelable(false)
                        .setPositiveButton(this.pogoContext.getResources().getString(R.string.alert_title_download_update), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // When the app comes from the store, the store page is opened,
                                // built from googlePlayUpdateURL plus the package name, and this
                                // branch never calls onPogoServletExecuted.
                                if (PogoServerConnectionListener.this.pogoContext.getResources().getBoolean(R.bool.isAppOnGooglePlay)) {
                                    String urlPlayStore = PogoServerConnectionListener.this.pogoContext.getResources().getString(R.string.googlePlayUpdateURL) + PogoServerConnectionListener.this.pogoContext.getPackageName();
                                    Intent launchbrowswer = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPlayStore));
                                    PogoServerConnectionListener.this.pogoContext.startActivity(launchbrowswer);
                                } else {
                                    // With external storage mounted, the APK is downloaded in the
                                    // app; otherwise the download URL opens in a browser.
                                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                        DownloadFile downloader = new DownloadFile();
                                        downloader.execute(pogoServletResponse.getAppUpdateDownloadURL());
                                    } else {
                                        Intent launchbrowswer = new Intent(Intent.ACTION_VIEW, Uri.parse(pogoServletResponse.getAppUpdateDownloadURL()));
                                        PogoServerConnectionListener.this.pogoContext.startActivity(launchbrowswer);
                                    }
                                    // The download runs asynchronously, so onPogoServletExecuted
                                    // here can run before the download finishes.
                                    if (!PogoServerConnectionListener.this.executeBeforeUpdate
                                            && !PogoServerConnectionListener.this.stopExecutonIfUpdate)
                                        PogoServerConnectionListener.this.onPogoServletExecuted(pogoServletResponse);
                                }
                            }
                        })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Cancel delivers the result only if it was not already
                                        // delivered before the dialog.
                                        if (!PogoServerConnectionListener.this.executeBeforeUpdate)
                                            PogoServerConnectionListener.this.onPogoServletExecuted(pogoServletResponse);
                                    }
                                })
                        .show();

                // disable when updates are mandatory
                if (pogoServletResponse.isAppUpdateMandatory()) {
                    // getButton returns the button only after show(), which is why this step comes
                    // after the builder chain. With Cancel hidden, executeBeforeUpdate false and
                    // stopExecutonIfUpdate true, no button of this dialog reaches
                    // onPogoServletExecuted.
                    Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setVisibility(View.GONE);
                }
            }
            catch (Exception e){
                Log.e("PogoServerConnectionListener.showAppUpdateDialog", e.getMessage());
            }
        }
    }

	public void onPreExecute() {
		Log.i("PogoServerConnectionListener", "onPreExecute");
		this.showProgressDialog();
	}

	/**
	 * Hides the progress indicator, then shows a time-over alert with the exception text. With
	 * continueOnHTTPError set, OK goes on as if the call had completed without a response.
	 */
	public void onHTTPRequestTimeOut(final Exception e) {
		Log.e("PogoServerConnectionListener", "onHTTPRequestTimeOut: " + e);
		this.dismissProgressDialog();
		DialogInterface.OnClickListener onErrorListener = null;
		if (this.continueOnHTTPError) {
			onErrorListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PogoServerConnectionListener.this.onPogoServletExecuted(null);
				}
			};
		}
		this.showAlertDialog(pogoContext.getResources().getString(R.string.alert_title_time_over),
				e.getMessage(), onErrorListener);
	}

	/**
	 * Same flow as onHTTPRequestTimeOut, under the communication-error title.
	 */
	public void onHTTPRequestError(final Exception e) {
		Log.e("PogoServerConnectionListener", "onHTTPRequestError: " + e);
		this.dismissProgressDialog();
		DialogInterface.OnClickListener onErrorListener = null;
		if (this.continueOnHTTPError) {
			onErrorListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PogoServerConnectionListener.this.onPogoServletExecuted(null);
				}
			};
		}
		this.showAlertDialog(pogoContext.getResources().getString(R.string.alert_title_communication_error),
				e.getMessage(), onErrorListener);
	}

	public void onPogoServletError(PogoServletResponse pogoServletResponse,
			final Exception e) {
		Log.e("PogoServerConnectionListener", "onPogoServletError: " + e);
		this.dismissProgressDialog();

		// Business errors are split first. A required password change takes precedence over an
		// expired token, and both act only for an enabled activity; other business errors show a
		// warning. Runtime errors and everything else get the server-error and application-error
		// titles.
		if (pogoServletResponse.hasServerBusinessError()) {
			if (pogoServletResponse.mustChangePassword()) {
				if (this.isActivityEnabled()) {
					this.showToast(pogoContext.getResources().getString(R.string.toast_message_password_change));
					CoreActivity.showChangePassword((Activity) this.pogoContext, this.destinationClassName);
				}
			} else if (pogoServletResponse.isTokenExpired()) {
				if (this.isActivityEnabled()) {
					// Delegates to onSilentSSORequired, whose body is empty in this class.
					this.onSilentSSORequired();
				}
			} else {
				this.showAlertDialog(pogoContext.getResources().getString(R.string.alert_warning_title),
						e.getMessage(), null);
			}
		} else if (pogoServletResponse.hasServerRuntimeError()) {
			this.showAlertDialog(pogoContext.getResources().getString(R.string.alert_title_server_error),
					e.getMessage(), null);
		} else {
			this.showAlertDialog(pogoContext.getResources().getString(R.string.alert_title_application_error),
					e.getMessage(), null);
		}
	}

	/**
	 * Runs after each specific error handler in doUIEvents; here it only logs.
	 */
	public void onError(PogoServletResponse pogoServletResponse, Exception e) {
		Log.e(PogoServerConnectionListener.class.getSimpleName(),
				"onError: " + e);
	}

	public void onPogoServletExecuted(PogoServletResponse pogoServletResponse) {
		Log.i("PogoServerConnectionListener", "onPogoServletExecuted: " + pogoServletResponse);
		this.dismissProgressDialog();
	}

	/**
	 * With executeBeforeUpdate set, the result is delivered first and the update dialog follows;
	 * otherwise delivery waits for the dialog's buttons.
	 */
	public void onPogoServletExecutedWithAppUpdate(final PogoServletResponse pogoServletResponse) {
		Log.i("PogoServerConnectionListener", "onPogoServletExecutedWithAppUpdate: " + pogoServletResponse);
		this.dismissProgressDialog();
		if(this.executeBeforeUpdate) {
		    this.onPogoServletExecuted(pogoServletResponse);
		}
        this.showAppUpdateDialog(this.pogoContext.getResources().getString(R.string.alert_warning_title),
                    this.pogoContext.getResources().getString(R.string.alert_message_update_found), pogoServletResponse);

	}

    public void onSilentSSORequired(){

    }

    /**
     * A null bundle is ignored, and a missing resultCode reads as 0. The exception prefers
     * exception_message over exception. Example: an empty message and an exception text of timeout
     * give new Exception with timeout; if both are empty, e is null.
     */
    public void doUIEvents(Bundle bundle) {
        if (bundle != null) {
            int resultCode = bundle.getInt("resultCode");
            String message = bundle.getString("exception_message");
            String exception = bundle.getString("exception");
            Exception e;
            if(!Utils.stringIsNullOrEmpty(message))
                e = new Exception(message);
            else if(!Utils.stringIsNullOrEmpty(exception))
                e = new Exception(exception);
            else
                e = null;
            PogoServletResponse pogoServletResponse = (PogoServletResponse) bundle.getSerializable("response");
            switch (resultCode) {
                case PogoServerConnectionListenerBundle.HTTP_REQUEST_TIMEOUT:
                    this.onHTTPRequestTimeOut(e);
                    this.onError(pogoServletResponse, e);
                    break;
                case PogoServerConnectionListenerBundle.HTTP_REQUEST_ERROR:
                    this.onHTTPRequestError(e);
                    this.onError(pogoServletResponse, e);
                    break;
                case PogoServerConnectionListenerBundle.POGO_SERVLET_ERROR:
                    this.onPogoServletError(pogoServletResponse, e);
                    this.onError(pogoServletResponse, e);
                    break;
                case PogoServerConnectionListenerBundle.POGO_SERVLET_EXECUTED_WITH_APPUPDATE:
                    this.onPogoServletExecutedWithAppUpdate(pogoServletResponse);
                    break;
                case PogoServerConnectionListenerBundle.POGO_SERVLET_EXECUTED:
                    this.onPogoServletExecuted(pogoServletResponse);
                    break;
                default:
                    Log.e("PogoServerConnectionListener.reload", "Invalid resultCode: " + resultCode);
                    break;
            }
        }
    }
	
}
