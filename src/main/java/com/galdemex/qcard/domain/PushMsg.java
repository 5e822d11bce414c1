/*
 * A bean with a message text and an optional URL, both null until set.
 */
package com.galdemex.qcard.domain;

/**
 * A message pushed through the push SDK.
 */
public class PushMsg extends BasicType {
	private static final long serialVersionUID = 1L;
	private String content;
	private String url;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
