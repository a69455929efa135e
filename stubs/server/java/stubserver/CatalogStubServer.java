// Stand-in for the catalog services that can't be reached here (catalog API, ScanShop, barcode,
// tracking, message center, images). Answers come from the data files in stubs/data.
// Started on port 80 it also serves over TLS on 443 with stubs/tls/server.p12 (PKCS12, password
// "stubpass", a self-signed certificate for api.catalog-tracker.example); stubs/tls/trust.p12
// (same password) holds that certificate for the clients' trust store.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, on 127.0.0.1:port (and, when port is 80, over TLS on 127.0.0.1:443):
 * <ul>
 * <li>GET /v1/rest/guide/{G} - guide.json (G must be the guide's key)</li>
 * <li>GET /v1/rest/guide/{G}/catalog/{id}/build/{b} - catalogs/*.json by id and "buildNum.buildRev";
 *     with ?q= it searches that catalog (by key or id) instead</li>
 * <li>GET /v1/rest/guide/{G}/catalog/{id}/build/{b}/product/query?page_num=s-e|n - products on those pages</li>
 * <li>GET /v1/rest/guide/{any}/catalog/{id} and .../catalog/{id}/product/query?product_id=p (ScanShop)</li>
 * <li>GET /v1/rest/guide/{any}/barcode/{code} - barcodes.json</li>
 * <li>POST /v1/rest/track - records events, answers {}</li>
 * <li>GET /messagecenter/{name} - messages.json</li>
 * <li>GET /images/{file}, /videos/{file} - files from the data dir</li>
 * </ul>
 * Everything else is a 404 with a JSON body {"error": ...}.
 */
public final class CatalogStubServer {

    private static final String JSON = "application/json";
    private static final String GUIDE_PREFIX = "/v1/rest/guide/";
    /**
     * Opens both the PKCS12 key store and the key inside it in tlsContext.
     */
    private static final char[] TLS_PASSWORD = "stubpass".toCharArray();

    private final HttpServer server;
    /**
     * Null unless the server was constructed for port 80.
     */
    private final HttpsServer tlsServer;
    /**
     * One pool of 8 daemon threads runs the handlers of both the HTTP and the TLS server, so
     * requests on both ports share these threads and none of them keeps the JVM alive.
     */
    private final ExecutorService pool;
    private final File dataDir;
    private final Map<String, Object> guide;
    /**
     * Kept in file-name order, and lookups return the first match, so when two files share an id
     * the one whose name sorts first answers.
     */
    private final List<Map<String, Object>> catalogs = new ArrayList<>();
    private final Map<String, Object> products;
    private final Map<String, Object> barcodes;
    private final Map<String, Object> messages;
    /**
     * Handler threads append to these lists while callers read copies, hence the copy-on-write
     * lists. trackBodies and trackOverTls get exactly one entry per POST, even one that fails to
     * parse, so their indexes line up; trackedEvents gets zero or more names per POST.
     */
    private final List<String> trackedEvents = new CopyOnWriteArrayList<>();
    private final List<String> trackBodies = new CopyOnWriteArrayList<>();
    private final List<Boolean> trackOverTls = new CopyOnWriteArrayList<>();
    /**
     * Volatile because main sets it after the handler threads may already be running.
     */
    private volatile boolean logRequests;

    private CatalogStubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        // Every data file is read and parsed before any socket is bound, so a missing or malformed
        // file fails start without taking a port.
        guide = readObject("guide.json");
        products = readObject("products.json");
        barcodes = readObject("barcodes.json");
        messages = readObject("messages.json");
        File[] files = new File(dataDir, "catalogs").listFiles((d, n) -> n.endsWith(".json"));
        // listFiles gives null when the catalogs directory does not exist.
        if (files == null) throw new IOException("no catalogs directory in " + dataDir);
        Arrays.sort(files);
        for (File f : files) catalogs.add(asMap(Json.parse(read(f))));

        // Bound to loopback only; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "catalog-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        tlsServer = port == 80 ? HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0) : null;
        if (tlsServer != null) {
            // The key store sits beside the data dir, for example stubs/data gives
            // stubs/tls/server.p12. The path is made absolute first because a bare relative name
            // like "data" has no parent.
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext(new File(dataDir.getAbsoluteFile().getParentFile(), "tls/server.p12"))));
            tlsServer.setExecutor(pool);
            tlsServer.createContext("/", this::handle);
        }
    }

    private static SSLContext tlsContext(File keyStore) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore.toPath())) {
                ks.load(in, TLS_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, TLS_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null trust managers and random source make the context use the platform defaults for
            // both.
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            // Wrapped as IOException so that construction and start report only one checked
            // exception type.
            throw new IOException("can't load " + keyStore, e);
        }
    }

    /** Loads the data files from dataDir and starts serving on 127.0.0.1:port (0 picks a free port). */
    public static CatalogStubServer start(int port, File dataDir) throws IOException {
        CatalogStubServer s = new CatalogStubServer(port, dataDir);
        s.server.start();
        // The TLS server starts after the HTTP one, and stop shuts them down in the same order.
        if (s.tlsServer != null) s.tlsServer.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        if (tlsServer != null) tlsServer.stop(0);
        // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the pool
        // threads still running them.
        pool.shutdownNow();
    }

    /** The port actually bound (useful when started with port 0). */
    public int port() {
        // Always the HTTP port; the TLS port, when there is one, is fixed at 443.
        return server.getAddress().getPort();
    }

    /** The "event" names of every event received by POST /v1/rest/track, in arrival order. */
    public List<String> trackedEvents() {
        // Returns a snapshot, so events that arrive later do not show up in a list already handed
        // out.
        return new ArrayList<>(trackedEvents);
    }

    /** The raw bodies of every POST /v1/rest/track, in arrival order. */
    public List<String> trackBodies() {
        return new ArrayList<>(trackBodies);
    }

    /** For every POST /v1/rest/track, in arrival order, whether it came over TLS. */
    public List<Boolean> trackOverTls() {
        return new ArrayList<>(trackOverTls);
    }

    public static void main(String[] args) throws Exception {
        // Arguments are an optional port (80 when absent) and an optional data dir (stubs/data
        // when absent).
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        CatalogStubServer s = start(port, dir);
        s.logRequests = true;
        System.out.println("Catalog stub server listening on 127.0.0.1:" + s.port() + " serving " + dir.getAbsolutePath());
        // Joining its own thread blocks main forever, so the process runs until it is killed.
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (logRequests) System.out.println(method + " " + ex.getRequestURI());
            // The track route is tested first because it is the only POST; every other method is a
            // 404 on the next branch.
            if ("POST".equals(method) && "/v1/rest/track".equals(path)) {
                track(ex);
            } else if (!"GET".equals(method)) {
                notFound(ex, "no " + method + " " + path);
            } else if (path.startsWith("/images/") || path.startsWith("/videos/")) {
                file(ex, path);
            } else if (path.startsWith("/messagecenter/")) {
                // The path after /messagecenter/ is the key into messages.json. An unknown name
                // still gets 200 with an empty list, e.g. /messagecenter/none gives
                // {"messages":[]}.
                Object list = messages.get(path.substring("/messagecenter/".length()));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("messages", list != null ? list : new ArrayList<>());
                json(ex, 200, out);
            } else if (path.startsWith(GUIDE_PREFIX)) {
                // A split limit of -1 keeps trailing empty segments, so a path ending in "/" such
                // as /v1/rest/guide/G/ gives ["G", ""] and reaches no route instead of returning
                // the guide.
                guideApi(ex, path.substring(GUIDE_PREFIX.length()).split("/", -1), query);
            } else {
                notFound(ex, "no route for " + path);
            }
        } catch (Exception e) {
            try {
                // Errors from malformed data, such as a failed cast or a page without num, come
                // back as a 500 whose body is the exception text.
                json(ex, 500, error(e.toString()));
            } catch (IOException alreadySent) {
                // headers were already out; nothing more to say
            }
        } finally {
            // Runs for every request, so each exchange is released even after an error.
            ex.close();
        }
    }

    private void guideApi(HttpExchange ex, String[] seg, Map<String, String> query) throws IOException {
        // The guide key is checked only for the guide itself and for the build routes; the barcode
        // and ScanShop routes accept any first segment.
        boolean knownGuide = seg[0].equals(guide.get("key"));
        int n = seg.length;
        if (n == 1) {
            if (knownGuide) json(ex, 200, guide);
            else notFound(ex, "unknown guide " + seg[0]);
            return;
        }
        // Looks up the exact code string from the path and wraps the match as {"product": ...}.
        if (n == 3 && seg[1].equals("barcode")) {
            Object p = barcodes.get(seg[2]);
            if (p == null) {
                notFound(ex, "unknown barcode " + seg[2]);
                return;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("product", p);
            json(ex, 200, out);
            return;
        }
        if (n < 3 || !seg[1].equals("catalog")) {
            notFound(ex, "no route");
            return;
        }
        String id = seg[2];
        // Without a build, the catalog is found by id only, never by key.
        if (n == 3) { // ScanShop: catalog without build
            Map<String, Object> c = catalog(id, false);
            if (c != null) json(ex, 200, c);
            else notFound(ex, "unknown catalog " + id);
        } else if (n == 5 && seg[3].equals("product") && seg[4].equals("query")) { // ScanShop product
            Map<String, Object> c = catalog(id, false);
            String pid = query.get("product_id");
            // The product must both sit on some page of that catalog (the full long range covers
            // every page number) and exist in products.json; otherwise the answer is 404.
            if (c == null || pid == null || !productsOnPages(c, Integer.MIN_VALUE, Integer.MAX_VALUE).contains(pid)
                    || products.get(pid) == null) {
                notFound(ex, "no product " + pid + " in catalog " + id);
            } else {
                json(ex, 200, products.get(pid));
            }
        } else if (knownGuide && seg[3].equals("build") && (n == 5 || (n == 7 && seg[5].equals("product") && seg[6].equals("query")))) {
            String q = query.get("q");
            // Lookup by key is allowed only for a search, that is the 5-segment form with a q
            // parameter.
            Map<String, Object> c = catalog(id, n == 5 && q != null);
            // The build segment must equal build(c) exactly, e.g. buildNum 3 and buildRev 1 accept
            // only "3.1".
            if (c == null || !build(c).equals(seg[4])) {
                notFound(ex, "no catalog " + id + " build " + seg[4]);
            } else if (n == 7) {
                productQuery(ex, c, query.get("page_num"));
            } else if (q != null) {
                json(ex, 200, search(c, q));
            } else {
                json(ex, 200, c);
            }
        } else {
            notFound(ex, "no route");
        }
    }

    // ---------------------------------------------------------------- catalog work

    /** The catalog whose id (or, if byKeyToo, key) is idOrKey; null if none. */
    private Map<String, Object> catalog(String idOrKey, boolean byKeyToo) {
        for (Map<String, Object> c : catalogs) {
            // The id is compared through its string form; the key is compared only when byKeyToo
            // is set.
            if (String.valueOf(c.get("id")).equals(idOrKey)) return c;
            if (byKeyToo && idOrKey.equals(c.get("key"))) return c;
        }
        return null;
    }

    private static String build(Map<String, Object> c) {
        // A catalog without these fields gives "null.null", which no build request can match
        // unless it sends that text.
        return c.get("buildNum") + "." + c.get("buildRev");
    }

    private static List<Map<String, Object>> pages(Map<String, Object> c) {
        List<Map<String, Object>> pages = new ArrayList<>();
        for (Object p : asList(c.get("pages"))) pages.add(asMap(p));
        // Pages are sorted by num ascending. A page without num throws a NullPointerException
        // here, which handle turns into a 500.
        pages.sort(Comparator.comparingLong(p -> ((Number) p.get("num")).longValue()));
        return pages;
    }

    private static List<Map<String, Object>> elements(Map<String, Object> page) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : asList(page.get("elements"))) out.add(asMap(e));
        return out;
    }

    private static Map<String, Object> data(Map<String, Object> element) {
        Object d = element.get("data");
        // A missing or non-object data field reads as empty, so such elements contribute nothing
        // to product ids or search text.
        return d instanceof Map ? asMap(d) : Collections.emptyMap();
    }

    /** Ids of the products placed on pages first..last, each once, in page order. */
    private static Set<String> productsOnPages(Map<String, Object> c, long first, long last) {
        // Insertion order with no repeats: product "a" placed on pages 1 and 2 is listed once, at
        // its first placement.
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> page : pages(c)) {
            long num = ((Number) page.get("num")).longValue();
            // Both bounds are inclusive.
            if (num < first || num > last) continue;
            for (Map<String, Object> e : elements(page)) {
                Object pid = data(e).get("id");
                // Only elements typed "product" with a data id count; the id is kept in its string
                // form.
                if ("product".equals(e.get("type")) && pid != null) ids.add(String.valueOf(pid));
            }
        }
        return ids;
    }

    private void productQuery(HttpExchange ex, Map<String, Object> c, String pageNum) throws IOException {
        long first, last;
        try {
            // Split limit 2: "3-5" gives pages 3 to 5 and "4" gives 4 to 4. "3-5-7" fails on
            // "5-7", "-2" fails on "", and a missing page_num fails with a NullPointerException;
            // each of these is caught below and answered with a 400.
            String[] range = pageNum.split("-", 2);
            first = Long.parseLong(range[0].trim());
            last = range.length > 1 ? Long.parseLong(range[1].trim()) : first;
        } catch (RuntimeException e) {
            json(ex, 400, error("page_num must be n or s-e, got " + pageNum));
            return;
        }
        List<Object> out = new ArrayList<>();
        // A reversed range such as "5-3" matches no page and yields an empty array, not an error.
        // Ids missing from products.json are left out silently.
        for (String pid : productsOnPages(c, first, last)) {
            Object p = products.get(pid);
            if (p != null) out.add(p);
        }
        json(ex, 200, out);
    }

    private static Map<String, Object> search(Map<String, Object> c, String q) {
        // Case-insensitive substring search: " Tee " becomes "tee" and matches a page whose title
        // or element text contains "Sparkle TEE".
        String needle = q.trim().toLowerCase(Locale.ROOT);
        List<Object> hits = new ArrayList<>();
        for (Map<String, Object> page : pages(c)) {
            // Each page's searchable text is its title plus the name, text and desc of every
            // element, joined by newlines.
            StringBuilder text = new StringBuilder(String.valueOf(page.get("title")));
            for (Map<String, Object> e : elements(page)) {
                Map<String, Object> d = data(e);
                for (String k : new String[] {"name", "text", "desc"}) {
                    if (d.get(k) != null) text.append('\n').append(d.get(k));
                }
            }
            if (!needle.isEmpty() && text.toString().toLowerCase(Locale.ROOT).contains(needle)) {
                Map<String, Object> src = new LinkedHashMap<>();
                src.put("thumb", page.get("thumb_url"));
                src.put("title", page.get("title"));
                src.put("page_id", page.get("id"));
                Map<String, Object> hit = new LinkedHashMap<>();
                // Hits are shaped {"hits":{"hits":[{"_source":{thumb, title, page_id}}]}}, one per
                // matching page, in page-number order.
                hit.put("_source", src);
                hits.add(hit);
            }
        }
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("hits", hits);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("hits", inner);
        return out;
    }

    // ---------------------------------------------------------------- tracking, files

    private void track(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The raw body and the TLS flag are recorded before parsing, so even a body that is later
        // refused with 400 appears in trackBodies.
        trackBodies.add(body);
        trackOverTls.add(ex instanceof HttpsExchange);
        List<String> names = new ArrayList<>();
        try {
            // A missing events field reads as an empty list and gives 200 with no names. Any event
            // that is not an object makes the whole body a 400.
            for (Object e : asList(asMap(Json.parse(body)).get("events"))) {
                Object name = asMap(e).get("event");
                if (name != null) names.add(String.valueOf(name));
            }
        } catch (RuntimeException e) {
            json(ex, 400, error("bad tracking body: " + e.getMessage()));
            return;
        }
        // Names are added only after the whole body has parsed, so a partly bad body adds none of
        // its events.
        trackedEvents.addAll(names);
        json(ex, 200, new LinkedHashMap<>());
    }

    private void file(HttpExchange ex, String path) throws IOException {
        // For /images/a.png the second slash is at index 7, giving dir "images" and name "a.png".
        int slash = path.indexOf('/', 1);
        String dir = path.substring(1, slash);
        String name = path.substring(slash + 1);
        File f = new File(new File(dataDir, dir), name);
        // The name must not begin with a dot and cannot contain a slash, so "../x", ".hidden" and
        // "sub/x" all get 404, as does a name with no file behind it.
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !f.isFile()) {
            notFound(ex, "no file " + path);
            return;
        }
        // The content type comes only from the extension; anything unrecognised is sent as
        // octet-stream.
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    // ---------------------------------------------------------------- plumbing

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }

    private static void notFound(HttpExchange ex, String message) throws IOException {
        json(ex, 404, error(message));
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For the JDK server, -1 means no body and 0 would mean chunked, so an empty body is
        // declared as -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the response body stream completes the response.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        // A later duplicate key overwrites an earlier one, and a part without "=" maps to "".
        // URLDecoder also turns '+' into a space, so "q=sparkle+tee&x" gives q="sparkle tee" and
        // x="".
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private Map<String, Object> readObject(String name) throws IOException {
        // The top level of each data file must be a JSON object, or asMap throws.
        return asMap(Json.parse(read(new File(dataDir, name))));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // Null fails this check too, so a missing object field throws rather than reading as
        // empty.
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        // Unlike asMap, a missing array reads as empty, while any other non-array value throws.
        if (o == null) return Collections.emptyList();
        if (!(o instanceof List)) throw new IllegalArgumentException("expected a JSON array");
        return (List<Object>) o;
    }
}
