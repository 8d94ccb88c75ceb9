/*
 * Stand-in for the cabinet hub and the update server that QuateRix 2.3.7 (001) reaches over HTTPS
 * (hub_url, server_url). Not QuateRix code. One HTTPS server on 127.0.0.1 with a key made at run time
 * (keytool); trust.p12 beside it is the trust store a client JVM gets by -Djavax.net.ssl.trustStore.
 * It answers from what it receives and keeps:
 *   POST /v2/handshake, /v1/cash_info_report: kept, "OK";
 *   POST /v1/register: "OK" for a PIN in `pins` (uuid kept in `registered`), else WRONG_PIN;
 *   POST /v1/unregister: "OK" for a registered uuid, else NOT_REGISTERED;
 *   POST /v3/poll: task_results kept in `results`, queued `tasks` handed to a registered uuid;
 *   GET /v2/updates/<project>/<product>/<version>: a patch when `versions` offers another version,
 *   its file served at /files/<project>/<product> from `files`.
 * Start: java -cp stubs/target/quaterix-stubs-1.jar stubs.HubServer <dir> <port> [pin...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HubServer implements AutoCloseable {
    private static final char[] PASS = "changeit".toCharArray();
    public final Set<String> pins = ConcurrentHashMap.newKeySet();
    /** uuid -> PIN it registered with */
    public final Map<String, String> registered = new ConcurrentHashMap<String, String>();
    /** task id -> result the cash sent back */
    public final Map<String, String> results = new ConcurrentHashMap<String, String>();
    /** tasks to hand out: {task id, task type, data type} */
    public final BlockingQueue<String[]> tasks = new LinkedBlockingQueue<String[]>();
    /** "project/product" -> version on offer, and its file */
    public final Map<String, String> versions = new ConcurrentHashMap<String, String>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** "METHOD path body" of every request, in order */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    public final File trustStore;
    private final HttpsServer server;
    private final String base;

    public HubServer(File dir, int port) throws Exception {
        File keyStore = new File(dir, "hub.p12");
        trustStore = new File(dir, "trust.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "hub", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit",
                "-keypass", "changeit").redirectErrorStream(true).start();
        keytool.waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASS);
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, PASS);
        ts.setCertificateEntry("hub", ks.getCertificate("hub"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            ts.store(out, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        HubServer hub = new HubServer(new File(args[0]), Integer.parseInt(args[1]));
        hub.pins.addAll(Arrays.asList(args).subList(2, args.length));
        System.out.println("hub on " + hub.base + "; client JVM: " + String.join(" ", hub.jvmArgs()));
    }

    /** what a client JVM needs to trust this server */
    public String[] jvmArgs() {
        return new String[] {"-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Djavax.net.ssl.trustStoreType=PKCS12"};
    }

    private void handle(HttpExchange ex) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            String path = ex.getRequestURI().getPath(), text = body.toString("UTF-8");
            String uuid = field(text, "uuid");
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + text);
            byte[] reply;
            if (path.startsWith("/files/")) {
                reply = files.get(path.substring(7));
            } else if (path.startsWith("/v2/updates/")) {
                String[] p = path.substring(12).split("/");
                String offer = versions.get(p[0] + "/" + p[1]);
                String patch = offer == null || offer.equals(p[2]) ? "" : "{\"file\":{\"url\":\"" + base + "files/"
                        + p[0] + "/" + p[1] + "\",\"size\":\"" + files.get(p[0] + "/" + p[1]).length
                        + "\"},\"version\":{\"from\":\"" + p[2] + "\",\"to\":\"" + offer + "\"}}";
                reply = json("{\"result\":\"OK\",\"data\":{\"patches\":[" + patch + "]}}");
            } else if (path.equals("/v1/register")) {
                String pin = field(text, "pin");
                boolean ok = pins.contains(pin);
                if (ok) {
                    registered.put(uuid, pin);
                }
                reply = json(ok ? "{\"result\":\"OK\",\"data\":{\"owner\":\"pin " + pin + "\"}}"
                        : "{\"result\":\"WRONG_PIN\",\"message\":\"no such PIN: " + pin + "\"}");
            } else if (path.equals("/v1/unregister")) {
                reply = json("{\"result\":\"" + (registered.remove(uuid) != null ? "OK" : "NOT_REGISTERED") + "\"}");
            } else if (path.equals("/v3/poll")) {
                Matcher m = Pattern.compile("\"task_id\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"result\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
                while (m.find()) {
                    results.put(m.group(1), m.group(2));
                }
                StringBuilder list = new StringBuilder();
                for (String[] t; registered.containsKey(uuid) && (t = tasks.poll()) != null; ) {
                    list.append(list.length() > 0 ? "," : "").append("{\"task_id\":\"").append(t[0]).append("\",\"type\":\"")
                            .append(t[1]).append("\",\"data\":{\"type\":\"").append(t[2]).append("\"}}");
                }
                reply = json(registered.containsKey(uuid) ? "{\"result\":\"OK\",\"data\":{\"tasks\":[" + list + "]}}"
                        : "{\"result\":\"NOT_REGISTERED\"}");
            } else {
                reply = json("{\"result\":\"OK\"}"); // handshake, cash_info_report
            }
            ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
            if (reply != null) {
                ex.getResponseBody().write(reply);
            }
        } catch (Exception e) {
            System.err.println("HubServer: " + e);
        } finally {
            ex.close();
        }
    }

    private static byte[] json(String s) throws Exception {
        return s.getBytes("UTF-8");
    }

    /** the string value of a JSON field, first found */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
