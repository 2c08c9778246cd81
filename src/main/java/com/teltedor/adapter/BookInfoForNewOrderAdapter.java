/*
 * Binds new orders into item_book_info rows in the same way as the book-info list: endpoints,
 * poster photo and name, departure date and time, and a price. Unlike that adapter, it has no
 * btn_qiangdan toggle and no type check, so every entry is treated as having a dTime. Rows are
 * recycled through a ViewHolder kept in the view tag. The price depends on the unit price of the
 * signed-in user's car type.
 */
package com.teltedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltedor.activity.R;
import com.teltedor.entity.OrderAndLine;
import com.teltedor.entity.User;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Date;

public class BookInfoForNewOrderAdapter  extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private ArrayList<OrderAndLine> mOrderList;
	private Context context;
	
	public BookInfoForNewOrderAdapter(ArrayList<OrderAndLine> mList,Context mContext){
		this.mOrderList = mList;
		this.context = mContext;
		mLayoutInflater = LayoutInflater.from(this.context);
	}
	@Override
	public int getCount() {
		return mOrderList.size();
	}

	@Override
	public Object getItem(int position) {
		return mOrderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once for each inflated row and cached. Recycled rows reuse the
		// cached holder.
		if(convertView == null){
			convertView = mLayoutInflater.inflate(R.layout.item_book_info, parent, false);
			
			holder = new ViewHolder();
			
			holder.civPhoto = (CircleImageView)convertView.findViewById(R.id.item_book_info_icon);
			holder.tvDate = (TextView)convertView.findViewById(R.id.item_book_info_tv_date);
			holder.tvTime = (TextView)convertView.findViewById(R.id.item_book_info_tv_time);
			holder.tvStartAddress = (TextView)convertView.findViewById(R.id.item_book_info_address_start);
			holder.tvEndAddress = (TextView)convertView.findViewById(R.id.item_book_info_address_end);
			holder.tvName = (TextView)convertView.findViewById(R.id.item_book_info_icon_name);
			holder.tvMoney = (TextView)convertView.findViewById(R.id.item_book_info_money);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		OrderAndLine info = mOrderList.get(position);
		holder.tvStartAddress.setText(info.getStartName());
		holder.tvEndAddress.setText(info.getEndName());
		
    	holder.civPhoto.displayWithUrl(Util.getInstance().getPhotoURL(info.getUserId()),false,true);
		
		holder.tvName.setText(info.getUserName());
		
		// dTime is parsed as yyyyMMddHHmm. The date pattern yyyy.M.dd drops the month's leading
		// zero, so month 3 prints as 3, not 03.
		Date time = TimeUtils.parse(String.valueOf(info.getdTime()), "yyyyMMddHHmm");
        holder.tvDate.setText(TimeUtils.format(time.getTime(),"yyyy.M.dd"));
        holder.tvTime.setText(TimeUtils.format(time.getTime(),"HH:mm"));
		
        User user = Util.getInstance().getUser(context);
        // The distance keeps one decimal, so 12.34 becomes 12.3. The unit price stays 150 unless
        // the user, the car and the car type are all present.
        double distance = Math.round(info.getJourney() * 10.0) / 10.0;
        long unitPrice = 150;
        if (null != user && null != user.getCar() && null != user.getCar().getCarType()) {
        	unitPrice = user.getCar().getCarType().getUnitPrice();
        }
        long orderPrice = Util.calculateOrderPrice(distance, unitPrice);
        // The price is shown divided by 100 as a float, so 1845 displays as 18.45.
        holder.tvMoney.setText(String.valueOf(orderPrice/100F));
		return convertView;
	}
	/**
	 * Holds the seven child views of one row, so findViewById runs only when a row is inflated.
	 */
	class ViewHolder {
		private CircleImageView civPhoto;
        private TextView tvTime;
        private TextView tvDate;
        private TextView tvStartAddress;
        private TextView tvEndAddress;
        private TextView tvName;
        private TextView tvMoney;
	}

}
