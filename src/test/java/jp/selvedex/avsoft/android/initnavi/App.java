package jp.selvedex.avsoft.android.initnavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/** Runs the app as Android does, with the app server's stand-in serving. */
final class App {

    /** The launcher intent to LauncherActivity, until WebViewActivity has started. */
    static WebViewActivity launch() throws Exception {
        // The server must be up before the launcher activity starts the first Basic resolve.
        AppServer.start();
        final Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(LauncherActivity.class, launcher).setup();
        // The launcher starts WebViewActivity asynchronously, so poll for the started intent.
        Intent next = waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        });
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent the launcher sent, so its extras reach WebViewActivity.
        return Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
    }

    /** Runs the main looper, with its clock, until the condition gives a value. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // At most 1000 rounds, each advancing the looper clock by 100 ms. The sleep gives
        // background threads real time to post.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            T value = condition.call();
            // Both null and Boolean.FALSE mean "not yet"; any other value, Boolean.TRUE included,
            // ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        fail("timed out");
        // fail throws, so this is never reached.
        return null;
    }

    static WebView webView(WebViewActivity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    /** The page's part: a native: URL handed to the WebView's client. */
    static void request(WebView webView, String cbkey, String command, JSONObject args) throws Exception {
        JSONObject obj = new JSONObject().put("command", command).put("cbkey", cbkey).put("args", args);
        // The command JSON travels URL-encoded in the URL, as the page sends it.
        String url = "native:" + URLEncoder.encode(obj.toString(), "UTF-8");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Each URL the WebView loads, one main looper task at a time, until one holds the text. */
    static List<String> loadsUntil(WebView webView, String text) throws Exception {
        // Runs one task at a time so that every loadUrl is seen, not only the last one.
        List<String> urls = new ArrayList<String>();
        String last = shadowOf(webView).getLastLoadedUrl();
        for (int i = 0; i < 2000; i++) {
            // An idle looper means background work has not posted yet; wait and look again. Idle
            // rounds cost 10 ms each, so about 20 s at most.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != last) { // each load is a new string, even with the same text
                urls.add(url);
                last = url;
                if (url.contains(text)) {
                    return urls;
                }
            }
        }
        fail("not loaded: " + text + " in " + urls);
        return null;
    }

    static String response(WebView webView, String cbkey) throws Exception {
        List<String> urls = loadsUntil(webView, "responseFromNative('" + cbkey + "'");
        return urls.get(urls.size() - 1);
    }

    private static int sCbkey;

    /** A command's answer, as the page's responseFromNative gets it. */
    static JSONObject call(WebView webView, String command, JSONObject args) throws Exception {
        // The static counter keeps keys unique across calls in one run: "k1", "k2", and so on.
        String cbkey = "k" + (++sCbkey);
        request(webView, cbkey, command, args);
        return json(response(webView, cbkey), "'" + cbkey + "',");
    }

    /** The payload of the next event of the type that the page's eventFromNative gets. */
    static JSONObject event(WebView webView, String type) throws Exception {
        List<String> urls = loadsUntil(webView, "eventFromNative('" + type + "'");
        // The event marker ends in ", " with a space, while the response marker in call has none.
        return json(urls.get(urls.size() - 1), "'" + type + "', ");
    }

    private static JSONObject json(String url, String after) throws Exception {
        // The JSON is the text between the marker and the last "); });". Example:
        // "…('k1',{"result":true}); });" gives {"result":true}. A URL without that ending throws
        // StringIndexOutOfBoundsException.
        return new JSONObject(url.substring(url.indexOf(after) + after.length(), url.lastIndexOf("); });")));
    }
}
