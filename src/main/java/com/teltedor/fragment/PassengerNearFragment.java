/*
 * Shows the passenger's position on a map and marks nearby drivers returned by a server. After the
 * activity is created it checks the GPS provider and offers the location settings screen, sets up
 * the map, then either reuses the stored fix in Constant.mCurrentBdLocation or starts a
 * high-accuracy location client whose listener stores a new fix there. Either path places a
 * position marker, zooms to level 17 and sends the encrypted micro-degree coordinates in a
 * nearby-driver request, and each returned driver becomes a marker recorded in markers. Map view
 * lifecycle calls are forwarded from onResume, onPause and onDestroy.
 */
package com.teltedor.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.teltedor.activity.R;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.NearPoint;
import com.teltedor.util.Constant;
import com.teltedor.util.DESUtil;
import com.teltedor.util.Interfaces;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.Util;
import com.teltedor.widget.PcbConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PassengerNearFragment extends BaseFragment implements View.OnClickListener,Interfaces.ComponentCommunication{
	private MapView mMapView;
	
	private ImageView mLocatedView; // 回到我的实时定位
	private BaiduMap mBaiduMap;
	private LocationClient mLocationClient;
	private LocationManager mLocationManager;
	private View mRootView;

	/**
	 * Latest driver list from the server; it is replaced on each successful response.
	 */
	private ArrayList<NearPoint> nears;

    /**
     * Maps each driver marker back to the NearPoint it was drawn from, in the server's order;
     * entries are only ever added here.
     */
    private LinkedHashMap<Marker, NearPoint> markers = new LinkedHashMap<>();
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.passenger_near_fragment, container, false);
        mMapView = (MapView) mRootView.findViewById(R.id.passenger_near_mapview);
        mLocatedView = (ImageView) mRootView.findViewById(R.id.passenger_near_located);
		return mRootView;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The GPS check runs before initMap, and initMap also starts locating and the driver
		// request, so the click listener on mLocatedView is attached last.
		getLocationService();
		
		initMap();
		
		mLocatedView.setOnClickListener(this);
	}


	private void getLocationService() {
		  mLocationManager = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));  
	        // Only the GPS provider is checked, so the dialog appears even when network location
	        // is on.
	        if (!mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {  
	            showDiaLog();
	        }  
	}

	private void showDiaLog() {
		util.showDialog(getActivity(), "请打开GPS开关，以便于司机能尽快接到您", getString(R.string.confirm), getString(R.string.order_operate_cancle), new PcbConfirmDialog.OnOkOrCancelClickListener() {
			@Override
			public void onOkClick(int type) {
				// Only the OK button opens the settings screen; if it cannot be opened, the
				// exception is swallowed and the map still loads.
				if (type == PcbConfirmDialog.OK) {
					 try {
						 Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						 startActivityForResult(intent, 0);  
					} catch (Exception e) {
					}
				}
			}
		});
	}
	
	
	/**
     * baiduMap初始化地图
     */
    private void initMap() {
        if (mMapView != null) {
            mBaiduMap = mMapView.getMap();
            // The built-in location layer stays off; the position is shown by the marker that
            // setLocation2Map adds.
            mBaiduMap.setMyLocationEnabled(false);
            mBaiduMap.getUiSettings().setCompassEnabled(false); // 不显示指南针
            mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false); // 不允许改变角度
            mBaiduMap.getUiSettings().setRotateGesturesEnabled(false); // 不允许旋转地图
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL); // 地图主视图
			// 设置是否显示缩放控件
			mMapView.showZoomControls(false);
     
            mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                @Override
                public boolean onMapPoiClick(MapPoi arg0) {
                    return false;
                }

                @Override
                public void onMapClick(LatLng latLng) {
                }
            });
            
         // 地图marker点击事件
    		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
    			@Override
    			public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes marker taps so the map does no default handling for
                    // them.
                    return true;
    			}
    		});
            // Locating and loading drivers only start when the map view was found in the layout.
            getLocationAndNears();
        }
    }
    
    /**
     * 设置当前定位点到地图中
     * 
     * @param bdLocation
     */
    private void setLocation2Map(BDLocation bdLocation) {
        if (mBaiduMap != null) {
            // 使用百度本身的loc图标显示当前位置
            MarkerOptions ooA = new MarkerOptions().position(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_voice_mode_horizontal_night)).zIndex(9);

            if (ooA != null) {
                // Each call adds another position marker; none are removed here.
                mBaiduMap.addOverlay(ooA);
            }

            MyLocationData locData = new MyLocationData.Builder().accuracy(bdLocation.getRadius()).latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // Centres on the fix at zoom 17, the same level the locate button uses.
            MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()), 17);
            mBaiduMap.animateMapStatus(msu);
        }
    }

    /**
     * 获取当前位置以及附近司机信息
     */
    private void getLocationAndNears() {
        // 如果已保存了定位信息直接使用
        if (Constant.mCurrentBdLocation != null) {
            // Constant.mCurrentBdLocation is a static field, so a fix from an earlier screen is
            // reused without starting the location client.
            setLocation2Map(Constant.mCurrentBdLocation);
            // 获取附近司机信息
            getNearDrivers(Constant.mCurrentBdLocation);
        } else {
            // 重新定位
            startGetLocation();
        }
    }
    
    /**
     * 启动定位服务
     */
    private void startGetLocation() {
    	// The client delivers fixes to mBdLocationListener and is stopped in onStop.
    	mLocationClient = Util.getInstance().getLocationClient(getActivity(), mBdLocationListener, LocationClientOption.LocationMode.Hight_Accuracy);
    		mLocationClient.start();
	}
    
    
    private BDLocationListener mBdLocationListener = new BDLocationListener() {

        /**
         * 定位请求回调函数
         * 
         * @param location
         *            定位结果
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                // Storing the fix lets the locate button and later instances of this screen reuse
                // it.
                Constant.mCurrentBdLocation = location;
                setLocation2Map(location);
                // 获取附近司机信息
                getNearDrivers(location);
            } else {
                Util.showToast(getActivity(), "哎呀！你在哪里啊，找不到位置啊^-^");
                // With no fix, no driver request is made, so switching is re-enabled here just as
                // the request callbacks do.
                Util.getInstance().setCanSwitchIdentify(getActivity(), true);
            }
        }
    };
    
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	mMapView.onResume();
    }
    
	
	  // 获取附近的司机信息
  	protected void getNearDrivers(BDLocation currentLocation) {
  		Map<String, String> params = new HashMap<String, String>();
  		String centerPoints = null;
		try {
			// Degrees are scaled to integer micro-degrees before encryption, e.g. longitude
			// 116.404 and latitude 39.915 give "116404000,39915000"; the cast truncates toward
			// zero. If encryption throws, centerPoints stays null and is still put into params.
			centerPoints = DESUtil.encryptPoint((int) (currentLocation.getLongitude() * 1000000) + "," + (int) (currentLocation.getLatitude() * 1000000));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		params.put("centerPoints", centerPoints);
		Util.printLog("获取附近：" + params);
		TypeToken<JsonResult<ArrayList<NearPoint>>> token = new TypeToken<JsonResult<ArrayList<NearPoint>>>() {
		};
		RequestCallback<ArrayList<NearPoint>> callback = new RequestCallback<ArrayList<NearPoint>>(getActivity(), token) {

			@Override
			public void onSuccess(ArrayList<NearPoint> list, JsonResult<ArrayList<NearPoint>> result) {
				// Nothing is drawn if the map was never set up or the response carries no result
				// object.
				if (mBaiduMap == null || result == null)
					return;
				nears = list;

				// The list inside the result object is the one used from here on.
				nears = result.getData();

				// An empty or missing list still re-enables switching before returning.
				if (nears == null || nears.size() <= 0) {
					Util.getInstance().setCanSwitchIdentify(getActivity(), true);
					return;
				}
				Util.printLog("附近的司机共有:" + nears.size());
				for (NearPoint nearDriver : nears) {

					// 地图描点
					MarkerOptions ooA = new MarkerOptions().position(new LatLng(nearDriver.getPointLat() / 1E6, nearDriver.getPointLon() / 1E6))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.wheel_tag)).zIndex(9);
					if (ooA != null && mBaiduMap != null) {
						Marker driverMarker;
						try {
							// addOverlay returns an Overlay; it is cast because MarkerOptions
							// produce markers. A failure for one driver is skipped so the
							// remaining drivers are still drawn.
							driverMarker = (Marker) mBaiduMap.addOverlay(ooA);
							driverMarker.setTitle(nearDriver.getUsername());
							markers.put(driverMarker, nearDriver);
						} catch (Exception e) {
						}

					} else {
						return;
					}
				}
				Util.getInstance().setCanSwitchIdentify(getActivity(), true);
			}

			@Override
			public void onFail(String errorType, String errorMsg) {
				Util.getInstance().setCanSwitchIdentify(getActivity(), true);
				Util.printLog("获取附近失敗" + errorMsg);
			}
		};
		callback.setAutoOperateUnlogin(false);
		// The request object is not kept; its outcome arrives only through callback.
		new PcbRequest<>("http://203.0.113.10:8080/commonLine/getNears.do", params, callback);

  	}
	

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	 @Override
     public void onStop() {
         super.onStop();
         // mLocationClient is set only when a fresh fix was requested, hence the null check.
         if (mLocationClient != null) {
             mLocationClient.stop();
         }
     }

    @Override
    public void onDestroy() {
        // The location layer is switched off before the map view is destroyed and released.
        if (mBaiduMap != null) {
            mBaiduMap.setMyLocationEnabled(false);
        }
        if (mMapView != null) {
        	mMapView.onDestroy();   
        	mMapView = null;
        }
        super.onDestroy();
        Util.printLog(getClass().getSimpleName()+"_________________onDestroy");
    }
	
	@Override
	public void onClick(View v){
	    // Does nothing until a fix has been stored.
	    if(v == mLocatedView && Constant.mCurrentBdLocation!=null){
	    	animat2Point(new LatLng(Constant.mCurrentBdLocation.getLatitude(), Constant.mCurrentBdLocation.getLongitude()), 17);
	    }
	}
	
	
	/**
     *  平滑动画到一个点
     * @param llA 坐标
     * @param zoom 地图级别
     */
    private void animat2Point(LatLng llA,float zoom) {
		MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(llA,zoom);
        mBaiduMap.animateMapStatus(msu);
    }

	/**
	 * Received actions are ignored by this screen.
	 */
	@Override
	public void doWithReceiveAction(String action, Intent intent) {
	}

}
