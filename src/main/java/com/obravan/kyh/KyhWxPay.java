/*
 * Starts a payment in the installed WeChat app from a server-supplied parameter JSON, keeping one
 * cached OpenSDK client that is rebuilt when the app id changes.
 */
package com.obravan.kyh;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信支付：按服务端下发的支付参数调起微信。
 */
public final class KyhWxPay {
    private static IWXAPI api;
    private static String lastAppId;

    private KyhWxPay() {
    }

    /** appId 为空时沿用已创建的实例或上一次的 appId。 */
    public static synchronized IWXAPI api(Context context, String appId) {
        // Example: a first call with a creates and registers a client; api(ctx, "") then returns
        // that client; api(ctx, "b") replaces it.
        String id = appId == null || appId.isEmpty() ? lastAppId : appId;
        if (api == null || (id != null && !id.equals(lastAppId))) {
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), id, true);
            api.registerApp(id);
            lastAppId = id;
        }
        return api;
    }

    /** @return sent / bad_json / no_wechat / fail */
    public static String pay(Activity activity, String payJson) {
        // Every key except package is required. A missing key or malformed JSON returns bad_json
        // before the SDK is touched.
        PayReq req = new PayReq();
        try {
            JSONObject o = new JSONObject(payJson);
            req.appId = o.getString("appid");
            req.partnerId = o.getString("partnerid");
            req.prepayId = o.getString("prepayid");
            // package defaults to Sign=WXPay when it is absent.
            req.packageValue = o.optString("package", "Sign=WXPay");
            req.nonceStr = o.getString("noncestr");
            req.timeStamp = o.getString("timestamp");
            req.sign = o.getString("sign");
        } catch (Exception e) {
            return "bad_json";
        }
        // The order's appid selects the client, so an order for a different app id rebuilds it.
        IWXAPI wx = api(activity, req.appId);
        if (!wx.isWXAppInstalled()) {
            return "no_wechat";
        }
        // true means only that the request was handed to the app, not that the payment succeeded.
        return wx.sendReq(req) ? "sent" : "fail";
    }
}
