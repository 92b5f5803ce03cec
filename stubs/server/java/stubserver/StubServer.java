// Stand-in, for this machine, for the INGV FDSN event service (webservices.rm.ingv.it), the
// version service and the banner server (www.quakeapp.example). Answers come from the files in
// stubs/server/data (system property stubserver.data); port 80 on 127.0.0.1 (stubserver.port).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    public static final Path DATA = Path.of(System.getProperty("stubserver.data", "stubs/server/data"));
    /** Package name to latest version, loaded from versions.properties; tests may change it. */
    public static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();
    /** Raw body of each POST /Ads.asmx/Feedback, in arrival order. */
    public static final List<String> FEEDBACK = new CopyOnWriteArrayList<>();
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'000'").withZone(ZoneOffset.UTC);
    private static final String ID = "smi:webservices.ingv.it/fdsnws/event/1/query";
    private static HttpServer server;

    static {
        try (Reader r = Files.newBufferedReader(DATA.resolve("versions.properties"))) {
            Properties p = new Properties();
            p.load(r);
            p.forEach((k, v) -> VERSIONS.put((String) k, (String) v));
        } catch (IOException e) {
            System.err.println("StubServer: no versions: " + e);
        }
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("stubserver.port", 80);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("StubServer on port " + server.getAddress().getPort() + ", data " + DATA.toAbsolutePath());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            if (!post && path.equals("/fdsnws/event/1/query")) {
                query(ex, params(ex.getRequestURI().getRawQuery()));
            } else if (post && path.equals("/GooglePlayVers.asmx/GetVersion")) {
                String pkg = params(body(ex)).getOrDefault("pkgName", "");
                String vers = VERSIONS.get(pkg);
                if (vers == null) {
                    send(ex, 404, "text/plain", "unknown package");
                } else {
                    send(ex, 200, "application/json", "{\"pkgname\":\"" + json(pkg) + "\",\"vers\":\"" + json(vers) + "\"}");
                }
            } else if (post && path.equals("/Ads.asmx/GetBanner")) {
                String lang = params(body(ex)).getOrDefault("lang", "");
                Path f = DATA.resolve("banner_" + lang + ".json");
                if (!lang.matches("[a-z]{2,3}") || !Files.exists(f)) {
                    f = DATA.resolve("banner_en.json");
                }
                send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(f));
            } else if (post && path.equals("/Ads.asmx/Feedback")) {
                FEEDBACK.add(body(ex));
                send(ex, 200, "text/plain", "ok");
            } else if (!post && path.equals("/ads/banner.png")) {
                send(ex, 200, "image/png", Files.readAllBytes(DATA.resolve("banner.png")));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e);
        } finally {
            ex.close();
        }
    }

    /**
     * Filters only on starttime, endtime, limit, the latitude and longitude bounds and minmag.
     * Other FDSN parameters, such as maxmag, depth, radius or orderby, are ignored rather than
     * applied or refused.
     */
    private static void query(HttpExchange ex, Map<String, String> q) throws IOException {
        Instant now = Instant.now();
        Instant from = time(q.get("starttime"), Instant.MIN);
        Instant to = time(q.get("endtime"), Instant.MAX);
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("events.csv"))) {
            String[] c = line.split(",", 7);
            if (c.length == 7 && !line.startsWith("#") && !c[0].equals("id")) {
                rows.add(c);
            }
        }
        rows.sort(Comparator.comparingLong(c -> Long.parseLong(c[1].trim())));
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String[] c : rows) {
            // Origin times are not stored: each is now minus column 1 in minutes, so the same file
            // always gives recent events, unlike the fixed origin times of the real service.
            Instant t = now.minus(Long.parseLong(c[1].trim()), ChronoUnit.MINUTES);
            double lat = Double.parseDouble(c[2]);
            double lon = Double.parseDouble(c[3]);
            if (n >= limit || t.isBefore(from) || t.isAfter(to)
                    || lat < num(q, "minlat", -90) || lat > num(q, "maxlat", 90)
                    || lon < num(q, "minlon", -180) || lon > num(q, "maxlon", 180)
                    || Double.parseDouble(c[5]) < num(q, "minmag", -10)) {
                continue;
            }
            n++;
            // Each event carries only a description, origin time, position, depth and magnitude
            // value, fewer elements than the service's own QuakeML events.
            sb.append("<event publicID=\"" + ID + "?eventId=" + xml(c[0].trim()) + "\">\n<description><text>")
                    .append(xml(c[6].trim())).append("</text></description>\n<origin><time><value>").append(TIME.format(t))
                    .append("</value></time><latitude><value>" + lat + "</value></latitude><longitude><value>" + lon)
                    .append("</value></longitude><depth><value>" + xml(c[4].trim()) + "</value></depth></origin>\n")
                    .append("<magnitude><mag><value>" + xml(c[5].trim()) + "</value></mag></magnitude>\n</event>\n");
        }
        if (n == 0) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<q:quakeml xmlns=\"http://quakeml.org/xmlns/bed/1.2\" xmlns:q=\"http://quakeml.org/xmlns/quakeml/1.2\">\n"
                + "<eventParameters publicID=\"" + ID + "\">\n"
                + sb + "</eventParameters>\n</q:quakeml>\n");
    }

    private static Instant time(String s, Instant dflt) {
        if (s == null || s.isEmpty()) {
            return dflt;
        }
        return LocalDateTime.parse(s.contains("T") ? s : s + "T00:00:00").toInstant(ZoneOffset.UTC);
    }

    private static double num(Map<String, String> q, String key, double dflt) {
        String v = q.getOrDefault(key, q.get(key.replace("lat", "latitude").replace("lon", "longitude")));
        return v == null || v.isEmpty() ? dflt : Double.parseDouble(v);
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
