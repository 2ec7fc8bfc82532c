/*
 * Keeps one shared instance that remembers the first activity passed to init and builds from it
 * the intent that starts and stops the background service. init must run before startService or
 * stopService, since both call through that activity with that intent.
 */
package wyd.android.push;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * WydPush接口
 *
 */
public class WydPushInterface {
	
	/** 日志标记 */
	private static final String TAG = "WydPushInterface";
	
	/** 输出调试日志 */
	private static final void printLog(String info) {
		if (0 < info.length()) {
			Log.i(TAG, info);
		}
	}
	
	/**
	 * 类构造函数
	 */
	private WydPushInterface() {
	}
	
	/** WydPushInterface类实例 */
	private final static WydPushInterface instance = new WydPushInterface();
	
	/** Activity类实例 */
	private Activity activity = null; 
	
	/** 启动后台服务的Intent */
	private Intent intent = null;
	
	/**
	 * 获启动程序的Activity类实例
	 * @return Activity类实例
	 */
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * 初始化Activity类实例和启动后台服务的Intent
	 * @param activity - 启动程序的Activity类实例
	 * @param strFilePath - 传给后台服务的文件地址
	 */
	public void init(Activity activity, String strFilePath) {
		// Only the first init counts; later calls are ignored, so the first file path stays in the
		// intent.
		if (null == this.activity) {
			printLog(activity.getApplication().toString());
			printLog(activity.getApplicationContext().toString());
			printLog(activity.toString());
			this.activity = activity;
			if (null == intent) {
				intent = new Intent("wyd.intent.backgroundService");
				// Setting the package makes the action resolve only within this app.
				intent.setPackage(activity.getPackageName());
				intent.putExtra("FILEPATH", strFilePath);
			}
			printLog(intent.toString());
		}
	}
	
	/**
	 * 获得WydPushInterface的实例（单例模式）
	 * @return WydPushInterface的实例
	 */
	public static WydPushInterface getInstance() {
		return instance;
	}
	
	/**
	 * 启动后台服务
	 * @return true success; false fails
	 */
	public boolean startService() {
		printLog("Start Service");
		// A null component name means no service matched the intent, and is reported as false.
		return null != activity.startService(intent);
	}
	
	/**
	 * 停止后台服务
	 * @return true success; false fails
	 */
	public boolean stopService() {
		printLog("Stop Service");
		return activity.stopService(intent);
	}
	
}
