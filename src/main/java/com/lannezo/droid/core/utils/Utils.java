/*
 * Static helpers for device and app identity, simple string and array handling, stream reading and
 * network state. getDevideId keeps its result in a static field, so the first call fixes the ID
 * for the rest of the process.
 */
package com.lannezo.droid.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Utils {

    private static final  String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Process-wide cache for getDevideId; once set, it is returned without reading settings or
     * preferences again.
     */
    private static String uniqueID = null;

    /**
     * Returns the installed versionName, or null after logging and showing a toast if the package
     * lookup fails.
     */
    public static String getAppVersion (Context context) {
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // manejar la excepción si el paquete no se encuentra
            Log.e("Utils", "getAppVersion: " + e);
            Toast.makeText(context, "ERROR: Utils.getAppVersion: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return version;
    }

    public static String getDevideId(Context context) {
        // Prefers ANDROID_ID; if that is null or blank, falls back to an ID stored in private
        // preferences, creating and storing a random UUID the first time. commit writes
        // synchronously, so the stored value exists before the method returns.
        if (uniqueID == null) {
            uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(Utils.stringIsNullOrEmpty(uniqueID)) {
                SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
                if (uniqueID == null) {
                    uniqueID = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(PREF_UNIQUE_ID, uniqueID);
                    editor.commit();
                }
            }
        }
        return uniqueID;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Takes the text between the first opening tag and the last closing tag. Example: xml
     * "<a><id>42</id></a>" with tag "id" gives count 4, start 3 + 4 = 7 and end 9, so the result
     * is "42".
     */
    public static String getTag(String xml, String tag) {
        int count = tag.length() + 2;
        int start = xml.indexOf("<"+tag+">") + count;
        int end = xml.lastIndexOf("</"+tag+">");
        return xml.substring(start, end);
    }

    public static boolean stringIsNullOrEmpty(String value) {
        // trim strips whitespace first, so "  " counts as empty.
        return value == null || value.trim().length() <= 0;
    }

    /**
     * Reads in 32-byte chunks until read returns -1; the finally block closes both streams even
     * when reading throws.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try {
            int bufferSize = 32;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } finally {
            byteBuffer.close();
            if(inputStream!=null)
                inputStream.close();
        }
    }

    public static String[] addItem(String[] first, String item) {
        return addItems(first, new String[] { item });
    }

    /**
     * The result keeps first's items, then second's, in order; for example addItem({"a"}, "b")
     * gives {"a", "b"}.
     */
    public static String[] addItems(String[] first, String[] second) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, first);
        Collections.addAll(list, second);
        return list.toArray(new String[] {});
    }

    /**
     * Only Wi-Fi and mobile are checked, Wi-Fi first; any other network type leads to false.
     */
    public static boolean isNetworkConnected(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mCarrier = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mWifi != null && mWifi.isConnected()) {
            return true;
        } else if ( mCarrier != null && mCarrier.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blank as well as null input returns defaultValue, so noNull("  ", "x") gives "x".
     */
    public static String noNull(String str, String defaultValue) {
        if(stringIsNullOrEmpty(str))
            return defaultValue;
        return str;
    }

    public static String noNull(String str) {
        return noNull(str, "");
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getDeviceModel() {
        return "ANDROID";
    }
}
