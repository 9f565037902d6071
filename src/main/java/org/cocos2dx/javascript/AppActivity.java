/*
 * The game's main activity stores itself in the static app field and sets up the WeChat bridge as
 * soon as it is created.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.valvivia.sdk.wechat.WeChatSDK;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    public static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        // Must run before any other WeChatSDK call.
        WeChatSDK.initialize(getApplicationContext());
    }
}
