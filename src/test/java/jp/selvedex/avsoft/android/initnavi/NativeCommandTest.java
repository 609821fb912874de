/*
 * Drives the app's native commands through the page's WebView in Robolectric and checks what each
 * one answers and what it changes in the shadowed system: properties, docroot file commands, HTTP
 * fetching and zip unpacking, store and launcher intents for the two external apps, the
 * sub-browser, Wi-Fi settings and events sent back to the page. Before every test, launch makes a
 * fresh activity and WebView. Every command then goes through App.call with a JSONObject of
 * arguments built by args. The last test builds its own JavascriptDriver to show that when two
 * commands share a name, the first one in the array answers.
 */
package jp.selvedex.avsoft.android.initnavi;

import static jp.selvedex.avsoft.android.initnavi.App.call;
import static jp.selvedex.avsoft.android.initnavi.App.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NativeCommandTest {
    /**
     * The Robolectric application context; docroot below is the folder under its files directory
     * where the fs and http.zip tests expect their files to appear.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final File docroot = new File(context.getFilesDir(), "docroot");
    /**
     * Shadowed by Robolectric, so tests can set scan results and connection info and can read back
     * configured and last-enabled networks.
     */
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private WebViewActivity activity;
    private WebView webView;

    /**
     * Runs before every test, so each test talks to a newly launched activity and its main WebView
     * rather than to state left by an earlier test.
     */
    @Before
    public void launch() throws Exception {
        activity = App.launch();
        webView = App.webView(activity);
    }

    /**
     * Builds a JSONObject from alternating keys and values; for example, args("path", "a.txt")
     * gives {"path":"a.txt"}, and an odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static JSONObject args(String... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /**
     * Asks getProperty for one name and fails the test, with the property name as the message,
     * when the answer says it does not exist; otherwise it returns the raw value, which the
     * callers compare or cast as String, Boolean, JSONObject or array.
     */
    private Object property(String name) throws Exception {
        JSONObject o = call(webView, "getProperty", args("name", name));
        assertTrue(name, o.getBoolean("exists"));
        return o.get("value");
    }

    @Test
    public void supportRequestAndLog() throws Exception {
        // fs.read counts as supported and fs.write does not, while log answers with an empty
        // object.
        assertTrue(call(webView, "supportRequest", args("name", "fs.read")).getBoolean("result"));
        assertFalse(call(webView, "supportRequest", args("name", "fs.write")).getBoolean("result"));
        assertEquals(0, call(webView, "log", args("text", "hello")).length());
    }

    @Test
    public void getPropertyAnswersEachProperty() throws Exception {
        // Sets up one visible network, a current SSID and a connected Wi-Fi network before any
        // property is read, so ssidList, currentSsid and wanReachable have something to report.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Receiver", "00:11:22:33:44:55", "", 0, 2412)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Language, locale and orientation match Robolectric's default configuration of English,
        // US and portrait.
        assertEquals("en", property("lang"));
        assertEquals("US", property("locale"));
        assertEquals(android.os.Build.VERSION.RELEASE, property("osVersion"));
        assertEquals("smartphone", property("screenType"));
        assertEquals("1.0.0", property("nativeVersion"));
        assertEquals("InitNavi", property("appName"));
        assertEquals(false, property("debug"));
        assertEquals(true, property("wanReachable"));
        // The array is compared as JSON text, so the single scan result named Receiver gives
        // ["Receiver"].
        assertEquals("[\"Receiver\"]", property("ssidList").toString());
        assertEquals("Home", property("currentSsid"));
        assertEquals("portrait", property("orientation"));
        assertEquals("InitNavi sets up your AV receiver step by step.\n", property("notice"));
        assertEquals("0.0.0.0", property("ipAddress"));
        assertEquals("SelectProduct", ((JSONObject) property("basic")).getJSONObject("moduleList").getJSONObject("SelectProduct").getString("name"));
        assertEquals("Japan", ((JSONObject) property("areas")).getString("JP"));
        assertEquals("[]", property("deviceList").toString());
        // A name outside the known set answers exists false instead of failing the call.
        assertFalse(call(webView, "getProperty", args("name", "battery")).getBoolean("exists"));
    }

    @Test
    public void fsCommandsStayInsideDocroot() throws Exception {
        // A file one level above docroot, written before any command runs, so the second half can
        // check that ../ paths can neither see, read, move nor delete it.
        File outside = new File(context.getFilesDir(), "secret.txt");
        Files.write(outside.toPath(), "secret".getBytes("UTF-8"));
        // Files.write does not create parent folders, so this line relies on docroot already
        // existing after the launch.
        Files.write(new File(docroot, "a.txt").toPath(), "text".getBytes("UTF-8"));

        assertTrue(call(webView, "fs.exists", args("path", "a.txt")).getBoolean("exists"));
        assertEquals("text", call(webView, "fs.read", args("path", "a.txt")).getString("content"));
        // rename and remove are judged by their effect on disk, not by their answers.
        call(webView, "fs.rename", args("srcPath", "a.txt", "dstPath", "b.txt"));
        assertFalse(call(webView, "fs.exists", args("path", "a.txt")).getBoolean("exists"));
        call(webView, "fs.remove", args("path", "b.txt"));
        assertFalse(new File(docroot, "b.txt").exists());

        // Every command here gets a path that leaves docroot: exists answers false, read gives no
        // content, and rename and remove leave the outside file where it was.
        assertFalse(call(webView, "fs.exists", args("path", "../secret.txt")).getBoolean("exists"));
        assertFalse(call(webView, "fs.read", args("path", "../secret.txt")).has("content"));
        call(webView, "fs.rename", args("srcPath", "../secret.txt", "dstPath", "moved.txt"));
        call(webView, "fs.remove", args("path", "../secret.txt"));
        assertTrue(outside.exists());
    }

    @Test
    public void httpGetAndZip() throws Exception {
        // A known file answers 200 with its body in entity, and an unknown path answers 404 in
        // statusCode rather than failing the call.
        JSONObject page = call(webView, "http.get", args("url", "https://localhost/InitNavi_BasicInfo.xml"));
        assertEquals(200, page.getInt("statusCode"));
        assertTrue(page.getString("entity").contains("<ModuleSet>"));
        assertEquals(404, call(webView, "http.get", args("url", "https://localhost/missing.xml")).getInt("statusCode"));

        // The archive unpacks under docroot/mods and keeps its own top folder, SetupNavi-1.0.0. A
        // target of ../out is refused with an error, and no out folder appears beside docroot.
        assertFalse(call(webView, "http.zip", args("url", "https://localhost/m/SetupNavi-1.0.0.zip", "path", "mods")).has("error"));
        assertTrue(new File(docroot, "mods/SetupNavi-1.0.0/index.html").exists());
        assertTrue(call(webView, "http.zip", args("url", "https://localhost/m/SetupNavi-1.0.0.zip", "path", "../out")).has("error"));
        assertFalse(new File(context.getFilesDir(), "out").exists());
    }

    /**
     * Package names of the two external apps; the store URL and the started component are checked
     * against these.
     */
    private static final String CONTROLAPP = "jp.selvedex.avsoft.android.controlapp";
    private static final String ICONTROLAV5 = "jp.selvedex.avsoft.android.icontrolav2014";

    /**
     * Registers an activity and an intent filter in the shadow package manager so that intents can
     * resolve to it; because it uses addActivityIfNotPresent, calling it again for the same
     * component adds no duplicate.
     */
    private void addActivity(ComponentName name, IntentFilter filter) throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(name);
        pm.addIntentFilterForActivity(name, filter);
    }

    @Test
    public void externalAppsAndStore() throws Exception {
        // With no store and neither app registered, nothing reports installed, and install and
        // launch answer empty objects without starting anything, as the null check below confirms.
        assertFalse(call(webView, "external.hasInstalledControlapp", new JSONObject()).getBoolean("hasInstalled"));
        for (String app : new String[] {"Icontrolav5", "Controlapp"}) { // neither the store nor the app: nothing starts
            assertEquals(0, call(webView, "external.install" + app, new JSONObject()).length());
            assertEquals(0, call(webView, "external.launch" + app, new JSONObject()).length());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // From here on, a market: view handler exists for install to resolve to, and launcher is
        // reused for each app's Main activity.
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addCategory(Intent.CATEGORY_DEFAULT);
        store.addDataScheme("market");
        addActivity(new ComponentName("com.example.store", "com.example.store.Details"), store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);

        // One device object serves both apps; friendlyName is overwritten each round, so the saved
        // target device has to match the app just launched.
        JSONObject device = new JSONObject().put("device", new JSONObject().put("modelName", "VSX-1").put("ipAddress", "127.0.0.1"));
        for (String pkg : new String[] {ICONTROLAV5, CONTROLAPP}) {
            String app = pkg.equals(CONTROLAPP) ? "Controlapp" : "Icontrolav5";
            call(webView, "external.install" + app, device);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("market://details?id=" + pkg, started.getDataString());
            assertEquals("com.example.store", started.getComponent().getPackageName());

            // Registering a launcher activity in the app's package is what makes hasInstalled turn
            // true and lets launch start that package.
            addActivity(new ComponentName(pkg, pkg + ".Main"), launcher);
            assertTrue(call(webView, "external.hasInstalled" + app, new JSONObject()).getBoolean("hasInstalled"));
            device.getJSONObject("device").put("friendlyName", app);
            call(webView, "external.launch" + app, device);
            assertEquals(pkg, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
            // Launching also saves the given device as the target device, which SsdpStub reads
            // back.
            assertEquals(app, SsdpStub.loadTargetDevice(context).friendlyName);
        }
    }

    @Test
    public void subBrowserShowsAndHides() throws Exception {
        // The sub-browser starts hidden, and while it is hidden the back key reaches the page as
        // the android:key:back event.
        View subBrowser = activity.findViewById(R.id.subbrowser);
        assertEquals(View.INVISIBLE, subBrowser.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("eventFromNative('android:key:back'"));

        // Opening the sub-browser shows the panel and loads the URL in its own WebView; the close
        // button hides it again and tells the page through subbrowser:finish.
        call(webView, "external.launchSubBrowser", args("url", "http://localhost/help.html"));
        assertEquals(View.VISIBLE, subBrowser.getVisibility());
        assertEquals("http://localhost/help.html", shadowOf((WebView) activity.findViewById(R.id.subbrowser_webview)).getLastLoadedUrl());
        activity.findViewById(R.id.subbrowser_close).performClick();
        assertEquals(View.INVISIBLE, subBrowser.getVisibility());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("eventFromNative('subbrowser:finish'"));

        // While the sub-browser is open, the back key closes it instead of going to the page.
        call(webView, "external.launchSubBrowser", args("url", "http://localhost/help.html"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, subBrowser.getVisibility());
    }

    @Test
    public void wifiCommands() throws Exception {
        call(webView, "android.launchWifiSetting", new JSONObject());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // An SSID with no saved configuration is added in quoted form, "Receiver", and then
        // enabled. For the already configured Home, its existing network id is enabled and no copy
        // is added, which leaves two networks in all.
        assertTrue(call(webView, "android.connectAccessPoint", args("ssid", "Receiver")).getBoolean("success"));
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Receiver\"", added.SSID);
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        WifiConfiguration known = new WifiConfiguration();
        known.SSID = "\"Home\"";
        int homeId = wifi.addNetwork(known);
        assertTrue(call(webView, "android.connectAccessPoint", args("ssid", "Home")).getBoolean("success"));
        assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals(2, wifi.getConfiguredNetworks().size());

        // scanAccessPoint is only checked not to fail. finishActivity is sent with request, and
        // the test then waits until the activity is finishing instead of reading an answer.
        call(webView, "android.scanAccessPoint", new JSONObject());
        App.request(webView, "f", "android.finishActivity", new JSONObject());
        App.waitFor(activity::isFinishing);
    }

    @Test
    public void eventsReachThePage() throws Exception {
        // A connectivity broadcast reaches the page as change:currentSsid, with an empty value
        // here, and a scan-results broadcast reaches it as change:ssidList.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("", event(webView, "change:currentSsid").getString("value"));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        event(webView, "change:ssidList");
        // The test.* commands inject orientation and SSID changes, and each one comes back as its
        // change event carrying the value given.
        App.request(webView, "o", "test.triggerOrientation", args("value", "landscape"));
        assertEquals("landscape", event(webView, "change:orientation").getString("value"));
        App.request(webView, "s", "test.triggerCurrentSsid", args("value", "Receiver"));
        assertEquals("Receiver", event(webView, "change:currentSsid").getString("value"));
    }

    @Test
    public void newInstanceAnswersWithTheFirstMatchingCommand() throws Exception {
        // Two commands are both named echo: the first returns its parameters and the second
        // returns an empty object, so getting text back shows that the driver uses the first
        // match.
        JavascriptDriver driver = JavascriptDriver.newInstance(new JavascriptDriver.NativeCommand[] {
            new JavascriptDriver.SimpleNativeCommand("echo") {
                @Override
                public JSONObject apply(String command, JSONObject param) {
                    return param;
                }
            },
            new JavascriptDriver.SimpleNativeCommand("echo") {
                @Override
                public JSONObject apply(String command, JSONObject param) {
                    return new JSONObject();
                }
            },
        });
        // A bare WebView is put on screen and handed to the new driver, so the call below goes
        // through this driver.
        WebView page = new WebView(activity);
        activity.setContentView(page);
        driver.setWebView(page);
        assertEquals("hi", call(page, "echo", args("text", "hi")).getString("text"));
    }
}
