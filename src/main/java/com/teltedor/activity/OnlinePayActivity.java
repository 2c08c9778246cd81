/*
 * Shows the checkout screen for a booked ride order and submits its payment. The order comes in
 * the launching intent, and initView fills in the prices. It also builds a radio list from the
 * insured persons stored in the local database and wires up the listeners, while onCreate fetches
 * the balance and the coupon count. Tapping pay opens a confirm dialog, which starts a location
 * fix; the location listener then calls pay, which checks the insurance, agreement and payment
 * method before posting the order. The reply either opens the order detail screen or launches
 * AliPayActivity, whose result, like coupon choice and password setup, comes back through
 * onActivityResult.
 */
package com.teltedor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.teltedor.alipay.AlipayOrderInfo;
import com.teltedor.db.bean.InsuranceInfoTB;
import com.teltedor.entity.BaseContentInfo;
import com.teltedor.entity.BaseStringContentInfo;
import com.teltedor.entity.Coupon;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.MyPincheCoinAndBalance;
import com.teltedor.entity.OrderBook;
import com.teltedor.entity.Page;
import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.DESUtil;
import com.teltedor.util.HttpsClient;
import com.teltedor.util.ObjectResponseHandler;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.RequestCallback4Dialog;
import com.teltedor.util.Util;
import com.teltedor.widget.PcbConfirmDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 付款界面
 */
@Contextview(R.layout.online_pay_activity)
public class OnlinePayActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.common_back_title)
    private TextView addTitle;
    @ViewInject(id = R.id.common_back_iv)
    private ImageView addBack;
    @ViewInject(id = R.id.online_pay_order_price)
    private TextView mOrderPrice;
    @ViewInject(id = R.id.online_pay_distance)
    private TextView mOrderDistance;   //路程

    // 保单信息
    @ViewInject(id = R.id.online_pay_real_name_cotent)
    private EditText mOrderRealName;
    @ViewInject(id = R.id.online_pay_identity_card_content)
    private EditText mIdentityCardNum;
    @ViewInject(id = R.id.cb_read_and_agree)
    private CheckBox cb_read_and_agree;//我已阅读并同意
    @ViewInject(id = R.id.tv_agreement)
    private TextView tv_agreement;   //"太平保险"
    // 优惠券
    @ViewInject(id = R.id.online_pay_coupon_content)
    private TextView mSelectCoupanPrice;
    /**
     * Starts as the order's price from the intent and is never changed afterwards; setCost always
     * computes from this value.
     */
    private double mCurrentOrderMoney; // 当前总价
    /**
     * Only written by setCost when a coupon is chosen; nothing in this class reads it back.
     */
    private double mUseCouponMoney; // 优惠券面值
    /**
     * Amount shown in the confirm dialog and in mOrderPrice; it stays 0 until setCost runs from
     * initView.
     */
    private double mActualMoney; // 当先支付价格;
    private double mOrderJourney;
    @ViewInject(id = R.id.online_pay_before_on_sale_content)
    private TextView mBeforeOnSalePrice;

    @ViewInject(id = R.id.common_title_back_layout)
    private LinearLayout mBackTitleLayout;
    @ViewInject(id = R.id.pay_pay_btn)
    private Button mConfirmBtn;

    @ViewInject(id = R.id.ll_radio)
    private RadioGroup ll_radio;

    @ViewInject(id = R.id.home_search_work_layout)
    private RelativeLayout home_search_work_layout;
    /**
     * Filled once in initView; checkInsurance reads its own local list, so records it saves later
     * do not appear here until the screen is recreated.
     */
    List<InsuranceInfoTB> insuranceInfoTBs = null;


    // 支付密码


    @ViewInject(id = R.id.btn_setpassword)
    private Button btn_setpassword;  //"设置支付密码"按钮
    @ViewInject(id = R.id.rg_pay)
    private RadioGroup rg_pay;       //支付方式
    /**
     * Read once from the stored user in initView; after a successful password setup,
     * onActivityResult switches the views directly without updating this flag.
     */
    private Boolean isSettingPayPsw; // 设置密码
    @ViewInject(id = R.id.online_pay_input_payment_password)
    private EditText mInputPaymentPassword; //支付密码输入框
    @ViewInject(id = R.id.ll_pay_password)
    private LinearLayout ll_pay_password;

    /**
     * Taken from the "order" intent extra; every method that uses it assumes it is present.
     */
    private OrderBook order;
    /**
     * Null means no coupon, which setCost treats as paying the full order price; it is replaced by
     * whatever the "coupon" extra holds on any activity result that carries data.
     */
    private Coupon coupon = null;
    private LocationClient mLocationClient;
    public ProgressDialog myDialog = null;
    /**
     * Handles a single fix: it closes the "please wait" dialog, stops the client so no further
     * fixes arrive, and hands the location to pay; a null location only shows a retry toast, and
     * the user must tap pay again.
     */
    private BDLocationListener mBdLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (myDialog != null) {
                myDialog.dismiss();
            }
            if (location != null) {
                if (mLocationClient != null)
                    mLocationClient.stop();
                pay(location);
            } else {
                Util.showToast(OnlinePayActivity.this, "定位失败，请重试");
            }
        }
    };

    /**
     * Views must be injected before initView runs, because initView uses every annotated field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjectUtil.inject(this);

        initView();
        getUserCoins();
        loadMyCouponNum();

    }

    /**
     * Stops any location request still running so the listener cannot call pay after the screen is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    /**
     * The order extra must be set before anything else here, because the prices and the journey
     * text come from it.
     */
    private void initView() {
        order = (OrderBook) getIntent().getSerializableExtra("order");

        addTitle.setVisibility(View.VISIBLE);
        addTitle.setText(getString(R.string.back_title_online_pay));

        mCurrentOrderMoney = order.getOrderPrice();
        mOrderPrice.setText("" + mCurrentOrderMoney);
        mBeforeOnSalePrice.setText("" + mCurrentOrderMoney);
        mOrderJourney = order.getJourney();
        mOrderDistance.setText("路程共计" + mOrderJourney + "公里，赠送10万拼车保险一份");

        mBackTitleLayout.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mSelectCoupanPrice.setOnClickListener(this);

        // With no payment password, the set-password button replaces the password input until
        // onActivityResult reports success for request 1.
        isSettingPayPsw = util.getUser(this).isPayPwdSet();

        if (!isSettingPayPsw) {
            btn_setpassword.setVisibility(View.VISIBLE);
            mInputPaymentPassword.setVisibility(View.GONE);
        } else {
            btn_setpassword.setVisibility(View.GONE);
            mInputPaymentPassword.setVisibility(View.VISIBLE);
        }

        tv_agreement.setText(Html.fromHtml("我已阅读并同意" + "<a href=" + "\"\"" + ">" + "《中国太平乘客保险参保协议》" + "</a>"));
        tv_agreement.setOnClickListener(this);
        btn_setpassword.setOnClickListener(this);


        //设置购买的钱
        setCost();
        //读取数据库  依据是否存过保单信息  刷新界面

        insuranceInfoTBs = new Select().from(InsuranceInfoTB.class).execute();
        // With stored persons, each one becomes a radio button labelled with its name, followed by
        // a final "add other insured" button, and the manual entry form is hidden; with none, the
        // form is shown and no radio buttons exist.
        if (insuranceInfoTBs != null && insuranceInfoTBs.size() > 0) {
            RadioGroup ll_radio = (RadioGroup) findViewById(R.id.ll_radio);
            for (int i = 0; i < insuranceInfoTBs.size(); i++) {
                RadioButton tempButton = new RadioButton(this);
                if (i == 0) {
                    ll_radio.setClickable(true);
                }
                tempButton.setPadding(45, 0, 0, 0);

                tempButton.setText(insuranceInfoTBs.get(i).name);
                ll_radio.addView(tempButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // pay and the check listener both find this button by its exact text, so the label
            // must stay identical in all three places.
            RadioButton tempButton = new RadioButton(this);
            tempButton.setText("添加其他保险人");
            tempButton.setGravity(android.view.Gravity.LEFT);

            ll_radio.addView(tempButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            home_search_work_layout.setVisibility(View.GONE);
        } else {
            home_search_work_layout.setVisibility(View.VISIBLE);
        }

        // The manual name and ID form is shown only while the "add other insured" button is
        // checked.
        ll_radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton tempButton = (RadioButton) findViewById(checkedId);
                if (tempButton.getText().equals("添加其他保险人")) {
                    home_search_work_layout.setVisibility(View.VISIBLE);
                } else {

                    home_search_work_layout.setVisibility(View.GONE);
                }


            }
        });
        // The password row is shown only for the balance option rb_yue; any other choice hides it.
        rg_pay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_yue) {
                    ll_pay_password.setVisibility(View.VISIBLE);
                } else {
                    ll_pay_password.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * The coupon screen uses request code 2 and password setup uses 1; onActivityResult tells them
     * apart by these codes.
     */
    @Override
    public void onClick(View v) {
        if (v == mBackTitleLayout) {
            finish();
        } else if (v == mConfirmBtn) {
            showPayDialog();
        } else if (v == mSelectCoupanPrice) {
            Intent intent = new Intent(this, SelectCouponActivity.class);
            startActivityForResult(intent, 2);
        } else if (v == tv_agreement) {
            Util.getInstance().go2StaticHtmlPage(this, "file:///android_asset/insurance.html", getString(R.string.insurance_clause));
        } else if (v == btn_setpassword) {
            startActivityForResult(new Intent(this, MyPayPswSettingActivity.class), 1);
        }
    }


    /**
     * Only the button reported as 1 starts the location request; the other button just closes the
     * dialog.
     */
    protected void showPayDialog() {
        String title = "本次订单将支付" + mActualMoney + "元";
        Util.getInstance().showDialog(this, title, getString(R.string.pay), getString(R.string.my_info_btn_cancel), new PcbConfirmDialog.OnOkOrCancelClickListener() {
            @Override
            public void onOkClick(int i) {
                if (i == 1) {
                    startGetLocation();
                }
            }
        });
    }

    /**
     * Any earlier client is stopped first, so a second tap cannot leave two clients delivering
     * fixes to the same listener.
     */
    private void startGetLocation() {
        myDialog = ProgressDialog.show(this, "", "请稍候", true);
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        mLocationClient = Util.getInstance().getLocationClient(this, mBdLocationListener, LocationClientOption.LocationMode.Battery_Saving);
        mLocationClient.start();
    }

    /**
     * Builds the request parameters in order: encrypted position, insured person, agreement check,
     * coupon and order ID, then payment type. Each failed check shows a toast and returns before
     * anything is sent.
     */
    protected void pay(BDLocation location) {
        Map<String, String> params = new HashMap<String, String>();

        if (location != null) {
            // Coordinates are scaled by one million and cut to whole numbers before encryption;
            // for example, a longitude of 116.404269 becomes 116404269. If encryption throws,
            // currPoints is still put in the map as null.
            int j = (int) (location.getLongitude() * 1000000);
            int m = (int) (location.getLatitude() * 1000000);
            String currPoints = null;
            try {
                currPoints = DESUtil.encryptPoint(j + "," + m);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("currPoints", currPoints);
        }
        // With stored persons, one radio button must be checked. Choosing "add other insured"
        // validates and saves the typed name and ID; choosing a stored person copies that record's
        // name and ID card.
        if (insuranceInfoTBs != null && insuranceInfoTBs.size() > 0) {
            if (ll_radio.getCheckedRadioButtonId() == (-1)) {
                Util.showToast(this, "请选择保单信息");
                return;
            } else {
                RadioButton radioButton = (RadioButton) findViewById(ll_radio.getCheckedRadioButtonId());

                if (radioButton.getText().equals("添加其他保险人")) {
                    if (!checkInsurance()) {
                        return;
                    } else {
                        String name = mOrderRealName.getText().toString();
                        String number = mIdentityCardNum.getText().toString();
                        params.put("trueName", name);
                        params.put("idcard", number);
                    }
                }

                // Matching is done by display name, so the first stored record with the same name
                // supplies the ID card.
                for (int i = 0; i < insuranceInfoTBs.size(); i++) {
                    InsuranceInfoTB infoTB = insuranceInfoTBs.get(i);

                    if (radioButton.getText().equals(infoTB.name)) {
                        params.put("trueName", infoTB.name);
                        params.put("idcard", infoTB.idCard);
                        break;
                    }

                }


            }
        } else {
            // With no stored persons the typed form is the only source, and checkInsurance also
            // saves it for the next visit.
            if (!checkInsurance()) {
                return;
            } else {
                String name = mOrderRealName.getText().toString();
                String number = mIdentityCardNum.getText().toString();
                params.put("trueName", name);
                params.put("idcard", number);
            }

        }
        // This check runs after checkInsurance, so a person typed in is saved even when the
        // agreement box is unchecked and payment stops here.
        if (!cb_read_and_agree.isChecked()) {
            Util.showToast(this, getString(R.string.pay_read_and_agree_insurance_agreement));
            return;
        }


        if (coupon != null)
            params.put("couponId", String.valueOf(coupon.getCouponId()));
        params.put("orderId", String.valueOf(order.getOrderId()));
        // Always sent as "true", because the check above returns whenever the box is unchecked.
        params.put("buyInsurance", String.valueOf(cb_read_and_agree.isChecked()));

        // Alipay sends only the type, while any other checked option is treated as balance payment
        // and needs a non-empty password; with nothing checked no request is made.
        if (rg_pay.getCheckedRadioButtonId() != (-1)) {
            if (rg_pay.getCheckedRadioButtonId() == R.id.rb_zfb) {   //支付宝支付

                params.put("payType", "ALIPAY");
            } else {          //余额支付
                if (TextUtils.isEmpty(mInputPaymentPassword.getText().toString())) {
                    Util.showToast(this, getString(R.string.pay_tip_input_psw));
                    return;
                }
                params.put("payType", "USER_GOLD");
                params.put("payPwd", mInputPaymentPassword.getText().toString().trim());
            }
            HttpsClient.getClient().postJson(
                    "/logged/order/payOrder.do?", params,
                    new ObjectResponseHandler<BaseStringContentInfo>(OnlinePayActivity.this, BaseStringContentInfo.class) {

                        @Override
                        public void onSuccess(BaseStringContentInfo response) {
                            // A reply with no comma is taken as already paid and goes to the order
                            // detail. Otherwise the first part is passed on as the order ID and
                            // the second as the amount; for example, "A17,1550" becomes ID "A17"
                            // and amount 1550.
                            String[] msg = response.getData().split(",");
                            if (msg.length == 1) {
                                jumpToPassengerOrderDetail();
                                return;
                            }
                            gotoAilPay(Float.parseFloat(msg[1]), msg[0] + "");
                        }

                        @Override
                        public void onError(BaseContentInfo content) {
                            Util.showToast(OnlinePayActivity.this, content.getErrorMsg());
                        }

                        @Override
                        public void onFailure(String failures) {
                            Util.showToast(OnlinePayActivity.this, failures);
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress(getString(R.string.paying));
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            dissmissProgress();
                        }
                    });
        } else {
            Util.showToast(this, "请选择支付方式");
        }

    }

    //设置产生的最终费用
    public void setCost() {
        // 优惠券
        if (coupon == null)//不使用优惠券
        {
            // Without a coupon the full price is paid, and the coupon text view keeps whatever
            // loadMyCouponNum wrote.
            mActualMoney = mCurrentOrderMoney;
        } else if ("COUPON_UNIVERSAL".equals(coupon.getCouponType())) // 选择的优惠券为普适券
        {
            // For a universal coupon, the face value is added to the part of the price above the
            // coupon's quota. For example, price 30, quota 20 and face value 5 give 10 + 5 = 15,
            // while price 18 with the same coupon gives just 5.
            double valueDouble = Double.parseDouble(coupon.getFaceValue());
            mUseCouponMoney = valueDouble;
            mSelectCoupanPrice.setText("" + valueDouble);
            double value = mCurrentOrderMoney - Double.parseDouble(coupon.getQuota());

            if (value > 0) {
                mActualMoney = value + valueDouble;
            } else {
                mActualMoney = valueDouble;
            }
        } else {
            mSelectCoupanPrice.setText("" + coupon.getFaceValue());
            mUseCouponMoney = Double.parseDouble(coupon.getFaceValue());

            // Other coupon types subtract the face value and clamp at zero; for example, price 12
            // with face value 15 pays 0.
            mActualMoney = mCurrentOrderMoney - mUseCouponMoney;
            if (mActualMoney <= 0)
                mActualMoney = 0;
        }
        mOrderPrice.setText("" + mActualMoney);
    }

    /**
     * 获取我的币与余额
     */
    public void getUserCoins() {

        // The balance and coins in the reply are not used; a successful load only runs setCost
        // again with the current coupon.
        TypeToken<JsonResult<MyPincheCoinAndBalance>> typeToken = new TypeToken<JsonResult<MyPincheCoinAndBalance>>() {
        };
        RequestCallback4Dialog<MyPincheCoinAndBalance> callback = new RequestCallback4Dialog<MyPincheCoinAndBalance>
                (this, typeToken, getString(R.string.orders_loading)) {
            @Override
            public void onSuccess(MyPincheCoinAndBalance myPincheCoinAndBalance, JsonResult<MyPincheCoinAndBalance> response) {
                setCost();
            }
        };
        new PcbRequest<MyPincheCoinAndBalance>("http://203.0.113.10:8080/logged/user/getUserCoinAndGold.do", callback);

    }

    /**
     * The coupon is read before the switch, so any returning screen that carries data replaces it,
     * even with null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) coupon = (Coupon) data.getSerializableExtra("coupon");

        // Result -1 (RESULT_OK) after request 1 shows the password input. Result 0
        // (RESULT_CANCELED) after request 2 recomputes the price when a coupon came back. Result
        // 111 from the Alipay screen opens the order detail.
        switch (resultCode) {
            case -1: // 设置支付密码成功后刷新ui
                if (requestCode == 1) {
                    btn_setpassword.setVisibility(View.GONE);
                    mInputPaymentPassword.setVisibility(View.VISIBLE);
                }
                break;

            case 0:
                if (coupon != null && requestCode == 2)
                    setCost();
                break;

            case 111:
                jumpToPassengerOrderDetail();
                break;
        }
    }


    /**
     * This screen is finished after the detail screen starts, so back navigation does not return
     * to payment.
     */
    private void jumpToPassengerOrderDetail() {
        startActivity(new Intent(OnlinePayActivity.this, PassengerOrderDetailActivity.class).putExtra("orderId", order.getOrderId()));
        finish();
    }

    /**
     * Returns true only when both fields are non-empty; in that case the person is also saved
     * locally before pay continues.
     */
    private boolean checkInsurance() {
        if (TextUtils.isEmpty(mOrderRealName.getText().toString())) {//输入真实姓名获取
            Util.showToast(this, getString(R.string.pay_tip_input_personal_name));

        } else if (TextUtils.isEmpty(mIdentityCardNum.getText().toString())) {
            Util.showToast(this, getString(R.string.pay_tip_input_personal_id));

        } else {
            // Keeps at most two stored persons: when two or more exist, the oldest-listed one is
            // deleted before the new one is saved, even if it has the same details.
            List<InsuranceInfoTB> insuranceInfoTBs = new Select().from(InsuranceInfoTB.class).execute();
            if (insuranceInfoTBs != null && insuranceInfoTBs.size() >= 2) {
                insuranceInfoTBs.get(0).delete();
            }
            InsuranceInfoTB infoTB = new InsuranceInfoTB();
            infoTB.name = mOrderRealName.getText().toString();
            infoTB.idCard = mIdentityCardNum.getText().toString();
            infoTB.save();

            return true;
        }

        return false;

    }

    /**
     * Only the count of coupons on the first page of up to 100 is shown; the coupons themselves
     * are picked in SelectCouponActivity.
     */
    private void loadMyCouponNum() {

        RequestCallback<Page<Coupon>> callback = new RequestCallback<Page<Coupon>>(this,
                new TypeToken<JsonResult<Page<Coupon>>>() {
                }) {
            @Override
            public void onSuccess(Page<Coupon> couponPage, JsonResult<Page<Coupon>> response) {
                // This text is replaced by the face value once setCost runs with a chosen coupon.
                if (couponPage != null && couponPage.getRows().size() > 0) {
                    mSelectCoupanPrice.setText(couponPage.getRows().size()
                            + "张优惠劵可用");
                } else {
                    mSelectCoupanPrice.setText("暂无优惠劵可用");
                }
            }

        };
        String param = "?rows=100&page=1";
        new PcbRequest<Page<Coupon>>("http://203.0.113.10:8080/logged/coupon/getMyCoupons.do" + param, callback);

    }


    /**
     * Request code 111 ties the Alipay screen's result to the order detail jump in
     * onActivityResult.
     */
    private void gotoAilPay(float amount, String orderId) {
        try {
            AlipayOrderInfo aliorder = new AlipayOrderInfo();
            aliorder.setOrderId(orderId);
            // The server amount is divided by 100 before it is sent as the price; for example,
            // 1550 becomes "15.5".
            aliorder.setPrice((amount / 100) + "");
            aliorder.setBody("拼车帮充值");
            aliorder.setSubject("拼车帮");
            startActivityForResult(new Intent(OnlinePayActivity.this, AliPayActivity.class).putExtra("orderInfo", aliorder), 111);
        } catch (Exception e) {
            e.printStackTrace();
            Util.showToast(this, "数据格式化错误");
        }
    }


}
