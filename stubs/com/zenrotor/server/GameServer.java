// Stand-in for the game's backend behind NetworkApi and EventManager: plain HTTP on 127.0.0.1 at the
// port of the SDK settings' api_url. Answers {code,msg,data} computed from each request and from what
// earlier requests left (members, tokens, roles, orders, coupons). Orders stay unpaid until a test
// calls markPaid. startUp offers an update (and serves its APK) once a test or run calls setStartUp;
// the real-name page is a form whose answer hands the member's verified name to the SDK's page bridge.
package com.zenrotor.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each instance owns one HTTP listener, and its state lives in the public maps and the counters
 * below, so a test can read members, orders, smsCodes and the request log directly to check what
 * the client sent and what the server kept.
 */
public class GameServer {
    /**
     * The path is relative to the working directory, so start must run from the folder that holds
     * src/main/assets.
     */
    public static final String SETTINGS = "src/main/assets/zenrotor_sdk.properties";

    /** A member; mobile null = no phone bound; realName null = not verified. */
    public static class Member {
        /**
         * via is "phone", "account", "oauth" or "tryplay". token is replaced on each login and
         * cleared by logout, so byToken only matches the latest session.
         */
        public String memId, username, password, mobile, realName, idCard, birthday, token, via;
        /**
         * Each coupon is a map with id, title and a Float price. pay/page picks from this list and
         * markPaid removes the coupon that was used.
         */
        public final List<Map<String, Object>> coupons = new ArrayList<>();
        public int unread;
        /**
         * user/uprole sets this from the roleinfo- params, with the prefix cut off. It is null
         * until the member reports a role.
         */
        public Map<String, String> role;
    }

    /** An order; paid only after markPaid; coupon = the one its pay page took off. */
    public static class Order {
        /**
         * payToken is a random hex long, and pay/page must send it back together with order_id.
         */
        public String orderId, payToken, memId, cpOrderId, productId, productName;
        /**
         * realAmount stays 0 until markPaid sets it.
         */
        public float price, realAmount;
        public boolean paid;
        /**
         * Holds the whole preorder request, so pay/query can answer with the role id and name that
         * came with it.
         */
        public Map<String, String> params;
        /**
         * Cleared and chosen again on each pay/page call.
         */
        public Map<String, Object> coupon;
    }

    private final HttpServer http;
    private final Properties settings = new Properties();
    private final Gson gson = new Gson();
    private final Random random = new Random();
    /**
     * The counters, upInfo and toggle are only touched inside code synchronized on this. memIds
     * start at 100001.
     */
    private int nextMem = 100000, nextOrder = 1, nextCoupon = 1;
    /**
     * Until setStartUp runs, startup reports up_status 0 with no url or content.
     */
    private Map<String, Object> upInfo = Collections.singletonMap("up_status", 0);
    private int toggle = 1;
    /**
     * These are volatile because handle reads both outside the lock while setStartUp writes them.
     * apkPath holds only the URL path and is compared with the request path before /api/ is
     * stripped.
     */
    private volatile String apkPath;
    private volatile byte[] apk;
    /**
     * Insertion-ordered, so a loop that reassigns on every match ends with the most recently
     * created matching member.
     */
    public final Map<String, Member> members = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Maps a mobile to its pending six-digit code. A new send replaces the code, and a successful
     * login or bind removes it, so each code works once.
     */
    public final Map<String, String> smsCodes = Collections.synchronizedMap(new HashMap<>());
    /** Every request as it came: path plus its params, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    public static GameServer start() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        URI api = URI.create(p.getProperty("api_url"));
        GameServer s = new GameServer(p, api.getPort());
        s.http.start();
        return s;
    }

    private GameServer(Properties settings, int port) throws Exception {
        this.settings.putAll(settings);
        // A backlog of 0 lets the system choose its default queue length.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context serves every path; handle decides whether the answer is the APK, an HTML
        // page or JSON.
        http.createContext("/", this::handle);
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        http.stop(0);
    }

    /** Paid: the price less the order's coupon, which the member no longer has. */
    public synchronized void markPaid(String orderId) {
        // orderId must name an order that pay/preorder created.
        Order o = orders.get(orderId);
        o.paid = true;
        // The coupon only counts if remove still finds it on the member. A price of 6.0 with the
        // 1.0 coupon gives 5.0. A second order that picked the same coupon before the first was
        // paid gets the full 6.0. The result never goes below 0.
        o.realAmount = o.coupon != null && members.get(o.memId).coupons.remove(o.coupon)
                ? Math.max(0f, o.price - (Float) o.coupon.get("price")) : o.price;
    }

    /** What startUp answers from now on: the update (status, url, content) and the toggle; url then serves an APK. */
    public synchronized void setStartUp(int upStatus, String url, String content, int toggle) throws Exception {
        // The new map replaces upInfo as a whole, so later startup answers carry exactly these
        // three keys.
        Map<String, Object> up = new LinkedHashMap<>();
        up.put("up_status", upStatus);
        up.put("url", url);
        up.put("content", content);
        upInfo = up;
        this.toggle = toggle;
        // The APK body is a zip with a single entry, assets/update.txt, holding content as UTF-8.
        // A null content is written as the text "null".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/update.txt"));
            zip.write(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
        }
        apk = bytes.toByteArray();
        // A null url clears apkPath, so no request is served as the APK.
        apkPath = url == null ? null : URI.create(url).getPath();
    }

    /** The params of every request to path (e.g. "system/event"). */
    public List<Map<String, String>> requests(String path) {
        // Copies the matches while holding the list's lock, because iterating a synchronizedList
        // needs that lock. The returned list belongs to the caller, but the maps in it are the
        // logged ones.
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (requests) {
            for (Map<String, String> r : requests) if (path.equals(r.get("path"))) out.add(r);
        }
        return out;
    }

    private void handle(HttpExchange ex) {
        try {
            // Only a leading /api/ is stripped, so "/api/system/event" becomes "system/event".
            // Endpoints and pages only match when they are called under /api/.
            String path = ex.getRequestURI().getPath().replaceFirst("^/api/", "");
            Map<String, String> q = new LinkedHashMap<>();
            q.put("path", path);
            // Query params go in first and form body params after them, so a body value replaces a
            // query value with the same key.
            parse(ex.getRequestURI().getRawQuery(), q);
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), q);
            }
            // The request is logged before it is answered, so APK downloads, pages and rejected
            // calls all appear in requests.
            requests.add(q);
            byte[] body;
            String type = "application/json; charset=utf-8";
            // This check comes first and uses the unstripped path, so the APK path takes priority
            // over the page and JSON branches.
            if (ex.getRequestURI().getPath().equals(apkPath)) {
                body = apk;
                type = "application/vnd.android.package-archive";
            } else if (path.startsWith("page/")) {
                body = page(path.substring(5), q).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                Object[] r;
                // answer shares this lock with the synchronized mutators, so one JSON call's reads
                // and writes of members, orders and counters never interleave with another's.
                synchronized (this) {
                    r = answer(path, q);
                }
                Map<String, Object> env = new LinkedHashMap<>();
                env.put("code", r[0]);
                env.put("msg", r[1]);
                env.put("data", r[2]);
                // Business errors are still sent as HTTP 200; the outcome is carried only in code
                // and msg.
                body = gson.toJson(env).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            try {
                // Any exception, from parsing through answer, becomes a bare 500, where -1 means
                // no body. If headers were already sent, this second send fails and the failure is
                // ignored.
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            // Closing in finally ends the exchange on every path, including the 500 one.
            ex.close();
        }
    }

    /**
     * Splits on & and then on the first =, so "a=1&b&c=x=y" gives a="1", b="" and c="x=y". Both
     * keys and values are URL-decoded, with + turned into a space.
     */
    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Success always carries code 200, while err always leaves data null.
     */
    private static Object[] ok(String msg, Object data) {
        return new Object[]{200, msg, data};
    }

    private static Object[] err(int code, String msg) {
        return new Object[]{code, msg, null};
    }

    /**
     * A string of only whitespace counts as empty.
     */
    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Compares the token param with each member's current token. An empty or unknown token gives
     * null, which only matters for the endpoints after the open switch in answer.
     */
    private Member byToken(Map<String, String> q) {
        String token = q.get("token");
        if (empty(token)) return null;
        // Iterating a view of a synchronizedMap needs the map's own lock.
        synchronized (members) {
            for (Member m : members.values()) if (token.equals(m.token)) return m;
        }
        return null;
    }

    private Member byUuid(String uuid) {
        // Takes the uuid form that login hands out, such as "u100001", and strips the leading u to
        // get the memId key. A bare memId also works.
        return uuid == null ? null : members.get(uuid.replaceFirst("^u", ""));
    }

    /**
     * Each new member gets the next memId, one unread message and one 1.0 newcomer coupon whose id
     * comes from a global counter. The first member is therefore 100001, holding coupon 1.
     */
    private Member newMember(String via) {
        Member m = new Member();
        m.memId = String.valueOf(++nextMem);
        m.via = via;
        m.unread = 1;
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", nextCoupon++);
        c.put("title", "新人礼券");
        c.put("price", 1.0f);
        m.coupons.add(c);
        members.put(m.memId, m);
        return m;
    }

    /** Phone and third-party members come verified by the carrier or the platform. */
    private static Member verified(Member m) {
        // The id number is 13 fixed digits plus the last five digits of memId, 18 in all; memId
        // 100001 ends it in 00001. The 1990 birthday makes user/anti treat these members as
        // adults.
        m.realName = "实名用户" + m.memId;
        m.idCard = "1101011990010" + m.memId.substring(m.memId.length() - 5);
        m.birthday = "1990-01-01";
        return m;
    }

    /** A login answer; is_bind "1" until an account member binds a phone; url = real-name page until verified. */
    private Object[] login(Member m, Map<String, String> q) {
        // Each login makes a fresh token that replaces the old one, so the member's earlier tokens
        // stop matching byToken.
        m.token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("mem_id", m.memId);
        u.put("user_token", m.token);
        u.put("uid", m.memId);
        // The same memId and app_id always give the same hex value, because String.hashCode is
        // deterministic.
        u.put("cp_user_token", Integer.toHexString((m.memId + q.get("app_id")).hashCode()));
        u.put("uuid", "u" + m.memId);
        u.put("open_id", "oauth".equals(m.via) ? m.username : "");
        u.put("union_id", "");
        u.put("is_bind", "account".equals(m.via) && m.mobile == null ? "1" : "0");
        u.put("isShowFloat", "true");
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("title", "公告");
        notice.put("content", "欢迎 " + (m.username == null ? m.memId : m.username));
        u.put("notice", notice);
        // Guests get neither auth_info nor the real-name url.
        if (!"tryplay".equals(m.via)) {
            Map<String, Object> auth = new LinkedHashMap<>();
            // Status is 0 until a real name is set, either by verified or by the real-name form,
            // and 2 after that.
            auth.put("status", m.realName == null ? 0 : 2);
            auth.put("real_name", m.realName);
            auth.put("id_card", m.idCard);
            auth.put("birthday", m.birthday);
            u.put("auth_info", auth);
            // The page url is api_url followed directly by page/realname, so it only reaches
            // page() when api_url ends with /api/.
            if (m.realName == null) u.put("url", settings.getProperty("api_url") + "page/realname?mem_id=" + m.memId);
        }
        return ok("登录成功", u);
    }

    private String sendCode(String mobile) {
        // The code is zero-padded to six digits, so 4217 becomes "004217". It is stored but never
        // sent back in the answer.
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        return code;
    }

    private boolean codeOk(String mobile, String code) {
        // A valid code must be non-empty and equal the latest code sent to that mobile. A null
        // mobile finds no code.
        return !empty(code) && code.equals(smsCodes.get(mobile));
    }

    private Object[] answer(String path, Map<String, String> q) {
        // Every JSON call must carry the configured app_id, and this is checked before any other
        // rule. Pages and the APK never pass through answer, so they skip this check.
        if (!settings.getProperty("app_id").equals(q.get("app_id"))) return err(1001, "应用不存在");
        Member me = byToken(q);
        // This first switch answers the endpoints that need no login. Any path not handled here
        // falls through to the token check.
        switch (path) {
            case "system/startup": {
                if (!settings.getProperty("game_id").equals(q.get("game_id"))) return err(1001, "游戏不存在");
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("hb_time", 60);
                // Echoes the caller's token only while it still matches a member; otherwise it
                // sends "".
                d.put("user_token", me == null ? "" : me.token);
                d.put("oauth_list", Arrays.asList("taptap", "onekey"));
                d.put("up_info", upInfo);
                d.put("toggle", toggle);
                return ok("初始化成功", d);
            }
            case "system/event":
                return empty(q.get("event-name")) ? err(400, "事件名为空") : ok("ok", Collections.singletonMap("event", q.get("event-name")));
            case "system/errorlog":
            case "report/tt":
                return ok("ok", null);
            case "sms/send":
                // Only an 11-digit number starting with 1 is accepted. A missing number becomes ""
                // and fails.
                if (!q.getOrDefault("sms-mobile", "").matches("1\\d{10}")) return err(400, "手机号格式错误");
                sendCode(q.get("sms-mobile"));
                return ok("验证码已发送", null);
            case "sms/bindsend":
                // Binding also needs mem_id to name an existing member.
                if (!q.getOrDefault("sms-mobile", "").matches("1\\d{10}") || !members.containsKey(q.get("mem_id"))) return err(400, "手机号或账号错误");
                sendCode(q.get("sms-mobile"));
                return ok("验证码已发送", null);
            case "user/loginm": {
                String mobile = q.get("sms-mobile");
                if (!codeOk(mobile, q.get("sms-code"))) return err(1004, "验证码错误");
                // Removing the code after use makes it one-shot.
                smsCodes.remove(mobile);
                Member m = null;
                // An existing member with this mobile logs in, including an account member who
                // bound it earlier. Otherwise a new verified phone member is created, with the
                // mobile as its username.
                for (Member x : members.values()) if (mobile.equals(x.mobile)) m = x;
                if (m == null) {
                    m = verified(newMember("phone"));
                    m.mobile = m.username = mobile;
                }
                return login(m, q);
            }
            case "user/login": {
                String name = q.get("mem-mem_id"), pwd = q.get("mem-user_token");
                if (empty(name) || empty(pwd)) return err(400, "账号或密码为空");
                Member m = null;
                for (Member x : members.values()) if (name.equals(x.username)) m = x;
                // An unknown username registers on the spot with the given password. A known
                // username must match its stored password, or the call fails with 1002.
                if (m == null) {
                    m = newMember("account");
                    m.username = name;
                    m.password = pwd;
                } else if (!pwd.equals(m.password)) {
                    return err(1002, "密码错误");
                }
                return login(m, q);
            }
            case "user/oauth": {
                String type = q.get("oauth-type"), token = q.get("oauth-access_token");
                if (empty(type) || empty(token)) return err(1005, "授权失败");
                // The openId is the type, a colon, and the given openid; if no openid is sent, the
                // hex hash of the access token is used instead. The same openId always logs back
                // into the same member.
                String openId = type + ":" + (empty(q.get("oauth-openid")) ? Integer.toHexString(token.hashCode()) : q.get("oauth-openid"));
                Member m = null;
                for (Member x : members.values()) if (openId.equals(x.username)) m = x;
                if (m == null) {
                    m = verified(newMember("oauth"));
                    m.username = openId;
                }
                return login(m, q);
            }
            case "user/tryplay": {
                // Every try-play call creates a new guest; guests are never reused.
                Member m = newMember("tryplay");
                m.username = "guest" + m.memId;
                return login(m, q);
            }
            case "user/bindmobile": {
                Member m = null;
                // Looks the member up by the user_token param rather than token, so this works
                // before the shared byToken check.
                for (Member x : members.values()) if (x.token != null && x.token.equals(q.get("user_token"))) m = x;
                if (m == null) return err(1003, "请先登录");
                if (!codeOk(q.get("mobile"), q.get("code"))) return err(1004, "验证码错误");
                smsCodes.remove(q.get("mobile"));
                // Replaces any earlier mobile. is_bind becomes "0" on the member's next login.
                m.mobile = q.get("mobile");
                return ok("绑定成功", Collections.singletonMap("mobile", m.mobile));
            }
            case "user/anti": {
                Member m = byUuid(q.get("uuid"));
                if (m == null) return err(1003, "用户不存在");
                Map<String, Object> d = new LinkedHashMap<>();
                // ISO dates compare as text in date order, so a birthday later than today minus 18
                // years marks a minor. A member without a birthday counts as an adult.
                boolean minor = m.birthday != null && m.birthday.compareTo(LocalDate.now().minusYears(18).toString()) > 0;
                d.put("is_ok", minor ? 0 : 1);
                d.put("msg", minor ? "根据防沉迷规定，未成年人当前时段无法进入游戏" : "");
                return ok("ok", d);
            }
            case "msg/unread": {
                Member m = byUuid(q.get("uuid"));
                // The count goes back in msg, and data is null.
                return m == null ? err(1003, "用户不存在") : ok(String.valueOf(m.unread), null);
            }
            case "coupon/unread": {
                Member m = byUuid(q.get("uuid"));
                // The unread coupon count is simply the number of coupons the member holds.
                return m == null ? err(1003, "用户不存在") : ok(String.valueOf(m.coupons.size()), null);
            }
            case "survey/info": {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("questions", Arrays.asList(
                        question("您是从哪里知道这款游戏的？", "应用商店", "朋友推荐", "广告", "其他"),
                        question("您最喜欢游戏的哪一部分？", "剧情", "玩法", "画面", "其他")));
                d.put("reviewTips", "请对游戏做出评价");
                return ok("ok", d);
            }
        }
        // From here on a valid token is required, so an unknown path sent without one gets 1003
        // rather than 404.
        if (me == null) return err(1003, "请先登录");
        switch (path) {
            case "user/logout":
                // Clearing the token makes any later call with it fail with 1003.
                me.token = null;
                Map<String, Object> n = new LinkedHashMap<>();
                n.put("title", "退出");
                n.put("content", "再见 " + me.memId);
                return ok("退出成功", n);
            case "user/uprole": {
                if (empty(q.get("roleinfo-role_id")) || empty(q.get("roleinfo-server_id")) || empty(q.get("roleinfo-role_name")))
                    return err(400, "角色信息不完整");
                // A new map replaces any earlier role. Every roleinfo- param is kept with its
                // 9-character prefix cut, so roleinfo-role_id becomes role_id.
                me.role = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : q.entrySet())
                    if (e.getKey().startsWith("roleinfo-")) me.role.put(e.getKey().substring(9), e.getValue());
                return ok("角色已上报", me.role);
            }
            case "coupon/list":
                return ok("ok", Collections.singletonMap("list", me.coupons));
            case "pay/preorder": {
                float price;
                try {
                    // A missing or unparsable price falls back to 0, which the check below rejects
                    // with 400.
                    price = Float.parseFloat(q.get("order-product_price"));
                } catch (Exception e) {
                    price = 0;
                }
                if (price <= 0 || empty(q.get("order-cp_order_id")) || empty(q.get("order-product_id")))
                    return err(400, "订单参数错误");
                Order o = new Order();
                // The orderId is "ZR", then the clock in ms modulo 100000000, then the running
                // counter, with no separator: 12345678 and 3 give "ZR123456783".
                o.orderId = "ZR" + System.currentTimeMillis() % 100000000 + nextOrder++;
                o.payToken = Long.toHexString(random.nextLong());
                o.memId = me.memId;
                o.cpOrderId = q.get("order-cp_order_id");
                o.productId = q.get("order-product_id");
                o.productName = q.get("order-product_name");
                o.price = price;
                o.params = q;
                orders.put(o.orderId, o);
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("order_id", o.orderId);
                d.put("pay_token", o.payToken);
                return ok("下单成功", d);
            }
            case "pay/page": {
                Order o = orders.get(q.get("order_id"));
                // The call needs the matching pay_token and must come from the member who owns the
                // order.
                if (o == null || !o.payToken.equals(q.get("pay_token")) || !o.memId.equals(me.memId)) return err(1006, "订单不存在");
                o.coupon = null;
                // Picks the last coupon in the list whose price is below the order price, not the
                // largest one. The 1.0 newcomer coupon never applies to a 1.0 order, so cp_id is 0
                // there.
                for (Map<String, Object> c : me.coupons) if ((Float) c.get("price") < o.price) o.coupon = c;
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("order_id", o.orderId);
                d.put("product_name", o.productName);
                d.put("product_price", o.price);
                d.put("cp_id", o.coupon == null ? 0 : o.coupon.get("id"));
                return ok("ok", d);
            }
            case "pay/query": {
                Order o = orders.get(q.get("order_id"));
                // Unlike pay/page, this query needs no pay_token.
                if (o == null || !o.memId.equals(me.memId)) return err(1006, "订单不存在");
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("orderId", o.orderId);
                d.put("cp_order_id", o.cpOrderId);
                d.put("productId", o.productId);
                d.put("productName", o.productName);
                d.put("payway", "alipay");
                // "2" once markPaid has run, otherwise "1".
                d.put("status", o.paid ? "2" : "1");
                d.put("cpStatus", o.paid ? "2" : "1");
                d.put("mem_id", "u" + o.memId);
                d.put("mg_mem_id", o.memId);
                // These come from the preorder request and are null when it carried no roleinfo
                // fields.
                d.put("role_id", o.params.get("roleinfo-role_id"));
                d.put("role_name", o.params.get("roleinfo-role_name"));
                d.put("realAmount", o.realAmount);
                return ok(o.paid ? "已支付" : "未支付", d);
            }
        }
        return err(404, "未知接口 " + path);
    }

    private static Map<String, Object> question(String text, String... options) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("questionText", text);
        m.put("answerOptions", Arrays.asList(options));
        return m;
    }

    private String page(String name, Map<String, String> q) {
        // realname with an id_card param is a submitted form; without that param, the empty form
        // is shown for mem_id.
        if ("realname".equals(name)) return q.containsKey("id_card") ? realName(q) : realNameForm(q.get("mem_id"), "");
        // Any page name other than realname and agreement gets the privacy title.
        String title = "agreement".equals(name) ? "用户协议" : "隐私政策";
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + settings.getProperty("app_id") + "</p></body></html>";
    }

    /** The real-name form; it posts the member's name and id number back to page/realname. */
    private static String realNameForm(String memId, String error) {
        // The hidden mem_id keeps only digits, so a null memId becomes "null" and then "". The
        // action "realname" is relative, so the form posts back to page/realname with its fields
        // in the body.
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>实名认证</title></head><body>"
                + "<h3>实名认证</h3><p style=\"color:red\">" + error + "</p><form method=\"post\" action=\"realname\">"
                + "<input type=\"hidden\" name=\"mem_id\" value=\"" + String.valueOf(memId).replaceAll("\\D", "") + "\">"
                + "<p><input name=\"real_name\" placeholder=\"真实姓名\"></p>"
                + "<p><input name=\"id_card\" placeholder=\"身份证号\" maxlength=\"18\"></p>"
                + "<p><button type=\"submit\">提交</button></p></form></body></html>";
    }

    /** The form's submit: checks the id's form and birth date, keeps name, id and birthday on the member, and
     *  answers with a page whose script hands the result to the SDK's page bridge; else the form again. */
    private synchronized String realName(Map<String, String> q) {
        Member m = members.get(q.get("mem_id"));
        // The id number is trimmed and upper-cased, so a lower-case x check digit still passes.
        String name = q.getOrDefault("real_name", "").trim(), id = q.get("id_card").trim().toUpperCase();
        LocalDate birthday = null;
        try {
            // Only 17 digits followed by a digit or X are read. Characters 6 to 13 are parsed
            // strictly as yyyyMMdd, so 19900101 gives 1990-01-01. An impossible date such as
            // 19900230 throws and leaves birthday null.
            if (id.matches("\\d{17}[\\dX]")) birthday = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException ignored) {
        }
        // An unknown member is only detected after parsing, and gets the form back with an error.
        if (m == null) return realNameForm(q.get("mem_id"), "用户不存在");
        // An empty name or an unreadable or future birth date brings the form back again, and
        // nothing is stored.
        if (empty(name) || birthday == null || birthday.isAfter(LocalDate.now())) return realNameForm(m.memId, "请填写正确的姓名和身份证号");
        m.realName = name;
        m.idCard = id;
        m.birthday = birthday.toString();
        Map<String, Object> auth = new LinkedHashMap<>();
        // Matches the shape of login's auth_info, so a later login reports status 2 with these
        // values.
        auth.put("status", 2);
        auth.put("real_name", m.realName);
        auth.put("id_card", m.idCard);
        auth.put("birthday", m.birthday);
        // toJson runs twice: the map becomes JSON text, and that text then becomes a quoted JS
        // string literal. authIdentify therefore receives a string to parse, not an object.
        return "<html><head><meta charset=\"utf-8\"><title>实名认证</title></head><body><h3>认证成功</h3>"
                + "<script>zenrotor.authIdentify(" + gson.toJson(gson.toJson(auth)) + ");</script></body></html>";
    }
}
