/*
 * Connects JavaScript in a WebView with native command handlers. The page sends a request by
 * navigating to a "native:" URL that carries URL-encoded JSON. MyWebViewClient catches it, parses
 * it and posts requestFromJs to the WebView's queue, which either cancels a registered Cancellable
 * for "_cancel" or passes cbkey, command and args to handleRequest. Native code answers through
 * loadUrl with a javascript: call into the page's common/native module, keyed by cbkey. setWebView
 * must be called first; the view is held weakly, and once it is collected, outgoing calls are
 * logged and dropped.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JavascriptDriver {
    private static final String TAG = "JavascriptDriver";
    /**
     * Null until setWebView; methods that call mWebView.get() throw NullPointerException if called
     * before then.
     */
    private Reference<WebView> mWebView;
    /**
     * Pending cancellable operations keyed by callback key.
     */
    private final Map<String, Cancellable> mCancellables = new HashMap<String, Cancellable>();

    /**
     * match selects the handler for a command name; apply returns the immediate result, and a null
     * result sends nothing.
     */
    public static interface NativeCommand {
        boolean match(String command);
        JSONObject apply(String command, JSONObject param);
    }

    public static abstract class SimpleNativeCommand implements NativeCommand {
        final String command;
        SimpleNativeCommand(String command) {
            this.command = command;
        }
        @Override
        public final boolean match(String command) {
            return this.command.equals(command);
        }
    }

    /**
     * The first command whose match accepts the name handles the request; a non-null result is
     * sent straight back under the same cbkey. If no command matches, nothing is sent.
     */
    public static JavascriptDriver newInstance(final NativeCommand[] commands) {
        return new JavascriptDriver() {
            @Override
            protected final void handleRequest(String cbkey, String command, JSONObject args) {
                for (NativeCommand c : commands) {
                    if (!c.match(command)) {
                        continue;
                    }
                    JSONObject r = c.apply(command, args);
                    if (r != null) {
                        response(cbkey, r);
                    }
                    return;
                }
            }
        };
    }

    interface Cancellable {
        boolean match(String command);
        void cancel();
    }

    public final void setWebView(WebView webView) {
        // If setupWebView throws, the driver is left with no view instead of the previous one.
        mWebView = null;
        setupWebView(webView);
        mWebView = new WeakReference<WebView>(webView);
    }

    /**
     * A second registration under the same cbkey replaces the first.
     */
    public final void registerCancellable(String cbkey, Cancellable cancellable) {
        mCancellables.put(cbkey, cancellable);
    }

    public final void unregisterCancellable(String cbkey) {
        if (mCancellables.containsKey(cbkey)) {
            mCancellables.remove(cbkey);
        }
    }

    /**
     * Cancels only when the stored entry matches the command named in the cancel request; on a
     * mismatch the entry is kept.
     */
    private void cancelRequest(String cbkey, String command) {
        Cancellable c = mCancellables.get(cbkey);
        if (c != null && c.match(command)) {
            c.cancel();
            mCancellables.remove(cbkey);
        }
    }

    /*
     * for native
     */
    public final void notifyProgress(String cbkey, JSONObject progress) {
        WebView w = mWebView.get();
        if (w == null) {
            Log.e(TAG, "can't notify progress to js");
        } else {
            // cbkey goes inside single quotes and progress is inserted as its JSON text. For
            // example, cbkey k1 and {"p":50} give n.notifyFromNative('k1', {"p":50}).
            w.loadUrl("javascript:" +
                String.format("require(['common/native'], function(n) { n.notifyFromNative('%s', %s); });",
                    cbkey,
                    progress));
        }
    }

    /*
     * for native
     */
    public final void notifyEvent(String eventType, JSONObject event) {
        WebView w = mWebView.get();
        if (w == null) {
            Log.e(TAG, "can't notify event to js");
        } else {
            w.loadUrl("javascript:" +
                String.format("require(['common/native'], function(n) { n.eventFromNative('%s', %s); });",
                    eventType,
                    event));
        }
    }

    /*
     * for native
     */
    public final void response(String cbkey, JSONObject result) {
        WebView w = mWebView.get();
        if (w == null) {
            Log.e(TAG, "can't response to js");
        } else {
            // Same pattern as notifyProgress; JS matches the reply to its request by cbkey.
            w.loadUrl("javascript:" +
                String.format("require(['common/native'], function(n) { n.responseFromNative('%s',%s); });",
                    cbkey,
                    result));
        }
    }

    private void setupWebView(WebView webView) {
        WebSettings s = webView.getSettings();

        s.setJavaScriptEnabled(true);
        s.setSavePassword(false);
        s.setSaveFormData(false);
        s.setSupportZoom(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The WebView's database files go in a webview.db directory under the app files directory,
        // which mkdirs creates if missing.
        File dbpath = new File(webView.getContext().getFilesDir(), DATABASE_PATH);
        dbpath.mkdirs();
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setDatabasePath(dbpath.getAbsolutePath());

        webView.setWebViewClient(new MyWebViewClient());
    }

    private static final String DATABASE_PATH = "webview.db";

    private final class MyWebViewClient extends WebViewClient {
        @Override
        public final void onPageStarted(WebView webview, String url, Bitmap favicon) {
            super.onPageStarted(webview, url, favicon);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
            return super.shouldInterceptRequest(webview, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
            final String NATIVE_SCHEME = "native:";
            // Returning true stops the WebView from navigating to the native: URL. For example,
            // native:%7B%22command%22%3A%22x%22%7D decodes to {"command":"x"}.
            if (url.startsWith(NATIVE_SCHEME)) {
                String data = url.substring(NATIVE_SCHEME.length());
                final JSONObject obj = toJSONObject(decodeURL(data));
                if (obj != null) {
                    // The request runs later on the WebView's message queue, not inside this
                    // callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            requestFromJs(obj);
                        }
                    });
                }
                return true;
            } else {
                return super.shouldOverrideUrlLoading(webview, url);
            }
        }
        /**
         * On failure this returns an empty string; JSONTokener then throws, toJSONObject returns
         * null and the request is dropped.
         */
        private String decodeURL(String url) {
            String ret = "";
            try {
                ret = URLDecoder.decode(url, "UTF-8");
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return ret;
        }
        private final JSONObject toJSONObject(String s) {
            JSONObject o = null;
            try {
                // JSON that is not an object (an array or a string, for example) fails the cast;
                // the Throwable catch turns that into null.
                o = (JSONObject) new JSONTokener(s).nextValue();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return o;
        }
    }

    private final void requestFromJs(JSONObject obj) {
        WebView w = mWebView.get();
        if (w == null) {
            Log.e(TAG, "can't response to js");
        } else {
            String command = getString(obj, "command");
            JSONObject args = getJSONObject(obj, "args");
            // A cancel request names its target in args: the cbkey and command of the request to
            // cancel.
            if ("_cancel".equals(command)) {
                String cbkey = getString(args, "cbkey");
                command = getString(args, "command");
                cancelRequest(cbkey, command);
            } else {
                String cbkey = getString(obj, "cbkey");
                handleRequest(cbkey, command, args);
            }
        }
    }

    /**
     * Called on the WebView's thread through post; cbkey may be null if the request omitted it.
     */
    protected abstract void handleRequest(String cbkey, String command, JSONObject args);


    private final void post(Runnable a) {
        WebView w = mWebView.get();
        if (w != null) {
            w.post(a);
        } else {
            Log.e(TAG, "can't post");
        }
    }
    private final void postDelayed(Runnable a, long delay) {
        WebView w = mWebView.get();
        if (w != null) {
            w.postDelayed(a, delay);
        } else {
            Log.e(TAG, "can't post");
        }
    }
    private final void removeCallbacks(Runnable a) {
        WebView w = mWebView.get();
        if (w != null) {
            w.removeCallbacks(a);
        } else {
            Log.e(TAG, "can't removeCallbacks");
        }
    }
    /**
     * These helpers swallow JSONException: the put variants do nothing, the getters return null or
     * the given default.
     */
    public static void put(JSONObject obj, String key, String value         ) {try{obj.put(key, value);}catch(JSONException ex){;}}
    public static void put(JSONObject obj, String key, int value            ) {try{obj.put(key, value);}catch(JSONException ex){;}}
    public static void put(JSONObject obj, String key, boolean value        ) {try{obj.put(key, value);}catch(JSONException ex){;}}
    public static void put(JSONObject obj, String key, JSONArray value      ) {try{obj.put(key, value);}catch(JSONException ex){;}}
    public static void put(JSONObject obj, String key, JSONObject value     ) {try{obj.put(key, value);}catch(JSONException ex){;}}
    public static JSONObject    getJSONObject(JSONObject obj, String key    ) {try{return obj.getJSONObject(key);}catch(JSONException ex){return null;}}
    public static String        getString(JSONObject obj, String key        ) {try{return obj.getString(key);}catch(JSONException ex){return null;}}
    public static int           getInt(JSONObject obj, String key, int dflt ) {try{return obj.getInt(key);}catch(JSONException ex){return dflt;}}
}
