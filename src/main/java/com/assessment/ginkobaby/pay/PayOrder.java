/*
 * Alipay needs only orderInfo, fixed at construction. The WeChat fields start null and are filled
 * through setters before WXPayProvider copies them into its PayReq.
 */
package com.assessment.ginkobaby.pay;

/**
 * An order to pay: Alipay's order string, or WeChat's prepay parameters.
 */
public class PayOrder {

    /**
     * For WeChat orders this holds whatever createOrder was given; WXPayProvider never reads it.
     */
    private final String orderInfo;
    private String appId;
    private String partnerId;
    private String prepayId;
    private String nonceStr;
    /**
     * Kept as text, e.g. "1700000000" in PayTest, and copied into PayReq unchanged.
     */
    private String timeStamp;
    /**
     * Passed to WeChat as given; nothing here computes or checks it.
     */
    private String sign;

    public PayOrder(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
