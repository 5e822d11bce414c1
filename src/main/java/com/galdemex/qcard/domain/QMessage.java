/*
 * A bean for one message: id, content text, a read flag and a display marker.
 */
package com.galdemex.qcard.domain;

/**
 * A message from the server; display "1" means show it.
 */
public class QMessage extends BasicType {
	private static final long serialVersionUID = 1L;
	private String id;
	private String content;
	/**
	 * Starts false, so a new message counts as unread.
	 */
	private boolean read;
	/**
	 * This is text, not a boolean. Checking "1".equals(display) also copes with a null value.
	 */
	private String display;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

}
