/*
 * Shows a logged-in driver's dashboard once a route is set: the count of riders going the same
 * way, the driver's saved start and end names, and up to three newest orders in a list sized to
 * fit its rows. When the page becomes visible, setUserVisibleHint fires three requests whose
 * callbacks fill these views. A local receiver registered in init reloads orders or replaces the
 * route text, and doWithReceiveAction handles the same route update plus login and logout. Clicks
 * open the route editor, the reservation list, the same-way rider list or an order's detail, or
 * swap a nearby-order fragment into the page.
 */
package com.teltedor.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.MyCommonRouteInfoActivity;
import com.teltedor.activity.R;
import com.teltedor.activity.ReservationListActivity;
import com.teltedor.activity.ShunLuPersonsActivity;
import com.teltedor.adapter.BookInfoAdapter;
import com.teltedor.entity.CommonLine;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.OrderAndLine;
import com.teltedor.entity.Page;
import com.teltedor.entity.User;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Interfaces;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;
import com.teltedor.widget.PcbConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 司机登录之后的界面(已设路线)
 */
public class DriverIsLoginSettingRouteFragment extends BaseFragment	implements View.OnClickListener,AdapterView.OnItemClickListener,Interfaces.ComponentCommunication{

	/**
	 * Row holding the same-way rider count; made visible only after that count loads, and hidden
	 * when the nearby-order fragment is swapped in.
	 */
	@ViewInject(id=R.id.ll_common)
	private LinearLayout ll_common;
	
	@ViewInject(id=R.id.driver_icon)
	private CircleImageView mPicture;

	/**
	 * Container that receives the nearby-order fragment; every visibility hint hides it, and the
	 * nearby-request button shows it again.
	 */
	@ViewInject(id = R.id.driver_login_have_setting_route_fragment_layout)
	private LinearLayout mShowLayout;

	@ViewInject(id = R.id.driver_login_people_on_the_way)
	private TextView mNumberOnTheWay;

	@ViewInject(id = R.id.driver_login_have_car_setting_route_new_btn_confirm)
	private Button mLookForNearPincheRequestButton;

	@ViewInject(id = R.id.driver_login_driver_call)
	private Button mDriverCall;

	@ViewInject(id = R.id.driver_start_addr)
	private TextView mDriverStartAddressTextView;
	
	@ViewInject(id = R.id.searching_all_book_info)
	private TextView mSearchAllInfo;
	
	@ViewInject(id = R.id.driver_login_common_line_layout)
	private RelativeLayout mDriverStartAddressRelativeLayout;
	
	@ViewInject(id = R.id.driver_end_addr)
	private TextView mDriverEndAddressTextView;
	
	@ViewInject(id = R.id.drive_login_new_book_info_lv)
	private ListView mInfoListView;
	
	private View mRootView;

	private Util util = Util.getInstance();

	/**
	 * Checked before the first-visible loads in setUserVisibleHint; doWithReceiveAction sets it to
	 * false on a login or logout broadcast.
	 */
	private boolean hasLoad = false;

	private User user = null;
	
	/**
	 * Backing list for the order view; it is created in init, and loadData clears and refills it
	 * before setListAdapter wraps it in a new adapter.
	 */
	private ArrayList<OrderAndLine> mOrderBookList;
	
	/**
	 * Adapter last set on the list; onItemClick reads the tapped order from it, so it must be set
	 * before any row can be tapped.
	 */
	BookInfoAdapter bookInfoAdapter;
	
	/**
	 * Start and end names from the last successful common-line response; a failed or empty
	 * response leaves the previous values in place.
	 */
	String startAddress = null;
	
	String endAddress = null;

	int userId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(
				R.layout.driver_login_have_car_setting_route_fragment_new,
				container, false);
		// Fills the @ViewInject fields from the inflated view; this must run before init, which
		// sets listeners on those fields.
		ViewInjectUtil.inject(this, mRootView);
		init();
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Re-applies the current hint now that getActivity is non-null, so a page marked visible
		// before it was attached still starts its requests.
		setUserVisibleHint(getUserVisibleHint());
		// Runs after the call above, which hides this container, so the container ends up visible
		// once the activity is created.
		mShowLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Requests the first page of new orders, three rows per page. Only success is overridden here,
	 * where the list contents are replaced and the adapter rebuilt; failure handling is left to
	 * RequestCallback.
	 */
	private void loadData() {
	
		// The anonymous subclass keeps the full generic type, so the response can be parsed as
		// JsonResult of Page of OrderAndLine.
		TypeToken<JsonResult<Page<OrderAndLine>>> mTypeToken = new TypeToken<JsonResult<Page<OrderAndLine>>>() {
		};

		
		RequestCallback<Page<OrderAndLine>> mCallback = new RequestCallback<Page<OrderAndLine>>(
				getActivity(), mTypeToken) {
			
			@Override
			public void onSuccess(Page<OrderAndLine> t,
					JsonResult<Page<OrderAndLine>> mResult) {
					// Clearing first makes repeated loads replace the rows instead of appending; a
					// page with no rows leaves the list empty.
					mOrderBookList.clear();
					mOrderBookList.addAll(mResult.getData().getRows());
					setListAdapter(mOrderBookList);
			}
		};
		// No reference to the request is kept, and unlike the other two requests no parameter map
		// is passed; paging is given in the query string.
		new PcbRequest<>("http://203.0.113.10:8080/logged/order/getNewOrder.do?rows=3&page=1", mCallback);
		
	}

	/**
	 * Registered in init and removed in onDestroy. A near-order upload push reloads the order
	 * list, and a route refresh replaces both address labels.
	 */
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@SuppressLint("InflateParams")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("pcb.com.broadcast.push.notice.order.near.upload")) {
				loadData();
			}
			else if (action
					.equals("pcb.com.broadcast.refresh.route")) {
				String start = intent.getStringExtra("start");
				String end = intent.getStringExtra("end");
				// Both names must be non-empty, so the labels never show half a route; for
				// example, a start with an empty end leaves both labels unchanged.
				if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
					Util.printLog(getClass().getSimpleName() + "__start：" + start
							+ "__end:" + end);
					mDriverStartAddressTextView.setText(start);
					mDriverEndAddressTextView.setText(end);
				}
			}
		}
	};

	/**
	 * Called from onCreateView after injection. It registers the receiver, creates the order list,
	 * attaches the click listeners and loads the driver's avatar.
	 */
	private void init() {
		IntentFilter mIntentFilter=new IntentFilter();
		mIntentFilter.addAction("pcb.com.broadcast.push.notice.order.near.upload");
		mIntentFilter.addAction("pcb.com.broadcast.refresh.route");
		
		// Paired with unregisterReceiver on the same manager in onDestroy, so loadData is no
		// longer triggered after the fragment is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver, mIntentFilter);
		
		mOrderBookList = new ArrayList<OrderAndLine>();
		mDriverCall.setOnClickListener(this);
		mLookForNearPincheRequestButton.setOnClickListener(this);
		mDriverStartAddressRelativeLayout.setOnClickListener(this);
		mSearchAllInfo.setOnClickListener(this);
		// Any exception while reading the user or loading the photo is logged and skipped, so the
		// page still opens without an avatar.
		try {
			user = Util.getInstance().getUser(getActivity());
			String url = util.getPhotoURL(user.getUserId());
			Util.printLog("头像:"+url);
			mPicture.displayWithUrl(url, false, false);
		} catch (Exception e) {
			Log.e("error-DriverIsLoginSettingRouteFragment", e.getMessage());
		}
	}

	/**
	 * Builds a new BookInfoAdapter on every call and then resizes the list to fit its rows.
	 * Nothing happens while the fragment is detached, because the adapter needs an activity
	 * context.
	 */
	protected void setListAdapter(ArrayList<OrderAndLine> data) {
		if(getActivity()!=null){
			bookInfoAdapter=new BookInfoAdapter(data, getActivity(), false);
			mInfoListView.setAdapter(bookInfoAdapter);
			// Must follow setAdapter, because the height is measured from the rows of the adapter
			// just set.
			setListViewHeightBasedOnChildren(mInfoListView);
			mInfoListView.setOnItemClickListener(this);
		}
		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
	}

	/**
	 * Called by the pager and once more from onActivityCreated. It always hides the nearby-order
	 * container, and when the page is visible with an activity attached it starts the rider-count,
	 * route and order requests.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// View fields stay null until onCreateView injects them, and the hint can be set before
		// that.
		if (mShowLayout != null) {
			mShowLayout.setVisibility(View.GONE);
		}

		// A non-null activity is required because every request callback and progress dialog uses
		// it as its context.
		if (isVisibleToUser && !hasLoad && getActivity() != null) {
			setShunLuPersonNumbers();
			setMyStartEndAddress();
			loadData();
			hasLoad = false;

		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == mDriverCall) {

			// Confirmation dialog whose OK button only shows a toast; this code places no call.
			util.showDialog(getActivity(),
					getString(R.string.driver_login_have_car_setting_route_call_dialog_title),
					getString(R.string.driver_login_have_car_setting_route_call_dialog_no),
					getString(R.string.driver_login_have_car_setting_route_call_dialog_yes),

					new PcbConfirmDialog.OnOkOrCancelClickListener() {

						@Override
						public void onOkClick(int type) {
							// The same callback receives the chosen button, so the type is checked
							// and only OK shows the toast.
							if (type == PcbConfirmDialog.OK) {
								Toast.makeText(
										getActivity(),
										getString(R.string.driver_login_have_car_setting_route_call_dialog_toast),
										Toast.LENGTH_LONG).show();
							}
						}

					});
			

		} else if (v == mLookForNearPincheRequestButton) {
			// Shows the container and hides the rider row before the container's contents are
			// replaced with the nearby-order fragment.
			mShowLayout.setVisibility(View.VISIBLE);
			ll_common.setVisibility(View.GONE);

			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(
					R.id.driver_login_have_setting_route_fragment_layout,
					new DriverNoLoginGetOrderInfoFragment());
			// Because the swap is on the back stack, Back removes the nearby-order fragment from
			// the container.
			transaction.addToBackStack(null);
			transaction.commit();
		}else if (v == mDriverStartAddressRelativeLayout) {
			/**
			 * 司机的起始点需要向录入一样，写在一个Activity里面的，设置按钮按下就去设置这个Activity
			 */
			
			Bundle bundle = new Bundle();
			// Marks the editor launch as coming from the driver screen; the same key and value are
			// used by the no-route fragment.
			bundle.putBoolean("isFromDriver", true);
			util.go2ActivityWithBundle(getActivity(),
					MyCommonRouteInfoActivity.class, bundle);

		}else if (v==mSearchAllInfo) {
			util.go2Activity(getActivity(), ReservationListActivity.class);
		}
	}

	/**
	 * Requests the same-way rider count with an empty parameter map while a progress dialog is
	 * shown. This is not part of the shared login redirect, so an unlogged response reaches onFail
	 * here.
	 */
	private void setShunLuPersonNumbers() {
		Map<String, String> params = new HashMap<String, String>();
		TypeToken<JsonResult<String>> mTypeToken = new TypeToken<JsonResult<String>>() {};
		RequestCallback4Dialog<String> mCallback = new RequestCallback4Dialog<String>(getActivity(), mTypeToken,getString(R.string.driver_get_info_tip)) {						
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
				if (result != null && result.isSuccess()) {		
					ll_common.setVisibility(View.VISIBLE);
					// The count is shown as link-styled text, while taps are handled by the click
					// listener set just below, which opens ShunLuPersonsActivity.
					mNumberOnTheWay.setText(Html.fromHtml("<a href=\"\">"+result.getData()+"</a> 顺路人"));
					mNumberOnTheWay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							util.go2Activity(getActivity(),
									ShunLuPersonsActivity.class);
						}
					});
	             }
				// Identity switching is allowed after success, after an unsuccessful result and
				// after failure alike, so no outcome leaves the switch disallowed.
				util.setCanSwitchIdentify(getActivity(), true);
			}
			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
				util.setCanSwitchIdentify(getActivity(), true);
				
			}
		};
		/** 不做统一登录跳转 */
		mCallback.setAutoOperateUnlogin(false);
		new PcbRequest<String>("http://203.0.113.10:8080/logged/order/getShunLuRenCounts.do", params,
				mCallback);
	}

	/**
	 * Requests the driver's saved common line and writes its start and end names to both the
	 * fields and the labels. An unsuccessful result or null data leaves the old text on screen.
	 */
	private void setMyStartEndAddress() {
		Map<String, String> params = new HashMap<String, String>();
	
		TypeToken<JsonResult<CommonLine>> mTypeToken = new TypeToken<JsonResult<CommonLine>>() {
		};

		
		RequestCallback4Dialog<CommonLine> mCallback = new RequestCallback4Dialog<CommonLine>(
				getActivity(), mTypeToken,getString(R.string.driver_get_info_tip)) {
			
			@Override
			public void onSuccess(CommonLine t,
					JsonResult<CommonLine> mResult) {
				if (mResult != null && mResult.isSuccess()) {
					CommonLine commonLine = mResult.getData();
					if(commonLine!=null){
						
						startAddress=commonLine.getStartName();
						endAddress=commonLine.getEndName();
						mDriverStartAddressTextView.setText(commonLine.getStartName());
						mDriverEndAddressTextView.setText(commonLine.getEndName());
					}
				}
				// As with the rider count, switching is allowed whatever the response contained.
				util.setCanSwitchIdentify(getActivity(), true);
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				super.onFail(errorType, errorMsg);
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
				util.setCanSwitchIdentify(getActivity(), true);
			}
		};

		/** 不做统一登录跳转 */
		mCallback.setAutoOperateUnlogin(false);
		
		new PcbRequest<CommonLine>("http://203.0.113.10:8080/logged/commonLine/getCommonLine.do", params,mCallback);
	}

	/**
	 * Handles actions forwarded through Interfaces.ComponentCommunication; a null intent or an
	 * empty action is ignored.
	 */
	@Override
	public void doWithReceiveAction(String action, Intent intent) {

		if (intent == null || TextUtils.isEmpty(action)) {
			return;
		}

		if (action.equals("pcb.com.broadcast.login")
				|| action.equals("pcb.com.broadcast.logout")) {
			// Resetting the flag lets the next visible hint reload the data for the account that
			// is now logged in.
			hasLoad = false;
		}else if(action.equals("pcb.com.broadcast.refresh.route")){
			String start=	intent.getStringExtra("start");
			String end=intent.getStringExtra("end");
			// Applies the same both-names-present rule as the local receiver, so either path
			// updates the labels in the same way.
			if(!TextUtils.isEmpty(start)&&!TextUtils.isEmpty(end)){
				Util.printLog(getClass().getSimpleName()+"__start："+start+"__end:"+end);
				mDriverStartAddressTextView.setText(start);
				mDriverEndAddressTextView.setText(end);
			}
			
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the tapped order from the current adapter and passes its getLineAndOrderId value
		// to the detail screen as the orderId extra.
		startActivity(new Intent(getActivity(), DriverOrderDetail2Activity.class).putExtra("orderId", bookInfoAdapter.getItem(position).getLineAndOrderId()));
	}

	/**
	 *@说明：跟据Item 动态设置ListView 高度
	 *@param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		// With no adapter there is nothing to measure, so the layout params are left unchanged.
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter
				.getCount(); i++) {// listAdapter.getCount()返回数据项的数目
			// A null convertView makes the adapter build a new row view for each position; these
			// rows are used only for measuring.
			View listItem = listAdapter.getView(i, null, listView);
			// A spec of 0 is MeasureSpec.UNSPECIFIED, so each row reports its natural height
			// without a width limit.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of rows; for example, three rows of 120 px with a 2
		// px divider give 360 + 2×2 = 364 px.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    // The cast expects the list's layout params to support margins, which depends on the
	    // parent layout; otherwise it throws ClassCastException.
	    ViewGroup.MarginLayoutParams mParams=(ViewGroup.MarginLayoutParams) params;
	    mParams.setMargins(10, 10, 10, 10);

		// Setting the params again requests a new layout using the computed height and the 10 px
		// margins.
		listView.setLayoutParams(params);
	}
}
