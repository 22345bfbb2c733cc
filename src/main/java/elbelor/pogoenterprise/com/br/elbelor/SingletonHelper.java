package elbelor.pogoenterprise.com.br.elbelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lannezo.droid.core.dao.LoginDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rotinas comuns da instalacao dos apps: listas de apps a instalar e a remover, pastas dos
 * bundles e preferencias do app.
 */
public class SingletonHelper {

    public final static String PREFERENCE = "elbelor.pogoenterprise.com.br.elbelor";

    private final static String PUSH_NOTIFICATION_ENABLED = "push_notification_enabled";

    /**
     * Pasta, dentro da pasta de arquivos do app, onde os bundles sao baixados e descompactados.
     */
    private final static String APPS_FOLDER = "apps";

    public SingletonHelper() {
    }

    public static List<InstalledApplicationInfo> getAllInstalledApplication(Context context) {
        PogoDatabase db = new PogoDatabase(context);
        return db.getAllInstalledApplicationInfo();
    }

    /**
     * Apaga a linha do app e os arquivos dele: a pasta descompactada e o bundle baixado.
     */
    public static void removeAppplicationInfo(Context context, InstalledApplicationInfo applicationInfo) {
        PogoDatabase db = new PogoDatabase(context);
        db.removeApplication(applicationInfo);

        File appsDirectory = appsDirectory(context);

        if (applicationInfo._ApplicationFolder != null) {
            // O banco guarda o caminho do index.html ou do index.pdf; a pasta do app e a que o contem.
            File appFolder = new File(applicationInfo._ApplicationFolder);
            if (appFolder.isFile()) {
                appFolder = appFolder.getParentFile();
            }

            // Apaga apenas o que estiver dentro da pasta dos apps (apps web guardam a URL).
            if (isInside(appFolder, appsDirectory)) {
                deleteRecursive(appFolder);
            }
        }

        File bundle = new File(appsDirectory, bundleFileName(String.valueOf(applicationInfo._ApplicationID)));
        if (bundle.exists()) {
            bundle.delete();
        }
    }

    /**
     * Os apps instalados que o servidor nao lista mais ou lista como apagados (deletedApp).
     */
    public static List<InstalledApplicationInfo> getAllInstalledApplicationForRemove(Context context, List<InstalledApplicationInfo> installedList, List<ApplicationInfo> serverList) {
        List<InstalledApplicationInfo> listRemove = new ArrayList<>();

        for (InstalledApplicationInfo installed : installedList) {
            ApplicationInfo serverApp = findApplication(serverList, installed._ApplicationID);
            if (serverApp == null || Boolean.TRUE.equals(serverApp._deletedApp)) {
                listRemove.add(installed);
            }
        }
        return listRemove;
    }

    /**
     * Os apps do servidor que nao estao instalados ou cuja versao e maior que a instalada.
     * Apps marcados como apagados (deletedApp) nao sao instalados.
     */
    public static List<InstalledApplicationInfo> getAllInstalledApplicationForInstall(Context context, List<InstalledApplicationInfo> installedList, List<ApplicationInfo> serverList) {
        List<InstalledApplicationInfo> listInstall = new ArrayList<>();

        for (ApplicationInfo serverApp : serverList) {
            if (Boolean.TRUE.equals(serverApp._deletedApp)) {
                continue;
            }

            InstalledApplicationInfo installed = findApplication(installedList, serverApp._ApplicationID);
            if (installed == null || serverApp._ApplicationVersion > installed._ApplicationVersion) {
                listInstall.add(toInstalledApplicationInfo(serverApp, installed));
            }
        }
        return listInstall;
    }

    /**
     * Pasta onde os apps sao descompactados; criada quando nao existe.
     */
    public static String fullDirectory() {
        File directory = appsDirectory(ElbeLorMain.getAppContext());
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        return directory.getAbsolutePath();
    }

    /**
     * Caminho, dentro de fullDirectory(), para onde o bundle do app e baixado.
     */
    public static String fullPath(String fileName) {
        return fullDirectory() + "/" + bundleFileName(fileName);
    }

    /**
     * Id do app DefaultHome, gravado pelo AppUpdateFragment.
     */
    public static int getDefaultAppID(Context context) {
        return LoginDAO.getInstance().getDefaultHomeAppID(context);
    }

    /**
     * Push notifications ficam ligadas ate o usuario desligar.
     */
    public static boolean isPushNotificationEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return pref.getBoolean(PUSH_NOTIFICATION_ENABLED, true);
    }

    public static void recordPushNotification(Context context, boolean enabled) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PUSH_NOTIFICATION_ENABLED, enabled);
        edit.commit();
    }

    private static File appsDirectory(Context context) {
        return new File(context.getFilesDir(), APPS_FOLDER);
    }

    /**
     * O bundle leva a extensao .zip para nao ter o mesmo nome da pasta descompactada.
     */
    private static String bundleFileName(String fileName) {
        return fileName + ".zip";
    }

    private static <T extends ApplicationInfo> T findApplication(List<T> list, int applicationId) {
        for (T app : list) {
            if (app._ApplicationID == applicationId) {
                return app;
            }
        }
        return null;
    }

    /**
     * Copia o app do servidor para um InstalledApplicationInfo. Um app ja instalado mantem a
     * categoria; a ordem e dada depois por PogoDatabase.lastOrder.
     */
    private static InstalledApplicationInfo toInstalledApplicationInfo(ApplicationInfo serverApp, InstalledApplicationInfo installed) {
        InstalledApplicationInfo info = new InstalledApplicationInfo();
        info._ApplicationID = serverApp._ApplicationID;
        info._ApplicationName = serverApp._ApplicationName;
        info._ApplicationDescription = serverApp._ApplicationDescription;
        info._ApplicationMode = serverApp._ApplicationMode;
        info._ApplicationType = serverApp._ApplicationType;
        info._ApplicationIconURL = serverApp._ApplicationIconURL;
        info._ApplicationVersion = serverApp._ApplicationVersion;
        info._ApplicationDownloadURL = serverApp._ApplicationDownloadURL;
        info._ApplicationSupportsFullScreen = serverApp._ApplicationSupportsFullScreen;
        info._ApplicationLaunchPage = serverApp._ApplicationLaunchPage;
        info._deletedApp = serverApp._deletedApp;
        info._ApplicationJson = serverApp._ApplicationJson;
        info._AppsCategoryName = serverApp._AppsCategoryName;
        info._AppsCategoryColor = serverApp._AppsCategoryColor;
        info._DefaultHome = serverApp._DefaultHome;
        info.languages = serverApp.languages;

        // Apps web sao abertos pela URL; HYBRID e PDF recebem o caminho do index ao descompactar.
        info._FullPath = serverApp._ApplicationDownloadURL;

        if (installed != null) {
            info._CategoryID = installed._CategoryID;
        }
        return info;
    }

    private static boolean isInside(File file, File directory) {
        try {
            return file != null && file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            Log.e("SingletonHelper", "isInside", e);
            return false;
        }
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
