/*
 * Shows a passenger's booking to the driver. onCreate injects the annotated views, then initData
 * reads the order and a "type" extra from the launching intent, and initView fills in the photo,
 * name, rating, route, departure time, note, distance and price. Views are filled and click
 * listeners attached only when the "order" extra is an OrderBook; otherwise the screen stays
 * unfilled and taps do nothing. The call button dials the passenger, or opens login when no user
 * is logged in, and marks hasCalledPassenger. The message button posts a greeting, and on success
 * the chat opens only if no call was placed from this screen.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.OrderBook;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 乘客信息详情界面
 */
@Contextview(R.layout.passenger_book_order_info_detail_activity)
public class PassengerInfoDetailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Null when the "order" extra is missing or is not an OrderBook; initView runs only when it is
	 * set.
	 */
	private OrderBook order;// 接收订单Serializable类型数据
	private User passenger;

	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	@ViewInject(id = R.id.common_back_iv)
	private ImageView mBack;
	@ViewInject(id = R.id.common_back_title)
	private TextView mBackTile;

	@ViewInject(id = R.id.passenger_book_order_info_detail_passenger_icon)
	private CircleImageView mPassengerPhoto;
	@ViewInject(id = R.id.passenger_book_order_info_detail_passenger_name)
	private TextView mPassengerName;
	@ViewInject(id = R.id.passenger_book_order_info_detail_passenger_Evaluation)
	private RatingBar mPassengerScore;
	// 乘客留言
	@ViewInject(id = R.id.passenger_book_order_info_detail_driver_message_et)
	private TextView mPassengerNote;

	@ViewInject(id = R.id.passenger_book_order_info_detail_tv_start_day)
	private TextView mPassengerDepartureDay;
	@ViewInject(id = R.id.passenger_book_order_info_detail_tv_start_time)
	private TextView mPassengerDepartureTime;
	@ViewInject(id = R.id.home_search_work_start)
	private TextView mPassengerStartAddress;
	@ViewInject(id = R.id.home_search_work_end)
	private TextView mPassengerEndAddress;
	// 乘坐此订单产生的钱数
	@ViewInject(id = R.id.passenger_book_order_info_detail_money_region)
	private TextView mPassengerCost;
	// 此条线路的km数
	@ViewInject(id = R.id.passenger_book_order_info_detail_distance)
	private TextView mOrderDistance;

	@ViewInject(id = R.id.passenger_book_order_info_detail_passenger_call_layout)
	private LinearLayout mDriverCallPassengerLayout;
	@ViewInject(id = R.id.passenger_book_order_info_detail_passenger_call)
	private ImageView mDriverCallPassenger;

	@ViewInject(id = R.id.passenger_book_order_info_detail_passenger_message_layout)
	private LinearLayout mDriverMsgPassengerLayout;
	@ViewInject(id = R.id.passenger_book_order_info_detail_passenger_message)
	private ImageView mDriverMsgPassenger;

	/**
	 * Picks how the departure time is shown: "ORDER" or "COMMONLINE"; any other value leaves both
	 * time views as the layout set them.
	 */
	private String type;// 接收类型数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initData, since initView writes into the injected view fields.
		ViewInjectUtil.inject(this);
		initData();
	}

	private void initData() {
		Serializable serializable = getIntent().getSerializableExtra("order");
		// instanceof is false for null too, so a missing extra becomes null instead of failing a
		// cast.
		order = serializable instanceof OrderBook ? (OrderBook) serializable
				: null;
		type = this.getIntent().getExtras().getString("type");

		if (order != null) {
			passenger = order.getPassenger();
			initView();
		}
	}

	private void initView() {
		mBackTile.setVisibility(View.VISIBLE);
		mBackTile.setText(getString(R.string.back_title_book_detail));

		// 填充布局
		mPassengerPhoto.displayWithUrl(
				Util.getInstance().getPhotoURL(order.getPassengerId()), true,
				true);
		mPassengerName.setText(passenger.getUsername());
		mPassengerScore.setRating(passenger.getStarAsPassenger());

		mPassengerStartAddress.setText(order.getStartName());
		mPassengerEndAddress.setText(order.getEndName());

		// 判断类型，进行赋值
		if (type.equals("ORDER")) {
			// departureTime is read as a 12-digit number whose digits follow yyyyMMddHHmm; the
			// parsed Date is then split into a day text (yyyy.MM.dd) and a time text (HH:mm).
			Date time = TimeUtils.parse(String.valueOf(order.getDepartureTime()), "yyyyMMddHHmm");
			mPassengerDepartureDay.setText(TimeUtils.format(time
					.getTime(), "yyyy.MM.dd"));
			mPassengerDepartureTime.setText(TimeUtils.format(time
					.getTime(), "HH:mm"));
		} else if (type.equals("COMMONLINE")) {
			// Only the time view is set here; the day view keeps its layout text.
			String time = TimeUtils.numTime2Str(order
					.getDepartureTime());
			mPassengerDepartureTime.setText(time);
		}

		// 当前登录用户
		User user = util.getUser(this);

		// 求km数
		double journey = Math.round(order.getJourney() * 10.0) / 10.0;// 取小数点后一位
		// 求车辆类型价格
		long unitPrice = 150;// 默认单价
		// The unit price comes from the logged-in user's car type, not from the order; 150 stays
		// when there is no user, car or car type. Distance is first rounded to one decimal: 12.34
		// km gives round(123.4) = 123, then 12.3.
		if (user != null && user.getCar() != null
				&& user.getCar().getCarType() != null)
			unitPrice = user.getCar().getCarType().getUnitPrice();
		// 计算总价格
		long orderPrice = Util.calculateOrderPrice(journey, unitPrice);
		// The price is a whole number in hundredths, so 1850 is shown as "18.5".
		mPassengerCost.setText(orderPrice / 100F + "");
		mOrderDistance.setText("本条线路共计" + journey + "km");

		// 备注信息
		if (!TextUtils.isEmpty(order.getNote())) {
			mPassengerNote.setText(order.getNote());
		} else {
			mPassengerNote.setText(getString(R.string.order_detail_no_note));
		}

		// 设置点击监听器
		mBackTitleLayout.setOnClickListener(this);
		mDriverCallPassengerLayout.setOnClickListener(this);
		mDriverMsgPassengerLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// One listener serves three views, so the clicked view is matched by identity against the
		// injected layouts.
		if (v == mBackTitleLayout) {
			finish();
		} else if (v == mDriverCallPassengerLayout) {
			// 拨打乘客电话
			if (util.isUserLoging(this)) {
				// Without a phone number the tap does nothing and hasCalledPassenger stays false.
				if (order != null && order.getPassenger() != null
						&& order.getPassenger().getTel() != null) {
					hasCalledPassenger = true;
					util.call(this, order.getPassenger().getTel());
				}
			} else {
				util.go2Activity(this, LoginActivity.class);
			}

		} else if (v == mDriverMsgPassengerLayout) {
			sendPrivateMessage();
		}
	}

	/**
	 * Once a call is placed, later successful messages no longer open the chat screen.
	 */
	private boolean hasCalledPassenger = false;

	// 请求服务器发送消息
	private void sendPrivateMessage() {
		// The passenger's id is the message recipient; the text comes from getContent.
		final String toid = String.valueOf(order.getPassengerId());

		Map<String, String> params = new HashMap<String, String>();
		params.put("toUserId", toid);
		params.put("msgType", "TEXT");
		params.put("content", getContent());

		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {
		};
		RequestCallback4Dialog<String> callback = new RequestCallback4Dialog<String>(
				this, token, "加载中，请稍候...") {
			@Override
			public void onSuccess(String text, JsonResult<String> data) {
				// Nothing happens on a failed result beyond what the dialog callback itself does.
				if (data != null && data.isSuccess()) {
					// 未拨打过电话时进入聊天界面
					if (!hasCalledPassenger) {
						util.go2Chat(PassengerInfoDetailActivity.this,
								order.getPassengerId(), -1, order.getPassenger()
										.getUsername(), -1, true);
					}
				}
			}
		};
		new PcbRequest<String>("http://203.0.113.10:8080/logged/privateMsg/send.do", params, callback);

	}

	private String getContent() {
		// Two versions of the same greeting naming the order's start and end, differing only in
		// the closing phrase.
		String[] contentString = new String[2];
		if (contentString != null) {
			contentString[0] = "hi，我从" + order.getStartName() + "（起点）出发，到"
					+ order.getEndName() + "（终点），感兴趣的可以联系我。";
			contentString[1] = "hi，我从" + order.getStartName() + "（起点）出发，到"
					+ order.getEndName() + "（终点），有需要的可以立即联系我。";
		}
		// Math.random() lies in [0,1), so doubling and truncating gives index 0 or 1, each about
		// equally likely.
		return contentString[(int) (Math.random() * 2.0)];
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
