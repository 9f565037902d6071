/*
 * Robolectric tests that push messages through the WeChat SDK's own sending channel into
 * WXEntryActivity and check, through ShadowWeChatSDK, which native callback fires and with what
 * JSON. Each test first boots AppActivity so that WeChatSDK is initialized. The reply helper then
 * turns the intent that the channel starts into a freshly launched WXEntryActivity.
 */
package com.valvivia.qpgame.shzd.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWeChatSDK.class, instrumentedPackages = "com.valvivia.sdk.wechat")
public class WXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The call list is static and shared by all tests, so it is cleared after launch and each
        // test sees only what its own message causes.
        ShadowWeChatSDK.calls.clear();
    }

    /** Sends the reply as WeChat does and opens WXEntryActivity with what arrives. */
    private WXEntryActivity reply(Bundle bundle, boolean withToken) {
        if (withToken) {
            // Leaving out this token entry is how the last test builds an intent that must reach
            // neither native method.
            bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        }
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The reply is addressed to the app's own package under .wxapi.WXEntryActivity, where the
        // SDK sends replies.
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // The channel starts an activity rather than delivering the message directly, so the
        // recorded intent is read back and replayed into the activity under test.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void loginReplyReachesNativeSide() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "c0de";
        resp.state = "s1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // isFinishing shows that the entry activity closed itself after handling the reply.
        assertTrue(reply(bundle, true).isFinishing());
        // A login response must reach only nativeOnResp, with type 1.
        assertEquals(List.of("nativeOnResp 1"), ShadowWeChatSDK.calls);
        JsonObject json = JsonParser.parseString(ShadowWeChatSDK.lastJson).getAsJsonObject();
        assertEquals("c0de", json.get("code").getAsString());
        assertEquals("s1", json.get("state").getAsString());
    }

    @Test
    public void requestFromWeChatReachesNativeSide() {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        // The cast picks the WXAppExtendObject constructor whose second parameter is a String,
        // because a bare null would match more than one overload.
        req.message = new WXMediaMessage(new WXAppExtendObject("info", (String) null));
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        reply(bundle, true);
        assertEquals(List.of("nativeOnReq 4"), ShadowWeChatSDK.calls);
    }

    @Test
    public void intentWithoutWeChatsTokenReachesNothing() {
        Bundle bundle = new Bundle();
        new SendAuth.Resp().toBundle(bundle);
        // Even an intent that is ignored must still close the activity.
        assertTrue(reply(bundle, false).isFinishing());
        assertEquals(List.of(), ShadowWeChatSDK.calls);
    }
}
