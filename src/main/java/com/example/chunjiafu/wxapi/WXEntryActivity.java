/*
 * Receives WeChat's callbacks: onCreate and onNewIntent pass each incoming intent to the IWXAPI,
 * which calls back onReq or onResp on this activity, and every path ends by finishing it. The only
 * thing passed onward is the login code, written into the static LoginIndex.s_code for a later
 * screen to read.
 */
package com.example.chunjiafu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.chunjiafu.login.LoginIndex;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's reply to the login request (and to shares). An approved login hands its code to
 * LoginIndex, whose onResume submits it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // handleIntent returns false when the intent carries nothing it can handle; no callback
        // will then come, so the activity closes at once.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only a successful auth response stores a code; a denied or cancelled login and any share
        // reply leave s_code as it was.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            LoginIndex.s_code = ((SendAuth.Resp) baseResp).code;
        }
        finish();
    }
}
