/*
 * Covers messages, chat, groups, the carpool assistant and push notices from the user's side.
 * Small helpers read the last notification, fake the app going to the background, open a chat, and
 * pull a chat to refresh. Each test first creates its data through the other user's server calls,
 * then logs in and opens screens. The hub helper must run first wherever a test waits for notices:
 * it clears the promotion push that the hub triggers on start, so later waits see only new
 * notices.
 */
package com.teltedor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.teltedor.AppCase;
import com.teltedor.activity.CarServiceActivity;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.ChangeMessageGroupNameActivity;
import com.teltedor.activity.ChatActivity;
import com.teltedor.activity.ChatShowBaiduMapActivity;
import com.teltedor.activity.DriverOrderDetail2Activity;
import com.teltedor.activity.MessageGroupInfoActivity;
import com.teltedor.activity.MyCouponActivity;
import com.teltedor.activity.PassengerForDriverScoreActivity;
import com.teltedor.activity.PassengerOrderDetailActivity;
import com.teltedor.activity.PincheHelperActivity;
import com.teltedor.activity.R;
import com.teltedor.fragment.MessageFragment;
import com.teltedor.fragment.MyBookOrderRecordFragment;
import com.teltedor.util.Interfaces;
import com.teltedor.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages, chat, groups, the carpool assistant and push notices, run as a user would. The other
 * user's side (the driver's messages, a booking, its acceptance) goes through the server
 * replacement's HTTP API as that user's app would send it; pushes arrive as Umeng delivers them.
 */
public class MessagesTest extends AppCase {

	/**
	 * The test application, used to start chats and to reach the activity and notification
	 * services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// ---- the other user's app, pushes, screens ----

	/** The passenger books a ride from 西溪湿地 to 钱江新城; its order id. */
	private String book() {
		// The id comes back as a string. It is passed to other calls as is, and parsed where an
		// intent's int extra is compared.
		return data(PASSENGER, "/logged/order/bookDriver.do", "departureTime", "209901010800", "journey", "15.6",
				"startName", "西溪湿地", "startCityId", "179", "startPoints", points(30.273, 120.065),
				"endName", "钱江新城", "endCityId", "179", "endPoints", points(30.245, 120.21)).getAsString();
	}

	/** Another app comes to the front (the user pressed Home). */
	private void toBackground() {
		// Sets the running tasks so the launcher is the top activity. App code that asks what is
		// in front then finds itself behind.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	/** What the notification shown last opens, or null when none is shown. */
	private Intent notified() {
		// Only the notification with id 1 is read. The saved intent is what its content intent
		// would open; null means no notification with id 1 is shown.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
	}

	private Intent started() {
		// The next activity started through the application itself, such as by go2Chat with the
		// application context.
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The hub of a logged-in user, once the city's promotion that it asks for has arrived as a push: the
	 * server replacement knows this app's device, and the pushes for its user reach it. That notice is
	 * then cleared.
	 */
	private CarSharingActivity hub(String identity) {
		// The identity is set before the hub starts, so it opens in that role.
		identity(identity);
		// Notices are cleared before starting, so the wait below sees the promotion push and not
		// an older notice.
		notices().cancelAll();
		CarSharingActivity hub = start(CarSharingActivity.class, null);
		Intent promotion = notice();
		assertEquals(CarServiceActivity.class.getName(), promotion.getComponent().getClassName());
		assertEquals("http://www.carpool.example/m/activity.jsp", promotion.getStringExtra("url"));
		// Clearing again means a later notice() waits for a new push instead of returning the
		// promotion.
		notices().cancelAll();
		return hub;
	}

	private NotificationManager notices() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** What the notification shown last opens, once one is shown. */
	private Intent notice() {
		waitFor(() -> notified() != null);
		return notified();
	}

	private static <T> T tab(CarSharingActivity hub, Class<T> cls) {
		for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		// When no fragment of the class exists, the test fails naming the missing class.
		throw new AssertionError(cls.getSimpleName());
	}

	/** The list's own adapter, without header and footer rows. */
	private static ListAdapter items(ListView l) {
		ListAdapter a = l.getAdapter();
		// Unwrapping drops header and footer rows, so index 0 is the first message and not a
		// header.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static String content(ListView chat, int i) {
		// The item must be the app's message type, or the cast fails the test.
		return ((Interfaces.Msg) items(chat).getItem(i)).getContent();
	}

	private ChatActivity chat(int toUserId, String title, int driverId, boolean isPrivate) {
		// Private chats are opened with a user id and a driver id of -1. Group chats are opened
		// with -1 as the user id and the group's driver id.
		Util.getInstance().go2Chat(app, toUserId, -1, title, driverId, isPrivate);
		return start(ChatActivity.class, started());
	}

	/** The user pulls the chat down: the spinner shows and older messages are asked for. */
	private static SwipeRefreshLayout pull(ChatActivity chat) throws Exception {
		// Setting the spinner does not call the refresh listener, so the listener is read from
		// SwipeRefreshLayout's private field and called directly. That mimics a finished pull
		// gesture.
		SwipeRefreshLayout swipe = chat.findViewById(R.id.chat_swiperefreshlayout);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		return swipe;
	}

	// ---- 1. the message tab ----

	@Test
	public void messageTabListsConversationsOpensThemAndShowsTheBadge() throws Exception {
		// Accepting the booking creates the driver's group. The message tab then lists the group
		// before any private message exists.
		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", book(), "currPoints", points(30.259, 120.13));
		login(PASSENGER);
		CarSharingActivity hub = hub("PASSENGER");
		hub.findViewById(R.id.carsharing_messager).performClick();
		ListView list = tab(hub, MessageFragment.class).getView().findViewById(R.id.message_fragment_listview);
		waitFor(() -> shownText(list).contains("王师傅的拼车群"));
		// The tab shows each conversation as name, "|", last message. No private line from the
		// driver exists yet.
		assertFalse(shownText(list).contains("王师傅|"));
		assertEquals(View.GONE, badgeOf(hub).getVisibility());

		// a message pushed while another tab is shown raises the badge and the message tab clears it; one
		// pushed while the message tab is shown raises none
		hub.findViewById(R.id.carsharing_near).performClick();
		call(DRIVER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "TEXT", "content", "我在路口等您");
		waitFor(() -> shownText(list).contains("王师傅|我在路口等您"));
		assertEquals(View.VISIBLE, badgeOf(hub).getVisibility());
		hub.findViewById(R.id.carsharing_messager).performClick();
		assertEquals(View.GONE, badgeOf(hub).getVisibility());
		call(DRIVER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "TEXT", "content", "我到路口了");
		waitFor(() -> shownText(list).contains("王师傅|我到路口了"));
		assertEquals(View.GONE, badgeOf(hub).getVisibility());

		Map<String, Intent> opens = new HashMap<String, Intent>();
		// Each visible row is clicked with its index as position and id. The intent it opens is
		// stored under the row's name, the text before the first "|", so the rows can be checked
		// by name in any order.
		for (int i = 0; i < list.getChildCount(); i++) {
			list.performItemClick(list.getChildAt(i), i, i);
			opens.put(shownText(list.getChildAt(i)).split("\\|")[0], next(hub));
		}
		assertEquals(PincheHelperActivity.class.getName(), opens.get("拼车小助手").getComponent().getClassName());
		Intent group = opens.get("王师傅的拼车群"), private1 = opens.get("王师傅");
		assertEquals(ChatActivity.class.getName(), group.getComponent().getClassName());
		assertEquals(1, group.getIntExtra("driverId", -1));
		assertFalse(group.getBooleanExtra("isprivate", true));
		assertEquals(ChatActivity.class.getName(), private1.getComponent().getClassName());
		assertEquals(1, private1.getIntExtra("toUserId", -1));
		assertTrue(private1.getBooleanExtra("isprivate", false));
	}

	private static View badgeOf(CarSharingActivity hub) {
		View tab = hub.findViewById(R.id.carsharing_messager);
		ViewGroup box = (ViewGroup) tab.getParent();
		// The badge is taken to be the view right after the message tab in the same parent.
		return box.getChildAt(box.indexOfChild(tab) + 1);
	}

	// ---- 2. private chat ----

	@Test
	public void privateChatReadsOlderPagesAndSendsTextPhraseAndLocation() throws Exception {
		// The driver sends 12 messages: 11 texts and a location. The first page shows the last 10,
		// texts 3 to 11 plus the location, so row 0 is 第3条 and row 9 is the map.
		for (int i = 1; i <= 11; i++) {
			call(DRIVER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "TEXT", "content", "第" + i + "条");
		}
		call(DRIVER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "ADDR", "addrName", "文三路口",
				"addrLat", "30259000", "addrLon", "120130000");
		login(PASSENGER);
		ChatActivity chat = chat(1, "王师傅", -1, true);
		ListView list = chat.findViewById(R.id.chat_listview);
		waitFor(() -> rows(list) == 10);
		assertEquals("王师傅", text(chat, R.id.common_title_title));
		assertEquals("第3条", content(list, 0));

		// the driver's location: the static map, and the map screen on the driver's point (not mine)
		ImageView map = items(list).getView(9, null, list).findViewById(R.id.chat_item_map);
		// The static map image loads asynchronously, so the test polls until the view holds a
		// bitmap.
		waitFor(() -> map.getDrawable() instanceof BitmapDrawable);
		map.performClick();
		Intent show = next(chat);
		assertEquals(ChatShowBaiduMapActivity.class.getName(), show.getComponent().getClassName());
		MapView mapView = start(ChatShowBaiduMapActivity.class, show).findViewById(R.id.chat_show_baidumap);
		// The location was sent as 30259000, which is 30.259 after dividing by a million. The map
		// centres on the sender's point.
		assertEquals(30.259, mapView.getMap().getMapStatus().target.latitude, 1e-6);
		assertEquals(120.13, mapView.getMap().getMapStatus().target.longitude, 1e-6);

		// pull: the older page above, then nothing more
		// a pull that fails (no network) stops the spinner and asks for the same page next time
		System.setProperty("http.proxyPort", "1");
		SwipeRefreshLayout failed = pull(chat);
		waitFor(() -> !failed.isRefreshing());
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		pull(chat);
		// The older page adds messages 1 and 2, so 10 + 2 = 12 rows, and 第1条 is on top.
		waitFor(() -> rows(list) == 12);
		assertEquals("第1条", content(list, 0));
		pull(chat);
		// With nothing older left, a third pull only shows a toast.
		assertEquals("没有更多消息了!", toast());

		EditText edit = chat.findViewById(R.id.chat_editext);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Sending an empty box is refused with a prompt and adds no row.
		assertEquals("亲，说点什么吧", toast());
		edit.setText("好的，马上到");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// A text, a common phrase and the passenger's location each add one row: 13, 14, 15.
		waitFor(() -> rows(list) == 13);
		chat.findViewById(R.id.chat_add).performClick();
		chat.findViewById(R.id.chat_daily_btn).performClick();
		String phrase = text(chat, R.id.chat_daily_text1);
		chat.findViewById(R.id.chat_daily_text1).performClick();
		waitFor(() -> rows(list) == 14);
		chat.findViewById(R.id.chat_add).performClick();
		chat.findViewById(R.id.chat_location_btn).performClick();
		waitFor(() -> rows(list) == 15);

		// The driver's latest four messages come back newest first. They are the passenger's
		// location, the phrase, the typed text, and then the driver's own 文三路口 location.
		com.google.gson.JsonArray sent = call(DRIVER, "/logged/privateMsg/getPrivateMsgs.do", "toUserId", "2",
				"rows", "4", "page", "1").getAsJsonObject("data").getAsJsonArray("rows");
		assertEquals("ADDR", sent.get(0).getAsJsonObject().get("msgType").getAsString());
		assertEquals(phrase, sent.get(1).getAsJsonObject().get("content").getAsString());
		assertEquals("好的，马上到", sent.get(2).getAsJsonObject().get("content").getAsString());
		assertTrue(sent.get(3).toString().contains("文三路口"));
	}

	@Test
	public void pullingAnEmptyChatStopsTheSpinner() throws Exception {
		// Pulling a chat with no messages, private or group, must still stop the spinner.
		login(DRIVER);
		SwipeRefreshLayout privateChat = pull(chat(2, "李小姐", -1, true));
		waitFor(() -> !privateChat.isRefreshing());
		SwipeRefreshLayout groupChat = pull(chat(-1, "王师傅的拼车群", 1, false));
		waitFor(() -> !groupChat.isRefreshing());
	}

	// ---- 3. group chat ----

	@Test
	public void groupChatDetailsMuteRenameAndDissolve() throws Exception {
		// Accepting creates the group, and the passenger's message is already in it when the
		// driver opens the chat.
		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", book(), "currPoints", points(30.259, 120.13));
		call(PASSENGER, "/logged/groupMsg/send.do", "driverId", "1", "msgType", "TEXT", "content", "师傅，我在路口等您");
		login(DRIVER);
		identity("DRIVER");
		ChatActivity chat = chat(-1, "王师傅的拼车群", 1, false);
		ListView list = chat.findViewById(R.id.chat_listview);
		waitFor(() -> rows(list) == 1);
		assertEquals("师傅，我在路口等您", content(list, 0));
		EditText edit = chat.findViewById(R.id.chat_editext);
		edit.setText("五分钟到");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> rows(list) == 2);
		// The driver's reply reaches the passenger's read of the group.
		assertTrue(call(PASSENGER, "/logged/groupMsg/gets.do", "driverId", "1").toString().contains("五分钟到"));

		chat.findViewById(R.id.common_title_operater).performClick();
		Intent details = next(chat);
		MessageGroupInfoActivity info = start(MessageGroupInfoActivity.class, details);
		// The details have loaded once the group name shows.
		waitFor(() -> text(info, R.id.item_text_text_arrow_value).equals("王师傅的拼车群"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.message_group_info_passenger_photo1).getVisibility());
		// The driver, as the group's owner, is offered dissolving the group.
		assertEquals("解散该群", text(info, R.id.message_group_info_exit));

		info.findViewById(R.id.message_group_info_setting_push).performClick();
		waitFor(() -> "设置成功".equals(toast()));
		// Muting is saved on the server: the group's notify flag becomes false.
		assertFalse(call(DRIVER, "/logged/groupMsg/getGroupInfo.do", "driverId", "1").getAsJsonObject("data")
				.get("notify").getAsBoolean());

		info.findViewById(R.id.message_group_info_name_layout).performClick();
		Intent renaming = next(info);
		ChangeMessageGroupNameActivity rename = start(ChangeMessageGroupNameActivity.class, renaming);
		EditText name = rename.findViewById(R.id.message_group_change_name);
		name.setText("早班车!");
		rename.findViewById(R.id.common_title_operater).performClick();
		// A name with "!" is refused with a toast about allowed characters, and the screen stays
		// open.
		assertTrue(toast().endsWith("只能是数字，字母，中文"));
		name.setText("早班车");
		rename.findViewById(R.id.common_title_operater).performClick();
		waitFor(rename::isFinishing);
		// The rename result is handed back by hand, and the details then show the new name, as the
		// server also does.
		shadowOf(info).receiveResult(renaming, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
		assertEquals("早班车", text(info, R.id.item_text_text_arrow_value));
		assertEquals("早班车", call(PASSENGER, "/logged/groupMsg/getGroupInfo.do", "driverId", "1")
				.getAsJsonObject("data").get("gname").getAsString());

		info.findViewById(R.id.message_group_info_exit).performClick();
		waitFor(info::isFinishing);
		// Dissolving finishes the details screen. Its result code, with no data, then makes the
		// chat finish too.
		shadowOf(chat).receiveResult(details, shadowOf(info).getResultCode(), null);
		assertTrue(chat.isFinishing());
		// After dissolving, reading the group fails for the passenger.
		assertFalse(call(PASSENGER, "/logged/groupMsg/gets.do", "driverId", "1").get("success").getAsBoolean());
	}

	@Test
	public void passengerLeavesTheGroupButCannotRenameIt() throws Exception {
		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", book(), "currPoints", points(30.259, 120.13));
		login(PASSENGER);
		identity("PASSENGER");
		Intent details = new Intent(app, MessageGroupInfoActivity.class).putExtra("driverId", 1);
		MessageGroupInfoActivity info = start(MessageGroupInfoActivity.class, details);
		waitFor(() -> !text(info, R.id.item_text_text_arrow_value).isEmpty());
		info.findViewById(R.id.message_group_info_name_layout).performClick();
		// A passenger tapping the name opens no rename screen.
		assertNull(next(info));
		assertEquals("退出该群", text(info, R.id.message_group_info_exit));
		info.findViewById(R.id.message_group_info_exit).performClick();
		waitFor(info::isFinishing);
		// Leaving finishes with RESULT_OK, and the group is left with no passengers.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("[]", call(DRIVER, "/logged/groupMsg/getGroupInfo.do", "driverId", "1").getAsJsonObject("data")
				.get("passengers").toString());
	}

	// ---- 4. the carpool assistant ----

	@Test
	public void assistantListsNoticesLoadsMoreAndOpensWhatTheyName() throws Exception {
		// Asking for the city's activities first puts the promotion among the assistant's notices.
		// Row 13 below opens it.
		call(PASSENGER, "/msg/getActivities.do", "cityId", "179");
		String order = book();
		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", order, "currPoints", points(30.259, 120.13));
		for (int i = 1; i <= 11; i++) {
			call(DRIVER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "TEXT", "content", "第" + i + "条");
		}
		login(PASSENGER);
		identity("PASSENGER");
		PincheHelperActivity helper = start(PincheHelperActivity.class, new Intent(app, PincheHelperActivity.class));
		ListView list = helper.findViewById(R.id.message_listview);
		waitFor(() -> rows(list) == 10);
		HeaderViewListAdapter all = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the last adapter position. Tapping it loads the next page, which brings
		// the rows from 10 to 13.
		all.getView(all.getCount() - 1, null, list).performClick();
		waitFor(() -> rows(list) == 13);
		View waiting = items(list).getView(11, null, list);
		assertEquals("立即支付", ((android.widget.TextView) waiting.findViewById(R.id.pinche_helper_describe)).getText().toString());
		// a private message drawn into that row, as the list recycles rows, shows no button
		assertEquals(View.GONE, items(list).getView(0, waiting, list).findViewById(R.id.pinche_helper_describe).getVisibility());

		// Positions here count one header row, so position 1 is item 0 and position 12 is item 11,
		// the 立即支付 row.
		list.performItemClick(null, 1, 0);// a private message: nothing to open
		settle();
		assertNull(next(helper));
		list.performItemClick(null, 12, 0);// the driver accepted: pay on the order's screen
		// The order screen is opened once a request returns, so the test polls without consuming
		// the intent.
		waitFor(() -> shadowOf(helper).peekNextStartedActivity() != null);
		Intent pay = next(helper);
		assertEquals(PassengerOrderDetailActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(Integer.parseInt(order), pay.getIntExtra("orderId", -1));
		list.performItemClick(null, 13, 0);// the city's promotion
		Intent act = next(helper);
		assertEquals(CarServiceActivity.class.getName(), act.getComponent().getClassName());
		assertEquals("http://www.carpool.example/m/activity.jsp", act.getStringExtra("url"));

		// the newcomer's gift notice opens his coupons, where the gift is
		login(NEWCOMER);
		PincheHelperActivity gifts = start(PincheHelperActivity.class, new Intent(app, PincheHelperActivity.class));
		ListView notices = gifts.findViewById(R.id.message_listview);
		// The newcomer's assistant shows 2 rows. Position 1, item 0, is the gift notice.
		waitFor(() -> rows(notices) == 2);
		assertTrue(shownText(items(notices).getView(0, null, notices)).contains("查看我的优惠券"));
		notices.performItemClick(null, 1, 0);
		MyCouponActivity mine = start(MyCouponActivity.class, started(gifts, MyCouponActivity.class));
		ListView coupons = mine.findViewById(R.id.my_coupon_list);
		waitFor(() -> rows(coupons) == 1);
		// The coupon list also has a header, so adapter position 1 is the gift coupon.
		assertTrue(shownText(coupons.getAdapter().getView(1, null, coupons)).contains("注册赠送"));
	}

	// ---- 5. push notices ----

	@Test
	public void chatPushUpdatesTheOpenChatOrPostsANotification() throws Exception {
		login(PASSENGER);
		CarSharingActivity hub = hub("PASSENGER");
		ListView tab = tab(hub, MessageFragment.class).getView().findViewById(R.id.message_fragment_listview);
		// The send call returns the conversation's dialog id, which the notification intent must
		// carry later.
		String dialog = call(DRIVER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "TEXT", "content", "到哪了？")
				.get("data").getAsString();
		waitFor(() -> shownText(tab).contains("王师傅|到哪了？"));
		ChatActivity chat = chat(1, "王师傅", -1, true);
		ListView list = chat.findViewById(R.id.chat_listview);
		waitFor(() -> rows(list) == 1);
		call(DRIVER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "TEXT", "content", "我到了");
		// With the chat open, the driver's new message lands in it as row 2.
		waitFor(() -> rows(list) == 2);
		assertEquals("我到了", content(list, 1));
		call(NEWCOMER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "TEXT", "content", "拼车吗");
		waitFor(() -> shownText(tab).contains("赵先生|拼车吗"));
		// A third user's message updates the tab only, and while the app is in front no
		// notification is posted.
		assertEquals(2, rows(list)); // another's message stays out of this chat
		assertNull(notified());

		// Once the app is in the background, the next private message posts a notification that
		// opens that chat.
		toBackground();
		call(DRIVER, "/logged/privateMsg/send.do", "toUserId", "2", "msgType", "TEXT", "content", "在吗");
		Intent open = notice();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("toUserId", -1));
		assertEquals(Integer.parseInt(dialog), open.getIntExtra("dialogId", -1));
		assertTrue(open.getBooleanExtra("isprivate", false));
	}

	@Test
	public void orderNoticeReachesTheOrderRecordTabAndItsScreen() throws Exception {
		String order = book();
		login(PASSENGER);
		CarSharingActivity hub = hub("PASSENGER");
		hub.findViewById(R.id.carsharing_record).performClick();
		ListView list = tab(hub, MyBookOrderRecordFragment.class).getView().findViewById(R.id.my_order_listview);
		// The new booking first shows as waiting for a driver in the order record tab.
		waitFor(() -> shownText(list).contains(hub.getString(R.string.wait_driver_isgrab)));

		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", order, "currPoints", points(30.259, 120.13));
		waitFor(() -> shownText(list).contains(hub.getString(R.string.wait_pay)));
		// With the app in front, the acceptance updates the list and posts no notification.
		assertNull(notified());

		toBackground();
		String other = book();
		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", other, "currPoints", points(30.259, 120.13));
		Intent open = notice();
		assertEquals(PassengerOrderDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Integer.parseInt(other), open.getIntExtra("orderId", -1));
	}

	@Test
	public void eachNoticeOpensItsScreen() throws Exception {
		login(PASSENGER);
		hub("PASSENGER");
		toBackground();
		String order = book();
		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", order, "currPoints", points(30.259, 120.13));
		notice();
		// Each event pushes one notice, and screens[i] is the screen that notice must open, so
		// both arrays must stay in the same order. The completed ride's notice opens the
		// passenger's rating screen for that order.
		Runnable[] events = {
				() -> call(PASSENGER, "/logged/coupon/coin2Coupon.do", "coin", "500"),
				() -> call(DRIVER, "/logged/groupMsg/send.do", "driverId", "1", "msgType", "TEXT", "content", "出发了"),
				() -> {
					call(PASSENGER, "/logged/order/payOrder.do", "orderId", order, "payType", "USER_GOLD", "payPwd", "123456");
					call(DRIVER, "/logged/order/confirmOnboard.do", "orderId", order);
					call(DRIVER, "/logged/order/complete.do", "orderId", order);
				},
				() -> {
					String other = book();
					call(DRIVER, "/logged/order/acceptOrder.do", "orderId", other, "currPoints", points(30.259, 120.13));
					// The acceptance's own notice is awaited and cleared first, so the
					// cancellation's notice is the one checked.
					waitFor(() -> notified() != null);
					notices().cancelAll();
					call(DRIVER, "/logged/order/cancelOrder.do", "orderId", other);
				} };
		Class<?>[] screens = { MyCouponActivity.class, ChatActivity.class,
				PassengerForDriverScoreActivity.class, PincheHelperActivity.class };
		for (int i = 0; i < events.length; i++) {
			// Clearing before each event means notice() waits for this event's push and not for
			// the one before.
			notices().cancelAll();
			events[i].run();
			Intent open = notice();
			assertEquals(screens[i].getName(), open.getComponent().getClassName());
			// Index 1 is the group message and index 2 the finished ride; only those carry extras
			// to check.
			if (i == 1) {
				assertEquals(1, open.getIntExtra("driverId", -1));
				assertFalse(open.getBooleanExtra("isprivate", true));
			} else if (i == 2) {
				assertEquals(Integer.parseInt(order), open.getIntExtra("orderId", -1));
			}
		}

		// the driver's app: a paid order opens its screen
		login(DRIVER);
		hub("DRIVER");
		String paid = book();
		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", paid, "currPoints", points(30.259, 120.13));
		notices().cancelAll();
		call(PASSENGER, "/logged/order/payOrder.do", "orderId", paid, "payType", "USER_GOLD", "payPwd", "123456");
		Intent open = notice();
		assertEquals(DriverOrderDetail2Activity.class.getName(), open.getComponent().getClassName());
		assertEquals(Integer.parseInt(paid), open.getIntExtra("orderId", -1));
	}
}
