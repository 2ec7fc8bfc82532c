/*
 * Describes one notice inside a task: its name, how many times it may run, the interval between
 * runs, its daily window from startTime to endTime, and the Filter and Message objects it owns.
 */
package wyd.android.push.model;

/**
 * 通知（<Notice>），时间为HHmmss整数，间隔为分钟
 *
 */
public class Notice {

	private String name = "";
	private int times = 0;
	private int interval = 0;
	/**
	 * A window of startTime 0 to endTime 235959 spans the whole day, with 0 meaning midnight.
	 */
	private int startTime = 0;
	private int endTime = 0;
	/**
	 * Filter and Message stay null until set, so a reader must handle a notice built without them.
	 */
	private Filter filter = null;
	private Message message = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
}
