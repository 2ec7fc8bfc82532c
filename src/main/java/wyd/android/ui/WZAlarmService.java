package wyd.android.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Posts the notification from the "title" and "content" extras. The launch target is the activity
 * that WZNotification.setActivity gave, or the package's launcher activity when the alarm started
 * a new process where the game has set none.
 */
public class WZAlarmService extends Service {

    private static NotificationManager m_manager = null;
    private static Activity m_activity = null;

    public static void setActivity(Activity activity) {
        m_activity = activity;
    }

    @Override
    public void onStart(Intent intent, int startId) {

        System.out.println("WZAlarmService onStart");

        Bundle bundle = intent.getExtras();
        System.out.print(bundle);

        if (m_manager == null) {
            m_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent mIntent = null != m_activity ? new Intent(m_activity, m_activity.getClass())
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // SINGLE_TOP with CLEAR_TOP brings an existing activity instance to the front instead of
        // stacking a new one.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(android.R.drawable.ic_dialog_alert,
                bundle.getString("content"),
                System.currentTimeMillis());

        // The notification is removed when tapped and uses the default sound, vibration and
        // lights.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;

        // setLatestEventInfo is looked up reflectively since it is not available on every SDK;
        // where it is absent, the title, text and tap action are set on the notification itself.
        try {
            Method method = Notification.class.getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class,
                    PendingIntent.class);
            method.invoke(notification, this.getApplicationContext(),
                    bundle.getString("title"), bundle.getString("content"),
                    contentIntent);

        } catch (Exception e) {
            notification.extras.putCharSequence(Notification.EXTRA_TITLE, bundle.getString("title"));
            notification.extras.putCharSequence(Notification.EXTRA_TEXT, bundle.getString("content"));
            notification.contentIntent = contentIntent;
        }
        // The id is always 0, so each notification replaces the one before it.
        m_manager.notify(0, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
