/*
 * Shows the signed-in user's coupons as a paged list and lets them redeem a six-character code for
 * a new one. onCreate injects the views, wires listeners in regEvent, then calls loadData for page
 * 1. Each later page is requested when the list asks for more, and the rows are appended to
 * mCounponList, which the anonymous adapter reads from. A successful redemption resets the page
 * and the list and reloads from page 1. Tapping a row toggles selectItem, which makes the adapter
 * show the rule text under that row only.
 */
package com.teltedor.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.Coupon;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.Page;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.widget.PcbListView;

import java.util.List;

@Contextview(R.layout.my_coupon)
public class MyCouponActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	@ViewInject(id = R.id.my_coupon_btn)
	private TextView mMyCouponBtn;

	@ViewInject(id = R.id.my_coupon_input)
	private TextView mMyCouponInput;

	@ViewInject(id = R.id.common_title_operater)
	private TextView mInvitePolite;

	@ViewInject(id = R.id.immediately_invite)
	private TextView mImmediatelyInvite;

	@ViewInject(id = R.id.my_coupon_list)
	private PcbListView mMyCouponListView;

	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	@ViewInject(id = R.id.no_coupon)
	private LinearLayout noCouponLayout;

	/**
	 * Stays null until the first non-empty page arrives. That first page's rows list is used as
	 * is, and later pages are appended to it. The null state is what tells loadData that no page
	 * has been shown yet.
	 */
	private List<Coupon> mCounponList;

	/**
	 * 
	 * 选中的数据
	 */
	private int selectItem = -1;

	/**
	 * Current 1-based page number. onLoadMore increments it before each request, and a successful
	 * redemption sets it back to 1.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before regEvent, since regEvent uses the injected view fields straight away.
		ViewInjectUtil.inject(this);
		regEvent();
		loadData();
	}

	private void loadData() {
		RequestCallback4Dialog<Page<Coupon>> callback = new RequestCallback4Dialog<Page<Coupon>>(this,
				new TypeToken<JsonResult<Page<Coupon>>>() {
				}, "正在获取我的优惠券...") {

			@Override
			public void onSuccess(Page<Coupon> t, JsonResult<Page<Coupon>> result) {
				List<Coupon> rows = t.getRows();
				// Only the first page can switch to the empty-state layout; an empty later page
				// just leaves the existing rows in place.
				if (null == mCounponList) {
					if (null == rows || rows.size() == 0) {
						noCouponLayout.setVisibility(View.VISIBLE);
						mMyCouponListView.setVisibility(View.GONE);
						mMyCouponListView.stopLoadMore();
						return;
					}
					mCounponList = rows;
				} else if (null != rows) {
					mCounponList.addAll(rows);
				}

				mMyCouponListView.setVisibility(View.VISIBLE);
				noCouponLayout.setVisibility(View.GONE);

				adapter.notifyDataSetChanged();
				mMyCouponListView.stopLoadMore();
				// Load-more is turned off once the last page has been fetched. For example, with
				// pageCount 3, fetching page 3 gives 3 <= 3, so the control is disabled.
				if (t.getPageCount() <= page)
					mMyCouponListView.setPullLoadEnable(false);
			}
		};

		// Requests ten coupons per page, using the current page value.
		String param = "?rows=10&page=" + page;
		new PcbRequest<Page<Coupon>>("http://203.0.113.10:8080/logged/coupon/getMyCoupons.do" + param, callback);
	}

	private void regEvent() {
		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText(getString(R.string.my_coupon));
		mInvitePolite.setVisibility(View.VISIBLE);
		mInvitePolite.setText(getString(R.string.invite_polite));

		mMyCouponBtn.setOnClickListener(this);
		mBackTitleLayout.setOnClickListener(this);
		mInvitePolite.setOnClickListener(this);
		mImmediatelyInvite.setOnClickListener(this);

		// Setting the adapter here is possible because the adapter is created in a field
		// initializer, which runs before onCreate.
		mMyCouponListView.setAdapter(adapter);
		mMyCouponListView.setPullLoadEnable(true);
		// Pull-to-refresh is off, so onRefresh below is never used and only load-more drives
		// paging.
		mMyCouponListView.setPullRefreshEnable(false);
		mMyCouponListView.setOnItemClickListener(this);

		mMyCouponListView.setPcbListViewListener(new PcbListView.PcbListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				page += 1;
				loadData();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == mMyCouponBtn) {
			exchange();
		} else if (v == mInvitePolite || v == mImmediatelyInvite) {
			util.go2Activity(this, InvitePoliteActivity.class);
		} else if (v == mBackTitleLayout) {
			finish();
		}

	}

	/**
	 * 
	 * 兑换优惠券
	 */
	private void exchange() {

		final String cdkey = mMyCouponInput.getText().toString();
		// Only input of exactly six characters is sent; any other length, including empty, just
		// shows a toast.
		if (cdkey.length() == 6) {
			RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(this,
					new TypeToken<JsonResult<String>>() {
					}, "正在兑换优惠券...") {

				@Override
				public void onSuccess(String t, JsonResult<String> result) {
					// 重置数据
					mMyCouponInput.setText("");
					Util.showToast(MyCouponActivity.this, t);
					// Resetting the page, turning load-more back on and clearing the rows makes
					// loadData rebuild the list from page 1, so the redeemed coupon shows up.
					page = 1;
					mMyCouponListView.setPullLoadEnable(true);
					if(null != mCounponList) mCounponList.clear();
					loadData();
				}
			};

			new PcbRequest<String>("http://203.0.113.10:8080/logged/cdkey/exchangeCdkey.do" + "?cdkey="
					+ cdkey, callback);

		} else {
			Util.showToast(this, "请正确输入邀请码");
		}
	}

	private BaseAdapter adapter = new BaseAdapter() {
		class ViewHolder {
			private TextView couponPrice; // 价格
			private TextView validityPeriod; // 有效期
			private TextView couponTitle; // Title
			private TextView couponDes; // 描述
			private TextView couponRule; // 规则详情
			private RelativeLayout rl_coupon_bg;
		}

		@Override
		public int getCount() {
			// Reports zero rows while no page has loaded, so getView is never called before
			// mCounponList exists.
			return mCounponList != null ? mCounponList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mCounponList != null ? mCounponList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses recycled row views. The ViewHolder stored in the tag saves a findViewById for
			// every bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(MyCouponActivity.this)
						.inflate(R.layout.item_coupon, parent, false);
				holder = new ViewHolder();
				holder.couponPrice = (TextView) convertView.findViewById(R.id.coupon_price);
				holder.validityPeriod = (TextView) convertView.findViewById(R.id.item_coupon_validity_period);
				holder.couponTitle = (TextView) convertView.findViewById(R.id.item_coupon_title);
				holder.couponDes = (TextView) convertView.findViewById(R.id.item_coupon_des);
				holder.couponRule = (TextView) convertView.findViewById(R.id.coupon_role);
				holder.rl_coupon_bg = (RelativeLayout) convertView.findViewById(R.id.rl_coupon_bg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Coupon coupon = mCounponList.get(position);
			if (null != coupon) {
				holder.rl_coupon_bg.setBackgroundDrawable(getCouponBackground(coupon.getCouponType()));
				holder.couponDes.setText(coupon.getDescription());
				holder.couponPrice.setText(coupon.getFaceValue());
				// Builds the validity range as start date, a hyphen, then end date, both in
				// year.month.day form.
				String time = TimeUtils.format(coupon.getValidTime(), "yyyy.MM.dd") + "-";
				time += TimeUtils.format(coupon.getInvalidTime(), "yyyy.MM.dd");
				holder.validityPeriod.setText(time);
				// Only the one selected row shows the rule text. Every other row is explicitly
				// hidden, because a recycled view may still have it visible.
				if (selectItem >= 0 && selectItem == position) {
					holder.couponRule.setVisibility(View.VISIBLE);
					String rule = " 1：本优惠券不找零\n\r2：请在有效期内使用\n\r3：如发生退款，优惠券可退回\n\r4：本优惠劵不可与其他优惠劵同时使用";
					holder.couponRule.setText(rule);
				} else {
					holder.couponRule.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * 
		 * 根据类型获取相应的背景
		 * 
		 * @param type
		 * @return
		 */
		private Drawable getCouponBackground(String type) {
			// Any type other than the two known ones gives null, so the row gets no background
			// drawable.
			Drawable drawable = null;
			if ("COUPON_PRIVILEGE".equals(type)) {
				drawable = getResources().getDrawable(R.drawable.coupon_item_orange_bg);
			} else if ("COUPON_UNIVERSAL".equals(type)) {
				drawable = getResources().getDrawable(R.drawable.coupon_item_yellow_bg);
			}
			return drawable;
		}

		private String getDes(String str) {
			if ("SYSTEM_GIVE".equals(str))
				return "（系统直接赠送）";
			if ("INVITE_CDKEY_EXCHANGE".equals(str))
				return "（来自邀请赠送）";
			if ("COUPON_CDKEY_EXCHANGE".equals(str))
				return "（来自优惠券兑换码）";
			return "";
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Shifts the tapped position down by one before comparing it with the adapter index. For
		// example, a tap at position 1 selects row 0, and tapping it again resets selectItem to -1
		// and collapses the rule text.
		int selectId = position - 1;
		if (selectItem == selectId)
			selectItem = -1;
		else
			selectItem = selectId;
		adapter.notifyDataSetChanged();
	}
}
