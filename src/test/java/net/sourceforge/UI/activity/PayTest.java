/*
 * Drives the page's pay bridge against Backend: each test scripts the payment reply, calls aliPay
 * or wxPay with an order whose callback is onPay, and waits for the JavaScript the activity runs
 * in the WebView. It checks the query sent to /api/pay/payment, the loading dialog and the toast
 * shown for a refused order.
 */
package net.sourceforge.UI.activity;

import static net.sourceforge.UI.activity.Backend.waitFor;
import static net.sourceforge.UI.activity.WebDetailTest.PAGE;
import static net.sourceforge.UI.activity.WebDetailTest.bridge;
import static net.sourceforge.UI.activity.WebDetailTest.open;
import static net.sourceforge.UI.activity.WebDetailTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.assessment.ginkobaby.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    static final String PAYMENT = "/api/pay/payment";
    static final String ORDER = "{\"orderNum\":\"N1\",\"setmealId\":\"S1\",\"callback\":\"onPay\"}";
    Backend backend;
    ActivityWebDetail activity;
    ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        // Backend must start before the page opens, so the activity's requests reach the mock
        // server.
        backend = new Backend();
        activity = open(PAGE).setup().get();
        web = shadowOf(webView(activity));
    }

    /**
     * Reads the last payment request, so call it only after waiting for the reply; with no such
     * request, last returns null and this throws.
     */
    void assertPaymentAsked(String appPayType) {
        HttpUrl url = backend.last(PAYMENT).getRequestUrl();
        assertEquals("N1", url.queryParameter("orderNum"));
        assertEquals("S1", url.queryParameter("setmealId"));
        // appPayType is "4" for aliPay and "3" for wxPay, as the tests below expect.
        assertEquals(appPayType, url.queryParameter("appPayType"));
    }

    @Test
    public void aliPayResultReachesPayCallback() {
        backend.reply(PAYMENT, "{\"code\":\"B200\",\"data\":{\"param\":\"app_id=2021&biz_content=%7B%22out_trade_no%22%3A%22N1%22%7D&sign=abc\"}}");
        bridge(activity).aliPay(ORDER);
        // The loading dialog is already showing when aliPay returns, before the reply arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The callback name comes from the order's "callback" field, here onPay.
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).startsWith("onPay("));
        assertPaymentAsked("4");
        // No Alipay app and no network: Alipay answers unpaid.
        assertTrue(web.getLastEvaluatedJavascript().matches("onPay\\(\\{\"result\":\"[4-6]\\d{3}\"\\}\\);"));
        assertFalse(loading.isShowing());
    }

    @Test
    public void wxPaySendsPayReqAndWeChatAnswerReachesPayCallback() {
        backend.reply(PAYMENT, "{\"code\":\"B200\",\"data\":{\"param\":{\"appid\":\"wxA\",\"partnerid\":\"P1\",\"prepayid\":\"wx201\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"SIG\"}}}");
        bridge(activity).wxPay(ORDER);
        // The WeChat app is absent, so the SDK refuses the PayReq at its signature check.
        waitFor(() -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(log -> log.msg.startsWith("sendReq failed")));
        assertPaymentAsked("3");

        // Plays WeChat's answer: a cancelled PayResp is handed to WXPayEntryActivity as WeChat
        // would send it.
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        resp.prepayId = "wx201";
        Robolectric.buildActivity(WXPayEntryActivity.class, WeChatTest.fromWeChat(WXPayEntryActivity.class, resp)).create();
        // errCode -2 travels as Event 1003 with text "-2" into onPay's result.
        waitFor(() -> "onPay({\"result\":\"-2\"});".equals(web.getLastEvaluatedJavascript()));
    }

    @Test
    public void refusedOrderHidesLoadingAndToastsMsg() {
        // The reply has a code other than "B200", and its msg is the text the toast must show.
        backend.reply(PAYMENT, "{\"code\":\"E100\",\"msg\":\"订单已关闭\"}");
        bridge(activity).aliPay(ORDER);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The reply comes back asynchronously, so the test waits for the toast before checking the
        // dialog.
        waitFor(() -> "订单已关闭".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
    }
}
