/*
 * Exercises the push feature on Robolectric. WydPushInterface starts BackGroundService, whose
 * worker thread downloads the notice XML with HttpDownloadUtil from a local HttpServer, parses it
 * with NotifyParserUtil, counts runs in DataBaseUtil's t_record table and posts a notification.
 * Other tests drive each helper alone: a failed download and a truncated one, the parser's error
 * handling, run counting and expiry, the date and time windows, and DateTimeUtil's formats. setUp
 * resets the singleton and ends leftover worker threads, since both would otherwise carry over
 * between tests.
 */
package wyd.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import wyd.android.push.model.WydNotify;
import wyd.android.push.service.BackGroundService;
import wyd.android.push.util.DataBaseUtil;
import wyd.android.push.util.DateTimeUtil;
import wyd.android.push.util.HttpDownloadUtil;
import wyd.android.push.util.NotifyParserUtil;

@RunWith(RobolectricTestRunner.class)
public class BackGroundServiceTest {
    /**
     * One day in milliseconds, used to shift the current time by a day either way.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The singleton keeps the first activity it is given for the life of the JVM; each test
        // starts it afresh, as a new process would.
        for (String name : new String[] {"activity", "intent"}) {
            // Reflection nulls the private activity and intent fields, so init behaves as it does
            // on a first launch.
            Field field = WydPushInterface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(WydPushInterface.getInstance(), null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new process has no worker thread left from an earlier test either.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("BackGroundThread")) {
                idleUntil(() -> {
                    thread.interrupt();
                    return !thread.isAlive();
                });
            }
        }
    }

    /**
     * Counts live threads whose class is named BackGroundThread; the first service test expects
     * one after two starts, and the restart test expects none.
     */
    private static long workers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getSimpleName().equals("BackGroundThread")).count();
    }

    private static String date(long offset) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * Builds a task with two notices: an Android one whose dates and daily times come from the
     * arguments, and an iOS one that runs all day. Only the first is ever posted in these tests.
     */
    private static String noticeXml(String startDate, String endDate, String startTime, String endTime) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WydNotify UniqueId=\"task-1\" Priority=\"1\" StartDate=\"" + startDate + "\" EndDate=\"" + endDate + "\">\n"
                + " <Notice Name=\"android\" Times=\"1\" Interval=\"0\" StartTime=\"" + startTime + "\" EndTime=\"" + endTime + "\">\n"
                + "  <Filter System=\"Android\" Platform=\"phone\" DeviceId=\"\" AppName=\"game\" AppVersion=\"1.0\"/>\n"
                + "  <Message Title=\"Double gold today\" Content=\"Log in for double gold\" Icon=\"0\" Link=\"\"/>\n"
                + " </Notice>\n"
                + " <Notice Name=\"ios\" Times=\"1\" Interval=\"0\" StartTime=\"0\" EndTime=\"235959\">\n"
                + "  <Filter System=\"iOS\"/>\n"
                + "  <Message Title=\"iOS only\" Content=\"Not for Android\" Icon=\"0\" Link=\"\"/>\n"
                + " </Notice>\n"
                + "</WydNotify>\n";
    }

    /**
     * The window runs from yesterday to tomorrow, all day, so the Android notice is due whenever
     * the test runs.
     */
    private static String todaysNotices() {
        return noticeXml(date(-DAY), date(DAY), "0", "235959");
    }

    private static File write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Idles the main looper, where the download reports, until done holds or 30 s pass. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 100 ms make up the 30 s limit; when time runs out the loop simply ends,
        // and the caller's assertion then fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private Notification awaitNotification() throws InterruptedException {
        idleUntil(() -> !notifications().isEmpty());
        // Exactly one notification: the iOS notice must not be posted, and the Android one must
        // not be posted twice.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    private int execTime(String noticeName) {
        Cursor rs = new DataBaseUtil(activity).getReadableDatabase()
                .rawQuery("SELECT execTime FROM t_record WHERE noticeName=?", new String[] {noticeName});
        // -1 marks a notice with no row, which is how a notice that was never posted shows.
        int value = rs.moveToNext() ? rs.getInt(0) : -1;
        rs.close();
        return value;
    }

    private ServiceController<BackGroundService> runService(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(BackGroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void serviceDownloadsParsesRecordsAndPostsTheAndroidNotice() throws Exception {
        final byte[] body = todaysNotices().getBytes("UTF-8");
        // Port 0 lets the system pick a free port on the loopback interface; the handler serves
        // the same body for every request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/WydNotice.xml", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ServiceController<BackGroundService> service = null;
        try {
            WydPushInterface push = WydPushInterface.getInstance();
            push.init(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/WydNotice.xml");
            assertTrue(push.startService());
            // Takes the intent that startService sent, so the service receives the same extras the
            // app passes.
            Intent started = shadowOf(activity).getNextStartedService();
            service = runService(started);
            // Another start, as at each launch of the game, keeps the one worker thread.
            service.startCommand(0, 2);
            assertEquals(1, workers());

            Notification notice = awaitNotification();
            assertEquals("Double gold today", notice.tickerText.toString());
            assertEquals("Log in for double gold", shadowOf(notice).getContentText());
            assertNotNull(notice.contentIntent);
            // The service's thread counts the run only after it has posted the notice.
            idleUntil(() -> execTime("android") == 1);
            assertEquals(1, execTime("android"));
            // The iOS notice was filtered out, so it has no record at all.
            assertEquals(-1, execTime("ios"));
            push.stopService();
            // stopService must stop the very intent that was started.
            assertEquals(started, shadowOf(activity).getNextStoppedService());
        } finally {
            if (service != null) {
                service.destroy();
            }
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadReportsIncompleteAndTheServiceParsesWhatIsOnDisk() throws Exception {
        // Binds a free port and closes it at once, so the URL points at a port where nothing
        // listens and the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/WydNotice.xml";
        closed.close();

        final List<Message> reports = new ArrayList<Message>();
        HttpDownloadUtil download = new HttpDownloadUtil(activity.getCacheDir(), url);
        download.registerHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // after handleMessage returns.
                reports.add(Message.obtain(msg));
            }
        });
        // run is called directly on the test thread, so the download has finished before its
        // reports are drained from the looper.
        download.run();
        shadowOf(Looper.getMainLooper()).idle();
        Message last = reports.get(reports.size() - 1);
        assertEquals(4, last.what);
        assertFalse(last.getData().getBoolean("complete"));

        // Once the download has failed, the service falls back to the WydNotice.xml already in the
        // files folder, which is written here first.
        write(new File(activity.getFilesDir(), "WydNotice.xml"), todaysNotices());
        WydPushInterface.getInstance().init(activity, url);
        ServiceController<BackGroundService> service =
                runService(new Intent(activity, BackGroundService.class).putExtra("FILEPATH", url));
        try {
            assertEquals("Double gold today", awaitNotification().tickerText.toString());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void connectionDroppedMidDownloadReleasesTheFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/WydNotice.xml", exchange -> {
            // Announces 1000 bytes but sends only 10 before closing, so the download receives a
            // body that is cut off.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        server.start();
        try {
            new HttpDownloadUtil(activity.getCacheDir(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/WydNotice.xml").run();
        } finally {
            server.stop(0);
        }
        // tryLock throws while the download still holds its lock on the file.
        FileChannel channel = new FileOutputStream(new File(activity.getCacheDir(), "WydNotice.xml")).getChannel();
        assertNotNull(channel.tryLock());
        channel.close();
    }

    @Test
    public void restartWithNoIntentAndNoActivityStopsTheService() {
        // The system restarts a killed sticky service in a new process: no intent, and init never ran.
        BackGroundService service = Robolectric.buildService(BackGroundService.class).create().get();
        // A null intent with START_FLAG_RETRY is how the system restarts the service, and the
        // service must then stop itself without starting a worker.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, workers());
    }

    @Test
    public void parserKeepsTheLastGoodResultAndRejectsBadNumbers() throws Exception {
        NotifyParserUtil parser = NotifyParserUtil.getInstance();
        File file = write(new File(activity.getFilesDir(), "a.xml"), todaysNotices());
        // The parser is a singleton, so its result survives between calls and between tests.
        assertTrue(parser.parseTask(file.getPath()));
        WydNotify parsed = parser.getWydNotify();
        assertEquals("task-1", parsed.getUniqueId());
        assertEquals(2, parsed.getNoticeList().size());
        assertEquals("iOS", parsed.getNoticeList().get(1).getFilter().getSystem());
        assertEquals("Log in for double gold", parsed.getNoticeList().get(0).getMessage().getContent());

        // A missing file returns false and leaves the previously parsed task in place as the very
        // same object.
        assertFalse(parser.parseTask(new File(activity.getFilesDir(), "missing.xml").getPath()));
        assertSame(parsed, parser.getWydNotify());

        // A non-numeric start date makes the whole parse fail.
        write(file, noticeXml("soon", "20991231", "0", "235959"));
        assertFalse(parser.parseTask(file.getPath()));
    }

    @Test
    public void databaseCountsRunsAndClearsExpiredRecords() {
        DataBaseUtil db = new DataBaseUtil(activity);
        // The record allows two runs; creating the same record again after one run leaves its
        // count at 1 rather than resetting it.
        db.createRecord("task", "daily", 2, "20260101");
        db.updateRecord("task", "daily");
        db.createRecord("task", "daily", 2, "20260101");
        assertEquals(1, execTime("daily"));
        // getTaskState stays false while the count is below the two allowed runs and turns true
        // once the second run is counted.
        assertFalse(db.getTaskState("task", "daily"));
        db.updateRecord("task", "daily");
        assertTrue(db.getTaskState("task", "daily"));

        db.createRecord("task", "later", 1, "20260301");
        // A cutoff between the two end dates removes only the record that ended before it; the
        // later record remains with zero runs.
        db.clearExpiried("20260201");
        assertEquals(-1, execTime("daily"));
        assertEquals(0, execTime("later"));
    }

    @Test
    public void notifySkipsNoticesOutsideTheirTimeOrDateWindow() throws Exception {
        WydPushInterface.getInstance().init(activity, "");
        BackGroundService service = Robolectric.buildService(BackGroundService.class).get();
        NotifyParserUtil parser = NotifyParserUtil.getInstance();
        File file = new File(activity.getFilesDir(), "WydNotice.xml");

        // Picks a time window that excludes the current time: afternoon only when run in the
        // morning, morning only when run from noon on, so the notice must be skipped.
        boolean morning = Integer.parseInt(DateTimeUtil.getCurrentTimeString()) < 120000;
        write(file, noticeXml(date(-DAY), date(DAY), morning ? "130000" : "0", morning ? "235959" : "110000"));
        // ParseFile reads WydNotice.xml from the files folder, which is where every case here
        // writes, and Notify then posts only the notices that are due.
        service.ParseFile();
        service.Notify();
        assertTrue(notifications().isEmpty());

        // A date range long past with an all-day time window, so only the date check can reject
        // it.
        write(file, noticeXml("20000101", "20000102", "0", "235959"));
        // Loaded with parseTask directly, so Notify sees this expired task.
        assertTrue(parser.parseTask(file.getPath()));
        service.Notify();
        assertTrue(notifications().isEmpty());

        write(file, todaysNotices());
        service.ParseFile();
        service.Notify();
        // A current window posts the Android notice alone.
        assertEquals(1, notifications().size());
    }

    @Test
    public void dateAndTimeStringsAreDigitsOfNow() throws Exception {
        // Reading the clock before and after the call allows for a second ticking over during it.
        String before = new SimpleDateFormat("HHmmss").format(new Date());
        String time = DateTimeUtil.getCurrentTimeString();
        String after = new SimpleDateFormat("HHmmss").format(new Date());
        assertTrue(time.equals(before) || time.equals(after));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), DateTimeUtil.getCurrentDateString());
        assertNotNull(DateTimeUtil.getDateString(0));
        long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-04 05:06:07").getTime();
        // Round-trips a known instant through the local time zone, so the formatted string must
        // match the string that was parsed.
        assertEquals("2026-03-04 05:06:07", DateTimeUtil.getDateTimeString(millis));
    }
}
