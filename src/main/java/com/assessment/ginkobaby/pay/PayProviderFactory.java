/*
 * Any type but WXPay, null included, gets the Alipay provider.
 */
package com.assessment.ginkobaby.pay;

public class PayProviderFactory {

    public static PayProvider create(PayType type) {
        return type == PayType.WXPay ? new WXPayProvider() : new AliPayProvider();
    }
}
