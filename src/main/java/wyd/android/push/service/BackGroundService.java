/*
 * Runs a worker thread that, about once a minute, broadcasts a running message, downloads the
 * notice file, parses it into database records and posts the notifications that are due. The
 * thread waits on each download by polling flags, which a Handler created in onStartCommand sets
 * from the downloader's messages. Static fields shared by the service and the thread hold the file
 * path, the download flags and the run flag. ParseFile must run before Notify, because Notify
 * reads what the parser singleton kept from the last parse. The download, parse and notify steps
 * reach the app context through the activity given to WydPushInterface.init.
 */
package wyd.android.push.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.List;

import wyd.android.push.WydPushInterface;
import wyd.android.push.model.Filter;
import wyd.android.push.model.Notice;
import wyd.android.push.model.WydNotify;
import wyd.android.push.util.DataBaseUtil;
import wyd.android.push.util.DateTimeUtil;
import wyd.android.push.util.HttpDownloadUtil;
import wyd.android.push.util.MobileInfoUtil;
import wyd.android.push.util.NotificationUtil;
import wyd.android.push.util.NotifyParserUtil;

/**
 * 后台服务类
 *
 */
public class BackGroundService extends Service {
	
	/** 日志标记 */
	private static final String TAG = "BackGroundService";
	
	/** 下载文件地址 */
	private static String strFilePath = "";
	
	/** 文件是否正在下载 */
	private static volatile boolean isDownloading = false;
	
	/** 文件是否下载完整 */
	private static boolean isDownloadComplete = false;
	
	/** 输出调试日志 */
	private static final void printLog(String info) {
		if (0 < info.length()) {
			Log.i(TAG, info);
		}
	}
	
	/** 字符串转整数 */
	private int getIntValue(String strInt) {
		// Throws NumberFormatException for text that is not a plain integer. Leading zeros are
		// dropped, so the time "090507" gives 90507.
		return Integer.parseInt(strInt);
	}
	
	/** 定义线程类 */
	class BackGroundThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				printLog("Thread -> run");
				// onDestroy clears bRun. The loop checks it only here, after the current pass and
				// its final sleep have ended.
				while (bRun) {
					printLog("BackGroundThread is running");
					SendMsg();
					// Blocks until the handler reports that the download stopped. Its result is
					// not checked, so ParseFile runs whatever the download outcome.
					DownloadFile();	//下载文件
					BackGroundThread.sleep(1000);
					ParseFile();	//解析文件
					BackGroundThread.sleep(1000);
					Notify();		//消息判定和通知
					// The three sleeps add up to 1000 + 1000 + 51000 ms, one minute per pass plus
					// the time the steps themselves take.
					BackGroundThread.sleep(60 * 1000 - 9000);	//休眠51秒
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			printLog("BackGroundThread is exiting");
		}
	}

	/** 线程类实例 */
	private static BackGroundThread threadBackGround = null;
	
	/** Service循环动作　true loop; false stop */
	private static volatile boolean bRun = false;

	/** 消息处理类 */
	private Handler handler = null;
	
	/** 发送消息 */
	private void SendMsg() {
		Intent intent = new Intent();
		intent.setAction("wyd.action.backgroundservice.msg");
		intent.putExtra("ID", 5);
		intent.putExtra("MSG", "BackGroundService is running");
		this.sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		printLog("onBind");        
		return null;
	}

	@Override
	public void onCreate() {
		printLog("onCreate");
		super.onCreate();
	}

    @Override
	public void onDestroy() {
    	printLog("onDestroy");
		super.onDestroy();
		// This only stops the thread loop at its next check; a download wait or sleep in progress
		// runs to its end.
		bRun = false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		printLog("onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		printLog("onStartCommand");
		
		// A restart after the process was killed brings no intent, and the new process has no
		// activity from WydPushInterface.init to download for and notify through.
		if (null == intent || null == WydPushInterface.getInstance().getActivity()) {
			stopSelf();
			return START_NOT_STICKY;
		}
		
		/* 获取下载文件地址 */
		strFilePath = intent.getStringExtra("FILEPATH");
		
		/* 创建Handler对象 */
        handler = new Handler() {
            @Override
			public void handleMessage(Message msg) {
                // The no-argument Handler binds to the looper of the thread that ran
                // onStartCommand, the main thread. These flag changes therefore happen there while
                // the worker thread polls them.
                switch (msg.what) {
                case 1:	//下载开始
                	printLog("MSGTYPE_HTTPDOWNLOAD_START");
                	isDownloading = true;
                	isDownloadComplete = false;
                    break;

                case 4:	//下载结束
                	printLog("MSGTYPE_HTTPDOWNLOAD_STOP");
                	isDownloading = false;
                	// The stop message carries whether the file arrived whole, and DownloadFile
                	// returns this value.
                	isDownloadComplete = msg.getData().getBoolean("complete");
                    break;

                case 3:	//已下载大小
                	printLog("MSGTYPE_HTTPDOWNLOAD_DOWNLOADSIZE");
                    break;

                case 2:	//文件大小
                	printLog("MSGTYPE_HTTPDOWNLOAD_FILESIZE");
                    break;
                }
            }
        };

        /* 线程开始运行 */
		// Set here, not in the thread, so that an onDestroy before the thread runs still stops it.
		// A thread still alive from an earlier start runs on, and no second one is started.
		bRun = true;
		// The null check must come first, since GetThreadState reads the thread without checking
		// it.
		if (null == threadBackGround || !GetThreadState()) {
			threadBackGround = new BackGroundThread();
			threadBackGround.start();
		}
		
		// The base implementation calls onStart, so each accepted start also logs onStart, and it
		// returns the default restart mode.
		return super.onStartCommand(intent, flags, startId);
	}    
	
    public boolean GetThreadState() {
		// Only valid once a thread has been created, since the field is used directly.
		boolean bAlive = threadBackGround.isAlive();
		if (bAlive) {
			printLog("Thread is alive");
		} else {
			printLog("Thread is dead");
		}
		return bAlive;
	}

	public boolean DownloadFile() {
		boolean isComplete = false;
		printLog("Module: DownloadFile");	
		Context context = WydPushInterface.getInstance().getActivity().getApplicationContext();
		// Cleared first, so a pass with no network returns false rather than a result left over
		// from an earlier pass.
		isDownloadComplete = false;
		if (MobileInfoUtil.getNetState(context)) {
			File fileLocation = getFilesDir();
			printLog("FilePath: " + fileLocation.getPath());
			HttpDownloadUtil httpDownloadUtil = new HttpDownloadUtil(fileLocation, strFilePath);
			httpDownloadUtil.registerHandler(handler);
			// Set before the download starts, so that a stop message handled at once is not
			// overwritten and the loop below does not end before the handler receives the start
			// message.
			isDownloading = true;
			httpDownloadUtil.start();
			// Polled once a second until the handler, on the main thread, clears the flag when the
			// stop message arrives.
			while (isDownloading) {
				try {
					BackGroundThread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt here is swallowed, and the wait goes on.
					e.printStackTrace();
				}
			}
			isComplete = isDownloadComplete;
		}
		return isComplete;
	}
	
	public void Notify() {
		printLog("Module: Notify");
		Activity activity = WydPushInterface.getInstance().getActivity();
		NotifyParserUtil notifyParserUtil = NotifyParserUtil.getInstance();
		WydNotify wydNotify = notifyParserUtil.getWydNotify();
		if (null != wydNotify) {
			String strCurrentDate = DateTimeUtil.getCurrentDateString();
			printLog("CurDate: " + strCurrentDate);
			// The current yyyyMMdd string is read as a number and compared with the notify's start
			// and end dates, with both ends included.
			int nCurDate = getIntValue(strCurrentDate);
			int nStartDate = wydNotify.getStartDate();
			int nEndDate = wydNotify.getEndDate();
			if (nCurDate >= nStartDate && nCurDate <= nEndDate) {
				DataBaseUtil dbUtil = new DataBaseUtil(activity.getApplicationContext());
				// Deletes rows whose expiry date sorts before today, before any task state is
				// read.
				dbUtil.clearExpiried(strCurrentDate);
				List<Notice> listNotice = wydNotify.getNoticeList();
				int nNoticeCount = listNotice.size();
				for (int i = 0; i < nNoticeCount; ++i) {
					Notice notice = listNotice.get(i);
					if (notice != null) {
						// Read again for each notice, because posting a notification and sleeping
						// afterwards can move the clock on between notices.
						String strCurTime = DateTimeUtil.getCurrentTimeString();
						printLog("CurTime: " + strCurTime);
						int nCurTime = getIntValue(strCurTime);
						int nStartTime = notice.getStartTime();
						int nEndTime = notice.getEndTime();
						if (nCurTime >= nStartTime && nCurTime <= nEndTime) {
							Filter filter = notice.getFilter();
							if (null != filter) {
								// A notice whose filter names another system is skipped. A notice
								// with no filter is still handled, which is the same rule
								// ParseFile uses when it creates records.
								if (!filter.getSystem().equalsIgnoreCase("Android")) {
									continue;
								}
							} else {
								printLog("filter is null");
							}
							// Counts are keyed by the notify's unique id and the notice name. A
							// notice keeps posting until its exec count reaches the target that
							// ParseFile stored from getTimes.
							boolean isComplete = dbUtil.getTaskState(wydNotify.getUniqueId(), notice.getName());
							printLog("ExecComplete: " + isComplete);
							if (!isComplete) {
								wyd.android.push.model.Message msg = notice.getMessage();
								if (null != msg) {
									/* 消息通知 */
									NotificationUtil notifyUtil = new NotificationUtil(activity);
									ApplicationInfo appInfo = activity.getApplicationInfo();
									notifyUtil.showNotification(msg.getTitle(), msg.getContent(), appInfo.icon, msg.getLink());
									/* 更新执行次数 */
									dbUtil.updateRecord(wydNotify.getUniqueId(), notice.getName());
									/* 休眠间隔时间 */
									try {
										BackGroundThread.sleep(notice.getInterval() * 60);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									printLog("message is null");
								}
							}
						} else {
							printLog("Time is not up, " + nStartTime + "-" + nEndTime);
						}
					} else {
						printLog("notice " + i + " is null");
					}
				}
			} else {
				printLog("Task has expired, " + nStartDate + "-" + nEndDate);
			}
		}
	}

	public void ParseFile() {
		printLog("Module: ParseFile");
		Context context = WydPushInterface.getInstance().getActivity().getApplicationContext();
		String strDirPath = context.getFilesDir().getAbsolutePath();
		// A fixed file name inside the app files directory, the same directory that DownloadFile
		// passes to the downloader.
		String strFileUrl = strDirPath + "/WydNotice.xml";
		printLog("FilePath: " + strFileUrl);
		/* 开始解析文件 */
		NotifyParserUtil notifyParserUtil = NotifyParserUtil.getInstance();
		// The parser singleton keeps the result, which Notify reads later in the same pass.
		notifyParserUtil.parseTask(strFileUrl);
		/* 将解析内容存入数据库，生成通知任务记录 */
		WydNotify wydNotify = notifyParserUtil.getWydNotify();
		if (null != wydNotify) {
			Activity activity = WydPushInterface.getInstance().getActivity();
			DataBaseUtil dbUtil = new DataBaseUtil(activity.getApplicationContext());
			List<Notice> listNotice = wydNotify.getNoticeList();
			int nNoticeCount = listNotice.size();
			for (int i = 0; i < nNoticeCount; ++i) {
				Notice notice = listNotice.get(i);
				if (notice != null) {
					Filter filter = notice.getFilter();
					if (null != filter) {
						if (!filter.getSystem().equalsIgnoreCase("Android")) {
							continue;
						}
					} else {
						printLog("filter is null");
					}
					// Runs on every pass. Once a row exists, the insert hits the primary key
					// inside createRecord and is rolled back, so the exec count stored earlier is
					// kept.
					dbUtil.createRecord(wydNotify.getUniqueId(), 
							notice.getName(), 
							notice.getTimes(), 
							String.valueOf(wydNotify.getEndDate()));
				} else {
					printLog("notice " + i + " is null");
				}
			}
		}
	}
	
}
