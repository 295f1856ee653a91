/*
 * Stand-in for the site-builder's API server (/android/*.cm), which can't be had here.
 * Plain JDK, one file: `java stubs/server/apiserver/ApiServer.java [port] [site.properties]`.
 * It listens on 127.0.0.1 (port 80 by default) for the names in stubs/server/hosts, answers the
 * endpoints ClsDnApi calls from the site in site.properties and what devices have sent, serves
 * the site's images and the uploads, and shows what it holds at GET /_state.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ApiServer {
    /** The site's settings, tab bar and pushes; a test may change a value while it runs. */
    public final Properties site = new Properties();
    private final Path imageDir;
    private final Path uploadDir;
    private final int port;
    private HttpServer http;

    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final List<Map<String, Object>> logins = new ArrayList<>();
    private final List<String> hashKeys = new ArrayList<>();
    private final List<Map<String, Object>> errors = new ArrayList<>();
    private final List<Map<String, Object>> uploads = new ArrayList<>();

    public ApiServer(int port, Path siteFile) throws IOException {
        try (Reader r = Files.newBufferedReader(siteFile, StandardCharsets.UTF_8)) {
            site.load(r);
        }
        imageDir = siteFile.toAbsolutePath().getParent().resolve("img");
        uploadDir = Files.createTempDirectory("api-uploads");
        this.port = port;
    }

    /** Listens on the port; after stop() it may start again, with what it holds kept. */
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/site.properties");
        new ApiServer(port, data).start();
        System.out.println("API server replacement on 127.0.0.1:" + port + " with " + data);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.equals("/_state")) {
                    send(ex, 200, "application/json", state().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/android/push_message.cm")) {
                    Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                    send(ex, 200, "application/json", json(pushMessage(q.get("push_idx"))));
                } else {
                    serveFile(ex, path);
                }
                return;
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            Map<String, String> names = new LinkedHashMap<>();
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], p, files, names);
            } else {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            Object reply = answer(path, p, files, names);
            if (reply == null) {
                send(ex, 404, "application/json", json(map("msg", "NOT_FOUND")));
            } else {
                send(ex, 200, "application/json", json(reply));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String path, Map<String, String> p, Map<String, byte[]> files, Map<String, String> names)
            throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // set_error.cm takes every report, whatever it holds.
        if (name.equals("set_error.cm")) {
            Map<String, Object> report = new LinkedHashMap<>(p);
            errors.add(report);
            return map("msg", "SUCCESS", "idx", errors.size());
        }
        if (!site.getProperty("site_code").equals(p.get("site_code"))) {
            return map("msg", "FAIL", "error", "site_code");
        }
        // The calls that send s_code are refused when it is not the code of this hour or the last.
        if (p.containsKey("s_code") && !validSecurityCode(p.get("s_code"))) {
            return map("msg", "FAIL", "error", "s_code");
        }
        switch (name) {
            case "init_app_info.cm":
                return initAppInfo(p);
            case "get_site_domain.cm":
                return map("msg", "SUCCESS", "site_domain", site.getProperty("site_domain"),
                        "domain_list", raw(site.getProperty("domain_list")),
                        "local_move_domain_list", raw(site.getProperty("local_move_domain_list")));
            case "get_new_version.cm":
                return map("msg", "SUCCESS", "new_version_code", site.getProperty("new_version_code"));
            case "get_launch_img.cm":
                return map("msg", "SUCCESS", "launch_img_url", site.getProperty("launch_img_url"),
                        "is_launch_img", site.getProperty("is_launch_img"));
            case "set_gcm_id_new.cm": {
                Map<String, Object> d = device(p.get("device_serial"));
                d.put("gcm_id", p.get("gcm_id"));
                return map("msg", "SUCCESS", "device_code", d.get("device_code"));
            }
            case "get_push_cnt.cm": {
                Map<String, Object> d = deviceWhere("gcm_id", p.get("gcm_id"));
                return map("msg", "SUCCESS", "push_cnt", d == null ? 0 : unread(d));
            }
            case "check_receive_push.cm": {
                Map<String, Object> d = deviceWhere("device_code", p.get("device_code"));
                boolean got = d != null && set(d, "received").contains(p.get("alarm_idx"));
                return map("msg", "SUCCESS", "isReceive", got ? "Y" : "N");
            }
            case "update_receive_push.cm":
                return mark(p.get("device_code"), "received", p.get("alarm_idx"));
            case "set_push_read.cm":
                return mark(p.get("device_code"), "read", p.get("push_idx"));
            case "set_login2.cm": {
                if (deviceWhere("device_code", p.get("device_code")) == null) {
                    return map("msg", "FAIL", "error", "device_code");
                }
                logins.add(map("member_code", p.get("member_code"), "device_code", p.get("device_code")));
                return map("msg", "SUCCESS");
            }
            case "set_hash_key.cm":
                hashKeys.add(p.get("hash_key"));
                return map("msg", "SUCCESS", "hash_code", p.get("hash_key"));
            case "post_img_upload.cm":
            case "set_profile_img_upload.cm":
                return upload(name, p, files, names);
            default:
                return null;
        }
    }

    private Object initAppInfo(Map<String, String> p) {
        if ("Y".equals(site.getProperty("inspection"))) {
            return map("msg", "INSPECTION", "end_date", site.getProperty("inspection_end_date"),
                    "content", site.getProperty("inspection_content"));
        }
        Map<String, Object> d = device(p.get("device_serial"));
        for (String k : new String[]{"language", "device_model", "device_manufacturer", "app_version", "system_version"}) {
            d.put(k, p.get(k));
        }
        String hashKey = hashKeys.isEmpty() ? null : hashKeys.get(hashKeys.size() - 1);
        return map("msg", "SUCCESS",
                "brand_color", site.getProperty("brand_color"),
                "use_brand_color_in_status_bar", site.getProperty("use_brand_color_in_status_bar"),
                "unit_code", site.getProperty("unit_code"),
                "copy_protection", site.getProperty("copy_protection"),
                "isSitelogin", Boolean.parseBoolean(site.getProperty("is_site_login")),
                "language", site.getProperty("language"),
                "device_code", d.get("device_code"),
                "push_cnt", unread(d),
                "native_hash_key", hashKey,
                "tabbar_data", raw(site.getProperty("tabbar_data")));
    }

    private Object upload(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, String> names)
            throws IOException {
        String field = name.startsWith("post") ? "post_images" : "files";
        byte[] data = files.get(field);
        if (data == null || data.length == 0) {
            return map("msg", "FAIL", "error", "no file");
        }
        int idx = uploads.size() + 1;
        String stored = idx + "_" + names.get(field).replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(uploadDir.resolve(stored), data);
        String url = apiBase() + "/uploads/" + stored;
        uploads.add(map("idx", idx, "api", name, "target", p.get("target"), "device_code", p.get("device_code"),
                "is_last", p.get("is_last"), "name", names.get(field), "size", data.length, "url", url));
        return map("msg", "SUCCESS", "url", url, "tmpIdx", idx, "is_last", p.get("is_last"));
    }

    /** The push service's message for a push of the site: what GcmIntentService reads from "message". */
    private Object pushMessage(String idx) {
        String pre = "push." + idx + ".";
        if (site.getProperty(pre + "title") == null) {
            return map("msg", "NOT_FOUND");
        }
        return map("push_idx", idx, "title", site.getProperty(pre + "title"), "body", site.getProperty(pre + "body"),
                "img", site.getProperty(pre + "img"), "url", site.getProperty(pre + "url"));
    }

    private Object mark(String deviceCode, String what, String idx) {
        Map<String, Object> d = deviceWhere("device_code", deviceCode);
        if (d == null || !pushIds().contains(idx)) {
            return map("msg", "FAIL");
        }
        set(d, what).add(idx);
        return map("msg", "SUCCESS", "push_cnt", unread(d));
    }

    private Set<String> pushIds() {
        Set<String> ids = new TreeSet<>();
        for (String k : site.stringPropertyNames()) {
            if (k.startsWith("push.") && k.endsWith(".title")) {
                ids.add(k.substring(5, k.length() - 6));
            }
        }
        return ids;
    }

    private int unread(Map<String, Object> d) {
        Set<String> ids = pushIds();
        ids.removeAll(set(d, "read"));
        return ids.size();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> set(Map<String, Object> d, String key) {
        return (Set<String>) d.get(key);
    }

    private Map<String, Object> device(String serial) {
        return devices.computeIfAbsent(String.valueOf(serial), s -> map("device_serial", s,
                "device_code", String.format("DEV%04d", devices.size() + 1), "gcm_id", null,
                "received", new LinkedHashSet<String>(), "read", new LinkedHashSet<String>()));
    }

    private Map<String, Object> deviceWhere(String key, String value) {
        for (Map<String, Object> d : devices.values()) {
            if (value != null && value.equals(d.get(key))) {
                return d;
            }
        }
        return null;
    }

    /** The code ClsDn.createSecurityCode makes, for this hour or the one before it. */
    public boolean validSecurityCode(String sent) {
        if (sent == null) {
            return false;
        }
        String given = sent.replaceAll("\\s", "");
        long now = System.currentTimeMillis();
        return given.equals(securityCode(new Date(now))) || given.equals(securityCode(new Date(now - 3600_000L)));
    }

    static String securityCode(Date date) {
        String plain = "doz" + new SimpleDateFormat("ddHHyyyy", Locale.KOREA).format(date) + "studio"
                + new SimpleDateFormat("HHyyyyMM", Locale.KOREA).format(date);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String state() {
        Map<String, Object> s = map("devices", new ArrayList<>(devices.values()), "logins", logins,
                "hash_keys", hashKeys, "errors", errors, "uploads", uploads);
        return new String(json(s), StandardCharsets.UTF_8);
    }

    private String apiBase() {
        return "http://" + site.getProperty("api_host");
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        Path file = path.startsWith("/uploads/") ? uploadDir.resolve(path.substring(9))
                : imageDir.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (!path.contains("..") && Files.isRegularFile(file)) {
            String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
            send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return m;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Splits a multipart/form-data body into its text fields and its files. */
    static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files,
                          Map<String, String> names) {
        byte[] delim = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (filename != null) {
                files.put(name, content);
                names.put(name, filename);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String attr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** JSON text from the data file, written as it is. */
    private static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    private static Raw raw(String text) {
        return new Raw(text);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static byte[] json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Raw) {
            sb.append(((Raw) o).text);
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Iterable) {
            sb.append('[');
            String sep = "";
            for (Object e : (Iterable<?>) o) {
                sb.append(sep);
                write(sb, e);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
