/*
 * Drives the plug-in module through the same steps a uni-app page would, inside a Robolectric
 * activity with a shadow Wi-Fi connection, and prints every callback it gets. The steps run in
 * order: Wi-Fi name with a permission request, the location settings page, the app settings page,
 * one full startConfig run, then a second run that is cancelled, then destroy. Each callback also
 * lands in a shared queue, which lets the run wait for the asynchronous results before moving on.
 */
package tech.talvatec.gl_airkiss3;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The plug-in's start: does the uni-app host's part under Robolectric and prints each callback.
 * Not a test (surefire's default includes skip it); run it as the README says, with the device
 * stand-in (stubs/device/AirKissDevice.java) listening on the address in -Dairkiss.address.
 */
@RunWith(RobolectricTestRunner.class)
public class AirKissExample {

    /**
     * Filled by callbacks that may come from the module's worker threads and drained by run; a
     * blocking queue lets poll wait with a timeout and return null if nothing arrives.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    /**
     * Tags each printed result with the job that asked for it, so interleaved output stays
     * readable.
     */
    private UniJSCallback print(String job) {
        return data -> {
            System.out.println(job + ": " + data);
            results.add(data);
        };
    }

    @Test
    public void run() throws InterruptedException {
        // Only fills in a default, so an address passed on the command line is kept.
        if (System.getProperty("airkiss.address") == null) {
            System.setProperty("airkiss.address", "127.0.0.2"); // never broadcast off this machine
        }
        // The same SSID goes on the shadow connection and into the startConfig parameters.
        String ssid = System.getProperty("ssid", "Home");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setNetworkId(1);
        // 2412 MHz lies below the 4901 to 5899 MHz range that NetUtils.is5G accepts, so this
        // network reports as 2.4 GHz.
        shadowOf(wifi).setFrequency(2412);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        AirKissWXModule module = new AirKissWXModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new WXSDKInstance(activity);

        // With no permission granted yet, the module asks for it instead of answering at once; the
        // answer comes after the permission result below.
        module.getWiFiName(print("getWiFiName"));
        System.out.println("permission requested: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION); // the user allows it
        // The request code 1000 must match the one the module used, or the pending callback is not
        // answered.
        module.onRequestPermissionsResult(1000, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        module.goLocationSettingPage(print("goLocationSettingPage"));
        System.out.println("started: " + shadowOf(activity).getNextStartedActivityForResult().intent);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // the user turns location on
        // RESULT_CANCELED is what the settings screen returns; the module reports the provider
        // state it finds afterwards.
        module.onActivityResult(1000, Activity.RESULT_CANCELED, null);

        module.goAppSettingPage(print("goAppSettingPage"));
        System.out.println("started: " + shadowOf(activity).getNextStartedActivityForResult().intent);
        module.onActivityResult(2000, Activity.RESULT_CANCELED, null);

        JSONObject params = new JSONObject();
        params.put("ssid", ssid);
        params.put("pwd", System.getProperty("pwd"));
        // Drops earlier results so the poll below waits for startConfig's own callback; when pwd
        // is unset, that callback reports a missing parameter right away.
        results.clear();
        module.startConfig(params, print("startConfig"));
        results.poll(70, TimeUnit.SECONDS);

        Thread.sleep(500); // the finished run clears its state just after its callback
        module.startConfig(params, print("startConfig (to be cancelled)"));
        Thread.sleep(1000);
        module.cancel(print("cancel"));
        results.poll(5, TimeUnit.SECONDS);
        // Two polls because cancel answers its own callback and the cancelled run answers the one
        // given to startConfig.
        results.poll(5, TimeUnit.SECONDS);
        module.destroy();
    }
}
