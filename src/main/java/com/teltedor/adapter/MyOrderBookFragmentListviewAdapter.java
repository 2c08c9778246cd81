/*
 * Shows the user's ride orders in a list, one row per order. Each row has the passenger photo and
 * name, the start and end names, the departure date and time, a status label and a money figure.
 * Orders arrive through loadOrderBooks, which appends only the ones not already held, and getView
 * binds each row through a cached holder. The status text and money depend on whether the
 * signed-in user is the order's passenger and on the order's state string. For a passenger's new
 * order, the money figure is an estimated price range worked out from the journey length instead
 * of the order price.
 */
package com.teltedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltedor.activity.R;
import com.teltedor.entity.OrderBook;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyOrderBookFragmentListviewAdapter extends BaseAdapter {

	public Context context;
	private LayoutInflater mInflater;
	/**
	 * Starts empty and keeps items in the order they were loaded; setmBooks can swap in another
	 * list, which getView then reads directly.
	 */
	private ArrayList<OrderBook> mBooks = new ArrayList<OrderBook>();
	private Util util = Util.getInstance();

	public MyOrderBookFragmentListviewAdapter(Context mContext) {
		this.context = mContext;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Appends rather than replaces: an item is skipped when contains finds an equal one already
	 * held, so loading the same page twice adds nothing, and one notify follows the whole batch.
	 */
	public void loadOrderBooks(List<OrderBook> items) {
		for (OrderBook content : items) {
			if (!mBooks.contains(content)) {
				mBooks.add(content);
			}
		}
		notifyDataSetChanged();
	}

	public void clearData() {
		mBooks.clear();
	}

	@Override
	public int getCount() {
		return (mBooks != null ? mBooks.size() : 0);
	}

	@Override
	public OrderBook getItem(int position) {
		return mBooks != null ? mBooks.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so an item's id changes when earlier items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views looked up once, then kept in the tag; recycled rows
		// reuse that holder, so every field below must be set again on each call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_fragment_order_list, parent, false);
			holder = new ViewHolder();
			holder.civPhoto = (CircleImageView) convertView.findViewById(R.id.fragment_order_list_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.fragment_order_list_inco_name);
			holder.tvStartAddress = (TextView) convertView.findViewById(R.id.item_book_info_address_start);
			holder.tvEndAddress = (TextView) convertView.findViewById(R.id.item_book_info_address_end);
			holder.tvMoney = (TextView) convertView.findViewById(R.id.fragment_order_list_money);
			holder.tvState = (TextView) convertView.findViewById(R.id.fragment_order_list_state);
			holder.tvDate = (TextView) convertView.findViewById(R.id.fragment_order_list_date);
			holder.tvTime = (TextView) convertView.findViewById(R.id.fragment_order_list_time);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mBooks != null && mBooks.size() >= 0) {
			OrderBook dataBook = mBooks.get(position);
			
			DecimalFormat df;
			
			holder.civPhoto.displayWithUrl(Util.getInstance().getPhotoURL(dataBook.getPassengerId()), false,true);
			holder.tvStartAddress.setText(dataBook.getStartName());
			holder.tvEndAddress.setText(dataBook.getEndName());
			holder.tvName.setText(dataBook.getPassenger().getUsername());

			// The departure time is held as a number in yyyyMMddHHmm form, so it is turned into
			// text and parsed with that pattern before the date and time parts are formatted
			// separately.
			Date time = TimeUtils.parse(String.valueOf(dataBook
					.getDepartureTime()), "yyyyMMddHHmm");
			holder.tvTime.setVisibility(View.VISIBLE);
			holder.tvDate.setText(TimeUtils.format(time.getTime(), "yyyy.MM.dd"));
			holder.tvTime.setText(TimeUtils.format(time.getTime(), "HH:mm"));

			String state = dataBook.getState();
			
			// 距离保留一位小数
			double distance = Math.round(dataBook.getJourney()*10.0)/10.0;
			if (state != null) {
				// 判断订单与是否是乘客
				if (dataBook.getPassengerId() == util.getUser(context).getUserId()) {
					if (state.equals("NEW")) {
						holder.tvState.setText(context.getString(R.string.wait_driver_isgrab));
						
						df = new DecimalFormat("0.0");
						 
						// The range uses the distance rounded to a whole number, times 1.5 and
						// 2.5: 12.3 rounds to 12, giving "18.0 - 30.0".
						double d = Math.round(distance);						
						// The range is written only while the low end stays at or under 300, which
						// means a rounded distance of 200 or less; a longer one shows no price.
						if(1.5*d <=300){													
			            String priceResult =  df .format(1.5*d)+" - "+df .format(2.5*d);
			            holder.tvMoney.setText(priceResult);
			           }else{
			            holder.tvMoney.setText(null);
			           }
					} else {
						if (state.equals("WAIT_PAYMENT")) {
							holder.tvState.setText(context.getString(R.string.wait_pay));
						} else if (state.equals("PAID")) {
							holder.tvState.setText(context.getString(R.string.paid));
						} else if (state.equals("ONBOARD")) {
							holder.tvState.setText(context.getString(R.string.paid));
						} else {
							holder.tvState.setText(context.getString(R.string.has_ben_confirm));
						}
						
						holder.tvMoney.setText(String.valueOf(dataBook.getOrderPrice()));
					}
				} else {
					// In this branch NEW and WAIT_PAYMENT share one label, as do PAID and ONBOARD;
					// any other state falls to the confirmed label.
					if (state.equals("NEW")) {
						holder.tvState.setText(context.getString(R.string.wait_pay));
					} else if (state.equals("WAIT_PAYMENT")) {
						holder.tvState.setText(context.getString(R.string.wait_pay));
					} else if (state.equals("PAID")) {
						holder.tvState.setText(context.getString(R.string.paid));
					} else if (state.equals("ONBOARD")) {
						holder.tvState.setText(context.getString(R.string.paid));
					} else {
						holder.tvState.setText(context.getString(R.string.has_ben_confirm));
					}
					holder.tvMoney.setText(String.valueOf(dataBook.getOrderPrice()));
				}
			} else {
				// With no state, a toast is shown and the row's status and money views are left as
				// they were.
				Util.showToast(context, "订单不存在");
			}
		}

		return convertView;
	}

	class ViewHolder {
		private CircleImageView civPhoto;
		private TextView tvName;
		private TextView tvState;
		private TextView tvMoney;
		private TextView tvStartAddress;
		private TextView tvEndAddress;
		private TextView tvDate;
		private TextView tvTime;
	}

	/**
	 * Returns the held list itself, so changes made through it show after the next notify.
	 */
	public ArrayList<OrderBook> getmBooks() {
		return mBooks;
	}

	public void setmBooks(ArrayList<OrderBook> mBooks) {
		this.mBooks = mBooks;
	}

}
