/*
 * Checks how ActivityWebDetail loads its page, keeps the session cookie in step with CookieStore,
 * routes links and talks to the page. The static helpers open, webView and bridge are shared with
 * UpdateTest and WeChatTest: open builds the activity with the URL as the PARAM_TYPE_CONTENT
 * extra, and bridge fetches the object the activity registers on its WebView as GinkobabyJSBridge.
 * Robolectric's ShadowWebView records loads and callbacks instead of rendering, so each step is
 * checked through the last loaded URL, headers or cookie.
 */
package net.sourceforge.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.CookieStore;
import com.assessment.ginkobaby.PreferenceHelper;
import com.assessment.ginkobaby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebDetailTest {

    static final String PAGE = "http://page.example/index";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Backend();
    }

    static ActivityController<ActivityWebDetail> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWebDetail.class);
        // A null url leaves the extra out, so the activity builds its own portal URL from the
        // channel.
        return Robolectric.buildActivity(ActivityWebDetail.class, url == null ? intent : intent.putExtra("PARAM_TYPE_CONTENT", url));
    }

    static WebView webView(ActivityWebDetail activity) {
        return (WebView) activity.findViewById(R.id.wv_webview);
    }

    static ActivityWebDetail.JsBridge bridge(ActivityWebDetail activity) {
        return (ActivityWebDetail.JsBridge) shadowOf(webView(activity)).getJavascriptInterface("GinkobabyJSBridge");
    }

    @Test
    public void loadsExtraUrlWithBridgeCookieAndPageLifecycle() {
        CookieStore.put(AppConfig.cookieKey, "{\"key\":\"SESSION=abc\"}", app);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://page.example/first.apk"))); // Robolectric's ids start at 0, a phone's at 1
        // The first request lifts this id to 1; 0 is what downloadId reads once cleared, as
        // checked below, and could not be told apart from no download.
        long oldId = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://page.example/old.apk")));
        PreferenceHelper.getInstance(app).putLong("downloadId", oldId);

        // create alone removes the stale download, resets downloadId to 0 and puts the stored key
        // into CookieManager for the page's host.
        ActivityController<ActivityWebDetail> controller = open(PAGE).create();
        ShadowWebView web = shadowOf(webView(controller.get()));
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertNotNull(bridge(controller.get()));
        assertEquals("SESSION=abc", CookieManager.getInstance().getCookie("page.example"));
        assertNull(shadowOf(downloads).getRequest(oldId));
        assertEquals(0, PreferenceHelper.getInstance(app).getLong("downloadId"));

        controller.start().resume();
        assertTrue(web.wasOnResumeCalled());
        // Lifecycle steps reach the page both as WebView onResume/onPause and as a javascript:
        // call of the same name.
        assertEquals("javascript:onResume()", web.getLastLoadedUrl());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        assertEquals("javascript:onPause()", web.getLastLoadedUrl());
    }

    @Test
    public void withoutExtraLoadsManifestChannelThenStoredChannel() {
        // With no stored channel the manifest's "1" is used and saved, so the second open takes
        // the stored "shop" instead.
        assertEquals("http://app.portal.example/?source=1&deviceType=0",
                shadowOf(webView(open(null).create().get())).getLastLoadedUrl());
        assertEquals("1", PreferenceHelper.getInstance(app).getString("channel"));

        PreferenceHelper.getInstance(app).putString("channel", "shop");
        assertEquals("http://app.portal.example/?source=shop&deviceType=0",
                shadowOf(webView(open(null).create().get())).getLastLoadedUrl());
    }

    @Test
    public void routesLinksAndBackKey() {
        ActivityController<ActivityWebDetail> controller = open(PAGE).setup();
        ActivityWebDetail activity = controller.get();
        WebView view = webView(activity);
        ShadowWebView web = shadowOf(view);
        WebViewClient client = web.getWebViewClient();

        String alipay = "alipays://platformapi/startApp?appId=20000067";
        assertTrue(client.shouldOverrideUrlLoading(view, alipay));
        assertEquals(alipay, shadowOf(activity).getNextStartedActivity().getDataString());
        // After returning from the external app, the last load is the page's own URL, not the
        // javascript:onResume() a plain resume ends with.
        controller.pause().resume();
        assertEquals(PAGE, web.getLastLoadedUrl());

        // With checkActivities on, Robolectric throws for intents nothing resolves, which is how a
        // missing WeChat is played; the link is still consumed and a toast shown.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        assertEquals("手机没有装微信", ShadowToast.getTextOfLatestToast());

        // tel: links are consumed and never loaded in the page.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(PAGE, web.getLastLoadedUrl());

        String tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        assertTrue(client.shouldOverrideUrlLoading(view, tenpay));
        assertEquals(tenpay, web.getLastLoadedUrl());
        // wx.tenpay.com pages are loaded by the client itself, with the portal's origin as
        // Referer.
        assertEquals("http://app.portal.example", web.getLastAdditionalHttpHeaders().get("Referer"));

        CookieStore.put(AppConfig.cookieKey, "{\"key\":\"SESSION=new\"}", app);
        // Ordinary http links return false, yet the client loads them itself and re-syncs the
        // cookie from CookieStore only for the page's host, so SESSION=new reaches page.example
        // and not other.example.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://other.example/next"));
        assertEquals("http://other.example/next", web.getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie("other.example"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://page.example/next"));
        assertEquals("SESSION=new", CookieManager.getInstance().getCookie("page.example"));

        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void clearCookiesEmptiesCookieAndSession() {
        CookieStore.put(AppConfig.cookieKey, "{\"key\":\"SESSION=abc\"}", app);
        CookieStore.put(AppConfig.sessionKey, "S1", app);
        ActivityWebDetail activity = open(PAGE).setup().get();

        // clearCookies answers "1" and empties both stored values, after which a sync leaves no
        // cookie for the host.
        assertEquals("1", bridge(activity).clearCookies());
        assertEquals("", CookieStore.get(AppConfig.cookieKey, app));
        assertEquals("", CookieStore.get(AppConfig.sessionKey, app));
        activity.syncCookies(PAGE);
        assertNull(CookieManager.getInstance().getCookie("page.example"));
    }
}
