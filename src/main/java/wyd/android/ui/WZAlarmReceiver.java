/*
 * Relays an alarm broadcast to WZAlarmService by starting the service with a copy of the
 * broadcast's extras.
 */
package wyd.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that WZNotification.scheduleLocalNotification sets and hands its "title" and
 * "content" extras to WZAlarmService, which posts the notification.
 */
public class WZAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("WZAlarmReceiver onReceive");

        Intent service = new Intent(context, WZAlarmService.class);
        // Copies every extra, so the service sees exactly the extras the alarm carried.
        service.putExtras(intent);
        context.startService(service);
    }
}
