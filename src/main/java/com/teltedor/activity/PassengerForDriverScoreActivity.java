/*
 * Shows a finished order's driver and fare, and lets the passenger rate the driver, open the fare
 * details or the order, call the driver or message the driver. onCreate only injects the views and
 * requests the order with the int "orderId" extra. initView runs only after that request succeeds,
 * because every setup step reads mOrderBook. Click listeners are attached only in initView, so
 * onClick can run only once the order is loaded. The rating listener stores whole stars in
 * ratingResult, and sendScoreToServer posts that value with orderId.
 */
package com.teltedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teltedor.entity.BaseContentInfo;
import com.teltedor.entity.OrderBook;
import com.teltedor.entity.OrderBookContent;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.HttpsClient;
import com.teltedor.util.ObjectResponseHandler;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;

import java.util.HashMap;
import java.util.Map;

@Contextview(R.layout.passenger_give_driver_score_activity)
public class PassengerForDriverScoreActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.passenger_book_info_driver_icon)
	private CircleImageView mDriverPhoto;
	@ViewInject(id = R.id.passenger_book_info_driver_Evaluation)
	private RatingBar mDriverScore;
	@ViewInject(id = R.id.passenger_book_info_driver_name)
	private TextView mDriverName;
	@ViewInject(id = R.id.passenger_book_info_driver_car_number)
	private TextView mDriverCarNumber;
	@ViewInject(id = R.id.passenger_book_info_driver_car_type)
	private TextView mDriverCarType;
	@ViewInject(id = R.id.passenger_book_info_call_driver)
	private ImageView mPassengerCallDriver;
	@ViewInject(id = R.id.passenger_book_info_message_driver)
	private ImageView mPassengerMsgDriver;
	@ViewInject(id = R.id.passenger_give_driver_score_star)
	private RatingBar mPassengerToDriverScore;
	@ViewInject(id = R.id.passenger_give_driver_score_actual_money)
	private TextView mPassengerCost;
	@ViewInject(id = R.id.passenger_giver_driver_score_money_detail)
	private TextView mPassengerOrderDetail;
	@ViewInject(id = R.id.passenger_giver_driver_score_again)
	private TextView mPassengerContact;
	@ViewInject(id = R.id.passenger_submit_btn)
	private Button mSubmitBtn;

	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;

	/**
	 * Set in getOrderInfo from the intent, and reused when the rating is submitted.
	 */
	private int orderId;
	/**
	 * Null until the order request succeeds, and then filled from the response's data.
	 */
	private OrderBook mOrderBook;
	/** 乘客对司机的评价结果 */
	private int ratingResult = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		getOrderInfo();
	}

	/**
	 * Requires mOrderBook to hold a driver whose car has a car type, because each one is
	 * dereferenced without a check.
	 */
	private void initView() {

		addTitle.setVisibility(View.VISIBLE);
		addTitle.setText(getString(R.string.back_title_book_detail));
		// 显示订单中的司机信息
		mDriverPhoto.displayWithUrl(
				util.getPhotoURL(mOrderBook.getDriverId()), true, true);
		User driver = mOrderBook.getDriver();
		mDriverName.setText(driver.getUsername());

		mDriverScore.setRating(driver.getStarAsDriver());
		mDriverCarType
				.setText(driver.getCar().getCarType().getCarTypeName() + "");
		mDriverCarNumber.setText(driver.getCar().getLicence());
		mPassengerCost
				.setText(mOrderBook.getActualPrice() + "");
		// Submitting stays disabled until the passenger changes the rating, so the default of 5 is
		// never sent without a touch.
		mSubmitBtn.setEnabled(false);

		mBackTitleLayout.setOnClickListener(this);

		// 点击查看订单详情
		mPassengerOrderDetail.setOnClickListener(this);
		mPassengerContact.setOnClickListener(this);
		// 打电话给司机
		mPassengerCallDriver.setOnClickListener(this);
		// 私信司机
		mPassengerMsgDriver.setOnClickListener(this);

		mSubmitBtn.setOnClickListener(this);
		// 乘客已评价则只显示评分，否则允许评分
		if(mOrderBook.isPsgCommentedDrv()){
			// For an order that has already been rated, the bar shows the driver's overall star
			// value. It is made an indicator so it cannot be changed, and submitting stays
			// disabled.
			mPassengerToDriverScore.setRating(driver.getStarAsDriver());
			mPassengerToDriverScore.setIsIndicator(true);
			mSubmitBtn.setEnabled(false);
			mSubmitBtn.setText("您已评价");
		}else{
			mPassengerToDriverScore
			.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar,
						float rating, boolean fromUser) {
					// The rating is rounded up to a whole star, so 3.5 becomes 4 and 0 stays 0.
					// Setting the bar to that whole value fires this listener again, but ceil of a
					// whole number is unchanged, so the value settles.
					ratingResult = (int) Math.ceil(rating);
					mPassengerToDriverScore.setRating(ratingResult);
					mSubmitBtn.setEnabled(true);
				}
			});
		}
		

	}

	@Override
	public void onClick(View v) {
		if (v == mBackTitleLayout) {
			// 返回键
			finish();
		} else if (v == mPassengerOrderDetail) {
			// 订单详情
			Bundle bun = new Bundle();
			// Copies the order's times, places, distance, prices and state into a bundle for the
			// fare detail screen. The order price is turned into a String here.
			bun.putLong("departureTime",
					mOrderBook.getDepartureTime());
			bun.putString("startAddr", mOrderBook.getStartName());
			bun.putString("endAddr", mOrderBook.getEndName());
			bun.putDouble("distance", mOrderBook.getJourney());
			bun.putString("orderPrice", mOrderBook.getOrderPrice()+"");
			bun.putString("actualPrice", mOrderBook.getActualPrice());
			bun.putString("state", mOrderBook.getState());
			util.go2ActivityWithBundle(this, MoneyDetailActivity.class, bun);

		} else if (v == mPassengerContact) {
			// 进入订单详情，传入订单
			startActivity(new Intent(this, PublishOrderInfoActivity.class)
					.putExtra("orderBook", mOrderBook));
		} else if (v == mSubmitBtn) {
			// 发送评分给服务器并获取返回
			sendScoreToServer();
		} else if (v == mPassengerCallDriver) {
			// 呼叫司机
			if(mOrderBook != null){
				// The dial is skipped when the driver has no phone number.
				if(mOrderBook.getDriver().getTel() != null)
					util.call(this, mOrderBook.getDriver().getTel());
			}
			
		} else if (v == mPassengerMsgDriver) {
			// 私信给司机
			sendPrivateMsgToDriver();
		}
	}

	/**
	 * 私信给司机
	 */
	private void sendPrivateMsgToDriver() {
		Map<String, String> params = new HashMap<String, String>();
		// Sends a fixed greeting as a TEXT message to the order's driver. Only when the send
		// succeeds does the chat screen open with that driver's id and name.
		params.put("toUserId", String.valueOf(mOrderBook.getDriverId()));
		params.put("msgType", "TEXT");
		String content = "你好，可以和你一起拼车吗？";
		params.put("content", content);
		HttpsClient.getClient().postJson("/logged/privateMsg/send.do",
				params, new ObjectResponseHandler<BaseContentInfo>(this,
						BaseContentInfo.class) {
					@Override
					public void onStart() {
						super.onStart();
						showProgress("发送中，请稍候...");
					}

					@Override
					public void onError(BaseContentInfo error) {
						Util.showToast(PassengerForDriverScoreActivity.this,
								error.getErrorMsg());
					}

					@Override
					public void onFailure(String msg) {
						Util.showToast(
								PassengerForDriverScoreActivity.this, msg);
					}

					@Override
					public void onSuccess(BaseContentInfo success) {
						util.go2Chat(PassengerForDriverScoreActivity.this,
								mOrderBook.getDriverId(), -1,
								mOrderBook.getDriver().getUsername(),
								-1, true);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dissmissProgress();
					}
				});
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * 根据订单Id从服务器获取订单数据
	 */
	private void getOrderInfo() {
		// Unlike the waiting screen, this reads the order id as an int extra. It is sent in the
		// query string with no body params.
		orderId = getIntent().getExtras().getInt("orderId");
		HttpsClient
				.getClient()
				.postJson(
						"/logged/order/getOrderByOrderId.do?orderId=" + orderId,
						null,
						new ObjectResponseHandler<OrderBookContent>(this,
								OrderBookContent.class) {

							@Override
							public void onSuccess(OrderBookContent t) {
								mOrderBook = t.getData();
								// The views are set up here, once the order has arrived, so they
								// never read an empty mOrderBook.
								initView();
							}

							@Override
							public void onError(BaseContentInfo error) {
								Util.showToast(
										PassengerForDriverScoreActivity.this,
										error.getErrorMsg());
							}

							@Override
							public void onFailure(String msg) {
								Util.showToast(
										PassengerForDriverScoreActivity.this, msg);
							}

							@Override
							public void onStart() {
								super.onStart();
								showProgress(getString(R.string.order_detail_loading));
							}

							@Override
							public void onFinish() {
								super.onFinish();
								dissmissProgress();
							}
						});
	}

	/**
	 * 提交评价给服务器
	 */
	private void sendScoreToServer() {
		// Without a network, only a toast is shown and no request is built.
		if (util.isNetworkAvailable(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("orderId", String.valueOf(orderId));
			// A value of 0 is possible only when the bar was moved to zero stars, since ceil keeps
			// 0. Such a rating is refused with a toast before any request is made.
			if (ratingResult == 0) {
				Util.showLongToast(this,
						"您需要先为司机评分后才能提交，谢谢。");
				return;
			} else {
				params.put("commentStar", String.valueOf(ratingResult));
			}
			HttpsClient.getClient().postJson(
					"/logged/comment/submitCommentFromOrder.do", params,
					new ObjectResponseHandler<BaseContentInfo>(this,
							BaseContentInfo.class) {
						@Override
						public void onStart() {
							super.onStart();
							showProgress("提交中...");
						}

						@Override
						public void onError(BaseContentInfo error) {
							Util.showToast(
									PassengerForDriverScoreActivity.this,
									error.getErrorMsg());
						}

						@Override
						public void onFailure(String msg) {
							Util.showToast(
									PassengerForDriverScoreActivity.this, msg);
						}

						@Override
						public void onSuccess(BaseContentInfo success) {
							// On success this opens CarSharingActivity without finishing this
							// screen.
							util.go2Activity(
									PassengerForDriverScoreActivity.this,
									CarSharingActivity.class);
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// The progress dialog from onStart is closed whether the submit
							// succeeded or failed.
							dissmissProgress();
						}
					});
		} else {
			Util.showToast(this, getString(R.string.network_unavaiable));
		}
	}

}
