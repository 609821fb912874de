/*
 * Stand-in for the AV receiver, a device that is not rebuilt: a CyberLink Device built from
 * stubs/receiver/description.xml, which answers SSDP searches and serves that description, and a
 * TCP server on its av:X_ipRemoteTcpPort (8102, 127.0.0.1) that answers each CR-terminated line with
 * a line of its own, CR LF terminated: PO and PF turn the power on and off, ?P asks for it
 * (PWR0 on, PWR1 off), anything else is E04.
 * CyberLink must be pinned to loopback first (HostInterface.setInterface("127.0.0.1")), in a
 * network namespace that has only loopback: main does the pinning.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;

public final class Receiver {
    public static final int PORT = 8102;
    private static Device device;
    private static boolean power;

    public static synchronized void start() throws Exception {
        if (device != null) {
            return;
        }
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        device = new Device("stubs/receiver/description.xml");
        device.start();
        Thread acceptor = new Thread("Receiver") {
            @Override
            public void run() {
                try {
                    for (;;) {
                        final Socket socket = server.accept();
                        new Thread("Receiver remote") {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != -1;) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                out.write((answer(line.toString()) + "\r\n").getBytes("UTF-8"));
                line.setLength(0);
            }
        } catch (IOException e) {
            // the app went away
        }
    }

    private static synchronized String answer(String command) {
        if (command.equals("PO")) {
            power = true;
        } else if (command.equals("PF")) {
            power = false;
        } else if (!command.equals("?P")) {
            return "E04";
        }
        return power ? "PWR0" : "PWR1";
    }

    public static void main(String[] args) throws Exception {
        HostInterface.setInterface("127.0.0.1");
        start();
        System.out.println("receiver stand-in: SSDP on loopback, remote control on 127.0.0.1:" + PORT);
    }
}
