/*
 * Shows a paged list of orders near the driver's location to a driver who is not logged in, and
 * opens a detail screen when a row is tapped. Once the activity exists, the location comes from a
 * cached value or from a location client; either way latitude and longitude are stored as
 * microdegree strings and the first-page search runs, which builds the adapter over the shared
 * order list. Pull-to-refresh and load-more then reuse that list through a second request path,
 * whose flags tell its callback which indicator to stop. A login or logout broadcast lets the next
 * visible moment run the first-page search again.
 */
package com.teltedor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.DriverOrderDetailActivity;
import com.teltedor.activity.R;
import com.teltedor.adapter.BookInfoAdapter;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.OrderAndLine;
import com.teltedor.entity.Page;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Constant;
import com.teltedor.util.Interfaces;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.widget.PcbListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverNoLoginGetOrderInfoFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PcbListView.PcbListViewListener,
		Interfaces.ComponentCommunication {

	@ViewInject(id = R.id.driver_not_login_pinche_info_listview)
	private PcbListView mListview;
	private View mRootView;
	private BookInfoAdapter mAdapter;
	/**
	 * isRefresh and isLoadMore mark which gesture started the pending doRefreshOrLoadMore request;
	 * its callback clears whichever one is set.
	 */
	private boolean isRefresh = false;
	private boolean isLoadMore = false;
	private ArrayList<OrderAndLine> mOrderList;
	/**
	 * The 1-based page last requested; totalPageNum holds the page count from the latest response
	 * and is 0 until one arrives.
	 */
	private int mCurrentPageNum = 1;
	private int totalPageNum = 0;
	/**
	 * Both stay null until a location is known, and searching does nothing while either is null.
	 */
	private String lat;// 位置信息
	private String lon;// 位置信息
	private LocationClient mLocationClient;// 定位管理
	private Util util = Util.getInstance();
	private boolean hasLoad = false;// 用于判断数据是否已经加载

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(
				R.layout.driver_not_login_get_pinche_order_fragment, container,
				false);
		ViewInjectUtil.inject(this, mRootView);
		return mRootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// 数据装载
		if (isVisibleToUser && !hasLoad) {
			Util.printLog("DriverNotLoginGetPincheInfoFragment 数据加载");
			// hasLoad is set even when searching returns early for lack of a location; in that
			// case the location listener issues the request once a fix arrives.
			searching();
			hasLoad = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init touches mListview, so it must run after onCreateView has injected the views, which
		// onActivityCreated guarantees.
		init();
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void init() {
		mOrderList = new ArrayList<OrderAndLine>();
		mListview.setPullLoadEnable(false);
		initMap();
	}

	private void initMap() {
		if (Constant.mCurrentBdLocation != null) {
			// Degrees are scaled to integer microdegrees and truncated, so a latitude of 39.25
			// becomes "39250000".
			lat = String.valueOf((int) (Constant.mCurrentBdLocation
					.getLatitude() * 1E6));
			lon = String.valueOf((int) (Constant.mCurrentBdLocation
					.getLongitude() * 1E6));
			// 请求数据
			searching();
		} else {
			// The location client is created only when no cached location exists, and onDestroy
			// stops it only in that case.
			mLocationClient = Util.getInstance().getLocationClient(
					getActivity(), mBdLocationListener,
					LocationClientOption.LocationMode.Hight_Accuracy);
			mLocationClient.start();
		}
	}

	/**
	 * 获取定位信息
	 */
	private BDLocationListener mBdLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Caching the fix in Constant lets later fragments take the initMap shortcut and
				// skip the location client.
				Constant.mCurrentBdLocation = location;
				lat = String.valueOf((int) (Constant.mCurrentBdLocation
						.getLatitude() * 1E6));
				lon = String.valueOf((int) (Constant.mCurrentBdLocation
						.getLongitude() * 1E6));
				// 请求数据
				searching();
			} else {
				// On a null location, no request is made and lat and lon stay null, so later
				// searching calls keep returning early.
				Util.showToast(getActivity(), "哎呀！你在哪里啊，找不到位置啊^-^");
				util.setCanSwitchIdentify(getActivity(), true);
			}
		}
	};

	/**
	 * Rows requested per page, sent as the "rows" parameter by both request paths.
	 */
	private static final int SITEMSIZE = 10;

	protected void searching() {
		if (lat == null || lon == null) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("centerLat", String.valueOf(lat));// 线路起点纬度
		params.put("centerLon", String.valueOf(lon));// 线路起点经度
		params.put("rows", String.valueOf(SITEMSIZE));// 页面大小
		params.put("page", String.valueOf(mCurrentPageNum));// 当前页数
		TypeToken<JsonResult<Page<OrderAndLine>>> token = new TypeToken<JsonResult<Page<OrderAndLine>>>() {
		};

		RequestCallback4Dialog<Page<OrderAndLine>> callback = new RequestCallback4Dialog<Page<OrderAndLine>>(
				getActivity(), token, "正在获取附近信息") {

			@Override
			public void onSuccess(Page<OrderAndLine> t,
					JsonResult<Page<OrderAndLine>> result) {
				if (result != null && result.isSuccess()) {
					// The value read from result.getData() is the one kept, for both the page
					// count and the page number.
					totalPageNum = t.getPageCount();
					totalPageNum = result.getData().getPageCount();
					mCurrentPageNum = t.getPageNumber();
					mCurrentPageNum = result.getData().getPageNumber();
					// Load-more is enabled only when pages remain: page 1 of 4 enables it, while
					// page 1 of 1 disables it.
					mListview
							.setPullLoadEnable(mCurrentPageNum == totalPageNum ? false
									: true);// 加载更多设置
					List<OrderAndLine> bookList = result.getData().getRows();
					handleData(
							bookList,
							mCurrentPageNum == totalPageNum ? true // 是最后一页
									: false);
				} else {
					Util.showToast(getActivity(),
							getString(R.string.request_data_error));
				}
			}
		};
		new PcbRequest<Page<OrderAndLine>>(
				"http://203.0.113.10:8080/order/getNears4Driver.do",
				params, callback);
	}

	private void setListAdapter(ArrayList<OrderAndLine> data) {
		if (getActivity() != null) {
			// Each call builds a new adapter over mOrderList itself, so later edits to that list
			// appear after notifyDataSetChanged without rebuilding the adapter.
			mAdapter = new BookInfoAdapter(data, getActivity(), false);
			mListview.setAdapter(mAdapter);
			// 监听item点击事件
			mListview.setOnItemClickListener(this);
			mListview.setPcbListViewListener(this);
		}
	}

	@Override
	public void onItemClick(
	AdapterView<?> parent, View view, int position, long id) {
		try {
			// The row is looked up by its id rather than its position, so the adapter's ids must
			// match indexes in mOrderList; any exception, including an out-of-range id or a null
			// type, is swallowed and nothing opens.
			OrderAndLine info = mOrderList.get((int) id);
			// Line entries pass the whole object to the first detail screen; every other type
			// passes only its id to the second.
			if (info.getType().equals("COMMONLINE")) {// 线路信息
				/**
				 * 跳转到预定线路详细界面
				 */
				startActivity(new Intent(getActivity(),
						DriverOrderDetailActivity.class).putExtra("info", info));
			} else {
				/**
				 * 跳转到开通线路详细界面
				 */
				startActivity(new Intent(getActivity(),
						DriverOrderDetail2Activity.class).putExtra("orderId",
						info.getLineAndOrderId()));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onRefresh() {// 下拉更新
		isRefresh = true;
		// Refresh restarts at page 1 and assumes one page until the response supplies the real
		// count.
		mCurrentPageNum = 1;
		totalPageNum = 1;
		doRefreshOrLoadMore();
	}

	private void doRefreshOrLoadMore() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("centerLat", String.valueOf(lat));// 线路起点纬度
		params.put("centerLon", String.valueOf(lon));// 线路起点经度
		params.put("rows", String.valueOf(SITEMSIZE));// 页面大小
		params.put("page", String.valueOf(mCurrentPageNum));// 当前页数
		TypeToken<JsonResult<Page<OrderAndLine>>> token = new TypeToken<JsonResult<Page<OrderAndLine>>>() {
		};

		RequestCallback<Page<OrderAndLine>> callback = new RequestCallback<Page<OrderAndLine>>(
				getActivity(), token) {

			@Override
			public void onSuccess(Page<OrderAndLine> t,
					JsonResult<Page<OrderAndLine>> result) {
				// The old rows are cleared only when the refresh response arrives, so they stay
				// visible while it loads. A failed request stops the indicator in onEnd.
				if (isRefresh) {
					isRefresh = false;
					mListview.stopRefresh();
					mOrderList.clear();
				} else if (isLoadMore) {
					isLoadMore = false;
					mListview.stopLoadMore();
				}
				if (result != null && result.isSuccess()) {
					totalPageNum = t.getPageCount();
					totalPageNum = result.getData().getPageCount();
					// The locally tracked page number is compared here, not the one in the
					// response: after loading page 3 of 3, load-more is turned off.
					if (mCurrentPageNum == totalPageNum) {
						mListview.setPullLoadEnable(false);
					} else {
						mListview.setPullLoadEnable(true);
					}
					List<OrderAndLine> pinches = result.getData().getRows();
					if (pinches != null && pinches.size() > 0) {
						// On refresh the list was cleared above, so these rows replace the old
						// ones; on load-more they are appended after them.
						mOrderList.addAll(pinches);
					}
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				Util.showToast(getActivity(), errorMsg);
			}

			@Override
			public void onEnd() {
				// Still set only when the request failed: the indicator stops, and the page that
				// load-more asked for is asked for again next time.
				if (isRefresh) {
					isRefresh = false;
					mListview.stopRefresh();
				} else if (isLoadMore) {
					isLoadMore = false;
					mListview.stopLoadMore();
					mCurrentPageNum -= 1;
				}
			}

		};
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<Page<OrderAndLine>>(
				"http://203.0.113.10:8080/order/getNears4Driver.do",
				params, callback);
	}

	@Override
	public void onLoadMore() {// 上拉刷新
		isLoadMore = true;
		// A request is sent only when there is a later page to fetch; else the indicator stops.
		if (mCurrentPageNum + 1 <= totalPageNum) {
			mCurrentPageNum += 1;
			doRefreshOrLoadMore();
		} else {
			isLoadMore = false;
			mListview.stopLoadMore();
		}
	}

	/**
	 * 对获取到的数据进行处理
	 * 
	 * @param bookList
	 * @param isLastPage
	 */
	private void handleData(List<OrderAndLine> bookList, Boolean isLastPage) {

		// An empty first page hides the list and disables pull-to-refresh, so only a later
		// searching call can fill it.
		if (bookList == null || bookList.size() <= 0) {
			mListview.setVisibility(View.GONE);
			mListview.setPullRefreshEnable(false);
		} else {
			mOrderList.addAll(bookList);
			setListAdapter(mOrderList);
			if (isLastPage) {

			} else {

			}
		}
	}

	@Override
	public void onDestroy() {
		// The client is null when a cached location was used, so the check avoids stopping a
		// client that never started.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onDestroy();
	}

	@Override
	public void doWithReceiveAction(String action, Intent intent) {
		if (action.equals("pcb.com.broadcast.login")
				|| action.equals("pcb.com.broadcast.logout")) {
			// Only the flag is reset; the current rows stay, and the next time the fragment
			// becomes visible, setUserVisibleHint runs the first-page search again.
			hasLoad = false;
		}
	}

}
