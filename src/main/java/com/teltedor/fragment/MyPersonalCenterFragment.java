/*
 * Shows the personal center: either the logged-in user's profile (avatar, nickname, gender, age,
 * residence and a star rating for the current identity) or a not-logged-in layout, with menu rows
 * changed for DRIVER or PASSENGER. setData2View runs on every resume; it reloads the user, fills
 * the views and wires the click listeners. onClick sends taps to other screens, and every tap
 * except the More rows needs a login. Changing the avatar goes through selectImage, then the
 * camera or gallery, then onActivityResult, which saves a scaled bitmap under a per-user path and
 * uploads it. The path field is shared across that round trip and kept in instance state. An age
 * change arrives either as result code 100 or through a local broadcast.
 */
package com.teltedor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.teltedor.activity.AddNewCarActivity;
import com.teltedor.activity.LoginActivity;
import com.teltedor.activity.MoreActivity;
import com.teltedor.activity.MyBalanceActivity;
import com.teltedor.activity.MyCommonRouteInfoActivity;
import com.teltedor.activity.MyCouponActivity;
import com.teltedor.activity.MyLoveCarActivity;
import com.teltedor.activity.ExchangeCouponsActivity;
import com.teltedor.activity.PersonalInfoActivity;
import com.teltedor.activity.R;
import com.teltedor.entity.User;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.HttpUtil;
import com.teltedor.util.HttpsClient;
import com.teltedor.util.Interfaces;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class MyPersonalCenterFragment extends BaseFragment implements View.OnClickListener,Interfaces.ComponentCommunication {

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on the first two.
	 */
	private static final int CAMERA_RESULT = 1;
	private static final int IMAGE_RESULT = 2;
	private static final int AGE_RESULT = 3;
	@ViewInject(id = R.id.no_login_welcome_tip)
	private TextView mLogin;

	@ViewInject(id = R.id.driver_more_row)
	private TableRow mDriverMoreRow;

	@ViewInject(id = R.id.more_layout)
	private RelativeLayout mMoreLayout;

	@ViewInject(id = R.id.my_info_layout)
	private RelativeLayout mMyInfoLayout;

	@ViewInject(id = R.id.my_love_car_layout)
	private RelativeLayout mMyLoveCarLayout;
	
	@ViewInject(id = R.id.my_commonly_used_address_layout)
	private RelativeLayout mMyCommonlyUsedAddressLayout;

	@ViewInject(id = R.id.my_pinche_coin_layout)
	private RelativeLayout mMyPincheCoinLayout;

	@ViewInject(id = R.id.my_pinche_more_layout)
	private RelativeLayout mMyMoreLayout;

	@ViewInject(id = R.id.image, parentId = R.id.more_layout)
	private ImageView mMoreImageView;// 更多

	@ViewInject(id = R.id.image, parentId = R.id.my_love_car_layout)
	private ImageView mMyLoveCarImageView;

	@ViewInject(id = R.id.my_picture)
	private CircleImageView mypicture;

	@ViewInject(id = R.id.text, parentId = R.id.more_layout)
	private TextView mMoreTextView;// 更多

	@ViewInject(id = R.id.text, parentId = R.id.my_love_car_layout)
	private TextView mMyLoveCarTextView;

	@ViewInject(id = R.id.image, parentId = R.id.my_pinche_coin_layout)
	private ImageView mMyPincheCoinImageView;

	@ViewInject(id = R.id.text, parentId = R.id.my_pinche_coin_layout)
	private TextView mMyPincheCoinTextView;

	@ViewInject(id = R.id.image, parentId = R.id.my_pinche_more_layout)
	private ImageView mMyMoreImageView;

	@ViewInject(id = R.id.text, parentId = R.id.my_pinche_more_layout)
	private TextView mMyMoreTextView;

	@ViewInject(id = R.id.my_balance_layout)
	private RelativeLayout mMyBalanceLayout;

	@ViewInject(id = R.id.my_coupon_layout)
	private RelativeLayout mMyCouponLayout;

	@ViewInject(id = R.id.user_evaluation)
	private RatingBar mUserEvaluation;

	@ViewInject(id = R.id.personal_info_addr)
	private TextView mAddr;

	@ViewInject(id = R.id.personal_info_age)
	private TextView mAge;

	@ViewInject(id = R.id.personal_info_gender)
	private TextView mGender;

	@ViewInject(id = R.id.personal_info_nick_name)
	private TextView mNickName;

	@ViewInject(id = R.id.login_picture_layout)
	private View mLoginPictureLayout;

	@ViewInject(id = R.id.no_login_picture_layout)
	private View mNoLoginPictureLayout;

	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so it lives exactly as long as
	 * the view.
	 */
	private MyBroadcastReceiver mBroadcastReceiver;

	/**
	 * Reloaded on every resume and null when logged out. The avatar code uses user.getUserId(),
	 * and it is only reached after the login check in onClick.
	 */
	private User user = null;

	private View mRootView;

	private Uri imageUri;
	/**
	 * Filled from resources in setData2View. selectImage uses these as the dialog items.
	 */
	private String[] imageWays;
	private String url = null;

	public static final String S_PINCHEMONEY = "pinchemoney";

	/**
	 * A fixed file name, so each new avatar replaces the previous file in the user's folder.
	 */
	private String mPhotoName = "image_portrait.jpg";
	/**
	 * Set before the camera starts and read when its result returns. It is saved in
	 * onSaveInstanceState so it survives the activity being recreated.
	 */
	String path;
	/**
	 * Read once per view creation and compared without regard to case against DRIVER and
	 * PASSENGER.
	 */
	private String mIdentity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.my_personal_center_activity,
				container, false);
		ViewInjectUtil.inject(this,mRootView);
		mIdentity = util.getUserIdentify(getActivity());
		if (savedInstanceState != null) {
			// The process may have been killed while the camera or gallery was in front: the
			// result that comes back needs the photo path and the user.
			path = savedInstanceState.getString("save_path");
			user = Util.getInstance().getLoginUser(getActivity());
		}
		IntentFilter intentFilter = new IntentFilter();
		// Only the show_age action is delivered to MyBroadcastReceiver.
		intentFilter.addAction("pcb.com.broadcast.action.show_age");
		mBroadcastReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mBroadcastReceiver, intentFilter);
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume so profile changes made on other screens appear when the user
		// returns.
		setData2View();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView; without it the receiver would keep a
		// reference to a destroyed view.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Called from every setData2View, which only sets the same listener on each view again.
	 */
	private void setOnClick() {
		mypicture.setOnClickListener(this);
		mNickName.setOnClickListener(this);
		mMyInfoLayout.setOnClickListener(this);
		mMyBalanceLayout.setOnClickListener(this);
		mMyPincheCoinLayout.setOnClickListener(this);
		mMyCommonlyUsedAddressLayout.setOnClickListener(this);
		mMoreLayout.setOnClickListener(this);
		mMyLoveCarLayout.setOnClickListener(this);
		mMyMoreLayout.setOnClickListener(this);
		mMyCouponLayout.setOnClickListener(this);
		mLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The two More rows are checked before the login test. The driver's row and the
		// passenger's row both open MoreActivity without a login.
		if (v == mMyMoreLayout && mIdentity.equalsIgnoreCase("DRIVER")){
			util.go2Activity(getActivity(), MoreActivity.class);
		}else if (v == mMoreLayout && mIdentity.equalsIgnoreCase("PASSENGER")) {
			util.go2Activity(getActivity(), MoreActivity.class);
		}else if(util.isUserLoging(getActivity())) {
			if (v == mypicture) {
				selectImage();
			} else if (v == mMyInfoLayout) {
				// Started with AGE_RESULT so that an age returned with result code 100 updates
				// mAge at once.
				startActivityForResult(new Intent(getActivity(),
						PersonalInfoActivity.class),
						AGE_RESULT);
			} else if (v == mMyBalanceLayout) {
				Util.getInstance().go2Activity(getActivity(), MyBalanceActivity.class);
			} else if (v == mMyPincheCoinLayout) {
				util.go2Activity(getActivity(), ExchangeCouponsActivity.class);
			} else if (v == mMyCommonlyUsedAddressLayout) {
				util.go2Activity(getActivity(), MyCommonRouteInfoActivity.class);
			} else if (v == mMyLoveCarLayout) {
				// Only drivers act on this row. With a car on record it opens MyLoveCarActivity
				// with the from_perinfo extra; without one it opens AddNewCarActivity. A
				// passenger's tap does nothing.
				if (mIdentity.equalsIgnoreCase("DRIVER")) {
					if (user.getCar() != null) {
						Intent intent = new Intent(getActivity(),
								MyLoveCarActivity.class);
						intent.putExtra("from_perinfo",
								"from_perinfo");
						startActivity(intent);
					} else {
						util.go2Activity(getActivity(),
								AddNewCarActivity.class);
					}
				}
			} else if (v == mMyCouponLayout) {
				util.go2Activity(getActivity(), MyCouponActivity.class);					
			}
		} else {
			//这些操作都是在登录状态才可以
			util.go2Activity(getActivity(),LoginActivity.class);
		}

	}

	private void selectImage() {
		// The avatar is written to a file path, so this needs a mounted SD card and shows a toast
		// otherwise.
		if(!Util.getInstance().isSDCardMounted()){
			Util.showToast(getActivity(), getResources().getString(R.string.check_sd));
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.pick_image).setItems(imageWays,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice is made by comparing the item's text with the photo
							// string: a match starts the camera, and any other item opens the
							// gallery.
							if (imageWays[which].equals(getString(R.string.my_data_image_way_photo))) {
								MyPersonalCenterFragment.this.getImageByPhoto();
							} else {
								MyPersonalCenterFragment.this.getImageByGallery();
							}
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void getImageByGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, IMAGE_RESULT);
	}

	private void getImageByPhoto() {
		// The camera writes the full-size image to this per-user file through EXTRA_OUTPUT, so the
		// CAMERA_RESULT branch reads the file and never the returned intent.
		path = util.getPath(user.getUserId() + "", mPhotoName, getActivity());
		imageUri = Uri.fromFile(new File(path));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, CAMERA_RESULT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 is checked whatever the request code was, and its userAge extra replaces
		// the shown age.
		if (resultCode == 100) {
			String userAge = data.getStringExtra("userAge");
			mAge.setText(userAge);
		}
		Bitmap bitmap = null;
		// Any result other than a cancel goes on to the image handling.
		if (resultCode != Activity.RESULT_CANCELED) {
			if (requestCode == CAMERA_RESULT) {
				if (path != null) {
					// Loads a scaled-down bitmap from the camera file and saves it back over the
					// same path.
					bitmap = util.getSmallBitmap(getActivity(), path);
					util.save(getActivity(), path, bitmap);
				}
			} else if (requestCode == IMAGE_RESULT) {
				if (data == null) {
					return;
				}
				Uri selectedImage = data.getData();
				// Turns the gallery Uri into a file path; an empty path does nothing. A scaled
				// copy is saved to the user's avatar path, and path is moved to that copy so the
				// upload sends it.
				path = util.getImagePath(getActivity(), selectedImage);
				if (!TextUtils.isEmpty(path)) {
					bitmap = util.getSmallBitmap(getActivity(), path);
					String pcbPathString = util.getPath(user.getUserId() + "",
							mPhotoName, getActivity());
					util.save(getActivity(), pcbPathString, bitmap);
					path = pcbPathString;
				}
			}
			// Only when a bitmap was produced: it is shown, the file at path is uploaded under
			// userImg, and it is kept in headBitmap.
			if (bitmap != null) {
				mypicture.setImageBitmap(bitmap);
				HttpUtil.uploadFile(getActivity(), path,"userImg","http://203.0.113.10:8080/logged/upload/allUpload.do");
				headBitmap = bitmap;
			}
		}
	}
	
	private void uploadPhoto() {
		// Builds multipart params with model userImg and the file at path. A missing file is only
		// logged, and both response handlers do nothing.
		RequestParams params = new RequestParams();
		params.put("model", "userImg");
		try {
			params.put("image", new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		HttpsClient.getClient().uploadFile(
				"",params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreateView so a camera result that arrives after recreation still finds
		// its file.
		outState.putString("save_path", path);
	}
	
	/**
	 * Once set, setData2View shows this local bitmap instead of loading the avatar URL, for as
	 * long as this fragment instance exists.
	 */
	Bitmap headBitmap = null;

	/**
	 * 将用户信息显示到界面
	 */
	private void setData2View() {
		// Without a logged-in user, only the not-logged-in layout is shown, but the listeners and
		// identity rows below are still set.
		user = Util.getInstance().getLoginUser(getActivity());
		if (user != null) {
			mLoginPictureLayout.setVisibility(View.VISIBLE);
			mNoLoginPictureLayout.setVisibility(View.GONE);
			if (headBitmap!=null) {
				mypicture.setImageBitmap(headBitmap);
			} else {
				url = util.getPhotoURL(user.getUserId());
				mypicture.displayWithUrl(url,false,false);
			}
			mNickName.setText(user.getUsername(getActivity()));
			mGender.setText(user.getGender(getActivity()));
			if (user.getAgeStr()!=null) {
				mAge.setText(user.getAgeStr());				
				mAge.setVisibility(View.VISIBLE);
			}else{
				mAge.setVisibility(View.GONE);
			}
			if (user.getResidence()!=null) {
				mAddr.setText(user.getResidence());				
				mAddr.setVisibility(View.VISIBLE);
			}else{
				mAddr.setVisibility(View.GONE);
			}
			// Shows the driver star rating for a driver identity and the passenger rating for any
			// other identity.
			mUserEvaluation.setRating("DRIVER".equalsIgnoreCase(mIdentity)?user.getStarAsDriver():user.getStarAsPassenger());

		} else {
			mLoginPictureLayout.setVisibility(View.GONE);
			mNoLoginPictureLayout.setVisibility(View.VISIBLE);
		}
		setOnClick();
		// Loaded here on each resume, which is before any tap can reach selectImage.
		imageWays = getResources()
				.getStringArray(R.array.get_image_way);
		// Driver: hide the passenger More row and show the love-car row and the driver More row,
		// setting their icon and text only when they were hidden. Passenger: show the More row and
		// hide the driver row; the love-car row is left as it is.
		if (mIdentity.equalsIgnoreCase("DRIVER")) {
			if (mMoreLayout.getVisibility()==View.VISIBLE) {
				mMoreLayout.setVisibility(View.GONE);
			}
			if (mMyLoveCarLayout.getVisibility()==View.GONE) {
				mMyLoveCarLayout.setVisibility(View.VISIBLE);
				mMyLoveCarImageView.setImageResource(R.drawable.my_love_car);
				mMyLoveCarTextView.setText(R.string.my_love_car);
			}
			if (mDriverMoreRow.getVisibility()==View.GONE) {
				mDriverMoreRow.setVisibility(View.VISIBLE);
				mMyMoreImageView.setImageResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_left_back_s);
				mMyMoreTextView.setText(R.string.my_more);
			}
		}else{
			mMoreLayout.setVisibility(View.VISIBLE);
			mMoreImageView.setImageResource(
					com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_left_back_s);
			mMoreTextView.setText(R.string.my_more);
			if (mDriverMoreRow.getVisibility()==View.VISIBLE) {
				mDriverMoreRow.setVisibility(View.GONE);
			}
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null
					&& action.equals("pcb.com.broadcast.action.show_age")) {
				String userAge = intent.getStringExtra("userAge");
				// The age is also made visible, since setData2View hides mAge when the user had no
				// age.
				mAge.setText(userAge);
				mAge.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 接收广播，此页面不做处理
	 */
	@Override
	public void doWithReceiveAction(String action, Intent intent) {
	}
}
