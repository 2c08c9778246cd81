/*
 * Serializable profile used for both passengers and drivers: identity, gender, age, residence,
 * phone, a rating for each role, an optional car, push and work switches, and flags for
 * special-car driver, commute line and payment password. Two getters that take a Context turn raw
 * fields into display text and fall back when data is missing.
 */
package com.teltedor.entity;

import android.content.Context;
import android.text.TextUtils;

import com.teltedor.activity.R;

import java.io.Serializable;

/**
 * 用户(乘客或司机)
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private int userId;
	private String username;
	/** MALE 或 FEMALE */
	private String gender;
	private String ageStr;
	/** 常住地 */
	private String residence;
	private String tel;
	private float starAsPassenger;
	private float starAsDriver;
	/** 司机的车辆，没有车时为 null */
	private Car car;
	/** 推送开关：OPEN/CLOSE */
	private String pushSwitch;
	/** 出车开关：OPEN(出车)/CLOSE(收车) */
	private String workSwitch;
	/** 是否专车司机 */
	private boolean specialCarDriver;
	/** 是否已设置常用路线 */
	private boolean commonLineSet;
	/** 是否已设置支付密码 */
	private boolean payPwdSet;
	/** 邀请码 */
	private String privateInviteCdkey;

	public int getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * 显示用的昵称，没有昵称时显示手机号
	 */
	public String getUsername(Context context) {
		if (!TextUtils.isEmpty(username)) {
			return username;
		}
		return tel == null ? "" : tel;
	}

	/**
	 * 显示用的性别
	 */
	public String getGender(Context context) {
		// Putting the constant first avoids a NullPointerException when gender is null; any other
		// value, null included, shows as an empty string.
		if ("MALE".equals(gender)) {
			return context.getString(R.string.personal_info_male);
		} else if ("FEMALE".equals(gender)) {
			return context.getString(R.string.personal_info_female);
		}
		return "";
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAgeStr() {
		return ageStr;
	}

	public void setAgeStr(String ageStr) {
		this.ageStr = ageStr;
	}

	public String getResidence() {
		return residence;
	}

	public void setResidence(String residence) {
		this.residence = residence;
	}

	public String getTel() {
		return tel;
	}

	public float getStarAsPassenger() {
		return starAsPassenger;
	}

	public float getStarAsDriver() {
		return starAsDriver;
	}

	/**
	 * Check for null before calling getCarType or getLicence.
	 */
	public Car getCar() {
		return car;
	}

	public String getPushSwitch() {
		return pushSwitch;
	}

	public void setPushSwitch(String pushSwitch) {
		this.pushSwitch = pushSwitch;
	}

	public String getWorkSwitch() {
		return workSwitch;
	}

	public void setWorkSwitch(String workSwitch) {
		this.workSwitch = workSwitch;
	}

	public boolean getSpecialCarDriver() {
		return specialCarDriver;
	}

	public boolean isCommonLineSet() {
		return commonLineSet;
	}

	public void setCommonLineSet(boolean commonLineSet) {
		this.commonLineSet = commonLineSet;
	}

	public boolean isPayPwdSet() {
		return payPwdSet;
	}

	public void setPayPwdSet(boolean payPwdSet) {
		this.payPwdSet = payPwdSet;
	}

	public String getPrivateInviteCdkey() {
		return privateInviteCdkey;
	}
}
