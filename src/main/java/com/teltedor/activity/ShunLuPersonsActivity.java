/*
 * Shows a paged list of OrderAndLine entries fetched 20 rows per page. onResume resets to page 1
 * and reloads. The success callback discards the old list on page 1, appends later pages and
 * rebuilds the adapter, and turns load-more on or off by comparing the page count with pageNumber.
 * Load-more asks for the next page only when the previous response was a full page. Tapping a row
 * opens one of two detail screens depending on the entry's type.
 */
package com.teltedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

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
import java.util.List;

/**
 * 顺路人界面
 */
@Contextview(R.layout.shun_lu_persons_list)
public class ShunLuPersonsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	@ViewInject(id = R.id.common_title)
	private BackableNavigationBar common_title;
	@ViewInject(id = R.id.shun_lu_persons_list)
	private PcbListView mListview;
	// 单页大小
	private int page_size = 20;

	/**
	 * 顺路人列表
	 */
	private List<OrderAndLine> mPinchesList;
	private BookInfoAdapter mBookInfoAdapter;
	/**
	 * Row count of the most recent response, compared with page_size to decide whether another
	 * page may exist.
	 */
	private int lastSize; // 上一次单页大小
	// 开始页
	private int pageNumber = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		initView();
	}

	private void initView() {
		// mBookInfoAdapter is still null at this point; setListAdapter binds a real adapter once
		// data arrives.
		mListview.setAdapter(mBookInfoAdapter);
		mListview.setPullRefreshEnable(false);
		mListview.setOnItemClickListener(this);
		// Load-more starts off; the first response turns it on when more pages exist.
		mListview.setPullLoadEnable(false);
		common_title.getTitle().setText(R.string.shun_lu_persons_title);
		mPinchesList = new ArrayList<OrderAndLine>();
		mListview.setPcbListViewListener(new PcbListView.PcbListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// Example: with page_size 20, a last response of 20 rows fetches the next page,
				// while 13 rows does nothing, so a short page ends paging.
				if (lastSize == page_size) {
					pageNumber++;
					loadShunLuRenData();
				}
			}
		});
	}

	/**
	 * 加载顺路人信息
	 */
	protected void loadShunLuRenData() {
		TypeToken<JsonResult<Page<OrderAndLine>>> mTypeToken = new TypeToken<JsonResult<Page<OrderAndLine>>>() {
		};
		RequestCallback4Dialog<Page<OrderAndLine>> mRequestCallback4Dialog = new RequestCallback4Dialog<Page<OrderAndLine>>(this,
				mTypeToken, "正在加载顺路人") {

			@Override
			public void onSuccess(Page<OrderAndLine> t, JsonResult<Page<OrderAndLine>> result) {
				mListview.stopRefresh();
				if (pageNumber == 1) {
					// Nulling the list on page 1 sends this response through the branch that
					// adopts rows as a fresh list, dropping entries from before the resume.
					mPinchesList = null;
				}
				List<OrderAndLine> rows = t.getRows();
				// A null rows list counts as zero rows, which stops further load-more requests.
				lastSize = null == rows ? 0 : rows.size();
				// 判断是否还有页面，没有，关闭加载更多
				if (t.getPageCount() <= pageNumber) {
					// Example: pageCount 3 with pageNumber 1 gives 3 > 1, so load-more stays on;
					// at pageNumber 3 it is turned off.
					mListview.setPullLoadEnable(false);
				} else {
					mListview.setPullLoadEnable(true);
				}

				if (null == mPinchesList) {
					if (null == rows || rows.size() == 0) {
						mListview.stopLoadMore();
						return;
					}
					// The response's own rows list becomes the backing list, so later pages are
					// appended into it.
					mPinchesList = rows;
					setListAdapter(mPinchesList);
					mListview.stopLoadMore();
				} else {
					mPinchesList.addAll(t.getRows());
					setListAdapter(mPinchesList);
				}
			}
		};

		new PcbRequest<>("http://203.0.113.10:8080/logged/order/getShunLuRen4Driver.do?rows=" + page_size + "&page="
				+ pageNumber, mRequestCallback4Dialog);
	}

	private void setListAdapter(List<OrderAndLine> bookinfomations) {
		Util.printLog(bookinfomations.toString());
		mBookInfoAdapter = new BookInfoAdapter(bookinfomations, this, true);
		mListview.setAdapter(mBookInfoAdapter);
		mListview.setOnItemClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts again from page 1, so the list is rebuilt from fresh data.
		pageNumber = 1;
		loadShunLuRenData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are one ahead of adapter indexes, so position 1 maps to item 0.
		OrderAndLine orderAndLine = mBookInfoAdapter.getItem(position - 1);
		// "ORDER" entries open DriverOrderDetail2Activity by order id; any other type passes the
		// whole entry as "info" to DriverOrderDetailActivity.
		if (orderAndLine.getType().equals("ORDER")) {
			startActivity(new Intent(this, DriverOrderDetail2Activity.class).putExtra("orderId", orderAndLine.getLineAndOrderId()));
		} else {
			startActivity(new Intent(this, DriverOrderDetailActivity.class).putExtra("info", orderAndLine));
		}

	}
}
