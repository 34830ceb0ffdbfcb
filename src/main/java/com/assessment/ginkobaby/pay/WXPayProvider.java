/*
 * Registers the order's own appId with the WeChat SDK and sends a PayReq built from the order's
 * prepay fields; WeChat's answer arrives later, not as pay's return.
 */
package com.assessment.ginkobaby.pay;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sends the order to WeChat, which answers to WXPayEntryActivity.
 */
public class WXPayProvider implements PayProvider {

    @Override
    public PayOrder createOrder(String orderInfo) {
        return new PayOrder(orderInfo);
    }

    @Override
    public void pay(Activity activity, PayOrder order) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, order.getAppId());
        // The app id comes from the order, not from AppConfig.wxAppId, so the server's reply
        // decides which id is registered.
        api.registerApp(order.getAppId());
        PayReq req = new PayReq();
        req.appId = order.getAppId();
        req.partnerId = order.getPartnerId();
        req.prepayId = order.getPrepayId();
        req.nonceStr = order.getNonceStr();
        req.timeStamp = order.getTimeStamp();
        // The same fixed value goes into every request.
        req.packageValue = "Sign=WXPay";
        req.sign = order.getSign();
        api.sendReq(req);
    }
}
