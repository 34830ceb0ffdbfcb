/*
 * Takes WeChat's answer in a screen that closes at once and routes SendAuth results by
 * AppConfig.isLoginFlow, which must be set before WeChat is asked. The login request runs on an io
 * thread and reports on the main thread, and it holds only the application context, so it outlives
 * the finished activity. Each path ends by posting an Event 1001 or 1002 for the page.
 */
package com.assessment.ginkobaby.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.assessment.ginkobaby.ApiClient;
import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.CookieStore;
import com.assessment.ginkobaby.RequestSubscriber;
import com.assessment.ginkobaby.event.Event;
import com.assessment.ginkobaby.event.EventBus;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.sourceforge.UI.bean.BaseResponse;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * WeChat answers a SendAuth request here. Login flow: the code is exchanged for the login cookie
 * and Event 1001 tells the page "1" or "0"; auth flow: Event 1002 hands the page the code and
 * WeChat's errCode.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish closes the screen whatever the answer, so work that must outlive it uses the
        // application context.
        WXAPIFactory.createWXAPI(this, AppConfig.wxAppId).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types are dropped without an event.
        if (!(resp instanceof SendAuth.Resp)) return;
        String code = ((SendAuth.Resp) resp).code;
        if (!AppConfig.isLoginFlow) {
            // Auth flow: a missing code becomes "", and errCode is sent as text, so ERR_OK, which
            // is 0, gives "0".
            EventBus.getInstance().post(new Event(1002, code == null ? "" : code, String.valueOf(resp.errCode)));
        } else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // Any errCode other than ERR_OK ends the login here with "0", and no request is made.
            EventBus.getInstance().post(new Event(1001, "0", null));
        } else {
            login(code, getApplicationContext());
        }
    }

    private void login(String code, final Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        // subscribeOn puts the request on an io thread wherever it sits in the chain; observeOn
        // delivers the reply on the main thread.
        ApiClient.getApi().weixinLogin(params)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new RequestSubscriber<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        // Success needs code "B200" and data present, so a "B200" reply without
                        // data, like Backend's default, still reports "0".
                        boolean ok = "B200".equals(response.code) && response.data != null;
                        if (ok) {
                            // The cookie is written before the event is posted, so anything that
                            // reacts to "1" finds it already stored.
                            CookieStore.put(AppConfig.cookieKey, new Gson().toJson(response.data), context);
                        }
                        EventBus.getInstance().post(new Event(1001, ok ? "1" : "0", null));
                    }

                    // Nothing to clean up, since this request shows no dialog.
                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onNetworkError() {
                        // A failed connection reports "0", just as a refused login does.
                        EventBus.getInstance().post(new Event(1001, "0", null));
                    }

                    @Override
                    public void onErrorMessage(String message) {
                        EventBus.getInstance().post(new Event(1001, "0", null));
                    }
                });
    }
}
