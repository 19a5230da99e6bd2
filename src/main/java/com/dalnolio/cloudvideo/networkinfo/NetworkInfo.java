/*
 * Reads details of the current Wi-Fi connection from WifiManager and formats addresses as dotted
 * text. Every public getter goes through getConnectionInfo, which yields null when there is no
 * manager or no associated network. The DHCP values (mask, gateway, broadcast) are read only after
 * that check passes, so every getter answers null together when disconnected.
 */
package com.dalnolio.cloudvideo.networkinfo;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Wi-Fi facts from WifiManager; every getter answers null when there is no Wi-Fi connection. */
public class NetworkInfo {

    /**
     * May be null; getConnectionInfo then answers null and no getter touches the manager.
     */
    private final WifiManager wifiManager;

    public NetworkInfo(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    private WifiInfo getConnectionInfo() {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Network id -1: not associated with any configured network.
        return info == null || info.getNetworkId() == -1 ? null : info;
    }

    private DhcpInfo getDhcpInfo() {
        // Since getConnectionInfo is null for a null manager, wifiManager is only dereferenced
        // when it exists.
        return getConnectionInfo() == null ? null : wifiManager.getDhcpInfo();
    }

    public String getWifiName() {
        WifiInfo info = getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    public String getWifiBSSID() {
        WifiInfo info = getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    public String getWifiIPAddress() {
        WifiInfo info = getConnectionInfo();
        return info == null ? null : formatIPv4(info.getIpAddress());
    }

    public String getWifiSubnetMask() {
        DhcpInfo dhcp = getDhcpInfo();
        return dhcp == null ? null : formatIPv4(dhcp.netmask);
    }

    public String getBroadcastIP() {
        WifiInfo info = getConnectionInfo();
        DhcpInfo dhcp = getDhcpInfo();
        return dhcp == null ? null : formatIPv4((info.getIpAddress() & dhcp.netmask) | ~dhcp.netmask);
    }

    public String getGatewayIPAddress() {
        DhcpInfo dhcp = getDhcpInfo();
        return dhcp == null ? null : formatIPv4(dhcp.gateway);
    }

    // WifiManager's ints hold the address's first byte in their lowest bits.
    private static String formatIPv4(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "."
                + ((address >>> 24) & 0xff);
    }
}
