/*
 * Hosts a locally stored HTML app in a WebView and exposes native features to its JavaScript
 * through a command bridge. Page requests reach the driver's handleRequest, which finds the
 * Command with that name and replies with its JSON result, or lets the command reply later through
 * the callback key. Native events flow back to the page as named events through notifyEvent:
 * connectivity changes, Wi-Fi scan results, SSDP device updates, received TCP lines, the back key
 * and closing the sub-browser. The broadcast receiver is registered in onResume and unregistered
 * in onPause. onPause also re-enables the saved Wi-Fi networks that connectAccessPoint may have
 * disabled.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        // Binds the bridge to the main WebView before the index page is loaded below.
        mJsDriver.setWebView(getWebView());
        // Configures the overlay browser and its close button once per creation.
        setupSubBrowser();

        // When no index file is returned or it is missing on disk, the WebView stays blank here;
        // validateBasic may load it later once changed content is resolved.
        File indexHtml = getUpdateManager().getIndexHtmlFile(true);
        if (indexHtml != null && indexHtml.exists()) {
            getWebView().loadUrl("file:///" + indexHtml);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter;
        // The receiver listens only while the activity is resumed. A connectivity change pushes
        // the current SSID to the page, and a finished scan pushes an ssidList change.
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mBroadcast, filter);

        // Runs on every return to the foreground, not only at creation, so a resumed activity can
        // still pick up newer base content.
        validateBasic();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back is always consumed. It hides the sub-browser if that is visible, and otherwise it
        // is forwarded to the page as an event, so this key never finishes the activity by itself;
        // the page can close it with android.finishActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSubBrowserVisible()) {
                getSubBrowser().setVisibility(View.INVISIBLE);
            } else {
                mJsDriver.notifyEvent("android:key:back", new JSONObject());
            }
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public void onPause() {
        // The receiver is removed with the same instance that onResume registered. Saved Wi-Fi
        // networks are re-enabled on each pause, before the superclass pause runs.
        unregisterReceiver(mBroadcast);
        restoreWifiConfiguration();
        super.onPause();
    }

    /**
     * SSDP discovery helper driven by the ssdp.* commands. Each device list change is posted to
     * the UI thread and sent to the page as change:deviceList, carrying the whole current list.
     */
    private final SsdpStub mSsdpStub = new SsdpStub() {
        @Override
        protected void onDeviceListChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject payload = new JSONObject();
                    JavascriptDriver.put(payload, "value", getDeviceList());
                    mJsDriver.notifyEvent("change:deviceList", payload);
                }
            });
        }
    };

    /**
     * TCP line client driven by tcp.connect, tcp.send and tcp.disconnect. isWifiEnabled is
     * overridden to report true whatever the radio state, and each received command string is
     * forwarded to the page on the UI thread as tcp:receive.
     */
    private final ConnectExecutorEx mTcpStub = new ConnectExecutorEx() {
        @Override
        boolean isWifiEnabled() {
            return true;
        }

        @Override
        protected void onReceiveCommand(final String command) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject payload = new JSONObject();
                    JavascriptDriver.put(payload, "value", command);
                    mJsDriver.notifyEvent("tcp:receive", payload);
                }
            });
        }
    };

    private final BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The looked-up SSID is passed in, so triggerCurrentSsid does not query it again. The
            // scan-finished branch sends an empty payload, and the list itself is read through the
            // ssidList property.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                triggerCurrentSsid(getCurrentSsid());
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                triggerSsidList();
            }
        }
    };

    /**
     * An asynchronous resolve starts only when the update manager reports the local base data as
     * old. The result is posted to the UI handler before the WebView is touched. The page is
     * reloaded only when the data changed and the index file exists, and progress updates are
     * ignored.
     */
    private void validateBasic() {
        if (getUpdateManager().isBasicOld()) {
            getUpdateManager().resolveBasic(new UpdateManager.OnResolveBasicListener() {
                @Override
                public void onResolveBasic(final Basic basic, final boolean isChanged) {
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isChanged) {
                                File indexHtml = getUpdateManager().getIndexHtmlFile(true);
                                if (indexHtml != null && indexHtml.exists()) {
                                    getWebView().loadUrl("file:///" + indexHtml);
                                }
                            }
                        }
                    });
                }
                @Override
                public void onProgressUpdate(Progress progress) {
                }
            });
        }
    }

    /**
     * Package names of the two companion apps. They are used to check whether an app is installed,
     * to launch it and to build its store page.
     */
    private static final String CONTROLAPP_PACKAGE_NAME = "jp.selvedex.avsoft.android.controlapp";
    private static final String ICONTROLAV5_PACKAGE_NAME = "jp.selvedex.avsoft.android.icontrolav2014";

    /**
     * Looked up on each call rather than cached in a field.
     */
    private WebView getWebView() {
        return (WebView) findViewById(R.id.webview);
    }

    /**
     * Returns a copy of the intent bound to the activity that would handle it, or null when
     * nothing on the device resolves it. Callers then skip startActivity instead of getting an
     * ActivityNotFoundException.
     */
    private final Intent toExplicitIntent(Intent src) {
        ComponentName comp = src.resolveActivity(getPackageManager());
        return comp == null ? null : new Intent(src).setComponent(comp);
    }

    /**
     * Launch intents from the package manager already carry NEW_TASK, which CLEAR_TASK needs in
     * order to clear the target's existing task. The result is null when the package is not
     * installed or has no launchable activity.
     */
    private final Intent createIcontrolav5Intent() {
        Intent i = getPackageManager().getLaunchIntentForPackage(ICONTROLAV5_PACKAGE_NAME);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return i;
    }

    /**
     * A package counts as installed only if it has a launchable activity, so an installed package
     * without one reports false.
     */
    private final boolean isInstalledPackage(String packagename) {
        Intent i = getPackageManager().getLaunchIntentForPackage(packagename);
        return i != null;
    }

    private final Intent createControlappIntent() {
        Intent i = getPackageManager().getLaunchIntentForPackage(CONTROLAPP_PACKAGE_NAME);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return i;
    }

    private final Intent createIcontrolav5StoreIntent() {
        return createStoreIntent(ICONTROLAV5_PACKAGE_NAME);
    }

    private final Intent createControlappStoreIntent() {
        return createStoreIntent(CONTROLAPP_PACKAGE_NAME);
    }

    private final Intent createStoreIntent(String packagename) {
        String uri = String.format("market://details?id=%s", packagename);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return toExplicitIntent(i);
    }

    /**
     * Reads the bundled notice.txt asset fully into memory and decodes it with the platform
     * default charset through ByteArrayOutputStream.toString(). An I/O error or interruption is
     * logged and gives an empty string, and the finally block closes the input on every path.
     */
    private final String loadNotice() {
        InputStream in = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in = getAssets().open("notice.txt");
            Utils._write(in, out, null);
            return out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            Utils.forceClose(in);
        }
        return "";
    }

    /**
     * Joins path onto documentRoot and accepts it only if the canonical result is the root itself
     * or lies beneath it. Canonicalising resolves .. segments and symlinks first. Example: with
     * root /f/docroot, path a/../b gives /f/docroot/b and is accepted, while ../x gives /f/x and
     * yields null. The separator suffix keeps a sibling such as /f/docroot2 from matching. The
     * entry is returned in its non-canonical form, and a canonicalisation error also yields null.
     */
    private File resolveInDocumentRoot(File documentRoot, String path) {
        File entry = new File(documentRoot, path);
        try {
            String base = documentRoot.getCanonicalPath();
            String target = entry.getCanonicalPath();
            if (target.equals(base) || target.startsWith(base + File.separator)) {
                return entry;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private final WifiManager getWifiManager() {
        return (WifiManager) getSystemService(Context.WIFI_SERVICE);
    }

    private final ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Rotations of 90 and 270 degrees map to landscape, and 0 and 180 map to portrait, measured
     * from the display's natural orientation.
     */
    private final String getOrientationString() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            return "landscape";
        case Surface.ROTATION_270:
            return "landscape";
        }
        return "portrait";
    }

    /**
     * Returns an empty string unless Wi-Fi is connected. The platform reports SSIDs that decode as
     * UTF-8 inside double quotes, so one enclosing pair is stripped: "Home" becomes Home, while an
     * unquoted hex SSID is left as is.
     */
    private final String getCurrentSsid() {
        NetworkInfo wifi = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!wifi.isConnected())
            return "";

        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
        if (wifiInfo == null)
            return "";

        String unicodeSSID = wifiInfo.getSSID();
        return unicodeSSID == null ? "" : unicodeSSID.replaceFirst("^\"(.*)\"$", "$1");
    }

    /**
     * A null ssid means the SSID is looked up now. The test command passes whatever value the page
     * sent, which lets it simulate a change.
     */
    private final void triggerCurrentSsid(String ssid) {
        JSONObject payload = new JSONObject();
        JavascriptDriver.put(payload, "value", ssid == null ? getCurrentSsid() : ssid);
        mJsDriver.notifyEvent("change:currentSsid", payload);
    }

    /**
     * The event carries an empty payload; the page reads the list through the ssidList property.
     */
    private final void triggerSsidList() {
        JSONObject payload = new JSONObject();
        mJsDriver.notifyEvent("change:ssidList", payload);
    }

    /**
     * Reuses a saved network whose quoted SSID matches, or else adds an open network with no key
     * management for it. On success every other saved network is left disabled until
     * restoreWifiConfiguration runs on pause.
     */
    private boolean connectAccessPoint(String ssid) {
        WifiManager wifi = getWifiManager();
        WifiConfiguration conf = findWifiConfigurationBySsid(ssid);

        int netId = -1;
        if (conf == null) {
            conf = new WifiConfiguration();
            // Saved configurations hold SSIDs in double quotes, the same form that
            // findWifiConfigurationBySsid compares against.
            conf.SSID = '"' + ssid + '"';
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            netId = wifi.addNetwork(conf);
        } else {
            netId = conf.networkId;
        }
        // addNetwork returns -1 on failure. The method then returns false before any network has
        // been disabled or disconnected.
        if (netId < 0) {
            return false;
        }

        // Every saved network is disabled, the current link is dropped, and then the target is
        // enabled with disableOthers set. This steers the device onto that access point only.
        for (WifiConfiguration configuration : wifi.getConfiguredNetworks()) {
            wifi.disableNetwork(configuration.networkId);
        }
        wifi.disconnect();
        wifi.enableNetwork(netId, true);

        // Persists the enabled and disabled states so they hold until restoreWifiConfiguration
        // changes them.
        wifi.saveConfiguration();

        return true;
    }

    /**
     * Re-enables every saved network without disableOthers, so the system can again choose any of
     * them, and then saves the change. A null list, as when Wi-Fi is off, only skips the loop.
     */
    private void restoreWifiConfiguration() {
        WifiManager wifi = getWifiManager();
        Collection<WifiConfiguration> configurations = wifi.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                wifi.enableNetwork(configuration.networkId, false);
            }
        }
        wifi.saveConfiguration();
    }

    /**
     * Linear search of the latest scan results for an exact, unquoted SSID. The first match wins,
     * and null means the SSID was not seen or was null.
     */
    private ScanResult findWifiScanResultBySsid(String ssid) {
        if (ssid == null) return null;
        WifiManager wifi = getWifiManager();
        List<ScanResult> results = wifi.getScanResults();
        for (ScanResult result : results) {
            if (ssid.equals(result.SSID)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Compares against the quoted form, so ssid Home matches a stored SSID of "Home". The first
     * match wins, and null means there is no saved network with that SSID.
     */
    private WifiConfiguration findWifiConfigurationBySsid(String ssid) {
        if (ssid == null) return null;
        WifiManager wifi = getWifiManager();
        String value = '"' + ssid + '"';
        Collection<WifiConfiguration> configurations = wifi.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : wifi.getConfiguredNetworks()) {
                if (value.equals(configuration.SSID))
                    return configuration;
            }
        }
        return null;
    }

    /**
     * A named value that getProperty can read. get writes it into the reply object under the key
     * value.
     */
    private abstract static class Property {
        final String name;

        Property(String name) {
            this.name = name;
        }

        abstract void get(JSONObject out);
    }

    /**
     * getProperty searches this array linearly by name. Each get runs at request time, so values
     * such as currentSsid, orientation and ipAddress reflect the moment of the request.
     */
    private final Property[] mProperties = {
        new Property("lang") {
            @Override
            void get(JSONObject out) {
                String lang = getResources().getString(R.string.lang);
                JavascriptDriver.put(out, "value", lang);
            }
        },
        new Property("locale") {
            @Override
            void get(JSONObject out) {
                // Sends the default locale's country code, such as JP, rather than a language or
                // full locale tag.
                String locale = Locale.getDefault().getCountry();
                JavascriptDriver.put(out, "value", locale);
            }
        },
        new Property("osVersion") {
            @Override
            void get(JSONObject out) {
                String osVersion = Build.VERSION.RELEASE;
                JavascriptDriver.put(out, "value", osVersion);
            }
        },
        new Property("screenType") {
            @Override
            void get(JSONObject out) {
                // Always reported as smartphone; no screen size is measured.
                String type = "smartphone";
                JavascriptDriver.put(out, "value", type);
            }
        },
        new Property("nativeVersion") {
            @Override
            void get(JSONObject out) {
                String nativeVersion = getNativeVersion();
                JavascriptDriver.put(out, "value", nativeVersion);
            }
        },
        new Property("appName") {
            @Override
            void get(JSONObject out) {
                String appName = getResources().getString(R.string.app_name);
                JavascriptDriver.put(out, "value", appName);
            }
        },
        new Property("debug") {
            @Override
            void get(JSONObject out) {
                // Fixed at false.
                boolean debug = false;
                JavascriptDriver.put(out, "value", debug);
            }
        },
        new Property("wanReachable") {
            @Override
            void get(JSONObject out) {
                // True when either Wi-Fi or mobile data reports a connected state. Whether that
                // network actually reaches the internet is not tested.
                NetworkInfo wifi = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobi = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // devices without a mobile (or wifi) radio report no network info
                JavascriptDriver.put(out, "value", (wifi != null && wifi.isConnected()) || (mobi != null && mobi.isConnected()));
            }
        },
        new Property("ssidList") {
            @Override
            void get(JSONObject out) {
                JSONArray array = new JSONArray();
                // Lists raw SSIDs from the last scan in scan order. Names shared by several access
                // points appear once per access point, and hidden networks may show as empty
                // strings.
                List<ScanResult> results = getWifiManager().getScanResults();
                for (ScanResult result : results) {
                    array.put(result.SSID);
                }
                JavascriptDriver.put(out, "value", array);
            }
        },
        new Property("currentSsid") {
            @Override
            void get(JSONObject out) {
                String ssid = getCurrentSsid();
                JavascriptDriver.put(out, "value", ssid);
            }
        },
        new Property("orientation") {
            @Override
            void get(JSONObject out) {
                String orientation = getOrientationString();
                JavascriptDriver.put(out, "value", orientation);
            }
        },
        new Property("notice") {
            @Override
            void get(JSONObject out) {
                String notice = loadNotice();
                JavascriptDriver.put(out, "value", notice);
            }
        },
        new Property("ipAddress") {
            @Override
            void get(JSONObject out) {
                int ip = getWifiManager().getConnectionInfo().getIpAddress();
                String ipAddress = Integer.toString((ip>>0)&0xff) + "." + (ip>>8&0xff) + "." + (ip>>16&0xff) + "." + (ip>>24&0xff) ;
                JavascriptDriver.put(out, "value", ipAddress);
            }
        },
        new Property("basic") {
            @Override
            void get(JSONObject out) {
                // Serialises the locally stored base data as the value.
                JSONObject basic = Basic.toJSONObject(getUpdateManager().getLocalBasic(true));
                JavascriptDriver.put(out, "value", basic);
            }
        },
        new Property("areas") {
            @Override
            void get(JSONObject out) {
                // Serialises the country map as the areas value.
                JSONObject areas = getCountryMap().toJSONObject();
                JavascriptDriver.put(out, "value", areas);
            }
        },
        new Property("deviceList") {
            @Override
            void get(JSONObject out) {
                // Sends the SSDP helper's current device list, the same value that
                // change:deviceList events carry.
                JavascriptDriver.put(out, "value", mSsdpStub.getDeviceList());
            }
        },
    };

    /**
     * Bridge between the page and the activity. Each request names a command and carries a
     * callback key. A non-null result from the command is sent back at once, while a command that
     * returns null either replies later with response(cbkey, ...) or sends no reply.
     */
    private final JavascriptDriver mJsDriver = new JavascriptDriver() {
        // Names are matched exactly and case-sensitively. apply returns the immediate reply, or
        // null when the reply is sent later or not at all.
        abstract class Command {
            final String name;
            Command(String commandName) {
                this.name = commandName;
            }
            public final boolean match(String command) {
                return this.name.equals(command);
            }
            abstract JSONObject apply(String cbkey, String command, JSONObject args);
        }

        // handleRequest and supportRequest both search this array in order, so a command added
        // here becomes both callable and reported as supported.
        final Command mCommands[] = {
            new Command("supportRequest") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    put(o, "result", supportRequest(getString(args, "name")));
                    return o;
                }
                // Lets the page feature-test the bridge. The result is true only when a command
                // with exactly that name exists, and that includes supportRequest itself.
                boolean supportRequest(String name) {
                    boolean ret = false;
                    for (Command commander : mCommands) {
                        if (commander.match(name)) {
                            ret = true;
                            break;
                        }
                    }
                    return ret;
                }
            },

            new Command("getProperty") {
                // A known name replies with the property's value plus exists true, e.g. osVersion
                // gives {value: release, exists: true}. An unknown name replies with exists false
                // alone.
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    for (Property prop : mProperties) {
                        if (prop.name.equals(getString(args, "name"))) {
                            prop.get(o);
                            put(o, "exists", true);
                            return o;
                        }
                    }
                    put(o, "exists", false);
                    return o;
                }
            },

            new Command("log") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    // Writes the page's text to standard output with a [js] prefix and replies
                    // with an empty object.
                    WebViewActivity.log(String.format("[js] %s", getString(args, "text")));
                    return new JSONObject();
                }
            },

            new Command("test.triggerOrientation") {
                // Test hook that re-sends the given arguments as an orientation change event and
                // sends no reply.
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    notifyEvent("change:orientation", args);
                    return null;
                }
            },

            new Command("test.triggerCurrentSsid") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    // Test hook. A null value makes triggerCurrentSsid look up the real SSID
                    // instead.
                    triggerCurrentSsid(getString(args, "value"));
                    return null;
                }
            },

            new Command("fs.exists") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    // Every fs.* command works under docroot in the app's private files directory
                    // and goes through resolveInDocumentRoot, so a path that resolves outside that
                    // tree is treated as absent.
                    File documentRoot = new File(getFilesDir(), "docroot");
                    File entry = resolveInDocumentRoot(documentRoot, getString(args, "path"));
                    boolean exists = entry != null && entry.exists();

                    JSONObject o = new JSONObject();
                    put(o, "exists", exists);
                    return o;
                }
            },
            new Command("fs.remove") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    File documentRoot = new File(getFilesDir(), "docroot");
                    // A path outside the root is ignored. The reply is empty either way, so it
                    // does not say whether anything was removed.
                    File entry = resolveInDocumentRoot(documentRoot, getString(args, "path"));
                    if (entry != null) {
                        Utils.removeFile(entry);
                    }

                    JSONObject o = new JSONObject();
                    return o;
                }
            },
            new Command("fs.rename") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    File documentRoot = new File(getFilesDir(), "docroot");
                    File srcEntry = resolveInDocumentRoot(documentRoot, getString(args, "srcPath"));
                    File dstEntry = resolveInDocumentRoot(documentRoot, getString(args, "dstPath"));
                    // Both ends must resolve inside the root. renameTo's result is not passed on,
                    // so the reply is empty whether or not the move happened.
                    if (srcEntry != null && dstEntry != null) {
                        srcEntry.renameTo(dstEntry);
                    }

                    JSONObject o = new JSONObject();
                    return o;
                }
            },
            new Command("fs.read") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();

                    File documentRoot = new File(getFilesDir(), "docroot");
                    File file = resolveInDocumentRoot(documentRoot, getString(args, "path"));
                    // A path outside the root gives an empty object at once. A read error also
                    // leaves content unset, so in both cases the page sees no content key.
                    if (file == null) {
                        return o;
                    }
                    try {
                        String content = Utils._read(file, null);
                        put(o, "content", content);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return o;
                }
            },

            new Command("http.get") {
                // The download runs on an AsyncTask, so apply returns null at once, and
                // onPostExecute replies on the UI thread through the callback key. A null download
                // result is reported as status 404 and any other result as 200 with the body as
                // entity; no other codes are produced.
                @Override
                public JSONObject apply(final String cbkey, String command, final JSONObject args) {
                    new AsyncTask<Void, Long, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            final JSONObject o = new JSONObject();
                            System.out.println("http.get(" + getString(args, "url"));
                            String content = Utils.download(getString(args, "url"));
                            if (content != null) {
                                put(o, "statusCode", 200);
                                put(o, "entity", content);
                            } else {
                                put(o, "statusCode", 404);
                            }
                            return o;
                        }

                        @Override
                        protected void onPostExecute(JSONObject obj) {
                            response(cbkey, obj);
                        }

                    }.execute();
                    return null;
                }
            },

            new Command("http.zip") {
                @Override
                public JSONObject apply(final String cbkey, String command, JSONObject args) {
                    // The destination is checked against the root before anything starts, so a bad
                    // path gets an immediate error reply and no download. Otherwise the archive is
                    // fetched and unpacked in the background with a progress tracker that ignores
                    // its callbacks. The later reply is an empty object on success or an error
                    // naming the URL.
                    final String url = getString(args, "url");

                    File documentRoot = new File(getFilesDir(), "docroot");
                    final File dest = resolveInDocumentRoot(documentRoot, getString(args, "path"));
                    if (dest == null) {
                        final JSONObject o = new JSONObject();
                        put(o, "error", "http.zip failure: " + url);
                        return o;
                    }
                    new AsyncTask<Void, Long, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            final JSONObject o = new JSONObject();
                            boolean success = Utils.unzipServer(url, dest, new Progress("", "") {
                                @Override
                                protected void onStagePushed(Stage stage) {
                                }
                                @Override
                                protected void onCountChanged(Stage stage) {
                                }
                                @Override
                                protected void onStagePopped(Stage stage) {
                                }
                            });
                            if (!success) {
                                put(o, "error", "http.zip failure: " + url);
                            }
                            return o;
                        }

                        @Override
                        protected void onPostExecute(JSONObject obj) {
                            response(cbkey, obj);
                        }

                    }.execute();
                    return null;
                }
            },

            new Command("resolveModule") {
                @Override
                public JSONObject apply(final String cbkey, String command, JSONObject args) {
                    String name, version;
                    name = getString(args, "name");
                    version = getString(args, "version");
                    // resolveSetupNavi returns whether the work started. If it did, the reply
                    // comes later from the listener and a Cancellable is registered under the
                    // callback key. If it did not, an error is returned at once.
                    boolean started = getUpdateManager().resolveSetupNavi(name, version, new UpdateManager.OnResolveSetupNaviListener() {
                        @Override
                        public void onProgressUpdate(final Progress progress) {
                            final JSONObject data = new JSONObject();
                            // Only the download stage is reported. The rate is scaled to a whole
                            // percentage, e.g. 0.425 gives Math.round(42.5) = 43.
                            if ("download".equals(progress.getActiveStage().name)) {
                                put(data, "progress", Math.round(progress.getActiveStage().getRate() * 100.0f));
                                put(data, "stage", "now downloading ...");
                                notifyProgress(cbkey, data);
                            }
                        }
                        @Override
                        public void onResolveSetupNavi(boolean isResolved) {
                            final JSONObject data = new JSONObject();
                            if (isResolved) {
                                put(data, "result", true);
                            } else {
                                put(data, "error", "not resolved");
                            }
                            // Unregistering before the final reply means a cancel sent after
                            // completion no longer reaches the update manager.
                            unregisterCancellable(cbkey);
                            response(cbkey, data);
                        }
                    });
                    if (started) {
                        // match accepts every request string, and cancel calls the update
                        // manager's parameterless cancel.
                        final Cancellable o = new Cancellable() {
                            @Override
                            public boolean match(String request) {
                                return true;
                            }
                            @Override
                            public void cancel() {
                                getUpdateManager().cancel();
                            }
                        };
                        registerCancellable(cbkey, o);
                        return null;
                    } else {
                        final JSONObject o = new JSONObject();
                        put(o, "error", "not resolved");
                        return o;
                    }
                }
            },

            new Command("ssdp.start") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    // Replies at once with an empty object. Discovered devices arrive later as
                    // change:deviceList events.
                    mSsdpStub.start();
                    return o;
                }
            },

            new Command("ssdp.stop") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    mSsdpStub.stop();
                    return o;
                }
            },

            new Command("ssdp.search") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    String st = getString(args, "target");
                    // mx defaults to 5 when absent. In SSDP it is the maximum number of seconds a
                    // device may wait before answering the search.
                    int mx = getInt(args, "mx", 5);
                    mSsdpStub.search(st, mx);
                    return o;
                }
            },

            new Command("tcp.connect") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    String host = getString(args, "host");
                    // The result is true as soon as connect has been called.
                    int port = getInt(args, "port", 5);
                    mTcpStub.connect(host, port);
                    put(o, "result", true);
                    return o;
                }
            },

            new Command("tcp.disconnect") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    mTcpStub.disconnect();
                    return o;
                }
            },

            new Command("tcp.send") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    String line = getString(args, "line");
                    // Sends one line. Anything the peer sends back arrives separately as a
                    // tcp:receive event.
                    mTcpStub.sendCommand(line);
                    return o;
                }
            },

            new Command("external.hasInstalledIcontrolav5") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    System.out.println("check icontrolav5");
                    // Installed means the package has a launchable activity, as isInstalledPackage
                    // defines it.
                    boolean hasInstalled = WebViewActivity.this.isInstalledPackage(ICONTROLAV5_PACKAGE_NAME);
                    System.out.println("icontrolav is installed ? " + hasInstalled);
                    put(o, "hasInstalled", hasInstalled);
                    return o;
                }
            },

            new Command("external.hasInstalledControlapp") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    boolean hasInstalled = WebViewActivity.this.isInstalledPackage(CONTROLAPP_PACKAGE_NAME);
                    put(o, "hasInstalled", hasInstalled);
                    return o;
                }
            },

            new Command("external.installIcontrolav5") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    // A device object from the page is saved through SsdpStub.saveTargetDevice
                    // before leaving the app. The store page opens only when some app resolves the
                    // market URI, and the reply is empty either way.
                    JSONObject device = getJSONObject(args, "device");
                    if (device != null) {
                        SsdpStub.saveTargetDevice(WebViewActivity.this, device);
                    }
                    Intent intent = createIcontrolav5StoreIntent();
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return new JSONObject();
                }
            },

            new Command("external.installControlapp") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject device = getJSONObject(args, "device");
                    if (device != null) {
                        SsdpStub.saveTargetDevice(WebViewActivity.this, device);
                    }
                    Intent intent = createControlappStoreIntent();
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return new JSONObject();
                }
            },

            new Command("external.launchIcontrolav5") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    // The device is saved before startActivity runs. If the app is not installed
                    // the intent is null, nothing starts, and the reply is still an empty object.
                    Intent intent = createIcontrolav5Intent();
                    JSONObject device = getJSONObject(args, "device");
                    if (device != null) {
                        SsdpStub.saveTargetDevice(WebViewActivity.this, device);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return new JSONObject();
                }
            },

            new Command("external.launchControlapp") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    Intent intent = createControlappIntent();
                    JSONObject device = getJSONObject(args, "device");
                    if (device != null) {
                        SsdpStub.saveTargetDevice(WebViewActivity.this, device);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return new JSONObject();
                }
            },

            new Command("external.launchSubBrowser") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    // The URL from the page is loaded into the overlay, and then the overlay is
                    // shown.
                    String url = getString(args, "url");
                    showSubBrowser(url);
                    return new JSONObject();
                }
            },

            new Command("android.launchWifiSetting") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    // Opens the system Wi-Fi settings screen directly, without the resolve check
                    // used for the store intents.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    return new JSONObject();
                }
            },

            new Command("android.connectAccessPoint") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    String ssid = getString(args, "ssid");
                    JSONObject o = new JSONObject();

                    // Success only means the network was found or added and enabling it was
                    // requested. The actual connection shows up later as change:currentSsid from
                    // the connectivity broadcast.
                    boolean success = connectAccessPoint(ssid);
                    put(o, "success", success);
                    return o;
                }
            },

            new Command("android.scanAccessPoint") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    JSONObject o = new JSONObject();
                    // The reply is empty. Results arrive as the scan-finished broadcast, which the
                    // receiver turns into a change:ssidList event.
                    getWifiManager().startScan();
                    return o;
                }
            },

            new Command("android.finishActivity") {
                @Override
                public JSONObject apply(String cbkey, String command, JSONObject args) {
                    // Returns null, so no reply is sent after finishing.
                    finish();
                    return null;
                }
            },

        };

        // The first command whose name matches wins. An unknown command name is dropped without
        // any reply.
        @Override
        protected final void handleRequest(String cbkey, String command, JSONObject args) {
            for (Command commander : mCommands) {
                if (commander.match(command)) {
                    JSONObject o = commander.apply(cbkey, command, args);
                    if (o != null) {
                        response(cbkey, o);
                    }
                    return;
                }
            }
        }
    };

    private void showSubBrowser(String url) {
        System.out.println("subbrowser(" + url + ")");
        // The URL is loaded before the overlay becomes visible.
        getSubBrowserWebView().loadUrl(url);
        getSubBrowser().setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE and GONE both count as hidden.
     */
    private boolean isSubBrowserVisible() {
        return getSubBrowser().getVisibility() == View.VISIBLE;
    }

    private View getSubBrowser() {
        return findViewById(R.id.subbrowser);
    }

    private WebView getSubBrowserWebView() {
        return (WebView) findViewById(R.id.subbrowser_webview);
    }

    private String getNativeVersion() {
        String nativeVersion = getResources().getString(R.string.app_version_name);
        return nativeVersion;
    }

    /**
     * This overlay runs JavaScript and DOM storage, and password and form-data saving are turned
     * off. The existing user agent gets a suffix with the native version from app_version_name.
     */
    private void setupSubBrowser() {
        WebView webView = getSubBrowserWebView();
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " InitNavi/" + getNativeVersion());

        // Returning false keeps every navigation, including redirects, inside the overlay instead
        // of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
                return false;
            }
        });

        // The page is notified before the overlay is hidden. The back key, by contrast, hides the
        // overlay without sending any event.
        findViewById(R.id.subbrowser_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mJsDriver.notifyEvent("subbrowser:finish", new JSONObject());
                getSubBrowser().setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Writes bridge log lines to standard output with a fixed prefix.
     */
    private static void log(String text) {
        System.out.println("[InitNavi] " + text);
    }
}
