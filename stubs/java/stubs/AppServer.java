/*
 * Stand-in for InitNavi's app server (the host behind InitNaviApplication.BASIC_URL), which can't be had.
 * Serves, on 127.0.0.1 port 80, each path by its last segment: a file of that name in stubs/appserver
 * (the Basic XML), or for NAME.zip the folder stubs/appserver/NAME zipped under NAME/ (a module).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppServer {
    private static final File ROOT = new File("stubs/appserver");
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                File file = new File(ROOT, name);
                File module = new File(ROOT, name.replaceFirst("\\.zip$", ""));
                byte[] body = null;
                if (name.endsWith(".zip") && module.isDirectory()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (ZipOutputStream zip = new ZipOutputStream(out)) {
                        zip(zip, module, module.getName() + "/");
                    }
                    body = out.toByteArray();
                } else if (!name.isEmpty() && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    private static void zip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                zip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("app server stand-in on http://127.0.0.1:80/");
    }
}
