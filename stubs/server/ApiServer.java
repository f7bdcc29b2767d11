/*
 * Stand-in for the app's remote API server (every http://api.*.example/... URL the app calls), which
 * can't be had here: a small working replacement on the JDK's com.sun.net.httpserver and Gson.
 * Any host; requests are matched on the path. Parameters come from the query (GET) and the
 * url-encoded UTF-8 form body (POST). Success is compact snake_case JSON (an array for lists),
 * failure is {"code":N,"message":"..."} (always HTTP 200, as the app looks at the body only).
 * State lives in memory; topics are seeded from /server/topics.json; times are epoch ms; the SMS
 * gateway is the console ("SMS to <mobile>: <code>").
 * Run alone: mvn -q compile exec:java [-Dexec.args=PORT]   (default port 8080), or after mvn compile:
 *   java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar server.ApiServer [PORT]
 */
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ApiServer {
    interface Handler { Object handle(Map<String, String> p); }

    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    static class User { int id, seenComment, seenPraise; String mobileNo, password, nickname, avatar, sign, title; long createTime; Double latitude, longitude; }
    static class Share { int id, userId; Integer topicId; String description, imgs; long createTime; }
    static class Comment { int id, userId, shareId, replyUserId; String content; long createTime; }
    /** A follow (from = slave, to = master) or a praise (from = user, to = share). */
    static class Link { int id, from, to; long createTime; }
    static class Topic { int id, scanCount; String title, description, img; }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<Share> shares = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Link> follows = new ArrayList<>(), praises = new ArrayList<>();
    private final List<Topic> topics;
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private int linkSeq;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApiServer");
        t.setDaemon(true);
        return t;
    });

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** For tests: the code last "sent" to the mobile and not yet used, or null. */
    public synchronized String lastSmsCode(String mobile) { return smsCodes.get(mobile); }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ApiServer listening on http://127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    private ApiServer(int port) throws IOException, InterruptedException {
        InputStream in = ApiServer.class.getResourceAsStream("/server/topics.json");
        topics = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<List<Topic>>() {}.getType());
        in.close();
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        // threads inherit daemon status, so the dispatcher started from a daemon thread is one too
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void routes() {
        routes.put("/user/mobile/find", p -> all(users, u -> u.mobileNo.equals(str(p, "mobile_no")), this::userJson));
        routes.put("/sms/send", p -> sendSms(str(p, "mobile_no")));
        routes.put("/sms/send/reset", p -> sendSms(byMobile(str(p, "mobile_no")).mobileNo));
        routes.put("/sms/validate", p -> {
            boolean ok = str(p, "sms_code").equals(smsCodes.get(str(p, "mobile_no")));
            if (ok) smsCodes.remove(str(p, "mobile_no"));
            return map("is_success", ok);
        });
        routes.put("/user/register", p -> {
            String mobile = str(p, "mobile_no");
            if (users.stream().anyMatch(u -> u.mobileNo.equals(mobile))) throw new ApiError(409, "mobile already registered");
            User u = new User();
            u.id = users.size() + 1;
            u.mobileNo = mobile;
            u.password = str(p, "password");
            u.nickname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
            u.title = "新手";
            u.createTime = System.currentTimeMillis();
            users.add(u);
            return userDetail(u);
        });
        routes.put("/user/login", p -> {
            User u = byMobile(str(p, "mobile_no"));
            if (!u.password.equals(str(p, "password"))) throw new ApiError(401, "wrong mobile or password");
            return userDetail(u);
        });
        routes.put("/user/password/update", p -> {
            User u = byMobile(str(p, "mobile_no"));
            u.password = str(p, "password");
            return userDetail(u);
        });
        routes.put("/user/update", p -> {
            User u = user(num(p, "user_id"));
            if (p.containsKey("nickname")) u.nickname = p.get("nickname");
            if (p.containsKey("avatar")) u.avatar = p.get("avatar");
            if (p.containsKey("sign")) u.sign = p.get("sign");
            return userDetail(u);
        });
        routes.put("/user/refreshLocation", p -> {
            User u = user(num(p, "user_id"));
            u.latitude = Double.valueOf(str(p, "latitude"));
            u.longitude = Double.valueOf(str(p, "longitude"));
            return userJson(u);
        });
        routes.put("/user/detail", p -> userDetail(user(num(p, "id"))));
        routes.put("/user/detail/user", p -> {
            Map<String, Object> m = userDetail(user(num(p, "id")));
            Link f = follow(num(p, "user_id"), num(p, "id"));
            m.put("master_id", f == null ? 0 : f.id);
            return m;
        });
        routes.put("/friendship/follow", p -> {
            User slave = user(num(p, "slave_id")), master = user(num(p, "master_id"));
            if (slave == master) throw new ApiError(400, "cannot follow oneself");
            Link f = follow(slave.id, master.id);
            if (f == null) f = link(follows, slave.id, master.id);
            return map("id", f.id, "slave_id", f.from, "master_id", f.to, "create_time", f.createTime);
        });
        routes.put("/friendship/unfollow", p -> {
            follows.remove(follow(num(p, "slave_id"), num(p, "master_id")));
            return map("is_success", true);
        });
        routes.put("/friendship/masters", p -> page(all(follows, f -> f.from == num(p, "slave_id"), f -> userJson(user(f.to))), p));
        routes.put("/friendship/slaves", p -> page(all(follows, f -> f.to == num(p, "master_id"), f -> userJson(user(f.from))), p));
        routes.put("/share/publish", p -> {
            Share s = new Share();
            s.userId = user(num(p, "user_id")).id;
            s.topicId = p.containsKey("topic_id") ? topic(num(p, "topic_id")).id : null;
            s.description = p.getOrDefault("description", "");
            s.imgs = str(p, "imgs");
            s.id = shares.size() + 1;
            s.createTime = System.currentTimeMillis();
            shares.add(s);
            return shareJson(s, p);
        });
        routes.put("/share/list", p -> shareList(p, s -> true, false));
        routes.put("/share/list/friend", p -> shareList(p, s -> follow(num(p, "user_id"), s.userId) != null, false));
        routes.put("/share/distance", p -> shareList(p, s -> true, true));
        routes.put("/share/list/user", p -> shareList(p, s -> s.userId == num(p, "user_id"), false));
        routes.put("/share/list/topic", p -> shareList(p, s -> s.topicId != null && s.topicId == num(p, "topic_id"), false));
        routes.put("/share/list/praised", p -> shareList(p, s -> praise(num(p, "user_id"), s.id) != null, false));
        routes.put("/share/list/commented", p -> shareList(p, s -> comments.stream().anyMatch(c -> c.shareId == s.id && c.userId == num(p, "user_id")), false));
        routes.put("/share/detail", p -> shareJson(share(num(p, "id")), p));
        routes.put("/share/praise/add", p -> {
            User u = user(num(p, "user_id"));
            Share s = share(num(p, "share_id"));
            if (praise(u.id, s.id) != null) throw new ApiError(409, "already praised");
            link(praises, u.id, s.id);
            return shareJson(s, p);
        });
        routes.put("/share/praise/sub", p -> {
            Share s = share(num(p, "share_id"));
            if (!praises.remove(praise(num(p, "user_id"), s.id))) throw new ApiError(404, "not praised");
            return shareJson(s, p);
        });
        routes.put("/praise/list", p -> page(all(praises, l -> l.to == num(p, "share_id"), l -> userJson(user(l.from))), p));
        routes.put("/praise/list/user", routes.get("/praise/list"));
        routes.put("/praise/list/my", p -> {
            User u = user(num(p, "user_id"));
            u.seenPraise = linkSeq;
            return page(all(praises, praiseOn(u), l -> {
                Share s = share(l.to);
                User by = user(l.from);
                return map("id", l.id, "share_id", s.id, "user_id", by.id, "nickname", by.nickname, "avatar", by.avatar,
                        "create_time", l.createTime, "imgs", s.imgs, "description", s.description);
            }), p);
        });
        routes.put("/comment/publish", p -> {
            Comment c = new Comment();
            c.userId = user(num(p, "user_id")).id;
            Share s = share(num(p, "share_id"));
            c.shareId = s.id;
            c.replyUserId = p.containsKey("reply_user_id") && num(p, "reply_user_id") > 0 ? user(num(p, "reply_user_id")).id : 0;
            c.content = str(p, "content");
            c.id = comments.size() + 1;
            c.createTime = System.currentTimeMillis();
            comments.add(c);
            return commentJson(c, false);
        });
        routes.put("/comment/list", p -> page(all(comments, c -> c.shareId == num(p, "share_id"), c -> commentJson(c, false)), p));
        routes.put("/comment/list/user", p -> {
            User u = user(num(p, "user_id"));
            u.seenComment = comments.size();
            return page(all(comments, commentOn(u), c -> commentJson(c, true)), p);
        });
        routes.put("/topic/list", p -> page(all(topics, t -> true, this::topicJson), p));
        routes.put("/topic/detail", p -> {
            Topic t = topic(num(p, "id"));
            t.scanCount++;
            return topicJson(t);
        });
        routes.put("/common/qiniu/token", p -> map("token", UUID.randomUUID().toString()));
        routes.put("/common/rongyun/token", p -> map("token", user(num(p, "user_id")).id + "-" + UUID.randomUUID()));
    }

    private void serve(HttpExchange ex) throws IOException {
        String body;
        try {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = ex.getRequestBody().read(chunk)) > 0; ) buf.write(chunk, 0, n);
            parse(new String(buf.toByteArray(), StandardCharsets.UTF_8), p);
            Handler h = routes.get(ex.getRequestURI().getPath());
            if (h == null) throw new ApiError(404, "no such path: " + ex.getRequestURI().getPath());
            synchronized (this) {
                body = gson.toJson(h.handle(p));
            }
        } catch (ApiError e) {
            body = gson.toJson(map("code", e.code, "message", e.getMessage()));
        } catch (RuntimeException e) {
            body = gson.toJson(map("code", 400, "message", "bad request: " + e));
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        try {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- parameters, lookups, paging ----

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new ApiError(400, "missing " + key);
        return v;
    }

    private static int num(Map<String, String> p, String key) { return Integer.parseInt(str(p, key).trim()); }

    private static Double dbl(Map<String, String> p, String key) {
        try {
            return Double.valueOf(p.get(key));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Newest first (items are kept in creation order), filtered and turned into JSON maps. */
    private static <T> List<Map<String, Object>> all(List<T> items, Predicate<T> keep, Function<T, Map<String, Object>> json) {
        List<T> copy = new ArrayList<>(items);
        Collections.reverse(copy);
        return copy.stream().filter(keep).map(json).collect(Collectors.toList());
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int from = Math.min(p.containsKey("offset") ? num(p, "offset") : 0, all.size());
        long limit = p.containsKey("limit") ? num(p, "limit") : Integer.MAX_VALUE;
        return new ArrayList<>(all.subList(from, (int) Math.min(all.size(), from + limit)));
    }

    private User user(int id) {
        if (id < 1 || id > users.size()) throw new ApiError(404, "no user " + id);
        return users.get(id - 1);
    }

    private User byMobile(String mobile) {
        return users.stream().filter(u -> u.mobileNo.equals(mobile)).findFirst().orElseThrow(() -> new ApiError(404, "mobile not registered"));
    }

    private Share share(int id) {
        if (id < 1 || id > shares.size()) throw new ApiError(404, "no share " + id);
        return shares.get(id - 1);
    }

    private Topic topic(int id) {
        return topics.stream().filter(t -> t.id == id).findFirst().orElseThrow(() -> new ApiError(404, "no topic " + id));
    }

    private static Link find(List<Link> links, int from, int to) {
        return links.stream().filter(l -> l.from == from && l.to == to).findFirst().orElse(null);
    }

    private Link follow(int slave, int master) { return find(follows, slave, master); }

    private Link praise(int userId, int shareId) { return find(praises, userId, shareId); }

    private Link link(List<Link> links, int from, int to) {
        Link l = new Link();
        l.id = ++linkSeq;
        l.from = from;
        l.to = to;
        l.createTime = System.currentTimeMillis();
        links.add(l);
        return l;
    }

    private Object sendSms(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return map("is_success", true);
    }

    // ---- JSON shapes ----

    private Map<String, Object> userJson(User u) {
        return map("id", u.id, "mobile_no", u.mobileNo, "nickname", u.nickname, "avatar", u.avatar, "sign", u.sign,
                "title", u.title, "create_time", u.createTime, "latitude", u.latitude, "longitude", u.longitude);
    }

    private Map<String, Object> userDetail(User u) {
        Map<String, Object> m = userJson(u);
        m.put("master_count", follows.stream().filter(f -> f.from == u.id).count());
        m.put("slave_count", follows.stream().filter(f -> f.to == u.id).count());
        m.put("praise_count", praises.stream().filter(l -> share(l.to).userId == u.id).count());
        m.put("unread_comments", comments.stream().filter(commentOn(u)).filter(c -> c.id > u.seenComment).count());
        m.put("unread_praises", praises.stream().filter(praiseOn(u)).filter(l -> l.id > u.seenPraise).count());
        return m;
    }

    /** Praises and comments by others on u's shares: the user's messages; unread = newer than the last read. */
    private Predicate<Link> praiseOn(User u) { return l -> l.from != u.id && share(l.to).userId == u.id; }

    private Predicate<Comment> commentOn(User u) { return c -> c.userId != u.id && share(c.shareId).userId == u.id; }

    private Map<String, Object> shareJson(Share s, Map<String, String> p) {
        User author = user(s.userId);
        Integer asker = p.containsKey("user_id") ? num(p, "user_id") : null;
        Link praised = asker == null ? null : praise(asker, s.id), followed = asker == null ? null : follow(asker, s.userId);
        return map("id", s.id, "user_id", s.userId, "nickname", author.nickname, "avatar", author.avatar,
                "description", s.description, "imgs", s.imgs, "create_time", s.createTime,
                "praise_count", praises.stream().filter(l -> l.to == s.id).count(),
                "comment_count", comments.stream().filter(c -> c.shareId == s.id).count(),
                "topic_id", s.topicId, "topic_title", s.topicId == null ? null : topic(s.topicId).title,
                "distance", distance(dbl(p, "latitude"), dbl(p, "longitude"), author.latitude, author.longitude),
                "praise_id", praised == null ? null : praised.id, "attention_id", followed == null ? null : followed.id);
    }

    private Object shareList(Map<String, String> p, Predicate<Share> keep, boolean nearest) {
        List<Map<String, Object>> list = all(shares, keep, s -> shareJson(s, p));
        if (nearest) list.sort(Comparator.comparing((Map<String, Object> m) -> (Double) m.get("distance"),
                Comparator.nullsLast(Comparator.<Double>naturalOrder())));
        return page(list, p);
    }

    /** Great-circle km, or null when either place is unknown (0,0 counts as unknown: no fix yet). */
    private static Double distance(Double lat1, Double lng1, Double lat2, Double lng2) {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null || (lat1 == 0 && lng1 == 0) || (lat2 == 0 && lng2 == 0)) return null;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) * 100) / 100.0;
    }

    private Map<String, Object> commentJson(Comment c, boolean withShare) {
        User by = user(c.userId);
        Map<String, Object> m = map("id", c.id, "share_id", c.shareId, "user_id", c.userId, "nickname", by.nickname,
                "avatar", by.avatar, "content", c.content, "create_time", c.createTime, "reply_user_id", c.replyUserId,
                "reply_nickname", c.replyUserId > 0 ? user(c.replyUserId).nickname : null);
        if (withShare) {
            m.put("imgs", share(c.shareId).imgs);
            m.put("description", share(c.shareId).description);
        }
        return m;
    }

    private Map<String, Object> topicJson(Topic t) {
        return map("id", t.id, "title", t.title, "description", t.description, "img", t.img, "scan_count", t.scanCount,
                "join_count", shares.stream().filter(s -> s.topicId != null && s.topicId == t.id).count());
    }
}
