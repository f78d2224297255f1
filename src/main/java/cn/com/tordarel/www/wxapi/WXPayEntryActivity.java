/*
 * Handles WeChat SDK callbacks for payments. The intent this activity was started or reused with
 * goes to the API object from KyhWxPay.api(this, null), which calls back onReq or onResp here. Any
 * response closes the screen.
 */
package cn.com.tordarel.www.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obravan.kyh.KyhWxPay;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付回调 Activity。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KyhWxPay.api(this, null).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newer intent instead of the one
        // onCreate saw.
        setIntent(intent);
        KyhWxPay.api(this, null).handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // The response content is not read here. Finishing simply closes the activity once the
        // callback arrives.
        finish();
    }
}
