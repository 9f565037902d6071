/*
 * A screenless activity that hands the intent it was started with to the WeChatSDK singleton,
 * which also takes the callbacks, and then closes at once.
 */
package com.valvivia.sdk.wechat.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.valvivia.sdk.wechat.WeChatSDK;

public class WechatHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatSDK.getInstance().handleIntent(getIntent(), WeChatSDK.getInstance());
        finish();
    }
}
