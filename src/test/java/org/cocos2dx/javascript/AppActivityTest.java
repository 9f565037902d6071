/*
 * Checks that launching AppActivity stores it both in AppActivity.app and as the engine's context,
 * and that WeChatSDK then answers queries, reporting WeChat as not installed because this test
 * installs none.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.valvivia.sdk.wechat.WeChatSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launchKeepsTheActivityAndInitializesWeChat() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.app);
        assertSame(activity, AppActivity.getContext());
        assertFalse(WeChatSDK.isWXAppInstalled());
    }
}
