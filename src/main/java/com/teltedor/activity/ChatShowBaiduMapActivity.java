/*
 * Shows a Baidu map in one of two modes, chosen by the "isShowMap" extra. In show mode, a shared
 * point from the "lat"/"lon" extras gets the location marker, and the map centres on it. Otherwise
 * the activity starts device positioning and creates a geocoder. It also lays a MapIcon over the
 * screen, and each time a drag ends, the map centre is sent for reverse geocoding. Every location
 * fix recentres the map. The lifecycle methods pass pause, resume and destroy on to the MapView,
 * and onDestroy also releases the location client and geocoder when they were created.
 */
package com.teltedor.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Constant;
import com.teltedor.util.Util;
import com.teltedor.widget.MapIcon;

/**
 * 百度地图展示：展示消息中的位置，或定位后拖动地图选点
 */
@Contextview(R.layout.chat_show_baidumap)
public class ChatShowBaiduMapActivity extends BaseActivity {

	@ViewInject(id=R.id.common_back_iv)
	private ImageView mBackView;
	@ViewInject(id=R.id.common_title_title)
	private TextView mTitleView;
	@ViewInject(id=R.id.common_title_operater)
	private TextView mSearch;

	@ViewInject(id=R.id.chat_show_baidumap)
	private MapView mMapView;
	/**百度地图引用对象**/
	private BaiduMap mBaiduMap = null;
	/**百度定位客户端引用对象**/
	private LocationClient mLocationClient = null;
	/**地理编码引用客户端**/
	private GeoCoder mGeoCoder = null;
	
	/**是否展示地图详情，而不是选择地图。**/
	private boolean isShowMap = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);
		
		//读取是否只展示地图
		Bundle bundle = getIntent().getExtras();
		// Without extras, neither initView nor initBaiduMap runs, so the back arrow gets no
		// listener and the map is left unconfigured.
		if(bundle != null){
			isShowMap = bundle.getBoolean("isShowMap", false);
			
			initView();
			initBaiduMap();
		}
		
	}

	/**初始化自定义标题栏**/
	private void initView(){
		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	/**
	 * overridePendingTransition is called right after finish so the custom exit animation replaces
	 * the default one.
	 */
	private void exit(){
		finish();
		overridePendingTransition(R.anim.main_activity_in, R.anim.choice_addr_activity_out);
	}

	/**初始化百度地图**/
	private void initBaiduMap(){
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		mMapView.showZoomControls(false);

		// The status listener is registered only when isShowMap is false. Its callback uses
		// mGeoCoder, which the else branch below creates in that case.
		if(!isShowMap){
			mBaiduMap.setOnMapStatusChangeListener(mapStatusChangeListener);
		}
		else{
			//设置地图定位的图片
			mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,
					true, BitmapDescriptorFactory.fromResource(R.drawable.location)));
		}
		//设置地图的放大倍数
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Zoom level 17 is applied once the map reports it has loaded. The centre is set
				// separately below.
				MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17.0f);
				mBaiduMap.animateMapStatus(msu);
			}
		});
		
		// Show mode draws the shared point ("lat", "lon") and centres on it, with no location
		// client and no geocoder. Pick mode starts live positioning instead.
		if(isShowMap && getIntent().hasExtra("lat")){
			// Only "lat" is checked, so a missing "lon" falls back to 0.
			double lat = getIntent().getDoubleExtra("lat", 0), lon = getIntent().getDoubleExtra("lon", 0);
			MyLocationData locData = new MyLocationData.Builder()
					.latitude(lat)
					.longitude(lon).build();
			// The my-location marker, drawn with R.drawable.location as configured above, is
			// placed at the shared point instead of at the device's position.
			mBaiduMap.setMyLocationData(locData);
			//移动到该点
			LatLng ll = new LatLng(lat, lon);
			MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(msu);
		}
		else{
			//初始化地理编码客户端
			mGeoCoder = GeoCoder.newInstance();
			
			//设置地理编码结果的监听器
			mGeoCoder.setOnGetGeoCodeResultListener(geoCoderResultListener);
			
			// Positioning runs in high-accuracy mode, and each fix is delivered to
			// mBdLocationListener after start().
			mLocationClient = Util.getInstance().getLocationClient(this, mBdLocationListener, LocationClientOption.LocationMode.Hight_Accuracy);
			mLocationClient.start();
			Util.showLongToast(this, getString(R.string.positioning));
			
			// The screen size in pixels is passed to MapIcon, which is added over the whole
			// window. An "icon" extra that is absent or 0 gives style 0, and any other value gives
			// 1; for example, icon=5 gives 1.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			getWindow().addContentView(new MapIcon(this, 
							getIntent().getIntExtra("icon", 0)==0?0:1, new Point(dm.widthPixels, dm.heightPixels)),
					params);
		}
	}
	
	/**百度定位的回调对象**/
	private BDLocationListener mBdLocationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// onDestroy sets mMapView to null, so fixes that arrive after destruction are ignored
			// here.
			if (location != null && mMapView != null) {
				// The shared Constant.mCurrentBdLocation is written only while it is still null,
				// so the first fix sticks and later fixes do not replace it.
				if(Constant.mCurrentBdLocation == null)
					Constant.mCurrentBdLocation = location;
				
				Util.printLog("定位纬度:" + location.getLatitude());
				Util.printLog("定位经度:" + location.getLongitude());
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(msu);
			}
		}
	};
	
	/**百度地图上滑动描点，地址发生改变的回调对象**/
	private BaiduMap.OnMapStatusChangeListener mapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
		@Override
		public void onMapStatusChangeStart(MapStatus mapStatus) {
		}
		
		@Override
		public void onMapStatusChangeFinish(MapStatus mapStatus) {
			// target is the map centre once movement stops. The reverse-geocode answer comes back
			// asynchronously to geoCoderResultListener.
			LatLng latLng = mapStatus.target;
			mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
		}
		
		@Override
		public void onMapStatusChange(MapStatus mapStatus) {
		}
	};
	
	/** 地理编码的回调*/
	private OnGetGeoCoderResultListener geoCoderResultListener = new OnGetGeoCoderResultListener() {
		
		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		}
		
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			
		}
	};

	@Override
	protected void onPause() {
		// The Baidu MapView has to be told about pause and resume so it can manage its rendering
		// along with the activity.
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// The location client is stopped first so no more fixes arrive. mMapView is then nulled,
		// which also makes any late callback skip its work.
		if(mLocationClient != null){
			mLocationClient.stop();
			mLocationClient = null;
		}
		if(mGeoCoder != null){
			mGeoCoder.destroy();
		}
		if(mMapView != null){
			mMapView.onDestroy();
			mMapView = null;
		}
		super.onDestroy();
	}


}
