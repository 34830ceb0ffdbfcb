/*
 * Checks the WeChat login and authorisation round trips of ActivityWebDetail's JS bridge. A test
 * calls wxLogin or wxAuth with a callback name, then plays WeChat's answer by building
 * WXEntryActivity from an intent the WeChat SDK itself produced. The outcome is read back as the
 * JavaScript the WebView last evaluated and as the Backend's recorded login call.
 * AppConfig.isLoginFlow, set by the bridge call, decides whether the code goes to the backend
 * login or straight to the page.
 */
package net.sourceforge.UI.activity;

import static net.sourceforge.UI.activity.Backend.waitFor;
import static net.sourceforge.UI.activity.WebDetailTest.PAGE;
import static net.sourceforge.UI.activity.WebDetailTest.bridge;
import static net.sourceforge.UI.activity.WebDetailTest.open;
import static net.sourceforge.UI.activity.WebDetailTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.CookieStore;
import com.assessment.ginkobaby.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    static final String LOGIN = "/api/weiXinAuth/appLogin";
    Backend backend;
    ActivityWebDetail activity;
    ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        activity = open(PAGE).setup().get();
        web = shadowOf(webView(activity));
    }

    /** WeChat's answer as it reaches the app: an intent made by the SDK's own message channel. */
    static Intent fromWeChat(Class<?> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The SDK's handleIntent looks for this token among the extras and drops an intent without
        // it, so the entry activity would never see the answer.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // send starts an activity from the app's context; Robolectric records it instead of
        // launching it, so the intent is taken here and the caller builds the entry activity from
        // it.
        return shadowOf(app).getNextStartedActivity();
    }

    static SendAuth.Resp authResp(String code, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void withoutWeChatCheckSaysNoAndAuthToasts() {
        // Robolectric has no WeChat installed, so the check answers "0" and wxLogin only toasts,
        // though it still marks the login flow; wxAuth clears that flag again.
        assertEquals("0", bridge(activity).wxCheckInstall());
        bridge(activity).wxLogin("{\"callback\":\"onLogin\"}");
        assertTrue(AppConfig.isLoginFlow);
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        bridge(activity).wxAuth("{\"callback\":\"onAuth\"}");
        assertFalse(AppConfig.isLoginFlow);
    }

    @Test
    public void authAnswerHandsCodeToPage() {
        bridge(activity).wxAuth("{\"callback\":\"onAuth\"}");
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, authResp("C1", 0))).create();
        // In the auth flow the page gets the code C1 with result "0", and the backend login is
        // never called.
        waitFor(() -> "onAuth({\"code\":\"C1\",\"result\":\"0\"});".equals(web.getLastEvaluatedJavascript()));
        assertNull(backend.last(LOGIN));
    }

    @Test
    public void loginAnswerKeepsCookieAndTellsPage() throws Exception {
        backend.reply(LOGIN, "{\"code\":\"B200\",\"data\":{\"key\":\"SESSION=wx1\"}}");
        bridge(activity).wxLogin("{\"callback\":\"onLogin\"}");
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, authResp("C2", 0))).create();
        waitFor(() -> "onLogin({\"result\":\"1\"});".equals(web.getLastEvaluatedJavascript()));
        // The login flow posts the code as a form body, code=C2, and copies the returned key into
        // the WebView cookie for the page's host.
        assertEquals("code=C2", backend.last(LOGIN).getBody().readUtf8());
        assertEquals("SESSION=wx1", CookieManager.getInstance().getCookie("page.example"));
    }

    @Test
    public void refusedOrFailedLoginTellsPageNo() {
        bridge(activity).wxLogin("{\"callback\":\"onLogin\"}");
        // A denied answer, ERR_AUTH_DENIED with no code, answers the callback with "0" without
        // asking the backend.
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, authResp(null, BaseResp.ErrCode.ERR_AUTH_DENIED))).create();
        waitFor(() -> "onLogin({\"result\":\"0\"});".equals(web.getLastEvaluatedJavascript()));
        assertNull(backend.last(LOGIN));

        // A backend error answers the newest callback name, onLogin2, with "0" and leaves the
        // stored cookie empty.
        backend.reply(LOGIN, "{\"code\":\"E401\",\"msg\":\"code expired\"}");
        bridge(activity).wxLogin("{\"callback\":\"onLogin2\"}");
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, authResp("C3", 0))).create();
        waitFor(() -> "onLogin2({\"result\":\"0\"});".equals(web.getLastEvaluatedJavascript()));
        assertEquals("", CookieStore.get(AppConfig.cookieKey, activity));
    }
}
