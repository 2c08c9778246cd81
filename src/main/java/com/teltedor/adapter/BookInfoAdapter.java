/*
 * Binds a list of OrderAndLine entries to item_book_info rows. Each row shows the start and end
 * names, the poster's photo and name, a date and time or a contact label, and a computed price.
 * getView reuses recycled rows through a ViewHolder kept in the view tag, so every field it
 * touches is set again on each bind. The price uses the unit price of the signed-in user's car
 * type, or a default when the user, car or car type is missing. The isQiangDan flag is fixed at
 * construction and decides whether every row shows btn_qiangdan.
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

import java.util.Date;
import java.util.List;

public class BookInfoAdapter  extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private List<OrderAndLine> mOrderList;
	private Context context;
	private boolean isQiangDan; //是否显示枪单
	
	public BookInfoAdapter(List<OrderAndLine> mList,Context mContext,boolean isQiangDan){
		this.mOrderList = mList;
		this.context = mContext;
		this.isQiangDan = isQiangDan;
		mLayoutInflater = LayoutInflater.from(this.context);
	}
	@Override
	public int getCount() {
		return mOrderList.size();
	}

	@Override
	public OrderAndLine getItem(int position) {
		return mOrderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once. A recycled row gets the
		// same holder back from its tag instead.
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
			holder.btnQiangDan = (TextView)convertView.findViewById(R.id.btn_qiangdan);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		OrderAndLine info = mOrderList.get(position);
		holder.tvStartAddress.setText(info.getStartName());
		holder.tvEndAddress.setText(info.getEndName());
		
    	holder.civPhoto.displayWithUrl(Util.getInstance().getPhotoURL(info.getUserId()),false,true);
		
		holder.tvName.setText(info.getUserName());
		
		// For COMMONLINE entries the time view is hidden, and for ORDER entries it is shown again,
		// because a recycled row may carry either state. getType() must not be null here.
		if (info.getType().equals("COMMONLINE")) {
			holder.tvTime.setVisibility(View.INVISIBLE);
			holder.tvDate.setText("联系方式");
		}else if(info.getType().equals("ORDER")){
			// dTime is read as a twelve-digit yyyyMMddHHmm value and split into a dotted date line
			// and an HH:mm line. A value ending in 1530 shows 15:30.
			Date time = TimeUtils.parse(String.valueOf(info.getdTime()), "yyyyMMddHHmm");
			holder.tvTime.setVisibility(View.VISIBLE);
	        holder.tvDate.setText(TimeUtils.format(time.getTime(),"yyyy.MM.dd"));
	        holder.tvTime.setText(TimeUtils.format(time.getTime(),"HH:mm"));
		}
		
        User user = Util.getInstance().getUser(context);
        // The journey is rounded to one decimal before pricing: 12.34 becomes round(123.4) = 123,
        // then 12.3.
        double distance = Math.round(info.getJourney() * 10.0) / 10.0;
        long unitPrice = 150;
        if (null != user && null != user.getCar() && null != user.getCar().getCarType()) {
        	unitPrice = user.getCar().getCarType().getUnitPrice();
        }
        // The computed price is shown divided by 100 as a float, so 2550 displays as 25.5.
        long orderPrice = Util.calculateOrderPrice(distance, unitPrice);
        holder.tvMoney.setText(String.valueOf(orderPrice/100F));
        
		// Visibility is set on every bind so a recycled row never keeps the button state of
		// another adapter setting.
		if(isQiangDan){
			holder.btnQiangDan.setVisibility(View.VISIBLE);
        }else{
        	holder.btnQiangDan.setVisibility(View.GONE);
        }
		
		return convertView;
	}
	class ViewHolder {
		private CircleImageView civPhoto;
        private TextView tvTime;
        private TextView tvDate;
        private TextView tvStartAddress;
        private TextView tvEndAddress;
        private TextView tvName;
        private TextView tvMoney;
        private TextView btnQiangDan;
	}

}
