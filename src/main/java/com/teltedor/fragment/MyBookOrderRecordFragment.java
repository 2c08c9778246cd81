/*
 * Fetches the logged-in user's carpool orders from the server for one of two tabs, complete or not
 * complete, and shows them in a list or in an empty-state view. loadOrders builds the request from
 * page and mOrderCurrentState. Its callback replaces mBooks and rebuilds the adapter through
 * setListView. Loads start on resume, on a tab click, the first time the page becomes visible, and
 * on an order push broadcast. onItemClick reads mBooks by list position, so mBooks must hold the
 * same rows in the same order as the adapter.
 */
package com.teltedor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.activity.DriverForPassengerScoreActivity;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.DriverOrderDetailActivity;
import com.teltedor.activity.PassengerForDriverScoreActivity;
import com.teltedor.activity.PassengerOrderDetailActivity;
import com.teltedor.activity.R;
import com.teltedor.adapter.MyOrderBookFragmentListviewAdapter;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.OrderBook;
import com.teltedor.entity.Page;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Interfaces;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.widget.TopTabIndicator;

import java.util.ArrayList;

/**
 * 会员中心，我的拼车--我的订单的展示
 */
public class MyBookOrderRecordFragment extends BaseFragment implements
		AdapterView.OnItemClickListener,Interfaces.ComponentCommunication {
	/**
	 * Backs both the adapter and click handling; a successful load clears it and refills it from
	 * that response's rows.
	 */
	private ArrayList<OrderBook> mBooks = new ArrayList<OrderBook>();
	@ViewInject(id = R.id.my_order_listview)
	private ListView mListView;
	@ViewInject(id = R.id.my_order_top_indicator)
	private TopTabIndicator mIndicator;
	@ViewInject(id = R.id.my_order_note)
	private TextView mNoTextView;
	@ViewInject(id = R.id.my_order_icon)
	private ImageView mNoteImageView;
	private View mRootView;
	// 0：已完成订单，1：未完成订单（默认）
	private int mOrderCurrentState = 1;
	private MyOrderBookFragmentListviewAdapter myOrderBookFragmentListviewAdapter;

	private Util util = Util.getInstance();
	/**
	 * Only ever set to 1 in this class, so each load asks for the first page of up to 100 rows.
	 */
	private int page = 1;
	/**
	 * Set to false only after a load has started from setUserVisibleHint, so that path loads once
	 * per fragment instance.
	 */
	private boolean isFirst = true;

	public static final MyBookOrderRecordFragment newInstance() {
		return new MyBookOrderRecordFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.my_book_order_fragment,
				container, false);

		ViewInjectUtil.inject(this,mRootView);
		// The default state 1 (not complete) is shown as the right tab, and state 0 as the left.
		if (mOrderCurrentState == 1) {
			mIndicator.setRightTab();
		} else {
			mIndicator.setLeftTab();
		}
		mIndicator.setTabClick(new TopTabIndicator.TabClick() {
			
			@Override
			public void onTabClick(int index) {
				// The tab index is used directly as the state: 0 (left) sends COMPLETE and 1
				// (right) sends NOTCOMPLETE in loadOrders.
				mOrderCurrentState = index;
				// 切换标签后重新加载对应状态的订单
				if (util.isUserLoging(getActivity())) {
					if (mBooks != null) {
						mBooks.clear();
					}
					page = 1;
					loadOrders();
				}else{
					// Logged out: no request is made and the empty-state views are shown.
					doNoData();
				}
				
			}
		});

		
		
		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made on the detail or rating screens appear when the
		// user comes back.
		if (util.isUserLoging(getActivity())) {
			loadOrders();
		}
	}

	private void loadOrders() {
		// The query always carries rows=100 and the current page, and the state decides stateStr;
		// for example, state 0 on page 1 gives rows=100&page=1&stateStr=COMPLETE.
		String mUrl = "http://203.0.113.10:8080/logged/order/getOrderList.do?&rows="
				+ (100) + "&page="+page;

		mUrl+=(mOrderCurrentState == 0)? "&stateStr=COMPLETE":"&stateStr=NOTCOMPLETE";
		TypeToken<JsonResult<Page<OrderBook>>> token = new TypeToken<JsonResult<Page<OrderBook>>>() {
		};
		
		// The callback shows a loading dialog with the orders_loading text. Only onSuccess is
		// overridden, so a failed request leaves the current list and views as they were.
		RequestCallback4Dialog<Page<OrderBook>> callback = new RequestCallback4Dialog<Page<OrderBook>>(
				this.getActivity(), token,getString(R.string.orders_loading)) {
			@Override
			public void onSuccess(Page<OrderBook> t,
					JsonResult<Page<OrderBook>> result) {
				// A total of 0 switches to the empty-state views. Otherwise the whole list is
				// replaced by this response's rows.
				if (t.getTotal() > 0) {
					hasData();
					mBooks.clear();
					mBooks.addAll(t.getRows());
					setListView();
				} else {
					doNoData();
				}
			}
		};
		// Creating the PcbRequest is all that is needed; the result comes back only through the
		// callback above.
		new PcbRequest<Page<OrderBook>>(mUrl, callback);
	}

	private void doNoData() {
		mListView.setVisibility(View.GONE);
		mNoteImageView.setVisibility(View.VISIBLE);
		mNoTextView.setVisibility(View.VISIBLE);
	}

	private void hasData() {
		mListView.setVisibility(View.VISIBLE);
		mNoteImageView.setVisibility(View.GONE);
		mNoTextView.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(mBooks!=null&&mBooks.size()>=0){
			// The position indexes mBooks directly, which is correct only because setListView
			// fills the adapter from mBooks in the same order.
			OrderBook mBook = mBooks.get(position);
			Bundle bundle = new Bundle();
			// 车单id
			bundle.putInt("orderId", mBook.getOrderId());
			// 车单状态
			String state = mBook.getState();
			// 判断网络状态
			if (Util.getInstance().isNetworkAvailable(getActivity())) {	
			// 判断是不是乘客身份进入,如果是,则进入乘客身份的车单详情
			if(mBook.getPassengerId() == util.getUser(getActivity()).getUserId()){
				// 没有司机接单
				if ("NEW".equals(state)) {
					// Passenger side, where the order's passengerId equals the logged-in user's
					// id: NEW opens DriverOrderDetailActivity, COMPLETE opens the driver-rating
					// screen, and any other state opens the passenger detail screen. Each one
					// receives the orderId bundle.
					util.go2ActivityWithBundle(getActivity(), DriverOrderDetailActivity.class,bundle);
				// 已经完成订单
				} else if ("COMPLETE".equals(state)) {
					util.go2ActivityWithBundle(getActivity(),PassengerForDriverScoreActivity.class,bundle);
				}else{
					// 有司机接单,订单未完成
					util.go2ActivityWithBundle(getActivity(),PassengerOrderDetailActivity.class,bundle);
				}
				// 是司机身份进入,进入司机车单详情
			} else {
				// 已完成订单
				if("COMPLETE".equals(state)){
					// Driver side: COMPLETE opens the passenger-rating screen, and every other
					// state opens DriverOrderDetail2Activity.
					util.go2ActivityWithBundle(getActivity(), DriverForPassengerScoreActivity.class, bundle);
					}else{
						// 订单未完成
						util.go2ActivityWithBundle(getActivity(), DriverOrderDetail2Activity.class, bundle);

					}
			}}
			else{
				// With no network, nothing opens; only the toast is shown.
				Util.showToast(getActivity(), "网络连接失败，请检查网络设置");
			}
		}
	}

	private void setListView() {
		// Each successful load builds a new adapter and attaches the click listener again.
		// clearData then loadOrderBooks fill the adapter from mBooks.
		myOrderBookFragmentListviewAdapter = new MyOrderBookFragmentListviewAdapter(
				this.getActivity());
		mListView.setAdapter(myOrderBookFragmentListviewAdapter);
		mListView.setOnItemClickListener(this);
		myOrderBookFragmentListviewAdapter.clearData();
		myOrderBookFragmentListviewAdapter.loadOrderBooks(mBooks);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// getActivity() can be null before attach. isFirst is only cleared after a load starts, so
		// an early call with no activity does not use up the one-time load.
		if (isVisibleToUser && isFirst && getActivity() != null) {
			loadOrders();
			isFirst = false;
		}
	}

	public interface ShowOrders {
		public void sendIsShowOrder(boolean isShow);
	}
	/**
	 * 接收广播，收到订单通知时重新加载
	 */
	@Override
	public void doWithReceiveAction(String action, Intent intent) {
		// Reloads the order-notice push action with the current tab and page; other actions are
		// ignored.
		if (action.equals("pcb.com.broadcast.push.notice.order")) {
			loadOrders();
		}
	}

}
