/*
 * An application record extended with its folder, path, display order and category, filled from a
 * database cursor. changeOrder saves the new order through PogoDatabase. getApplicationName
 * prefers a name localized to the device language.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

public class InstalledApplicationInfo extends ApplicationInfo implements Cloneable {

    public String _ApplicationFolder;
    public String _FullPath;
    public Integer _Ordem;
    public Integer _CategoryID;

    private static final long serialVersionUID = -4720404819275691698L;

    @Override
    public void updateFromDatabase(Cursor cursor){
        super.updateFromDatabase(cursor);

        // Both the folder and the full path come from column 3, so they start out equal.
        this._ApplicationFolder = cursor.getString(3);
        this._FullPath = cursor.getString(3);
        this._Ordem = cursor.getInt(4);
        this._CategoryID = cursor.getInt(6);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Persists immediately; each call writes the whole record through PogoDatabase.
     */
    public void changeOrder(Context context, Integer newPosition) {
        this._Ordem = newPosition;
        this.update(context);
    }

    private void update(Context context) {
        PogoDatabase db = new PogoDatabase(context);
        db.updateInstalledApplicationInfo(this);
    }

    public String getApplicationName(Context context) {
        if(context != null) {
            PogoDatabase database = new PogoDatabase(context);
            // The ISO language code of the default locale, for example "pt" or "en", selects the
            // localized name.
            String lang = Locale.getDefault().getLanguage();

            String appName = database.getLocalizedApplcationName(this._ApplicationID, lang);

            if (appName != null) {
                return appName;
            }
        }

        // Used when no context is given or the database returns no localized name.
        return _ApplicationName;
    }
}
