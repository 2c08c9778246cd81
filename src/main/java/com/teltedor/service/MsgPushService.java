/*
 * Receives push messages through the Umeng intent service base class, parses the "body" extra into
 * a UMessage, and routes each one by the "type" field of its nested "extra" JSON. Most types
 * become a system notification whose tap opens a matching screen. Chat and order types go through
 * helper methods that also send local broadcasts to in-app receivers, and they pick between a
 * notification and a broadcast by whether the app's task is on top. onMessage stores the context
 * and lazily creates the NotificationManager, and the helpers read those fields, so they must run
 * after onMessage has set them. Every notification uses id 1, so each new one replaces the last.
 */
package com.teltedor.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.baidu.navisdk.R;
import com.google.gson.reflect.TypeToken;
import com.teltedor.activity.CarServiceActivity;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.ChatActivity;
import com.teltedor.activity.DriverForPassengerScoreActivity;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.MyBalanceActivity;
import com.teltedor.activity.MyCouponActivity;
import com.teltedor.activity.MyLoveCarActivity;
import com.teltedor.activity.ExchangeCouponsActivity;
import com.teltedor.activity.PassengerForDriverScoreActivity;
import com.teltedor.activity.PassengerOrderDetailActivity;
import com.teltedor.activity.PincheHelperActivity;
import com.teltedor.entity.PushMessage;
import com.teltedor.util.TimeUtils;
import com.teltedor.util.Util;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MsgPushService extends UmengBaseIntentService {
	/**
	 * Created on the first message and reused afterwards; showNotification dereferences it, so it
	 * must be set before any notification is built.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * Overwritten on every onMessage call; all intents, broadcasts and the background check below
	 * are built from it.
	 */
	private Context mContext;
	private Util util = Util.getInstance();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mContext = context;
		try {
			// A missing "body" extra gives null here, so isEmpty throws and the catch at the end
			// of this method handles it; nothing is shown in that case.
			String message = intent.getStringExtra("body");
			if (!message.isEmpty()) {
				UMessage msg = new UMessage(new JSONObject(message));
				// The message is reported to the tracker as clicked as soon as it arrives, before
				// any notification is shown.
				UTrack.getInstance(context).trackMsgClick(msg);
				if (msg != null) {
					// msg.extra maps "extra" to a JSON string that is parsed a second time; if
					// "type" is absent, getString throws and the message is dropped into the catch
					// below.
					JSONObject extra = new JSONObject(msg.extra.get("extra"));
					String type = extra.getString("type");
					if ("REG_GIFT_COIN".equals(type)) {// 注册赠送
						showNotification(msg.title, msg.text, new Intent(
								mContext, ExchangeCouponsActivity.class));
					} else if ("REG_GIFT_COUPON".equals(type)) {// 线上优惠券
						showNotification(msg.title, msg.text, new Intent(
								mContext, MyCouponActivity.class));
					} else if ("CAR_VERIFICATION".equals(type)) {// 车辆审核
						showNotification(msg.title, msg.text, new Intent(
								mContext, MyLoveCarActivity.class));
					} else if ("ACTIVITY".equals(type)) {// 线上活动
						// The "expand" field carries the page address for this type and is passed
						// as "url", together with the fixed mode key CarServiceActivity reads.
						Intent it = new Intent(mContext,
								CarServiceActivity.class);
						it.putExtra("JCHD OR QCFW", "JCHD");
						it.putExtra("url", extra.getString("expand"));
						showNotification(msg.title, msg.text, it);
					} else if ("NOTICE".equals(type)) {// 发布公告
						showNotification(msg.title, msg.text, new Intent(
								mContext, PincheHelperActivity.class));
					} else if ("RECHARGE_GOLD".equals(type)) {// 充值
						showNotification(msg.title, msg.text, new Intent(
								mContext, MyBalanceActivity.class));
					} else if ("PRIVATE_MSG".equals(type)) {
						privateMsgOrGroupMsg(msg, extra);
					} else if ("GROUP_MSG".equals(type)) {
						privateMsgOrGroupMsg(msg, extra);
					} else if ("ORDER_NEW".equals(type)
							|| "ORDER_MATCH_TEMP_LINE".equals(type)) {
						// All ORDER_* types go to order(), which branches on the type again to
						// choose notification, broadcast or both.
						order(msg, extra, type);
					} else if ("ORDER_CANCEL".equals(type)) {
						order(msg, extra, type);
					} else if ("ORDER_WAIT_PAYMENT".equals(type)) {
						order(msg, extra, type);
					} else if ("ORDER_PAID".equals(type)) {
						order(msg, extra, type);
					} else if ("ORDER_COMPLETE".equals(type)) {
						order(msg, extra, type);
					} else if ("ORDER_REMIND".equals(type)) {
						order(msg, extra, type);
					} else if ("COUPON_REMIND".equals(type)) {
						showNotification(msg.title, msg.text, new Intent(
								mContext, MyCouponActivity.class));
					}else{
						// Any type not matched above, including a missing-but-present empty one,
						// falls back to a notification opening CarSharingActivity.
						showNotification(msg.title, msg.text, new Intent(
								mContext, CarSharingActivity.class));
					}
				}
			}
		} catch (Exception e) {
			// Parse errors and missing JSON keys from anywhere in the dispatch end here; the user
			// sees nothing for that message.
			Log.e("\u8981\u8bb0\u5f55\u6d88\u606f\u6253\u5f00\u7684\u6570\u636e", e.getMessage());
			e.printStackTrace();
		}
	}

	private void order(UMessage msg, JSONObject extra, String type) {
		Util.printLog("MsgpushService>>>>>>>>>>>>>>>>private void order(U");
		try {
			// Payment-waiting orders show an in-app broadcast when the app is on top, otherwise a
			// notification that opens the passenger order detail with the order id.
			if ("ORDER_WAIT_PAYMENT".equals(type)) {
				if (!isApplicationBroughtToBackground(mContext)) {//App在前台
					jumpWindowForResponse(extra);
				} else {//在通知栏显示通知
					Intent intent = new Intent(mContext,
							PassengerOrderDetailActivity.class);
					intent.putExtra("orderId", extra.getInt("orderId"));
					showNotification(msg.title, msg.text, intent);
				}
			} else if ("ORDER_NEW".equals(type)
					|| "ORDER_MATCH_TEMP_LINE".equals(type)) {// 新订单
				// New and line-matched orders always post a notification to the driver detail
				// screen and broadcast a nearby-list refresh; the detailed broadcast with type 1
				// follows only when the app is in the foreground.
				int orderId = extra.getInt("orderId");
				jumpToOrderDetail(true, orderId, msg);
				Util.printLog("MsgpushService>>>>>>>>>>>>>>>>xxxxxxx");
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("pcb.com.broadcast.push.notice.order.near.upload");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						intent);// 附近乘客
				Util.printLog("MsgpushService>>>>>>>>>>>>>>>>111111111111");
				if (!isApplicationBroughtToBackground(mContext)) {
					Util.printLog("MsgpushService>>>>>>>>>>>>>>>>22222222222");
					Bundle bun = new Bundle();
					bun.putInt("type", 1);
					bun.putInt("userId", extra.getInt("userId"));
					bun.putInt("orderId", extra.getInt("orderId"));
					bun.putString("username", extra.getString("username"));
					bun.putInt("userStar", extra.getInt("userStar"));
					bun.putString("startName", extra.getString("startName"));
					bun.putString("endName", extra.getString("endName"));
					bun.putString("gender", extra.getString("gender"));
					// The departure time arrives as a compact twelve-digit yyyyMMddHHmm string and
					// is rewritten into dotted date form with a space and colon before it goes
					// into the bundle.
					Date departure = TimeUtils.parse(
							extra.getString("departureTime"),
							"yyyyMMddHHmm");
					bun.putString("departureTime", TimeUtils.format(
							departure.getTime(), "yyyy.MM.dd HH:mm"));
					Intent in = new Intent();
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					in.setAction("pcb.com.broadcast.push.notice.order");
					in.putExtras(bun);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(
							in);
				}
			} else if ("ORDER_CANCEL".equals(type)) {
				Intent intent = new Intent(mContext,
						PincheHelperActivity.class);
				showNotification(msg.title, msg.text, intent);
			} else if ("ORDER_PAID".equals(type)) {
				// Paid, complete and remind orders read the order id from "expand" rather than
				// "orderId"; a missing or non-numeric value makes getInt throw, and the catch at
				// the end of this method swallows it.
				int orderId = extra.getInt("expand");
				jumpToOrderDetail(true, orderId, msg);
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("pcb.com.broadcast.push.notice.order.driver.upload");
				Bundle bun = new Bundle();
				bun.putInt("orderId", orderId);
				intent.putExtras(bun);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						intent);// 刷新行程
			} else if ("ORDER_COMPLETE".equals(type)) {
				int orderId = extra.getInt("expand");
				// Any identity other than "DRIVER" gets the passenger-for-driver score screen.
				if (util.getUserIdentify(mContext).equals("DRIVER")) {
					jumpToScoreActivity(true, orderId, msg);
				} else {
					jumpToScoreActivity(false, orderId, msg);
				}
			} else if ("ORDER_REMIND".equals(type)) {
				int orderId = extra.getInt("expand");
				 // Remind messages open the passenger order detail, unlike the new-order path,
				 // which opens the driver view.
				 jumpToOrderDetail(false, orderId, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 评分页面
	private void jumpToScoreActivity(boolean isDriver, int orderId, UMessage msg) {
		// The action string is set, but the explicit component decides which activity opens on
		// tap.
		Intent intent = null;
		if (isDriver) {
			intent = new Intent(mContext, DriverForPassengerScoreActivity.class);
		} else {
			intent = new Intent(mContext, PassengerForDriverScoreActivity.class);
		}
		intent.putExtra("orderId", orderId);
		intent.setAction("pcb.com.broadcast.push.notice.order");
		showNotification(msg.title, msg.text, intent);
	}

	// 弹出抢单窗口
	private void jumpWindowForResponse(JSONObject extra) throws JSONException {
		// Type 2 tells receivers of this shared action that the bundle holds driver and car
		// fields, as opposed to type 1 from the new-order path; any missing key throws before the
		// broadcast, so nothing is sent.
		Bundle bun = new Bundle();
		bun.putInt("type", 2);
		bun.putInt("userId", extra.getInt("userId"));
		bun.putInt("orderId", extra.getInt("orderId"));
		bun.putString("username", extra.getString("username"));
		bun.putInt("userStar", extra.getInt("userStar"));
		bun.putString("carTypeName", extra.getString("carTypeName"));
		bun.putString("licence", extra.getString("licence"));
		Intent in = new Intent();
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setAction("pcb.com.broadcast.push.notice.order");
		in.putExtras(bun);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(in);
	}

	// 跳转到详情页面
	private void jumpToOrderDetail(boolean isDriver, int orderId, UMessage msg) {
		// isDriver chooses DriverOrderDetail2Activity or PassengerOrderDetailActivity; both
		// receive the same "orderId" extra.
		Intent intent = null;
		if (isDriver) {
			intent = new Intent(mContext, DriverOrderDetail2Activity.class);
		} else {
			intent = new Intent(mContext, PassengerOrderDetailActivity.class);
		}
		intent.putExtra("orderId", orderId);
		intent.setAction("pcb.com.broadcast.push.notice.order");
		showNotification(msg.title, msg.text, intent);
	}

	// 单聊 or 群聊 通知
	private void showNotification4PrivateMsgOrGroupMsg(PushMessage pm)
			throws JSONException {
		String content = pm.getContent();
		// Address messages carry JSON in their content, and only its "name" is shown as the
		// notification text.
		if ("ADDR".equals(pm.getMsgType())) {
			JSONObject jsonObject = new JSONObject(content);
			content = jsonObject.getString("name");
		}
		Intent intent = new Intent(mContext, ChatActivity.class);
		Bundle bundle = new Bundle();
		// Private chats pass the sender and dialog id; every other type is treated as a group chat
		// keyed by driverId.
		if ("PRIVATE_MSG".equals(pm.getType())) {
			bundle.putInt("toUserId", pm.getSender());
			bundle.putInt("dialogId", pm.getDialogId());
			bundle.putBoolean("isprivate", true);
		} else {
			bundle.putInt("driverId", pm.getDriverId());
			bundle.putBoolean("isprivate", false);
		}
		intent.putExtras(bundle);
		showNotification(pm.getTitle(), content, intent);

	}

	private void privateMsgOrGroupMsg(UMessage msg, JSONObject extra) {
		try {
			// The same nested "extra" string is deserialized into a PushMessage, and its content
			// is then replaced by msg.custom.
			PushMessage pm = util.getObjFromJson(msg.extra.get("extra"),
					new TypeToken<PushMessage>() {
					});
			pm.setContent(msg.custom);
			// The notification is shown only when the app is in the background, while the
			// broadcast below is sent in both cases so an open chat screen can update.
			if (isApplicationBroughtToBackground(mContext)) {
				showNotification4PrivateMsgOrGroupMsg(pm);
			}
			Intent intent = new Intent(mContext, ChatActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("pcb.com.broadcast.recived");
			Bundle bun = new Bundle();
			bun.putSerializable("key_ps", pm);
			bun.putString("content", pm.getContent());
			bun.putString("custom", msg.custom);
			intent.putExtras(bun);
			LocalBroadcastManager.getInstance(mContext)
					.sendBroadcast(intent);// 发送广播
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String title, String content, Intent intent) {
		// setFlags replaces any flags the caller already set, so every notification intent ends up
		// with exactly NEW_TASK and CLEAR_TOP.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier pending intent that matches
		// by action, component and data, so the new extras such as orderId take effect instead of
		// stale ones.
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,// 点击返回
				PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext);
		mBuilder.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(pIntent)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setSmallIcon(
						R.drawable.nsdk_drawable_rg_ic_turn_right_back);
		// Because the id is fixed at 1, a second message replaces the first notification rather
		// than stacking beside it.
		mNotificationManager.notify(1, mBuilder.build());
	}

	/**
	 * 程序是否在后台运行
	 */
	public static boolean isApplicationBroughtToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first entry, the task currently in front, is inspected, even though up to 100
		// are requested.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			// Returns true when the front task's top activity belongs to another package; an empty
			// task list or this app on top returns false.
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

}
