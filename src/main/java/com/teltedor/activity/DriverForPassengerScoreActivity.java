/*
 * Lets a driver rate the passenger of one order. onCreate reads "orderId" from the extras and
 * fetches the order from the server. The views are filled only in the success callback, so mOrder
 * is set before initView runs. If the driver has already commented, the passenger's stored star
 * rating is shown read-only and submission is disabled. Otherwise the chosen rating is rounded up
 * to whole stars and posted with the order id, and a successful submit opens CarSharingActivity.
 */
package com.teltedor.activity;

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
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;

import java.util.HashMap;
import java.util.Map;

@Contextview(R.layout.driver_give_passenger_score_activity)
public class DriverForPassengerScoreActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.common_back_title)
	private TextView addTitle;
	
	@ViewInject(id = R.id.common_back_iv)
	private ImageView addBack;
	
	/** 标题点击区域 */
	@ViewInject(id = R.id.common_title_back_layout)
	private LinearLayout mBackTitleLayout;
	
	/** 乘客头像 */
	@ViewInject(id = R.id.driver_give_passenger_score_passenger_icon)
	private CircleImageView mPassengerIcon;
	
	/** 乘客名字 */
	@ViewInject(id = R.id.driver_give_passenger_score_passenger_name)
	private TextView mPassengerName;
	
	/** 乘客备注 */
	@ViewInject(id = R.id.driver_give_passenger_score_passenger_note)
	private TextView mPassengerNote;
	
	/** 行程路程 */		
	@ViewInject(id = R.id.driver_give_passenger_score_distance)
	private TextView mOrderDistance;
	
	/** 乘客订单价格 */
	@ViewInject(id = R.id.driver_give_passenger_score_money)
	private TextView mOrderActualPrice;
	
	/** 行程出发时间（天） */
	@ViewInject(id = R.id.driver_give_passenger_score_tv_start_day)
	private TextView mPassengerDepartureDay;
	
	/** 行程出发时间（具体时间） */
	@ViewInject(id = R.id.driver_give_passenger_score_tv_start_time)
	private TextView mPassengerDepartureTime;
	
	/** 行程起始地点 */
	@ViewInject(id = R.id.home_search_work_start)
	private TextView mPassengerStartAdd;
	
	/** 行程终点 */
	@ViewInject(id = R.id.home_search_work_end)
	private TextView mPassengerEndAdd;
	
	/**司机给乘客评价等级**/
	@ViewInject(id = R.id.driver_give_passenger_score_passenger_score)
	private RatingBar mDriverToPassengerScore;
	
	/**提交评分**/
	@ViewInject(id = R.id.driver_submit_score)
	private Button mSubmitBtn;
	
	/**
	 * Stays null until loadOrder succeeds, and initView reads it without checking.
	 */
	private OrderBook mOrder;
	
	/**
	 * Taken from the intent in loadOrder, and sent again as the order id in sendScoreToServer.
	 */
	private int orderId;
	
	/**评分**/
	private int ratingResult = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		
		loadOrder();
	}
	
	private void initView(){
		addTitle.setText(getString(R.string.back_title_book_detail));
        addTitle.setVisibility(View.VISIBLE);

		mPassengerIcon.displayWithUrl(util.getPhotoURL(mOrder.getPassengerId()), true, true);
		
		User passenger = mOrder.getPassenger();
		mPassengerName.setText(passenger.getUsername());
		mOrderActualPrice.setText(mOrder.getOrderPrice() + "");
		//保留一位小数
		double distance = Math.round(mOrder.getJourney()*10.0)/10.0;
		mOrderDistance.setText("本条线路共计" + distance + "km");
		
		long dateTime = mOrder.getDepartureTime();
		// The formatted string is split at spaces. Index 0 is shown as the day and index 1 as the
		// time, so the string must contain at least one space.
		String[] dateTimeStr = TimeUtils.numDateTime2Str(dateTime).split(" ");
		
		mPassengerDepartureDay.setText(dateTimeStr[0]);
		mPassengerDepartureTime.setText(dateTimeStr[1]);
		mPassengerStartAdd.setText(mOrder.getStartName());
		mPassengerEndAdd.setText(mOrder.getEndName());
		mPassengerNote.setText(mOrder.getNote());

        mBackTitleLayout.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);

		// An order that has already been rated shows the passenger's overall star rating as a
		// passenger. setIsIndicator makes the bar read-only, and the submit button is disabled.
		if(mOrder.isDrvCommentedPsg()){
			mDriverToPassengerScore.setRating(passenger.getStarAsPassenger());
			mDriverToPassengerScore.setIsIndicator(true);
			mSubmitBtn.setEnabled(false);
			mSubmitBtn.setText("您已评价");
		}
		else{
			mDriverToPassengerScore.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// Partial stars round up, so 3.5 becomes 4, and the bar is set back to the
					// whole value. Setting it again produces the same whole number, so the rating
					// stays stable. Clearing the bar leaves 0, which sendScoreToServer rejects.
					ratingResult = (int) Math.ceil(rating);
					mDriverToPassengerScore.setRating(ratingResult);
				}
			});
		}
	}
	
	/**加载订单信息**/
	private void loadOrder(){
		Bundle mBundle = getIntent().getExtras();
		// getInt returns 0 when the "orderId" key is missing.
		orderId = mBundle.getInt("orderId");
		// The order id travels in the query string and the request body is null. The progress
		// dialog opened in onStart is closed in onFinish.
		HttpsClient.getClient().postJson("/logged/order/getOrderByOrderId.do?orderId=" + orderId, null, new ObjectResponseHandler<OrderBookContent>(this, OrderBookContent.class) {
			@Override
			public void onSuccess(OrderBookContent t) {
				mOrder = t.getData();
				initView();
			}
			
			@Override
			public void onError(BaseContentInfo error) {
				Util.showToast(DriverForPassengerScoreActivity.this, error.getErrorMsg());
			}

			@Override
			public void onFailure(String msg) {
				Util.showToast(DriverForPassengerScoreActivity.this, msg);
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
	
	@Override
	public void onClick(View v) {
		// Tapping the title area closes the screen without submitting anything.
		if(v == mBackTitleLayout){
			finish();
		}
		else if(v == mSubmitBtn){
			sendScoreToServer();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	private void sendScoreToServer(){
		// Nothing is sent while offline; only a toast is shown.
		if(util.isNetworkAvailable(this)){
			Map<String, String> params = new HashMap<String, String>();
			params.put("orderId", String.valueOf(orderId));
			// A rating of 0 only happens when the user has cleared the bar, and it stops the
			// submission before any request is made.
			if(ratingResult == 0){
                Util.showLongToast(this, "您需要先为乘客评分后才能提交，谢谢。");
				return;
			}
			else{
				params.put("commentStar", String.valueOf(ratingResult));
			}
			
			// Both values are read back from the map into the query string, and the body is null,
			// just as in loadOrder.
			HttpsClient.getClient().postJson("/logged/comment/submitCommentFromOrder.do?orderId=" + params.get("orderId")
					+ "&commentStar=" + params.get("commentStar"), null,
					new ObjectResponseHandler<BaseContentInfo>(this, BaseContentInfo.class) {
				@Override
				public void onSuccess(BaseContentInfo t) {
					util.go2Activity(DriverForPassengerScoreActivity.this, CarSharingActivity.class);
				}

				@Override
				public void onError(BaseContentInfo error) {
					Util.showToast(DriverForPassengerScoreActivity.this, error.getErrorMsg());
				}

				@Override
				public void onFailure(String msg) {
					Util.showToast(DriverForPassengerScoreActivity.this, msg);
				}

				@Override
				public void onStart() {
					super.onStart();
					showProgress("提交中...");
				}

				@Override
				public void onFinish() {
					super.onFinish();
					dissmissProgress();
				}
			});
		}
		else{
			Util.showToast(this, getString(R.string.network_unavaiable));
		}
	}
}
