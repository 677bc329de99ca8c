/*
 * Static helpers for the Wi-Fi module: they check whether Wi-Fi is connected, strip the quotes
 * that Android puts around SSIDs, format BSSID bytes as hex, and classify a frequency as 5 GHz.
 */
package tech.talvatec.gl_airkiss3;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtils {

    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Connected means there is connection info, the network ID is not -1, and the SSID is not
        // the platform's unknown-SSID placeholder.
        return wifiInfo != null
                && wifiInfo.getNetworkId() != -1
                && !WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID());
    }

    public static String getSsidString(WifiInfo info) {
        String ssidString = info.getSSID();
        // Quotes are removed only when they appear at both ends: "\"Home\"" becomes "Home", while
        // a bare Home is returned unchanged.
        if (ssidString.startsWith("\"") && ssidString.endsWith("\"")) {
            ssidString = ssidString.substring(1, ssidString.length() - 1);
        }

        return ssidString;
    }

    public static String getSsidString(String ssid) {
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    public static String parseBssid(byte bssidBytes[]) {
        StringBuilder sb = new StringBuilder();

        for (byte byteChar : bssidBytes) {
            // Masking with 0xFF keeps negative bytes from sign-extending, e.g. byte -1 becomes
            // "ff".
            sb.append(String.format("%02x", byteChar & 0xFF));
        }

        return sb.toString();
    }

    public static String parseBssid(byte bssidBytes[], int offset, int len) {
        StringBuilder sb = new StringBuilder();
        byte[] realBss = new byte[len];
        // Copies len bytes from offset; with offset 1 and len 6 the result is 12 hex characters.
        System.arraycopy(bssidBytes, offset, realBss,0, len);

        for (byte byteChar : realBss) {
            sb.append(String.format("%02x", byteChar & 0xFF));
        }

        return sb.toString();
    }

    public static boolean is5G(int frequency) {
        // The frequency is in MHz: 5180 gives true and 2437 gives false.
        return frequency > 4900 &&frequency < 5900 ;
    }
}
