/*
 * Reads Android device identifiers (OAID, ANDROID_ID, IMEI or MEID, MAC address, serial and build
 * properties) and exposes each through a thin ByJs wrapper. getUniqueDeviceId takes the first
 * non-empty value from OAID, then ANDROID_ID, then MAC address, and otherwise a random UUID. The
 * MAC lookup tries three readers in order and keeps the first result that isAddress accepts; each
 * reader returns 02:00:00:00:00:00 on failure, so the same check rejects it. The callback wrappers
 * build a fnJS function on the UTSCallback once and reuse it on later calls.
 */
package uts.sdk.modules.CZDeviceId

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.UUID

/**
 * 返回两个值中非空且较小的一个，都为空时返回空字符串
 */
fun getMinOne(s0: String, s1: String): String {
	if (TextUtils.isEmpty(s0) && TextUtils.isEmpty(s1)) {
		return "";
	} else if (TextUtils.isEmpty(s0) || TextUtils.isEmpty(s1)) {
		return if (TextUtils.isEmpty(s0)) {
			s1;
		} else {
			s0;
		}
	} else {
		// Lexicographic String.compareTo decides: s0 "86a" and s1 "86b" give a negative result, so
		// s0 is returned; equal strings also return s0.
		return if (s0.compareTo(s1) <= 0) {
			s0;
		} else {
			s1;
		}
	}
}

/**
 * Returns true only for a non-empty string other than 02:00:00:00:00:00, the value each MAC reader
 * below returns when it finds nothing.
 */
fun isAddress(address: String): Boolean {
	if (TextUtils.isEmpty(address)) {
		return false;
	}
	return "02:00:00:00:00:00" != address;
}

/**
 * 依次尝试多种方式获取mac地址，空值和02:00:00:00:00:00视为无效
 */
fun getMacAddressByNet(): String {
	var macAddress = getMacAddressByNetworkInterface();
	if (isAddress(macAddress)) {
		return macAddress;
	}
	macAddress = getMacAddressByInetAddress();
	if (isAddress(macAddress)) {
		return macAddress;
	}
	macAddress = getMacAddressByWifiInfo();
	if (isAddress(macAddress)) {
		return macAddress;
	}

	// Failure is signalled by an empty string rather than the sentinel, because getMacAddress
	// tests the result with TextUtils.isEmpty.
	return "";
}

fun getWifiEnabled(): Boolean {
	val context = UTSAndroid.getAppContext()!!
	// getMacAddress reads this result to decide whether to switch Wi-Fi on for a second lookup.
	val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?;
	if (wifiManager == null) return false;
	return wifiManager.isWifiEnabled();
}

fun setWifiEnabled(enabled: Boolean) {
	val context = UTSAndroid.getAppContext()!!
	val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?;
	if (wifiManager == null) return;
	// Returning early when Wi-Fi is already in the requested state avoids issuing a needless
	// toggle request.
	if (enabled == wifiManager.isWifiEnabled()) return;
	wifiManager.setWifiEnabled(enabled);
}

fun getMacAddressByNetworkInterface(): String {
	try {
		val nis = NetworkInterface.getNetworkInterfaces();
		while (nis.hasMoreElements()) {
			val ni = nis.nextElement();
			// Only the interface named wlan0, compared case-insensitively, is read; all others are
			// skipped.
			if (ni == null || !ni.getName().equals("wlan0", true)) continue;
			val macBytes = ni.getHardwareAddress();
			if (macBytes != null && macBytes.size > 0) {
				val macBuilder = StringBuilder();
				for (byte in macBytes) {
					// Each byte becomes two lowercase hex digits and a colon, so six bytes give
					// "aa:bb:cc:dd:ee:ff:" before the trailing colon is cut.
					macBuilder.append(String.format("%02x:", byte));
				}
				// 去掉末尾多余的冒号
				return macBuilder.substring(0, macBuilder.length - 1);
			}
		}
	}
	catch (e: Throwable) {
		e.printStackTrace();
	}
	// Reached when no wlan0 interface has a non-empty hardware address or any call throws.
	return "02:00:00:00:00:00";
}

fun getMacAddressByInetAddress(): String {
	try {
		val inetAddress = getInetAddress();
		if (inetAddress != null) {
			// Takes the interface that owns the first non-loopback IPv4 address and formats its
			// hardware address the same way as the wlan0 reader.
			val ni = NetworkInterface.getByInetAddress(inetAddress);
			if (ni != null) {
				val macBytes = ni.getHardwareAddress();
				if (macBytes != null && macBytes.size > 0) {
					val macBuilder = StringBuilder();
					for (byte in macBytes) {
						macBuilder.append(String.format("%02x:", byte));
					}
					return macBuilder.substring(0, macBuilder.length - 1);
				}
			}
		}
	}
	catch (e: Throwable) {
		e.printStackTrace();
	}
	return "02:00:00:00:00:00";
}

fun getInetAddress(): InetAddress? {
	try {
		val enumeration = NetworkInterface.getNetworkInterfaces()
		while (enumeration.hasMoreElements()) {
			val networkInterface: NetworkInterface = enumeration.nextElement()
			if (!networkInterface.isUp) {
				continue;
			}
			val addresses = networkInterface.getInetAddresses()
			while (addresses.hasMoreElements()) {
				val inetAddress: InetAddress = addresses.nextElement()
				if (!inetAddress.isLoopbackAddress()) {
					val hostAddress: String = inetAddress.getHostAddress()!!
					// Host strings containing a colon are IPv6 and are passed over, so the first
					// IPv4 address on any up interface wins, in enumeration order.
					val isIPv4 = hostAddress.indexOf(":") < 0
					if (isIPv4) {
						return inetAddress;
					}
				}
			}
		}
	}
	catch (e: Throwable) {
		e.printStackTrace();
	}
	return null;
}

fun getMacAddressByWifiInfo(): String {
	try {
		var wifiManager: WifiManager? = null;
		val context = UTSAndroid.getAppContext()
		if (context != null) {
			wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?;
		}
		if (wifiManager != null) {
			// The MAC reported by WifiInfo is the last fallback; getMacAddressByNet still rejects
			// it if it equals 02:00:00:00:00:00.
			val info = wifiManager.getConnectionInfo()
			if (info != null) {
				val macAddress = info.getMacAddress()
				if (!TextUtils.isEmpty(macAddress)) {
					return macAddress!!;
				}
			}
		}
	}
	catch (e: Throwable) {
		e.printStackTrace();
	}
	return "02:00:00:00:00:00";
}

fun getUniqueDeviceId(): String {
	var ret = getOAIDSync();
	if (TextUtils.isEmpty(ret)) {
		ret = getDeviceId();
	}

	if (TextUtils.isEmpty(ret)) {
		ret = getMacAddress();
	}
	if (TextUtils.isEmpty(ret)) {
	}

	if (TextUtils.isEmpty(ret)) {
		// The UUID is not stored, so each call that reaches this point returns a new value.
		ret = generateUUID();
	}
	return ret;
}

fun getDeviceId(): String {
	val context = UTSAndroid.getAppContext()!!;
	var androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	// This fixed ANDROID_ID value is mapped to empty, so getUniqueDeviceId moves on to the MAC
	// address.
	if ("9774d56d682e549c" == androidId) {
		androidId = "";
	}
	return androidId!!;
}

fun getOAID(valueDone: (value: String) -> Unit) {
	valueDone(getOAIDSync());
}

fun getOAIDSync(): String {
	val oaid = UTSAndroid.getOAID();
	// The all-zero UUID string is converted to empty, so getUniqueDeviceId falls through to
	// ANDROID_ID.
	return if ("00000000-0000-0000-0000-000000000000" == oaid) "" else oaid;
}

fun getImeiOrMeid(imei: Boolean, valueDone: (value: String) -> Unit) {
	var ret = "";
	try {
		val context = UTSAndroid.getAppContext()!!
		val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager;
		// 读取卡槽0和1，取两者中非空且较小的一个
		val s0 = (if (imei) tm.getImei(0) else tm.getMeid(0)) ?: "";
		val s1 = (if (imei) tm.getImei(1) else tm.getMeid(1)) ?: "";
		// If slot 0 yields "" and slot 1 yields "3567", getMinOne returns "3567"; if both are
		// empty the result is "".
		ret = getMinOne(s0, s1);
	}
	catch (e: Throwable) {
		e.printStackTrace();
	}
	// The callback runs exactly once, and receives the empty string if obtaining the service or
	// reading either slot throws.
	valueDone(ret);
}

fun getMacAddress(): String {
	var macAddress: String = getMacAddressByNet();
	if (TextUtils.isEmpty(macAddress)) {
		// Wi-Fi is switched on only when it was off, the lookup runs again, and Wi-Fi is switched
		// back off. Wi-Fi ends in its original state.
		if(!getWifiEnabled()){
			setWifiEnabled(true);
			macAddress =  getMacAddressByNet();
			setWifiEnabled(false);
		}
	}
	
	
	return macAddress;
}

fun getSerial(): String {
	var serial = "";
	try {
		// Build.getSerial can throw a SecurityException without phone-state permission; the catch
		// leaves serial empty so Build.SERIAL is tried next.
		serial = Build.getSerial();
	}
	catch (e: Throwable) {
		e.printStackTrace()
		serial = "";
	}
	if (TextUtils.isEmpty(serial)) {
		serial = Build.SERIAL!!;
	}
	// Build.UNKNOWN from either source is reported as empty.
	if (Build.UNKNOWN == serial) {
		return "";
	}
	return serial;
}

fun getDeviceInfo(): String {
	// 只设置部分字段，其余使用默认值
	val deviceInfo = DeviceInfo(
		brand = Build.BRAND,
		device = Build.DEVICE,
		hardware = Build.HARDWARE,
		bootloader = Build.BOOTLOADER,
		cpuAbi = Build.CPU_ABI,
		display = Build.DISPLAY,
		host = Build.HOST,
		fingerprint = Build.FINGERPRINT,
	)
	return JSON.stringify(deviceInfo)

}

fun generateUUID(): String {
	return UUID.randomUUID().toString();
}

fun getUniqueDeviceIdByJs(): String {
	return getUniqueDeviceId();
}

fun getDeviceIdByJs(): String {
	return getDeviceId();
}

fun getOAIDByJs(valueDone: UTSCallback) {
	// 未设置时为回调生成并缓存一个函数
	if (valueDone.fnJS == null) {
		valueDone.fnJS = fun(value: String) {
			valueDone.invoke(value);
		};
	}
	// Because fnJS is cached on the callback, later calls reuse the same wrapper instead of
	// building a new one.
	@Suppress("UNCHECKED_CAST")
	getOAID(valueDone.fnJS as (value: String) -> Unit);
}

fun getOAIDSyncByJs(): String {
	return getOAIDSync();
}


fun getImeiOrMeidByJs(imei: Boolean, valueDone: UTSCallback) {
	// Uses the same caching as getOAIDByJs; imei true reads IMEI slots, and false reads MEID
	// slots.
	if (valueDone.fnJS == null) {
		valueDone.fnJS = fun(value: String) {
			valueDone.invoke(value);
		};
	}
	@Suppress("UNCHECKED_CAST")
	getImeiOrMeid(imei, valueDone.fnJS as (value: String) -> Unit);
}



fun getMacAddressByJs(): String {
	return getMacAddress();
}

fun getSerialByJs(): String {
	return getSerial();
}

fun getDeviceInfoByJs(): String {
	return getDeviceInfo();
}

/**
 * Each call returns a fresh random UUID, unrelated to any value getUniqueDeviceId returned
 * earlier.
 */
fun generateUUIDByJs(): String {
	return generateUUID();
}
