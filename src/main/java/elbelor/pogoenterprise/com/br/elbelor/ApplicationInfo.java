/*
 * Holds one app-catalog entry and fills it from a JSON object, either passed directly or read out
 * of a SQLite cursor row. updateFromDatabase parses the stored JSON text and hands it to
 * updateFromJson, which sets the fields, maps numeric mode and type codes to the two enums, and
 * builds the language list through getLanguages. The parsed JSON is kept as text so generateJson
 * can return it unchanged, and isInstalled asks PogoDatabase whether this entry has a stored row.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInfo implements Serializable {

    public String _ApplicationLaunchPage;

    public enum ApplicationMode {
        WEB,
        HYBRID,
        WEB_EXTERNAL,
        PDF
    }

    public enum ApplicationType {
        WIDGET,
        APPLICATION
    }

    public int _ApplicationID;
    public String _ApplicationName;
    /**
     * updateFromJson overwrites this default with optString, which gives an empty string when the
     * key is absent, so the default only survives until the first parse.
     */
    public String _ApplicationDescription = "Sem descricao no JSON";
    public ApplicationMode _ApplicationMode;
    public String _ApplicationIconURL;
    public int _ApplicationVersion;
    public String _ApplicationDownloadURL;
    public int _ApplicationSupportsFullScreen;
    public Boolean _deletedApp;
    public String _ApplicationJson;
    public ApplicationType _ApplicationType;
    public String _AppsCategoryName;
    public String _AppsCategoryColor;

    public Boolean _DefaultHome;

    public List<LanguageVO> languages;

    /**
     * @param c - Cursor retrieved from the Sqlite database. Column 2 holds the application JSON, column 5 the launch page.
     */
    public void updateFromDatabase(Cursor c) {
        try {
            // The launch page is read only after the JSON parses; a null cursor or a null JSON
            // column leaves every field as it was.
            if (c != null && c.getString(2) != null) {
                JSONObject json = new JSONObject(c.getString(2));
                updateFromJson(json);
                _ApplicationLaunchPage = c.getString(5);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh PogoDatabase is built on each call, and any non-null lookup result counts as
     * installed.
     */
    public Boolean isInstalled(Context applicationContext) {
        PogoDatabase poDatabase = new PogoDatabase(applicationContext);
        ApplicationInfo info = poDatabase.getInstalledApplicationInfo(this);
        if (info != null)
            return true;
        return false;
    }

    public void updateFromJson(JSONObject json) {
        try {
            // ApplicationId, ApplicationMode, ApplicationVersion and ApplicationSupportsFullScreen
            // are read with getInt or getString, so a missing key surfaces as a RuntimeException.
            _ApplicationID = json.getInt("ApplicationId");
            _ApplicationName = json.optString("ApplicationName");
            _ApplicationDescription = json.optString("ApplicationDescription");
            // Only the mode "2" branches read the type with optString, so a missing type there
            // falls through instead of throwing. For example, mode "4" with type "1" gives PDF and
            // WIDGET. A pair not listed, such as mode "3" with type "1", leaves both enum fields
            // unchanged.
            if (json.getString("ApplicationMode").equals("2") && json.optString("ApplicationType").equals("2")) {
                _ApplicationMode = ApplicationMode.HYBRID;
                _ApplicationType = ApplicationType.APPLICATION;
            } else if (json.getString("ApplicationMode").equals("2") && json.optString("ApplicationType").equals("1")) {
                _ApplicationMode = ApplicationMode.HYBRID;
                _ApplicationType = ApplicationType.WIDGET;
            } else if (json.getString("ApplicationMode").equals("1") && json.getString("ApplicationType").equals("2")) {
                _ApplicationMode = ApplicationMode.WEB;
                _ApplicationType = ApplicationType.APPLICATION;
            } else if (json.getString("ApplicationMode").equals("1") && json.getString("ApplicationType").equals("1")) {
                _ApplicationMode = ApplicationMode.WEB;
                _ApplicationType = ApplicationType.WIDGET;
            } else if (json.getString("ApplicationMode").equals("3") && json.getString("ApplicationType").equals("2")) {
                _ApplicationMode = ApplicationMode.WEB_EXTERNAL;
                _ApplicationType = ApplicationType.APPLICATION;
            } else if (json.getString("ApplicationMode").equals("4") && json.getString("ApplicationType").equals("2")) {
                _ApplicationMode = ApplicationMode.PDF;
                _ApplicationType = ApplicationType.APPLICATION;
            }else if (json.getString("ApplicationMode").equals("4") && json.getString("ApplicationType").equals("1")) {
                _ApplicationMode = ApplicationMode.PDF;
                _ApplicationType = ApplicationType.WIDGET;
            }

            _ApplicationIconURL = json.optString("ApplicationIconURL");
            _ApplicationDownloadURL = json.optString("ApplicationDownloadURL");
            _deletedApp = json.optBoolean("deletedApp");
            _ApplicationVersion = json.getInt("ApplicationVersion");
            _ApplicationSupportsFullScreen = json.getInt("ApplicationSupportsFullScreen");

            _AppsCategoryName = json.optString("AppsCategoryName");
            _AppsCategoryColor = json.optString("AppsCategoryColor");

            // Absent or non-boolean values become false, and optBoolean on deletedApp behaves the
            // same way.
            _DefaultHome = json.optBoolean("defaultHome", false);

            // Without a languages key, any list from an earlier parse is kept.
            if (json.has("languages"))
                getLanguages(json.getJSONArray("languages"));
            // This is set last, so it is only stored when every required key parsed.
            _ApplicationJson = json.toString();

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void getLanguages(JSONArray languagesArray) throws JSONException {
        if (languagesArray != null && languagesArray.length() > 0) {
            // Only the first array element is examined; any later elements are ignored.
            JSONObject arrItem = languagesArray.getJSONObject(0);

            if (arrItem != null && arrItem.has("br.com.pogoenterprise.appcenter.data.vo.AppCenterLanguages")) {
                JSONArray array = null;
                // The nested key may hold an array or a single object, and both cases end up as an
                // array here.
                try {
                    array = arrItem.getJSONArray("br.com.pogoenterprise.appcenter.data.vo.AppCenterLanguages");
                } catch (JSONException je) {
                    // A single language comes as an object instead of an array
                    JSONObject temp = arrItem.getJSONObject("br.com.pogoenterprise.appcenter.data.vo.AppCenterLanguages");
                    array = new JSONArray();
                    array.put(temp);
                }

                if (array != null && array.length() > 0) {

                    // The list is replaced only when the nested array is non-empty. Entries that
                    // fail validateLanguageJSON are dropped, so the list can still end up empty.
                    languages = new LinkedList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject temp = array.getJSONObject(i);
                        if(LanguageVO.validateLanguageJSON(temp)) {
                            LanguageVO language = new LanguageVO(temp);
                            languages.add(language);
                        }
                    }
                }
            }
        }
    }

    public String generateJson(){

        return _ApplicationJson;
    }
}
