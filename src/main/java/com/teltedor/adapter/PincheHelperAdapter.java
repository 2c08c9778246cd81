/*
 * Lists assistant messages, one row per message with its time, its text and an optional action
 * label under the text. getView reuses a holder kept in the row tag and hands every row to
 * setTextLeftValue. That method picks the text background and the action label's look and wording
 * from the message type. Which order types get a label depends on whether the signed-in user's
 * identity is DRIVER, compared without case. A second group of types, such as notices, coupons,
 * coins, recharges and activities, is handled the same way for every identity, and all styling
 * goes through setContentAndBtnShow.
 */
package com.teltedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltedor.activity.R;
import com.teltedor.entity.PincheHelperMsg;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;

import java.util.List;

public class PincheHelperAdapter extends BaseAdapter {

	/**
	 * Kept by reference from the constructor and must be non-null, since getCount and getView call
	 * it without a check; changes the caller makes show after a notify.
	 */
	private List<PincheHelperMsg> msgs;
	private Context mContext;

	public PincheHelperAdapter(List<PincheHelperMsg> msgs, Context mContext) {
		this.msgs = msgs;
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The message is read before the row is prepared, so the new-row and recycled-row paths
		// both bind the same item.
		PincheHelperMsg messageMsg = msgs.get(position);
		HolderTextLeft mHolderLeft = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.pinche_helper_item, parent, false);
			mHolderLeft = new HolderTextLeft();
			mHolderLeft.mTime = (TextView) convertView.findViewById(R.id.pinche_helper_item_time);
			mHolderLeft.mContent = (TextView) convertView.findViewById(R.id.pinche_helper_context);
			mHolderLeft.mDescribe = (TextView) convertView.findViewById(R.id.pinche_helper_describe);
			// The values are bound on every call, for new and recycled rows alike; the button is
			// hidden and the plain background set first, and only the types the branches name
			// change them.
			setTextLeftValue(messageMsg, mHolderLeft);

			convertView.setTag(mHolderLeft);
		} else {
			mHolderLeft = (HolderTextLeft) convertView.getTag();
			setTextLeftValue(messageMsg, mHolderLeft);
		}
		return convertView;
	}

	// --------------------------------------文字message---------------------------------------
	private void setTextLeftValue(PincheHelperMsg message, HolderTextLeft mHolderLeft) {
		// Any identity string other than DRIVER takes the passenger branch below.
		String identity = Util.getInstance().getUserIdentify(mContext);
		mHolderLeft.mTime.setText(TimeUtils.format(message.getCreateTime()));
		mHolderLeft.mContent.setText(message.getContent());
		mHolderLeft.mDescribe.setVisibility(View.GONE);
		mHolderLeft.mContent.setBackgroundResource(R.drawable.pinche_helper_text_content_other);
		// Driver rows give new orders and temporary-line matches the grab-order style, completed
		// orders the review style and cancelled ones the book-again style. Paid, verification and
		// reminder messages get a view-order label.
		if (identity.equalsIgnoreCase("DRIVER")) {
			if (message.getType().equals("ORDER_NEW")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_qd,
						R.drawable.pinche_helper_btn_qd_text, "立即抢单", View.VISIBLE);
			}else if (message.getType().equals("ORDER_PAID")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
						R.drawable.pinche_helper_btn_other_text, "查看订单", View.VISIBLE);
			}else if (message.getType().equals("ORDER_COMPLETE")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_judge,
						R.drawable.pinche_helper_btn_judge_text, "立即评价", View.VISIBLE);
			}else if (message.getType().equals("ORDER_CANCEL")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_again,
						R.drawable.pinche_helper_btn_again_text, "再次预约", View.VISIBLE);
			}else if (message.getType().equals("CAR_VERIFICATION")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
						R.drawable.pinche_helper_btn_other_text, "查看订单", View.VISIBLE);
			}else if (message.getType().equals("ORDER_REMIND")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
						R.drawable.pinche_helper_btn_other_text, "查看订单", View.VISIBLE);
			}else if (message.getType().equals("ORDER_MATCH_TEMP_LINE")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_qd,
						R.drawable.pinche_helper_btn_qd_text, "立即抢单", View.VISIBLE);
			}
		} else {
			// Passenger rows offer a pay label for orders awaiting payment and share the complete,
			// cancel and remind styles with drivers; new-order and paid messages keep the plain
			// defaults here.
			if(message.getType().equals("ORDER_WAIT_PAYMENT")){
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content,
						R.drawable.pinche_helper_btn_text, "立即支付", View.VISIBLE);
			}else if (message.getType().equals("ORDER_COMPLETE")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_judge,
						R.drawable.pinche_helper_btn_judge_text, "立即评价", View.VISIBLE);
			}else if (message.getType().equals("ORDER_CANCEL")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_again,
						R.drawable.pinche_helper_btn_again_text, "再次预约", View.VISIBLE);
			}else if (message.getType().equals("ORDER_REMIND")) {
				setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
						R.drawable.pinche_helper_btn_other_text, "查看订单", View.VISIBLE);
			}
		}
		
		// None of the type names checked here appear in the chains above, so each message is
		// styled by at most one call. NOTICE matches only to hide the label, and the coupon, coin,
		// recharge and activity types each get a view label.
		if (message.getType().equals("NOTICE")) {
			setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
					R.drawable.pinche_helper_btn_other_text, null, View.GONE);
		}else if (message.getType().equals("COUPON_REMIND") ||
				message.getType().equals("REG_GIFT_COUPON")) {
			setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
					R.drawable.pinche_helper_btn_other_text, "查看我的优惠券", View.VISIBLE);
		}else if (message.getType().equals("REG_GIFT_COIN")) {
			setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
					R.drawable.pinche_helper_btn_other_text, "查看我的拼车币", View.VISIBLE);
		}else if (message.getType().equals("RECHARGE_GOLD")) {
			setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
					R.drawable.pinche_helper_btn_other_text, "查看我的余额", View.VISIBLE);
		}else if (message.getType().equals("ACTIVITY")) {
			setContentAndBtnShow(mHolderLeft, R.drawable.pinche_helper_text_content_other,
					R.drawable.pinche_helper_btn_other_text, "查看精彩活动", View.VISIBLE);
		}
	}
	
	/**
	 * Applies one style in four steps: text background, label visibility, label background and
	 * label text; a null text with GONE leaves the label empty and hidden.
	 */
	private void setContentAndBtnShow(HolderTextLeft mHolderLeft,int contentId,int btnId,CharSequence text,int visible) {
		mHolderLeft.mContent.setBackgroundResource(contentId);
		mHolderLeft.mDescribe.setVisibility(visible);
		mHolderLeft.mDescribe.setBackgroundResource(btnId);
		mHolderLeft.mDescribe.setText(text);
	}

	/**
	 * Static, so it holds no reference to the adapter.
	 */
	private static class HolderTextLeft {
		/**
		 * mContent shows the message text and carries the styled background; mDescribe is the
		 * action label styled by setContentAndBtnShow.
		 */
		private TextView mTime, mContent;
		private TextView mDescribe;
	}


}
