/*
 * Shows orders in a paged list, ten rows per page, with "type" set to "ALL" in every request.
 * onResume resets to page 1, turns load-more back on and fetches the first page. Each load-more
 * raises page and fetches the next page. The success callback clears the shared list on page 1,
 * appends rows and rebuilds the adapter. It turns load-more off once the page count is reached,
 * and swaps to the empty-state icon and note when the list ends up empty. Tapping a row opens the
 * order detail screen with that row's order id.
 */
package com.teltedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.adapter.BookInfoAdapter;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.OrderAndLine;
import com.teltedor.entity.Page;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.widget.BackableNavigationBar;
import com.teltedor.widget.PcbListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户的预约列表
 */
@Contextview(R.layout.reservation_list_layout)
public class ReservationListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	@ViewInject(id = R.id.common_title)
	private BackableNavigationBar common_title;
	@ViewInject(id = R.id.lv_reservation)
	private PcbListView lv_reservation;
	@ViewInject(id = R.id.my_order_icon)
	private ImageView mOrderIcon;
	// 提示文字
	@ViewInject(id = R.id.my_order_note)
	private TextView mOrderNote;
	BookInfoAdapter bookInfoAdapter;
	private List<OrderAndLine> mOrderBookList;
	/**
	 * 1-based page number sent in the request URL; onResume sets it back to 1 and onLoadMore
	 * raises it before each fetch.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);	
		initView();
	}

	private void initView() {
		common_title.getTitle().setText("预约信息列表");
		mOrderBookList = new ArrayList<OrderAndLine>();
		// Only load-more paging is used; onRefresh below does nothing, so pull-to-refresh stays
		// off.
		lv_reservation.setPullRefreshEnable(false);
		lv_reservation.setPcbListViewListener(new PcbListView.PcbListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				page++;
				loadData();

			}
		});
	}

	private void loadData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "ALL");
		TypeToken<JsonResult<Page<OrderAndLine>>> typeToken = new TypeToken<JsonResult<Page<OrderAndLine>>>() {
		};

		RequestCallback4Dialog<Page<OrderAndLine>> requestCallback4Dialog = new RequestCallback4Dialog<Page<OrderAndLine>>(this,
				typeToken, "数据加载中...") {
			@Override
			public void onSuccess(Page<OrderAndLine> t,
					JsonResult<Page<OrderAndLine>> result) {
				// Page 1 means a fresh load from onResume, so old rows are dropped here; without
				// this each resume would append the same orders again.
				if (page == 1) {
					mOrderBookList.clear();
				}
				List<OrderAndLine> rows = t.getRows();

				if (null == mOrderBookList) {
					if (null == rows || rows.size() == 0) {
						lv_reservation.stopLoadMore();
						return;
					}
					mOrderBookList = rows;
					setListAdapter(mOrderBookList);
					lv_reservation.stopLoadMore();
				} else {
					if (null != rows) {
						mOrderBookList.addAll(rows);
					}
					// The adapter is rebuilt for every page instead of being notified, which also
					// registers the item click listener again.
					setListAdapter(mOrderBookList);
					lv_reservation.stopLoadMore();
				}
				// Example: with pageCount 3, loading page 3 gives 3 <= 3 and load-more is switched
				// off until the next onResume turns it on.
				if (t.getPageCount() <= page) {
					lv_reservation.setPullLoadEnable(false);
				}
				// With no rows at all the list is hidden and the icon and note take its place;
				// otherwise the list is shown and they are hidden again.
				if (null == mOrderBookList || mOrderBookList.size() <= 0) {
					noData();
				} else {
					lv_reservation.setVisibility(View.VISIBLE);
					mOrderIcon.setVisibility(View.GONE);
					mOrderNote.setVisibility(View.GONE);
				}
			}
		};

		// Page size and page number go in the query string, while params carries type=ALL.
		new PcbRequest<>("http://203.0.113.10:8080/logged/order/getNewOrder.do?rows=10&page=" + page,
				params, requestCallback4Dialog);
	}

	private void setListAdapter(List<OrderAndLine> bookinfomations) {
		Util.printLog(bookinfomations.toString());
		bookInfoAdapter = new BookInfoAdapter(bookinfomations, this, true);
		lv_reservation.setAdapter(bookInfoAdapter);
		lv_reservation.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		page = 1;
		lv_reservation.setPullLoadEnable(true);
		loadData();
	}

	/**
	 * 没有预约信息
	 */
	private void noData() {
		lv_reservation.setVisibility(View.GONE);
		mOrderIcon.setVisibility(View.VISIBLE);
		mOrderNote.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id is used directly as the index into mOrderBookList, so this relies on the
		// adapter's item id matching the row's place in that list.
		startActivity(new Intent(this, DriverOrderDetail2Activity.class)
				.putExtra("orderId",
						mOrderBookList.get((int) id).getLineAndOrderId()));

	}

}
