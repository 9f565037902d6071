/*
 * Robolectric tests of WeChatSDK's request side: registration, queries about the installed WeChat,
 * opening it, and sendReq, which takes JSON with a numeric type and turns it into an SDK request.
 * WeChatStandIn installs a fake WeChat at a chosen API level. What WeChatSDK sends is read back
 * from the started-activity queue, the broadcast list or the fake provider's query arguments. Each
 * test first boots AppActivity so that WeChatSDK is initialized.
 */
package com.valvivia.sdk.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WeChatSDKRequestTest {
    /**
     * A type 1 login carrying both scope and state, used wherever a valid request is needed.
     */
    private static final String LOGIN = "{\"type\":1,\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}";
    private ShadowApplication app;

    @Before
    public void launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Pops the next started activity and asserts that it targets the WeChat package; each call
     * consumes one entry from the queue.
     */
    private Intent sentToWeChat() {
        Intent intent = app.getNextStartedActivity();
        assertEquals(WeChatStandIn.PACKAGE, intent.getComponent().getPackageName());
        return intent;
    }

    @Test
    public void registerAppBroadcastsTheAppIdOnlyWithWeChat() throws Exception {
        // Before any WeChat package is installed, registration returns false.
        assertFalse(WeChatSDK.registerApp("wx0123"));
        WeChatStandIn.install(570425345);
        assertTrue(WeChatSDK.registerApp("wx0123"));
        List<Intent> broadcasts = app.getBroadcastIntents();
        // Only the newest broadcast is checked, the one this registration just sent.
        Intent register = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
        // The app id is matched in the Bundle's string form, which lists it as appid=wx0123.
        assertTrue(register.getExtras().toString().contains("appid=wx0123"));
    }

    @Test
    public void queriesAnswerTheLevelWeChatReports() throws Exception {
        WeChatStandIn.install(570425345);
        assertTrue(WeChatSDK.isWXAppInstalled());
        assertEquals(570425345, WeChatSDK.getWXAppSupportAPI());
        assertTrue(WeChatSDK.isWXAppSupportAPI());
        // Reinstalling one level lower turns isWXAppSupportAPI false, so the required level lies
        // between these two values.
        WeChatStandIn.install(570425344);
        assertFalse(WeChatSDK.isWXAppSupportAPI());
    }

    @Test
    public void openWXAppStartsWeChatUntilDetached() throws Exception {
        WeChatStandIn.install(570425345);
        assertTrue(WeChatSDK.openWXApp());
        assertEquals(WeChatStandIn.PACKAGE + ".Launcher", sentToWeChat().getComponent().getClassName());
        // After detach, openWXApp throws IllegalStateException, while sendReq reports the same
        // state by returning false.
        WeChatSDK.detach();
        assertThrows(IllegalStateException.class, WeChatSDK::openWXApp);
        assertFalse(WeChatSDK.sendReq(LOGIN));
    }

    @Test
    public void loginSendsScopeAndStateAndNeedsState() throws Exception {
        WeChatStandIn.install(570425345);
        assertTrue(WeChatSDK.sendReq(LOGIN));
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sentToWeChat().getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("s1", req.state);
        // Without a state, the login is refused, and the null check below confirms that nothing
        // was started.
        assertFalse(WeChatSDK.sendReq("{\"type\":1,\"scope\":\"snsapi_userinfo\"}"));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void payHandsAllSevenFieldsOnAndAMissingOneThrows() throws Exception {
        WeChatStandIn.install(570425345);
        String fields = "\"appId\":\"wx0123\",\"partnerId\":\"p\",\"prepayId\":\"pp\",\"packageValue\":\"Sign=WXPay\","
                + "\"nonceStr\":\"n\",\"timeStamp\":\"1700000000\"";
        // Type 5 is a payment; every field is read back from the extras of the started intent.
        assertTrue(WeChatSDK.sendReq("{\"type\":5," + fields + ",\"sign\":\"sig\"}"));
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat().getExtras());
        assertArrayEquals(new String[] {"wx0123", "p", "pp", "Sign=WXPay", "n", "1700000000", "sig"},
                new String[] {req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign});
        // A missing sign surfaces as a NullPointerException rather than a false return.
        assertThrows(NullPointerException.class, () -> WeChatSDK.sendReq("{\"type\":5," + fields + "}"));
    }

    @Test
    public void miniProgramReachesWeChatsProviderAsType0() throws Exception {
        WeChatStandIn.install(570425345);
        // Type 19 opens a mini program; it is sent as a query to the fake provider, not as an
        // activity, and the selection arguments must include the user name, the path and a "0".
        assertTrue(WeChatSDK.sendReq("{\"type\":19,\"userName\":\"gh_1\",\"path\":\"pages/pay\"}"));
        List<String> args = Arrays.asList(WeChatStandIn.lastQueryArgs);
        assertTrue(args.toString(), args.containsAll(List.of("gh_1", "pages/pay", "0")));
    }

    @Test
    public void sendReqRefusesBadTextMissingAndUnknownType() throws Exception {
        WeChatStandIn.install(570425345);
        // Unparseable text, a missing type and an unhandled type 3 all return false.
        assertFalse(WeChatSDK.sendReq("{type:"));
        assertFalse(WeChatSDK.sendReq("{\"scope\":\"snsapi_userinfo\"}"));
        assertFalse(WeChatSDK.sendReq("{\"type\":3}"));
    }
}
