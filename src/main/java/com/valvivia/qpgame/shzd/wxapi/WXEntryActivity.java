/*
 * An empty subclass that inherits all behaviour from WechatHandlerActivity.
 */
package com.valvivia.qpgame.shzd.wxapi;

import com.valvivia.sdk.wechat.wxapi.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {
}
