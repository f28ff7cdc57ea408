/*
 * A stand-in for the app's PHP backend (the real one can't be had here), run in-process by the
 * tests and by the start command through BackendStub.start(). It listens on 127.0.0.1 port 80
 * (http) and 443 (https, certificate in stub.p12) and answers for every host name the app uses
 * (the JVM's -Djdk.net.hosts.file=stubs/backend/hosts points them here). Its data lives in
 * memory, loaded from seed.json and images/ beside this package; tests read and change it through
 * the public static fields and methods below (reset() reloads the seed).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.security.Provider;
import java.security.Security;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    public static class Category {
        public String category_id, category_name, category_image_url;
    }

    /** A stored wallpaper; file names its image in {@link #images}; user_id "0" = the admin. */
    public static class Wallpaper {
        public String wallpaper_id, title, description, file, category_id, user_id, uploaded_by, legal_info, size, dimensions;
        public int downloads;
    }

    public static class User {
        public String user_id, name, email, gender, dob, location, user_status;
    }

    private static class Seed {
        List<Category> categories;
        List<User> users;
        List<Wallpaper> wallpapers;
        Map<String, List<String>> favorites;
    }

    // The store. Requests change it under the class lock: tests change it between requests or
    // inside synchronized (BackendStub.class).
    public static final List<Category> categories = new ArrayList<>();
    public static final List<Wallpaper> wallpapers = new ArrayList<>();
    public static final List<User> users = new ArrayList<>();
    /** user_id -> ids of that user's favourite wallpapers. */
    public static final Map<String, Set<String>> favorites = new HashMap<>();
    /** user_id -> the GCM_ID last sent for that user. */
    public static final Map<String, String> gcmIds = new HashMap<>();
    /** AppErrorLog.php reports: class_name, action, error. */
    public static final List<Map<String, String>> errorLog = new ArrayList<>();
    /** Image file name -> bytes, served on /images/<name>. */
    public static final Map<String, byte[]> images = new HashMap<>();
    /** Every /webServices/ request received: its form fields plus "endpoint" (e.g. "AppUserLogin") and "scheme" (http or https). */
    public static final List<Map<String, String>> received = new ArrayList<>();

    public static final String IMAGE_URL = "http://backend.example/images/";
    private static final File DIR = findDir();
    private static final Gson GSON = new Gson();
    private static final Pattern SLIR = Pattern.compile("/slir/w(\\d+)/.*");
    private static boolean started;

    /** Serves until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /**
     * Loads the seed and starts serving on ports 80 and 443 of the address that the hosts file
     * gives backend.example (127.0.0.1); later calls do nothing.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            reset();
            char[] pass = "stubpass".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(DIR, "stub.p12"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Robolectric puts Conscrypt first among the providers, and the JDK's TLS then fails to
            // set itself up: let it do that once without.
            Provider conscrypt = Security.getProvider("Conscrypt");
            Security.removeProvider("Conscrypt");
            ssl.createSSLEngine();
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
            InetAddress address = InetAddress.getByName("backend.example");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", BackendStub::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-stub");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // Started from a daemon thread, the servers' dispatcher threads are daemons too, so
            // they never keep the JVM alive.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("backend stub could not start (ports 80/443 taken?)", e);
        }
    }

    /** Empties the store and loads seed.json and images/ again. */
    public static synchronized void reset() {
        categories.clear();
        wallpapers.clear();
        users.clear();
        favorites.clear();
        gcmIds.clear();
        errorLog.clear();
        images.clear();
        received.clear();
        try {
            File[] files = new File(DIR, "images").listFiles();
            for (File f : files == null ? new File[0] : files) {
                images.put(f.getName(), Files.readAllBytes(f.toPath()));
            }
            Seed seed = GSON.fromJson(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()),
                    StandardCharsets.UTF_8), Seed.class);
            categories.addAll(seed.categories);
            users.addAll(seed.users);
            for (Wallpaper w : seed.wallpapers) {
                measure(w, images.get(w.file));
                wallpapers.add(w);
            }
            for (Map.Entry<String, List<String>> e : seed.favorites.entrySet()) {
                favorites.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds an approved wallpaper (image red.png) by userId ("0" = admin) and returns it. */
    public static synchronized Wallpaper addWallpaper(String title, String description, String categoryId, String userId) {
        Wallpaper w = new Wallpaper();
        w.wallpaper_id = nextWallpaperId();
        w.title = title;
        w.description = description;
        w.category_id = categoryId;
        w.user_id = userId;
        User u = user(userId);
        w.uploaded_by = u == null ? "admin" : u.name;
        w.legal_info = u == null ? "admin" : "users";
        w.file = "red.png";
        measure(w, images.get(w.file));
        wallpapers.add(w);
        return w;
    }

    /** The fields of the last request to the endpoint (e.g. "AppUserLogin"), or null. */
    public static synchronized Map<String, String> lastRequest(String endpoint) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (endpoint.equals(received.get(i).get("endpoint"))) {
                return received.get(i);
            }
        }
        return null;
    }

    private static File findDir() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        File dir = hosts == null ? null : new File(hosts).getAbsoluteFile().getParentFile();
        return dir != null && new File(dir, "seed.json").isFile() ? dir : new File("stubs/backend");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher slir = SLIR.matcher(path);
            if (path.startsWith("/webServices/") && path.endsWith(".php")) {
                Map<String, String> fields = form(ex);
                fields.put("scheme", ex instanceof HttpsExchange ? "https" : "http");
                String reply = answer(path.substring(13, path.length() - 4), fields);
                if (reply == null) {
                    send(ex, 404, "application/json", fail("unknown endpoint"));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", reply);
                }
            } else if (path.startsWith("/images/") && image(path) != null) {
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, 200, type == null ? "application/octet-stream" : type, image(path));
            } else if (slir.matches() && image(path) != null) {
                send(ex, 200, "image/png", scale(image(path), Integer.parseInt(slir.group(1))));
            } else if (path.equals("/legal-info/admin-legal-info.php")) {
                send(ex, 200, "text/html; charset=utf-8", page("The wallpapers marked admin are published by the"
                        + " app's team, who hold the rights to them or the permission to share them."));
            } else if (path.equals("/legal-info/users-legal-info.php")) {
                send(ex, 200, "text/html; charset=utf-8", page("The wallpapers marked users are uploaded by the"
                        + " app's users, who state that they hold the rights to them. Use Report on a"
                        + " wallpaper to tell us about a problem."));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static String page(String text) {
        return "<html><head><title>Legal information</title></head><body><h1>Legal information</h1><p>"
                + text + "</p></body></html>";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        String query = ex.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query + "&") + new String(buf.toByteArray(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** The image named by the last segment of the path, or null. */
    private static synchronized byte[] image(String path) {
        return images.get(path.substring(path.lastIndexOf('/') + 1));
    }

    private static byte[] scale(byte[] bytes, int width) throws IOException {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(bytes));
        int w = width > 0 ? Math.min(width, 4096) : in.getWidth();
        int h = Math.max(1, (int) Math.round((double) in.getHeight() * w / in.getWidth()));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(in, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(out, "png", buf);
        return buf.toByteArray();
    }

    /** The JSON reply to /webServices/<endpoint>.php, or null for an unknown endpoint. */
    static synchronized String answer(String endpoint, Map<String, String> p) {
        Map<String, String> copy = new LinkedHashMap<>(p);
        copy.put("endpoint", endpoint);
        received.add(copy);
        String userId = p.getOrDefault("user_id", "");
        String id = p.getOrDefault("wallpaper_id", "");
        JsonObject out = new JsonObject();
        switch (endpoint) {
            case "AppWallpaperCategoryList":
                out.add("category", GSON.toJsonTree(categories));
                break;
            case "AppWallpaperCategory":
                if (category(p.get("category_id")) == null) {
                    return fail("no such category");
                }
                out.add("category", list(w -> w.category_id.equals(p.get("category_id")), "recent", p));
                break;
            case "AppWallpaperList":
                Set<String> favs = favorites.getOrDefault(userId, Collections.<String>emptySet());
                out.add("wallpapers", list(w -> !"favorite".equals(p.get("type")) || favs.contains(w.wallpaper_id),
                        p.get("wallpaper_type"), p));
                break;
            case "AppWallpaperSearch":
                String term = p.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
                if (term.isEmpty()) {
                    return fail("no search term");
                }
                out.add("search", list(w -> (w.title + "\n" + w.description + "\n" + categoryName(w))
                        .toLowerCase(Locale.ROOT).contains(term), "recent", p));
                break;
            case "AppWallpaperUserApproved":
                if (user(userId) == null) {
                    return fail("no such user");
                }
                out.add("users", list(w -> userId.equals(w.user_id), "recent", p));
                break;
            case "AppWallpaperDownloadIncrease":
                Wallpaper w = wallpaper(id);
                if (w == null) {
                    return fail("no such wallpaper");
                }
                w.downloads++;
                out.addProperty("success", 1);
                out.addProperty("downloads", String.valueOf(w.downloads));
                break;
            case "AppWallpaperFavorite":
                if (wallpaper(id) == null || userId.isEmpty()) {
                    return fail("no such wallpaper or user");
                }
                boolean add = !"1".equals(p.get("is_favorite"));
                if (add) {
                    favorites(userId).add(id);
                } else {
                    favorites(userId).remove(id);
                }
                out.addProperty("success", 1);
                out.addProperty("is_favorite", add ? "1" : "0");
                break;
            case "AppUserLogin":
                User u = null;
                for (User each : users) {
                    if (each.email != null && !each.email.isEmpty() && each.email.equalsIgnoreCase(p.get("email"))) {
                        u = each;
                    }
                }
                if (u == null) {
                    u = new User();
                    int max = 0;
                    for (User each : users) {
                        max = Math.max(max, Integer.parseInt(each.user_id));
                    }
                    u.user_id = String.valueOf(max + 1);
                    u.user_status = "active";
                    users.add(u);
                }
                u.name = p.getOrDefault("name", u.name);
                u.email = p.getOrDefault("email", u.email);
                u.gender = p.getOrDefault("gender", u.gender);
                u.dob = p.getOrDefault("dob", u.dob);
                u.location = p.getOrDefault("location", u.location);
                out.addProperty("user_id", u.user_id);
                out.addProperty("user_status", u.user_status);
                break;
            case "AppUpdateGCM":
                gcmIds.put(userId, p.get("GCM_ID"));
                out.addProperty("success", 1);
                break;
            case "AppWallpaperUpload":
                return upload(p);
            case "AppErrorLog":
                errorLog.add(p);
                out.addProperty("success", 1);
                break;
            default:
                return null;
        }
        return out.toString();
    }

    private static String upload(Map<String, String> p) {
        String title = p.getOrDefault("title", "").trim();
        String image = p.getOrDefault("image", "");
        if (title.isEmpty() || image.isEmpty()) {
            return fail("title and image are required");
        }
        Wallpaper w = new Wallpaper();
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            return fail("image is not base64");
        }
        w.wallpaper_id = nextWallpaperId();
        w.file = "upload-" + w.wallpaper_id + (bytes.length > 0 && bytes[0] == (byte) 0x89 ? ".png"
                : bytes.length > 0 && bytes[0] == 'G' ? ".gif" : ".jpg");
        if (!measure(w, bytes)) {
            return fail("image is not a picture");
        }
        User u = user(p.get("user_id"));
        w.user_id = p.getOrDefault("user_id", "");
        w.uploaded_by = u == null ? "" : u.name;
        w.legal_info = "users";
        w.title = title;
        w.description = p.getOrDefault("description", "");
        w.category_id = p.getOrDefault("category_id", "");
        images.put(w.file, bytes);
        wallpapers.add(w);
        JsonObject out = new JsonObject();
        out.addProperty("success", 1);
        out.addProperty("wallpaper_id", w.wallpaper_id);
        return out.toString();
    }

    /** Sets size and dimensions from the image; false if the bytes are no readable image. */
    private static boolean measure(Wallpaper w, byte[] bytes) {
        try {
            BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                return false;
            }
            w.size = Math.max(1, (bytes.length + 512) / 1024) + " KB";
            w.dimensions = img.getWidth() + " x " + img.getHeight();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** One page (page_number from 1, item_count) of the matching wallpapers, sorted, as JSON. */
    private static JsonArray list(Predicate<Wallpaper> match, String sort, Map<String, String> p) {
        List<Wallpaper> found = new ArrayList<>();
        for (Wallpaper w : wallpapers) {
            if (match.test(w)) {
                found.add(w);
            }
        }
        Comparator<Wallpaper> recent = (a, b) -> Integer.compare(Integer.parseInt(b.wallpaper_id), Integer.parseInt(a.wallpaper_id));
        found.sort("popular".equals(sort) ? Comparator.<Wallpaper>comparingInt(w -> -w.downloads).thenComparing(recent) : recent);
        int count = number(p.get("item_count"), 30);
        int from = (number(p.get("page_number"), 1) - 1) * count;
        Set<String> favs = favorites.getOrDefault(p.getOrDefault("user_id", ""), Collections.<String>emptySet());
        JsonArray out = new JsonArray();
        for (Wallpaper w : found.subList(Math.min(from, found.size()), Math.min(from + count, found.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("wallpaper_id", w.wallpaper_id);
            o.addProperty("title", w.title);
            o.addProperty("uploaded_by", w.uploaded_by);
            o.addProperty("description", w.description);
            o.addProperty("src", IMAGE_URL + w.file);
            o.addProperty("downloads", String.valueOf(w.downloads));
            o.addProperty("size", w.size);
            o.addProperty("dimensions", w.dimensions);
            o.addProperty("category", categoryName(w));
            o.addProperty("legal_info", w.legal_info);
            o.addProperty("is_favorite", favs.contains(w.wallpaper_id) ? "1" : "0");
            out.add(o);
        }
        return out;
    }

    private static int number(String value, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Set<String> favorites(String userId) {
        return favorites.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    private static String categoryName(Wallpaper w) {
        Category c = category(w.category_id);
        return c == null ? "" : c.category_name;
    }

    private static Category category(String id) {
        for (Category c : categories) {
            if (c.category_id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static Wallpaper wallpaper(String id) {
        for (Wallpaper w : wallpapers) {
            if (w.wallpaper_id.equals(id)) {
                return w;
            }
        }
        return null;
    }

    private static User user(String id) {
        for (User u : users) {
            if (u.user_id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private static String nextWallpaperId() {
        int max = 0;
        for (Wallpaper w : wallpapers) {
            max = Math.max(max, Integer.parseInt(w.wallpaper_id));
        }
        return String.valueOf(max + 1);
    }

    private static String fail(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("success", 0);
        out.addProperty("message", message);
        return out.toString();
    }
}
