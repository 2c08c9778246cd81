/*
 * Groups two shared interfaces. Msg is the read view of a private or group chat message.
 * ComponentCommunication lets an Activity hand a received broadcast action and intent to its
 * Fragment.
 */
package com.teltedor.util;

import android.content.Intent;

/**
 * 公共接口
 */
public class Interfaces {

	/**
	 * 聊天消息（私聊、群聊）
	 */
	public interface Msg {
		/** 格式化后的发送时间 **/
		String getCreateTimeWithFormat();

		/** 内容，位置消息为ChatAddr的json **/
		String getContent();

		/** 发送者 **/
		int getUserId();

		/** TEXT 或 ADDR **/
		String getMsgType();

		/** 是否为自己发送 **/
		boolean isSendByMe(int myUserId);
	}

	/**
	 * Activity把收到的广播转给Fragment
	 */
	public interface ComponentCommunication {
		void doWithReceiveAction(String action, Intent intent);
	}
}
