/*
 * PayTask.payV2 blocks until Alipay is done, which is why it runs on a fresh thread; the Event is
 * posted from that thread, not from the main one.
 */
package com.assessment.ginkobaby.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.assessment.ginkobaby.event.Event;
import com.assessment.ginkobaby.event.EventBus;

import java.util.Map;

/**
 * Pays the order string with Alipay off the main thread and posts its resultStatus.
 */
public class AliPayProvider implements PayProvider {

    @Override
    public PayOrder createOrder(String orderInfo) {
        return new PayOrder(orderInfo);
    }

    @Override
    public void pay(final Activity activity, final PayOrder order) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(order.getOrderInfo(), true);
                // A missing resultStatus becomes the text "null" through String.valueOf.
                EventBus.getInstance().post(new Event(1003, String.valueOf(result.get("resultStatus")), null));
            }
        }).start();
    }
}
