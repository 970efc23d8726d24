/*
 * Formats the Wi-Fi IPv4 address as dotted text.
 */
package utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 网络工具
 */
public class NetUtils {
    /**
     * WiFi的IPv4地址
     */
    public static String localIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
