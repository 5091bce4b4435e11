// Stand-in for the app's backend. Not the real server: an
// HTTPS server on the address talk.example resolves to (port 443) that keeps everything in memory.
// Run on its own with main(), or from tests with start()/stop(); store() gives the data behind it.
package com.weldeno.talk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class TalkServer {

    private static HttpsServer server;
    private static ExecutorService pool;
    private static Store store;
    private static final Map<String, Http.Endpoint> routes = new HashMap<>();

    private TalkServer() {
    }

    /** Runs the server until the process is killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("TalkServer listening on " + server.getAddress());
        Thread.currentThread().join();
    }

    /** Starts the server once and returns when it listens; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        System.setProperty("java.awt.headless", "true");
        Path tls = Paths.get(System.getProperty("tls.dir", "stubs/tls"));
        store();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(tls.resolve("server.p12").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("talk.example"), 443), 0);
        } catch (BindException e) {
            throw new BindException("talk.example:443 is taken (another TalkServer, maybe loaded by another class loader): " + e.getMessage());
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.createContext("/", TalkServer::handle);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "talk-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** The data behind the server: tests may add fixture rows here, or reset() it to the seed. */
    public static synchronized Store store() {
        if (store == null) {
            Path tls = Paths.get(System.getProperty("tls.dir", "stubs/tls"));
            store = new Store(tls.toAbsolutePath().getParent().resolve("server/seed.json"));
            AccountApi.routes(routes, store);
            ChatApi.routes(routes, store);
            GroupApi.routes(routes, store);
            PhotoApi.routes(routes, store);
            SettingsApi.routes(routes, store);
            ListApi.routes(routes, store);
        }
        return store;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            // a request line "//upload/..." parses as a URI whose authority is "upload": take it back
            URI u = ex.getRequestURI();
            String path = ((u.getScheme() == null && u.getRawAuthority() != null ? "/" + u.getRawAuthority() : "") + u.getRawPath()).replaceAll("/{2,}", "/");
            if (path.startsWith("/api/talk/")) {
                Http.Endpoint e = routes.get(path.substring("/api/talk/".length()));
                Http.Req q = Http.parse(ex);
                if (e == null) {
                    Http.send(ex, 404, "text/plain", "no such endpoint".getBytes());
                    return;
                }
                JSONObject r;
                synchronized (store) {
                    r = e.call(q);
                }
                JSONObject body = new JSONObject();
                body.put("Result", r);
                Http.send(ex, 200, "application/json; charset=utf-8", body.toJSONString().getBytes("UTF-8"));
            } else {
                ex.getRequestBody().readAllBytes();
                byte[] b;
                synchronized (store) {
                    b = store.file(path.substring(1));
                }
                if (b == null) Http.send(ex, 404, "text/plain", "not found".getBytes());
                else Http.send(ex, 200, Http.type(path), b);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Http.send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }
}
