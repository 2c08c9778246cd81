/*
 * Edits the stored user's nickname, gender, age and residence. onCreate fills the form from
 * util.getUser. save checks the nickname and posts all four fields. On success it writes the same
 * values into the held user, stores it, and returns result code 100 with the age in the userAge
 * extra.
 */
package com.teltedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.util.ValidateTool;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人资料：昵称、性别、年龄、居住地
 */
@Contextview(R.layout.personal_info_activity)
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

	/** 返回给个人中心的结果码，带 userAge */
	private static final int RESULT_AGE = 100;

	@ViewInject(id = R.id.common_back_title)
	private TextView mTitle;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.common_title_operater)
	private TextView mSave;

	@ViewInject(id = R.id.personal_info_nickname_et)
	private EditText mNickName;

	@ViewInject(id = R.id.personal_info_gender_rg)
	private RadioGroup mGender;

	@ViewInject(id = R.id.personal_info_male_rb)
	private RadioButton mMale;

	@ViewInject(id = R.id.personal_info_female_rb)
	private RadioButton mFemale;

	@ViewInject(id = R.id.personal_info_age_et)
	private EditText mAge;

	@ViewInject(id = R.id.personal_info_residence_et)
	private EditText mResidence;

	/**
	 * Loaded once in onCreate and changed in the success callback, so the stored user is this same
	 * object with the new values.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.personal_info_title));
		mSave.setVisibility(View.VISIBLE);
		mSave.setText(getString(R.string.personal_info_save));
		mBackTitleLayout.setOnClickListener(this);
		mSave.setOnClickListener(this);

		user = util.getUser(this);
		mNickName.setText(user.getUsername());
		// The gender text is compared with the localized male and female strings, and any other
		// value leaves neither radio button checked.
		String gender = user.getGender(this);
		if (getString(R.string.personal_info_male).equals(gender)) {
			mMale.setChecked(true);
		} else if (getString(R.string.personal_info_female).equals(gender)) {
			mFemale.setChecked(true);
		}
		mAge.setText(user.getAgeStr());
		mResidence.setText(user.getResidence());
	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mSave) {
			save();
		}
	}

	private void save() {
		final String nickName = mNickName.getText().toString().trim();
		// The empty check comes first, so an empty nickname gets its own message rather than the
		// format-limit one.
		if (TextUtils.isEmpty(nickName)) {
			Util.showToast(this, getString(R.string.personal_info_nickname_empty));
			return;
		}
		if (!ValidateTool.isUserNameRight(nickName)) {
			Util.showToast(this, getString(R.string.personal_info_nickname_limit));
			return;
		}
		// Maps the checked button to MALE or FEMALE, and gender is null when neither is checked.
		final String gender = mGender.getCheckedRadioButtonId() == R.id.personal_info_male_rb ? "MALE"
				: mGender.getCheckedRadioButtonId() == R.id.personal_info_female_rb ? "FEMALE" : null;
		final String age = mAge.getText().toString().trim();
		final String residence = mResidence.getText().toString().trim();

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", nickName);
		params.put("gender", gender);
		// Age is sent as the raw trimmed text under ageStr with no numeric check here, so an empty
		// field sends an empty string.
		params.put("ageStr", age);
		params.put("residence", residence);

		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(this, token, getString(R.string.personal_info_saving)) {
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				user.setUsername(nickName);
				// A null gender keeps the user's previous gender in the local copy.
				if (gender != null) {
					user.setGender(gender);
				}
				user.setAgeStr(age);
				user.setResidence(residence);
				util.setUser(PersonalInfoActivity.this, user);
				Util.showToast(PersonalInfoActivity.this, getString(R.string.personal_info_save_success));
				// The age goes back exactly as typed, for example "30", so the caller can update
				// its display without reloading the user.
				setResult(RESULT_AGE, new Intent().putExtra("userAge", age));
				finish();
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				// Shown after the base onFail. Nothing in the held user is changed, so the form
				// keeps the unsaved edits.
				Util.showToast(PersonalInfoActivity.this, errorMsg);
			}
		};
		new PcbRequest<String>("http://203.0.113.10:8080/logged/user/updateUser.do?", params, callback);
	}
}
