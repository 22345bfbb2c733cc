package elbelor.pogoenterprise.com.br.elbelor;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One entry of an application's "languages": a language code, e.g. "pt", and the application
 * name in that language.
 */
public class LanguageVO implements Serializable {

    public static final String KEY_LANGUAGE_CODE = "languageCode";
    public static final String KEY_APPLICATION_NAME = "applicationName";

    public String _LanguageCode;
    public String _ApplicationName;

    public LanguageVO(JSONObject json) {
        _LanguageCode = json.optString(KEY_LANGUAGE_CODE);
        _ApplicationName = json.optString(KEY_APPLICATION_NAME);
    }

    /**
     * Both the language code and the name are required.
     */
    public static boolean validateLanguageJSON(JSONObject json) {
        return json != null && hasText(json, KEY_LANGUAGE_CODE) && hasText(json, KEY_APPLICATION_NAME);
    }

    private static boolean hasText(JSONObject json, String key) {
        return !json.isNull(key) && json.optString(key).trim().length() > 0;
    }
}
