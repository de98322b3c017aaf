/*
 * Checks under Robolectric two things the host relies on. ChannelHelper should return the
 * installed APK's zip comment as the channel, giving "" until a comment exists and then keeping
 * the first channel found. The WeChat login and pay callback activities should resolve by
 * component name, be exported, and finish as soon as they start, with the pay one answering
 * RESULT_CANCELED.
 */
package com.galvinia.daihuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.bririvik.bytedance_ad_convert.ChannelHelper;
import com.galvinia.daihuobao.wxapi.WXEntryActivity;
import com.galvinia.daihuobao.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelAndWeChatTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a zip with one one-byte entry so the file is a readable archive; a null comment
     * leaves it without one.
     */
    private static void writeApk(File apk, String comment) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(1);
            zip.closeEntry();
            zip.setComment(comment);
        }
    }

    @Test
    public void channelIsTheApksCommentAskedUntilFoundThenKept() throws Exception {
        File apk = folder.newFile("base.apk");
        writeApk(apk, null);
        // Points the app at the test APK, so the channel lookup reads this file.
        app.getApplicationInfo().sourceDir = apk.getPath();
        ChannelHelper helper = ChannelHelper.getInstance();

        // No comment yet, so the expected channel is "".
        assertEquals("", helper.getChannel(app));
        writeApk(apk, "huawei");
        assertEquals("huawei", helper.getChannel(app));
        // Rewriting the comment after a channel was found must not change the answer: "huawei" is
        // expected to stay.
        writeApk(apk, "xiaomi");
        assertEquals("huawei", helper.getChannel(app));
    }

    /** Starts the activity as WeChat does, by component name, once the manifest has resolved it. */
    private Activity startAsWeChat(Class<? extends Activity> type, String name) {
        // createRelative puts the package in front of the leading-dot name, the way a manifest
        // entry is named.
        Intent intent = new Intent().setComponent(ComponentName.createRelative(BuildConfig.APPLICATION_ID, name));
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(type.getName(), info.name);
        // WeChat starts these from its own process, so the manifest must export them.
        assertTrue(info.exported);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void weChatLoginCallbackResolvesAndFinishes() {
        assertTrue(startAsWeChat(WXEntryActivity.class, ".wxapi.WXEntryActivity").isFinishing());
    }

    @Test
    public void weChatPayCallbackResolvesAndAnswersUnpaid() {
        Activity activity = startAsWeChat(WXPayEntryActivity.class, ".wxapi.WXPayEntryActivity");
        assertTrue(activity.isFinishing());
        // RESULT_CANCELED is the unpaid answer expected from the pay callback.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
