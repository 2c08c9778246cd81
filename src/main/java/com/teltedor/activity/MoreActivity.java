/*
 * Builds the "more" screen: version text, push switch, update check, strategy page, terms, about,
 * feedback and sharing. onCreate injects the views and runs initView, which wires every row to
 * onClick and draws the push switch from the cached logged-in user's pushSwitch. onClick
 * dispatches by view id. The push row sends the opposite of the cached state through openPush,
 * whose success callback updates both the cached user and the switch image. That cached user is
 * the one piece of state initView, onClick and openPush share.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Constant;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.UMShareUtil;
import com.teltedor.util.Util;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * @explain 更多
 * 
 */

@Contextview(R.layout.more)
public class MoreActivity extends BaseActivity implements View.OnClickListener{
    /** 检查更新 **/
    @ViewInject(id = R.id.more_check_update)
    private RelativeLayout checkUpdate;

    /** title **/
    @ViewInject(id=R.id.common_back_title)
    private TextView mTitle;
    /** back **/
    @ViewInject(id = R.id.common_back_iv)
    private ImageView mback;
    /**
     * Taps on this whole back layout, not just the back icon, close the screen.
     */
    @ViewInject(id=R.id.common_title_back_layout)
    private LinearLayout mBackTitleLayout;
	
    /** 版本号 */
    @ViewInject(id = R.id.more_text_version_code)
    private TextView tvVersionCodeView;
    /** 版本号  布置本地 **/
	@ViewInject(id = R.id.more_version_code)
	private TextView tvVersionCode;
    /** 使用条款 **/
    @ViewInject(id = R.id.more_use_clause)
    private View mUseClause;
    /** 拼车妙招**/
    @ViewInject(id=R.id.more_strategy)
    private RelativeLayout mStrategyLayout;
    /** 关于拼车 **/
    @ViewInject(id = R.id.more_about)
    private View mAbout;
    /** 意见反馈**/
    @ViewInject(id = R.id.more_idea_feedback)
    private View mFeedback;
    /** 分享到社交平台 **/
    @ViewInject(id = R.id.more_share)
    private View mShare;
    /** 推送设置**/
    @ViewInject(id = R.id.more_setting_push)
    private ImageButton mPushSettingButton;
    
    private Util util=Util.getInstance(); 
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		
        initView();
	}
	/**
	 * Set by setUpUmengFeedback; a new agent is built on every feedback tap and the field keeps
	 * the latest one.
	 */
	FeedbackAgent fb;
	private  void umfb(){
		Log.LOG = true;	
		setUpUmengFeedback();
	}
	/**
	 * Syncs with the feedback service, enables voice feedback and opens the feedback screen, then
	 * enables push notices for replies.
	 */
	private void setUpUmengFeedback() {
		fb = new FeedbackAgent(this);
		fb.sync();
		fb.openAudioFeedback();
		fb.startFeedbackActivity();
		//开启有新回复的推送
		fb.openFeedbackPush();
	}
	
	private void initView(){
    	mTitle.setVisibility(View.VISIBLE);
    	mUseClause.setOnClickListener(this);
    	mAbout.setOnClickListener(this);
    	mFeedback.setOnClickListener(this);
    	mBackTitleLayout.setOnClickListener(this);
    	mShare.setOnClickListener(this);
    	mPushSettingButton.setOnClickListener(this);
    	checkUpdate.setOnClickListener(this);
    	mStrategyLayout.setOnClickListener(this);
    	mTitle.setText(getResources().getString(R.string.moreTitle));
    	
    	tvVersionCodeView.setText(Constant.sLocalVersionName);
    	if("203.0.113.10".startsWith("192.168")){
    		tvVersionCode.setText(Constant.sLocalVersionName+" 本地 ");
    	}else{
    		tvVersionCode.setText(Constant.sLocalVersionName );
    	}
    	
    	// Push is drawn as off for a guest and whenever the cached switch holds anything other
    	// than "OPEN".
    	boolean isPushEnable = false;
    	if((Util.getInstance().isUserLoging(this))){
    		Util.printLog("user:"+ Util.getInstance().getUser(this).toString());
    		if(Util.getInstance().getUser(this).getPushSwitch().equals("OPEN")){
        		isPushEnable = true;
        	}
    	}   	
    	
    	Util.printLog("推送是否可用:"+ isPushEnable);
    	//推送控制按键的显示
    	if(isPushEnable){
    		mPushSettingButton.setBackgroundResource(R.drawable.pcb_sitting_on);
    	}else{
    		mPushSettingButton.setBackgroundResource(R.drawable.pcb_sitting_off);
    	}
    	
    	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_title_back_layout:
				finish();
			    break;
			case R.id.more_setting_push:
				// A guest only gets a not-logged-in toast and no request is sent.
				if(Util.getInstance().isUserLoging(this)){
		       		boolean isPushOpen = false;
			       	if(Util.getInstance().getUser(this).getPushSwitch().equals("OPEN")){
			       		isPushOpen = true;
			       	}
			       	Util.printLog("推送是否可用:"+ isPushOpen);
			       	// Sends the opposite of the cached state: a cached OPEN calls openPush(false),
			       	// which sends CLOSE.
			       	if(isPushOpen){
			       		openPush(false);
			       	}else{
			       		openPush(true);
			       	}
		       	}else{
					Util.showToast(this, getString(R.string.not_logged_in));
				}
				break;
			case R.id.more_check_update:
				// Checks connectivity first, so no update request is made while offline.
				if (!Util.getInstance().isNetworkAvailable(this)) {
					Util.showToast(this, getString(R.string.network_unavaiable));
					return;
				}
				Util.getInstance().checkUpdateForVolley(this, true);
				break;
			case R.id.more_strategy:
				Bundle bundle=new Bundle();
				bundle.putString("JCHD OR QCFW", "PCCL");
				util.go2ActivityWithBundle(MoreActivity.this, CarServiceActivity.class, bundle);
				break;
	
			case R.id.more_use_clause:
			    // The terms page is a bundled asset, so it opens without network access.
			    Util.getInstance().go2StaticHtmlPage(this, "file:///android_asset/agreement.html", getString(R.string.use_clause));
				break;
			case R.id.more_about:
			    util.go2Activity(MoreActivity.this, AboutActivity.class);
				break;
			case R.id.more_idea_feedback:
				umfb();
				break;
			case R.id.more_share:
			    String targetUrl="http://www.carpool.example/m/share.jsp";
				// The share text is a random slogan from getInfo followed by a fixed invitation
				// line.
				UMShareUtil.share(MoreActivity.this, umShareService, "拼车帮分享", getInfo()+"——小伙伴们快来和我一起使用吧！", targetUrl);
				break;
		}
		
	}
	
	 /**推送服务的开启或者关闭   openPush**/
	protected void openPush(final boolean isOpen) {
		Map<String, String> params=new HashMap<String, String>();
		// Maps the boolean to the strings OPEN and CLOSE, the same values initView and onClick
		// compare the cached switch against.
		if(isOpen){
			params.put("pushSwitch", "OPEN");
		}else{
			params.put("pushSwitch", "CLOSE");
		}
		TypeToken<JsonResult<String>> tt=new TypeToken<JsonResult<String>>(){};
		RequestCallback<String> callback=new RequestCallback<String>(this, tt){
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				// Only a non-null successful result changes state; otherwise the switch and the
				// cached user stay as they were and a failure toast is shown.
				if(result!=null&&result.isSuccess()){
						User user = Util.getInstance().getUser(MoreActivity.this);
						if(isOpen){
							user.setPushSwitch("OPEN");
							mPushSettingButton.setBackgroundResource(R.drawable.pcb_sitting_on);
							Util.showToast(MoreActivity.this, getString(R.string.push_has_been_open));
						}else{
							user.setPushSwitch("CLOSE");
							mPushSettingButton.setBackgroundResource(R.drawable.pcb_sitting_off);
							Util.showToast(MoreActivity.this, getString(R.string.push_has_been_closed));
						}
					// Writes the changed user back so the next initView or push tap reads the new
					// switch value.
					Util.getInstance().setUser(MoreActivity.this, user);
				}else{
					Util.showToast(MoreActivity.this, "推送修改失败");
				}
			}
			
		};
		new PcbRequest<String>("http://203.0.113.10:8080/logged/user/updateUser.do?", params, callback);
		
	}
	private String getInfo() {
		String[] array = {"拼车出行，舒服又省钱","行遇知音，拼车随行","绿色出行，拼车由我","出行不易，拼车帮你"};
		// Math.random() is in [0,1), so i is always 0 to 3; for example, 0.73 * 4 = 2.92, which
		// truncates to 2.
		int i=(int) (Math.random()*4);
		return array[i];
	}
}
