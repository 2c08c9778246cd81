/*
 * Lets the user pick a place, either by moving a map or by searching text, and returns it to the
 * caller as an Address. Two panels alternate: ll_mapsearch holds the map and a list of nearby
 * POIs, and ll_atsearch holds suggestion and history lists. A one-shot location fix centres the
 * map and records the current city. Lifting a finger off the map, or picking a suggestion or
 * history entry, ends in a reverse-geocode lookup that refills the POI list. Picking a suggestion
 * also saves it to the local history table. Tapping a POI builds the Address and finishes with a
 * result code chosen by the "addr" extra.
 */
package com.teltedor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.teltedor.adapter.HistoryAddrListAdapter;
import com.teltedor.adapter.PoiInfoListAdapter;
import com.teltedor.db.bean.HistoryAddressTB;
import com.teltedor.entity.Address;
import com.teltedor.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PoiSearchActivity extends BaseActivity implements
        OnGetSuggestionResultListener {
    // 地图相关模块
    private BaiduMap mBaiduMap;

    /**
     * Only one GeoCoder is kept live: myGeoCoder and geocoderToll destroy this one before creating
     * its replacement.
     */
    private GeoCoder geoCoder;

    /**
     * Suggestion service whose results come back through onGetSuggestionResult.
     */
    private SuggestionSearch mSuggestionSearch;

    // UI相关控件
    private ListView lv_poi;

    /**
     * Shows suggestion strings; its positions index into list.
     */
    private ListView lv_search;

    /**
     * Shows saved addresses from HistoryAddressTB; it is visible while the search box is empty.
     */
    private ListView lv_history;

    private EditText et_searchkey;

    private TextView tv_search;

    /**
     * Search panel holding the suggestion and history lists; it is shown in place of ll_mapsearch.
     */
    private LinearLayout ll_atsearch;

    /**
     * Map panel with the POI list; setting one panel VISIBLE is paired with setting the other
     * GONE.
     */
    private LinearLayout ll_mapsearch;

    private TextView tv_back;

    private TextView tv_back2;

    private PoiInfoListAdapter poiInfoListAdapter;

    private ArrayAdapter<String> sugAdapter;

    private HistoryAddrListAdapter historyAddrListAdapter;

    /**
     * Read from the "addr" extra, defaulting to 0; it chooses the result code in setReturnData.
     */
    private int mExtraType;

    /**
     * Suggestion texts rebuilt on each suggestion result and shared with sugAdapter.
     */
    private List<String> list = new ArrayList<String>();

    /**
     * City name from the location fix; it stays null until the first fix and scopes both
     * suggestion and geocode requests.
     */
    private String nowCity = null;

    /**
     * City code string from the location fix, parsed to an int when a POI is chosen; it stays null
     * before the first fix.
     */
    private String cityId = null;

    /**
     * Stopped after the first fix and again in onStop.
     */
    private LocationClient mLocationClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poisearch_layout);
        initView();
        // The location fix arrives asynchronously; its handler returns early if mBaiduMap,
        // assigned a few lines below, is still null.
        startLocation();

        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(this);

        mBaiduMap = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getBaiduMap();
        // Starts at zoom level 16; the location fix later moves the centre without changing the
        // zoom.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(16).build()));

        // Poi适配器
        poiInfoListAdapter = new PoiInfoListAdapter(PoiSearchActivity.this);
        lv_poi.setAdapter(poiInfoListAdapter);

        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {

            @Override
            public void onTouch(android.view.MotionEvent event) {
                // Only on finger lift, so dragging does not start a lookup for every move; the map
                // centre (target) is reverse-geocoded.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    LatLng latLng = mBaiduMap.getMapStatus().target;
                    myGeoCoder(latLng);

                }

            }
        });

        historyAddrListAdapter = new HistoryAddrListAdapter(this);
        lv_history.setAdapter(historyAddrListAdapter);

    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Missing extra gives 0, which setReturnData maps to result code 205.
        mExtraType = getIntent().getIntExtra("addr", 0);
        lv_poi = (ListView) findViewById(R.id.lv_poi);
        lv_search = (ListView) findViewById(R.id.lv_search);
        lv_history = (ListView) findViewById(R.id.lv_history);
        et_searchkey = (EditText) findViewById(R.id.et_searchkey);
        tv_search = (TextView) findViewById(R.id.tv_search);

        ll_atsearch = (LinearLayout) findViewById(R.id.ll_atsearch);
        ll_mapsearch = (LinearLayout) findViewById(R.id.ll_mapsearch);

        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back2 = (TextView) findViewById(R.id.tv_back2);

        tv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Returns from the search panel to the map without leaving the screen.
                ll_atsearch.setVisibility(View.GONE);
                ll_mapsearch.setVisibility(View.VISIBLE);
            }
        });

        tv_back2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the screen without setting a result.
                finish();
            }
        });

        tv_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showHistory();
            }
        });

        // 编辑框输入监听
        et_searchkey.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // Empty text switches to history. Non-empty text asks for suggestions in nowCity
                // only when the network is up; otherwise old suggestions stay on screen.
                if (cs.length() <= 0) {
                    // 输入为空时显示历史记录
                    lv_search.setVisibility(View.GONE);
                    lv_history.setVisibility(View.VISIBLE);
                    // showHistory also makes the search panel visible and reloads the history
                    // rows.
                    showHistory();
                } else if (util.isNetworkAvailable(PoiSearchActivity.this)) {
                    /**
                     * 使用建议搜索服务获取建议列表，结果在onGetSuggestionResult()中更新
                     */
                    mSuggestionSearch.requestSuggestion((new SuggestionSearchOption())
                            .keyword(cs.toString()).city(nowCity));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        lv_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so the map and POI list are not covered after the switch.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // 保存历史地址
                String addr = list.get(position);
                // Deletes any saved row with the same address before saving it again, so choosing
                // a place twice leaves one row, not two.
                HistoryAddressTB historyAddressTB = new Select().from(
                        HistoryAddressTB.class).where("address = ?", addr)
                        .executeSingle();
                if (historyAddressTB != null) {
                    historyAddressTB.delete();
                }

                // The fresh row is created after the delete, so the address is stored once.
                HistoryAddressTB newHistory = new HistoryAddressTB();
                newHistory.address = list.get(position);
                newHistory.save();

                // 切换到地图并定位
                geocoderToll(list.get(position));
            }
        });

        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // History entries are geocoded again each time, since only the address text is
                // stored.
                geocoderToll(historyAddrListAdapter.getItem(position).address);
            }
        });
        lv_poi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows come from the last reverse-geocode result loaded into the adapter.
                PoiInfo poiinfo = poiInfoListAdapter.getItem(position);
                Address address = new Address();
                address.setAddress(poiinfo.address);
                address.setCity(nowCity);
                // Before the first location fix cityId is null, and the Address is returned
                // without a city id.
                if (cityId != null) {
                    address.setCityId(Integer.parseInt(cityId));
                }
                address.setName(poiinfo.name);
                // Degrees are scaled by 1e6 and truncated to int: a latitude of 39.915123 becomes
                // 39915123.
                address.setLat((int) (poiinfo.location.latitude * 1e6));
                address.setLng((int) (poiinfo.location.longitude * 1e6));
                setReturnData(address);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // myGeoCoder and geocoderToll release the GeoCoder they replace; the last one is released
        // here.
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        if (mSuggestionSearch != null) {
            mSuggestionSearch.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 获取POI详情搜索结果，得到searchPoiDetail返回的搜索结果
     */
    public void onGetPoiDetailResult(PoiDetailResult result) {
        // Shows the result's name and address as a toast, or a not-found toast on any error code.
        if (result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(PoiSearchActivity.this, "抱歉，未找到结果",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PoiSearchActivity.this,
                    result.getName() + ": " + result.getAddress(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取联想关键字搜索结果
     */
    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        // A null result or suggestion list leaves both lists exactly as they were.
        if (res == null || res.getAllSuggestions() == null) {
            return;
        } else {
            lv_search.setVisibility(View.VISIBLE);
            lv_history.setVisibility(View.GONE);
            // Cleared and rebuilt so lv_search positions match the entries of this result only.
            list.clear();
            for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
                if (info.key != null) {
                    // Entries without a key are skipped; the others join city, district and key
                    // with no separator, e.g. "A" + "B" + "C" gives "ABC".
                    list.add(info.city + info.district + info.key);
                }
            }
            // A new adapter is built over list for every result and set on lv_search.
            sugAdapter = new ArrayAdapter<String>(PoiSearchActivity.this,
                    android.R.layout.simple_dropdown_item_1line, list);

            lv_search.setAdapter(sugAdapter);
            sugAdapter.notifyDataSetChanged();
        }
    }

    // 定位
    private void startLocation() {
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        // bd09ll coordinates match the Baidu map, so the fix can be used on it without conversion.
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setIsNeedAddress(true);
        // Battery-saving mode with address lookup on, which lets the fix carry the city name and
        // code read below.
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.start();

        mLocationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                // The fix is dropped if it is null or the map is not yet set up.
                if (location == null || mBaiduMap == null)
                    return;

                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                if (mBaiduMap != null) {
                    // 改变当前地图位置
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                    mBaiduMap.animateMapStatus(u);
                }
                // Fills the POI list for the located point, as a map touch would.
                myGeoCoder(ll);
                nowCity = location.getCity();
                cityId = location.getCityCode();
                // Stopping here makes the location one-shot: later moves come only from the user.
                mLocationClient.stop();
            }
        });
    }

    /**
     * 反地理编码
     *
     * @param latLng
     */
    private void myGeoCoder(LatLng latLng) {
        // Releases the previous coder, so only the newest request can still deliver results.
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        geoCoder = GeoCoder.newInstance();
        ReverseGeoCodeOption geoCodeOption = new ReverseGeoCodeOption();
        geoCodeOption.location(latLng);
        // The request is sent, then the listener is attached to the same coder; its result
        // replaces the POI list.
        geoCoder.reverseGeoCode(geoCodeOption);
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // Cleared first, so a lookup that finds nothing leaves an empty list plus a toast.
                poiInfoListAdapter.clear();
                List<PoiInfo> poiInfos = result.getPoiList();
                if (poiInfos != null && poiInfos.size() > 0) {
                    poiInfoListAdapter.loadList(poiInfos);
                } else {
                    Util.showToast(PoiSearchActivity.this, "抱歉，未找到结果");
                }

            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult arg0) {
            }
        });
    }

    /**
     * 地理编码
     *
     * @param address
     */
    private void geocoderToll(String address) {
        // Same release step as in myGeoCoder; the coder created here is in turn destroyed by the
        // myGeoCoder call in its result.
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        geoCoder = GeoCoder.newInstance();
        GeoCodeOption codeOption = new GeoCodeOption();
        codeOption.address(address);
        // Scopes the lookup to the located city; it is null before the first fix.
        codeOption.city(nowCity);
        geoCoder.geocode(codeOption);
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Util.showToast(PoiSearchActivity.this, "抱歉，未找到结果");
                    return;
                }
                // Reverse-geocodes the found point so the POI list shows places around it.
                myGeoCoder(result.getLocation());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(result
                        .getLocation());
                mBaiduMap.animateMapStatus(u);
                // Moves back to the map panel so the user can pick from the refreshed POI list.
                ll_atsearch.setVisibility(View.GONE);
                ll_mapsearch.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 显示历史记录
     */
    private void showHistory() {
        ll_atsearch.setVisibility(View.VISIBLE);
        ll_mapsearch.setVisibility(View.GONE);
        historyAddrListAdapter.clear();
        // Rows are sorted by address text, descending, not by when they were saved: "B" comes
        // before "A".
        List<HistoryAddressTB> historyAddressTBs = new Select().from(
                HistoryAddressTB.class).orderBy("address desc").execute();
        if (historyAddressTBs != null && historyAddressTBs.size() > 0) {
            historyAddrListAdapter.loadList(historyAddressTBs);
        }
    }

    private void setReturnData(Address address) {
        Intent intent = new Intent();
        intent.putExtra("address", address);
        // Extra 0 gives result code 205 and extra 1 gives 206; other values set no result, but the
        // screen still closes.
        if (mExtraType == 0) {
            setResult(205, intent);
        } else if (1 == mExtraType) {
            setResult(206, intent);
        }
        exit();
    }

    @SuppressWarnings("deprecation")
    private void exit() {
        finish();
        // Replaces the default closing transition with the app's own enter and exit animations.
        overridePendingTransition(R.anim.main_activity_in,
                R.anim.choice_addr_activity_out);
    }
}
