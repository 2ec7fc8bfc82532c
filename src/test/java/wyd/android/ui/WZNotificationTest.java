/*
 * Drives WZNotification's static scheduling API under Robolectric and checks each step through
 * shadow services: the scheduled alarm's trigger time, the intent its pending operation starts,
 * and the notification WZAlarmService posts from that intent. Values go in through static setters
 * before scheduleLocalNotification, so each schedule uses whatever title, content, id and time
 * were last set. The tests also cover replacing and removing alarms by id, keeping the old time
 * when a time string fails to parse, a service started with no activity set, and opening a URL in
 * the browser.
 */
package wyd.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import com.privelix.tiantianqiangzhan.HelloLua;

@RunWith(RobolectricTestRunner.class)
public class WZNotificationTest {
    private HelloLua activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // The static WZNotification calls take no context, so they depend on what starting this
        // activity sets up; setup() takes it through create, start and resume.
        activity = Robolectric.buildActivity(HelloLua.class).setup().get();
        // The shadow records every alarm set through the real AlarmManager, so tests can read
        // trigger times and fire the operations by hand.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private static String format(long millis) {
        // Uses the default time zone; the exact-millisecond checks below only pass if
        // WZNotification parses the string back with this same pattern and zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    @Test
    public void scheduledAlarmPostsTheNotification() throws Exception {
        // Rounds to whole seconds, since the string keeps no milliseconds: 12,345 ms becomes 12 s,
        // plus 3600 is 3612 s, so 3,612,000 ms, which must come back unchanged as the trigger
        // time.
        long at = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        WZNotification.setTitle("Energy");
        WZNotification.setPushContent("Your energy is full");
        WZNotification.setNotiId(7);
        WZNotification.setPushTimeWithString(format(at));
        WZNotification.scheduleLocalNotification();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        // Fires the alarm by hand, because Robolectric's clock never reaches the trigger time on
        // its own.
        alarm.operation.send();
        // Runs whatever the pending intent posted to the main looper before the started service is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(WZAlarmService.class.getName(), started.getComponent().getClassName());
        assertEquals("Energy", started.getStringExtra("title"));
        assertEquals("Your energy is full", started.getStringExtra("content"));

        // Runs the service on the intent the alarm produced, with flags 0 and start id 1; this
        // should post exactly the notification checked below.
        Robolectric.buildService(WZAlarmService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Your energy is full", posted.tickerText.toString());
        assertEquals("Energy", shadowOf(posted).getContentTitle());
        assertEquals("Your energy is full", shadowOf(posted).getContentText());
        // Without a content intent, tapping the notification would do nothing.
        assertNotNull(posted.contentIntent);
    }

    @Test
    public void alarmThatStartsANewProcessStillPostsTheNotification() {
        // There the game has set no activity before the alarm's service runs.
        WZAlarmService.setActivity(null);
        Intent alarm = new Intent(activity, WZAlarmService.class).putExtra("title", "Energy").putExtra("content", "Full");
        Robolectric.buildService(WZAlarmService.class, alarm).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Full", posted.tickerText.toString());
        // Even with no activity set, tapping must open HelloLua, so the service cannot depend on
        // an activity having been given to it.
        assertEquals(HelloLua.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reschedulingAnIdDeliversTheNewTitleAndContent() throws Exception {
        // The time is not rounded here because this test never checks the trigger time.
        WZNotification.setPushTimeWithString(format(System.currentTimeMillis() + 60000));
        WZNotification.setNotiId(5);
        WZNotification.setTitle("Old");
        WZNotification.setPushContent("old");
        WZNotification.scheduleLocalNotification();
        WZNotification.setTitle("New");
        WZNotification.setPushContent("new");
        WZNotification.scheduleLocalNotification();
        // Scheduling the same id twice leaves one alarm, so the second call replaces the first
        // rather than adding another.
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The replaced alarm carries the second title and content, not the ones stored when it was
        // first scheduled.
        assertEquals("New", started.getStringExtra("title"));
        assertEquals("new", started.getStringExtra("content"));
    }

    @Test
    public void removingOneIdLeavesTheOther() {
        WZNotification.setPushTimeWithString(format(System.currentTimeMillis() + 60000));
        WZNotification.setNotiId(1);
        // Only the id changes between the two calls; time, title and content carry over in
        // WZNotification's static state.
        WZNotification.scheduleLocalNotification();
        WZNotification.setNotiId(2);
        WZNotification.scheduleLocalNotification();
        assertEquals(2, alarms.getScheduledAlarms().size());

        WZNotification.removeLocalNotificationByNotiId(1);
        // Removal cancels just the alarm with id 1 and leaves id 2 scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void unparsableTimeKeepsTheEarlierOne() {
        long at = (System.currentTimeMillis() / 1000 + 7200) * 1000;
        WZNotification.setPushTimeWithString(format(at));
        // This text does not fit the yyyy-MM-dd HH:mm:ss pattern, and the failed parse must leave
        // the time set on the line above in place.
        WZNotification.setPushTimeWithString("tomorrow at noon");
        WZNotification.setNotiId(3);
        WZNotification.scheduleLocalNotification();
        assertEquals(at, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void openUrlStartsTheBrowser() {
        WZNotification.openURL("http://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/news", intent.getDataString());
        // openURL must start exactly one activity, the browser view.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
