/*
 * Shows the fare details of a finished order from values passed as intent extras: departure time,
 * start and end addresses, distance, estimated and actual price. Everything is computed once in
 * onCreate. The coupon amount is derived as estimate minus actual, and tapping the back layout
 * simply finishes the activity.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.TimeUtils;

@Contextview(R.layout.money_detail)
public class MoneyDetailActivity extends BaseActivity{

	@ViewInject(id = R.id.money_detail_time)
	private TextView mOrderCostTime;
	@ViewInject(id = R.id.money_detail_start)
	private TextView mOrderStartAdd;
	@ViewInject(id = R.id.money_detail_end)
	private TextView mOrderEndAdd;
	@ViewInject(id = R.id.money_detail_distance)
	private TextView mOrderDistance;
	@ViewInject(id = R.id.money_detail_estimate_price)
	private TextView mOrderEstimatePrice;
	@ViewInject(id = R.id.money_detail_actual_price)
	private TextView mOrderActualPrice;
	@ViewInject(id = R.id.money_detail_pay_state)
	private TextView mOrderPayState;
	@ViewInject(id = R.id.money_detail_coupon_money)
	private TextView mOrderCouponPrice;
	
	
	
	@ViewInject(id=R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	/**
	 * 标题
	 */
	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	/**
	 * 返回
	 */
	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		
		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText(getString(R.string.back_title_money_detail));
		// Extras are required here: with no bundle, the first getLong throws.
		Bundle  bundle=getIntent().getExtras();
		
		long departureTime  = bundle.getLong("departureTime");
		//按空格分割时间字符串，取第二段显示
		String[] time = TimeUtils.numDateTime2Str(departureTime).split(" "); 
		// The formatted string must contain at least one space, otherwise index 1 throws
		// ArrayIndexOutOfBoundsException.
		mOrderCostTime.setText(time[1]);
		
		
		String startAddr = bundle.getString("startAddr");
		mOrderStartAdd.setText(startAddr); 
		
		String endAddr = bundle.getString("endAddr");
		mOrderEndAdd.setText(endAddr);
		
		double orderDistance = bundle.getDouble("distance");
		// Rounds to one decimal: 12.345 becomes 123.45, then 123, then 12.3, shown as "12.3km".
		orderDistance = (double) Math.round(orderDistance * 10) / 10;
		mOrderDistance.setText(orderDistance + "km");
		
		String orderPrice = bundle.getString("orderPrice");	
		mOrderEstimatePrice.setText(bundle.getString("orderPrice"));
		
		String actualPrice = bundle.getString("actualPrice");
		mOrderActualPrice.setText(bundle.getString("actualPrice"));
		
		//优惠金额=预估费用-实际付款金额
		double couponPrice = Double.parseDouble(orderPrice) - Double.parseDouble(actualPrice);
		// Both price extras must be numeric strings. Rounding to cents hides binary error: 10.3 -
		// 10.1 gives 0.2000000000000011, which becomes 20.00000000000011, then 20, then 0.2.
		couponPrice = (double) Math.round(couponPrice * 100) / 100;
		mOrderCouponPrice.setText( couponPrice+ "" );
		
		// The pay state is always shown as paid; no extra controls it.
		mOrderPayState.setText(getString(R.string.has_pay));
		
		/**
		 * 返回上层目录
		 */
		mBackTitleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  finish();
				
			}
		});
		
	}

}
