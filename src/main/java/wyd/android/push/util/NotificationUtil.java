/*
 * Posts and removes a status-bar notification for a given Activity, whose own class is launched
 * when the notification is tapped. showNotification stores the title, text, icon and link in
 * fields and then posts; cancelNotification removes. Both go through NotifyFunc, which always uses
 * the same id, so each new notification replaces the one already shown. A static counter shared by
 * all instances numbers the notifications, and expandNotify opens the notification panel through
 * reflection.
 */
package wyd.android.push.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/*
 * Push Notification
 */

public class NotificationUtil {
	private static final String TAG = "NotificationUtil";

	private Activity activity;

	/**
	 * Never changed from 0, so every notify and cancel in this class targets one slot.
	 */
	private int iId = 0;
	private int iIcon = 0;
	private String strTitle = "";
	private String strContent = "";
	private String strLink = "";
	/**
	 * Static, so it counts shows across all instances in the process and is never reset here; the
	 * third call to showNotification, from any instance, sets number 3.
	 */
	private static int iNumbers = 0;

	private static final void printLog(String str) {
		if (str.length() > 0)
			Log.i(TAG, str);
	}

	public NotificationUtil(Activity a) {

		printLog(a.toString());
		printLog(a.getApplicationContext().toString());
		printLog(a.getClass().toString());
		printLog(a.toString());

		this.activity = a;
	}

	public void showNotification(String title, String content, int icon, String link) {

		printLog("ShowNotification");

		strTitle = title;
		strContent = content;
		iIcon = icon;
		strLink = link;

		printLog("Title: " + strTitle);
		printLog("Content: " + strContent);
		printLog("Icon: " + iIcon);
		printLog("Link: " + strLink);

		NotifyFunc(true);
	}

	public void cancelNotification() {
		printLog("cancelNotification");

		NotifyFunc(false);
	}

	private void NotifyFunc(boolean isEnable) {

		// Notification
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		if (isEnable) {

			/*
			 * ************************************************************************************
			 * ************************************ Notification
			 */
			Notification n = new Notification(iIcon, // icon
					strTitle, // ticker text
					System.currentTimeMillis());

			/*
			 * ************************************************************************************
			 * ************************************ Intent
			 */
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			// Launcher action and category with the activity's own class, plus NEW_TASK and
			// RESET_TASK_IF_NEEDED, make a tap behave like starting the app from its launcher
			// icon.
			i.setClass(activity.getApplicationContext(), activity.getClass());

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			PendingIntent pi = PendingIntent.getActivity(activity, 0, i, 0);

			// ************************************************************************************ 產生丟給
			// panel|status|window manager 的訊息

			// setLatestEventInfo 不一定存在，所以使用 reflection 呼叫
			try {
				// getMethod throws where the method does not exist, and invoke can throw too; both
				// land in the catch below.
				Method m = Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class,
						CharSequence.class, PendingIntent.class);
				// Where this reflective call fails, the title, text and tap action are set on the
				// notification itself.
				m.invoke(n, activity, strTitle, strContent, pi);
			} catch (Exception e) {
				n.extras.putCharSequence(Notification.EXTRA_TITLE, strTitle);
				n.extras.putCharSequence(Notification.EXTRA_TEXT, strContent);
				n.contentIntent = pi;
			}

			/*
			 * ************************************************************************************
			 * ************************************ Notification flag
			 */
			// flags設為FLAG_AUTO_CANCEL表示當使用者按下Notification之後，會自動將狀態欄的通知移除
			// FLAG_NO_CLEAR表示通知不會被清除按鈕移除
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.flags |= Notification.FLAG_NO_CLEAR;

			/*
			 * ************************************************************************************
			 * ************************************ Notification number
			 */
			// *** id vs.number
			// 若使用相同編號，Android會更新已在狀態列顯示的Notification
			iNumbers += 1;
			n.number = iNumbers;

			printLog("notification.number: " + iNumbers);

			/*
			 * ************************************************************************************
			 * ************************************ Notification vibrate
			 */
			// 當Notification到來時，使手機震動
			// 需要在manifest中開啟android.permission.VIBRATE權限
			n.vibrate = new long[] { 100, 250, 500, 500 };

			// The vibrate pattern above waits 100 ms, vibrates 250 ms, pauses 500 ms, then
			// vibrates 500 ms.
			nm.notify(iId, n);

		} else {
			nm.cancel(iId);
		}
	}

	public void expandNotify() {
		try {
			Object stBar = activity.getSystemService("statusbar");
			Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
			if (stBar != null) {
				Method expand = null;
				// Above JELLY_BEAN (API 16) the panel opens through expandNotificationsPanel,
				// while older releases use expand. A null status-bar service skips everything, and
				// any reflection failure is only printed.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					expand = statusbarManager.getMethod("expandNotificationsPanel");
				} else {
					expand = statusbarManager.getMethod("expand");
				}
				expand.setAccessible(true);
				expand.invoke(stBar);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
