package wyd.android.push.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Http Downlod
 */

public class HttpDownloadUtil extends Thread {

	/**
	 * Downloads one URL into WydNotice.xml on its own thread and reports progress through an
	 * optional Handler.
	 */
	private static final String TAG = "HttpDownloadUtil";

	private HttpClient httpClient;
	private File file;
	private Handler msgHandler = null;
	private int iDownloadSize = 0;
	private int iFileSize = 0;
	private String strUrl = "";
	private boolean isStop = false;
	private boolean isComplete = false;

	private static final int BUFSIZE = 1024 * 1024;

	private static final void printLog(String str) {
		if (str.length() > 0)
			Log.i(TAG, str);
	}

	public HttpDownloadUtil(File dir, String url) {

		printLog("FilePath: " + dir.getPath());
		if (!dir.exists())
			dir.mkdirs();
		// The file name is fixed, so every download overwrites the previous copy in the same
		// directory.
		this.file = new File(dir, "WydNotice.xml");
		this.strUrl = url;
		this.iFileSize = 0;
		this.iDownloadSize = 0;
	}

	public void registerHandler(Handler proc) {
		msgHandler = proc;
	}

	/*
	 * msg.what 1: 連線 2: 總長 3: 現有位置 4: 結束(成功 true, 失敗 false)
	 */
	private void sendMsg(int what, int pos) {

		// Messages are dropped while no handler is registered, so registerHandler must be called
		// before start() to see progress.
		if (msgHandler != null) {
			Message msg = new Message();
			msg.what = what;
			switch (msg.what) {
			case 1:
				msg.getData().putInt("size", pos);
				break;
			case 2:
				msg.getData().putInt("size", pos);
				break;
			case 3:
				msg.getData().putInt("size", pos);
				break;
			case 4:
				msg.getData().putInt("size", pos);
				msg.getData().putBoolean("complete", isComplete);
				break;
			} // switch

			msgHandler.sendMessage(msg);
		} // if
	}

	public void run() {

		long requestTime = 0;
		long startTime = 0;
		long responseTime = 0;
		long downloadTime = 0;
		InputStream instream = null;
		FileOutputStream outstream = null;

		isStop = false;
		isComplete = false;
		startTime = System.currentTimeMillis();
		// Give up after 15 seconds.
		while (!isStop) {
			// The 15 s budget counts from the start of run() and covers every retry. It is checked
			// only at the top of the loop, so a transfer already in progress is not cut off.
			if (System.currentTimeMillis() - startTime > 15000) {
				isStop = true;
				continue;
			}

			try {
				sendMsg(1, 0);
				httpClient = new DefaultHttpClient();

				printLog("URL: " + strUrl);

				// No URL yet, wait and retry.
				if (strUrl.length() == 0) {
					// Waits 3.5 s per attempt, so an empty URL gives about four attempts before
					// the 15 s limit ends the loop.
					HttpDownloadUtil.sleep(3500);
					continue;
				}

				// Setup the request object.
				requestTime = System.currentTimeMillis();
				HttpGet request = new HttpGet(strUrl);
				HttpResponse response = httpClient.execute(request);

				// Check the respone status of the request.
				StatusLine status = response.getStatusLine();
				final int HttpResponseStatus = status.getStatusCode();
				printLog("HttpResponseStatus: " + HttpResponseStatus);
				// 206 Partial Content is accepted as well as 200. Any other status retries at
				// once, within the same 15 s budget.
				if ((HttpResponseStatus != HttpStatus.SC_OK) && (HttpResponseStatus != HttpStatus.SC_PARTIAL_CONTENT)) {
					continue;
				}
				responseTime = System.currentTimeMillis();
				printLog("Ping TimeUsed: " + (responseTime - requestTime));

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					// A missing length (-1) or zero is rejected. The exception reaches the catch
					// below, which ends the loop with isComplete false.
					iFileSize = (int) entity.getContentLength();
					if (iFileSize <= 0) {
						throw new RuntimeException("Unkown file size");
					}
					sendMsg(2, iFileSize);

					// Get content.
					instream = entity.getContent();
					byte[] buffer = new byte[BUFSIZE];

					printLog("Start download from position: " + iDownloadSize);

					int count = 0;
					outstream = new FileOutputStream(file);
					// tryLock returns null when another process holds a lock. The download goes
					// ahead either way.
					FileLock fl = outstream.getChannel().tryLock();
					if (fl == null) {
						printLog("The file was locked");
					} else {
						printLog("Locking the file");
						printLog("FileLock is Valid: " + fl.isValid());
					}

					while (((count = instream.read(buffer, 0, BUFSIZE)) != -1) && (!isStop)) {
						outstream.write(buffer, 0, count);
						iDownloadSize += count;
						sendMsg(3, iDownloadSize);
					}

					printLog("Download Finish: " + iDownloadSize + "/" + iFileSize);
					// Success means the byte count equals the declared Content-Length exactly. A
					// stop request or a short body leaves isComplete false.
					if (iDownloadSize != iFileSize)
						printLog("Download fail");
					else
						isComplete = true;

					downloadTime = System.currentTimeMillis() - responseTime;
					printLog("Download TimeUsed: " + downloadTime);
					// For example, 512000 bytes in 2000 ms gives 500 KB / 2 s = 250 KByte/s. If
					// downloadTime is 0, the float division gives Infinity.
					printLog("Download Speed: " + iDownloadSize / 1024f / (downloadTime / 1000f)
							+ " KByte/s");

					if (fl != null)
						fl.release();
					outstream.close();
					instream.close();

					// Finish the downlad loop.
					isStop = true;
				}

				// Consume all contents before finish.
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception ends the loop, and the final message 4 reports complete false. A
				// download cut off midway still closes its file, which frees the lock, and its
				// content stream.
				try {
					if (outstream != null)
						outstream.close();
					if (instream != null)
						instream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				isStop = true;
			} finally {
				// This also runs on every continue, so each attempt's client is shut down before
				// the next iteration creates a new one.
				httpClient.getConnectionManager().shutdown();
			}
		}

		// Reached on success, on a failed byte count, on an exception and on the 15 s timeout.
		// The "complete" flag tells them apart.
		sendMsg(4, iDownloadSize);
	}
}
