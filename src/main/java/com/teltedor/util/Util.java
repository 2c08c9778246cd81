/*
 * Central helper reached through the lazily created singleton from getInstance, plus a few static
 * methods. It covers toasts and logging, dialogs, the network check, JSON through one shared Gson,
 * the private SharedPreferences file pcb_sp, Activity navigation, Baidu location setup, price
 * maths and image and file helpers. Login state is only the user JSON stored under key user:
 * setUser writes or removes it, getUser parses it, and isUserLoging and create4Fragments read it
 * back. Many methods fall back to the Application when the Context is null. Activities started
 * from a non-Activity Context get FLAG_ACTIVITY_NEW_TASK.
 */
package com.teltedor.util;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltedor.CarSharingApplication;
import com.teltedor.activity.CarServiceActivity;
import com.teltedor.activity.ChatActivity;
import com.teltedor.activity.ChoiceIdentityActivity;
import com.teltedor.activity.LoginActivity;
import com.teltedor.activity.R;
import com.teltedor.entity.CommonLine;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.User;
import com.teltedor.fragment.DriverIsLoginSettingRouteFragment;
import com.teltedor.fragment.DriverLoginHaveCarNoSettingRouteFragment;
import com.teltedor.fragment.DriverNearFragment;
import com.teltedor.fragment.DriverNoLoginGetOrderInfoFragment;
import com.teltedor.fragment.MessageFragment;
import com.teltedor.fragment.MyBookOrderRecordFragment;
import com.teltedor.fragment.MyPersonalCenterFragment;
import com.teltedor.fragment.PassengerNearFragment;
import com.teltedor.widget.PcbConfirmDialog;
import com.teltedor.widget.PcbUpdateOrActiveDialog;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 公共工具类
 */
public class Util {

	private static final String TAG = "pcb";

	/** 本地存储文件 **/
	private static final String SP_NAME = "pcb_sp";
	/** 登录用户（json） **/
	private static final String SP_USER = "user";
	/** 当前身份：DRIVER / PASSENGER **/
	private static final String SP_USER_IDENTIFY = "userIdentify";
	/** 用户常用路线（json） **/
	private static final String SP_USER_COMMON_LINE = "userCommonLine";

	/** 全局请求队列 **/
	public static RequestQueue mQueue;

	/**
	 * Created on the first getInstance call and reused afterwards, so gson and loadingPageShownApp
	 * last as long as the process.
	 */
	private static Util util;

	/**
	 * One Gson instance serves every JSON read and write in this class and is handed out by
	 * getGson.
	 */
	private Gson gson = new Gson();

	/** 已打开过选择身份页的Application，每次启动只打开一次 **/
	private Object loadingPageShownApp;

	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private Util() {
	}

	public static Util getInstance() {
		if (util == null) {
			util = new Util();
		}
		return util;
	}

	// ---------------------------------------------------------------- 提示、日志

	public static void showToast(Context context, String msg) {
		// A null Context or null message is silently ignored instead of failing.
		if (context == null || msg == null) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String msg) {
		if (context == null || msg == null) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void printLog(String msg) {
		// String.valueOf turns a null message into the text "null" before it is logged.
		Log.i(TAG, String.valueOf(msg));
	}

	/**
	 * 没有网络时的提示
	 */
	public void showTip(Context context) {
		if (context == null) {
			return;
		}
		showToast(context, context.getString(R.string.network_unavaiable));
	}

	/**
	 * 确认对话框，确定回调type为1，取消为0
	 */
	public void showDialog(Context context, String title, String okText, String cancelText,
			PcbConfirmDialog.OnOkOrCancelClickListener listener) {
		PcbConfirmDialog dialog = new PcbConfirmDialog(context, title, okText, cancelText, listener);
		dialog.show();
	}

	/**
	 * 更新或活动对话框，已有一个在显示时不再显示
	 */
	public void showDialogForUpateOrActive(Context context, String title, String content,
			String okText, PcbUpdateOrActiveDialog.OnOkClickListener listener) {
		// The shared flag in Constant blocks a second dialog while one is on screen. This method
		// reads the flag but never changes it.
		if (Constant.is_update_or_active_dialog_show) {
			return;
		}
		// A finishing Activity can no longer show a window, so no dialog is created.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		PcbUpdateOrActiveDialog dialog = PcbUpdateOrActiveDialog.getInstance(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		// Null texts are replaced with empty strings before they reach the dialog.
		dialog.setTitle(title == null ? "" : title);
		dialog.setContent(content == null ? "" : content);
		dialog.setBtnSubmit(okText == null ? "" : okText);
		dialog.setCustomerListener(listener);
		dialog.show();
	}

	/**
	 * 时间选择（24小时）
	 * 
	 * @param date
	 *            初始时间
	 * @param offset
	 *            初始时间的偏移量
	 * @param unit
	 *            偏移单位：m分钟，h小时，d天
	 */
	public void showDateSelectorDialog(Context context, Date date,
			TimePickerDialog.OnTimeSetListener listener, String offset, String unit) {
		Calendar calendar = Calendar.getInstance();
		// A null date starts the picker from the current time.
		calendar.setTime(date == null ? new Date() : date);
		int amount = 0;
		// An offset that is not a number, or null, leaves the amount at 0, so no shift is applied.
		try {
			amount = Integer.parseInt(offset);
		} catch (Exception e) {
		}
		// Any unit other than h or d, including null, counts as minutes. For example, 10:50 with
		// offset "30" shows 11:20. Only hour and minute reach the picker, so a day offset never
		// changes what is shown.
		if ("h".equals(unit)) {
			calendar.add(Calendar.HOUR_OF_DAY, amount);
		} else if ("d".equals(unit)) {
			calendar.add(Calendar.DAY_OF_MONTH, amount);
		} else {
			calendar.add(Calendar.MINUTE, amount);
		}
		// The final true selects the 24-hour view.
		new TimePickerDialog(context, listener, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true).show();
	}

	public void setEditTextPoint2End(EditText editText) {
		// Moves the caret to the end of the current text.
		editText.setSelection(editText.getText().length());
	}

	// ---------------------------------------------------------------- 网络

	public boolean isNetworkAvailable(Context context) {
		// A null Context falls back to the Application, so the check still works.
		if (context == null) {
			context = CarSharingApplication.Instance();
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Also true while a connection is still being set up.
		return info != null && info.isConnectedOrConnecting();
	}

	public Gson getGson() {
		return gson;
	}

	public <T> T getObjFromJson(String json, TypeToken<T> typeToken) {
		try {
			// Any parse error gives null, so callers cannot tell bad JSON apart from a JSON null.
			return gson.fromJson(json, typeToken.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * cookie中的设备号
	 */
	public String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * cookie中的签名，没有签名算法时为null（不发送）
	 */
	public String getSign(Context context) {
		return null;
	}

	/**
	 * 更新友盟推送的deviceToken
	 */
	public void updateDeviceToken(Context context) {
		// Only a registration id of exactly 44 characters is stored and sent as a cookie. Any
		// other value leaves the saved token and the cookie unchanged.
		String token = UmengRegistrar.getRegistrationId(context);
		if (token != null && token.length() == 44) {
			putSPString(context, "deviceToken", token);
			PcbRequest.addOrUpdateCookie("deviceToken", token);
		}
	}

	/**
	 * 检查更新
	 * 
	 * @param isManual
	 *            手动检查时，已是最新版本也提示
	 */
	public void checkUpdateForVolley(final Context context, final boolean isManual) {
		// The anonymous subclass keeps the generic JsonResult<VersionInfo> type available at
		// runtime for Gson.
		TypeToken<JsonResult<VersionInfo>> token = new TypeToken<JsonResult<VersionInfo>>() {
		};
		RequestCallback<VersionInfo> callback = new RequestCallback<VersionInfo>(context, token) {
			@Override
			public void onSuccess(final VersionInfo version, JsonResult<VersionInfo> result) {
				// If the package info cannot be read, the local version stays 0, so any server
				// version above 0 prompts an update.
				int localVersionCode = 0;
				try {
					localVersionCode = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// For example, server version 12 against local 11 shows the update dialog. Equal
				// codes show the "已是最新版本" toast, but only when isManual is true.
				if (version != null && version.versionCode > localVersionCode) {
					showDialogForUpateOrActive(context, "发现新版本 " + version.versionName,
							version.content, "立即更新",
							new PcbUpdateOrActiveDialog.OnOkClickListener() {
								@Override
								public void onOkClick(int which) {
									// Only the OK button with a non-null url opens the download
									// link. Any other button does nothing.
									if (which == PcbUpdateOrActiveDialog.OK && version.url != null) {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(version.url));
										// FLAG_ACTIVITY_NEW_TASK is needed when the Activity is
										// started from a non-Activity Context.
										if (!(context instanceof Activity)) {
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										}
										try {
											context.startActivity(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
				} else if (isManual) {
					showToast(context, "已是最新版本");
				}
			}
		};
		// The address is written out in full here rather than taken from
		// HttpConfig.getServiceHost, so the pcb.serviceHost property does not affect it.
		new PcbRequest<VersionInfo>("http://203.0.113.10:8080/version/checkUpdate.do", callback);
	}

	/** 服务器返回的版本信息 **/
	private static class VersionInfo {
		/**
		 * Gson fills these fields by name, so they must match the keys in the server JSON.
		 */
		int versionCode;
		String versionName;
		String url;
		String content;
	}

	// ---------------------------------------------------------------- 本地存储

	private SharedPreferences getSP(Context context) {
		// A null Context falls back to the Application. Every key in this class lives in the one
		// private file pcb_sp.
		if (context == null) {
			context = CarSharingApplication.Instance();
		}
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public void putSPString(Context context, String key, String value) {
		// commit writes to disk synchronously, so the value is stored before this method returns.
		getSP(context).edit().putString(key, value).commit();
	}

	/**
	 * 没有保存时返回null
	 */
	public String getSPString(Context context, String key) {
		return getSP(context).getString(key, null);
	}

	public void putSPInt(Context context, String key, int value) {
		getSP(context).edit().putInt(key, value).commit();
	}

	public int getSPInt(Context context, String key) {
		// Returns 0 when the key is absent, which cannot be told apart from a stored 0.
		return getSP(context).getInt(key, 0);
	}

	// ---------------------------------------------------------------- 用户

	/**
	 * 保存登录用户
	 */
	public void setUser(Context context, User user) {
		if (user == null) {
			// A null user removes the key, so getUser and isUserLoging then report logged out.
			getSP(context).edit().remove(SP_USER).commit();
		} else {
			putSPString(context, SP_USER, gson.toJson(user));
		}
	}

	/**
	 * 登录用户，未登录返回null
	 */
	public User getUser(Context context) {
		String json = getSPString(context, SP_USER);
		if (json == null) {
			return null;
		}
		try {
			// Corrupt JSON gives null, which callers treat the same as not logged in.
			return gson.fromJson(json, User.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public User getLoginUser(Context context) {
		return getUser(context);
	}

	public boolean isUserLoging(Context context) {
		return getUser(context) != null;
	}

	public void setUserCommonLine(Context context, CommonLine commonLine) {
		putSPString(context, SP_USER_COMMON_LINE, gson.toJson(commonLine));
	}

	public void setUserIdentify(Context context, String identify) {
		putSPString(context, SP_USER_IDENTIFY, identify);
	}

	/**
	 * 当前身份，没有选择过时为乘客
	 */
	public String getUserIdentify(Context context) {
		String identify = getSPString(context, SP_USER_IDENTIFY);
		// Defaults to PASSENGER. checkLoadingPage reads the raw key instead, so it can still tell
		// that no identity was ever chosen.
		return identify == null ? "PASSENGER" : identify;
	}

	/**
	 * 通知首页是否允许切换身份
	 */
	public void setCanSwitchIdentify(Context context, boolean isCanSwitch) {
		if (context == null) {
			return;
		}
		// A local broadcast reaches only receivers registered with LocalBroadcastManager in this
		// process.
		Intent intent = new Intent("pcb.com.broadcast.switch_identify");
		intent.putExtra("iscanswitch", isCanSwitch);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * 在其他设备登录：清除本地登录信息，重新登录
	 */
	public void go2LoginAgain(Context context) {
		// First the stored login is cleared: the user, then the signCiphertext and scti entries in
		// both preferences and cookies. Only then is the logout broadcast sent and the login page
		// opened, so receivers already see the logged-out state.
		setUser(context, null);
		getSP(context).edit().remove("signCiphertext").remove("scti").commit();
		PcbRequest.removeCookie("signCiphertext");
		PcbRequest.removeCookie("scti");
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("pcb.com.broadcast.logout"));
		go2Activity(context, LoginActivity.class);
	}

	// ---------------------------------------------------------------- 页面

	/**
	 * 首页的四个tab：附近、消息、记录、我的
	 */
	public ArrayList<Fragment> create4Fragments(Context context, String identity) {
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		// For DRIVER, the first tab depends on the stored user. No user gives
		// DriverNoLoginGetOrderInfoFragment. No car gives DriverNearFragment. A car without a
		// common line gives DriverLoginHaveCarNoSettingRouteFragment. Otherwise it is
		// DriverIsLoginSettingRouteFragment. Any other identity, including null, gets
		// PassengerNearFragment.
		if ("DRIVER".equals(identity)) {
			User user = getUser(context);
			if (user == null) {
				fragments.add(new DriverNoLoginGetOrderInfoFragment());
			} else if (user.getCar() == null) {
				fragments.add(new DriverNearFragment());
			} else if (!user.isCommonLineSet()) {
				fragments.add(new DriverLoginHaveCarNoSettingRouteFragment());
			} else {
				fragments.add(new DriverIsLoginSettingRouteFragment());
			}
		} else {
			fragments.add(new PassengerNearFragment());
		}
		// The other three tabs are the same for both identities, so the list always has four
		// entries.
		fragments.add(new MessageFragment());
		fragments.add(new MyBookOrderRecordFragment());
		fragments.add(new MyPersonalCenterFragment());
		return fragments;
	}

	/**
	 * 没有选择过身份时打开选择身份页（每次启动一次），并关闭首页
	 */
	public void checkLoadingPage(Context context) {
		// loadingPageShownApp holds the Application object of the last time the page was opened.
		// Because the singleton outlives single calls, the first call without a stored identity
		// opens ChoiceIdentityActivity, and later calls in the same process do nothing.
		Object app = CarSharingApplication.Instance();
		if (getSPString(context, SP_USER_IDENTIFY) == null && loadingPageShownApp != app) {
			loadingPageShownApp = app;
			go2Activity(context, ChoiceIdentityActivity.class);
			// Closes the calling screen so that only the identity choice page stays open.
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		}
	}

	public void go2Activity(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		// Starting an Activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void go2ActivityWithBundle(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		// A null bundle is allowed and just starts the Activity without extras.
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 打开聊天
	 */
	public void go2Chat(Context context, int toUserId, int dialogId, String title,
			int driverId, boolean isPrivate) {
		Bundle bundle = new Bundle();
		bundle.putInt("toUserId", toUserId);
		bundle.putInt("dialogId", dialogId);
		bundle.putString("title", title);
		bundle.putInt("driverId", driverId);
		// The key isprivate is all lower case, unlike the parameter name.
		bundle.putBoolean("isprivate", isPrivate);
		go2ActivityWithBundle(context, ChatActivity.class, bundle);
	}

	/**
	 * 打开本地网页（assets）
	 */
	public void go2StaticHtmlPage(Context context, String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", title);
		go2ActivityWithBundle(context, CarServiceActivity.class, bundle);
	}

	/**
	 * 拨打电话
	 */
	public void call(Context context, String tel) {
		// A null or empty number does nothing.
		if (TextUtils.isEmpty(tel)) {
			return;
		}
		// ACTION_DIAL only opens the dialer with the number filled in. Nothing is dialled until
		// the user does it.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// ---------------------------------------------------------------- 定位

	/**
	 * 百度定位客户端（未启动）
	 */
	public LocationClient getLocationClient(Context context, BDLocationListener listener,
			LocationClientOption.LocationMode mode) {
		// The client is returned unstarted, with the listener already registered, so the caller
		// must start and stop it. Options ask for GPS, bd09ll coordinates and a street address.
		LocationClient client = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setLocationMode(mode);
		client.setLocOption(option);
		client.registerLocationListener(listener);
		return client;
	}

	/**
	 * 是否打开了允许模拟位置
	 */
	@SuppressWarnings("deprecation")
	public boolean isMockLocation() {
		ContentResolver cr = CarSharingApplication.Instance().getContentResolver();
		// Only the exact value "1" counts as enabled. A missing setting reads as disabled.
		return "1".equals(Settings.Secure.getString(cr, Settings.Secure.ALLOW_MOCK_LOCATION));
	}

	// ---------------------------------------------------------------- 价格

	/**
	 * 订单价格（分）
	 * 
	 * @param km
	 *            里程（公里）
	 * @param unitPrice
	 *            单价（分/公里）
	 */
	public static long calculateOrderPrice(double km, long unitPrice) {
		// Math.round rounds halves upward. For example, 12.5 km at 180 per km gives exactly 2250,
		// and 0.5 km at 3 gives 1.5, which rounds to 2.
		return Math.round(km * unitPrice);
	}

	// ---------------------------------------------------------------- 图片、文件

	/**
	 * 用户头像地址
	 */
	public String getPhotoURL(int userId) {
		// Uses a fixed base address here as well, not HttpConfig.getServiceHost.
		return "http://203.0.113.10:8080/icon/headImage/" + userId + ".png";
	}

	public boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 图片缓存目录
	 */
	public File getCacheFile(Context context) {
		File dir = null;
		// Uses external storage only when it is mounted. getExternalCacheDir can still return
		// null, so internal cache is the fallback.
		if (isSDCardMounted()) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		File cacheDir = new File(dir, "images");
		// The images subdirectory is created on first use.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public String getMD5String(String str) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] bytes = md.digest(str.getBytes());
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes from printing as ffff...; each byte becomes
			// two lowercase hex digits, 32 characters in all.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 按控件大小解码缓存图片，失败返回null
	 */
	public Bitmap decodeFile(File file, ImageView imageView) {
		// A null view, or one that is not yet laid out, gives size 0, and decodeSampledBitmap then
		// decodes at full size.
		int width = imageView == null ? 0 : imageView.getWidth();
		int height = imageView == null ? 0 : imageView.getHeight();
		return decodeSampledBitmap(file.getAbsolutePath(), width, height);
	}

	/**
	 * 用户文件的保存路径
	 */
	public String getPath(String userId, String fileName, Context context) {
		File dir = null;
		if (isSDCardMounted()) {
			dir = context.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = context.getFilesDir();
		}
		// Each user gets a subdirectory named by userId, created on demand.
		File userDir = new File(dir, userId);
		if (!userDir.exists()) {
			userDir.mkdirs();
		}
		return new File(userDir, fileName).getAbsolutePath();
	}

	/**
	 * 压缩后的图片
	 */
	public Bitmap getSmallBitmap(Context context, String path) {
		// Targets 480 by 800, so the image is only shrunk while both sides stay at or above that
		// size.
		return decodeSampledBitmap(path, 480, 800);
	}

	/**
	 * 保存图片（jpg）
	 */
	public void save(Context context, String path, Bitmap bitmap) {
		if (path == null || bitmap == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// Writes JPEG at quality 80. A path that cannot be opened raises
			// FileNotFoundException, an IOException, which is only printed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 相册图片的文件路径
	 */
	public String getImagePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file URI already holds the path. Other URIs are looked up through the MediaStore DATA
		// column, and the result is null when there is no row or the query fails.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int inSampleSize = 1;
			if (reqWidth > 0 && reqHeight > 0) {
				// The sample size doubles only while both halved sides stay at or above the
				// request. For example, 4000 by 3000 with a request of 480 by 800 stops at 2,
				// since 3000 / 4 is 750, below 800. The decoded image is then 2000 by 1500.
				while (options.outWidth / (inSampleSize * 2) >= reqWidth
						&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
					inSampleSize *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
}
