/*
 * Checks each device-ID function of the CZDeviceId module under Robolectric by setting the
 * emulated Settings, Build, telephony and Wi-Fi values and comparing what each function returns or
 * passes to its callback. setUp gives every test the same start: the application as UTS context,
 * no OAID and a fixed Android ID, so a fallback is reached by changing only the value under test.
 * Where the answer depends on the host machine, as with MAC addresses, a test accepts any of the
 * allowed sources.
 */
package uts.sdk.modules.CZDeviceId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uts.sdk.modules.CZDeviceId.IndexKt.*;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    /**
     * An OAID value the tests expect to be treated the same as having no OAID.
     */
    private static final String ZEROS = "00000000-0000-0000-0000-000000000000";
    /**
     * Six lowercase hex pairs joined by colons, e.g. aa:bb:cc:dd:ee:ff.
     */
    private static final String MAC = "([0-9a-f]{2}:){5}[0-9a-f]{2}";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UTSAndroid.setAppContext(app);
        // UTSAndroid keeps its values in static fields, so each test resets them here instead of
        // inheriting the last test's.
        UTSAndroid.setOAID("");
        setAndroidId("a1b2c3d4e5f60718");
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Calls a callback function as the host does and gives back what the callback got. */
    private static String byCallback(Consumer<UTSCallback> function) {
        // A one-element array lets the anonymous callback store its value; it stays null if the
        // function never calls back, and only a call made before accept returns is seen.
        String[] got = {null};
        function.accept(new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                got[0] = (String) args[0];
            }
        });
        return got[0];
    }

    /** The hardware addresses of this machine's interfaces, as the plug-in writes them. */
    private static Set<String> interfaceAddresses() throws Exception {
        Set<String> addresses = new HashSet<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] bytes = ni.getHardwareAddress();
            // Interfaces without a hardware address give null, and only 6-byte addresses are kept.
            if (bytes != null && bytes.length == 6) {
                // %02x prints a negative byte as its unsigned value, so byte -86 gives "aa".
                addresses.add(String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                        bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]));
            }
        }
        return addresses;
    }

    @Test
    public void uniqueIdFallsFromOaidToAndroidIdToMacOrUuid() {
        UTSAndroid.setOAID("oaid-1");
        // A non-empty OAID wins.
        assertEquals("oaid-1", getUniqueDeviceIdByJs());

        UTSAndroid.setOAID(ZEROS);
        // With the OAID counted as none, the answer falls back to the Android ID.
        assertEquals("a1b2c3d4e5f60718", getUniqueDeviceIdByJs());

        // With the Android ID rejected as well, the answer depends on this machine: its MAC if one
        // is found, otherwise a new UUID.
        setAndroidId("9774d56d682e549c");
        String mac = getMacAddressByJs();
        String id = getUniqueDeviceIdByJs();
        if (mac.isEmpty()) {
            // A UUID survives fromString and toString unchanged only in its canonical lowercase
            // form.
            assertEquals(id, UUID.fromString(id).toString());
        } else {
            assertEquals(mac, id);
        }
    }

    @Test
    public void deviceIdIsAndroidIdButForTheKnownBadOne() {
        assertEquals("a1b2c3d4e5f60718", getDeviceIdByJs());
        setAndroidId("9774d56d682e549c");
        // This Android ID is expected to give "" rather than be passed on.
        assertEquals("", getDeviceIdByJs());
    }

    @Test
    public void oaidSyncAndByCallbackAgreeAndZerosCountAsNone() {
        UTSAndroid.setOAID("oaid-2");
        assertEquals("oaid-2", getOAIDSyncByJs());
        // IndexKt::getOAIDByJs fits Consumer<UTSCallback> because it takes only the callback.
        assertEquals("oaid-2", byCallback(IndexKt::getOAIDByJs));

        UTSAndroid.setOAID(ZEROS);
        assertEquals("", getOAIDSyncByJs());
        assertEquals("", byCallback(IndexKt::getOAIDByJs));
    }

    @Test
    public void imeiOrMeidPicksTheSmallerSlotAndIsEmptyWithoutPermission() {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // Slot 1 holds the smaller IMEI, so the expected answer shows the smaller one is chosen
        // whatever the slot order.
        telephony.setImei(0, "869000000000002");
        telephony.setImei(1, "869000000000001");
        telephony.setMeid(0, "A0000000000001");

        assertEquals("869000000000001", byCallback(callback -> getImeiOrMeidByJs(true, callback)));
        // false asks for the MEID, set only in slot 0.
        assertEquals("A0000000000001", byCallback(callback -> getImeiOrMeidByJs(false, callback)));

        // Without READ_PHONE_STATE the callback gets "" and no error.
        telephony.setReadPhoneStatePermission(false);
        assertEquals("", byCallback(callback -> getImeiOrMeidByJs(true, callback)));
    }

    @Test
    public void macAddressIsAnInterfacesOrWifiInfos() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        String mac = getMacAddressByJs();

        // Whatever the source, the result must have this form.
        assertTrue(mac, mac.matches(MAC));
        // Accepts the Wi-Fi info's address or any of this machine's interface addresses, so the
        // test passes on any host.
        assertTrue(mac, mac.equals("aa:bb:cc:dd:ee:ff") || interfaceAddresses().contains(mac));
    }

    @Test
    public void serialIsBuildsButUnknownCountsAsNone() {
        ShadowBuild.setSerial("SER123");
        assertEquals("SER123", getSerialByJs());
        // Build.UNKNOWN is expected to give "".
        ShadowBuild.setSerial(Build.UNKNOWN);
        assertEquals("", getSerialByJs());
    }

    /** Build as an app without the phone-state permission sees it. */
    @Implements(Build.class)
    public static class ShadowBuildWithoutPermission {
        @Implementation
        protected static String getSerial() {
            throw new SecurityException("no READ_PHONE_STATE");
        }
    }

    @Test
    @Config(shadows = ShadowBuildWithoutPermission.class)
    public void serialIsEmptyWithoutPermission() {
        // The SecurityException must not escape: the answer is "".
        assertEquals("", getSerialByJs());
    }

    @Test
    public void deviceInfoHoldsBuildsValues() {
        ShadowBuild.setBrand("acme");
        ShadowBuild.setFingerprint("acme/one/1:15/A/1:user/release-keys");

        // Parsed into a map, so key order in the JSON does not matter.
        Map<String, Object> info = JSON.parseObject(getDeviceInfoByJs());

        // Only brand and fingerprint are set; the other six are whatever Robolectric's Build
        // holds, and Map.of with eight entries also rules out extra keys.
        assertEquals(Map.of("brand", "acme", "device", Build.DEVICE, "hardware", Build.HARDWARE,
                "bootloader", Build.BOOTLOADER, "cpuAbi", Build.CPU_ABI, "display", Build.DISPLAY,
                "host", Build.HOST, "fingerprint", "acme/one/1:15/A/1:user/release-keys"), info);
    }

    @Test
    public void eachUuidIsNew() {
        String first = generateUUIDByJs();
        assertEquals(first, UUID.fromString(first).toString());
        // A second call gives a different value, so no UUID is reused.
        assertNotEquals(first, generateUUIDByJs());
    }
}
