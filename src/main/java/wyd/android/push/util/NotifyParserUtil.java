/*
 * Turns a notification-rule XML file into a WydNotify tree held in a single shared instance.
 * parseTask reads the whole file into memory, clears the previous result and walks the pull-parser
 * events. It hands each WydNotify, Notice, Filter or Message start tag to a helper that copies its
 * known attributes into model objects. The helpers depend on document order: a Notice joins the
 * latest WydNotify's list, and a Filter or Message attaches to the latest Notice. getWydNotify
 * exposes the last result and checkResult logs it.
 */
package wyd.android.push.util;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import wyd.android.push.model.Filter;
import wyd.android.push.model.Message;
import wyd.android.push.model.Notice;
import wyd.android.push.model.WydNotify;

/*
 * Parsing XML
 */

public class NotifyParserUtil {

	private static final String TAG = "NotifyParserUtil";
	/**
	 * Created eagerly; wydNotify and notice live on this one object, so every caller of
	 * getInstance sees and replaces the same parse result.
	 */
	private static final NotifyParserUtil instance = new NotifyParserUtil();

	private WydNotify wydNotify = null;
	/**
	 * Most recent Notice. parseFilter and parseMessage write into it, so a Filter or Message met
	 * before any Notice throws NullPointerException and parseTask returns false.
	 */
	private Notice notice = null;

	private static final void printLog(String str) {
		if (str.length() > 0)
			Log.i(TAG, str);
	}

	private int getIntValue(String str) {
		// A non-numeric or empty attribute throws NumberFormatException, which reaches the catch
		// in parseTask and makes it return false.
		return Integer.parseInt(str);
	}

	private NotifyParserUtil() {
	}

	public WydNotify getWydNotify() {
		return wydNotify;
	}

	public static NotifyParserUtil getInstance() {
		return instance;
	}

	/**
	 * Returns true only when the file exists and is parsed to its end without an exception. A
	 * missing file returns false and leaves the earlier result in place.
	 */
	public boolean parseTask(String strFile) {

		boolean isOK = false;

		XmlPullParser parser = Xml.newPullParser();
		try {
			ByteArrayInputStream ai;
			FileInputStream fi;
			File file;
			int iSize = 0;
			int iEventType;
			byte[] buffer;

			printLog("FilePath: " + strFile);

			file = new File(strFile);
			if (file.exists()) {
				fi = new FileInputStream(file);
				iSize = fi.available();

				printLog("FileSize: " + iSize);

				// available() serves as the file size here. An empty file throws before the reset
				// below, so the previous result also survives this case.
				if (iSize <= 0) {
					fi.close();
					throw new RuntimeException("Unkown file size");
				}

				buffer = new byte[iSize];
				fi.read(buffer);
				fi.close();

				// Cleared before parsing, so after a failed parse getWydNotify returns null or a
				// partial tree, never the previous file's data.
				wydNotify = null;
				notice = null;
				ai = new ByteArrayInputStream(buffer);

				// setInput(InputStream inputStream, String inputEncoding)
				parser.setInput(ai, "UTF-8");
				printLog("InputEncoding: " + parser.getInputEncoding());

				for (iEventType = parser.getEventType(); // state int
						iEventType != XmlPullParser.END_DOCUMENT;
						iEventType = parser.next()) {

					switch (iEventType) {
					case XmlPullParser.START_DOCUMENT:
						printLog("START_DOCUMENT: " + parser.getName());
						// 解析 XML 檔案開始

						break;
					case XmlPullParser.END_DOCUMENT:
						printLog("END_DOCUMENT: " + parser.getName());
						// 解析 XML 檔案結束

						break;
					case XmlPullParser.START_TAG:
						// 解析 XML 檔案讀到一個 Tag 的開始處
						// parser.getName() 取得標籤名稱
						printLog("START_TAG: " + parser.getName());

						// Names are matched exactly. Other tags and all text are ignored, and
						// END_TAG leaves notice unchanged, so nesting is not checked.
						if (parser.getName().equals("WydNotify")) {
							parseRoot(parser);
						} else if (parser.getName().equals("Notice")) {
							parseNotice(parser);
						} else if (parser.getName().equals("Filter")) {
							parseFilter(parser);
						} else if (parser.getName().equals("Message")) {
							parseMessage(parser);
						} // if

						break;
					case XmlPullParser.END_TAG:
						printLog("END_TAG: " + parser.getName());
						// 解析 XML 檔案讀到一個 Tag 的結束處

						break;
					} // switch
				} // for

				isOK = true;
			} // if
		} catch (Exception e) {
			e.printStackTrace();
		} // try

		return isOK;
	}

	// <WydNotify>
	private void parseRoot(XmlPullParser parser) {

		int i, attrNum;
		String attrName, attrValue;
		// A second WydNotify tag builds a fresh root and drops the notices gathered so far.
		// Unknown attributes are skipped.
		wydNotify = new WydNotify();

		attrNum = parser.getAttributeCount();
		printLog("AttributeCount: " + attrNum);

		for (i = 0; i < attrNum; i++) {
			// 取得屬性值
			attrName = parser.getAttributeName(i);
			attrValue = parser.getAttributeValue(i);

			printLog(attrName + " = " + attrValue);

			if (attrName.equals("UniqueId")) {
				wydNotify.setUniqueId(attrValue);
			} else if (attrName.equals("Priority")) {
				wydNotify.setPriority(getIntValue(attrValue));
			} else if (attrName.equals("StartDate")) {
				wydNotify.setStartDate(getIntValue(attrValue));
			} else if (attrName.equals("EndDate")) {
				wydNotify.setEndDate(getIntValue(attrValue));
			} // if
		}
	}

	// <Notice>
	private void parseNotice(XmlPullParser parser) {

		int i, attrNum;
		String attrName, attrValue;
		// The new Notice becomes the current one and is added to wydNotify's list at the end,
		// which throws NullPointerException if no WydNotify tag came first.
		notice = new Notice();

		attrNum = parser.getAttributeCount();
		printLog("AttributeCount: " + attrNum);

		for (i = 0; i < attrNum; i++) {
			// 取得屬性值
			attrName = parser.getAttributeName(i);
			attrValue = parser.getAttributeValue(i);

			printLog(attrName + " = " + attrValue);

			if (attrName.equals("Name")) {
				notice.setName(attrValue);
			} else if (attrName.equals("Times")) {
				notice.setTimes(getIntValue(attrValue));
			} else if (attrName.equals("Interval")) {
				notice.setInterval(getIntValue(attrValue));
			} else if (attrName.equals("StartTime")) {
				notice.setStartTime(getIntValue(attrValue));
			} else if (attrName.equals("EndTime")) {
				notice.setEndTime(getIntValue(attrValue));
			} // if
		}

		// 將 notice 加入 wydnotify noticelsit
		wydNotify.getNoticeList().add(notice);
	}

	// <Filter>
	private void parseFilter(XmlPullParser parser) {

		int i, attrNum;
		String attrName, attrValue;
		// The Filter goes to whichever Notice was read last, even one whose element has already
		// closed.
		Filter filter = new Filter();

		attrNum = parser.getAttributeCount();
		printLog("AttributeCount: " + attrNum);

		for (i = 0; i < attrNum; i++) {
			// 取得屬性值
			attrName = parser.getAttributeName(i);
			attrValue = parser.getAttributeValue(i);

			printLog(attrName + " = " + attrValue);

			if (attrName.equals("System")) {
				filter.setSystem(attrValue);
			} else if (attrName.equals("Platform")) {
				filter.setPlatform(attrValue);
			} else if (attrName.equals("DeviceId")) {
				filter.setDeviceId(attrValue);
			} else if (attrName.equals("AppName")) {
				filter.setAppName(attrValue);
			} else if (attrName.equals("AppVersion")) {
				filter.setAppVersion(attrValue);
			} // if
		}

		// 將 filter 加入 notice 物件內
		notice.setFilter(filter);
	}

	// <Message>
	private void parseMessage(XmlPullParser parser) {

		int i, attrNum;
		String attrName, attrValue;
		Message message = new Message();

		attrNum = parser.getAttributeCount();
		printLog("AttributeCount: " + attrNum);
		for (i = 0; i < attrNum; i++) {
			// 取得屬性值
			attrName = parser.getAttributeName(i);
			attrValue = parser.getAttributeValue(i);

			printLog(attrName + " = " + attrValue);

			if (attrName.equals("Title")) {
				message.setTitle(attrValue);
			} else if (attrName.equals("Content")) {
				message.setContent(attrValue);
			} else if (attrName.equals("Icon")) {
				// Icon is parsed as an int, so non-numeric text fails the whole parse.
				message.setIcon(getIntValue(attrValue));
			} else if (attrName.equals("Link")) {
				message.setLink(attrValue);
			} // if
		}

		// 將 message 加入 notice 物件內
		notice.setMessage(message);
	}

	/**
	 * Only reads and logs the current result, so it is meant to follow parseTask; null notice,
	 * filter or message entries are logged rather than dereferenced.
	 */
	void checkResult() {

		int l, s;
		Notice notice;
		Filter filter;
		Message msg;

		if (wydNotify != null) {

			printLog("RootNode");
			printLog("UniqueId: " + wydNotify.getUniqueId());
			printLog("Priority: " + wydNotify.getPriority());
			printLog("StartDate: " + wydNotify.getStartDate());
			printLog("EndDate: " + wydNotify.getEndDate());

			List<Notice> noticeList = wydNotify.getNoticeList();

			l = noticeList.size();
			// Notices are logged in list order, which is the order their tags appeared in the
			// file.
			for (s = 0; s < l; s++) {
				printLog("1st Node: " + s);

				notice = noticeList.get(s);

				if (notice != null) {
					printLog("Name: " + notice.getName());
					printLog("Times: " + notice.getTimes());
					printLog("Interval: " + notice.getInterval());
					printLog("StartTime: " + notice.getStartTime());
					printLog("EndTime: " + notice.getEndTime());

					printLog("2nd Node: filter");
					filter = notice.getFilter();
					if (filter != null) {
						printLog("System: " + filter.getSystem());
						printLog("Platform: " + filter.getPlatform());
						printLog("Interval: " + filter.getDeviceId());
						printLog("StartTime: " + filter.getAppName());
						printLog("EndTime: " + filter.getAppVersion());

					} else {
						printLog("filter is null");
					}

					printLog("2nd Node: message");
					msg = notice.getMessage();
					if (msg != null) {
						printLog("Title: " + msg.getTitle());
						printLog("Content: " + msg.getContent());
						printLog("Icon: " + msg.getIcon());
						printLog("Link: " + msg.getLink());
					} else {
						printLog("message is null");
					}

				} else {
					printLog("notice " + s + " is null");
				} // if (notice != null)
			} // for

		} else {
			printLog("wydNotify is null");
		} // if (wydnotify != null)
	}

}
