/*
 * Shows one conversation, either a private chat with one user or a group chat keyed by a driver
 * id, and lets the user page back through history and send text, canned phrases or the current
 * location. onCreate reads the intent extras into the id fields and the mode flag, binds views,
 * loads page 1 and registers a local broadcast receiver that appends matching push messages.
 * Fetched pages, pushed messages and the user's own sent messages all go into mMessagesList, which
 * backs one lazily created ChatAdapter. Constant.dialogId and Constant.isPrivate are set on entry
 * and reset in finish, so other code can see which conversation is open.
 */
package com.teltedor.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.teltedor.adapter.ChatAdapter;
import com.teltedor.entity.ChatAddr;
import com.teltedor.entity.GroupMsg;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.Page;
import com.teltedor.entity.PrivateMsg;
import com.teltedor.entity.PushMessage;
import com.teltedor.entity.User;
import com.teltedor.util.Constant;
import com.teltedor.util.Interfaces;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Page size for every history request; isCanGetMoreMsg compares ROWS * mCurrentPatge with
	 * numOfHistory to decide whether another page exists.
	 */
	private final  static int ROWS = 10;
	private TextView mTitle;
	private ImageView mBack;
	private TextView mDetail;
	private ListView mChatListView;
	private EditText mChaEditText;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Backs the list view with the newest message at the end: live and sent messages are appended
	 * and the view scrolls to the last index, while fetched pages are reversed into place.
	 */
	private ArrayList<Interfaces.Msg> mMessagesList = new ArrayList<Interfaces.Msg>();
	private ImageView mChatAdd;
	private LinearLayout mChatDailyAndLocationLayout;
	private CheckedTextView mChatDailyBtn;
	private CheckedTextView mChatLocationBtn;
	private LinearLayout mChatDailyChoiceLayout;
	private TextView mChatDailyTeView1;
	private TextView mChatDailyTeView2;
	private TextView mChatDailyTeView3;
	private TextView mChatDailyTeView4;
	private ChatAdapter mChatAdapter;
	private LocationClient mLocationClient;
	private int m2UserId = -1;// 私信：接收方ID
	private int mUserId;// 消息发送方UserId
	/**
	 * Stays -1 until the extras supply it or the first successful private send returns one in
	 * sendMessage.
	 */
	private int mDialogId = -1;// 对话ID
	private int mDriverId = -1;// 拼车ID
	private boolean isPrivate;
	private String showTitle = null; // 从外部传递过来的标题，如果为空，在私信时显示‘聊天’， 在群消息时没有标题
	/**
	 * Reused request map: getParams and sendMessage both clear it before filling, so it only holds
	 * the fields of the most recently built request.
	 */
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * Set by pull-to-refresh; decides whether a fetched page goes in front of existing items with
	 * the scroll position kept. It is cleared on success, in onEnd, or when isCanGetMoreMsg finds
	 * no more.
	 */
	private boolean isFromSwipGetMsg = false;
	/**
	 * Server-reported history total, -1 until a page with a non-zero total arrives; once positive
	 * it is also sent back as NumOfHistory.
	 */
	private int numOfHistory = -1;
	private int mCurrentPatge = 1;// 当前页码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		// initData must run first because the view setup and the first fetch read isPrivate and
		// the ids it fills; findView must precede setTextAndListener, which uses the views.
		initData();
		findView();
		setTextAndListener();
		if(isPrivate)
			getPrivateMessage(mCurrentPatge);
		else
			getGroupMessage(mCurrentPatge);
		registerBroadCast();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// Missing extras default to -1 for ids and to private mode.
		m2UserId = bundle.getInt("toUserId", -1);
		mDialogId = bundle.getInt("dialogId", -1);
		mDriverId = bundle.getInt("driverId", -1);
		showTitle = bundle.getString("title");
		isPrivate = bundle.getBoolean("isprivate", true);
		Util.printLog(getClass().getSimpleName() + "------dialogId:"
				+ mDialogId + "__toUserId:" + m2UserId);
		
		// The shared dialog id holds the dialog id in private mode and the driver id in group
		// mode, and only when the value is positive.
		if(isPrivate){
			if(mDialogId>0)
				Constant.dialogId = mDialogId;
		}else{
			if(mDriverId>0)
				Constant.dialogId = mDriverId;
		}
		Constant.isPrivate = isPrivate;
		
		User user = Util.getInstance().getUser(this);
		if (user != null) {
			mUserId = user.getUserId();
		} else {
			// The login screen is opened, but this activity keeps running with mUserId left at 0.
			Util.getInstance().go2Activity(this, LoginActivity.class);
		}
	}

	private void setTextAndListener() {
		// Group mode shows the detail button and sets no title text; private mode shows the passed
		// title or a default.
		if (!isPrivate) {
			mDetail.setVisibility(View.VISIBLE);
			mDetail.setText("详情");
		} else {
			if (showTitle==null) {
				mTitle.setVisibility(View.VISIBLE);
				mTitle.setText("聊天");
			}else{
				mTitle.setVisibility(View.VISIBLE);
				mTitle.setText(showTitle);
			}
		}
		mTitle.setVisibility(View.VISIBLE);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.red,
				R.color.text_gray);
		mSwipeRefreshLayout.setOnRefreshListener(mChatOnRefreshListener);
		mChaEditText.setOnEditorActionListener(mChatEditorActionListener);

		mBack.setOnClickListener(this);
		mChatAdd.setOnClickListener(this);
		mDetail.setOnClickListener(this);
		mChatDailyBtn.setOnClickListener(this);
		mChatLocationBtn.setOnClickListener(this);
		mChatDailyTeView1.setOnClickListener(this);
		mChatDailyTeView2.setOnClickListener(this);
		mChatDailyTeView3.setOnClickListener(this);
		mChatDailyTeView4.setOnClickListener(this);
	}

	/**
	 * 下拉加载更多..
	 */
	private  SwipeRefreshLayout.OnRefreshListener mChatOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Marks the coming fetch as a pull-to-refresh. With an empty list page 1 is requested
			// again; otherwise paging goes through isCanGetMoreMsg.
			isFromSwipGetMsg = true;
		    if(isPrivate){
		    	if(mMessagesList.size()==0)
		    		getPrivateMessage(1);
		    	else{
		    		isCanGetMoreMsg();
		    	}
		    }else{
		    	if(mMessagesList.size()==0)
		    		getGroupMessage(1);
		    	else{
		    		isCanGetMoreMsg();
		    	}
		    }
		}
	};


	private void isCanGetMoreMsg() {
		//1.判断是否还有更多记录
		int mCurrentAll = ROWS * mCurrentPatge;
		// Example: with page 2 and a total of 25, 20 < 25, so the page becomes 3 and is fetched;
		// with a total of 20 the toast shows and the spinner stops. If no page ever loaded,
		// numOfHistory is -1 and the test is always false.
		if(mCurrentAll<numOfHistory){
			mCurrentPatge++;
			if(isPrivate)
				getPrivateMessage(mCurrentPatge);
			else
				getGroupMessage(mCurrentPatge);
		}else{
			Util.showToast(this, "没有更多消息了!");
			isFromSwipGetMsg = false;
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	// 注册广播接收者，用于接收群消息,私信；
	private void registerBroadCast() {
		IntentFilter chatIntentFilter = new IntentFilter();
		// Must match the action checked in onReceive; the receiver is local to this app's process.
		chatIntentFilter.addAction("pcb.com.broadcast.recived");
		LocalBroadcastManager.getInstance(this).registerReceiver(mChatBroadcastReceiver,
				chatIntentFilter);
	}

	private  BroadcastReceiver mChatBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bun = intent.getExtras();
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)
					&& action.equals("pcb.com.broadcast.recived")) {
				PushMessage pushMessage = (PushMessage) intent.getExtras()
						.getSerializable("key_ps");
				// The shown text comes from the "custom" extra, not from the PushMessage object.
				String message = bun.getString("custom");
				// 只显示本会话的消息：私信看发送方，群消息看拼车ID
				if (pushMessage != null && (isPrivate ? "PRIVATE_MSG".equals(pushMessage.getType())
						&& pushMessage.getSender() == m2UserId : pushMessage.getDriverId() == mDriverId)) {
					Util.printLog(getClass().getSimpleName() + ":收到的私信:" + pushMessage.toString());
					
					//如果当前是私信，且 pushmsg是私信类型，否则 pushmsg为群消息类型
					if(isPrivate && pushMessage.getType().equals("PRIVATE_MSG")){
						PrivateMsg privateMsg = new PrivateMsg();
						privateMsg.setContent(message);
						privateMsg.setCreateTime(pushMessage.getCreateTime());
						// Private entries take this activity's dialog id, while group entries copy
						// dialog and driver ids from the push.
						privateMsg.setDialogId(mDialogId);
						privateMsg.setMsgType(pushMessage.getMsgType());
						privateMsg.setUserId(pushMessage.getSender());
						Util.printLog(getClass().getSimpleName() + "-生成的privateMsg:" + privateMsg.toString());
						addData2List(privateMsg);
					}else{
						GroupMsg groupMsg = new GroupMsg();
						groupMsg.setContent(message);
						groupMsg.setCreateTime(pushMessage.getCreateTime());
						groupMsg.setDialogId(pushMessage.getDialogId());
						groupMsg.setDriverId(pushMessage.getDriverId());
						groupMsg.setMsgType(pushMessage.getMsgType());
						groupMsg.setUserId(pushMessage.getSender());
						addData2List(groupMsg);
					}
					
				}
			}
		}
	};

	private TextView.OnEditorActionListener mChatEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the IME send action is consumed; other actions return false so the editor
			// handles them itself.
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				sendMessage(mChaEditText.getText().toString(), "TEXT");
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * Appends at the end, so incoming messages always land after loaded history. The adapter is
	 * created on first use because a screen without history has none yet.
	 */
	private void addData2List(Interfaces.Msg msg) {
		mMessagesList.add(msg);
		// 没有历史消息时列表还未创建适配器
		if (mChatAdapter == null) {
			mChatAdapter = new ChatAdapter(mMessagesList, ChatActivity.this);
			mChatListView.setAdapter(mChatAdapter);
		} else {
			mChatAdapter.notifyDataSetChanged();
		}
		mChatListView.setSelection(mMessagesList.size() - 1);
	}
	
	/**
	 * 发送消息
	 * @param msg
	 * @param msgType TEXT--文本   ADDR--当前位置
	 */
	protected void sendMessage(final String msg, final String msgType) {
		//只有msgType为TEXT时，才取了mChaEditText中的值
		if (msgType.equals("TEXT")) {//发送信息，判断发送信息的内容是否为空
			// The empty and 100-character checks apply only to TEXT; ADDR is sent with an empty
			// msg.
			if (TextUtils.isEmpty(msg)) {
				Util.showToast(this, "亲，说点什么吧");
				return;
			}
			if(msg.length()>100){
				Util.showToast(this, "亲，你只能发100个字以内，多了可以call他/她!");
				return ;
			}
		}
		
		if(params.size()>0){
			params.clear();
		}
		
		// Private sends include toUserId and dialogId only when positive, so a new chat can start
		// from the user id alone. Group sends always carry driverId, even -1.
		if (isPrivate) {
			if(m2UserId>0)
				params.put("toUserId", String.valueOf(m2UserId));
			if(mDialogId>0)
				params.put("dialogId", String.valueOf(mDialogId));
		} else {
			params.put("driverId", String.valueOf(mDriverId));
		}
		params.put("msgType", msgType);
		if(msgType.equals("TEXT")){
			// The input box is cleared when the request is built, before any reply.
			mChaEditText.setText("");// 清空editext
			params.put("content", msg);
		}else if(msgType.equals("ADDR")){ //百度定位获取的当前地址：地址名、纬度、经度(乘以1E6)
			// Reached only after onClick or the location listener has set
			// Constant.mCurrentBdLocation. Coordinates are degrees times 1E6 truncated to long,
			// e.g. 39.915123 becomes 39915123.
			BDLocation mCurrentBdLocation = Constant.mCurrentBdLocation;
			params.put("addrName", mCurrentBdLocation.getAddrStr());
			params.put("addrLat", String.valueOf((long)(mCurrentBdLocation.getLatitude()*1E6)));
			params.put("addrLon", String.valueOf((long)(mCurrentBdLocation.getLongitude()*1E6)));
		}
		String url;
		if (isPrivate) {
			//发送私信
			url = "http://203.0.113.10:8080/logged/privateMsg/send.do";
		} else {
			url =  "http://203.0.113.10:8080/logged/groupMsg/send.do";
		}

		Util.printLog(getClass().getSimpleName() + "发送" + (isPrivate ? "私信" : "群消息")
				+ "信息:" + params);
		TypeToken<JsonResult<Integer>> token = new TypeToken<JsonResult<Integer>>() {};
		RequestCallback<Integer> callback = new RequestCallback<Integer>(this, token) {
			@Override
			public void onSuccess(Integer t, JsonResult<Integer> result) {
				// The reply's integer data is treated as the dialog id; a missing, failed or
				// non-positive reply adds nothing to the list.
				if (result == null || !result.isSuccess() || result.getData()<=0) {
					return;
				}
				
				//当mDialogId等于-1，并且返回了dialgoId时,给其赋值，在私信聊天界面时会用到dialogId。
				if(mDialogId<=0){
					mDialogId = result.getData();
				}
				
				if(Constant.dialogId<=0)
					Constant.dialogId = mDialogId;
				
				// The echo is built locally as a PrivateMsg in both modes, with the user's own id
				// and the device time. For ADDR its content is ChatAddr JSON recomputed from the
				// shared location when the reply arrives.
				PrivateMsg sendMsg = new PrivateMsg();
				if(msgType.equals("TEXT")){
					sendMsg.setContent(msg);
				}else{
					ChatAddr addr = new ChatAddr();
					addr.setName(Constant.mCurrentBdLocation.getAddrStr());
					addr.setLat((long)(Constant.mCurrentBdLocation.getLatitude()*1E6));
					addr.setLon((long)(Constant.mCurrentBdLocation.getLongitude()*1E6));
					sendMsg.setContent(Util.getInstance().getGson().toJson(addr));
				}
				sendMsg.setCreateTime(System.currentTimeMillis());
				sendMsg.setUserId(mUserId);
				sendMsg.setMsgType(msgType);
				mMessagesList.add(sendMsg);
				if (mChatAdapter == null) {
					mChatAdapter = new ChatAdapter(mMessagesList, ChatActivity.this);
					mChatListView.setAdapter(mChatAdapter);
				} else {
					mChatAdapter.notifyDataSetChanged();
				}
				mChatListView.setSelection(mMessagesList.size() - 1);
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				Util.showToast(ChatActivity.this, "发送失败");
			}

		};
		// Turned off for sends and group fetches; the private fetch keeps the callback's default.
		callback.setAutoOperateUnlogin(false);
		// No reference to the request is kept; results come back only through the callback.
		new PcbRequest<Integer>(url, params, callback);
	}

	// 获取私信
	protected void getPrivateMessage(final int page) {
		// Overwrites the shared params with paging fields for this page.
		getParams(ROWS,page);
		String url = "http://203.0.113.10:8080/logged/privateMsg/getPrivateMsgs.do";
		TypeToken<JsonResult<Page<PrivateMsg>>> token = new TypeToken<JsonResult<Page<PrivateMsg>>>() {
		};
		RequestCallback<Page<PrivateMsg>> callback = new RequestCallback<Page<PrivateMsg>>(
				this, token) {
			@Override
			public void onSuccess(Page<PrivateMsg> t,
					JsonResult<Page<PrivateMsg>> result) {
			
				// A null result or null page shows an error toast and adds nothing.
				if (result==null) {
					getMsgError();
				}else{
					Page<PrivateMsg> data = result.getData();
					if(data==null){
						getMsgError();
					}else{
						if(data.getTotal()==0)
							return;
					    // 记录历史总数
						numOfHistory = data.getTotal();
						List<PrivateMsg> privateMsgs = data.getRows();
						
						// 如果是下拉获取更多消息,则主动刷新列表
						if(isFromSwipGetMsg){
							
							//私信要反向排序:先倒序，addAll后再倒过来
							Collections.reverse(mMessagesList);
							// Pull-to-refresh prepends an older page: the list is flipped, the
							// page appended, and the list flipped back. Example with newest-first
							// rows: list [m11..m20] becomes [m20..m11], then [m20..m11, m10..m1],
							// then [m1..m20].
							mMessagesList.addAll(privateMsgs); 
							Collections.reverse(mMessagesList);
						}else{
							//私信要反向排序
							mMessagesList.addAll(privateMsgs); 
							// On the first load the list is reversed after appending, so the
							// newest row ends up last.
							Collections.reverse(mMessagesList);
						}
						if (mChatAdapter == null) {
							mChatAdapter = new ChatAdapter(mMessagesList, ChatActivity.this);
							mChatListView.setAdapter(mChatAdapter);
						}
						if(isFromSwipGetMsg){
							mChatAdapter.notifyDataSetChanged();
							// The new rows sit at indices 0..n-1, so selecting n-1 leaves the
							// previously first message just below the top.
							mChatListView.setSelection(privateMsgs.size()-1);//下拉获取到更多时，其item不能动
						}else{
							mChatListView.setSelection(mMessagesList.size() - 1);
						}
					}
				}
				// Ends the pull-to-refresh after a handled reply, so onEnd does not also step the
				// page back.
				if(isFromSwipGetMsg){
					isFromSwipGetMsg = false;
					if(mSwipeRefreshLayout.isRefreshing())
						mSwipeRefreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
			}

			// 下拉加载没有复位就结束（没有消息或请求失败）时，停止刷新，下次仍取这一页
			@Override
			public void onEnd() {
				super.onEnd();
				if(isFromSwipGetMsg){
					isFromSwipGetMsg = false;
					mSwipeRefreshLayout.setRefreshing(false);
					// isCanGetMoreMsg raised the page before requesting; stepping back makes the
					// next pull ask for the same page, and page 1 is never lowered.
					if(page>1)
						mCurrentPatge--;
				}
			}
		};
		new PcbRequest<Page<PrivateMsg>>(url, params, callback);
	}
	
	/**
	 * 封装获取列表消息时的接口参数
	 * @param rows 
	 * @param page
	 */
	private void getParams(int rows,int page){
		// Cleared every time, so fields left over from a send never reach a fetch.
		params.clear();
		if (isPrivate) {
			if(mDialogId>0)
				params.put("dialogId", String.valueOf(mDialogId));
			if(m2UserId>0)
				params.put("toUserId", String.valueOf(m2UserId));
		} else {
			params.put("driverId", String.valueOf(mDriverId));
		}
		params.put("rows", String.valueOf(rows));
		params.put("page", String.valueOf(page));
		// The known total is sent only after a page has reported a positive one.
		if(numOfHistory>0)
			params.put("NumOfHistory", String.valueOf(numOfHistory));
	}

	//获取群消息
	protected void getGroupMessage(int page) {
		// Same paging fields as the private fetch, but keyed only by driverId.
		getParams(ROWS,page);
		
		Util.printLog(getClass().getSimpleName() + "获取组消息参数："+ params);
		String url =  "http://203.0.113.10:8080/logged/groupMsg/gets.do";
		TypeToken<JsonResult<Page<GroupMsg>>> token = new TypeToken<JsonResult<Page<GroupMsg>>>() {
		};
		RequestCallback<Page<GroupMsg>> callback = new RequestCallback<Page<GroupMsg>>(this, token) {
					@Override
					public void onSuccess(Page<GroupMsg> t,JsonResult<Page<GroupMsg>> result) {
						if (result==null) {
							getMsgError();
						}else{
							Page<GroupMsg> data = result.getData();
							if(data==null){
								getMsgError();
							}else{
								// Unlike the private fetch, an empty group history shows a toast;
								// the early return leaves the swipe reset to onEnd.
								if(data.getTotal()==0){
									Util.showToast(ChatActivity.this, "暂无群消息");
									return;
								}
								
								numOfHistory = data.getTotal();
								List<GroupMsg> groupMsgs = data.getRows();
								//如果是下拉获取更多消息,则主动刷新列表
								if(isFromSwipGetMsg){
									// Same flip, append and flip as the private fetch, so an older
									// group page lands before existing items.
									Collections.reverse(mMessagesList);
									mMessagesList.addAll(groupMsgs);
									Collections.reverse(mMessagesList);
								}else{
									mMessagesList.addAll(groupMsgs); //获取群组信息,add到list
									Collections.reverse(mMessagesList);
								}
								if (mChatAdapter == null) {
									mChatAdapter = new ChatAdapter(mMessagesList,
											ChatActivity.this);
									mChatListView.setAdapter(mChatAdapter);
								}
								if(isFromSwipGetMsg){
									mChatAdapter.notifyDataSetChanged();
									// Keeps the item that was on top in view after older rows are
									// inserted above it.
									mChatListView.setSelection(groupMsgs.size() - 1);//下拉获取到更多时，其item不能动
								}else{
									mChatListView.setSelection(mMessagesList.size() - 1);
								}
							}
						}
						
						if(isFromSwipGetMsg){
							isFromSwipGetMsg = false;
							if(mSwipeRefreshLayout.isRefreshing())
								mSwipeRefreshLayout.setRefreshing(false);
						}
					}

					// 下拉加载没有复位就结束（没有消息或请求失败）时，停止刷新，下次仍取这一页
					@Override
					public void onEnd() {
						super.onEnd();
						if(isFromSwipGetMsg){
							isFromSwipGetMsg = false;
							mSwipeRefreshLayout.setRefreshing(false);
							if(page>1)
								mCurrentPatge--;
						}
					}
				};
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<Page<GroupMsg>>(url, params, callback);
	}

	private void findView() {
		mBack = (ImageView) findViewById(R.id.common_back_iv);
		mTitle = (TextView) findViewById(R.id.common_title_title);
		mDetail = (TextView) findViewById(R.id.common_title_operater);
		mChatListView = (ListView) findViewById(R.id.chat_listview);
		mChaEditText = (EditText) findViewById(R.id.chat_editext);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swiperefreshlayout);
		mChatAdd = (ImageView) findViewById(R.id.chat_add);
		mChatDailyAndLocationLayout = (LinearLayout) findViewById(R.id.chat_bottom_daily_location_layout);
		mChatDailyBtn = (CheckedTextView) findViewById(R.id.chat_daily_btn);
		mChatLocationBtn = (CheckedTextView) findViewById(R.id.chat_location_btn);
		mChatDailyChoiceLayout = (LinearLayout) findViewById(R.id.chat_daily_choice_layout);
		mChatDailyTeView1 = (TextView) findViewById(R.id.chat_daily_text1);
		mChatDailyTeView2 = (TextView) findViewById(R.id.chat_daily_text2);
		mChatDailyTeView3 = (TextView) findViewById(R.id.chat_daily_text3);
		mChatDailyTeView4 = (TextView) findViewById(R.id.chat_daily_text4);
	}

	@Override
	public void finish() {
		// Resets the shared conversation state to its defaults so nothing else still sees this
		// chat as open.
		super.finish();
		Constant.dialogId = -1;
		Constant.isPrivate = true;
	}
	@Override
	public void onClick(View v) {
		if (v == mBack) {
			// finish runs first, then onBackPressed, which may open CarSharingActivity and calls
			// finish again.
			finish();
			onBackPressed();
		} else if (v == mDetail) {
			Bundle goGroupDetailBundle = new Bundle();
			goGroupDetailBundle.putInt("driverId", mDriverId);
			Intent intent = new Intent(this,
					MessageGroupInfoActivity.class);
			intent.putExtras(goGroupDetailBundle);
			// Request code 0 is matched in onActivityResult, where RESULT_OK closes this screen
			// too.
			startActivityForResult(intent, 0);
		} else if (v == mChatDailyBtn) {
			// 进入选择常用语的4条语句
			mChatDailyAndLocationLayout.setVisibility(View.GONE);
			// The canned-phrase panel replaces the daily and location panel.
			mChatDailyChoiceLayout.setVisibility(View.VISIBLE);
		} else if (v == mChatLocationBtn) {
			// 发送位置
			if(Constant.mCurrentBdLocation!=null){
				// With a cached location the address is sent at once; otherwise a fix is requested
				// and the listener sends it when it arrives.
				sendMessage("", "ADDR");
			}else{
				Util.showLongToast(this, "正在获取位置...");
				// The client is created once and reused; each press starts it again.
				if(mLocationClient ==null)
					mLocationClient = Util.getInstance().getLocationClient(this, mBdLocationListener,LocationClientOption.LocationMode.Hight_Accuracy);
				mLocationClient.start();
			}
			mChatDailyAndLocationLayout.setVisibility(View.GONE);
		} else if (v ==mChatAdd) {
			// The add button cycles the panels: the phrase panel open closes it, both closed opens
			// the daily and location panel, and that panel open closes it.
			if(mChatDailyAndLocationLayout.getVisibility() != View.VISIBLE){
				if(mChatDailyChoiceLayout.getVisibility() ==View.VISIBLE){
					mChatDailyChoiceLayout.setVisibility(View.GONE);
				}else{
					mChatDailyAndLocationLayout.setVisibility(View.VISIBLE);
				}
			}else{
				mChatDailyAndLocationLayout.setVisibility(View.GONE);
			}
		}else if(v ==mChatDailyTeView1){
			// Each canned phrase sends its own label text as a TEXT message and closes the phrase
			// panel.
			String sendMsgString = mChatDailyTeView1.getText().toString();
			mChatDailyChoiceLayout.setVisibility(View.GONE);
			sendMessage(sendMsgString, "TEXT");
		}else if(v ==mChatDailyTeView2){
			String sendMsgString = mChatDailyTeView2.getText().toString();
			mChatDailyChoiceLayout.setVisibility(View.GONE);
			sendMessage(sendMsgString, "TEXT");
		}else if(v ==mChatDailyTeView3){
			String sendMsgString = mChatDailyTeView3.getText().toString();
			mChatDailyChoiceLayout.setVisibility(View.GONE);
			sendMessage(sendMsgString, "TEXT");
		}else if(v ==mChatDailyTeView4){
			String sendMsgString = mChatDailyTeView4.getText().toString();
			mChatDailyChoiceLayout.setVisibility(View.GONE);
			sendMessage(sendMsgString, "TEXT");
		}
	}

	private BDLocationListener mBdLocationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Every non-null fix replaces the shared location and sends an ADDR message.
			if(location!=null){
				Constant.mCurrentBdLocation = location;
				sendMessage("", "ADDR");
			}
		}
	};

	@Override
	public void onBackPressed() {
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Looks at up to five running tasks; if none has CarSharingActivity as its base, the
		// screen is treated as opened from a notification and CarSharingActivity is started before
		// finishing.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(5);

		//判断是否是从推送进来的
		boolean isStartWithNotifacation = true;
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.baseActivity.getClassName().equals(CarSharingActivity.class.getCanonicalName())) {
				isStartWithNotifacation = false;
				break;
			}
		}

		Util.printLog(this.getClass().getSimpleName() + "是否是从推送进来的:"+isStartWithNotifacation);
		if (isStartWithNotifacation) {
			//如果不存在CarSharingActivity则直接进入
			Util.getInstance().go2Activity(this, CarSharingActivity.class);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatBroadcastReceiver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0, the group detail screen, is handled; its RESULT_OK is passed up and
		// this screen closes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				setResult(RESULT_OK);
				Util.printLog(" kill chatActivity");
				finish();
				break;
			}
		}
	}
	
	// 获取消息出错,或者没有消息
	private void getMsgError(){
		// A failure during pull-to-refresh shows the no-chat-record text; any other failure shows
		// a generic fetch-failed toast.
		if(isFromSwipGetMsg){
			Util.showToast(this, getString(R.string.no_chat_record));
		}else {
			Util.showToast(this, "获取信息失败");
		}
	}
}
