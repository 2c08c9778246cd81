/*
 * One read-only row of the message list: type, title, user id, latest-message subtitle, unread
 * count and a link for ACTIVITY rows.
 */
package com.teltedor.entity;

/**
 * 消息列表中的一行
 */
public class Message {

	/** ACTIVITY, HELPER, GROUP, PRIVATE */
	private String type;
	private String title;
	/**
	 * MessageFragment passes this id to go2Chat in a different argument position for GROUP rows
	 * than for PRIVATE rows.
	 */
	private int userId;
	/** 副标题(最近一条消息) */
	private String subhead;
	/** 未读数 */
	private int count;
	/** ACTIVITY 的活动链接 */
	private String url;

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public int getUserId() {
		return userId;
	}

	public String getSubhead() {
		return subhead;
	}

	public int getCount() {
		return count;
	}

	public String getUrl() {
		return url;
	}
}
