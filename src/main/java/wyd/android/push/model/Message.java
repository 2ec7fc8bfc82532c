/*
 * Carries the text of one notice: a title, content and link, all empty by default, and an int icon
 * that starts at zero. In the push tests the title becomes the notification's ticker text and the
 * content becomes its text.
 */
package wyd.android.push.model;

/**
 * 通知的消息内容（<Message>）
 *
 */
public class Message {

	private String title = "";
	private String content = "";
	private String link = "";
	private int icon = 0;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
