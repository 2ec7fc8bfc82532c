/*
 * Represents one downloaded task: its unique id, its priority, the start and end dates bounding
 * when its notices apply, and the notices themselves in the order the parser adds them.
 */
package wyd.android.push.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知任务（<WydNotify>），日期为yyyyMMdd整数
 *
 */
public class WydNotify {

	private String uniqueId = "";
	private int priority = 0;
	private int startDate = 0;
	private int endDate = 0;
	/** 通知列表，解析时逐个加入 */
	private final List<Notice> noticeList = new ArrayList<Notice>();

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getStartDate() {
		return startDate;
	}

	public void setStartDate(int startDate) {
		this.startDate = startDate;
	}

	public int getEndDate() {
		return endDate;
	}

	public void setEndDate(int endDate) {
		this.endDate = endDate;
	}

	/**
	 * Returns the list itself rather than a copy, so adding to it changes this task; the field is
	 * final, so the list is never replaced.
	 */
	public List<Notice> getNoticeList() {
		return noticeList;
	}
}
