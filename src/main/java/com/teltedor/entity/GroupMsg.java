package com.teltedor.entity;

import com.teltedor.util.Interfaces;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 群消息
 */
public class GroupMsg implements Interfaces.Msg {

	private String content;
	/** 毫秒 */
	private long createTime;
	private int dialogId;
	/** 群主(司机) */
	private int driverId;
	/** TEXT 或 ADDR */
	private String msgType;
	/** 发送者 */
	private int userId;

	@Override
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	@Override
	public String getCreateTimeWithFormat() {
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(createTime));
	}

	public void setDialogId(int dialogId) {
		this.dialogId = dialogId;
	}

	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}

	@Override
	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	@Override
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public boolean isSendByMe(int userId) {
		return this.userId == userId;
	}
}
