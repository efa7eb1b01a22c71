package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for every HTTPS server the app calls (the driver API, the booking web apps, the CRM,
 * the voice clips, Google's geocode/directions/distance answers and the payment gateway), none of
 * which can be reached here. stubs/hosts maps their names to 127.0.0.1 and stubs/stand-in.p12
 * holds the one certificate that covers them; this class answers them all on port 443.
 * <p>
 * Tests call {@link #start()} (as often as they like) and {@link #reset()} to put the state back
 * to stubs/seed.json, then read what the app posted through {@link #state()}, {@link #driver()},
 * {@link #trip(String)}, {@link #list(String)} and {@link #requests()}.
 * <p>
 * The state lives in the JVM's system properties as plain JDK collections, so that every
 * Robolectric sandbox (each has its own copy of this class) shares the one server and its state.
 * Lock the state map ({@code synchronized (Server.state())}) to read it while the app may post.
 */
public final class Server {

    private static final String STATE = "standin.state";
    private static final String PASSWORD = "changeit";

    /** What one request brought: where it went and its query and form parameters in one map. */
    static final class Call {
        final String host;
        final String path;
        final String method;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Call(String host, String path, String method) {
            this.host = host;
            this.path = path;
            this.method = method;
        }

        /** The parameter, or "" when absent. */
        String get(String name) {
            String v = p.get(name);
            return v == null ? "" : v;
        }

        /** The parameter read as a number; decimal commas are accepted, a blank or bad value is 0. */
        double num(String name) {
            String v = get(name).trim().replace(',', '.');
            try {
                return v.isEmpty() ? 0 : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    interface Handler {
        /**
         * Returns a Map/List (sent as JSON), a String (text, or HTML when it starts with "<"),
         * byte[] (audio), or null for 404.
         */
        Object handle(Call call, Map<String, Object> state);
    }

    private Server() {
    }

    /** Starts the server on port 443 once per JVM, with the seed loaded; later calls do nothing. */
    public static void start() {
        Properties props = System.getProperties();
        synchronized (props) {
            if (props.get(STATE) != null) {
                return;
            }
            Map<String, Object> state = new HashMap<>();
            state.putAll(Seed.load(stubs()));
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(new File(stubs(), "stand-in.p12"))) {
                    keyStore.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, PASSWORD.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);

                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                final Map<String, Handler> table = new HashMap<>();
                Api.routes(table);
                Maps.routes(table);
                server.createContext("/", exchange -> serve(exchange, table));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server could not start on port 443", e);
            }
            props.put(STATE, state);
        }
    }

    /** Puts the state back to the seed (dates again relative to now). */
    public static void reset() {
        Map<String, Object> state = state();
        synchronized (state) {
            state.clear();
            state.putAll(Seed.load(stubs()));
        }
    }

    /** The live state: lists "drivers", "trips", "messages", "registrations", ... (see stubs/seed.json). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> state() {
        Map<String, Object> state = (Map<String, Object>) System.getProperties().get(STATE);
        if (state == null) {
            throw new IllegalStateException("Server.start() has not been called");
        }
        return state;
    }

    /** One of the state's lists, e.g. "trips", "registrations", "devices", "sos_alerts". */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) state().get(name);
    }

    /** The seed's driver (the first one), whose mobile and password log in. */
    public static Map<String, Object> driver() {
        return list("drivers").get(0);
    }

    public static Map<String, Object> driver(String mobile) {
        return find(list("drivers"), "mobile", mobile);
    }

    public static Map<String, Object> trip(String tripId) {
        return find(list("trips"), "trip_id", tripId);
    }

    /** Every request served so far: host, path, method and params (file parts as "name (n bytes)"). */
    public static List<Map<String, Object>> requests() {
        return list("requests");
    }

    static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> m : list) {
            if (value != null && value.equals(String.valueOf(m.get(key)))) {
                return m;
            }
        }
        return null;
    }

    /** The stubs folder: beside the trust store the tests' JVM is given, else ./stubs. */
    private static File stubs() {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null && new File(trustStore).getName().equals("stand-in.p12")) {
            return new File(trustStore).getAbsoluteFile().getParentFile();
        }
        return new File("stubs");
    }

    private static void serve(HttpExchange exchange, Map<String, Handler> table) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            Call call = new Call(host, exchange.getRequestURI().getPath(), exchange.getRequestMethod());
            parseForm(exchange.getRequestURI().getRawQuery(), call);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, call);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), call);
            }

            Handler handler = table.get(key(call));
            if (handler == null) {
                for (Map.Entry<String, Handler> e : table.entrySet()) {
                    if (e.getKey().endsWith("/") && (host + call.path).startsWith(e.getKey())) {
                        handler = e.getValue();
                    }
                }
            }
            Map<String, Object> state = state();
            Object reply;
            byte[] json = null;
            synchronized (state) {
                log(call, state);
                reply = handler == null ? null : handler.handle(call, state);
                if (reply instanceof Map || reply instanceof List) {
                    json = Json.write(reply).getBytes(StandardCharsets.UTF_8);
                }
            }
            if (reply == null) {
                if (handler == null) {
                    System.err.println("stand-in server: nothing answers " + key(call));
                }
                send(exchange, 404, "text/plain; charset=UTF-8", ("Not found: " + call.path).getBytes(StandardCharsets.UTF_8));
            } else if (json != null) {
                send(exchange, 200, "application/json; charset=UTF-8", json);
            } else if (reply instanceof byte[]) {
                send(exchange, 200, "audio/aac", (byte[]) reply);
            } else {
                String text = reply.toString();
                send(exchange, 200, (text.startsWith("<") ? "text/html" : "text/plain") + "; charset=UTF-8",
                        text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** host + path, plus the "r" route or the "method" of an index.php. */
    private static String key(Call call) {
        String key = call.host + call.path;
        if (call.path.endsWith("index.php")) {
            if (call.p.containsKey("r")) {
                key += "?r=" + call.get("r");
            } else if (call.p.containsKey("method")) {
                key += "?method=" + call.get("method");
            }
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    private static void log(Call call, Map<String, Object> state) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("host", call.host);
        entry.put("path", call.path);
        entry.put("method", call.method);
        Map<String, Object> params = new LinkedHashMap<>(call.p);
        for (Map.Entry<String, byte[]> f : call.files.entrySet()) {
            params.put(f.getKey(), call.p.get(f.getKey()) + " (" + f.getValue().length + " bytes)");
        }
        entry.put("params", params);
        ((List<Object>) state.get("requests")).add(entry);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Call call) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!name.isEmpty()) {
                call.p.put(name, value);
            }
        }
    }

    /** multipart/form-data: text parts become parameters; a file part's parameter is its file name. */
    private static void parseMultipart(byte[] body, String type, Call call) {
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                call.p.put(name, fileName);
                call.files.put(name, bytes);
            } else {
                call.p.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
}
