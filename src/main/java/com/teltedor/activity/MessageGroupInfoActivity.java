/*
 * Shows the message group tied to the driver id passed in the intent and lets the user act on it.
 * onCreate injects the views, reads the driver id, labels and wires the views in initView, then
 * requests the group info; the success callback hands the group to setdata, which fills the name,
 * creation date, notify switch and up to four passenger photos. Clicks open the rename screen
 * (only for the group's own driver), send a notify-switch change, or send a quit request. The
 * notify flag is shared state: initView and setdata draw the switch from it, a click flips it
 * before its request, and that request's callback flips it back when the change does not succeed.
 */
package com.teltedor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.MessageGroup;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息群组
 * 
 */
@Contextview(R.layout.message_group_info_activity)
public class MessageGroupInfoActivity extends BaseActivity implements
		View.OnClickListener {
	// 标题
	@ViewInject(id = R.id.common_title_title)
	private TextView mTitle;
	// 返回按钮
	@ViewInject(id = R.id.common_back_iv)
	private ImageView mBack;
	// 群组名称布局
	@ViewInject(id = R.id.message_group_info_name_layout)
	private RelativeLayout mMessageGroupNameLayout;
	// 群组名称标题
	@ViewInject(id = R.id.item_text_text_arrow_title, parentId = R.id.message_group_info_name_layout)
	private TextView mMessageGroupNameTitle;
	// 群组名称
	@ViewInject(id = R.id.item_text_text_arrow_value, parentId = R.id.message_group_info_name_layout)
	private TextView mMessageGroupNameView;
	// 群组创建日期布局
	@ViewInject(id = R.id.message_group_create_date)
	private View mMessageGroupCreateDateLayout;
	// 群组创建日期标题
	@ViewInject(id = R.id.item_text_text_title, parentId = R.id.message_group_create_date)
	private TextView mMessageGroupCreateDateTitle;
	// 群组创建日期
	@ViewInject(id = R.id.item_text_text_value, parentId = R.id.message_group_create_date)
	private TextView mMessageGroupCreateDateValue;
	// 乘客头像
	@ViewInject(id = R.id.message_group_info_passenger_photo1)
	private CircleImageView mMessageGroupPassengerPhoto0;
	@ViewInject(id = R.id.message_group_info_passenger_photo2)
	private CircleImageView mMessageGroupPassengerPhoto1;
	@ViewInject(id = R.id.message_group_info_passenger_photo3)
	private CircleImageView mMessageGroupPassengerPhoto2;
	@ViewInject(id = R.id.message_group_info_passenger_photo4)
	private CircleImageView mMessageGroupPassengerPhoto3;
	/**
	 * Lets setdata reach the four passenger photo views by index; it is filled in initView, which
	 * runs before the group info request is sent.
	 */
	private CircleImageView[] mCircleImageViews = new CircleImageView[4];
	// 司机
	@ViewInject(id = R.id.message_group_info_driver_photo)
	private CircleImageView mMessageGroupDriverPhoto;	
	// 群组信息提示开关
	@ViewInject(id = R.id.message_group_info_setting_push)
	private ImageButton mMessageGroupNewInfoNotify;
	@ViewInject(id = R.id.message_group_info_exit)
	private Button mMessageGroupExitButton;
	
	//司机ID
	private int mDriverId;
	//修改消息组名称请求码
	public static final int modifyMessageGroupName = 0;
	/**
	 * Extra key this screen reads the new group name from when the rename screen returns
	 * RESULT_OK.
	 */
	public static final String MESSAGE_GROUP_NAME = "message_group_name";
	
	/**
	 * Starts true, so the switch is drawn as on until setdata replaces it with the server value; a
	 * click flips it before the setNotify request is sent.
	 */
	private Boolean isRecieveMessageBoolean = true;
	private Util util = Util.getInstance();
	/**
	 * Role string from Util, compared with "DRIVER" to choose the exit label and to allow
	 * renaming; set in initView before any click can read it.
	 */
	private String identity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		if( getIntent().getExtras() != null){
			// Without extras mDriverId stays 0, and that 0 is then sent as driverId by every
			// request on this screen.
			mDriverId = getIntent().getExtras().getInt("driverId");
		}
		
		// Views must be labelled and mCircleImageViews filled before the group info request,
		// because its callback writes into them.
		initView();
		//获取消息群组信息
		getMessageGroupInfo();
	}

	private void initView() {
		mTitle.setText(getString(R.string.message_group_info_title));
		mMessageGroupCreateDateTitle.setText(getString(R.string.message_group_info_create_date));
		mMessageGroupNameTitle.setText(getString(R.string.message_group_info_name_group));
		mBack.setOnClickListener(this);
		mMessageGroupNameLayout.setOnClickListener(this);
		mMessageGroupNewInfoNotify.setOnClickListener(this);
		mMessageGroupExitButton.setOnClickListener(this);
		
	    identity = util.getUserIdentify(MessageGroupInfoActivity.this);
		// A driver sees a dissolve label and everyone else a quit label, but exitGroup sends the
		// same quit request in both cases.
		if(identity.equals("DRIVER")){
			mMessageGroupExitButton.setText("解散该群");
		}else{
			mMessageGroupExitButton.setText("退出该群");
		}
		
		
		// Array order follows the layout ids photo1 to photo4, so passenger i in setdata is shown
		// in slot i.
		mCircleImageViews[0] = mMessageGroupPassengerPhoto0;
		mCircleImageViews[1] = mMessageGroupPassengerPhoto1;
		mCircleImageViews[2] = mMessageGroupPassengerPhoto2;
		mCircleImageViews[3] = mMessageGroupPassengerPhoto3;
		
		// Draws the switch from the default true value; setdata redraws it once the server value
		// arrives.
		if (isRecieveMessageBoolean) {
			mMessageGroupNewInfoNotify.setBackgroundResource(R.drawable.pcb_sitting_on);
		} else {
			mMessageGroupNewInfoNotify.setBackgroundResource(R.drawable.pcb_sitting_off);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			finish();
		} else if (v == mMessageGroupNameLayout) {
			//如果是司机，可以提供修改群组名称的功能
			if(identity.equals("DRIVER")){
				// Only the driver who owns this group may rename it; a tap from any other driver
				// is ignored with no message.
				if(util.getUser(this).getUserId() != mDriverId){
					return;
				}
				Intent intent = new Intent(MessageGroupInfoActivity.this, ChangeMessageGroupNameActivity.class);
				intent.putExtra("driverId", mDriverId);
				// The new name comes back through onActivityResult under the request code
				// modifyMessageGroupName.
				startActivityForResult(intent, modifyMessageGroupName);
			}
		} else if (v == mMessageGroupNewInfoNotify) {
			//设置是否接收消息
			isRecieveMessageBoolean = isRecieveMessageBoolean ? false : true;
			// The flag is already flipped, so the request carries the new value; the switch image
			// changes only in the success callback.
			setIsRecieveMessage();
			
		} else if(v== mMessageGroupExitButton){
			// No confirmation step: a single tap sends the quit request at once.
			exitGroup();
		}
	}

	/** 退出该群 */
	private  void exitGroup(){
		// Asks the server to quit the group keyed by driverId; on success it returns RESULT_OK and
		// closes, on failure it stays open and shows the server message.
		Map<String, String> params = new HashMap<String, String>();
		params.put("driverId", String.valueOf(mDriverId));

		// The anonymous TypeToken subclass keeps the full generic type JsonResult<String> so Gson
		// can parse the reply into it.
		TypeToken<JsonResult<String>> tt = new TypeToken<JsonResult<String>>() {
		};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(
				this, tt, getString(R.string.message_group_info_change_name_tip_4)) {
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				// The caller receives RESULT_OK only when the quit succeeded.
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				Util.showToast(MessageGroupInfoActivity.this, errorMsg);
			}

		};
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<String>("http://203.0.113.10:8080/logged/groupMsg/quitGroup.do",
				params, callback);
		
		
	}
	/**
	 * 设置是否接收消息请求
	 */
	private void setIsRecieveMessage() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("driverId", String.valueOf(mDriverId));
		// Sends the already flipped value; for example, a switch that was on sends "false".
		params.put("notify", isRecieveMessageBoolean ? "true" : "false");

		TypeToken<JsonResult<String>> tt = new TypeToken<JsonResult<String>>() {
		};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(
				this, tt, getString(R.string.message_group_info_change_name_tip_3)) {
			/** 设置成功与否；未成功（失败、出错、无网络、取消）时开关回到原值 */
			private boolean isSet;

			@Override
			public void onSuccess(String t, JsonResult<String> result) {
               // Marks success so that onEnd keeps the flipped flag.
               isSet = true;
               if(isRecieveMessageBoolean){
            	   // The image is redrawn from the flag only here, so on failure the switch
            	   // picture never changed.
            	   mMessageGroupNewInfoNotify.setBackgroundResource(R.drawable.pcb_sitting_on);
   		      }else{
   			      mMessageGroupNewInfoNotify.setBackgroundResource(R.drawable.pcb_sitting_off);
   		      }
               Util.showToast(MessageGroupInfoActivity.this, "设置成功");
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				Util.showToast(MessageGroupInfoActivity.this, errorMsg);
			}

			@Override
			public void onEnd() {
				super.onEnd();
				// When onSuccess was not reached the flag is flipped back. For example, on, then
				// tapped (false), then failed, gives true again, which matches the unchanged
				// switch image.
				if (!isSet) {
					isRecieveMessageBoolean = !isRecieveMessageBoolean;
				}
			}

		};
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<String>("http://203.0.113.10:8080/logged/groupMsg/setNotify.do",
				params, callback);
		
	}

	/**
	 * 页面返回值接收
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case modifyMessageGroupName:
				// Assumes data is present whenever the result is RESULT_OK; request codes other
				// than the rename one are ignored.
				mMessageGroupNameView.setText( data.getStringExtra(MESSAGE_GROUP_NAME) );
				break;
			}
		}
	}
	/**
	 * Loads the group for mDriverId and passes it to setdata; on failure the page keeps its
	 * default labels and toasts the error text.
	 */
	private void getMessageGroupInfo(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("driverId", String.valueOf(mDriverId));

		TypeToken<JsonResult<MessageGroup>> tt = new TypeToken<JsonResult<MessageGroup>>() {
		};
		RequestCallback4Dialog<MessageGroup> callback = new RequestCallback4Dialog<MessageGroup>(
				this, tt,getString(R.string.message_group_info_change_name_tip_2)) {
			@Override
			public void onSuccess(MessageGroup t, JsonResult<MessageGroup> result) {
				// Takes the group from result.getData() rather than from the t argument.
				MessageGroup messageGroup = result.getData();
				setdata(messageGroup);
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				Util.showToast(MessageGroupInfoActivity.this, errorMsg);
			}

		};
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<MessageGroup>("http://203.0.113.10:8080/logged/groupMsg/getGroupInfo.do",
				params, callback);
	}
	
	
	
	protected void setdata(MessageGroup messageGroup) {
		Util.printLog(messageGroup.toString());
		mMessageGroupNameView.setText(messageGroup.getGname());
		// Creation time is shown as a date only, in year-month-day form.
		mMessageGroupCreateDateValue.setText(TimeUtils.format(messageGroup.getCreateTime(), "yyyy-MM-dd"));
		// Overwrites the local flag with the server value, so the next tap toggles from what the
		// server reported.
		isRecieveMessageBoolean = messageGroup.getNotify();
		if(isRecieveMessageBoolean){
 			   mMessageGroupNewInfoNotify.setBackgroundResource(R.drawable.pcb_sitting_on);
		}else{
			   mMessageGroupNewInfoNotify.setBackgroundResource(R.drawable.pcb_sitting_off);
		}
		//驾驶员头像
		mMessageGroupDriverPhoto.displayWithUrl(util.getPhotoURL(messageGroup.getDriverId()), false, false);
		//乘客头像
		int passengerNumber = messageGroup.getPassengers().length;
		// Only four photo slots exist. For example, 6 passengers show 4 photos; 2 passengers make
		// slots 0 and 1 visible and leave the other two as the layout set them.
		passengerNumber = passengerNumber >= 4 ? 4 : passengerNumber;
		for(int i=0;i<passengerNumber;i++){
			mCircleImageViews[i].setVisibility(View.VISIBLE);
			// The photo URL is built from the passenger id by util.getPhotoURL, the same way as
			// for the driver.
			mCircleImageViews[i].displayWithUrl(util.getPhotoURL(messageGroup.getPassengers()[i]), false, false);
		}
	}

}
