/*
 * Holds the five filter attributes of one notice as strings: system, platform, device id, app name
 * and app version. The parser fills them from the Filter element's attributes, and the notifier
 * reads them back.
 */
package wyd.android.push.model;

/**
 * 通知的过滤条件（<Filter>）
 *
 */
public class Filter {

	/**
	 * Until a setter is called, every field reads as an empty string rather than null.
	 */
	private String system = "";
	private String platform = "";
	private String deviceId = "";
	private String appName = "";
	private String appVersion = "";

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
