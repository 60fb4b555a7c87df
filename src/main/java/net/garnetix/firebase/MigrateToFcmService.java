/*
 * A started service that fetches the current FCM token asynchronously. On success it stores the
 * token, marks the device registered, counts the update and starts sending the token to the
 * server. Whether or not the fetch succeeds, the service stops itself once the fetch completes.
 */
package net.garnetix.firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.FirebaseMessaging;

import net.garnetix.data.network.SendDeviceTokenService;
import net.garnetix.preferences.Preferences;

/**
 * Registers a device not yet registered on FCM: stores its token and sends it to the server.
 */
public class MigrateToFcmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Preferences.getInstance().setDeviceToken(task.getResult());
                Preferences.getInstance().setRegistered();
                Preferences.getInstance().incrementTokenUpdateCount();
                SendDeviceTokenService.start();
            }
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            stopSelf(startId);
        });
        // Because the service is not sticky, the system does not restart it if the process dies
        // before the token arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
