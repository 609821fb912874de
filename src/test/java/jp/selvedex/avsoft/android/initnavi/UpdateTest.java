/*
 * Checks how the activity's update manager brings the Basic XML and modules from the local HTTPS
 * app server into docroot, and which page the activity then loads. Launch must unpack
 * SelectProduct and load its index.html. resolveModule sends progress notifications before its
 * final answer and can be cancelled. An unchanged local Basic means no download and no page, a
 * server Basic without SelectProduct is not kept, and an outdated local Basic is replaced once the
 * activity is set up. One test checks the absolute stage name that Progress.WithStage gives when
 * no progress is passed in.
 */
package jp.selvedex.avsoft.android.initnavi;

import static jp.selvedex.avsoft.android.initnavi.App.loadsUntil;
import static jp.selvedex.avsoft.android.initnavi.App.request;
import static jp.selvedex.avsoft.android.initnavi.App.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File docroot = new File(context.getFilesDir(), "docroot");

    @Test
    public void launchLoadsTheIndexModule() throws Exception {
        WebViewActivity activity = App.launch();
        File index = new File(docroot, "SelectProduct-1.0.0/index.html");
        assertEquals("file:///" + index, shadowOf(App.webView(activity)).getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("Select your product"));
        assertFalse(activity.getUpdateManager().isBasicOld());
    }

    @Test
    public void resolveModuleDownloadsWithProgressOrAnswersError() throws Exception {
        WebView webView = App.webView(App.launch());
        request(webView, "m1", "resolveModule", new JSONObject().put("name", "SetupNavi").put("version", "1.0.0"));
        // loadsUntil gathers each URL loaded into the page up to the final response; the first
        // must be a progress notification for m1, and the last must carry result true.
        List<String> urls = loadsUntil(webView, "responseFromNative('m1'");
        assertTrue(urls.get(0), urls.get(0).contains("notifyFromNative('m1', {\"progress\":"));
        assertTrue(urls.get(urls.size() - 1).contains("{\"result\":true}"));
        assertTrue(new File(docroot, "SetupNavi-1.0.0/index.html").exists());

        // A module the server does not have answers with an error instead of a result.
        request(webView, "m2", "resolveModule", new JSONObject().put("name", "Missing").put("version", "1.0.0"));
        assertTrue(response(webView, "m2").contains("\"error\""));
    }

    @Test
    public void cancelStopsResolveModule() throws Exception {
        WebView webView = App.webView(App.launch());
        request(webView, "m3", "resolveModule", new JSONObject().put("name", "SetupNavi").put("version", "1.0.0"));
        // _cancel names the request by its cbkey and command. Afterwards, pumping the main looper
        // twenty times over about a second must load nothing new into the page and leave no
        // SetupNavi folder.
        request(webView, "c1", "_cancel", new JSONObject().put("cbkey", "m3").put("command", "resolveModule"));
        String before = shadowOf(webView).getLastLoadedUrl();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());
        assertFalse(new File(docroot, "SetupNavi-1.0.0").exists());
    }

    @Test
    public void unchangedBasicDownloadsNothing() throws Exception {
        AppServer.start();
        // The served Basic is copied into the files directory so that the local copy matches the
        // server's. The activity is then built directly, and once the manager reports the Basic as
        // not old, docroot must not exist and no page must have loaded.
        Files.copy(new File("stubs/appserver/InitNavi_BasicInfo.xml").toPath(), new File(context.getFilesDir(), "InitNavi_BasicInfo.xml").toPath());
        final WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.getUpdateManager().isBasicOld();
            }
        });
        assertFalse(docroot.exists());
        assertNull(shadowOf(App.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void serverBasicWithoutTheIndexModuleIsNotSaved() throws Exception {
        // root is static and read by later requests, so it is swapped for a temp folder holding a
        // Basic without SelectProduct and restored in finally.
        File served = AppServer.root;
        AppServer.root = Files.createTempDirectory("appserver").toFile();
        String basic = "<BasicInfo><ServerList><Server name=\"Other\"><Label string=\"Other\"/><URL>https://public.appserver.example/m</URL>"
                + "</Server></ServerList><ModuleSet><Module name=\"SetupNavi\"><Name>SetupNavi</Name><Version>1.0.0</Version>"
                + "</Module></ModuleSet></BasicInfo>";
        Files.write(new File(AppServer.root, "InitNavi_BasicInfo.xml").toPath(), basic.getBytes("UTF-8"));
        try {
            WebViewActivity activity = App.launch();
            assertNull(activity.getUpdateManager().getLocalBasic());
            assertTrue(activity.getUpdateManager().isBasicOld());
        } finally {
            AppServer.root = served;
        }
    }

    /**
     * The stage is made with a null first argument; doIt returns the absolute stage name of the
     * progress it gets or, when nested, runs a second such stage inside itself.
     */
    private static Progress.WithStage<Void, String> stage(final boolean nested) {
        return new Progress.WithStage<Void, String>(null, "stage", "") {
            @Override
            String doIt(Progress progress, Void... param) {
                return nested ? stage(false).execute() : progress.getAbsoluteStageName();
            }
        };
    }

    @Test
    public void stagesWithoutProgressKeepTheirRootWhenNested() {
        // Both calls give .stage., so a stage run inside another with no progress does not pick up
        // the outer stage's name.
        assertEquals(".stage.", stage(true).execute());
        assertEquals(".stage.", stage(false).execute());
    }

    @Test
    public void oldBasicIsResolvedOnResumeAndThePageReloaded() throws Exception {
        AppServer.start();
        String old = "<BasicInfo><ServerList><Server name=\"Other\"><Label string=\"Other\"/><URL>http://public.appserver.example/old</URL>"
                + "</Server></ServerList><ModuleSet><Module name=\"SelectProduct\"><Name>SelectProduct</Name><Version>0.9.0</Version>"
                + "</Module></ModuleSet></BasicInfo>";
        // A local Basic listing SelectProduct 0.9.0 is written before the activity starts. waitFor
        // polls until a page URL appears, which must be the 1.0.0 index, and by then the local
        // Basic lists version 1.0.0.
        Files.write(new File(context.getFilesDir(), "InitNavi_BasicInfo.xml").toPath(), old.getBytes("UTF-8"));
        final WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        String url = App.waitFor(new Callable<String>() {
            @Override
            public String call() {
                return shadowOf(App.webView(activity)).getLastLoadedUrl();
            }
        });
        assertEquals("file:///" + new File(docroot, "SelectProduct-1.0.0/index.html"), url);
        assertEquals("1.0.0", activity.getUpdateManager().getLocalBasic().getModuleById("SelectProduct").getVersion());
    }
}
