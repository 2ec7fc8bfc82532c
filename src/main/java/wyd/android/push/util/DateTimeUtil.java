/*
 * Reads calendar fields from a millisecond time, or from the current time, and formats them into
 * zero-padded date and time strings. Each getX(long) builds a fresh Calendar in the default time
 * zone, and each getCurrentX passes 0 to mean now. The string builders reuse one static
 * StringBuffer and clear it at their start. For that reason getDateTimeString clears it again
 * after calling two of them. The service reads the output of getCurrentDateString and
 * getCurrentTimeString as integers.
 */
package wyd.android.push.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** 日期时间工具类 */
public class DateTimeUtil {
	
	/** 日志标记 */
	private static final String TAG = "DateTimeUtil";
	
	/** 输出调试日志 */
	private static final void printLog(String info) {
		if (0 < info.length()) {
			Log.i(TAG, info);
		}
	}
	
	/** simpleDateFormat类实例 */
	private final static SimpleDateFormat simpleDateFormat = 
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/** StringBuffer类实例 */
	private static StringBuffer stringBuffer = new StringBuffer();
	
	/**
	 * 类构造函数
	 */
	private DateTimeUtil() { 
	}
	
	/**
	 * 获取当前时间的小时
	 * @return int 0~23
	 */
	public static int getCurrentHour() {
		return getHour(0);
	}
	
	/**
	 * 获取时间的小时
	 * @param nMillis - 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return int 0~23
	 */
	public static int getHour(long nMillis) {
		Calendar c = Calendar.getInstance();
		// Any value that is not above 0, negatives included, keeps the current time that
		// getInstance set.
		if (0 < nMillis) {
			c.setTimeInMillis(nMillis);
		}
		return c.get(Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * 获取当前时间的分钟
	 * @return int 0~59
	 */
	public static int getCurrentMinute() {
		return getMinute(0);
	}
	
	/**
	 * 获取时间的分钟
	 * @param nMillis - 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return int 0~59
	 */
	public static int getMinute(long nMillis) {
		Calendar c = Calendar.getInstance();
		if (0 < nMillis) {
			c.setTimeInMillis(nMillis);
		}
		return c.get(Calendar.MINUTE);
	}
	
	/**
	 * 获取当前时间的秒
	 * @return int 0~59
	 */
	public static int getCurrentSecond() {
		return getSecond(0);
	}
	
	/**
	 * 获取时间的秒
	 * @param nMillis - 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return int 0~59
	 */
	public static int getSecond(long nMillis) {
		Calendar c = Calendar.getInstance();
		if (0 < nMillis) {
			c.setTimeInMillis(nMillis);
		}
		return c.get(Calendar.SECOND);
	}
	
	/**
	 * 获取当前时间的毫秒
	 * @return int 0~999
	 */
	public static int getCurrentMillisecond() {
		return getMillisecond(0);
	}
	
	/**
	 * 获取时间的毫秒
	 * @param nMillis - 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return int 0~999
	 */
	public static int getMillisecond(long nMillis) {
		Calendar c = Calendar.getInstance();
		if (0 < nMillis) {
			c.setTimeInMillis(nMillis);
		}
		// MILLISECOND is the part within the current second, from 0 to 999.
		return c.get(Calendar.MILLISECOND);
	}

	/**
	 * 获取当前时间的年
	 * @return int
	 */
	public static int getCurrentYear() {
		return getYear(0);
	}
	
	/**
	 * 获取时间的年
	 * @param nMillis - 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return int
	 */
	public static int getYear(long nMillis) {
		Calendar c = Calendar.getInstance();
		if (0 < nMillis) {
			c.setTimeInMillis(nMillis);
		}
		return c.get(Calendar.YEAR);
	}

	/**
	 * 获取当前时间的月
	 * @return int 1~12
	 */
	public static int getCurrentMonth() {
		return getMonth(0);
	}
	
	/**
	 * 获取时间的月
	 * @param nMillis - 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return int 1~12
	 */
	public static int getMonth(long nMillis) {
		Calendar c = Calendar.getInstance();
		if (0 < nMillis) {
			c.setTimeInMillis(nMillis);
		}
		// Calendar months count from 0, so January comes back as 1.
		return c.get(Calendar.MONTH) + 1;
	}

	/**
	 * 获取当前时间的天
	 * @return int 1~31
	 */
	public static int getCurrentDay() {
		return getDay(0);
	}
	
	/**
	 * 获取时间的天
	 * @param nMillis - 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return int 1~31
	 */
	public static int getDay(long nMillis) {
		Calendar c = Calendar.getInstance();
		if (0 < nMillis) {
			c.setTimeInMillis(nMillis);
		}
		return c.get(Calendar.DAY_OF_MONTH);
	}

	//HHmmss
	/**
	 * 获取当前时间（时分秒） / HHmmss
	 * @return String
	 */
	public static String getCurrentTimeString() {
		// Cleared first because every string builder in this class shares the buffer.
		stringBuffer.setLength(0);
		long nMillis = System.currentTimeMillis();
		// All three fields come from one millis value, so they describe the same instant even if
		// the clock ticks between the getter calls.
		String strHour = "0" + getHour(nMillis);
		// Prefixing "0" and keeping the last two characters pads to two digits: hour 7 gives "07",
		// and hour 15 gives "015", cut to "15".
		strHour = strHour.substring(strHour.length() - 2);
		String strMinute = "0" + getMinute(nMillis);
		strMinute = strMinute.substring(strMinute.length() - 2);
		String strSecond = "0" + getSecond(nMillis);
		strSecond = strSecond.substring(strSecond.length() - 2);
		// For example, 9:05:07 gives "090507", which the service reads as the number 90507.
		stringBuffer.append(strHour).append(strMinute).append(strSecond);
		return stringBuffer.toString();
	}
	
	/**
	 * 获取时间的时间字符串（时:分:秒.毫秒） / HH:mm:ss.SSS
	 * @param - nMillis 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return
	 */
	public static String getTimeString(long nMillis) {
		stringBuffer.setLength(0);
		long timeMillis = nMillis;
		// Only 0 is replaced here. A negative value is passed on, and each getter then reads the
		// current time by itself.
		if (0 == timeMillis) {
			timeMillis = System.currentTimeMillis(); 
		}
		String strHour = "0" + getHour(timeMillis);
		strHour = strHour.substring(strHour.length() - 2);
		String strMinute = "0" + getMinute(timeMillis);
		strMinute = strMinute.substring(strMinute.length() - 2);
		String strSecond = "0" + getSecond(timeMillis);
		strSecond = strSecond.substring(strSecond.length() - 2);
		String strMillisecond = "00" + getMillisecond(timeMillis);
		// Pads to three digits the same way: 5 gives "005", and 123 gives "00123", cut to "123".
		strMillisecond = strMillisecond.substring(strMillisecond.length() - 3);		
		stringBuffer.append(strHour).append(":").append(strMinute).append(":").append(strSecond).append(".").append(strMillisecond);
		return stringBuffer.toString();
	}

	//yyyyMMdd
	/**
	 * 获取当前日期（年月日） / yyyyMMdd
	 * @return String
	 */
	public static String getCurrentDateString() {
		stringBuffer.setLength(0);
		long millis = System.currentTimeMillis();
		int currentYear = getYear(millis);
		String strCurrentMonth = "0" + getMonth(millis);
		strCurrentMonth = strCurrentMonth.substring(strCurrentMonth.length() - 2);
		String strCurrentDay = "0" + getDay(millis);
		strCurrentDay = strCurrentDay.substring(strCurrentDay.length() - 2);
		// The year is appended as it is, without padding, so a four-digit year gives eight
		// characters in all.
		stringBuffer.append(currentYear).append(strCurrentMonth).append(strCurrentDay);
		return stringBuffer.toString();
	}
	
	/**
	 * 获取日期字符串（年-月-日） / yyyy-MM-dd
	 * @param - nMillis 指定时间的Millisecond数值,等于0则返回当前时间的Millisecond数值
	 * @return
	 */
	public static String getDateString(long nMillis) {
		stringBuffer.setLength(0);
		long timeMillis = nMillis;
		if (0 == timeMillis) {
			timeMillis = System.currentTimeMillis(); 
		}
		int currentYear = getYear(timeMillis);
		String strCurrentMonth = "0" + getMonth(timeMillis);
		strCurrentMonth = strCurrentMonth.substring(strCurrentMonth.length() - 2);
		String strCurrentDay = "0" + getDay(timeMillis);
		strCurrentDay = strCurrentDay.substring(strCurrentDay.length() - 2);
		// The same fields as getCurrentDateString, joined with hyphens.
		stringBuffer.append(currentYear).append("-").append(strCurrentMonth).append("-" + strCurrentDay);
		return stringBuffer.toString();
	}

	/**
	 * 获取当前日期时间（年-月-日 时:分:秒.毫秒） / yyyy-MM-dd HH:mm:ss.SSS
	 * @return String
	 */
	public static String getDateTime() {
		stringBuffer.setLength(0);
			
		long millis = System.currentTimeMillis();
		int currentYear = getYear(millis);
		String strCurrentMonth = "0" + getMonth(millis);
		strCurrentMonth = strCurrentMonth.substring(strCurrentMonth.length() - 2);
		String strCurrentDay = "0" + getDay(millis);
		strCurrentDay = strCurrentDay.substring(strCurrentDay.length() - 2);
		String strHour = "0" + getHour(millis);
		strHour = strHour.substring(strHour.length() - 2);
		String strMinute = "0" + getMinute(millis);
		strMinute = strMinute.substring(strMinute.length() - 2);
		String strSecond = "0" + getSecond(millis);
		strSecond = strSecond.substring(strSecond.length() - 2);
		String strMillisecond = "00" + getMillisecond(millis);
		strMillisecond = strMillisecond.substring(strMillisecond.length() - 3);
		// Built from one millis reading, giving yyyy-MM-dd HH:mm:ss.SSS.
		stringBuffer.append(currentYear).append("-").append(strCurrentMonth).append("-").append(strCurrentDay + " ");
		stringBuffer.append(strHour).append(":").append(strMinute + ":").append(strSecond + ".").append(strMillisecond);
		return stringBuffer.toString();
	}

	/**
	 * 获取日期时间字符串（年-月-日 时:分:秒） / yyyy-MM-dd HH:mm:ss
	 * @param - nMillis 指定时间milliseconds数值,等于0则返回当前时间milliseconds数值
	 * @return
	 */
	public static String getDateTimeString(long nMillis) {
		// Both calls get the same nMillis, so the date and time parts share one instant. The
		// exception is a value of 0 or less, where each part reads the clock on its own.
		String strDateTime = getDateString(nMillis) + " " + getTimeString(nMillis);
		// Cleared after the two calls above, which fill the same buffer.
		stringBuffer.setLength(0);
		/* 去掉末尾的毫秒部分 */
		stringBuffer.append(strDateTime.substring(0, strDateTime.length() - 4));
		return stringBuffer.toString();
	}
	
	/**
	 * 返回日期时间milliseconds（yyyy-MM-dd HH:mm:ss）
	 * @param strDateTime 格式化日期时间yyyy-MM-dd HH:mm:ss
	 * @return
	 */
	public static long getDateTime(String strDateTime) {
		long millis = 0;
		if (null != strDateTime && strDateTime.trim().length() != 0) {
			try {
				// Parses with the pattern yyyy-MM-dd HH:mm:ss in the default time zone. Any parse
				// error is printed and 0 is returned, just as for null or blank input.
				millis = simpleDateFormat.parse(strDateTime).getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return millis;		
	}
	
	/**
	 * 测试所有方法
	 */
	public static void Test() {
		// Joins the raw getter values without padding, so any part below 10 shows as a single
		// digit.
		String strDateTime = DateTimeUtil.getCurrentYear() + "-" + 
					DateTimeUtil.getCurrentMonth() + "-" + 
					DateTimeUtil.getCurrentDay() + " " + 
					DateTimeUtil.getCurrentHour() + ":" + 
					DateTimeUtil.getCurrentMinute() + ":" + 
					DateTimeUtil.getCurrentSecond() + "." + 
					DateTimeUtil.getCurrentMillisecond();
		printLog("CurDateTime1: " + strDateTime);
		printLog("getDateTime1: " + DateTimeUtil.getDateTime());
		// The string above ends in a millisecond part that the pattern lacks. DateFormat.parse
		// reads from the start and may leave trailing text unused, so the result carries no
		// milliseconds.
		printLog("getDateTime2: " + DateTimeUtil.getDateTime(strDateTime));
		
		long nMillis = System.currentTimeMillis();
		printLog("Millis: " + nMillis);
		
		printLog("getDateString: " +  DateTimeUtil.getDateString(nMillis));
		printLog("getTimeString: " +  DateTimeUtil.getTimeString(nMillis));
		
		strDateTime = DateTimeUtil.getYear(nMillis) + "-" + 
			DateTimeUtil.getMonth(nMillis) + "-" + 
			DateTimeUtil.getDay(nMillis) + " " + 
			DateTimeUtil.getHour(nMillis) + ":" + 
			DateTimeUtil.getMinute(nMillis) + ":" + 
			DateTimeUtil.getSecond(nMillis) + "." + 
			DateTimeUtil.getMillisecond(nMillis);
		printLog("CurDateTime2: " + strDateTime);
		
		printLog("CurDateString: " + DateTimeUtil.getCurrentDateString());
		// Each call reads the clock again, so these values can differ from those logged above by
		// the time that has passed.
		printLog("CurTimeString: " + DateTimeUtil.getCurrentTimeString());
	}	
}
