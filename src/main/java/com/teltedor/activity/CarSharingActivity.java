/*
 * Hosts the app's main screen: four tabs over a ViewPager of fragments, in either passenger or
 * driver mode. On create it starts a location fix whose city code feeds a promotion query,
 * registers for push and local broadcasts, wires the tab views and builds the fragment list for
 * the stored identity. Tab clicks and page swipes both go through switchTab, which keeps
 * mCurrentIndexTab, the checked tab and the header buttons in step. The shared mTabFragments list
 * is refilled in place on an identity switch or a login-style broadcast, and the adapter rebuilds
 * every page so the pager shows the new fragments. For special-car drivers, a work switch starts
 * or stops LocationService.
 */
package com.teltedor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.teltedor.CarSharingApplication;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.Promotion;
import com.teltedor.entity.User;
import com.teltedor.fragment.MessageFragment;
import com.teltedor.fragment.MyBookOrderRecordFragment;
import com.teltedor.service.LocationService;
import com.teltedor.service.MsgPushService;
import com.teltedor.util.Interfaces;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.widget.BadgeView;
import com.teltedor.widget.PcbUpdateOrActiveDialog;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CarSharingActivity extends BaseActivity implements
		View.OnClickListener, MessageFragment.ShowNews, MyBookOrderRecordFragment.ShowOrders {
	private ViewPager mViewPager;
	/**
	 * Pages in tab order: near, message, record, mine. After the adapter is created, the same list
	 * object is shared with TabAdapter, so it is changed in place and never reassigned.
	 */
	private ArrayList<Fragment> mTabFragments = new ArrayList<Fragment>();
	/**
	 * Index of the checked tab, 0 to 3. switchTab uses it as the "from" index when it unchecks the
	 * old tab.
	 */
	private int mCurrentIndexTab = 0;
	private TabAdapter mTabAdapter;
	private CheckedTextView mNearTab;
	private CheckedTextView mMessageTab;
	private CheckedTextView mRecordTab;
	private CheckedTextView mMineTab;
	private TextView mTitle;
	private CheckedTextView mChoiceIdentify;
	private TextView mPublishButton;
	private TextView carsharing_workSwitch;
	/**
	 * Holds the tabs in the same order as the pages, so one index from switchTab addresses both a
	 * tab and a page.
	 */
	private ArrayList<CheckedTextView> tabs;
	/**
	 * Compared against "DRIVER" and "PASSENGER". Any other value gets the passenger label but no
	 * publish button, and switchIdentify turns it into "DRIVER".
	 */
	private String identifyString = null;
	private Util util = Util.getInstance();
	/**
	 * Public and static, and replaced with a new instance on every onCreate.
	 */
	public static IUmengRegisterCallback mRegisterCallback;
	public static final String CALLBACK_RECEIVER_ACTION = "callback_receiver_action";
	private BadgeView bv;
	private BadgeView orderBadge;
	private LocationClient mLocationClient;
	/**
	 * City code parsed from the location fix. It stays 0 until a fix with a numeric code arrives,
	 * and it is the only parameter checkPromotion sends.
	 */
	private int cityId;
	// 是否允许切换车主/乘客身份
	private boolean isCanSwitchIdentify = true;
	private PushAgent mPushAgent;
	public Handler handler = new Handler();

	public boolean isCanSwitchIdentify() {
		return isCanSwitchIdentify;
	}

	public void setCanSwitchIdentify(boolean isCanSwitchIdentify) {
		this.isCanSwitchIdentify = isCanSwitchIdentify;
	}

	/**
	 * The dialog cannot be cancelled, and its only button closes this activity, so the screen
	 * cannot be used while the mock-location check reports true.
	 */
	private void showMockLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder
				.setMessage("检测到您手机上允许模拟位置功能已打开，建议您关闭");
		builder.setPositiveButton("去关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 finish();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carsharing_activity);
		if(util.isMockLocation()){
			showMockLocationDialog();
		}
		startLocation();
		// 检查版本更新
		Util.getInstance().checkUpdateForVolley(this, false);
		identifyString = util.getUserIdentify(CarSharingActivity.this);
		mPushAgent = PushAgent.getInstance(CarSharingActivity.this);
		// 开启推送并设置注册的回调处理
		mRegisterCallback = new IUmengRegisterCallback() {
			@Override
			public void onRegistered(String registrationId) {
				// Only a 44-character registration id is kept, both in shared preferences and as a
				// PcbRequest cookie. Ids of any other length, or null, are ignored.
				String token = UmengRegistrar.getRegistrationId(CarSharingActivity.this);
				if (token != null && token.length() == 44) {
					Util.getInstance().putSPString(CarSharingActivity.this, "deviceToken",token);
					PcbRequest.addOrUpdateCookie("deviceToken", token);
				}
			}
		};
		// Pushes are routed to MsgPushService, and the same callback is passed to both enable and
		// setRegisterCallback.
		mPushAgent.setPushIntentServiceClass(MsgPushService.class);
		mPushAgent.onAppStart();
		mPushAgent.enable(mRegisterCallback);
		mPushAgent.setRegisterCallback(mRegisterCallback);
		// Every view field used below is assigned here, so this call must come before the identity
		// checks and setOnClickListener.
		findView();

		// 根据身份设置控件
		if (identifyString.equals("PASSENGER")) {
			mPublishButton.setVisibility(View.VISIBLE);
		} else if (identifyString.equals("DRIVER")) {
			driverSwitch();
		}
		mChoiceIdentify
				.setText(identifyString.equals("DRIVER") ? getString(R.string.chezhu)
						: getString(R.string.chengke));

		setOnClickListener();

		// 初始化tab
		addTabs();

		// 设置当前点击的tab项
		mNearTab.toggle();

		// The fragment set depends on identifyString, so it is built only after the identity has
		// been read.
		mTabFragments = Util.getInstance().create4Fragments(this,
				identifyString);
		// With four pages, a limit of 4 keeps every page attached instead of destroying the ones
		// off screen.
		mViewPager.setOffscreenPageLimit(4);
		mTabAdapter = new TabAdapter(getSupportFragmentManager(),
				mTabFragments);

		// 显示最新消息提示
		sendIsShowNews(true);

		mViewPager.setAdapter(mTabAdapter);
		// Once a move starts, the parent is told not to intercept, so swipes stay with the pager;
		// a cancel releases that. Returning false lets the pager still handle the event itself.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					mViewPager.getParent().requestDisallowInterceptTouchEvent(
							true);
					break;
				case MotionEvent.ACTION_CANCEL:
					mViewPager.getParent().requestDisallowInterceptTouchEvent(
							false);
					break;
				}
				return false;
			}
		});
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageSelected(int position) {
						
						// Swipes reuse switchTab. When switchTab itself changed the page,
						// mCurrentIndexTab already equals position, so this call does nothing and
						// the tabs are not toggled twice.
						switchTab(mCurrentIndexTab, position);
					
						
					}

					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
						// 滑动时禁止父控件拦截触摸事件
						mViewPager.getParent()
								.requestDisallowInterceptTouchEvent(true);
					}

					@Override
					public void onPageScrollStateChanged(int positionOffsetPixels) {

					}
				});
		mViewPager.setCurrentItem(0);
		// Registered after mTabFragments exists, because the receiver indexes into that list.
		registerBroadCastReciever();
		Util.getInstance().checkLoadingPage(this);
	}

	private MyBroadcastReceiver myBroadcastReceiver;

	// 注册广播
	private void registerBroadCastReciever() {
		// Only local broadcasts from inside the app reach this receiver. It is unregistered in
		// onDestroy.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("pcb.com.broadcast.login");
		mFilter.addAction("pcb.com.broadcast.logout");
		mFilter.addAction("pcb.com.broadcast.addCar");
		mFilter.addAction("pcb.com.broadcast.recived");
		mFilter.addAction("pcb.com.broadcast.refresh.route");
		mFilter.addAction("pcb.com.broadcast.switch_identify");
		
		mFilter.addAction("pcb.com.broadcast.push.notice.order");
		myBroadcastReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				myBroadcastReceiver, mFilter);
	}

	// 百度定位
	private void startLocation() {
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setIsNeedAddress(true);
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		// The client is stopped on the first non-null location, so each start normally yields one
		// city code and one promotion check.
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					mLocationClient.stop();
					try {
						// A city code that is null or not numeric throws here, and the exception
						// is swallowed. That leaves cityId unchanged and skips the promotion
						// check.
						CarSharingActivity.this.cityId = Integer
								.parseInt(location.getCityCode());

						checkPromotion();
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Time of the last back press that showed the exit toast; 0 means there has been none.
	 */
	private long exitTime = 0;
	private long waitTime = 2000;

	// 两次返回键退出
	@Override
	public void onBackPressed() {
		// Example: presses at 10000 and 11500 ms are 1500 ms apart, which is not over 2000, so the
		// second press exits. A second press at 12500 would instead show the toast again and
		// restart the window.
		if (System.currentTimeMillis() - exitTime > waitTime) {
			Util.showToast(this, getString(R.string.exit));
			exitTime = System.currentTimeMillis();
		} else {
			CarSharingApplication.Instance().exit(this);
		}
	}

	/**
	 * The order here must match the page order, because switchTab indexes tabs and mTabFragments
	 * with the same number.
	 */
	private void addTabs() {
		tabs = new ArrayList<CheckedTextView>();
		tabs.add(mNearTab);
		tabs.add(mMessageTab);
		tabs.add(mRecordTab);
		tabs.add(mMineTab);
	}

	private void setOnClickListener() {
		mNearTab.setOnClickListener(this);
		mMessageTab.setOnClickListener(this);
		mRecordTab.setOnClickListener(this);
		mMineTab.setOnClickListener(this);
		mPublishButton.setOnClickListener(this);
		mChoiceIdentify.setOnClickListener(this);
		carsharing_workSwitch.setOnClickListener(this);
	}

	private void findView() {
		mViewPager = (ViewPager) findViewById(R.id.carsharing_container);
		mNearTab = (CheckedTextView) findViewById(R.id.carsharing_near);
		mMessageTab = (CheckedTextView) findViewById(R.id.carsharing_messager);
		mRecordTab = (CheckedTextView) findViewById(R.id.carsharing_record);
		mMineTab = (CheckedTextView) findViewById(R.id.carsharing_my);
		mTitle = (TextView) findViewById(R.id.carsharing_title);
		mChoiceIdentify = (CheckedTextView) findViewById(R.id.carsharing_identify);
		mPublishButton = (TextView) findViewById(R.id.carsharing_publish);
		carsharing_workSwitch = (TextView) findViewById(R.id.carsharing_workSwitch);
	}

	@Override
	public void onClick(View v) {
		// Tab clicks pass their page index to switchTab, which does nothing if that tab is already
		// current.
		if (v == mChoiceIdentify) {
			switchIdentify();
		} else if (v == mPublishButton) {
			util.go2Activity(this, PublishOrderInfoActivity.class);
		} else if (v == mNearTab) {
			switchTab(mCurrentIndexTab, 0);
		} else if (v == mMessageTab) {
			switchTab(mCurrentIndexTab, 1);
		} else if (v == mRecordTab) {
			switchTab(mCurrentIndexTab, 2);
		} else if (v == mMineTab) {
			switchTab(mCurrentIndexTab, 3);
		} else if (v == carsharing_workSwitch) {
			// Flips the stored user's state: OPEN sends CLOSE, and any other value sends OPEN.
			// Nothing happens when no user is logged in.
			if (util.isUserLoging(this)) {
				User user = util.getUser(this);
				if (user.getWorkSwitch().equals("OPEN")) {
					workSwitch("CLOSE");
				} else {
					workSwitch("OPEN");
				}
			}
		}
	}

	/**
	 * 出车/收车
	 * 
	 * @param workSwitch
	 *            switch/OPEN(出车)/CLOSE（收车）
	 */
	private void workSwitch(final String workSwitch) {
		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {
		};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(
				this, token, "加载中...") {
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				// The local user is changed only after the server accepts the request.
				// driverSwitch then updates the label and restarts or stops LocationService.
				User user = util.getUser(CarSharingApplication.Instance());
				user.setWorkSwitch(workSwitch);
				util.setUser(CarSharingActivity.this, user);
				driverSwitch();
			}
		};
		// Constructing PcbRequest sends the request, with the new state in the query string.
		new PcbRequest<String>(
				"http://203.0.113.10:8080/logged/scd/updateWorkSwitch.do?workSwitch="
						+ workSwitch, callback);
	}

	// 车主、乘客切换
	private void switchIdentify() {
		// Switching is disabled until a switch_identify broadcast sets it again.
		setCanSwitchIdentify(false);
		if (identifyString.equals("DRIVER")) {
			identifyString = "PASSENGER";
			mPublishButton.setVisibility(View.VISIBLE);
			mChoiceIdentify.setText(getString(R.string.chengke));
			carsharing_workSwitch.setVisibility(View.GONE);
			// Passenger mode always stops LocationService; in driver mode, driverSwitch decides.
			stopService(new Intent(this, LocationService.class));
		} else {
			identifyString = "DRIVER";
			mChoiceIdentify.setText(getString(R.string.chezhu));
			mPublishButton.setVisibility(View.GONE);
			driverSwitch();
		}
		// The new identity is stored before the fragments are rebuilt, because create4Fragments
		// receives it.
		util.setUserIdentify(this, identifyString);

		// The list shared with TabAdapter is refilled in place and the adapter set again. Because
		// getItemPosition returns POSITION_NONE, the pager builds fresh pages and stays on the
		// current tab index.
		mTabFragments.clear();
		mViewPager.removeAllViewsInLayout();
		mTabFragments.addAll(Util.getInstance().create4Fragments(this,
				identifyString));

		mViewPager.setAdapter(mTabAdapter);
		mViewPager.setCurrentItem(mCurrentIndexTab);
	}

	/**
	 * Does nothing unless the identity is DRIVER and a user is logged in. For special-car drivers
	 * the service is stopped first and started again only when the switch is OPEN, so a CLOSE
	 * state never leaves it running after this call.
	 */
	private void driverSwitch() {
		if (identifyString.equals("DRIVER")
				&& util.isUserLoging(this)) {
			User user = util.getUser(this);
			if (user.getSpecialCarDriver()) {
				Intent intent = new Intent(this, LocationService.class);
				stopService(intent);
				carsharing_workSwitch.setVisibility(View.VISIBLE);
				if (user.getWorkSwitch().equals("OPEN")) {
					startService(intent);
					carsharing_workSwitch.setText(R.string.chuche);
					// The new state is shown on the button and also spoken through speakTTS.
					speakTTS(getString(R.string.chuche));
				} else {
					carsharing_workSwitch.setText(R.string.shouche);
					speakTTS(getString(R.string.shouche));
				}
			} else {
				carsharing_workSwitch.setVisibility(View.GONE);
			}
		}
	}

	// 切换tab
	private void switchTab(int fromIndex, int toIndex) {
		// Equal indexes return at once; otherwise the toggle pair below would uncheck the current
		// tab.
		if (fromIndex != toIndex) {
			mCurrentIndexTab = toIndex;

			// Passengers see the identity and publish buttons only on tabs 0 and 3. Drivers see
			// the identity button on those tabs, and their publish button always stays invisible.
			if (identifyString.equals("PASSENGER")) {
				if (toIndex == 0 || toIndex == 3) {
					if (mChoiceIdentify.getVisibility() != View.VISIBLE)
						mChoiceIdentify.setVisibility(View.VISIBLE);
					if (mPublishButton.getVisibility() != View.VISIBLE)
						mPublishButton.setVisibility(View.VISIBLE);
				} else {
					if (mChoiceIdentify.getVisibility() == View.VISIBLE)
						mChoiceIdentify.setVisibility(View.INVISIBLE);
					if (mPublishButton.getVisibility() == View.VISIBLE)
						mPublishButton.setVisibility(View.INVISIBLE);
				}
			} else {
				if (toIndex == 0 || toIndex == 3) {
					if (mChoiceIdentify.getVisibility() != View.VISIBLE)
						mChoiceIdentify.setVisibility(View.VISIBLE);
					mPublishButton.setVisibility(View.INVISIBLE);
				} else {
					if (mChoiceIdentify.getVisibility() == View.VISIBLE)
						mChoiceIdentify.setVisibility(View.INVISIBLE);
					mPublishButton.setVisibility(View.INVISIBLE);
				}
			}
			// The title follows the tab's text. The old tab is toggled off and the new one on,
			// which keeps exactly one tab checked only if that was true before.
			mTitle.setText(tabs.get(toIndex).getText());
			mViewPager.setCurrentItem(toIndex);
			tabs.get(fromIndex).toggle();
			tabs.get(toIndex).toggle();
		}
	}

	@Override
	protected void onDestroy() {
		// Location updates and the receiver are released before super.onDestroy.
		mLocationClient.stop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				myBroadcastReceiver);
		super.onDestroy();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts without an action are ignored.
			if (TextUtils.isEmpty(action))
				return;
			Util.printLog(this.getClass().getSimpleName() + ":收到广播:" + action);
			if (action.equals("pcb.com.broadcast.recived")) {
				try {
					// Page 1 is the message page. It gets the action only if it implements
					// ComponentCommunication, and an index or handler exception is logged, not
					// rethrown.
					Fragment mMessageFragment = mTabFragments.get(1);
					if (mMessageFragment instanceof Interfaces.ComponentCommunication) {
						((Interfaces.ComponentCommunication) mMessageFragment)
								.doWithReceiveAction(action, intent);
					}
				} catch (Exception e) {
					Log.e("carsharingActivity", e.getMessage());
				}
			} else if (action.equals("pcb.com.broadcast.login")
					|| action.equals("pcb.com.broadcast.logout")
					|| action.equals("pcb.com.broadcast.addCar")
					|| action.equals("pcb.com.broadcast.refresh.route")) {
				// Login-related events refresh the driver controls, then build a whole new
				// fragment set and keep only its first page. replaceFirstFragment ignores that
				// page unless the identity is DRIVER.
				driverSwitch();
				replaceFirstFragment(util.create4Fragments(CarSharingActivity.this, identifyString).get(0));
			} else if (action.equals("pcb.com.broadcast.switch_identify")) {
				// A missing extra counts as true, which allows switching again.
				boolean isCanSwitch = intent.getBooleanExtra("iscanswitch",
						true);
				CarSharingActivity.this.setCanSwitchIdentify(isCanSwitch);
			} else if (action
					.equals("pcb.com.broadcast.push.notice.order")) {
				try {
					// Page 2 is the order record page, handled the same way as the message page
					// above.
					Fragment mOrderRecordFragment = mTabFragments.get(2);
					if (mOrderRecordFragment instanceof Interfaces.ComponentCommunication) {
						((Interfaces.ComponentCommunication) mOrderRecordFragment)
								.doWithReceiveAction(action, intent);
					}
				} catch (Exception e) {
					Log.e("carsharingActivity", e.getMessage());
				}
			}
		}
	}

	@Override
	public void sendIsShowNews(boolean isShow) {
		// The badge is created once, on the message tab. Showing it sets empty text, and hiding it
		// sets GONE.
		if (bv == null) {
			bv = new BadgeView(this);
			bv.setTargetView(mMessageTab);
		}
		if (isShow) {
			bv.setText("");
		} else {
			bv.setVisibility(View.GONE);
		}
	}

	@Override
	public void sendIsShowOrder(boolean isOrderShow) {
		// Same pattern as sendIsShowNews, with the badge on the record tab.
		if (orderBadge == null) {
			orderBadge = new BadgeView(this);
			orderBadge.setTargetView(mRecordTab);
		}
		if (isOrderShow) {
			orderBadge.setText("");
		} else {
			orderBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps page 0 in the shared list and notifies the adapter. Because of POSITION_NONE, every
	 * page is rebuilt, not just the first. The identity is compared here ignoring case.
	 */
	private void replaceFirstFragment(Fragment willReplaceFragment) {
		if (identifyString.equalsIgnoreCase("DRIVER")) {
			mTabFragments.remove(0);
			mTabFragments.add(0, willReplaceFragment);
			if (mTabAdapter != null)
				mTabAdapter.notifyDataSetChanged();
		}
	}

	private class TabAdapter extends FragmentStatePagerAdapter {
		/**
		 * The same list object as the activity's mTabFragments, so changes made there are what
		 * this adapter shows.
		 */
		private ArrayList<Fragment> mTabFragments;

		public TabAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			mTabFragments = fragments;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			return mTabFragments.get(position);
		}

		@Override
		public int getCount() {
			return mTabFragments.size();
		}

		// 每次刷新都重新创建页面
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged or setAdapter drop and re-add all
			// pages, which is how replaced fragments become visible.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with request code 1 does anything, and it switches the identity; every
		// other result is ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case 1:
				switchIdentify();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public void checkPromotion() {
		Map<String, String> params = new HashMap<String, String>();
		// cityId is sent as text, so it is "0" if no fix has set it.
		params.put("cityId", String.valueOf(cityId));
		TypeToken<JsonResult<Promotion>> token = new TypeToken<JsonResult<Promotion>>() {
		};
		final RequestCallback<Promotion> callback = new RequestCallback<Promotion>(
				this, token) {
			@Override
			public void onSuccess(final Promotion t,
					JsonResult<Promotion> result) {
				// No dialog appears unless the response carries data. The title and brief come
				// from result.getData(), and the link comes from t.
				if (result.getData() != null) {
					final Promotion p = result.getData();
					util.showDialogForUpateOrActive(CarSharingActivity.this,
							p.getTitle(), p.getBrief(),
							getString(R.string.check_detail),
							new PcbUpdateOrActiveDialog.OnOkClickListener() {
								@Override
								public void onOkClick(int type) {
									// Only the OK button opens CarServiceActivity, passing the
									// mode flag and the promotion URL in a Bundle.
									if (type == PcbUpdateOrActiveDialog.OK){
										Bundle goBundle = new Bundle();
										goBundle.putString("JCHD OR QCFW",
												"JCHD");
										goBundle
												.putString("url", t.getUrl());
										Util.getInstance()
												.go2ActivityWithBundle(
														CarSharingActivity.this,
														CarServiceActivity.class,
														goBundle);
									}
								}
							});
				}
			}
		};
		new PcbRequest<Promotion>("http://203.0.113.10:8080/msg/getActivities.do", params, callback);
	}
}
