/*
 * Shows a paged list of helper messages and opens the screen that each tapped message's type
 * points to. onCreate injects the annotated views, wires listeners and loads page 1. Each
 * load-more pull raises page and calls loadData again; its callback appends rows to msgs, which
 * the adapter shares, and turns paging off once the last page is in. A tap looks up the message in
 * msgs, and operate dispatches on its type string. Order-related types go through goOrder, which
 * fetches the order and picks a passenger or driver screen by comparing the order's passenger id
 * with the logged-in user.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.adapter.PincheHelperAdapter;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.OrderBook;
import com.teltedor.entity.Page;
import com.teltedor.entity.PincheHelperMsg;
import com.teltedor.entity.User;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.widget.PcbListView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description:拼车小助手消息列表
 * </p>
 */
@Contextview(R.layout.pinche_helper_center)
public class PincheHelperActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Paged message list; its load-more footer drives paging and is switched off once the server
     * reports no further pages.
     */
    @ViewInject(id = R.id.message_listview)
    private PcbListView mListView;

    @ViewInject(id = R.id.common_title_back_layout)
    private LinearLayout mBackTitleLayout;

    @ViewInject(id = R.id.common_back_iv)
    private ImageView addBack;

    @ViewInject(id = R.id.common_back_title)
    private TextView addTitle;

    /**
     * Shown in place of the list when the server reports a total of zero messages.
     */
    @ViewInject(id = R.id.message_center_data_is_null)
    private TextView mNoData;

    private PincheHelperAdapter mPincheHelperAdapter;

    /**
     * Backing rows handed to the adapter in initEvent, so appending here and calling
     * notifyDataSetChanged updates the list; it grows page by page and is not cleared here.
     */
    private List<PincheHelperMsg> msgs = new ArrayList<PincheHelperMsg>();
    /**
     * 1-based page number sent with each request, raised before every load-more.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initEvent, because the annotated view fields stay null until injection
        // fills them.
        ViewInjectUtil.inject(this);
        initEvent();
        loadData();
    }

    /**
     * @Description: 绑定事件
     */
    public void initEvent() {
        mBackTitleLayout.setOnClickListener(this);
        addTitle.setVisibility(View.VISIBLE);
        addTitle.setText(getString(R.string.message_pcxzs_title));
        mListView.setOnItemClickListener(this);
        // Only loading more is enabled; pull-to-refresh is off, which is why onRefresh below does
        // nothing.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mPincheHelperAdapter = new PincheHelperAdapter(msgs, this);
        mListView.setAdapter(mPincheHelperAdapter);
        mListView.setPcbListViewListener(new PcbListView.PcbListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Raised before the request so it fetches the next page: after page 1 has loaded,
                // the pull requests page=2.
                page++;
                loadData();
            }
        });
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v == mBackTitleLayout) {
            this.finish();
        }
    }

    /**
     * @desc:获取消息列表
     * @return: void
     */
    public void loadData() {
        TypeToken<JsonResult<Page<PincheHelperMsg>>> tt = new TypeToken<JsonResult<Page<PincheHelperMsg>>>() {
        };
        RequestCallback4Dialog<Page<PincheHelperMsg>> cb = new RequestCallback4Dialog<Page<PincheHelperMsg>>
                (this,
                        tt, getString(R.string.message_center_get_data)) {
            @Override
            public void onSuccess(Page<PincheHelperMsg> t, JsonResult<Page<PincheHelperMsg>> result) {
                List<PincheHelperMsg> list = t.getRows();
                // The total counts all messages on the server, not just this page; zero or less
                // swaps the list for the empty-state text.
                if (t.getTotal() <= 0) {
                    mNoData.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    mListView.stopLoadMore();
                } else {
                    // Appends rather than replaces, so earlier pages stay visible above the new
                    // rows.
                    msgs.addAll(list);
                    mListView.setVisibility(View.VISIBLE);
                    mNoData.setVisibility(View.GONE);
                    mPincheHelperAdapter.notifyDataSetChanged();
                    mListView.stopLoadMore();
                    // Example: with pageCount 3, loading page 3 gives 3 <= 3 and turns load-more
                    // off, while pages 1 and 2 leave it on.
                    if (t.getPageCount() <= page) {
                        mListView.setPullLoadEnable(false);
                    }
                }
            }
        };
        // Sends the current page number as a query parameter; the result arrives in onSuccess
        // above.
        new PcbRequest<Page<PincheHelperMsg>>("http://203.0.113.10:8080/logged/pushMsg/getMessages.do?page=" + page, cb);

    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is shifted down by one to index msgs, so position 1 reads
        // msgs.get(0).
        PincheHelperMsg msg = msgs.get(position - 1);
        if (msg != null) {
            operate(msg);
        }
    }

    /**
     * @Description: 根据type做相应的操作
     */
    private void operate(PincheHelperMsg msg) {
        // The constant-first equals checks mean a null type matches no branch, so nothing opens;
        // unknown types also fall through without action.
        String type = msg.getType();
        if ("REG_GIFT_COIN".equals(type)) {
            util.go2Activity(this, ExchangeCouponsActivity.class);
        } else if ("REG_GIFT_COUPON".equals(type)) {
            util.go2Activity(this, MyCouponActivity.class);
        } else if ("CAR_VERIFICATION".equals(type)) {
            util.go2Activity(this, MyLoveCarActivity.class);
        } else if ("ACTIVITY".equals(type)) {
            Bundle bundle = new Bundle();
            bundle.putString("JCHD OR QCFW", "JCHD");
            bundle.putString("url", msg.getExpand());
            util.go2ActivityWithBundle(this, CarServiceActivity.class, bundle);
        } else if ("NOTICE".equals(type)) {
            // NOTICE messages open nothing.
            return;
        } else if ("RECHARGE_GOLD".equals(type)) {
            util.go2Activity(this, MyBalanceActivity.class);
        } else if ("PRIVATE_MSG".equals(type)) {
            // PRIVATE_MSG and GROUP_MSG branches are empty, so tapping those messages does
            // nothing.
            ;
        } else if ("GROUP_MSG".equals(type)) {
            ;
        } else if ("ORDER_NEW".equals(type)) {
            goOrder(msg);
        } else if ("ORDER_CANCEL".equals(type)) {
            // The stored user identity decides the screen: a driver goes to CarSharingActivity,
            // anyone else to the passenger cancel screen.
            if (util.getUserIdentify(PincheHelperActivity.this).equals("DRIVER")) {
                //转到司机在线拼车
                util.go2Activity(this, CarSharingActivity.class);
            } else {
                //转到乘客在线拼车
                util.go2Activity(this, AutoCancelOrderForPassengerActivity.class);
            }
        } else if ("ORDER_WAIT_PAYMENT".equals(type)) {
            goOrder(msg);
        } else if ("ORDER_PAID".equals(type)) {
            goOrder(msg);
        } else if ("ORDER_COMPLETE".equals(type)) {
            goOrder(msg);
        } else if ("ORDER_REMIND".equals(type)) {
            goOrder(msg);
        } else if ("COUPON_REMIND".equals(type)) {
            util.go2Activity(this, MyCouponActivity.class);
        } else if ("ORDER_MATCH_TEMP_LINE".equals(type)) {
            goOrder(msg);
        }

    }

    /**
     * @Description: 转到订单详情页
     */
    private void goOrder(PincheHelperMsg msg) {
        // For order types the expand field holds the order id; the ACTIVITY branch uses the same
        // field as a url.
        String id = msg.getExpand();
        // Only an all-digit id is fetched: "1024" proceeds, while null, "" or "12a" do nothing,
        // with no message shown.
        if (id != null && id.matches("\\d+")) {
            TypeToken<JsonResult<OrderBook>> tt = new TypeToken<JsonResult<OrderBook>>() {
            };
            RequestCallback<OrderBook> cb = new RequestCallback<OrderBook>(this, tt) {
                @Override
                public void onSuccess(OrderBook t, JsonResult<OrderBook> result) {
                    // A null order gets a toast saying the order may have been cancelled.
                    if (t != null) {
                        int pid = t.getPassengerId();
                        // A COMPLETE order leads to a rating screen; any other state leads to a
                        // detail screen.
                        boolean complete = "COMPLETE".equals(t.getState());
                        User user = util.getUser(PincheHelperActivity.this);
                        Bundle bun = new Bundle();
                        bun.putInt("orderId", t.getOrderId());
                        // If the order's passenger id equals the current user's id, the passenger
                        // screens are used; otherwise the driver screens are used.
                        if (pid == user.getUserId()) {
                            if (complete) {
                                util.go2ActivityWithBundle(PincheHelperActivity.this,
                                        PassengerForDriverScoreActivity.class, bun);
                            } else {
                                util.go2ActivityWithBundle(PincheHelperActivity.this,
                                        PassengerOrderDetailActivity.class, bun);
                            }
                        } else {
                            if (complete) {
                                util.go2ActivityWithBundle(PincheHelperActivity.this,
                                        DriverForPassengerScoreActivity.class, bun);
                            } else {
                                util.go2ActivityWithBundle(PincheHelperActivity.this,
                                        DriverOrderDetail2Activity.class, bun);
                            }
                        }
                    } else {
                        Util.showToast(PincheHelperActivity.this, "获取订单详情失败(订单可能已取消)");
                    }
                }
            };
            // The digit-only id goes into the query string; the result is handled in onSuccess
            // above.
            new PcbRequest<OrderBook>("http://203.0.113.10:8080/logged/order/getOrderByOrderId.do?orderId=" + id,
                    cb);
        }
    }
}
