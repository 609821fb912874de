package jp.selvedex.avsoft.android.initnavi;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's part: starts the app in Robolectric (mvn -B test -Dtest=Start), not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Fails if the launcher does not start WebViewActivity. Prints the page the app opened.
     */
    @Test
    public void start() throws Exception {
        WebViewActivity activity = App.launch();
        System.out.println("WebView loaded: " + shadowOf(App.webView(activity)).getLastLoadedUrl());
    }
}
