/*
 * Stand-in for the app's API server (README). HTTPS on 127.0.0.1 with the checked-in key store
 * stubs/tls/server.p12, all data in memory, fresh on every start. It covers:
 * - every action path the app's BL classes POST to (see Actions), answered with
 *   {"success":..,"status":{"code":..,"msg":..},"data":{..}};
 * - the reverse geocoder GeoBaidu asks, geocoder/v2/ (see Geocoder, stubs/data/cities.tsv);
 * - GET media/<id>.<ext> (uploaded files), downloads/<file> (the update check's file), the share
 *   pages teg/timeeggs/cityline-share and teg/timeeggs/wechat-share and the web-view toy's
 *   earth and test pages (see Pages).
 * Files are found under the system property standin.dir (default ".", the project root).
 * Run alone with main() on port 18443, the app's setting; tests call start(port) and stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    public static final int DEFAULT_PORT = 18443;
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    /** A small stand-in for the update file (an empty zip archive). */
    private static final byte[] DOWNLOAD_FILE = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Actions actions;
    private final Pages pages;
    private final Geocoder geocoder;

    private ApiServer(int port) throws IOException, GeneralSecurityException {
        Path root = Paths.get(System.getProperty("standin.dir", "."));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolve("stubs/tls/server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        // No provider name: under Robolectric the default provider must be used (build recipe).
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        geocoder = new Geocoder(root.resolve("stubs/data/cities.tsv"));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        store = new Store("https://127.0.0.1:" + server.getAddress().getPort());
        actions = new Actions(store);
        pages = new Pages(store);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port). */
    public static ApiServer start(int port) throws IOException {
        try {
            ApiServer s = new ApiServer(port);
            s.server.start();
            return s;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS for the stand-in server", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(DEFAULT_PORT);
        System.out.println("stand-in API server on https://127.0.0.1:" + s.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            Request r = Request.parse(ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestURI().getRawQuery(), body);

            if (path.equals("/geocoder/v2/") || path.equals("/geocoder/v2")) {
                send(ex, 200, "application/json; charset=utf-8", Json.write(geocoder.reverse(r)));
            } else if (method.equals("POST")) {
                String json;
                synchronized (store) {
                    json = actions.call(path.substring(1), r).toJson();
                }
                send(ex, 200, "application/json; charset=utf-8", json);
            } else if (method.equals("GET")) {
                get(ex, path, r);
            } else {
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "server error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String path, Request r) throws IOException {
        if (path.startsWith("/media/")) {
            // the id is the leading digits: size suffixes the app appends are ignored
            String name = path.substring(7).replaceFirst("^(\\d+).*$", "$1");
            Store.Media m = null;
            if (name.matches("\\d{1,9}")) {
                synchronized (store) {
                    m = store.media.get(Integer.parseInt(name));
                }
            }
            if (m == null) notFound(ex);
            else send(ex, 200, m.contentType, m.data);
            return;
        }
        if (path.equals("/downloads/" + Actions.DOWNLOAD_NAME)) {
            send(ex, 200, "application/vnd.android.package-archive", DOWNLOAD_FILE);
            return;
        }
        String html;
        synchronized (store) {
            switch (path) {
                case "/teg/timeeggs/cityline-share":
                    html = pages.citylineShare(r.get("access_token"), r.get("mode"));
                    break;
                case "/teg/timeeggs/wechat-share":
                    html = pages.wechatShare(r.get("token"));
                    break;
                case "/earth":
                    html = pages.earth(r.getInt("userid", -1));
                    break;
                case "/test":
                    html = pages.test(r.getInt("userid", -1));
                    break;
                default:
                    html = null;
            }
        }
        if (html == null) notFound(ex);
        else send(ex, 200, "text/html; charset=utf-8", html);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found\n");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
