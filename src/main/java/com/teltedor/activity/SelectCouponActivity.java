/*
 * Lets the user pick one of their coupons and hands it back to the calling screen. loadData
 * fetches ten coupons per page into mCounponList, which the anonymous adapter reads on every call.
 * The first non-empty page becomes the list, later pages are appended, and an empty first page
 * shows the no-coupon layout instead. Load-more raises page and fetches again until the page count
 * is reached. Each row's info icon toggles which single row shows the usage rules, and tapping a
 * row returns that coupon as the result and closes the screen.
 */
package com.teltedor.activity;

import android.content.Intent;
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
import com.teltedor.widget.PcbListView;

import java.util.List;

/**
 * 使用优惠券
 */
@Contextview(R.layout.select_coupon)
public class SelectCouponActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	// 返回布局的图片
	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	// 返回布局的Text
	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	// 优惠券展示
	@ViewInject(id = R.id.my_coupon_list)
	private PcbListView mMyCouponListView;
	// 优惠券列表。
	private List<Coupon> mCounponList;
	/**
	 * Shown in place of the list only when the first page comes back with no coupons.
	 */
	@ViewInject(id = R.id.no_coupon)
	private LinearLayout noCouponLayout;
	// 选中的item
	private int selectItem = -1;
	/**
	 * 1-based page number; onCreate loads page 1 once and onLoadMore raises it, so it only grows
	 * while the screen is open.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText("选择优惠券");
		mBackTitleLayout.setOnClickListener(this);
		regEvent();
		// regEvent runs first so the adapter and load-more listener are bound before the first
		// response arrives.
		loadData();
	}

	private void loadData() {
		RequestCallback4Dialog<Page<Coupon>> requestCallback = new RequestCallback4Dialog<Page<Coupon>>(this,
				new TypeToken<JsonResult<Page<Coupon>>>() {
				}, "正在获取我的优惠券...") {
			@Override
			public void onSuccess(Page<Coupon> t, JsonResult<Page<Coupon>> result) {
				List<Coupon> row = t.getRows();
				// mCounponList stays null until a non-empty page arrives; that page's rows list
				// then becomes the backing list and later pages are appended to it.
				if (null == mCounponList) {
					if (null == row || row.size() == 0) {
						noCouponLayout.setVisibility(View.VISIBLE);
						mMyCouponListView.setVisibility(View.GONE);
						mMyCouponListView.stopLoadMore();
						return;
					}
					mCounponList = row;
				} else {
					mCounponList.addAll(row);
				}
				mMyCouponListView.setVisibility(View.VISIBLE);
				noCouponLayout.setVisibility(View.GONE);
				// The adapter reads mCounponList directly, so a notify is enough and the adapter
				// is never replaced.
				adapter.notifyDataSetChanged();
				mMyCouponListView.stopLoadMore();
				// Example: with pageCount 2, after page 2 loads 2 <= 2 and load-more is switched
				// off for good.
				if (t.getPageCount() <= page) {
					mMyCouponListView.setPullLoadEnable(false);
				}
			}
		};
		// Ten coupons per page, with the current page number.
		String rowAtPage = "?rows=10&page=" + page;
		new PcbRequest<>("http://203.0.113.10:8080/logged/coupon/getMyCoupons.do" + rowAtPage, requestCallback);
	}

	private void regEvent() {
		mMyCouponListView.setAdapter(adapter);
		mMyCouponListView.setPullLoadEnable(true);
		mMyCouponListView.setPullRefreshEnable(false);
		mMyCouponListView.setOnItemClickListener(this);
		mMyCouponListView.setPcbListViewListener(new PcbListView.PcbListViewListener() {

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

	/**
	 * Backed by mCounponList; getCount returns 0 while it is null, so the list can be bound in
	 * regEvent before any data exists.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			if (mCounponList != null) {
				return mCounponList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {

			if (mCounponList != null) {
				return mCounponList.get(position);
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated only when there is no convertView, and its
			// child views are kept in a ViewHolder stored as the tag.
			if (null == convertView) {
				LayoutInflater inflater = LayoutInflater.from(SelectCouponActivity.this);
				convertView = inflater.inflate(R.layout.item_coupon, parent, false);
				holder = new ViewHolder();
				holder.couponPrice = (TextView) convertView.findViewById(R.id.coupon_price);
				holder.validityPeriod = (TextView) convertView.findViewById(R.id.item_coupon_validity_period);
				holder.couponTitle = (TextView) convertView.findViewById(R.id.item_coupon_title);
				holder.couponDes = (TextView) convertView.findViewById(R.id.item_coupon_des);
				holder.couponRule = (TextView) convertView.findViewById(R.id.coupon_role);
				holder.couponInfo = (ImageView) convertView.findViewById(R.id.item_coupon_info);
				holder.rl_coupon_bg = (RelativeLayout) convertView.findViewById(R.id.rl_coupon_bg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Coupon coupon = mCounponList.get(position);

			if (null != coupon) {
				holder.couponTitle.setText(getTitle(coupon.getCouponType()));
				holder.couponDes.setText(coupon.getDescription());
				holder.rl_coupon_bg.setBackgroundDrawable(getTypeBg(coupon.getCouponType()));
				holder.couponPrice.setText(coupon.getFaceValue());
				// Validity is shown as the start and end times, both formatted as yyyy.MM.dd and
				// joined by "-".
				String valid = TimeUtils.format(coupon.getValidTime(), "yyyy.MM.dd") + "-";

				valid += TimeUtils.format(coupon.getInvalidTime(), "yyyy.MM.dd");
				holder.validityPeriod.setText(valid);
				// A new listener is made on each bind so it captures the position this recycled
				// row currently shows.
				holder.couponInfo.setOnClickListener(new OnMyClickListener(position));
				// Only the row whose index equals selectItem shows the rules text; selectItem is
				// -1 when no row is expanded, which hides them all.
				if (selectItem >= 0 && selectItem == position) {
					holder.couponRule.setVisibility(View.VISIBLE);
					String rule = " 1：本优惠券不找零\n\r" + "2：请在有效期内使用\n\r" + "3：如发生退款，优惠券可退回\n\r" + "4：本优惠劵不可与其他优惠劵同时使用";
					holder.couponRule.setText(rule);
				} else {
					holder.couponRule.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * 优惠券描述
		 * 
		 * @param des
		 */
		private String getDes(String des) {
			if ("SYSTEM_GIVE".equals(des)) {
				return "（系统直接赠送）";
			} else if ("INVITE_CDKEY_EXCHANGE".equals(des)) {
				return "（来自邀请赠送）";
			} else if ("COUPON_CDKEY_EXCHANGE".equals(des)) {
				return "（来自优惠券兑换码）";
			}
			return "";
		}

		/**
		 * 优惠券标题
		 * 
		 * @param title
		 */
		private String getTitle(String title) {
			// Maps the coupon type code to a title; any other code gives an empty title.
			if ("COUPON_PRIVILEGE".equals(title)) {
				return "拼车优惠券";
			} else if ("COUPON_UNIVERSAL".equals(title)) {
				return "拼车通用券";
			}
			return "";
		}

		/**
		 * 优惠券类别颜色
		 * 
		 * @param type
		 */
		private Drawable getTypeBg(String type) {
			// An unknown type leaves this null, so the row gets no background drawable.
			Drawable background = null;
			if ("COUPON_PRIVILEGE".equals(type)) {
				background = getResources().getDrawable(R.drawable.coupon_item_orange_bg);
			} else if ("COUPON_UNIVERSAL".equals(type)) {
				background = getResources().getDrawable(R.drawable.coupon_item_yellow_bg);
			}
			return background;
		}

		// Holds one row's child views so findViewById runs only once per inflated row.
		class ViewHolder {
			private TextView couponTitle;
			// 优惠券说明
			private TextView couponDes;
			// 有效期
			private TextView validityPeriod;
			private ImageView couponInfo;
			private TextView couponPrice;
			private TextView couponRule;
			private RelativeLayout rl_coupon_bg;

		}

		/**
		 * 注册展开收缩事件
		 */
		class OnMyClickListener implements View.OnClickListener {

			private int position;

			public OnMyClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {

				// Tapping the icon of the expanded row collapses it; tapping another row's icon
				// moves the expansion there, since only one index is kept.
				if (selectItem == position) {
					selectItem = -1;
				} else {
					selectItem = position;
				}
				// Redraws every visible row so the rules visibility follows the new selectItem.
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The back layout is the only view registered with this listener.
		if (v == mBackTitleLayout) {
			finish();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is one ahead of the coupon index, so position 1 maps to mCounponList
		// index 0.
		Coupon coupon = mCounponList.get(position - 1);
		Intent i = new Intent();
		i.putExtra("coupon", coupon);
		// Result code 0 carries the chosen coupon under the "coupon" extra for the caller.
		setResult(0, i);
		finish();
	}
}
