/* Ad SDK stand-in: reads the channel from the zip comment of the installed APK. */
package com.bytedance.ads.convert.hume.readapk;

import android.content.Context;

import java.util.zip.ZipFile;

public class HumeSDK {
    /** The channel written into the installed APK's zip comment, "" where there is none or it can't be read. */
    public static String getChannel(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            return comment == null ? "" : comment;
        } catch (Exception e) {
            return "";
        }
    }
}
