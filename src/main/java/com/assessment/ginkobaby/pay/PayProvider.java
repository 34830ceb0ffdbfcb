/*
 * Call createOrder, then pay: pay returns without a result, and the result arrives later on
 * EventBus.
 */
package com.assessment.ginkobaby.pay;

import android.app.Activity;

/**
 * Pays an order through one pay app; the result comes back as Event 1003.
 */
public interface PayProvider {

    PayOrder createOrder(String orderInfo);

    void pay(Activity activity, PayOrder order);
}
