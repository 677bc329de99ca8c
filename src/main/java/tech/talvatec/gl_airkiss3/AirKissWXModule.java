/*
 * Lets a JS page read the phone's current Wi-Fi name and push Wi-Fi credentials to a device over
 * UDP, replying each time with a JSON object whose "code" and "result" describe the outcome.
 * getWiFiName checks the location permission first; if the user must be asked, the answer arrives
 * later in onRequestPermissionsResult, which continues to getWifiInfo. The two settings-page
 * methods report back through onActivityResult, matched by request code. startConfig runs a sender
 * and a receiver on two pool threads that coordinate through the isDone, isCancel and isSendFailed
 * flags, and cancel or destroy stop a run by closing both sockets. Every reply goes through the
 * single shared callback field.
 */
package tech.talvatec.gl_airkiss3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AirKissWXModule extends WXSDKEngine.DestroyableModule {

    /**
     * Keys read from the JSON argument of startConfig; both values must be present or the call
     * fails with code 2.
     */
    public static final String KEY_SSID = "ssid";
    public static final String KEY_PWD = "pwd";

    // 使用Application的Context，防止内存泄漏
    private WifiManager mWifiManager;
    /**
     * Set by startConfig, cleared by the receiver thread when it finishes or by cancelConfig;
     * while true, new startConfig calls return without any reply.
     */
    private boolean isStart;
    /**
     * Set by the receiver once it stops listening, so the sender loop stops early.
     */
    private boolean isDone;
    /**
     * Set only by cancelConfig; both worker loops check it, and it turns the final code into 4.
     */
    private boolean isCancel;
    /**
     * Set by the sender on any exception, which makes the receiver loop exit with code 2.
     */
    private boolean isSendFailed;
    /**
     * Shared by every entry point and overwritten by each of them, so whichever callback was
     * stored last receives the next reply, including the result of a running configuration.
     */
    private UniJSCallback callback;
    /**
     * Kept as fields so cancelConfig can close them from another thread, which makes a blocked
     * send or receive throw.
     */
    private DatagramSocket sendSocket;
    private DatagramSocket udpServerSocket;
    private ExecutorService executorService;

    @UniJSMethod(uiThread = false)
    public void getWiFiName(UniJSCallback callback) {
        // Calls made without an Activity context are ignored and get no reply.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            this.callback = callback;
            if (checkPermission(true)) {
                // Only reached when permission is already granted; otherwise the flow resumes in
                // onRequestPermissionsResult after the user answers.
                getWifiInfo(checkLocation());
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void goLocationSettingPage(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            this.callback = callback;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // 跳转到定位开关页面
            ((Activity)(mUniSDKInstance.getContext())).startActivityForResult(intent, 1000);
        }
    }

    @UniJSMethod(uiThread = true)
    public void goAppSettingPage(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            this.callback = callback;
            Activity activity = (Activity) mUniSDKInstance.getContext();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // Request code 2000 makes onActivityResult re-check the permission without prompting
            // again.
            activity.startActivityForResult(intent, 2000);
        }
    }

    /**
     * A reply packet must contain at least this many bytes equal to the encoder's random char to
     * count as a device confirmation.
     */
    private static final int REPLY_BYTE_CONFIRM_TIMES = 5;
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    private boolean checkPermission(boolean needRequest) {
        // Below API 23 the permission is granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mUniSDKInstance.getContext().checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // We don't have permission so prompt the user
                if (needRequest) {
                    // The answer arrives asynchronously in onRequestPermissionsResult, which uses
                    // the same code 1000.
                    ActivityCompat.requestPermissions((Activity)mUniSDKInstance.getContext(),
                            REQUESTED_PERMISSIONS, 1000);
                }
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // Only one permission is requested, so the first result decides; denial replies with
            // code 8.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getWifiInfo(checkLocation());
            }
            else {
                JSONObject object = new JSONObject();
                object.put("code", 8);
                object.put("result", "需要获取定位权限才能获取WiFi信息");
                callback.invoke(object);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JSONObject object = new JSONObject();
        if (requestCode == 1000) { // goLocationSettingPage
            // Code 1 if location services are now on, code 2 if not.
            if (checkLocation()) {
                object.put("code", 1);
                object.put("result", "“位置信息”已打开");
            }
            else {
                object.put("code", 2);
                object.put("result", "“位置信息”暂未打开");
            }
            callback.invoke(object);
        }
        else if(requestCode == 2000) { // goAppSettingPage
            // Passing false checks the permission without opening the prompt again.
            if (checkPermission(false)) { // 依据权限判断，true则已经授予应用位置信息权限
                object.put("code", 1);
                object.put("result", "定位权限已获取");
            }
            else {
                object.put("code", 2);
                object.put("result", "定位权限暂未获取");
            }
            callback.invoke(object);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkLocation() {
        // Before API 28 the location switch is not checked and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Context context = mUniSDKInstance.getContext().getApplicationContext();

            // 判断位置信息开关是否打开
            LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Both the GPS and the network provider must be enabled; if either is off, the method
            // returns false.
            if (!gpsEnabled || !networkEnabled) {
                return false;
            }
        }
        return true;
    }

    private void getWifiInfo(boolean locationOpen) {
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        String ssid = null;
        String msg = null;

        // The SSID is read from WifiInfo when NetUtils reports a connection; otherwise it falls
        // back to the active NetworkInfo.
        boolean isConnectWifi = NetUtils.isWifiConnected(mWifiManager);
        if (!isConnectWifi) {
            NetworkInfo networkInfo = getNetworkInfo(mWXSDKInstance.getContext());
            if (null != networkInfo && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Extra info usually holds the quoted SSID, so quotes are removed, e.g.
                    // "\"Home\"" becomes "Home".
                    ssid = networkInfo.getExtraInfo() != null ? networkInfo.getExtraInfo().replace("\"", "") : null;
                    if(null == ssid || ssid.length() == 0){
                        // Second fallback: look up the SSID among the configured networks by
                        // network ID.
                        ssid = getSSIDByNetworkId(mWXSDKInstance.getContext());
                    }
                } else {
                    // Any active non-Wi-Fi network, or none at all, gives code 7.
                    callback(7, null, "当前网络不是WiFi，请连接后重试", false);
                    return;
                }
            } else {
                callback(7, null, "当前网络不是WiFi，请连接后重试", false);
                return;
            }
        }
        else {
            ssid = NetUtils.getSsidString(wifiInfo);
        }

        if (ssid == null || ssid.length() == 0) {
            msg = "获取wifi名称失败";
        }

        if (msg == null) {
            // Success gives code 1 with the SSID and the 5 GHz flag taken from the connection's
            // frequency.
            callback(1, ssid, "success", NetUtils.is5G(wifiInfo.getFrequency()));
        }
        else {
            int code = 2;
            // An empty SSID gives code 2, or code 9 when location services are off, which is the
            // more likely cause.
            if (!locationOpen) {
                msg = "请打开“位置信息”以获取Wi-Fi信息";
                code = 9;
            }
            callback(code, ssid, msg, false);
        }
    }

    private void callback(int code, String ssid, String result, boolean is5g) {
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("result", result);
        // "ssid" and "is5G" are included only on success, code 1.
        if (code == 1) {
            object.put("ssid", ssid);
            object.put("is5G", is5g);
        }
        callback.invoke(object);
    }

    public NetworkInfo getNetworkInfo(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Returns null if the service is missing or any exception occurs.
                return connectivityManager.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getSSIDByNetworkId(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null != mWifiManager) {
            int networkId = wifiManager.getConnectionInfo().getNetworkId();
            List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
            // Returns the first configured network whose ID matches, with its quotes removed, or
            // null if none matches.
            for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                if (wifiConfiguration.networkId == networkId) {
                    return NetUtils.getSsidString(wifiConfiguration.SSID);
                }
            }
        }

        return null;
    }

    /**
     * Later calls are ignored while a run is in progress (isStart). A start after a cancel first
     * waits for the cancelled run's threads to exit. One thread listens for the device reply
     * while the other broadcasts the encoded lengths. The receiver thread delivers the final
     * result and clears isStart.
     */
    @UniJSMethod(uiThread = false)
    public void startConfig(JSONObject jsonObject, UniJSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String ssid = jsonObject.getString(KEY_SSID);
            String pwd = jsonObject.getString(KEY_PWD);
            if (null == ssid || null == pwd) {
                JSONObject object = new JSONObject();
                object.put("code", 2);
                object.put("result", "缺少参数，请核查");
                callback.invoke(object);
                return;
            }
            if (isStart) return;
            try {
                // Blocks for up to 60 s until the previous run's pool has finished, since both
                // runs bind port 10000.
                if (executorService != null) executorService.awaitTermination(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }

            isStart = true;
            isCancel = false;
            isDone = false;
            isSendFailed = false;
            this.callback = callback;

            AirKissEncoder encoder = new AirKissEncoder(ssid, pwd);
            executorService = Executors.newFixedThreadPool(2);
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // The callback field is read only when the run ends.
                    AirKissWXModule.this.callback.invoke(receivePackage(encoder));
                    isStart = false;
                }
            });
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    sendPackage(encoder);
                }
            });
            // No more tasks are accepted, but the two submitted tasks still run to the end, and a
            // later awaitTermination returns once they do.
            executorService.shutdown();
        }
    }

    /**
     * 发送信息
     *
     * @param encoder 发送信息的Encoder类
     */
    private void sendPackage(AirKissEncoder encoder) {
        // Each value from the encoder is sent as the length of a UDP packet to port 10000 of the
        // address in the system property airkiss.address (default: broadcast 255.255.255.255).
        // The buffer contents do not matter; only the length carries data. Sending stops
        // early once the receiver sets isDone or a cancel sets isCancel. A failure to send sets
        // isSendFailed, which ends the run as failed.
        DatagramPacket sendPacket;
        // A packet's length cannot exceed this buffer, so an encoded value above 1500 makes the
        // DatagramPacket constructor throw and sets isSendFailed.
        byte buffer[] = new byte[1500];
        try {
            sendSocket = new DatagramSocket();
            sendSocket.setBroadcast(true);
            sendSocket.setSoTimeout(1000);
            int targetPort = 10000;
            for (int i : encoder.getEncodedData()) {
                if (isDone || isCancel) {
                    break;
                }
                sendPacket = new DatagramPacket(buffer, i, InetAddress.getByName(System.getProperty("airkiss.address", "255.255.255.255")), targetPort);
                sendSocket.send(sendPacket);
                // Pauses 4 ms between packets.
                Thread.sleep(4);
            }
        } catch (Exception e) {
            isSendFailed = true;
        } finally {
            if (sendSocket != null) {
                sendSocket.close();
                sendSocket.disconnect();
            }
        }
    }

    /**
     * 接收设备发送消息
     *
     * @param encoder 发送信息的Encoder类
     */
    private JSONObject receivePackage(AirKissEncoder encoder) {
        // Listens on port 10000 for up to 59 s. Each receive waits at most 1.5 s, so cancel and
        // the timeout are checked at least that often. A reply counts once
        // REPLY_BYTE_CONFIRM_TIMES bytes of one packet, within its received length, equal the
        // encoder's random char.
        boolean isSuccess = false;
        boolean isTimeout = false;
        byte buffer[] = new byte[1024];
        int magicCode = encoder.getRandomChar();
        long timeStart = System.currentTimeMillis();
        String recvIp = null;
        String recvBssid = null;
        try {
            // The first run creates an unbound socket with address reuse before binding. Later
            // runs find the closed socket from the earlier run still in the field and bind a new
            // one directly.
            if(null == udpServerSocket){
                // 允许端口复用
                udpServerSocket = new DatagramSocket(null);
                udpServerSocket.setReuseAddress(true);
                udpServerSocket.bind(new InetSocketAddress(10000));
            }else{
                udpServerSocket = new DatagramSocket(10000);
            }
            // Each receive waits at most 1.5 s, so the loop rechecks the flags and the 59 s limit.
            udpServerSocket.setSoTimeout(1500);
            DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
            while (true) {
                if (isCancel || isSendFailed) {
                    break;
                }
                if (System.currentTimeMillis() - timeStart > 59000) {
                    isTimeout = true;
                    break;
                }

                try {
                    udpServerSocket.receive(receivePacket);
                    byte[] data = receivePacket.getData();
                    int magicByteCount = 0;
                    for (int i = 0; i < receivePacket.getLength(); i++) {
                        if (data[i] == magicCode) {
                            magicByteCount++;
                        }
                    }

                    if (magicByteCount >= REPLY_BYTE_CONFIRM_TIMES) {
                        // Bytes 1 to 6 of the reply form the device BSSID as 12 hex digits; the
                        // sender's address supplies the IP.
                        recvBssid = NetUtils.parseBssid(data,1,6);
                        recvIp = receivePacket.getAddress().getHostAddress();
                        isSuccess = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }
            // Reached whenever the loop ends, which tells the sender to stop.
            isDone = true;
        } catch (Exception e) {
        } finally {
            if (udpServerSocket != null) {
                udpServerSocket.close();
                udpServerSocket.disconnect();
            }
        }

        JSONObject object = new JSONObject();
        // The codes are 1 success, 3 timeout and 2 other failure; a cancel overrides the code with
        // 4.
        int code = isSuccess ? 1 : (isTimeout ? 3 : 2);
        if (isCancel) {
            code = 4;
        }
        object.put("code", code);
        String msg = isSuccess ? "success" : (isTimeout ? "配网超时" : (isCancel ? "用户取消" : "配网失败"));
        object.put("result", msg);

        if (isSuccess) {
            object.put("bssid", recvBssid);
            object.put("ip", recvIp);
        }
        return object;
    }

    @UniJSMethod(uiThread = false)
    public void cancel(UniJSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // The reply is code 1 even when no run was in progress.
            if (isStart) {
                cancelConfig();
            }

            JSONObject object = new JSONObject();
            object.put("code", 1);
            object.put("result", "success");
            callback.invoke(object);
        }
    }

    private void cancelConfig() {
        // isStart is cleared at once, so a new startConfig can begin; it then waits on the old
        // pool before starting.
        isStart = false;
        isCancel = true;
        if (sendSocket != null) {
            sendSocket.close();
            sendSocket.disconnect();
        }
        if (udpServerSocket != null) {
            udpServerSocket.close();
            udpServerSocket.disconnect();
        }
    }

    @Override
    public void destroy() {
        // Stops a running configuration when the module is destroyed, closing its sockets so that
        // both worker threads end.
        if (isStart) {
            cancelConfig();
        }
    }
}
