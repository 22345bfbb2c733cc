/*
 * Every start command first moves the service to the foreground on Android O and later. It then
 * either shuts everything down for STOP or registers the service as a listener with the GPS and
 * network providers. The listening flag keeps repeated start commands from registering twice. Each
 * fix is sent as a broadcast limited to this app's package, and onDestroy also removes the
 * updates.
 */
package elbelor.pogoenterprise.com.br.elbelor.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import elbelor.pogoenterprise.com.br.elbelor.R;

/**
 * Servico de localizacao. Iniciado (em foreground a partir do Android O) recebe as atualizacoes
 * de localizacao e envia cada uma no broadcast str_receiver, com os extras "latutide" e
 * "longitude" lidos pelo ElbeLorMain. Um intent com a action "STOP" encerra as atualizacoes e o
 * servico.
 */
public class GPSManagerService extends Service implements LocationListener {

    /**
     * This is the action of every location broadcast, and the receiver must register for this same
     * string.
     */
    public static String str_receiver = "elbelor.pogoenterprise.com.br.elbelor.gps.receiver";

    public static final String ACTION_STOP = "STOP";

    private static final String NOTIFICATION_CHANNEL_ID = "gps_manager_service";
    private static final int NOTIFICATION_ID = 5060;

    /**
     * Each provider reports at most about once every 5 seconds. A distance of 0 means any change
     * in position is reported.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 0;

    private LocationManager locationManager;
    /**
     * This becomes true once any provider is registered, and only stopLocationUpdates resets it.
     */
    private boolean listening = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Iniciado com startForegroundService, o servico precisa ir para foreground mesmo no STOP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Using the same NOTIFICATION_ID on every start updates the one notification instead
            // of adding new ones.
            startForeground(NOTIFICATION_ID, createNotification());
        }

        // A null intent is what the system delivers when it restarts a START_STICKY service, so it
        // is treated as a normal start.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopLocationUpdates();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
            // NOT_STICKY keeps the system from recreating the service after this explicit stop.
            return START_NOT_STICKY;
        }

        startLocationUpdates();
        // STICKY asks the system to recreate the service, with a null intent, if it kills the
        // process.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    private void startLocationUpdates() {
        if (listening) {
            return;
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // When both providers exist, both are registered, so broadcasts can arrive from either
            // source in turn.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // getAllProviders also lists disabled providers. Registering with a disabled one
                // just delivers nothing until it is enabled.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                    listening = true;
                }
            }
        } catch (SecurityException e) {
            // Sem permissao de localizacao: o ElbeLorMain so inicia o servico depois de concedida.
            Log.e("GPS", "requestLocationUpdates", e);
        }
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // Resetting the flag lets the next start command register again.
        listening = false;
    }

    private Notification createNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This is reached only on Android O and later, where NotificationChannel exists. Creating
        // a channel with an existing id keeps that channel.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.gps_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

        return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getString(R.string.gps_notification_text))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(str_receiver);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        // The key is spelled "latutide", and the receiver must use the same spelling. Both values
        // are sent as strings.
        intent.putExtra("latutide", String.valueOf(location.getLatitude()));
        intent.putExtra("longitude", String.valueOf(location.getLongitude()));
        sendBroadcast(intent);
    }

    // Necessarios antes do Android 11, onde LocationListener nao tem implementacao padrao.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
