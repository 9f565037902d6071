package com.valvivia.qpgame.shzd.wxapi;

import com.valvivia.sdk.wechat.WeChatSDK;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the game's native engine library, which can't run here: it keeps what
 * WeChatSDK's two native methods receive.
 */
@Implements(WeChatSDK.class)
public class ShadowWeChatSDK {
    static final List<String> calls = new ArrayList<>();
    static String lastJson;

    @Implementation
    protected static void nativeOnReq(int type, String json) {
        // Only the type is recorded here, so tests can compare whole lists such as "nativeOnResp
        // 1".
        calls.add("nativeOnReq " + type);
        lastJson = json;
    }

    @Implementation
    protected static void nativeOnResp(int type, String json) {
        calls.add("nativeOnResp " + type);
        lastJson = json;
    }
}
