/*
 * Handles incoming Firebase Cloud Messaging messages in two independent passes. The notification
 * part is matched to a NotificationTypeEnum by its title and, when the tag starts with a number,
 * posted through the system NotificationManager under that number; formula notifications also get
 * a mute action that broadcasts to NotificationActions. The data part, when its NotificationType
 * id is WidgetUpdateValue, hands the widget id, type and value to WidgetHelper on the main thread.
 * The private builders share one channel id and create the channel on API 26 and later before
 * building. Any exception thrown inside onMessageReceived is logged and ends handling of that
 * message.
 */
package essentials.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvinix.smart.house.LoginActivity;
import com.lanvinix.smart.house.R;

import essentials.Enums.NotificationTypeEnum;
import essentials.Enums.WidgetTypeEnum;
import essentials.HelperClasses.NotificationActions;
import essentials.HelperClasses.WidgetHelper;

import java.util.Map;
import java.util.Scanner;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Null when the message carries only a data payload; the data part below is then still
            // processed.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if(notification!=null){
                // The title must equal a description exactly, e.g. "Formula notification" selects
                // FormulaNotification.
                NotificationTypeEnum notificationTypeEnum = NotificationTypeEnum.FindByDesc(notification.getTitle());
                String tag = notification.getTag();
                String title = notification.getTitle();
                String body = notification.getBody();

                // The tag must start with an integer, which becomes both the notification id and
                // the formula id. A missing or non-numeric tag, or a title matching no type, shows
                // nothing, and the data payload is still handled.
                Scanner sc = new Scanner(String.valueOf(tag));
                if (sc.hasNextInt() && notificationTypeEnum != null) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reads the first token of the tag, so "42" or "42 x" gives 42; posting again
                    // with the same id replaces the earlier notification.
                    final int notificationId = sc.nextInt();

                    NotificationCompat.Builder notificationBuilder = null;
                    // A WidgetUpdateValue title shows nothing.
                    switch (notificationTypeEnum) {
                        case ControllerNotification:
                            notificationBuilder = GetNotification(this, notificationManager, title, body);
                            if (notificationBuilder != null) {
                                notificationManager.notify(notificationId, notificationBuilder.build());
                            }
                            break;

                        case FormulaNotification:
                            notificationBuilder = GetNotification(this, notificationManager, title, body);
                            if (notificationBuilder != null) {
                                Intent intentAction1 = new Intent(this, NotificationActions.class);
                                // Uses the same action string and target class as the mute buttons
                                // built by GetNormalView and GetExpandedView.
                                intentAction1.setAction("com.lanvinix.smart.house.MUTE");
                                intentAction1.putExtra("formulaId", notificationId);
                                // Intents are compared without their extras, so the notification
                                // id is the request code: each notification keeps its own
                                // PendingIntent and formulaId.
                                PendingIntent pIntentAction1 = PendingIntent.getBroadcast(this, notificationId, intentAction1, PendingIntent.FLAG_UPDATE_CURRENT);

                                notificationBuilder.addAction(R.drawable.notification_icon, "mute", pIntentAction1);
                                // Posted only after the action is added, since build fixes the
                                // actions into the notification.
                                notificationManager.notify(notificationId, notificationBuilder.build());
                            }
                            break;
                    }
                }
            }

            // Handled whether or not a notification was shown above, since both parts may arrive
            // in one message.
            Map<String, String> data = remoteMessage.getData();
            if ((data != null) && (!data.isEmpty())) {
                String notificationType = data.get("NotificationType");

                // A missing NotificationType key gives null here and the Scanner constructor
                // throws, ending in the catch.
                Scanner scNotificationType = new Scanner(notificationType);
                // Example: NotificationType "1" selects WidgetUpdateValue, while "3" selects
                // FormulaNotification, which reaches default and does nothing.
                NotificationTypeEnum notificationTypeEnum = (scNotificationType.hasNextInt()) ? NotificationTypeEnum.FindByTypeId(scNotificationType.nextInt()) : null;

                // Switching on a null enum throws NullPointerException, so a non-numeric or
                // unknown type id also ends in the catch.
                switch (notificationTypeEnum) {
                    case WidgetUpdateValue:
                        Context ctx = this;
                        String tag = data.get("WidgetId");
                        String value = data.get("Value");

                        String widgetType = data.get("WidgetType");
                        // A missing WidgetType throws like NotificationType; a non-numeric or
                        // unknown one leaves the type null, which is passed on as is.
                        Scanner sc = new Scanner(widgetType);

                        WidgetTypeEnum widgetTypeEnum = null;
                        if (sc.hasNextInt()) {
                            int id = sc.nextInt();
                            widgetTypeEnum = WidgetTypeEnum.FindByTypeId(id);
                        }
                        // widgetTypeEnum is assigned twice, so the Runnable cannot capture it;
                        // this final copy it can.
                        final WidgetTypeEnum finalWidgetTypeEnum = widgetTypeEnum;
                        // Parsed here, so a missing or non-numeric WidgetId ends in the catch below.
                        final long widgetId = Long.valueOf(tag);

                        // The update runs later on the main thread, after this method has
                        // returned.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Exceptions thrown here occur on the main thread outside the try,
                                // so the catch below does not see them.
                                WidgetHelper.UpdateDBWidgetValue(ctx, finalWidgetTypeEnum, widgetId, value);
                            }
                        });
                        break;

                    default:
                        break;
                }
            }
        }catch (Exception e) {
            Log.e("messageReveiced", e.getMessage());
        }
    }

    /**
     * Builds, but does not post, a standard notification so the caller can add actions before
     * build; the message is both the content text and the subtext.
     */
    private NotificationCompat.Builder GetNotification(Context context, NotificationManager notificationManager, String title, String message){
        Intent intent = new Intent(context, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginActivity to the top and closes
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification asks for the same PendingIntent (same intent, request code 0), and
        // FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The same id names the channel created below and the builder's channel, which on API 26
        // and later decides how the notification is presented.
        String channelId = getString(R.string.default_notification_channel_id);

        // Channels exist from API 26 on; creating an existing one again changes nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            // The first value is the delay and the second the vibration length, both in
            // milliseconds.
            mChannel.setVibrationPattern(new long[]{ 500, 500});
            mChannel.setLightColor(Color.RED);
            // Hides the notification's content on a secure lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannel);
        }

        // On API 26 and later the channel's sound, lights and vibration apply; the builder's sound
        // and its lights, 2000 ms on and 2000 ms off, matter only on older versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.RED, 2000, 2000)
                .setSubText(message)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent);

        return notificationBuilder;
    }

    /**
     * Posts a notification built from the custom collapsed and expanded layouts with the mute
     * button shown, using the same channel setup as GetNotification.
     */
    private void NotifyFormula(Context context, int id, String title, String message) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = getString(R.string.default_notification_channel_id);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{ 500, 500});
            mChannel.setLightColor(Color.RED);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.RED, 2000, 2000)
                .setSubText(message)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(GetNormalView(id, title, true))
                .setCustomBigContentView(GetExpandedView(id, title, message, true))
                .setContentIntent(pendingIntent);

        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Like NotifyFormula but with the mute button hidden in both layouts, no content intent, and a
     * mute action that carries no PendingIntent.
     */
    private void NotifyController(Context context, int id, String title, String message) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri defaultSoundUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = getString(R.string.default_notification_channel_id);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{ 500, 500});
            mChannel.setLightColor(Color.RED);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setSubText(message)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(GetNormalView(id,  title, false))
                .setCustomBigContentView(GetExpandedView(id, title, message, false))
                .setLights(Color.RED, 2000, 2000)
                .addAction(R.drawable.notification_icon, "mute", null);

        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Collapsed custom layout: shows the title, and the mute button only when isFormula is true.
     */
    private RemoteViews GetNormalView(int id, String title, boolean isFormula)
    {
        RemoteViews remoteView = new RemoteViews(this.getPackageName(), R.layout.layout_notification_normal);

        remoteView.setTextViewText(R.id.lblTitle, title);
        remoteView.setViewVisibility(R.id.btnMute, (isFormula) ? View.VISIBLE : View.GONE);

        Intent intentAction1 = new Intent(this, NotificationActions.class);
        intentAction1.setAction("com.lanvinix.smart.house.MUTE");
        intentAction1.putExtra("notificationAction", "mute 0");
        intentAction1.putExtra("notificationAction1", "mute 1");
        intentAction1.putExtra("formulaId", id);

        // GetExpandedView builds an equal intent with the same request code, so both views share
        // one PendingIntent; FLAG_UPDATE_CURRENT just rewrites its identical extras.
        PendingIntent pIntentAction1 = PendingIntent.getBroadcast(this, id, intentAction1, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.btnMute, pIntentAction1);

        return remoteView;
    }

    /**
     * Expanded custom layout: the collapsed view's title and mute button plus the message text.
     */
    private RemoteViews GetExpandedView(int id, String title, String message, boolean isFormula)
    {
        RemoteViews remoteView = new RemoteViews(this.getPackageName(), R.layout.layout_notification_expanded);
        remoteView.setTextViewText(R.id.lblTitle, title);
        remoteView.setViewVisibility(R.id.btnMute, (isFormula) ? View.VISIBLE : View.GONE);
        remoteView.setTextViewText(R.id.lblMessage, message);

        Intent intentAction1 = new Intent(this, NotificationActions.class);
        intentAction1.setAction("com.lanvinix.smart.house.MUTE");
        intentAction1.putExtra("notificationAction", "mute 0");
        intentAction1.putExtra("notificationAction1", "mute 1");
        intentAction1.putExtra("formulaId", id);

        PendingIntent pIntentAction1 = PendingIntent.getBroadcast(this, id, intentAction1, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.btnMute, pIntentAction1);

        return remoteView;
    }
}
