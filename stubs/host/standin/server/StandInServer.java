// Stand-in for the servers the app talks to (not the app's code): its own API at
// https://api.example/m_api/v4.php and v4optionsData.php, Google's geocoding at
// https://maps.googleapis.com/maps/api/geocode/json, and the photo hosts the screens load
// /upload/<kind>/<name> from. One HTTPS server on 127.0.0.1:443 answers every host; the JVM reaches
// it through -Djdk.net.hosts.file=stubs/hosts and trusts target/standin.p12. Data: Store.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velbevo.motopark.utils.CryptoUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    /** Shared by every class loader of the JVM (Robolectric sandboxes), so the port is bound once. */
    private static final String RESET_KEY = "standin.server.reset", GEOCODING_OFF = "standin.geocoding.off",
            HOLD = "standin.hold", HOLD_LATCH = "standin.hold.latch";
    private static volatile Store store;

    private StandInServer() {}

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (System.getProperties().get(RESET_KEY) != null) return;
        try {
            Path dir = Paths.get(System.getProperty("standin.dir", "stubs"));
            store = new Store(dir, 0);
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            // Initialised now, before Robolectric installs its security providers, which break it.
            Class.forName("sun.security.ssl.SSLSessionImpl", true, null);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(server::start); // its dispatcher thread inherits daemon, so no JVM waits on it
            starter.setDaemon(true);
            starter.start();
            starter.join();
            Runnable reset = () -> {
                try {
                    store = new Store(dir, store.lastUpdate);
                } catch (Exception e) {
                    throw new IllegalStateException("stand-in seed unreadable", e);
                }
            };
            System.getProperties().put(RESET_KEY, reset);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Reloads the store from the seed: users, places, posts, sessions and uploads as first seeded. */
    public static void reset() {
        geocoding(true);
        release();
        Object reset = System.getProperties().get(RESET_KEY);
        if (reset == null) start(); else ((Runnable) reset).run();
    }

    /** Google's geocoding answers as usual, or with its over-quota status (the app then falls back to its server). */
    public static void geocoding(boolean on) {
        if (on) System.clearProperty(GEOCODING_OFF); else System.setProperty(GEOCODING_OFF, "1");
    }

    /**
     * The next request to the app's API with all of these parameters ("action=pkparkingList&page=1")
     * is answered only at release() (or after 10 s): a request that stays in flight meanwhile.
     */
    public static void hold(String params) {
        System.getProperties().put(HOLD_LATCH, new CountDownLatch(1));
        System.getProperties().put(HOLD, params);
    }

    /** True while the held request has come and waits. */
    public static boolean held() {
        Object latch = System.getProperties().get(HOLD_LATCH);
        return System.getProperty(HOLD) == null && latch != null && ((CountDownLatch) latch).getCount() > 0;
    }

    /** Lets the held request be answered. */
    public static void release() {
        System.clearProperty(HOLD);
        Object latch = System.getProperties().remove(HOLD_LATCH);
        if (latch != null) ((CountDownLatch) latch).countDown();
    }

    /** Starts the server before any test, so it already answers the app's Application.onCreate. */
    public static class Listener extends org.junit.runner.notification.RunListener {
        @Override
        public void testRunStarted(org.junit.runner.Description description) {
            start();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on https://127.0.0.1:443 (hosts: " + Paths.get(System.getProperty("standin.dir", "stubs"), "hosts") + ")");
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/form-data") && b.find()) multipart(body, b.group(1), p, files);
            else form(new String(body, StandardCharsets.UTF_8), p);

            Store s = store;
            if (path.endsWith("/m_api/v4.php")) {
                awaitRelease(p);
                reply(ex, 200, "text/plain", encrypt(Store.GSON.toJson(s.handle(p.getOrDefault("action", ""), p, files))).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/m_api/v4optionsData.php")) {
                reply(ex, 200, "text/plain", s.options(p.getOrDefault("checksum", "")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/api/geocode/json") && System.getProperty(GEOCODING_OFF) != null) {
                reply(ex, 200, "application/json; charset=UTF-8", "{\"status\":\"OVER_QUERY_LIMIT\",\"results\":[]}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/api/geocode/json")) {
                // Only latlng and language are read here, so a request with no API key still gets
                // an answer; Google answers REQUEST_DENIED. A missing latlng, such as a forward
                // lookup that sends only an address, becomes (0, 0). That point lies outside the
                // answered area and yields ZERO_RESULTS, where Google would resolve the address or
                // answer INVALID_REQUEST.
                String[] ll = p.getOrDefault("latlng", "").split(",");
                double lat = ll.length == 2 ? Store.dbl(ll[0]) : 0, lng = ll.length == 2 ? Store.dbl(ll[1]) : 0;
                String json = Store.GSON.toJson(s.geocode(lat, lng, p.getOrDefault("language", "en")));
                reply(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/upload/[^/]+/[^/]+")) {
                byte[] img = s.image(path.substring(path.lastIndexOf('/') + 1));
                if (img == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, img.length > 1 && img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Waits for release() when the request is the one held. */
    private static void awaitRelease(Map<String, String> p) throws InterruptedException {
        Object hold = System.getProperties().get(HOLD);
        Map<String, String> want = new HashMap<>();
        if (hold != null) form((String) hold, want);
        if (hold == null || !p.entrySet().containsAll(want.entrySet()) || !System.getProperties().remove(HOLD, hold)) return;
        Object latch = System.getProperties().get(HOLD_LATCH);
        if (latch != null) ((CountDownLatch) latch).await(10, TimeUnit.SECONDS);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** What CryptoUtils.decrypt undoes: AES/CBC/PKCS5Padding under the app's key and IV, Base64 text. */
    static String encrypt(String json) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptoUtils.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(CryptoUtils.IV.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(c.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start), head = indexOf(body, blank, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            String name = attr(headers, "name"), file = attr(headers, "filename");
            if (name != null && file != null) files.put(name, content);
            else if (name != null) p.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
