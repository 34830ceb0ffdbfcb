/*
 * Hosts the app's main web page in a WebView and connects it to native WeChat login, WeChat Pay
 * and Alipay payment, and app-update downloads. onCreate configures the WebView and loads a URL
 * taken from the launching intent, or built from a stored or manifest channel value. It then sets
 * up the WeChat API, the event-bus subscription, the download receiver and the updater. Pages call
 * JsBridge methods, which store a JavaScript callback name and start a native flow. Results come
 * back as bus events with codes 1001 to 1003, which runJavascript turns into calls of the stored
 * callback. The session cookie kept in CookieStore is copied into the WebView's CookieManager
 * before same-host loads, after login, and on return from an external pay app.
 */
package net.sourceforge.UI.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.assessment.ginkobaby.ApiClient;
import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.CookieStore;
import com.assessment.ginkobaby.DownloadHelper;
import com.assessment.ginkobaby.LoadingDialog;
import com.assessment.ginkobaby.LogUtil;
import com.assessment.ginkobaby.PreferenceHelper;
import com.assessment.ginkobaby.R;
import com.assessment.ginkobaby.RequestSubscriber;
import com.assessment.ginkobaby.ToastUtil;
import com.assessment.ginkobaby.UpdateManager;
import com.assessment.ginkobaby.event.Event;
import com.assessment.ginkobaby.event.EventBus;
import com.assessment.ginkobaby.pay.PayOrder;
import com.assessment.ginkobaby.pay.PayProvider;
import com.assessment.ginkobaby.pay.PayProviderFactory;
import com.assessment.ginkobaby.pay.PayType;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.UI.bean.BaseResponse;
import net.sourceforge.UI.bean.CookieBean;
import net.sourceforge.UI.bean.JsAuthSend;
import net.sourceforge.UI.bean.JsData;
import net.sourceforge.UI.bean.JsPaySend;
import net.sourceforge.UI.listener.ResultListener;
import net.sourceforge.UI.update.UpdateChecker;
import net.sourceforge.cyvolor.AppApplication;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements ResultListener through showLoading, hideLoading, downloadUpdate and installUpdate,
 * and passes itself to the UpdateChecker built in the field initializer below.
 */
public class ActivityWebDetail extends FragmentActivity implements ResultListener {

    /**
     * 网页请求url
     */
    private String url = "";
    /**
     * Event-bus subscription. Null means not subscribed, which lets subscribeEvents subscribe at
     * most once and lets unsubscribeEvents reset it.
     */
    protected Subscription subscription;

    /**
     * Id of the update download started by downloadUpdate in this instance. 0 means none has been
     * started, so downloadUpdate skips the cancel step.
     */
    private long lastDownloadId = 0L;

    /**
     * Gson target type for the JSON strings that pages pass into the JsBridge methods.
     */
    private Type jsDataType = new TypeToken<JsData>() {}.getType();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_web_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Created before the WebView loads anything, because showLoading and hideLoading quietly
        // return while the dialog is null.
        loadingDialog = new LoadingDialog(this);
        setupWebView();
        // Runs after setupWebView, so webView already exists when a bus event asks runJavascript
        // to call into the page.
        initServices();
    }

    private void initServices() {
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId, true);
        wxApi.registerApp(AppConfig.wxAppId);

        subscribeEvents();

        downloader = new DownloadHelper(this);
        registerDownloadReceiver();//注册下载接收器

        updater.loadStartupImage();

        // A nonzero stored id is a download recorded by an earlier downloadUpdate that was never
        // cleared. The key is reset to 0 and that download is cancelled, so each launch starts
        // with no leftover update download.
        long oldId = PreferenceHelper.getInstance(this).getLong("downloadId");
        if (oldId != 0) {
            PreferenceHelper.getInstance(this).putLong("downloadId", 0);
            downloader.cancel(oldId);
        }
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread because JsBridge methods call this from the WebView's JavaScript
        // thread, and dialogs must be touched on the main thread. Showing only when not already
        // showing makes repeated calls harmless.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog == null) return;
                    if (loadingDialog.isShowing() == false) {
                        loadingDialog.show();
                    }
                } catch (Exception e) {
                    LogUtil.logError(e);
                }
            }
        });
    }

    @Override
    public void hideLoading() {
        // Same threading rule as showLoading. Callers may hide a dialog that is not showing, which
        // is a no-op.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog == null) return;
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    LogUtil.logError(e);
                }
            }
        });
    }

    @Override
    public void downloadUpdate() {
        //如果之前正在后台下载，先取消
        if (lastDownloadId != 0) {
            downloader.cancel(lastDownloadId);
        }

        //下载更新
        lastDownloadId = downloader.download(AppConfig.downloadApp, "示例应用", UpdateManager.APK_NAME);
        // Persisted so that, if the app exits mid-download, initServices cancels this id on the
        // next launch.
        PreferenceHelper.getInstance(this).putLong("downloadId", lastDownloadId);
    }


    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
        // Tells the page it is being paused by calling a global onPause function that the page is
        // expected to define. onResume below does the same with onResume.
        webView.loadUrl("javascript:onPause()");
    }


    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        webView.loadUrl("javascript:onResume()");

        if(returningFromPay)		//从外部支付应用返回，同步 cookie 并重新加载页面
        {
            // Cleared first so that only the first resume after leaving for a pay app forces a
            // cookie sync and reload of the start URL.
            returningFromPay=false;
            syncCookies(url);
            webView.loadUrl(url);
        }

        // Runs on every resume, not just at start-up.
        updater.checkUpdate();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pauseTimers is global to all WebViews in the process, so timers are resumed before
        // destroying to avoid leaving them paused.
        webView.resumeTimers();
        webView.destroy();
        unregisterReceiver(downloadReceiver);	//取消下载接收器
        unsubscribeEvents();
    }

    /**
     * Builds the start URL from a channel token. A stored "channel" preference wins. Otherwise an
     * integer meta-data entry from the manifest is used (a missing key reads as 0) and stored as
     * the preference for later launches. For example, a stored token 12 gives
     * source=12&deviceType=0. Any exception, such as absent meta-data, leaves AppConfig.defaultUrl
     * as the result.
     */
    private String buildChannelUrl() {
        String channel = AppConfig.defaultUrl;
        try {
            String token = PreferenceHelper.getInstance(this).getString("channel");
            if(!TextUtils.isEmpty(token))
            {
                channel = "http://app.portal.example/?source="+token+"&deviceType=0";
            } else {
                ApplicationInfo appInfo = this.getPackageManager()
                        .getApplicationInfo(this.getPackageName(),
                                PackageManager.GET_META_DATA);
                channel = "http://app.portal.example/?source="+appInfo.metaData.getInt("UMENG_CHANNEL")+"&deviceType=0";
                PreferenceHelper.getInstance(this).putString("channel", String.valueOf(appInfo.metaData.getInt("UMENG_CHANNEL")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Must run after setContentView because it looks up the WebView. It reads the target URL,
     * configures settings, exposes JsBridge, then syncs cookies and loads the URL.
     */
    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        url=getIntent().getStringExtra("PARAM_TYPE_CONTENT");
        if(TextUtils.isEmpty(url))	//内部跳转优先
        {
            url = buildChannelUrl();
        }

        webView = findViewById(R.id.wv_webview);
        //覆盖WebView默认通过第三方或系统浏览器打开网页的行为，使网页用WebView打开
        webView.setWebViewClient(webViewClient);
        //处理标题和加载进度
        webView.setWebChromeClient(webChromeClient);
        //启用支持javascript
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        //支持通过JS打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //启用缓存
        settings.setAppCacheEnabled(true);
        //设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(true);

        //设置自适应屏幕，两者合用
        settings.setUseWideViewPort(true); //将图片调整到适合webView的大小
        settings.setLoadWithOverviewMode(true);		// 缩放至屏幕的大小

        // 开启 DOM storage API 功能
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        settings.setDefaultFontSize(12);
        // Appends a fixed app marker to the default user agent so pages can tell they are running
        // inside this app.
        settings.setUserAgentString(settings.getUserAgentString() + " GinkobabyAndroid/1.1.3");	//添加专用标识
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);

        //解决使用webview时图片不能显示问题 Android Lollipop(API=21)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);//解决Android L webView中图片不显示的问题
        }

        //注册供网页调用的JS接口
        webView.addJavascriptInterface(new JsBridge(), "GinkobabyJSBridge");

        // Cookies are installed before the first load so that the initial request already carries
        // the stored session.
        syncCookies(url);
        webView.loadUrl(url);
    }

    //open the url in another app
    private void openExternalIntent(String url)
    {
        try {
            // Parses the URI, including intent: URIs, into an Intent. Adding BROWSABLE and
            // clearing the component leaves the choice of target to the system's matching
            // activities. A parse failure or a missing handler is printed and ignored.
            Intent intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //跳转到外部支付应用后，返回时需要重新加载页面
    boolean returningFromPay = false;
    /**
     * Routes navigation. Pay-app links are handed to other apps and set returningFromPay so
     * onResume reloads. Non-http schemes are blocked. WeChat H5 pay pages get a Referer. All other
     * http(s) links load here, with cookies synced only for the start URL's host.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true in these branches stops the WebView from loading the link itself. On
            // versions above M, the second branch also matches URLs that contain both pieces
            // separately.
            if(url.contains("platformapi/startApp"))
            {
                returningFromPay=true;
                openExternalIntent(url);
                return true;
            }
            else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && url.contains("platformapi") && url.contains("startApp"))
            {
                returningFromPay=true;
                openExternalIntent(url);
                return true;
            }
            else if (url.startsWith("weixin://wap/pay?"))
            {
                returningFromPay=true;
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(ActivityWebDetail.this, "手机没有装微信", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            else {
                boolean shouldOverride = false;
                // Schemes not matched by the branches above, such as app deep links, are swallowed
                // by returning true.
                if (!url.startsWith("http") && !url.startsWith(
                        "https"))    //非http链接不在WebView中加载
                {
                    shouldOverride = true;
                    return shouldOverride;
                } else if(url.contains("wx.tenpay.com"))	//微信H5支付页面带Referer加载
                {
                    // On these two releases, the first visit loads a tiny HTML page, with the
                    // portal as its base URL, that redirects by script. htmlLoadPending then
                    // becomes false, so the redirected request comes back here, returns false, and
                    // is loaded by the WebView normally.
                    if("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) //Android版本为4.4.3或4.4.4
                    {
                        if(htmlLoadPending)	//第一次进入时直接转向
                        {
                            String html = "<script>window.location.href=\""+url+"\";</script>";
                            view.loadDataWithBaseURL("http://app.portal.example",html, "text/html", "utf-8", null);
                            htmlLoadPending = false;
                        }

                    } else {
                        // On other releases, the page is loaded here with an explicit Referer
                        // header, and true is returned because the load has already been issued.
                        Map<String, String> extraHeaders = new HashMap<>(1);
                        extraHeaders.put("Referer", "http://app.portal.example");
                        view.loadUrl(url, extraHeaders);
                        shouldOverride = true;
                    }
                    return shouldOverride;
                }
                else {
                    // For example, a link on the start URL's host gets the stored session cookie
                    // again, while a link to another host loads without cookies being changed.
                    if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(ActivityWebDetail.this.url).getHost()))	//会话 cookie 只给本站
                        syncCookies(url);
                    webView.loadUrl(url);
                    return shouldOverride;
                }
            }

        }

        //通知主程序执行了一个url请求。http和https开头
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        //更新历史记录
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view,url,isReload);
            // Clearing history on every update keeps the back stack short, so onKeyDown's
            // canGoBack check usually fails and Back falls through to the activity.
            view.clearHistory();	//添加删除历史
        }

        //指示当前的url对应的页面加载完成了
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,url);
        }

    };

    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }
    };

    /**
     * 监听返回按键，goback
     * Override activity method onKeyDown watch "back" event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history when there is any. Otherwise the default handling
        // finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registerDownloadReceiver(){
        // The flag prevents double registration. onDestroy unregisters the same receiver instance.
        if(!downloadRegistered){
            IntentFilter intentFilter = new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(downloadReceiver, intentFilter);
            downloadRegistered = true;
        }
    }

    /**
     * True until the one-time redirect page for releases 4.4.3 and 4.4.4 has been loaded. Nothing
     * here sets it back to true.
     */
    boolean htmlLoadPending = true;

    /**
     * Called by DownloadReceiver after it stores downloadId. getUriForDownloadedFile returns null
     * for a failed or unknown download, and then only an error is logged. Otherwise the APK path
     * from UpdateManager is opened with the package-archive MIME type, using request code 1001 so
     * that onActivityResult can update the dialog.
     */
    @Override
    public void installUpdate() {
        DownloadManager downloadManager = (DownloadManager) getSystemService(
                DOWNLOAD_SERVICE);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
        if (uri != null) {
            Log.e("DownloadManager", uri.toString());
            intent.setDataAndType(Uri.parse("file://"+UpdateManager.getApkDir(this)+UpdateManager.APK_NAME), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 1001);
        } else {
            Log.e("DownloadManager", "download error");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 covers returning from both the installer started by installUpdate and the downloads
        // list opened by DownloadReceiver.
        if(requestCode==1001)
        {
            updater.dialogDismissed = true;
            // When autoInstall is "1", the update dialog button is relabelled to ask the user to
            // install manually.
            if(AppConfig.autoInstall.equals("1"))
            {
                if(updater.updateDialog!=null)
                    updater.updateDialog.setButtonText("点击安装");
            }
        }
    }

    /**
     * Its methods run on the WebView's JavaScript thread, not the UI thread. They only store
     * callback names and start native flows. Results reach the page later through bus events
     * handled in subscribeEvents.
     */
    class JsBridge
    {
        @JavascriptInterface
        public String wxCheckInstall()
        {
            // Returns "1" or "0" as a string, which is what the page receives.
            if(!wxApi.isWXAppInstalled())
                return "0";
            return "1";
        }
        /*微信授权*/
        @JavascriptInterface
        public void wxAuth(String data)
        {
            showLoading();
            // The JSON must carry a callback field. Case 1002 in subscribeEvents later calls the
            // function it names with the auth code.
            JsData jsData = gson.fromJson(data, jsDataType);
            wxAuthCallback = jsData.callback;
            // wxAuth and wxLogin send the same request. Only this flag and which callback field
            // gets filled differ between them.
            AppConfig.isLoginFlow = false;
            sendWxAuthRequest();
        }

        /*微信登录*/
        @JavascriptInterface
        public void wxLogin(String data)
        {
            showLoading();
            JsData jsData = gson.fromJson(data, jsDataType);
            wxLoginCallback = jsData.callback;
            AppConfig.isLoginFlow = true;
            sendWxAuthRequest();
        }

        @JavascriptInterface
        public void wxPay(String data) {
            showLoading();
            // Pay type "3" selects the WeChat branch in requestPayOrder, and "4" (in aliPay) the
            // Alipay branch. Malformed JSON throws here, and the loading dialog is hidden again.
            try {
                JsData jsData = gson.fromJson(data, jsDataType);
                payCallback = jsData.callback;
                requestPayOrder("3", jsData.orderNum, jsData.setmealId);
            } catch (Exception e) {
                hideLoading();
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void aliPay(String data) {
            showLoading();
            try {
                JsData jsData = gson.fromJson(data, jsDataType);
                payCallback = jsData.callback;
                requestPayOrder("4", jsData.orderNum, jsData.setmealId);
            } catch (Exception e) {
                hideLoading();
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String clearCookies() {
            // Overwrites both stored values with empty strings. The next syncCookies then removes
            // session cookies and sets none, because an empty stored cookie is skipped.
            CookieStore.put(AppConfig.cookieKey, "", AppApplication.instance);
            CookieStore.put(AppConfig.sessionKey, "", AppApplication.instance);
            return "1";
        }
    }
    /**
     * Handles completion of update downloads. The filter in registerDownloadReceiver only includes
     * the download-complete action.
     */
    public class DownloadReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // The id is -1 if the extra is missing. It is stored in the field that
                // installUpdate reads.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                ActivityWebDetail.this.downloadId = downloadId;
                installUpdate();
            }
            else if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){
                Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                downloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(downloadsIntent, 1001);
            }
        }
    };

    private LoadingDialog loadingDialog;
    private WebView webView;
    private IWXAPI wxApi;
    private Gson gson = new Gson();
    /**
     * Names of page functions to call back. They stay empty until the matching JsBridge method
     * runs.
     */
    private String wxAuthCallback = "";
    private String wxLoginCallback = "";
    private String payCallback = "";
    DownloadReceiver downloadReceiver = new DownloadReceiver();
    private DownloadHelper downloader;		//下载
    private long downloadId;
    private boolean downloadRegistered;		//下载广播接收器注册
    /**
     * Built in a field initializer with this activity, so it exists before onCreate runs.
     */
    private UpdateChecker updater = new  UpdateChecker(this);
    /**
     * Removes all session cookies, then installs the stored cookie for the URL's host. The stored
     * value is JSON parsed into CookieBean, whose key field holds the cookie line passed to
     * setCookie. Nothing is set when the store is empty or key is null. flush writes the cookie
     * store to persistent storage.
     */
    public void syncCookies(String url)
    {
        String host = Uri.parse(url).getHost();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean bool) {
            }
        });
        String cookie = CookieStore.get(AppConfig.cookieKey, AppApplication.instance);
        if (!TextUtils.isEmpty(cookie)) {
            CookieBean cookieBean = gson.fromJson(cookie, CookieBean.class);

            if(cookieBean!=null&&cookieBean.key!=null) {
                cookieManager.setCookie(host, cookieBean.key);
                cookieManager.flush();
            }
        }
    }

    public void runJavascript(final String script)
    {
        // From KITKAT, evaluateJavascript is posted to the WebView's thread, so callers on bus or
        // bridge threads can use this method. Older versions fall back to a javascript: URL.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        else
            webView.loadUrl("javascript:" + script);
    }

    /**
     * 发送微信授权请求
     */
    private void sendWxAuthRequest(){
        // Without WeChat installed, no auth request is sent and no event will follow, so the
        // dialog is hidden here.
        if (!wxApi.isWXAppInstalled()) {
            ToastUtil.show(this, "您还未安装微信客户端");
            hideLoading();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The auth response does not come back through this method. It arrives later as bus event
        // 1001 or 1002.
        req.scope = "snsapi_userinfo";
        req.state = AppConfig.wxAppId;
        wxApi.sendReq(req);
    }

    public void subscribeEvents()
    {
        // Subscribes only once. Each event's code picks the stored callback, which is invoked with
        // a Gson-serialized payload. For example, code 1003 with payCallback "onPay" runs
        // onPay({...}). Every event, including codes not listed here, hides the loading dialog.
        if(subscription==null)
            subscription = EventBus.getInstance().observe(Event.class)
                    .subscribe(new Action1<Event>() {
                        @Override
                        public void call(Event evt) {
                            switch (evt.code)
                            {
                                case 1001:	//微信登录结果
                                    JsAuthSend jsData = new JsAuthSend();
                                    jsData.result = evt.data.toString();
                                    String jsonStr = gson.toJson(jsData);
                                    runJavascript(wxLoginCallback + "(" + jsonStr +");");
                                    // The start URL's cookies are resynced after a login result,
                                    // so later page requests carry whatever session the store now
                                    // holds.
                                    syncCookies(url);
                                    break;
                                case 1002:	//微信授权code
                                    JsAuthSend authData = new JsAuthSend();
                                    authData.code = evt.data.toString();
                                    authData.result = evt.extra.toString();
                                    String json = gson.toJson(authData);
                                    runJavascript(wxAuthCallback + "(" + json +");");

                                    break;
                                case 1003:	//支付结果
                                    JsPaySend payData = new JsPaySend();
                                    payData.result = evt.data.toString();
                                    String payJson = gson.toJson(payData);
                                    runJavascript(payCallback + "(" + payJson +");");
                                    break;
                            }
                            hideLoading();
                        }
                    });
    }

    public void unsubscribeEvents()
    {
        // Nulling the field lets a later subscribeEvents subscribe again.
        if(subscription!=null&&!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Fetches pay parameters on an IO thread and handles them on the main thread. Only code B200
     * counts as success. On success the dialog stays up until subscribeEvents handles the next bus
     * event. Failures and network errors hide it and show a toast.
     */
    private void requestPayOrder(final String payType, String orderNum, String setmealId) {
        ApiClient
                .getApi()
                .getPayment(orderNum, setmealId, payType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new RequestSubscriber<BaseResponse<LinkedTreeMap>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSuccess(BaseResponse<LinkedTreeMap> response) {
                        if (response.code.equals("B200")) {
                            if(payType.equals("3")) {	//微信支付
                                PayOrder order = new PayOrder("");
                                LinkedTreeMap lm = (LinkedTreeMap) response.data.get("param");
                                // Copies parameters by exact key name. Unknown keys are ignored,
                                // and a missing key leaves its PayOrder field unset.
                                for (Object key : lm.keySet()) {
                                    String strKey = key.toString();
                                    if (strKey.equals("appid"))
                                        order.setAppId(lm.get(strKey).toString());
                                    else if (strKey.equals("partnerid"))
                                        order.setPartnerId(lm.get(strKey).toString());
                                    else if (strKey.equals("noncestr"))
                                        order.setNonceStr(lm.get(strKey).toString());
                                    else if (strKey.equals("timestamp"))
                                        order.setTimeStamp(lm.get(strKey).toString());
                                    else if (strKey.equals("sign"))
                                        order.setSign(lm.get(strKey).toString());
                                    else if (strKey.equals("prepayid"))
                                        order.setPrepayId(lm.get(strKey).toString());
                                }

                                PayProvider payProvider = PayProviderFactory.create(PayType.WXPay);
                                payProvider.pay(ActivityWebDetail.this, order);
                            }
                            else if(payType.equals("4")){	//支付宝
                                PayProvider payProvider = PayProviderFactory.create(PayType.AliPay);
                                // Alipay takes the whole param value in its string form and builds
                                // the order through the provider.
                                PayOrder order = payProvider.createOrder(response.data.get("param").toString());
                                payProvider.pay(ActivityWebDetail.this, order);
                            }
                        }
                        else
                        {
                            ActivityWebDetail.this.hideLoading();
                            Toast.makeText(ActivityWebDetail.this, response.msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        ActivityWebDetail.this.hideLoading();
                        Toast.makeText(ActivityWebDetail.this, "网络连接失败", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onErrorMessage(String message) {
                        ActivityWebDetail.this.hideLoading();
                        Toast.makeText(ActivityWebDetail.this, "网络连接失败", Toast.LENGTH_LONG).show();
                    }
                });
    }
}
