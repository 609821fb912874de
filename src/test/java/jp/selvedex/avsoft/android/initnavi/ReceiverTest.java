package jp.selvedex.avsoft.android.initnavi;

import static jp.selvedex.avsoft.android.initnavi.App.call;
import static jp.selvedex.avsoft.android.initnavi.App.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.cybergarage.net.HostInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Receiver;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startReceiver() throws Exception {
        // The pinning has to happen before start, because the Receiver's description says
        // CyberLink must be pinned to loopback first.
        HostInterface.setInterface("127.0.0.1");
        Receiver.start();
    }

    @Test
    public void ssdpSearchFindsTheReceiver() throws Exception {
        WebView webView = App.webView(App.launch());
        call(webView, "ssdp.start", new JSONObject());
        call(webView, "ssdp.search", new JSONObject().put("target", "upnp:rootdevice").put("mx", 1));
        JSONArray list;
        // Search results arrive as change:deviceList events, and the loop keeps reading until one
        // carries a non-empty list, so an early empty event does not fail the test.
        do {
            list = event(webView, "change:deviceList").getJSONArray("value");
        } while (list.length() == 0);
        JSONObject device = list.getJSONObject(0);
        // These values come from the receiver's description file; 8102 is the same port as
        // Receiver.PORT.
        assertEquals("AVR-STUB", device.getString("modelName"));
        assertEquals("Living Room Receiver", device.getString("friendlyName"));
        assertEquals("uuid:5f9ec1b3-ed59-4a32-9a0c-00e0360a1b2c", device.getString("udn"));
        assertEquals("127.0.0.1", device.getString("ipAddress"));
        assertEquals(1, device.getInt("ipRemoteReady"));
        assertEquals(8102, device.getInt("ipRemotePort"));
        assertEquals("1", device.getString("initNaviReady"));
        // The deviceList property must hold exactly the list from the last event.
        JSONObject property = call(webView, "getProperty", new JSONObject().put("name", "deviceList"));
        assertEquals(list.toString(), property.getJSONArray("value").toString());
        call(webView, "ssdp.stop", new JSONObject());
    }

    @Test
    public void tcpRemoteSendsAndReceivesLines() throws Exception {
        WebView webView = App.webView(App.launch());
        // Receiver answers PO with PWR0 and an unknown line with E04, and each answer reaches the
        // page as a tcp:receive event without its CR LF.
        assertTrue(call(webView, "tcp.connect", new JSONObject().put("host", "127.0.0.1").put("port", Receiver.PORT)).getBoolean("result"));
        call(webView, "tcp.send", new JSONObject().put("line", "PO"));
        assertEquals("PWR0", event(webView, "tcp:receive").getString("value"));
        call(webView, "tcp.send", new JSONObject().put("line", "XX"));
        assertEquals("E04", event(webView, "tcp:receive").getString("value"));
        call(webView, "tcp.disconnect", new JSONObject());

        // a CR that no LF follows stays in the line
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A one-off server on a free port sends A, CR, B, CR LF and then blocks on read, so the
        // socket stays open until the app disconnects; the app must report "A\rB" as one line.
        new Thread() {
            @Override
            public void run() {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write("A\rB\r\n".getBytes("UTF-8"));
                    s.getInputStream().read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        call(webView, "tcp.connect", new JSONObject().put("host", "127.0.0.1").put("port", server.getLocalPort()));
        assertEquals("A\rB", event(webView, "tcp:receive").getString("value"));
        call(webView, "tcp.disconnect", new JSONObject());
        server.close();
    }

    @Test
    public void commandLineClientSendsTypedLines() throws Exception {
        // System.in is fed from a pipe and System.out is captured, so the client's main reads the
        // typed lines and its prints can be searched; the finally block restores both even if a
        // wait fails.
        PipedOutputStream typed = new PipedOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new PipedInputStream(typed));
        System.setOut(new PrintStream(printed, true));
        try {
            Thread client = new Thread() {
                @Override
                public void run() {
                    ConnectExecutorEx.main(new String[] {"127.0.0.1", Integer.toString(Receiver.PORT)});
                }
            };
            client.start();
            // The first PWR answer shows that the client sent a line on its own, which the last
            // assert confirms was ?P; then XX is typed and must come back as E04.
            waitForPrinted(printed, "Recv Command: 'PWR");
            typed.write("XX\n".getBytes("UTF-8"));
            waitForPrinted(printed, "Recv Command: 'E04'");
            // Closing the pipe ends the client's input. join waits up to ten seconds and does not
            // fail if the client is still running after that.
            typed.close();
            client.join(10000);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Send Command: '?P'"));
    }

    /**
     * Polls every 10 ms, up to 500 times or about five seconds, and then asserts with all the
     * printed text as the failure message.
     */
    private static void waitForPrinted(ByteArrayOutputStream printed, String text) throws Exception {
        for (int i = 0; i < 500 && !printed.toString().contains(text); i++) {
            Thread.sleep(10);
        }
        assertTrue(printed.toString(), printed.toString().contains(text));
    }

    @Test
    public void providerAnswersTheTargetDevice() throws Exception {
        // The target_device URI answers one row. Before anything is saved, that row has eight
        // columns, a null model name and port 8102.
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getString(R.string.provider_authority) + "/target_device");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertEquals(8, c.getColumnCount());
            assertTrue(c.moveToFirst());
            assertNull(c.getString(c.getColumnIndex("COL_MODELNAME")));
            assertEquals(8102, c.getInt(c.getColumnIndex("COL_IPREMOTE_PORT")));
        }

        // After a device is saved, a two-column projection returns just those columns in the order
        // asked, with the saved port 23.
        SsdpStub.saveTargetDevice(context, new JSONObject().put("modelName", "AVR-STUB").put("ipAddress", "127.0.0.1").put("ipRemotePort", 23));
        try (Cursor c = resolver.query(uri, new String[] {"COL_IPADDRESS", "COL_IPREMOTE_PORT"}, null, null, null)) {
            assertEquals(1, c.getCount());
            assertEquals(2, c.getColumnCount());
            assertTrue(c.moveToFirst());
            assertEquals("127.0.0.1", c.getString(0));
            assertEquals(23, c.getInt(1));
        }

        // Delete reports one row removed, yet a later query still returns a row, now with a null
        // address.
        assertEquals(1, resolver.delete(uri, null, null));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(c.getColumnIndex("COL_IPADDRESS")));
        }
    }
}
