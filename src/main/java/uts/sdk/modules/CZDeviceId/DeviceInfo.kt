package uts.sdk.modules.CZDeviceId

/**
 * 设备的Build信息，由getDeviceInfo填充后转成JSON
 */
data class DeviceInfo(
	var brand: String = "",
	var device: String = "",
	var hardware: String = "",
	var bootloader: String = "",
	var cpuAbi: String = "",
	var display: String = "",
	var host: String = "",
	var fingerprint: String = "",
)
