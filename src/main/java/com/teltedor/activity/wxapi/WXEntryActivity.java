package com.teltedor.activity.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信分享回调处理
 */

public class WXEntryActivity extends WXCallbackActivity {

}
