/*
 * IntentService that posts a notification when it is started with ACTION_NOTIFY_ABOUT_PLANS; any
 * other action, or a null intent, does nothing.
 */
package ru.miterix.saver.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ru.miterix.saver.R;

/**
 * Сервис для уведомления пользователя о запланированных операциях
 */

public class PlansAlarmService extends IntentService {

    public static final String ACTION_NOTIFY_ABOUT_PLANS = "ru.miterix.saver.services.action.ACTION_NOTIFY_ABOUT_PLANS";

    public PlansAlarmService() {
        // The name labels the worker thread on which onHandleIntent runs.
        super("PlansAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_NOTIFY_ABOUT_PLANS.equals(action))
                showNotification();
        }
    }

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification_piggy);
        builder.setContentTitle("Здравствуйте!");
        builder.setContentText("Проверка работы сигнализации, без паники.");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed ID means each new notification replaces one still shown instead of adding
        // another.
        int ID = 1;
        mNotificationManager.notify(ID, builder.build());
    }
}
