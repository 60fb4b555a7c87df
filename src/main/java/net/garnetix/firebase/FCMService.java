/*
 * Receives Firebase data messages, decides whether to show a system notification, and always
 * rebroadcasts the raw data to the app. onMessageReceived shows a notification only when the data
 * has a "message" entry. pushNotification then reads the type code "t" from the JSON in "params"
 * and picks a notification kind. Some kinds are shown always, others only when Garnetix reports
 * the app came from the background. sendNotification builds the tap intent and the channel,
 * createNotification and setupContent fill in icons and text, and the kind is reused as the
 * notification id.
 */
package net.garnetix.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.json.JSON;

public class FCMService extends FirebaseMessagingService {
    public static final String SYSTEM = "System";
    /**
     * These kinds double as notification ids in sendNotification, so a new notification of one
     * kind replaces the earlier one of the same kind.
     */
    private static final int DEFAULT = 0;
    private static final int RECORD = 1;
    private static final int NOTIFICATION = 2;
    private static final int CHAT = 3;
    private static final int REVIEW = 4;
    private static final int CREATE_DIALOG = 5;
    private static final int BONUSES = 6;

    @Override
    public void onMessageReceived(RemoteMessage received) {
        Map<String, String> params = received.getData();

        // The notification is handled before the broadcast. A data message without "message" is
        // only broadcast.
        if (checkPush(params)) pushNotification(params);

        Intent intent = new Intent(Garnetix.getPushIntent());
        Bundle extras = new Bundle();
        // Every data entry is copied as a string into a nested Bundle under "extra", so receivers
        // read it with getBundleExtra("extra").
        for (String key : params.keySet()) extras.putString(key, params.get(key));
        intent.putExtra("extra", extras);
        sendBroadcast(intent);
    }

    /**
     * Debug aid that does nothing unless the app is debuggable. It lists each data entry as
     * key:value on its own line.
     */
    public void send(Map<String, String> params) {
        if (Garnetix.isDebuggable()) {
            String message = "";
            for (String key : params.keySet()) message += key + ":" + params.get(key) + "\n";

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(net.garnetix.R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentTitle(SYSTEM)
                    .setWhen(System.currentTimeMillis());

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message).setBigContentTitle(SYSTEM);
            builder.setContentText(message);
            builder.setStyle(style);
            Notification notification = builder.build();
            // Using the truncated current time as the id gives each debug notification its own
            // slot instead of replacing the last one.
            manager.notify((int) System.currentTimeMillis(), notification);
        }
    }

    private void pushNotification(Map<String, String> params) {
        String param = params.get("params");
        // Without "params" there is no type, so the message is shown at once as DEFAULT, even when
        // the app is in the foreground.
        if (param == null) {
            sendNotification(params, DEFAULT);
            return;
        }

        JSON json = new JSON(param);
        String type = json.getString("t");
        // Type "n" and a missing "params" are shown in any app state. A null type and the other
        // known types are shown only from the background. An unrecognized type shows nothing. For
        // example, {"t":"msg"} while in the foreground gives no notification but is still
        // broadcast.
        if (type == null) sendNotificationBackground(params, DEFAULT);
        else if (type.equals("n")) sendNotification(params, NOTIFICATION);
        else if (isEntry(json)) sendNotificationBackground(params, RECORD);
        else if (type.equals("msg")) sendNotificationBackground(params, CHAT);
        else if (type.equals("dialog_create")) sendNotificationBackground(params, CREATE_DIALOG);
        else if (type.equals("rvn")) sendNotificationBackground(params, REVIEW);
        else if (type.equals("bn")) sendNotificationBackground(params, BONUSES);
    }

    public boolean isEntry(JSON json) {
        // Called only after the type was found non-null. The codes "ir", "dr" and "ur" all map to
        // RECORD.
        return json.getString("t").equals("ir") || json.getString("t").equals("dr") || json.getString("t").equals("ur");
    }

    private boolean checkPush(Map<String, String> params) {
        // The empty check comes first. A map with no "message" key also returns false.
        if (params.isEmpty()) return false;
        return params.get("message") != null;
    }

    private void sendNotificationBackground(Map<String, String> params, int type) {
        boolean inBackground = ((Garnetix) getApplication()).fromBackground();
        if (inBackground) sendNotification(params, type);
    }

    private void sendNotification(Map<String, String> params, int type) {
        String message = params.get("message");
        String badges = params.get("badges");
        /* send notification */
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The channel is registered before notify, and
        // registering the same channel again only updates it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = Garnetix.getConfig().getChannel();
            manager.createNotificationChannel(channel);
        }

        Intent intent = createStartIntent();
        // A unique action makes each intent distinct when PendingIntents are matched. With request
        // code 0 and FLAG_UPDATE_CURRENT, this stops one notification's extras from overwriting
        // another's pending intent.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
        // The opened activity receives the raw "params" JSON text as "extra", and push=1 to show
        // it was started from a notification.
        intent.putExtra("extra", params.get("params"));
        intent.putExtra("push", 1);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // From Android S a PendingIntent must state its mutability, so FLAG_MUTABLE is added there
        // and 0 is used on earlier versions.
        int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(Garnetix.getAppContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag);

        Notification notification = createNotification(badges, pendingIntent, message, type);
        manager.notify(type, notification);
    }

    /**
     * Protected so a subclass can start a different activity. By default it opens the configured
     * main activity.
     */
    protected Intent createStartIntent() {
        return new Intent(Garnetix.getAppContext(), Garnetix.getConfig().getMainActivityClass());
    }

    private Notification createNotification(String badges, PendingIntent pendingIntent, String message, int type) {
        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From O the builder must name the channel registered in sendNotification.
            builder = new NotificationCompat.Builder(this, Garnetix.getConfig().getChannel().getId());
        } else builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis());
        setupContent(builder, badges, message, type);
        return builder.build();
    }

    private void setupContent(NotificationCompat.Builder builder, String badges, String message, int type) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message).setBigContentTitle(Garnetix.getStr(R.string.app_name));
        builder.setContentText(message);
        builder.setContentTitle(Garnetix.getStr(R.string.app_name));

        // The count is shown only for RECORD. For example, badges "3" sets number 3 and clears the
        // summary text, while "1" or an empty string adds nothing. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (badges != null && !badges.isEmpty() && type == RECORD) {
            int number = Integer.valueOf(badges);
            if (number > 1) {
                builder.setNumber(number);
                style.setSummaryText("");
            }
        }
        builder.setStyle(style);
    }
}
