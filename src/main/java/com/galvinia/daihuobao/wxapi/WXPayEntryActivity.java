/*
 * Adds no code; its behavior is all inherited from AbsWXPayCallbackActivity.
 */
package com.galvinia.daihuobao.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
