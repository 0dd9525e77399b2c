// A stand-in for the learning server the app talks to, used for runs and tests: the site list,
// logins, levels, themes, modules and lessons with each user's progress, profile and lesson
// updates, lesson files and their media (with byte ranges), and the video service's id look-up.
// It keeps everything in memory, loaded from data/ beside this file; nothing is saved to disk.
//
// Run from the repository root with the JDK alone (single-file source launch):
//   java stubs/server/LearningServer.java <port> [-v]      (-v logs each request)
// The app reaches it through the JVM's proxy settings
//   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>
// so plain requests arrive with absolute URIs, and HTTPS ones through a CONNECT tunnel whose TLS
// session it ends with data/server.p12 (a self-signed certificate for the portal's host; the
// client trusts data/trust.p12). Requests are answered by path, and the host
// video-service.example answers the video id look-up. Logins and password changes are taken
// over TLS only.
//
// data/catalog.txt   sites, users, levels, themes, modules, lessons, picks, progress, videos
// data/course/<path>/course_app.exml   lesson files, with plain answers; the answers the app
//                    reads through MiscUtils.ebDecrypt are encoded for the file's seed on serving
// data/media/        pictures, sounds and videos, served for every lesson path

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LearningServer {

    static final String PORTAL = "http://www.elearn-portal.example";
    static final String VIDEO_HOST = "video-service.example";
    static final String COURSE_PREFIX = "/lms/course/eb/";
    static final int NEW = 0, COMPLETED = 3;
    static final long START = System.currentTimeMillis();

    static class User { String id, username, password, name, email;
        final Map<String, Integer> targets = new LinkedHashMap<>(); // levelId -> lessons to do this month
        final Map<String, Progress> progress = new HashMap<>(); }
    static class Level { String id, code, name; Date expiry; }
    static class Theme { String id, levelId, code, name; boolean pick; }
    static class Module { String id, themeId, code, name; }
    static class Lesson { String id, moduleId, code, name, path, description; boolean locked; Date pickStart, pickEnd; }
    static class Progress { int status, score, time, attempt; String data; Date completed; }
    static class Video { String path, file; }

    final Path dataDir;
    final boolean verbose;
    final List<String[]> sites = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Level> levels = new LinkedHashMap<>();
    final Map<String, Theme> themes = new LinkedHashMap<>();
    final Map<String, Module> modules = new LinkedHashMap<>();
    final Map<String, Lesson> lessons = new LinkedHashMap<>();
    final Map<String, Video> videos = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        boolean verbose = args.length > 1 && args[1].equals("-v");
        Path data = Path.of("stubs/server/data");
        if (!Files.isDirectory(data)) data = Path.of("data"); // started from stubs/server
        LearningServer server = new LearningServer(data, verbose);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", server::handle);
        ExecutorService pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore key = KeyStore.getInstance(data.resolve("server.p12").toFile(), "learning".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "learning".toCharArray());
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("LearningServer listening on 127.0.0.1:" + proxy.getLocalPort());
        while (true) {
            Socket client = proxy.accept();
            pool.execute(() -> tunnel(client, tls, http.getAddress().getPort(), pool));
        }
    }

    /**
     * The proxy in front of the server: a plain request is passed on as it is; a CONNECT opens a
     * TLS session (data/server.p12, for the portal's host) whose requests are passed on.
     */
    static void tunnel(Socket client, SSLContext tls, int port, ExecutorService pool) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String line = readLine(in);
            if (line.startsWith("CONNECT ")) {
                while (!readLine(in).isEmpty()) { }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                Socket secure = tls.getSocketFactory().createSocket(client, null, false);
                in = secure.getInputStream();
                out = secure.getOutputStream();
            } else {
                server.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            InputStream from = in;
            pool.execute(() -> { try { from.transferTo(server.getOutputStream()); server.shutdownOutput(); } catch (IOException ignored) { } });
            server.getInputStream().transferTo(out);
        } catch (IOException ignored) {
            // the other side went away
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    LearningServer(Path dataDir, boolean verbose) throws IOException {
        this.dataDir = dataDir;
        this.verbose = verbose;
        load(dataDir.resolve("catalog.txt"));
    }

    // ---- data ------------------------------------------------------------------------------

    /** Dates in the catalog are whole days from now (e.g. -3, 7), so picks and progress stay current. */
    static Date daysFromNow(String days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(START);
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(days.trim()));
        return c.getTime();
    }

    void load(Path catalog) throws IOException {
        for (String line : Files.readAllLines(catalog, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "site" -> sites.add(new String[] {f[1], f[2]});
                case "user" -> { User u = new User(); u.id = f[1]; u.username = f[2]; u.password = f[3];
                    u.name = f[4]; u.email = f[5]; users.put(u.id, u); }
                case "level" -> { Level l = new Level(); l.id = f[1]; l.code = f[2]; l.name = f[3];
                    l.expiry = daysFromNow(f[4]); levels.put(l.id, l); }
                case "enrol" -> users.get(f[1]).targets.put(need(levels, f[2]).id, Integer.parseInt(f[3]));
                case "theme" -> { Theme t = new Theme(); t.id = f[1]; t.levelId = need(levels, f[2]).id; t.code = f[3];
                    t.name = f[4]; t.pick = f[5].equals("pick"); themes.put(t.id, t); }
                case "module" -> { Module m = new Module(); m.id = f[1]; m.themeId = need(themes, f[2]).id; m.code = f[3];
                    m.name = f[4]; modules.put(m.id, m); }
                case "lesson" -> { Lesson l = new Lesson(); l.id = f[1]; l.moduleId = need(modules, f[2]).id; l.code = f[3];
                    l.name = f[4]; l.path = f[5]; l.description = f[6]; l.locked = f[7].equals("locked");
                    lessons.put(l.id, l); }
                case "pick" -> { Lesson l = need(lessons, f[1]); l.pickStart = daysFromNow(f[2]); l.pickEnd = daysFromNow(f[3]); }
                case "progress" -> { Progress p = new Progress(); p.status = Integer.parseInt(f[3]);
                    p.score = Integer.parseInt(f[4]); p.time = Integer.parseInt(f[5]); p.attempt = Integer.parseInt(f[6]);
                    p.completed = f[7].isEmpty() ? null : daysFromNow(f[7]); p.data = f[8];
                    users.get(f[1]).progress.put(need(lessons, f[2]).id, p); }
                case "video" -> { Video v = new Video(); v.path = f[2]; v.file = f[3]; videos.put(f[1], v); }
                default -> throw new IOException("unknown record: " + line);
            }
        }
        // The app's inline lists are required: every level, theme and module must hold something.
        for (Level l : levels.values())
            if (themes.values().stream().noneMatch(t -> t.levelId.equals(l.id))) throw new IOException("level without themes: " + l.id);
        for (Theme t : themes.values())
            if (modules.values().stream().noneMatch(m -> m.themeId.equals(t.id))) throw new IOException("theme without modules: " + t.id);
        for (Module m : modules.values())
            if (lessons.values().stream().noneMatch(l -> l.moduleId.equals(m.id))) throw new IOException("module without lessons: " + m.id);
        for (User u : users.values())
            if (u.targets.isEmpty()) throw new IOException("user without levels: " + u.id);
    }

    static <T> T need(Map<String, T> map, String id) throws IOException {
        T t = map.get(id);
        if (t == null) throw new IOException("unknown id in catalog: " + id);
        return t;
    }

    // ---- HTTP ------------------------------------------------------------------------------

    /** Thrown to answer with an HTTP error status. */
    static class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if (verbose) System.out.println(ex.getRequestMethod() + " " + uri + " " + String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            try {
                if (host.equalsIgnoreCase(VIDEO_HOST)) {
                    send(ex, 200, "text/plain; charset=utf-8", videoLookUp(query(uri.getRawQuery())));
                } else if (path.equals("/site_eb.sxml")) {
                    StringBuilder sb = new StringBuilder("<sites>");
                    for (String[] s : sites) sb.append("<site").append(attr("name", s[0])).append(attr("server", s[1])).append("/>");
                    send(ex, 200, "text/xml; charset=utf-8", sb.append("</sites>").toString());
                } else if (path.startsWith("/lms/mobile/") && path.endsWith(".pdo")) {
                    if (!ex.getRequestMethod().equals("POST")) throw new HttpError(405, "POST only");
                    String op = path.substring("/lms/mobile/".length(), path.length() - ".pdo".length());
                    if ("http".equals(uri.getScheme()) && (op.equals("loginMobile") || op.equals("updatePasswordProfileMobile")))
                        throw new HttpError(403, "passwords over TLS only");
                    Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                    String xml;
                    synchronized (this) { xml = api(op, form); }
                    send(ex, 200, "text/xml; charset=utf-8", xml);
                } else if (path.startsWith(COURSE_PREFIX)) {
                    course(ex, path.substring(COURSE_PREFIX.length()));
                } else {
                    throw new HttpError(404, "not found: " + path);
                }
            } catch (HttpError e) {
                send(ex, e.status, "text/plain; charset=utf-8", e.getMessage());
            }
        } catch (Exception e) {
            System.err.println("LearningServer: " + ex.getRequestURI() + ": " + e);
            try { send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = bytes.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) ex.getResponseBody().write(bytes);
    }

    /** Decodes a query string or an application/x-www-form-urlencoded body. */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The video service: a playable URL (served here) for a known id, else an empty body. */
    String videoLookUp(Map<String, String> q) {
        Video v = videos.get(q.get("id"));
        if (v == null || !"video/mp4".equals(q.get("type"))) return "";
        return PORTAL + COURSE_PREFIX + v.path + "/course/" + v.file;
    }

    // ---- /lms/mobile/*.pdo -----------------------------------------------------------------

    String api(String op, Map<String, String> f) throws HttpError {
        if (op.equals("loginMobile")) {
            for (User u : users.values())
                if (u.username.equals(f.get("username")) && u.password.equals(f.get("password")))
                    return "<login>" + el("userid", u.id) + "</login>";
            return "<login>" + el("status", "Invalid username or password") + "</login>";
        }
        User user = users.get(f.get("userId"));
        if (user == null) throw new HttpError(401, "unknown user: " + f.get("userId"));
        switch (op) {
            case "getLevelListMobile": {
                StringBuilder sb = new StringBuilder("<levels" + attr("system_date", date(new Date())) + ">");
                for (String id : user.targets.keySet()) sb.append("<level").append(levelAttrs(levels.get(id))).append("/>");
                return sb.append("</levels>").toString();
            }
            case "getThemeListMobile": {
                Level level = level(user, f);
                StringBuilder sb = new StringBuilder("<themes>");
                for (Theme t : themes.values()) if (t.levelId.equals(level.id)) sb.append("<theme").append(themeAttrs(t)).append("/>");
                return sb.append("</themes>").toString();
            }
            case "getModuleListMobile": {
                Theme theme = theme(user, f);
                StringBuilder sb = new StringBuilder("<modules>");
                for (Module m : modules.values()) if (m.themeId.equals(theme.id)) sb.append("<module").append(moduleAttrs(m)).append("/>");
                return sb.append("</modules>").toString();
            }
            case "getLessonListMobile": {
                Theme theme = theme(user, f);
                Module module = modules.get(f.get("moduleId"));
                if (module == null || !module.themeId.equals(theme.id)) throw new HttpError(404, "no such module in this theme: " + f.get("moduleId"));
                StringBuilder sb = new StringBuilder("<lessons>");
                for (Lesson l : lessons.values()) if (l.moduleId.equals(module.id)) lesson(sb, user, l, "");
                return sb.append("</lessons>").toString();
            }
            case "getLessonListByLevelIdMobile": {
                Level level = level(user, f);
                StringBuilder sb = new StringBuilder("<lessons>");
                for (Lesson l : lessons.values()) {
                    Module m = modules.get(l.moduleId);
                    Theme t = themes.get(m.themeId);
                    if (t.levelId.equals(level.id)) lesson(sb, user, l, el("theme", t.name) + el("module", m.name));
                }
                return sb.append("</lessons>").toString();
            }
            case "getLessonListByLevelIdGroupByModuleMobile": {
                Level level = level(user, f);
                StringBuilder sb = new StringBuilder("<themes>");
                for (Theme t : themes.values()) {
                    if (!t.levelId.equals(level.id)) continue;
                    sb.append("<theme").append(themeAttrs(t)).append(">");
                    for (Module m : modules.values()) {
                        if (!m.themeId.equals(t.id)) continue;
                        sb.append("<module").append(moduleAttrs(m)).append(">");
                        for (Lesson l : lessons.values()) if (l.moduleId.equals(m.id)) lesson(sb, user, l, "");
                        sb.append("</module>");
                    }
                    sb.append("</theme>");
                }
                return sb.append("</themes>").toString();
            }
            case "getProfileMobile": {
                StringBuilder sb = new StringBuilder("<profile" + attr("system_date", date(new Date())) + ">");
                sb.append(el("username", user.username)).append(el("password", user.password))
                        .append(el("name", user.name)).append(el("email", user.email));
                for (Map.Entry<String, Integer> e : user.targets.entrySet()) {
                    Level l = levels.get(e.getKey());
                    sb.append("<level").append(levelAttrs(l))
                            .append(attr("completed_current_month", String.valueOf(completedThisMonth(user, l).size())))
                            .append(attr("target_current_month", String.valueOf(e.getValue()))).append("/>");
                }
                return sb.append("</profile>").toString();
            }
            case "getCurrentMonthLessonStatMobile": {
                Level l = level(user, f);
                List<Progress> done = completedThisMonth(user, l);
                int total = done.stream().mapToInt(p -> p.score).sum();
                return "<stat><level" + attr("code", l.code) + attr("id", l.id) + attr("name", l.name)
                        + attr("completed_current_month", String.valueOf(done.size()))
                        + attr("target_current_month", String.valueOf(user.targets.get(l.id)))
                        + attr("total_score", String.valueOf(total)) + "/></stat>";
            }
            case "updateNameProfileMobile":
                user.name = checked(f.get("name"), v -> !v.isBlank(), "name");
                return "<result/>";
            case "updatePasswordProfileMobile":
                user.password = checked(f.get("password"), v -> !v.isEmpty(), "password");
                return "<result/>";
            case "updateEmailProfileMobile":
                user.email = checked(f.get("email"), v -> v.matches("[^@\\s]+@[^@\\s]+"), "email");
                return "<result/>";
            case "updateUserLessonMobile": {
                Lesson l = lessons.get(f.get("lessonId"));
                if (l == null || !user.targets.containsKey(levelOf(l).id)) throw new HttpError(404, "no such lesson for this user: " + f.get("lessonId"));
                if (l.locked) throw new HttpError(403, "lesson is locked: " + l.id);
                int status = number(f, "status"), score = number(f, "score"), time = number(f, "time");
                if (status < NEW || status > COMPLETED) throw new HttpError(400, "bad status: " + status);
                Progress p = user.progress.computeIfAbsent(l.id, k -> new Progress());
                p.status = status;
                p.score = score;
                p.time = time;
                p.data = f.getOrDefault("data", "");
                p.attempt++;
                p.completed = status == COMPLETED ? new Date() : null;
                return "<result/>";
            }
            default:
                throw new HttpError(404, "unknown operation: " + op);
        }
    }

    Level level(User user, Map<String, String> f) throws HttpError {
        String id = f.get("levelId");
        if (id == null || !user.targets.containsKey(id)) throw new HttpError(404, "no such level for this user: " + id);
        return levels.get(id);
    }

    Theme theme(User user, Map<String, String> f) throws HttpError {
        Level level = level(user, f);
        Theme theme = themes.get(f.get("themeId"));
        if (theme == null || !theme.levelId.equals(level.id)) throw new HttpError(404, "no such theme in this level: " + f.get("themeId"));
        return theme;
    }

    Level levelOf(Lesson l) { return levels.get(themes.get(modules.get(l.moduleId).themeId).levelId); }

    /** The progress of the user's lessons of this level completed in the current calendar month. */
    List<Progress> completedThisMonth(User user, Level level) {
        Calendar now = Calendar.getInstance(), c = Calendar.getInstance();
        List<Progress> done = new ArrayList<>();
        for (Map.Entry<String, Progress> e : user.progress.entrySet()) {
            Progress p = e.getValue();
            if (p.status != COMPLETED || p.completed == null || !levelOf(lessons.get(e.getKey())).id.equals(level.id)) continue;
            c.setTime(p.completed);
            if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.MONTH) == now.get(Calendar.MONTH)) done.add(p);
        }
        return done;
    }

    static String checked(String value, Predicate<String> ok, String what) throws HttpError {
        if (value == null || !ok.test(value)) throw new HttpError(400, "invalid " + what);
        return value;
    }

    static int number(Map<String, String> f, String key) throws HttpError {
        try {
            return Integer.parseInt(f.get(key).trim());
        } catch (RuntimeException e) {
            throw new HttpError(400, "bad " + key + ": " + f.get(key));
        }
    }

    void lesson(StringBuilder sb, User user, Lesson l, String extra) {
        String type = l.code.substring(l.code.lastIndexOf('-') + 1);
        sb.append("<lesson").append(attr("id", l.id)).append(attr("code", l.code)).append(attr("name", l.name))
                .append(attr("type", type)).append(attr("path", l.path)).append(attr("description", l.description)).append(">");
        Progress p = user.progress.get(l.id);
        if (p == null) p = new Progress();
        sb.append(el("status", String.valueOf(p.status))).append(el("score", String.valueOf(p.score)))
                .append(el("time", String.valueOf(p.time))).append(el("attempt", String.valueOf(p.attempt)));
        if (p.data != null && !p.data.isEmpty()) sb.append(el("data", p.data));
        if (p.completed != null) sb.append(el("date_completed", date(p.completed)));
        if (l.locked) sb.append(el("lock", "true"));
        if (l.pickStart != null) sb.append("<pick>").append(el("start", date(l.pickStart))).append(el("end", date(l.pickEnd))).append("</pick>");
        sb.append(extra).append("</lesson>");
    }

    static String levelAttrs(Level l) {
        return attr("id", l.id) + attr("code", l.code) + attr("expiry", date(l.expiry)) + attr("name", l.name);
    }

    static String themeAttrs(Theme t) {
        return attr("id", t.id) + attr("code", t.code) + attr("name", t.name) + attr("pick", String.valueOf(t.pick));
    }

    static String moduleAttrs(Module m) {
        return attr("id", m.id) + attr("code", m.code) + attr("name", m.name);
    }

    static String date(Date d) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String attr(String name, String value) { return " " + name + "=\"" + esc(value) + "\""; }

    static String el(String name, String text) { return "<" + name + ">" + esc(text) + "</" + name + ">"; }

    // ---- /lms/course/eb/<path>/course/<file> -----------------------------------------------

    void course(HttpExchange ex, String rest) throws Exception {
        int at = rest.lastIndexOf("/course/");
        if (at <= 0) throw new HttpError(404, "not a lesson file: " + rest);
        String lessonPath = rest.substring(0, at);
        String file = rest.substring(at + "/course/".length()).strip(); // the video look-up's reply gains a '\n' in the app
        Path dir = dataDir.resolve("course").resolve(lessonPath).normalize();
        if (lessonPath.contains("..") || file.contains("/") || file.contains("..") || file.isEmpty()
                || !dir.startsWith(dataDir.resolve("course")) || !Files.isDirectory(dir))
            throw new HttpError(404, "no such lesson: " + lessonPath);
        if (file.equals("course_app.exml")) {
            send(ex, 200, "text/xml; charset=utf-8", encodedLessonFile(dir.resolve(file)));
            return;
        }
        Path media = dir.resolve(file);
        if (!Files.isRegularFile(media)) media = dataDir.resolve("media").resolve(file);
        if (!Files.isRegularFile(media)) throw new HttpError(404, "no such file: " + file);
        sendFile(ex, media); // GET and HEAD
    }

    /** Serves a file whole (200) or from a "bytes=N-" / "bytes=N-M" range on (206). */
    static void sendFile(HttpExchange ex, Path file) throws IOException {
        long length = Files.size(file), start = 0, end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] se = range.substring(6).split("-", -1);
            start = Long.parseLong(se[0]);
            if (!se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD") || count == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16384];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---- lesson file answers ---------------------------------------------------------------

    /**
     * The lesson file with every answer the app reads through MiscUtils.ebDecrypt encoded for the
     * file's seed: a single-choice question's correct (its 1-based option number), and the correct
     * of each fill-in text that is a box (no text) or a drop-down (selection). A multiple-choice
     * answer is marked by having a correct attribute at all, so it stays as it is.
     */
    static String encodedLessonFile(Path file) throws Exception {
        Document doc;
        try (InputStream in = Files.newInputStream(file)) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = doc.getDocumentElement();
        int seed = Integer.parseInt(root.getAttribute("seed"));
        NodeList questions = root.getElementsByTagName("question");
        for (int i = 0; i < questions.getLength(); i++) {
            Element q = (Element) questions.item(i);
            if (q.getAttribute("type").equals("smc") && q.hasAttribute("correct"))
                q.setAttribute("correct", encode(q.getAttribute("correct"), seed));
        }
        NodeList texts = root.getElementsByTagName("text");
        for (int i = 0; i < texts.getLength(); i++) {
            Element t = (Element) texts.item(i);
            if (t.hasAttribute("correct") && (t.hasAttribute("selection") || !t.hasAttribute("text")))
                t.setAttribute("correct", encode(t.getAttribute("correct"), seed));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The characters MiscUtils.ebDecrypt produces, by table index. ebDecrypt reads a character c
     * as an index v (' ' is 0, '*'..'9' are 1..16, '@'..'~' are 17..79) and, at position i with
     * key k, gives TABLE[(v + i + k) mod 80]; characters outside those ranges pass unchanged.
     */
    static final String TABLE = "c3D1RFP9eM[UjINfOZi0Qg+mhkxSJ5p* uX8B}`-rs,LqAH@lnbVT.C{z4YWtGv72^/aw|do_6\\yE~]K";

    /** The inverse of that mapping: ebDecrypt(encode(plain, seed), seed) equals plain. */
    static String encode(String plain, int seed) {
        if (seed < 0) throw new IllegalArgumentException("seed must not be negative: " + seed);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            char p = plain.charAt(i);
            int j = TABLE.indexOf(p);
            if (j < 0) { // passes through ebDecrypt only if it is outside the ranges it maps
                if (p == ' ' || (p >= 42 && p <= 57) || (p >= 64 && p <= 126)) throw new IllegalArgumentException("cannot encode " + p);
                sb.append(p);
                continue;
            }
            int v = Math.floorMod(j - i - seed, 80);
            sb.append(v == 0 ? ' ' : v <= 16 ? (char) (v + 41) : (char) (v + 47));
        }
        return sb.toString();
    }
}
