/*
 * Reads SIM and carrier details from TelephonyManager, decides from the SIM operator code whether
 * SMS sending is possible, and extracts a channel id from a bundled mmiap.xml. setActivity stores
 * the Activity and fetches the TelephonyManager, and it must run first. The telephony getters fall
 * back to empty or unknown values while the manager is unset, but isAirplaneMode and
 * getMMIapChannel use the Activity directly. m_operator is a separate stored value, set only
 * through setOperator and never filled by checkOperator.
 */
package wyd.android.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WZChannelUtils {

	/**
	 * These are the values checkOperator returns; isCanSendSMS accepts every one except
	 * SIM_OPERATOR_UNKNOWN.
	 */
	public static final int SIM_OPERATOR_UNKNOWN = 0;// 未知
	public static final int SIM_OPERATOR_TELECOM = 1;// 中国电信
	public static final int SIM_OPERATOR_MOBLIE = 2;// 中国移动
	public static final int SIM_OPERATOR_UNICOM = 3;// 中国联通

	// Activity
	private static Activity m_activity = null;
	// 运营商管理
	private static TelephonyManager m_telephonyManager = null;
	private static int m_operator = SIM_OPERATOR_UNKNOWN;

	/**
	 * 设置上下文Activity
	 * 
	 * @param act
	 *            Android 上下文
	 */
	public static void setActivity(Activity act) {
		m_activity = act;
		initTelephonyManager();
	}

	private static void initTelephonyManager() {
		m_telephonyManager = (TelephonyManager) m_activity
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 返回手机号码
	 */
	public static String getLine1Number() {
		String number = "";
		if (m_telephonyManager != null) {
			number = m_telephonyManager.getLine1Number();
		}
		return number;
	}

	public static String getNetworkOperator() {
		String operator = "";
		if (m_telephonyManager != null) {
			operator = m_telephonyManager.getNetworkOperator();
		}
		return operator;
	}

	public static String getSimSerialNumber() {
		String sn = "";
		if (m_telephonyManager != null) {
			sn = m_telephonyManager.getSimSerialNumber();
		}
		return sn;
	}

	public static int getSimState() {
		// Starts at SIM_STATE_UNKNOWN, so an unset manager reports unknown rather than absent.
		int state = TelephonyManager.SIM_STATE_UNKNOWN;
		if (m_telephonyManager != null) {
			state = m_telephonyManager.getSimState();
		}
		return state;
	}

	public static String getSubscriberId() {
		String sid = "";
		if (m_telephonyManager != null) {
			sid = m_telephonyManager.getSubscriberId();
		}
		return sid;
	}

	/**
	 * 读取运营商信息
	 * 
	 * @return 运营商类型
	 */
	public static int checkOperator() {
		// Maps the SIM operator code to a constant. An absent SIM, a null code or any unlisted
		// code all give SIM_OPERATOR_UNKNOWN, while "46001", for example, gives
		// SIM_OPERATOR_UNICOM.
		int op = WZChannelUtils.SIM_OPERATOR_UNKNOWN;
		if (m_telephonyManager != null) {
			String operator = m_telephonyManager.getSimOperator();
			if (m_telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				System.out.println("无卡设备");
			} else if (operator != null) {
				System.out.println("checkOperator,operator=" + operator);
				if (operator.equals("46000") || operator.equals("46002")
						|| operator.equals("46007")) {
					System.out.println("中国移动运营商");
					op = WZChannelUtils.SIM_OPERATOR_MOBLIE;
				} else if (operator.equals("46001") || operator.equals("46006")) {
					System.out.println("中国联通运营商");
					op = WZChannelUtils.SIM_OPERATOR_UNICOM;
				} else if (operator.equals("46003") || operator.equals("46005")) {
					System.out.println("中国电信运营商");
					op = WZChannelUtils.SIM_OPERATOR_TELECOM;
				} else {
					System.out.println("未知运营商");
					op = WZChannelUtils.SIM_OPERATOR_UNKNOWN;
				}
			} else {
				System.out.println("无法获取运营商信息");
				op = WZChannelUtils.SIM_OPERATOR_UNKNOWN;
			}
		}
		return op;
	}

	/**
	 * 检查是否为飞行模式
	 * 
	 * @return 飞行模式时返回true
	 */
	public static boolean isAirplaneMode() {
		// Reads AIRPLANE_MODE_ON with a default of 0, so a missing setting counts as not in
		// airplane mode.
		if (1 == Settings.System.getInt(m_activity.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isCanSendSMS() {
		boolean isCan = false;
		// checkOperator is consulted only when airplane mode is off, and the result is true only
		// for one of the three known operators.
		if (!WZChannelUtils.isAirplaneMode()) {
			int nOperater = WZChannelUtils.checkOperator();
			if (WZChannelUtils.SIM_OPERATOR_UNICOM == nOperater
					|| WZChannelUtils.SIM_OPERATOR_MOBLIE == nOperater
					|| WZChannelUtils.SIM_OPERATOR_TELECOM == nOperater) {
				isCan = true;
			}
		}
		return isCan;
	}

	public static void setOperator(int operator) {
		WZChannelUtils.m_operator = operator;
	}

	public static int getOperator() {
		return m_operator;
	}

	/**
	 * 获取资源文件中的内容
	 * 
	 * @param pathname
	 *            文件名
	 * @param context
	 *            上下文
	 * @return 返回的文件内容。
	 */
	public static String getResFileContent(String pathname, Context context) {
		String s;
		InputStream in;
		in = context.getClass().getClassLoader().getResourceAsStream(pathname);
		// The file is looked up through the class loader of the context's class, not through
		// assets, and a missing file gives an empty string.
		if (in == null)
			return ("");
		StringBuilder builder = new StringBuilder();
		BufferedReader bin = new BufferedReader(new InputStreamReader(in));
		s = "";
		try {
			// Lines are read to the end of the stream, whatever it reports ready, and are
			// concatenated without separators.
			String line;
			while ((line = bin.readLine()) != null) {
				builder.append(line);
			}
			bin.close();
		} catch (IOException e) {
			// On a read failure the empty s is returned, and any lines already read are dropped.
			return s;
		}
		s = builder.toString();
		return s;
	}

	public static String getMMIapChannel() {
		String channelid = "";
		// Each <channel> start tag overwrites channelid with its text, so the last one wins. If no
		// such tag is found or parsing throws, the result stays empty.
		String mmiapxmlres = WZChannelUtils
				.getResFileContent("mmiap.xml", m_activity);
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			ByteArrayInputStream xmlsrc = new ByteArrayInputStream(
					mmiapxmlres.getBytes()); // 得到字符输入流
			parser.setInput(xmlsrc, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if ("channel".equals(tag)) {
						channelid = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channelid;
	}
}
