/*
 * Shows orders near the driver's current position in a paged list with pull-to-refresh. The
 * position comes from the location cached in Constant or, if none is cached, from a LocationClient
 * whose listener caches it. Either path stores latitude and longitude as integer micro-degree
 * strings and calls searching for the first page. searching sends the encrypted centre point with
 * page and row count, and handleData then either shows the empty-state icon and note or fills
 * mOrderList and builds the adapter. Later refreshes and page loads go through
 * doRefreshOrLoadMore, which shares mCurrentPageNum, totalPageNum and the isRefresh/isLoadMore
 * flags with its callbacks.
 */
package com.teltedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.teltedor.adapter.BookInfoAdapter;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.OrderAndLine;
import com.teltedor.entity.Page;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Constant;
import com.teltedor.util.DESUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.widget.PcbListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Contextview(R.layout.nearment_order)
public class NearmentOrderActivity extends BaseActivity implements View.OnClickListener,
        PcbListView.PcbListViewListener, AdapterView.OnItemClickListener
{

    @ViewInject(id = R.id.common_title_back_layout)
    private LinearLayout mCommonBackTitleLayout;
    @ViewInject(id = R.id.common_back_title)
    private TextView mBackTitle;
    @ViewInject(id = R.id.nearment_route_info_listview)
    private PcbListView mListView;
    @ViewInject(id = R.id.my_order_icon)
    private ImageView mOrderIcon;
    @ViewInject(id = R.id.my_order_note)
    private TextView mRouteNote;

    private BookInfoAdapter mAdapter;
    private ArrayList<OrderAndLine> mOrderList;
    /**
     * Rows asked for per page, sent as "rows" by both request paths.
     */
    private static final int SITEMSIZE = 10;
    private LocationClient mLocationClient;

    /**
     * Coordinates as integer micro-degree strings; they stay null until a location is known, and
     * searching will not run without them.
     */
    private String lat;
    private String lon;

    /**
     * Only one of these is true while a request started by the list is in flight; the reply
     * handlers use them to decide whether to stop the refresh or the load-more spinner.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;
    private int mCurrentPageNum = 1;
    private int totalPageNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewInjectUtil.inject(this);
        initView();
        initMap();
    }

    private void initView()
    {
        mOrderList = new ArrayList<OrderAndLine>();
        mBackTitle.setVisibility(View.VISIBLE);
        mBackTitle.setText("附近接单");
        mCommonBackTitleLayout.setOnClickListener(this);
        mListView.setPullLoadEnable(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first resume follows onCreate with mAdapter still null, so only initMap loads data;
        // on later resumes the old rows are dropped and page 1 is fetched again through onRefresh.
        mOrderList.clear();
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
            onRefresh();
        }
    }

    private void initMap()
    {

        if (Constant.mCurrentBdLocation != null)
        {
            // Scales degrees to micro-degrees and truncates, e.g. 39.9 becomes 39900000; the cast
            // drops any fraction below one micro-degree.
            lat = String.valueOf((int) (Constant.mCurrentBdLocation.getLatitude() * 1E6));
            lon = String.valueOf((int) (Constant.mCurrentBdLocation.getLongitude() * 1E6));
            searching();
        } else
        {
            // Only reached when no location is cached; the client is kept in a field so onDestroy
            // can stop it.
            mLocationClient = util.getLocationClient(this, mBdLocationListener,
                    LocationClientOption.LocationMode.Hight_Accuracy);
            mLocationClient.start();
        }

    }

    private BDLocationListener mBdLocationListener = new BDLocationListener()
    {
        @Override
        public void onReceiveLocation(BDLocation bdLocation)
        {
            if (bdLocation != null)
            {
                // Caching the fix lets later openings of this screen skip the location client and
                // search at once.
                Constant.mCurrentBdLocation = bdLocation;
                lat = String
                        .valueOf((int) (Constant.mCurrentBdLocation.getLatitude() * 1E6));
                lon = String
                        .valueOf((int) (Constant.mCurrentBdLocation.getLongitude() * 1E6));
                searching();
            } else
            {
                // No search is made on this path and lat/lon stay as they were, so the list stays
                // empty.
                Util.showToast(NearmentOrderActivity.this, "哎呀！你在哪里啊，找不到位置啊^-^");
                util.setCanSwitchIdentify(NearmentOrderActivity.this, true);
            }
        }
    };

    private void searching()
    {
        if (lat == null || lon == null)
        {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("rows", String.valueOf(SITEMSIZE));
        params.put("page", String.valueOf(mCurrentPageNum));
        String centerPoints = null;
        try
        {
            // The point is sent longitude first, e.g. "116400000,39900000"; if encryption throws,
            // centerPoints stays null and is still put into params.
            centerPoints = DESUtil.encryptPoint(String.valueOf(lon) + "," + String.valueOf(lat));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        params.put("centerPoints", centerPoints);// 经纬度需要加密
        TypeToken<JsonResult<Page<OrderAndLine>>> typeToken =
                new TypeToken<JsonResult<Page<OrderAndLine>>>()
                {
                };
        RequestCallback4Dialog<Page<OrderAndLine>> callback =
                new RequestCallback4Dialog<Page<OrderAndLine>>(this, typeToken, "正在获取附近信息")
                {

                    @Override
                    public void onSuccess(Page<OrderAndLine> page,
                                          JsonResult<Page<OrderAndLine>> result)
                    {
                        if (result != null && result.isSuccess())
                        {
                            // The page count and page number are taken from the reply rather than
                            // from what was asked for.
                            totalPageNum = page.getPageCount();
                            totalPageNum = result.getData().getPageCount();

                            mCurrentPageNum = page.getPageNumber();
                            mCurrentPageNum = result.getData().getPageNumber();

                            // Load-more stays enabled only while pages remain, e.g. page 1 of 3
                            // enables it and page 3 of 3 disables it.
                            mListView.setPullLoadEnable(mCurrentPageNum != totalPageNum);
                            List<OrderAndLine> bookList = result.getData().getRows();
                            // The first result goes through handleData, which creates the adapter
                            // and so makes refresh and load-more reachable.
                            handleData(bookList, mCurrentPageNum == totalPageNum);

                        } else
                        {
                            Util.showToast(NearmentOrderActivity.this,
                                    getString(R.string.request_data_error));
                        }
                    }

                };
        new PcbRequest<>("http://203.0.113.10:8080/order/getNears4Driver.do", params, callback);

    }

    @Override
    public void onRefresh()
    {
        // Going back to page 1 and assuming one page means a load-more before the reply arrives is
        // refused by onLoadMore's check, since 1 + 1 is not at most 1.
        isRefresh = true;
        mCurrentPageNum = 1;
        totalPageNum = 1;
        doRefreshOrLoadMore();

    }

    /**
     * Sends the same request as searching but without a progress dialog. It is reached only once
     * the adapter exists, which needs a successful search, so lat and lon are already set here.
     */
    private void doRefreshOrLoadMore()
    {

        Map<String, String> params = new HashMap<String, String>();
        params.put("rows", String.valueOf(SITEMSIZE));
        params.put("page", String.valueOf(mCurrentPageNum));
        String centerPoints = null;
        try
        {
            centerPoints = DESUtil.encryptPoint(String.valueOf(lon) + "," + String.valueOf(lat));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        params.put("centerPoints", centerPoints);// 经纬度需要加密
        TypeToken<JsonResult<Page<OrderAndLine>>> typeToken =
                new TypeToken<JsonResult<Page<OrderAndLine>>>()
                {
                };
        RequestCallback<Page<OrderAndLine>> callback =
                new RequestCallback<Page<OrderAndLine>>(this, typeToken)
                {

                    @Override
                    public void onSuccess(Page<OrderAndLine> page,
                                          JsonResult<Page<OrderAndLine>> result)
                    {
                        // The flags are reset whatever the result, and on a refresh the old rows
                        // are dropped only when a reply arrives, so the list stays filled during
                        // the pull.
                        if (isRefresh)
                        {
                            isRefresh = false;
                            mListView.stopRefresh();
                            mOrderList.clear();
                            mAdapter.notifyDataSetChanged();
                        } else if (isLoadMore)
                        {
                            isLoadMore = false;
                            mListView.stopLoadMore();
                        }
                        if (result != null && result.isSuccess())
                        {
                            totalPageNum = page.getPageCount();
                            totalPageNum = result.getData().getPageCount();
                            // Equality with the page count ends paging, e.g. page 2 of 2 turns
                            // load-more off.
                            if (mCurrentPageNum == totalPageNum)
                            {
                                mListView.setPullLoadEnable(false);
                            } else
                            {
                                mListView.setPullLoadEnable(true);
                            }
                            List<OrderAndLine> pinches = result.getData().getRows();
                            // Empty or null rows leave the list as it is, so a refresh that
                            // returns nothing shows an empty list rather than the empty-state icon
                            // that handleData would show.
                            if (pinches != null && pinches.size() > 0)
                            {
                                mOrderList.addAll(pinches);
                                mAdapter.notifyDataSetChanged();
                            }


                        }
                    }

                    @Override
                    public void onFail(String errorType, String errorMsg)
                    {
                        Util.showToast(NearmentOrderActivity.this, errorMsg);
                    }

                    @Override
                    public void onEnd()
                    {
                        // 请求失败时标志未复位：停止刷新或加载，没取到的页下次再取
                        if (isRefresh)
                        {
                            isRefresh = false;
                            mListView.stopRefresh();
                        } else if (isLoadMore)
                        {
                            isLoadMore = false;
                            mListView.stopLoadMore();
                            // This undoes the increment made in onLoadMore: loading page 2 from
                            // page 1 fails, the counter returns to 1, and the next pull asks for
                            // page 2 again.
                            mCurrentPageNum--;
                        }
                    }
                };
        callback.setAutoOperateUnlogin(false);
        new PcbRequest<>("http://203.0.113.10:8080/order/getNears4Driver.do", params, callback);

    }

    @Override
    public void onLoadMore()
    {
        // Requests a next page only if one exists, e.g. on page 3 of 3 the test is 4 <= 3 and
        // nothing is sent.
        if (mCurrentPageNum + 1 <= totalPageNum)
        {
            isLoadMore = true;
            mCurrentPageNum++;
            doRefreshOrLoadMore();
        }

    }

    /**
     * An empty or null first page hides the list, turns off pull-to-refresh and shows the icon and
     * note; otherwise the rows are appended to the shared list and a new adapter is built over it.
     */
    private void handleData(List<OrderAndLine> bookList, Boolean isLastPage)
    {
        if ((bookList == null) || (bookList.size() <= 0))
        {
            mListView.setVisibility(View.GONE);
            mListView.setPullRefreshEnable(false);
            mOrderIcon.setVisibility(View.VISIBLE);
            mRouteNote.setVisibility(View.VISIBLE);
        } else
        {
            mOrderList.addAll(bookList);
            setListAdapter(mOrderList);
            if (isLastPage)
            {

            }
        }
    }

    /**
     * A new adapter is made over the same list each time it is called, and the item-click and pull
     * listeners are registered only here.
     */
    private void setListAdapter(ArrayList<OrderAndLine> data)
    {
        mAdapter = new BookInfoAdapter(data, this, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setPcbListViewListener(this);
    }

    @Override
    public void onClick(View view)
    {
        if (view == mCommonBackTitleLayout)
        {
            finish();
        }

    }

    @Override
    protected void onDestroy()
    {
        // A client exists only when no location was cached at start; stopping it ends location
        // updates for this screen.
        if (mLocationClient != null)
        {
            mLocationClient.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {

            // The row id, not the position, indexes mOrderList; any exception, such as a bad index
            // or a null type, is swallowed and the tap does nothing.
            OrderAndLine info = mOrderList.get((int) id);
            // "COMMONLINE" rows hand the whole object to the first detail screen, while all other
            // rows pass only the order id to the second.
            if (info.getType().equals("COMMONLINE"))
            {
                startActivity(new Intent(NearmentOrderActivity.this, DriverOrderDetailActivity.class).putExtra("info", info));
            } else
            {
                startActivity(new Intent(NearmentOrderActivity.this, DriverOrderDetail2Activity.class).putExtra("orderId", info.getLineAndOrderId()));
            }
        } catch (Exception e)
        {
        }
    }

}
