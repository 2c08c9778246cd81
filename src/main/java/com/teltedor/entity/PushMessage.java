/*
 * Serializable pushed chat message that is private or group according to type, carrying message
 * type, content, creation time, sender, dialog id, driver id and title. Only content can be
 * changed after creation.
 */
package com.teltedor.entity;

import java.io.Serializable;

/**
 * 推送过来的私信/群消息
 */
public class PushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** PRIVATE_MSG 或 GROUP_MSG */
	private String type;
	/** TEXT 或 ADDR */
	private String msgType;
	private String content;
	/** 毫秒 */
	private long createTime;
	/** 发送者 */
	private int sender;
	/**
	 * Constant.dialogId holds the dialog id for an open private chat and the driver id for an open
	 * group chat, so these two fields tell which open chat a push belongs to.
	 */
	private int dialogId;
	private int driverId;
	private String title;

	public String getType() {
		return type;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getSender() {
		return sender;
	}

	public int getDialogId() {
		return dialogId;
	}

	public int getDriverId() {
		return driverId;
	}

	public String getTitle() {
		return title;
	}
}
