/*
 * Fakes a connected Wi-Fi network with Robolectric's WifiManager shadow and asks the app's
 * network-info channel for each value. Addresses are answered as dotted strings built from the
 * little-endian ints that WifiManager gives, and the broadcast address is derived from the IP and
 * the mask. With an empty connection info, the name and gateway answer null. A method the plugin
 * does not handle answers notImplemented.
 */
package com.dalnolio.cloudvideo.networkinfo

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import com.dalnolio.cloudvideo.ChinaMainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NetworkInfoPlusPluginTest {
    @Test
    fun answersFromTheConnectedWifiAndNullWithoutOne() {
        val app = RuntimeEnvironment.getApplication()
        val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Home")
        shadowOf(info).setBSSID("02:00:00:aa:bb:cc")
        shadowOf(info).setNetworkId(3)
        // 192 and 168 do not fit in a signed byte, so toByte wraps them, but the address still
        // reads 192.168.1.23.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(byteArrayOf(192.toByte(), 168.toByte(), 1, 23)))
        wifi.setConnectionInfo(info)
        // Little-endian, as WifiManager gives them: 255.255.240.0 and 192.168.1.1.
        wifi.setDhcpInfo(DhcpInfo().apply { netmask = 0x00F0FFFF; gateway = 0x0101A8C0 })
        // The app's engine, to which MainActivity adds NetworkInfoPlusPlugin.
        val engine = Robolectric.buildActivity(ChinaMainActivity::class.java).setup().get().flutterEngine
        // "none" marks that no answer came at all, which is different from a null success. The
        // reply is read right after invokeFromDart without idling, so these assertions only hold
        // if the handler answers synchronously.
        val ask = { method: String ->
            var reply: Any? = "none"
            engine.dartExecutor.invokeFromDart("com.brarinor.cloudvideo/network_info", MethodCall(method, null),
                object : MethodChannel.Result {
                    override fun success(r: Any?) { reply = r }
                    override fun error(code: String, msg: String?, details: Any?) { reply = "error" }
                    override fun notImplemented() { reply = "notImplemented" }
                })
            reply
        }

        // The SSID keeps the surrounding quotes, exactly as WifiInfo returns it.
        assertEquals("\"Home\"", ask("wifiName"))
        assertEquals("02:00:00:aa:bb:cc", ask("wifiBSSID"))
        assertEquals("192.168.1.23", ask("wifiIPAddress"))
        assertEquals("255.255.240.0", ask("wifiSubmask"))
        assertEquals("192.168.15.255", ask("wifiBroadcast"))
        assertEquals("192.168.1.1", ask("wifiGatewayAddress"))
        assertEquals("notImplemented", ask("wifiIPv6Address"))

        wifi.setConnectionInfo(ShadowWifiInfo.newInstance())
        // A fresh WifiInfo has no SSID, so the name is null.
        assertEquals(null, ask("wifiName"))
        // The gateway also answers null even though the DhcpInfo set above is unchanged, so the
        // answer depends on the connection and not only on DhcpInfo.
        assertEquals(null, ask("wifiGatewayAddress"))
    }
}
