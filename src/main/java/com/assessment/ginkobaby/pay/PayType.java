/*
 * Picks the provider in PayProviderFactory, which tests only for WXPay.
 */
package com.assessment.ginkobaby.pay;

public enum PayType {
    WXPay, AliPay
}
