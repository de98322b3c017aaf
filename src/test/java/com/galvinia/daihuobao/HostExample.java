/*
 * Runs the plug-ins end to end in one Robolectric test and prints each result: a
 * server-sent-events stream through YJSSEModule, the device-ID functions, the APK channel and the
 * two WeChat callback activities. Inputs come from system properties, and a step whose property is
 * absent either skips or prints what the emulated device reports. The field streamEnded links the
 * callbacks made by printer to the polling loop in serverSentEvents, which stops once the stream
 * reports it has closed or failed.
 */
package com.galvinia.daihuobao;

import static org.robolectric.Shadows.shadowOf;
import static uts.sdk.modules.CZDeviceId.IndexKt.*;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bririvik.bytedance_ad_convert.ChannelHelper;
import com.galvinia.daihuobao.wxapi.WXEntryActivity;
import com.galvinia.daihuobao.wxapi.WXPayEntryActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.uniplugin.YJSSEModule;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: plays the host (the JS runtime, the ad SDK's caller and WeChat) under Robolectric and
 * prints every answer. Input comes from -D properties, see the README; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the callbacks from printer and read by the wait loop in serverSentEvents.
     */
    private boolean streamEnded;

    @Test
    public void run() throws Exception {
        serverSentEvents();
        deviceIds();
        channel();
        weChat();
    }

    private static void print(String label, Object value) {
        System.out.println(label + ": " + value);
    }

    private UniJSCallback printer(String label) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(label, data);
                streamEnded = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(label, data);
                String event = ((JSONObject) data).getString("event");
                streamEnded = event.equals("onClosed") || event.equals("onError");
            }
        };
    }

    private void serverSentEvents() throws Exception {
        String url = System.getProperty("sse.url");
        // Without sse.url the whole stream step is skipped.
        if (url == null) {
            print("sse", "no -Dsse.url given");
            return;
        }
        JSONObject options = new JSONObject();
        options.put("url", url);
        // method defaults to "post"; headers and body are read as JSON text, for example
        // -Dsse.body={page:2}.
        options.put("method", System.getProperty("sse.method", "post"));
        options.put("headers", JSON.parse(System.getProperty("sse.headers")));
        options.put("body", JSON.parse(System.getProperty("sse.body")));
        YJSSEModule module = new YJSSEModule();
        // The module posts its answers through this page instance, so it is attached before open,
        // as the host would do.
        module.mUniSDKInstance = new UniSDKInstance();

        module.open(options, printer("open"));
        // Deadline of sse.seconds (default 10) times 1000 ms from now; -Dsse.seconds=30 gives
        // 30000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("sse.seconds", 10);
        while (!streamEnded && System.currentTimeMillis() < end) {
            // Idling the main looper runs the answers the module posted there, which is how
            // printer sees them and sets streamEnded; the 50 ms sleep leaves time for more to
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Close runs even after a timeout, so a stream still open is ended; its one-off answer
        // prints under "close".
        module.close(new JSONObject(), printer("close"));
    }

    private void deviceIds() {
        // The app context is set before any device-ID call below.
        UTSAndroid.setAppContext(app);
        // Each input below is optional; an absent property leaves Robolectric's default for that
        // value.
        if (System.getProperty("oaid") != null) {
            UTSAndroid.setOAID(System.getProperty("oaid"));
        }
        if (System.getProperty("android.id") != null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("android.id"));
        }
        if (System.getProperty("serial") != null) {
            ShadowBuild.setSerial(System.getProperty("serial"));
        }
        if (System.getProperty("imei") != null) {
            // Only slot 0 is set here.
            shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, System.getProperty("imei"));
        }
        if (System.getProperty("meid") != null) {
            shadowOf(app.getSystemService(TelephonyManager.class)).setMeid(0, System.getProperty("meid"));
        }
        if (System.getProperty("wifi.mac") != null) {
            // The Wi-Fi MAC is handed over through the connection info; the printed MAC may still
            // come from a network interface instead.
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setMacAddress(System.getProperty("wifi.mac"));
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        }

        print("getUniqueDeviceIdByJs", getUniqueDeviceIdByJs());
        print("getDeviceIdByJs", getDeviceIdByJs());
        print("getOAIDSyncByJs", getOAIDSyncByJs());
        // These answer through a callback instead of returning, so utsPrinter prints what they
        // pass.
        getOAIDByJs(utsPrinter("getOAIDByJs"));
        getImeiOrMeidByJs(true, utsPrinter("getImeiOrMeidByJs(true)"));
        getImeiOrMeidByJs(false, utsPrinter("getImeiOrMeidByJs(false)"));
        print("getMacAddressByJs", getMacAddressByJs());
        print("getSerialByJs", getSerialByJs());
        print("getDeviceInfoByJs", getDeviceInfoByJs());
        print("generateUUIDByJs", generateUUIDByJs());
    }

    /**
     * Prints only args[0], the one value these functions pass back.
     */
    private static UTSCallback utsPrinter(String label) {
        return new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                print(label, args[0]);
            }
        };
    }

    private void channel() {
        if (System.getProperty("apk") != null) {
            // Giving -Dapk reads that APK's channel; otherwise the app's default sourceDir is
            // used.
            app.getApplicationInfo().sourceDir = System.getProperty("apk");
        }
        print("channel", ChannelHelper.getInstance().getChannel(app));
    }

    private void weChat() {
        // Each activity is started whether or not it resolved, so the line shows the manifest
        // outcome and what onCreate did.
        for (Class<? extends Activity> type : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Intent intent = new Intent().setComponent(new ComponentName(BuildConfig.APPLICATION_ID, type.getName()));
            boolean resolved = app.getPackageManager().resolveActivity(intent, 0) != null;
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            print(type.getSimpleName(), "resolved " + resolved + ", finished " + activity.isFinishing()
                    + ", result code " + shadowOf(activity).getResultCode());
        }
    }
}
