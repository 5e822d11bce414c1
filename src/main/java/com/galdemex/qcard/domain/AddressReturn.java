/*
 * Bean for the reply to saving an address, holding the saved address's id and the server's
 * message, next to the state and error from BasicType.
 */
package com.galdemex.qcard.domain;

/**
 * Reply to saving an address: the address id and the server's message.
 */
public class AddressReturn extends BasicType {
	private static final long serialVersionUID = 1L;
	private String id;
	private String msg;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
