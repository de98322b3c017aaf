/*
 * Adds no code; its behavior is all inherited from AbsWXCallbackActivity.
 */
package com.galvinia.daihuobao.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
