/*
 * Keeps one SQLite row per installed app, keyed uniquely by application id, and rebuilds
 * InstalledApplicationInfo objects from rows by calling updateFromDatabase on each cursor
 * position. Every read goes through query, which sorts by application_order and then by _id. Each
 * read and write method opens the database itself and closes it in a finally block, so callers
 * never hold a connection. addApplication overwrites the row of an app with the same id, and
 * lastOrder places a newly installed app after the current highest order.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Banco SQLite dos apps instalados. Cada app ocupa uma linha, lida por
 * ApplicationInfo.updateFromDatabase e InstalledApplicationInfo.updateFromDatabase pelo indice
 * das colunas, na ordem de COLUMNS.
 */
public class PogoDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pogo_installed_apps.db";
    /**
     * Raising this value runs onUpgrade, which drops the table and forgets every installed app.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_INSTALLED_APPS = "installed_apps";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_APPLICATION_ID = "application_id";
    private static final String COLUMN_APPLICATION_JSON = "application_json";
    private static final String COLUMN_APPLICATION_PATH = "application_path";
    private static final String COLUMN_APPLICATION_ORDER = "application_order";
    private static final String COLUMN_LAUNCH_PAGE = "launch_page";
    private static final String COLUMN_CATEGORY_ID = "category_id";

    /**
     * 0 id da linha, 1 id do app, 2 JSON do app, 3 pasta ou caminho completo, 4 ordem,
     * 5 pagina inicial, 6 id da categoria.
     */
    private static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_APPLICATION_ID,
            COLUMN_APPLICATION_JSON,
            COLUMN_APPLICATION_PATH,
            COLUMN_APPLICATION_ORDER,
            COLUMN_LAUNCH_PAGE,
            COLUMN_CATEGORY_ID
    };

    public PogoDatabase(Context context) {
        // No cursor factory is given, so plain SQLite cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on application_id is what lets CONFLICT_REPLACE in addApplication
        // swap out an app's old row instead of adding a second row for the same id.
        db.execSQL("CREATE TABLE " + TABLE_INSTALLED_APPS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_APPLICATION_ID + " INTEGER NOT NULL UNIQUE, "
                + COLUMN_APPLICATION_JSON + " TEXT, "
                + COLUMN_APPLICATION_PATH + " TEXT, "
                + COLUMN_APPLICATION_ORDER + " INTEGER, "
                + COLUMN_LAUNCH_PAGE + " TEXT, "
                + COLUMN_CATEGORY_ID + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: the rows are discarded and an empty table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INSTALLED_APPS);
        onCreate(db);
    }

    /**
     * Todos os apps instalados, na ordem deles.
     */
    public ArrayList<InstalledApplicationInfo> getAllInstalledApplicationInfo() {
        // A null selection selects every row.
        return query(null, null);
    }

    /**
     * O app instalado com o mesmo id, ou null se ele nao estiver instalado.
     */
    public InstalledApplicationInfo getInstalledApplicationInfo(ApplicationInfo applicationInfo) {
        // Only the id of applicationInfo is used for the lookup.
        return getInstalledApplicationInfo(applicationInfo._ApplicationID);
    }

    private InstalledApplicationInfo getInstalledApplicationInfo(int applicationId) {
        ArrayList<InstalledApplicationInfo> list = query(COLUMN_APPLICATION_ID + " = ?",
                new String[]{String.valueOf(applicationId)});
        // The unique application_id allows at most one match, so the first element is the whole
        // result; no match gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Os apps das linhas selecionadas, na ordem deles.
     */
    private ArrayList<InstalledApplicationInfo> query(String selection, String[] selectionArgs) {
        ArrayList<InstalledApplicationInfo> list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        // Rows with equal order come out by _id, which is insertion order. Example: two rows with
        // order 2 and _id 5 and 3 are returned as _id 3, then _id 5.
        Cursor cursor = db.query(TABLE_INSTALLED_APPS, COLUMNS, selection, selectionArgs, null, null,
                COLUMN_APPLICATION_ORDER + " ASC, " + COLUMN_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                InstalledApplicationInfo info = new InstalledApplicationInfo();
                // updateFromDatabase reads by column index, so COLUMNS must keep the order
                // documented above.
                info.updateFromDatabase(cursor);
                list.add(info);
            }
        } finally {
            cursor.close();
            // Closing here is safe because each later call reopens the database through the
            // helper.
            db.close();
        }
        return list;
    }

    /**
     * Grava o app, substituindo a linha dele se ja estiver instalado.
     */
    public void addApplication(InstalledApplicationInfo applicationInfo) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // toContentValues sets no _id, so a replaced row gets a new _id and moves behind other
            // rows with the same order.
            db.insertWithOnConflict(TABLE_INSTALLED_APPS, null, toContentValues(applicationInfo),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    public void updateInstalledApplicationInfo(InstalledApplicationInfo applicationInfo) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // If no row has this application id, nothing is changed and no row is inserted.
            db.update(TABLE_INSTALLED_APPS, toContentValues(applicationInfo), COLUMN_APPLICATION_ID + " = ?",
                    new String[]{String.valueOf(applicationInfo._ApplicationID)});
        } finally {
            db.close();
        }
    }

    /**
     * Apaga a linha do app.
     */
    public void removeApplication(InstalledApplicationInfo applicationInfo) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_INSTALLED_APPS, COLUMN_APPLICATION_ID + " = ?",
                    new String[]{String.valueOf(applicationInfo._ApplicationID)});
        } finally {
            db.close();
        }
    }

    /**
     * Da a um app ainda nao instalado a posicao depois do ultimo; um app instalado mantem a sua.
     * @return a ordem gravada em applicationInfo._Ordem
     */
    public Integer lastOrder(InstalledApplicationInfo applicationInfo) {
        // An app that is already installed keeps its position, so updating it does not move it in
        // the list.
        InstalledApplicationInfo installed = getInstalledApplicationInfo(applicationInfo._ApplicationID);
        if (installed != null) {
            applicationInfo._Ordem = installed._Ordem;
            return applicationInfo._Ordem;
        }

        SQLiteDatabase db = getReadableDatabase();
        // This reopens the database, because getInstalledApplicationInfo has already closed it.
        Cursor cursor = db.rawQuery("SELECT MAX(" + COLUMN_APPLICATION_ORDER + ") FROM " + TABLE_INSTALLED_APPS, null);
        try {
            // On an empty table MAX returns a single NULL row, which takes the else branch.
            // Example: with stored orders 0, 1 and 4, the new app gets 5.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                applicationInfo._Ordem = cursor.getInt(0) + 1;
            } else {
                applicationInfo._Ordem = 0;
            }
        } finally {
            cursor.close();
            db.close();
        }
        return applicationInfo._Ordem;
    }

    /**
     * O nome do app no idioma informado (ex.: "pt"), tirado dos idiomas do app, ou null.
     */
    public String getLocalizedApplcationName(int applicationId, String language) {
        InstalledApplicationInfo installed = getInstalledApplicationInfo(applicationId);
        if (installed == null || installed.languages == null) {
            return null;
        }

        for (LanguageVO languageVO : installed.languages) {
            // The comparison ignores case, so "PT" matches "pt", and the first matching entry
            // wins.
            if (languageVO._LanguageCode.equalsIgnoreCase(language)) {
                return languageVO._ApplicationName;
            }
        }
        return null;
    }

    private ContentValues toContentValues(InstalledApplicationInfo applicationInfo) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLICATION_ID, applicationInfo._ApplicationID);
        // The full JSON from generateJson is stored, so fields without their own column can still
        // be read back.
        values.put(COLUMN_APPLICATION_JSON, applicationInfo.generateJson());
        // Only one path is stored: _FullPath when it is set, otherwise the application folder.
        values.put(COLUMN_APPLICATION_PATH, applicationInfo._FullPath != null ? applicationInfo._FullPath : applicationInfo._ApplicationFolder);
        values.put(COLUMN_APPLICATION_ORDER, applicationInfo._Ordem);
        values.put(COLUMN_LAUNCH_PAGE, applicationInfo._ApplicationLaunchPage);
        values.put(COLUMN_CATEGORY_ID, applicationInfo._CategoryID);
        return values;
    }
}
