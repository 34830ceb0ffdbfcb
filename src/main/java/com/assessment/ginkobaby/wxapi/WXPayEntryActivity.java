/*
 * Takes WeChat's pay answer in a screen that closes at once; every response, whatever its type, is
 * posted as Event 1003 with errCode as text.
 */
package com.assessment.ginkobaby.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.event.Event;
import com.assessment.ginkobaby.event.EventBus;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers a pay request here: its errCode goes to the page as Event 1003.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, AppConfig.wxAppId).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // For example, ERR_USER_CANCEL, which is -2, posts "-2", and PayTest sees that reach onPay
        // as {"result":"-2"}.
        EventBus.getInstance().post(new Event(1003, String.valueOf(resp.errCode), null));
    }
}
