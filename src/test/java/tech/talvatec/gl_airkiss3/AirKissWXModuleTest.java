/*
 * Tests for AirKissWXModule's jobs under Robolectric, with the Wi-Fi, connectivity, location and
 * permission state set through shadows before each call. Each test gets a fresh activity and
 * module; every callback result is collected in a shared list and compared with lenient JSON
 * literals that fastjson parses. Synchronous jobs are checked with assertLast right after the call
 * or the simulated host event, while startConfig, cancel and destroy finish on other threads and
 * are waited for with await. The provisioning test runs the AirKissDevice decoder on a thread so
 * the packets really travel over loopback.
 */
package tech.talvatec.gl_airkiss3;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import device.AirKissDevice;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AirKissWXModuleTest {

    private Activity activity;
    private AirKissWXModule module;
    /**
     * A copy-on-write list because callbacks from startConfig arrive on background threads while
     * the test thread reads the list.
     */
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();
    private final UniJSCallback callback = data -> results.add((JSONObject) data);

    @BeforeClass
    public static void sendToLoopback() {
        System.setProperty("airkiss.address", "127.0.0.2");
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = newModule();
    }

    private AirKissWXModule newModule() {
        AirKissWXModule created = new AirKissWXModule();
        // Both fields point at one instance, which carries the activity as the module's Context.
        created.mUniSDKInstance = created.mWXSDKInstance = new WXSDKInstance(activity);
        return created;
    }

    /**
     * activeType sets the active network's type, networkId -1 stands for no saved network, and a
     * null ssid makes the module fall back to saved configurations.
     */
    private void onWifi(String ssid, int networkId, int frequency, int activeType) {
        WifiInfo info = ShadowWifiInfo.newInstance(); // its SSID stays unknown when ssid is null
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setFrequency(frequency);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, activeType, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    }

    /**
     * Throws IndexOutOfBoundsException if no callback has arrived; JSONObject equality is map
     * equality, so key order in the literal does not matter.
     */
    private void assertLast(String expected) {
        assertEquals(JSON.parseObject(expected), results.get(results.size() - 1));
    }

    private JSONObject await(int count) throws InterruptedException {
        // Waits up to 300 × 100 ms = 30 s, then demands the exact count, so an extra callback
        // fails the test as well as a missing one.
        for (int i = 0; i < 300 && results.size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, results.size());
        return results.get(count - 1);
    }

    @Test
    public void getWiFiNameGivesTheConnectedNetwork() {
        grant();
        // 5180 MHz falls within 4901 to 5899, so is5G comes back true.
        onWifi("Home", 3, 5180, ConnectivityManager.TYPE_WIFI);
        module.getWiFiName(callback);
        assertLast("{code:1,result:'success',ssid:'Home',is5G:true}");
    }

    @Test
    public void getWiFiNameAsksForThePermission() {
        onWifi("Home", 3, 2412, ConnectivityManager.TYPE_WIFI);
        module.getWiFiName(callback);
        assertTrue(results.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Denial and a later grant both answer the one callback held from the pending request,
        // each time with the newest state.
        module.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertLast("{code:8,result:'需要获取定位权限才能获取WiFi信息'}");
        grant();
        module.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertLast("{code:1,result:'success',ssid:'Home',is5G:false}");
    }

    @Test
    public void getWiFiNameWithoutWifiOrSsid() {
        grant();
        onWifi(null, -1, 0, ConnectivityManager.TYPE_MOBILE);
        module.getWiFiName(callback);
        assertLast("{code:7,result:'当前网络不是WiFi，请连接后重试'}");

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Office\"";
        // addNetwork returns the id the module can match against the connection's networkId; the
        // quotes in "\"Office\"" are stripped in the reported SSID.
        int networkId = ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
        onWifi(null, networkId, 5180, ConnectivityManager.TYPE_WIFI);
        module.getWiFiName(callback);
        assertLast("{code:1,result:'success',ssid:'Office',is5G:true}");

        // An id with no saved configuration leaves the SSID unknown, which the module reports as
        // code 9.
        onWifi(null, networkId + 1, 5180, ConnectivityManager.TYPE_WIFI);
        module.getWiFiName(callback);
        assertLast("{code:9,result:'请打开“位置信息”以获取Wi-Fi信息'}");
    }

    @Test
    public void goLocationSettingPageReportsBothProviders() {
        module.goLocationSettingPage(callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(1000, started.requestCode);

        // The result code is ignored; with no provider enabled the module reports code 2, and
        // turning on the network provider alone is enough for code 1.
        module.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertLast("{code:2,result:'“位置信息”暂未打开'}");
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        module.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertLast("{code:1,result:'“位置信息”已打开'}");
    }

    @Test
    public void goAppSettingPageReportsThePermission() {
        module.goAppSettingPage(callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(2000, started.requestCode);

        module.onActivityResult(2000, Activity.RESULT_CANCELED, null);
        assertLast("{code:2,result:'定位权限暂未获取'}");
        grant();
        module.onActivityResult(2000, Activity.RESULT_CANCELED, null);
        assertLast("{code:1,result:'定位权限已获取'}");
    }

    @Test
    public void startConfigProvisionsTheDevice() throws Exception {
        FutureTask<String[]> device = new FutureTask<>(() -> AirKissDevice.run("127.0.0.2", "a0:b1:c2:d3:e4:f5"));
        new Thread(device).start();
        // A missing pwd is rejected at once with code 2, so that first call sends nothing to the
        // device.
        module.startConfig(JSON.parseObject("{ssid:'家里WiFi'}"), callback);
        assertLast("{code:2,result:'缺少参数，请核查'}");

        module.startConfig(JSON.parseObject("{ssid:'家里WiFi',pwd:'secret-123'}"), callback);
        // await(2) counts the earlier rejection too; bssid is the device MAC without colons and ip
        // is the address it answered from. The encoder repeats its fields over five rounds, so a
        // device thread that binds a little late can still decode a full set.
        assertEquals(JSON.parseObject("{code:1,result:'success',bssid:'a0b1c2d3e4f5',ip:'127.0.0.2'}"), await(2));
        // The device's decoded strings prove the UTF-8 SSID and the password made the round trip
        // intact.
        assertArrayEquals(new String[]{"家里WiFi", "secret-123"}, device.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelAndDestroyStopARun() throws Exception {
        JSONObject params = JSON.parseObject("{ssid:'Home',pwd:'secret'}");
        // No device listens here, so the run keeps sending until it is stopped; the sleep lets it
        // start first.
        module.startConfig(params, callback);
        Thread.sleep(300);
        List<JSONObject> cancelled = new CopyOnWriteArrayList<>();
        module.cancel(data -> cancelled.add((JSONObject) data));
        // cancel answers its own callback before returning, so index 0 is already there; the run's
        // code 4 arrives afterwards on the original callback.
        assertEquals(JSON.parseObject("{code:1,result:'success'}"), cancelled.get(0));
        assertEquals(JSON.parseObject("{code:4,result:'用户取消'}"), await(1));

        AirKissWXModule destroyed = newModule();
        destroyed.startConfig(params, callback);
        Thread.sleep(300);
        destroyed.destroy();
        // Two results in total: code 4 from the cancelled run and code 4 from the destroyed one.
        assertEquals(JSON.parseObject("{code:4,result:'用户取消'}"), await(2));
    }
}
