// Stand-in for the servers the app and its SDKs talk to (the club's HTTPS API and the SDKs' own servers), which
// can't be had here: a JDK HTTPS server on 127.0.0.1 that answers each request path with a reply file and keeps
// the requests it got. Settings (system properties): stub.port (443), stub.replies (the folder of reply files),
// stub.keystore (the PKCS12 key store the build makes, password "changeit"). The host names in stubs/stubserver/hosts
// resolve to 127.0.0.1 through -Djdk.net.hosts.file, and the same key store is the trust store.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.host = exchange.getRequestHeaders().getFirst("Host");
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private static StubServer running;

    private final HttpsServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile File replies;

    private StubServer(HttpsServer server, File replies) {
        this.server = server;
        this.replies = replies;
    }

    /**
     * Starts the server once per process (or returns the running one). Robolectric loads this class again in each
     * sandbox; the server another sandbox left running is stopped first, so that its port is free.
     */
    public static synchronized StubServer start() throws Exception {
        if (running != null && System.getProperties().get("stubserver.running") == running.server) {
            return running;
        }
        Object other = System.getProperties().remove("stubserver.running");
        if (other instanceof HttpsServer) {
            ((HttpsServer) other).stop(0);
        }
        int port = Integer.parseInt(System.getProperty("stub.port", "443"));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String dir = System.getProperty("stub.replies");
        StubServer stub = new StubServer(https, dir == null ? null : new File(dir));
        https.createContext("/", stub::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        https.start();
        System.getProperties().put("stubserver.running", https);
        running = stub;
        return stub;
    }

    /** Stops the server (requests then fail as with a server that is down). */
    public static synchronized void stop() {
        if (running != null) {
            System.getProperties().remove("stubserver.running");
            running.server.stop(0);
            running = null;
        }
    }

    /** The port it listens on (the setting stub.port). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The folder whose files answer the requests: path /a/b is answered by a/b, else a/b.json; else 404. */
    public void setReplies(File dir) {
        replies = dir;
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void clearRequests() {
        requests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            in.transferTo(body);
        }
        requests.add(new Request(exchange, body.toString(StandardCharsets.UTF_8)));
        File reply = replyFile(exchange.getRequestURI().getPath());
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(reply.toPath());
        exchange.getResponseHeaders().set("Content-Type",
                reply.getName().endsWith(".json") ? "application/json;charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private File replyFile(String path) {
        File dir = replies;
        if (dir == null) {
            return null;
        }
        String name = path.replaceFirst("^/+", "");
        for (File candidate : new File[]{new File(dir, name), new File(dir, name + ".json")}) {
            if (candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }
}
