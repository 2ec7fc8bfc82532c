/*
 * Schedules and cancels local notifications with AlarmManager, and opens URLs in a viewing app.
 * The setters keep the title, content, trigger time and id in static fields, and
 * scheduleLocalNotification reads them. The setters must therefore run before it, and their values
 * carry over to later schedules until replaced. The alarm broadcasts to WZAlarmReceiver with the
 * title and content as extras.
 */
package wyd.android.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WZNotification {

    private static Activity m_activity;
    private static PendingIntent pendingIntent;
    private static Bundle m_bundle = new Bundle();
    private static long m_time;
    private static int m_id;

    public static void setActivity(Activity activity) {

        m_activity = activity;
        // Also handed to WZAlarmService, so that tapping the notification reopens this activity.
        WZAlarmService.setActivity(m_activity);
    }

    public static void setPushTimeWithString(String time) {
        // The string is parsed in the default time zone into epoch milliseconds. A string that
        // fails to parse leaves m_time at its previous value, which is 0 at first.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date;
        try {
            date = sdf.parse(time);
            System.out.println("=========== 日期格式化成毫秒输出 ============");
            System.out.println(date.getTime());
            m_time = date.getTime();
        } catch (Exception e) {
            System.out.println("setPushTimeWithString throw exception: " + e.getMessage());
        }
    }

    public static void setPushContent(String content) {

        m_bundle.putString("content", content);
    }

    public static void setNotiId(int id) {
        System.out.println("setNotiId key=" + id);
        m_id = id;

    }

    public static boolean scheduleLocalNotification() {

        Intent it = new Intent(m_activity, WZAlarmReceiver.class);
        it.putExtras(m_bundle);
        System.out.print(m_bundle);
        // The alarm is keyed by m_id on the WZAlarmReceiver intent; extras play no part in the
        // match, so an existing pending intent for the id takes the new title and content.
        pendingIntent = PendingIntent.getBroadcast(m_activity, m_id, it, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) m_activity.getSystemService(Activity.ALARM_SERVICE);
        // RTC compares m_time with wall-clock time and does not wake the device; a time already
        // past fires at once.
        am.set(AlarmManager.RTC, m_time, pendingIntent);
        System.out.println("scheduleLocalNotification MSG_NOTIFY");

        return true;
    }

    public static void removeLocalNotificationByNotiId(int id) {
        System.out.println("removeLocalNotificationByNotiId key=" + id);

        AlarmManager alarmManager = (AlarmManager) m_activity.getSystemService(Activity.ALARM_SERVICE);
        Intent intent = new Intent(m_activity, WZAlarmReceiver.class);
        // The component and request code match the scheduled intent, so cancel removes the alarm
        // set under that id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_activity, id, intent, 0);

        alarmManager.cancel(pendingIntent);
    }

    public static void setTitle(String title) {

        m_bundle.putString("title", title);
    }

    public static void openURL(String url) {
        Uri uri = Uri.parse(url);
        m_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
