package com.torlazo.hpe.struct;

import java.io.Serializable;

/**
 * A registration result or a message from the native engine, which fills the fields; it travels
 * to the service handler in a Bundle.
 */
public class SHpnsRegInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * There are no setters: the engine fills the fields, and Java code only reads them.
	 */
	private int msgId;
	private int appId;
	private String regId;
	private int code;
	private String payLoad;

	public int getMsgId() {
		return msgId;
	}

	public int getAppId() {
		return appId;
	}

	public String getRegId() {
		return regId;
	}

	public int getCode() {
		return code;
	}

	public String getPayLoad() {
		return payLoad;
	}
}
