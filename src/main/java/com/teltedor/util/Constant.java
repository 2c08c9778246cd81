package com.teltedor.util;

import com.baidu.location.BDLocation;

/**
 * 常量及全局状态
 */
public class Constant {

	/** 最近一次百度定位结果 **/
	public static BDLocation mCurrentBdLocation;

	/** 当前打开的聊天：私聊为dialogId，群聊为driverId，没有打开时为-1 **/
	public static int dialogId = -1;

	/** 当前打开的聊天是否私聊 **/
	public static boolean isPrivate = true;

	/** 本地版本名 **/
	public static String sLocalVersionName;

	/** 更新/活动对话框是否正在显示 **/
	public static boolean is_update_or_active_dialog_show = false;
}
