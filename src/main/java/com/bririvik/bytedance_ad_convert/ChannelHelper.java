/*
 * Singleton that asks HumeSDK for the channel once and caches it for every later call.
 */
package com.bririvik.bytedance_ad_convert;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.ads.convert.hume.readapk.HumeSDK;

/**
 * 读取channel信息的工具类
 */
public class ChannelHelper {

    private static final ChannelHelper INSTANCE = new ChannelHelper();

    private String channel = "";

    private ChannelHelper() {
    }

    public static ChannelHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 读取channel信息
     *
     * @return channel值
     */
    public String getChannel(Context context) {
        // An empty result is not cached, so the next call asks HumeSDK again.
        if(TextUtils.isEmpty(channel)) {
            channel = HumeSDK.getChannel(context);
        }
        return channel;
    }

}
