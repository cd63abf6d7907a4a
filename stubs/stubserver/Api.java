/* Stand-in for the app's web API server (manifest meta-data HOST): the endpoints the app calls (WebAPI,
   CyverenWebAPI), each computing its reply from the Store and the request. A path's trailing segments
   (ids, offset/count, anchor) are handed to the endpoint as Req.args. */
package stubserver;

import static java.util.Comparator.comparingInt;
import static java.util.stream.Collectors.toList;
import static stubserver.Json.integer;
import static stubserver.Json.list;
import static stubserver.Json.map;
import static stubserver.Json.obj;
import static stubserver.Json.str;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.Store.City;
import stubserver.Store.Comment;
import stubserver.Store.Diary;
import stubserver.Store.Dish;
import stubserver.Store.Link;
import stubserver.Store.Mark;
import stubserver.Store.Message;
import stubserver.Store.Place;
import stubserver.Store.Social;
import stubserver.Store.Tag;
import stubserver.Store.User;
import stubserver.Store.Watermark;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Part;
import stubserver.StubServer.Req;

/**
 * Dispatches the app's API calls: the constructor registers one Handler per path in the routes
 * map, and call() tries the joined path segments from longest to shortest. Handlers read
 * parameters through Req, keep all data in the shared Store, and report errors by throwing Fail,
 * with 401 when no user matches the request's user id and 404 when no route matches. Each login
 * issues a fresh random sign, which /app/basic compares. Verification codes are stored per target
 * together with their purpose and removed once used. Diary likes, follows, comments and diaries
 * naming companions leave messages through notify.
 */
final class Api {
    /** Metres around the caller that count as "nearby" when the request names no radius. */
    static final int RADIUS = 5000;
    private static final long HOUR = 3600_000L;
    private static final Map<Integer, String> NETWORKS = Map.of(1, "新浪微博", 2, "QQ空间", 3, "人人网", 5, "腾讯微博");

    interface Handler {
        Object on(Req r);
    }

    final Store store;
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Api(Store store) {
        this.store = store;
        account();
        friends();
        feeds();
        diary();
        places();
        messages();
    }

    /** Runs the endpoint registered for the longest leading part of the path. */
    Object call(String path, Req r) {
        List<String> segs = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) segs.add(s);
        for (int n = segs.size(); n > 0; n--) {
            Handler h = routes.get("/" + String.join("/", segs.subList(0, n)));
            if (h != null) {
                r.args = segs.subList(n, segs.size());
                return h.on(r);
            }
        }
        throw new Fail(404, "没有这个接口: " + path);
    }

    private void on(String path, Handler h) {
        routes.put(path, h);
    }

    // ---- shared helpers ----

    private User viewer(Req r) {
        return store.user(integer(r.userId("user_id")));
    }

    private User me(Req r) {
        User u = viewer(r);
        if (u == null) throw new Fail(401, "请先登录");
        return u;
    }

    private User userOf(int id) {
        User u = store.user(id);
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private Diary diaryOf(int id) {
        Diary d = store.diary(id);
        if (d == null) throw new Fail("No DATA");
        return d;
    }

    private Place placeOf(int id) {
        Place p = store.place(id);
        if (p == null) throw new Fail("餐厅不存在");
        return p;
    }

    /** The items from offset on, at most count of them (all when count is 0). */
    private static <T> List<T> page(List<T> l, int offset, int count) {
        int from = Math.max(0, Math.min(offset, l.size()));
        return l.subList(from, count <= 0 ? l.size() : Math.min(l.size(), from + count));
    }

    /** Feeds hold still under new posts: only diaries up to the anchor id the client already shows. */
    private static List<Diary> anchored(List<Diary> l, int anchor) {
        return anchor <= 0 ? l : l.stream().filter(d -> d.id <= anchor).collect(toList());
    }

    /** Featured first, then most liked, newest first among equals. */
    private List<Diary> popular(List<Diary> l) {
        List<Diary> s = new ArrayList<>(l);
        s.sort(Comparator.<Diary>comparingInt(d -> d.featured ? 0 : 1).thenComparing(comparingInt(store::likes).reversed()));
        return s;
    }

    private List<Diary> near(List<Diary> l, double lat, double lon, int radius) {
        return l.stream().filter(d -> d.place != null && Store.distance(lat, lon, d.place) <= radius)
                .sorted(comparingInt(d -> Store.distance(lat, lon, d.place))).collect(toList());
    }

    /** {"diaries":[…]}, paged by the path segments at offsetArg and offsetArg + 1. */
    private Object diaries(Req r, List<Diary> l, int offsetArg) {
        User v = viewer(r);
        return obj("diaries", page(l, r.argInt(offsetArg), r.argInt(offsetArg + 1)).stream().map(d -> store.diary(d, v)).collect(toList()));
    }

    private Object businesses(Req r, List<Place> l, int offsetArg, double lat, double lon) {
        User v = viewer(r);
        return obj("businesses", page(l, r.argInt(offsetArg), r.argInt(offsetArg + 1)).stream()
                .map(p -> store.business(p, v, lat, lon)).collect(toList()));
    }

    /** {"users":[…]}: the users of the links, paged by the path segments at offsetArg and offsetArg + 1. */
    private Object users(Req r, List<Link> l, int offsetArg) {
        User v = viewer(r);
        return obj("users", page(l, r.argInt(offsetArg), r.argInt(offsetArg + 1)).stream()
                .map(k -> store.entry(store.user(k.user), v)).collect(toList()));
    }

    /** A city id field: empty when absent or sent as the text "null". */
    private static String cityParam(Req r) {
        String c = r.p("city_id");
        return c.equals("null") ? "" : c;
    }

    private String firstImage(Diary d) {
        return store.url(d.dishes.get(0).image.id);
    }

    /** Leaves a message for a user, unless it is the actor or the user switched that category off. */
    private void notify(User to, int category, int type, User actor, int object, String image, String content) {
        if (to == null || to.id == actor.id || to.switches.getOrDefault(category, 1) == 0) return;
        Message m = new Message();
        m.id = store.next("message");
        m.to = to.id;
        m.category = category;
        m.type = type;
        m.actor = actor.id;
        m.object = String.valueOf(object);
        m.image = image;
        m.content = content;
        m.at = Store.now();
        store.messages.add(m);
    }

    private String newSign(User u) {
        u.sign = String.format("%032x", new java.math.BigInteger(128, random));
        return u.sign;
    }

    private User authenticate(String account, String password) {
        User u = store.userBy(account);
        if (u == null || u.password.isEmpty() || !u.password.equals(password)) throw new Fail("账号或密码错误");
        return u;
    }

    private Object login(User u, boolean newly) {
        newSign(u);
        return obj("user", store.loginUser(u, newly));
    }

    private void newCode(String target, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        store.codes.put(target, new String[] {code, purpose});
        StubServer.sendCode(target, code);
    }

    private void useCode(String target, String purpose, String code) {
        String[] c = store.codes.get(target);
        if (c == null || !c[1].equals(purpose) || !c[0].equals(code)) throw new Fail("验证码错误");
        store.codes.remove(target);
    }

    /** Binds a social account (channel, auid) to a user; one user per account. */
    private Social bind(User u, int channel, String auid, String nick) {
        if (auid.isEmpty()) throw new Fail("第三方账号信息不完整");
        Social s = store.social(channel, auid);
        if (s != null && s.user != u.id) throw new Fail("该账号已绑定其他用户");
        if (s == null) {
            s = new Social();
            s.user = u.id;
            s.channel = channel;
            s.auid = auid;
            store.socials.add(s);
        }
        if (!nick.isEmpty()) s.nick = nick;
        return s;
    }

    private static void need(boolean ok, String message) {
        if (!ok) throw new Fail(message);
    }

    // ---- account, session, profile ----

    private void account() {
        on("/user/signin", r -> login(authenticate(r.p("email"), r.p("password")), false));
        on("/user/signup", r -> {
            String email = r.p("email"), mobile = r.p("mobile");
            need(!r.p("nick").isEmpty() && !r.p("password").isEmpty(), "请填写昵称和密码");
            if (!mobile.isEmpty()) {
                if (store.userBy(mobile) != null) throw new Fail(10002, "该手机号已注册");
                useCode(mobile, "register", r.p("vcode"));
            } else {
                need(email.contains("@"), "请填写正确的邮箱");
            }
            need(email.isEmpty() || store.userBy(email) == null, "该邮箱已注册");
            User u = store.addUser(r.p("nick"), r.p("password"));
            u.email = email;
            u.mobile = mobile;
            u.settedEmail = !email.isEmpty();
            return obj("user_id", u.id);
        });
        on("/user/verifymobile", r -> {
            String mobile = r.p("mobile");
            need(mobile.matches("\\d{11}"), "请输入正确的手机号");
            if (store.userBy(mobile) != null) throw new Fail(10002, "该手机号已注册，请直接登录");
            newCode(mobile, "register");
            return obj();
        });
        on("/user/verify", r -> {
            String account = r.p("email");
            User u = store.userBy(account);
            need(u != null, "该账号不存在");
            newCode(account, "reset");
            return obj("operation", account.equals(u.mobile) ? 1 : 0);
        });
        on("/user/resetpwd", r -> {
            User u = store.userBy(r.p("mobile"));
            need(u != null, "该账号不存在");
            need(!r.p("password").isEmpty(), "请输入新密码");
            useCode(r.p("mobile"), "reset", r.p("vcode"));
            u.password = r.p("password");
            return obj();
        });
        on("/user/sinaSignIn", r -> {
            int channel = r.i("channel");
            Social s = store.social(channel, r.p("auid"));
            if (s != null) return login(store.user(s.user), false);
            User u = store.addUser(r.p("nick"), "");
            u.gender = r.i("gender");
            u.location = r.p("account");
            u.fc = channel;
            bind(u, channel, r.p("auid"), r.p("nick"));
            return login(u, true);
        });
        on("/user/checkauid", r -> {
            Social s = store.social(r.i("channel"), r.p("auid"));
            need(s != null, "该账号尚未绑定");
            return login(store.user(s.user), false);
        });
        on("/user/bindoldaccount", r -> {
            User u = authenticate(r.p("email"), r.p("password"));
            bind(u, r.i("channel"), r.p("auid"), "");
            return login(u, false);
        });
        on("/user/bindnewaccount", r -> {
            String email = r.p("email");
            need(email.contains("@"), "请填写正确的邮箱");
            need(store.userBy(email) == null, "该邮箱已注册");
            need(!r.p("nick").isEmpty() && !r.p("password").isEmpty(), "请填写昵称和密码");
            need(store.social(r.i("channel"), r.p("auid")) == null, "该账号已绑定其他用户");
            User u = store.addUser(r.p("nick"), r.p("password"));
            u.email = email;
            u.settedEmail = true;
            u.fc = r.i("channel");
            u.gender = r.i("gender");
            u.location = r.p("location");
            bind(u, u.fc, r.p("auid"), "");
            return login(u, true);
        });
        on("/user/uploadUserPhoto", r -> {
            User u = me(r);
            if (!r.p("nick").isEmpty()) u.nick = r.p("nick");
            if (!r.p("introduction").isEmpty()) u.intro = r.p("introduction");
            if (!r.p("gender").isEmpty()) u.gender = r.i("gender");
            String province = store.areas.getOrDefault(r.i("province_id"), ""), city = store.areas.getOrDefault(r.i("city_id"), "");
            if (!city.isEmpty()) u.location = province.isEmpty() || province.equals(city) ? city : province + " " + city;
            Part f = r.files.get("user_photo");
            if (f != null) u.photo = store.addImage(f.bytes, f.type).id;
            return obj("user_photo", store.url(u.photo));
        });
        on("/user/uploadusercover", r -> {
            User u = me(r);
            Part f = r.files.get("user_cover");
            need(f != null, "没有收到图片");
            u.cover = store.addImage(f.bytes, f.type).id;
            return obj("user_cover", store.url(u.cover));
        });
        on("/user/info", r -> {
            User u = userOf(r.argInt(0)), v = viewer(r);
            return obj("relationship", store.relationship(v, u), "user", store.user(u, v));
        });
        on("/user/checkemail", r -> obj("email", me(r).email));
        on("/user/bindemail", r -> {
            User u = me(r), other = store.userBy(r.p("email"));
            need(r.p("email").contains("@") && !r.p("password").isEmpty(), "请填写邮箱和密码");
            need(other == null || other == u, "该邮箱已被使用");
            u.email = r.p("email");
            u.password = r.p("password");
            u.settedEmail = true;
            return obj("sign", newSign(u));
        });
        on("/user/bindsocialaccount", r -> {
            Social s = bind(me(r), r.i("channel"), r.p("auid"), r.p("anick"));
            s.token = r.p("token");
            s.expireIn = (long) r.d("expire_in");
            return obj();
        });
        on("/user/unbindsocial", r -> {
            User u = me(r);
            Social s = store.social(r.i("channel"), r.p("auid"));
            need(s != null && s.user == u.id, "没有绑定该账号");
            need(u.fc != s.channel, "注册所用的账号不能解绑");
            store.socials.remove(s);
            return obj();
        });
        on("/user/getmsgswitch", r -> obj("switches", me(r).switches.entrySet().stream()
                .map(e -> obj("type", e.getKey(), "switch", e.getValue())).collect(toList())));
        on("/user/setmsgswitch", r -> {
            User u = me(r);
            for (Object o : list(r.json("switches"))) {
                int type = integer(map(o).get("type"));
                if (u.switches.containsKey(type)) u.switches.put(type, integer(map(o).get("switch")) == 0 ? 0 : 1);
            }
            return obj();
        });
        on("/user/addFeedback", r -> {
            need(!r.p("comment").isEmpty(), "请填写反馈内容");
            store.feedback.add(obj("user_id", r.userId("user_id"), "email", r.p("email"), "comment", r.p("comment"),
                    "client", r.p("client"), "time", Store.time(Store.now())));
            return obj("id", store.feedback.size());
        });
        on("/app/basic", r -> {
            User u = viewer(r);
            boolean valid = u != null && !u.sign.isEmpty() && u.sign.equals(r.p("sign_code"));
            return obj("sign", obj("validate", valid, "msg", valid ? "" : "登录已失效，请重新登录"));
        });
    }

    // ---- follows and friend finding ----

    private void follow(User me, User u) {
        need(u != me, "不能关注自己");
        if (Store.addLink(store.follows, me.id, u.id)) notify(u, 6, 4, me, me.id, "", me.nick + " 关注了你");
    }

    private void friends() {
        on("/user/follow", r -> {
            follow(me(r), userOf(r.i("fid")));
            return obj();
        });
        on("/user/unfollow", r -> {
            store.follows.remove(Store.link(store.follows, me(r).id, r.i("fid")));
            return obj();
        });
        on("/user/multiplefollow", r -> {
            User me = me(r);
            for (Object id : list(r.json("fids"))) {
                User u = store.user(integer(id));
                if (u != null && u != me) follow(me, u);
            }
            return obj();
        });
        on("/user/following", r -> {
            User u = userOf(r.argInt(0)), v = viewer(r);
            return obj("follows", page(Store.newest(store.follows, k -> k.user == u.id), r.argInt(1), r.argInt(2)).stream()
                    .map(k -> store.userBasic(store.user(k.item), v)).collect(toList()));
        });
        on("/user/followers", r -> {
            User u = userOf(r.argInt(0)), v = viewer(r);
            return obj("fans", page(Store.newest(store.follows, k -> k.item == u.id), r.argInt(1), r.argInt(2)).stream()
                    .map(k -> store.userBasic(store.user(k.user), v)).collect(toList()));
        });
        on("/user/search", r -> {
            String q = r.p("query").toLowerCase();
            User v = viewer(r);
            List<User> found = store.users.stream().filter(u -> !q.isEmpty() && u.nick.toLowerCase().contains(q)).collect(toList());
            return obj("users", page(found, r.argInt(0), r.argInt(1)).stream().map(u -> store.entry(u, v)).collect(toList()));
        });
        on("/user/noteworthy", r -> {
            User v = viewer(r);
            // the app shows each suggestion with its diaries (the first line of them), so only users with diaries
            return obj("users", store.users.stream().filter(u -> u != v && !store.diaries(d -> d.author == u.id).isEmpty())
                    .sorted(comparingInt((User u) -> Store.newest(store.follows, k -> k.item == u.id).size())
                            .thenComparingInt(u -> store.diaries(d -> d.author == u.id).size()).reversed())
                    .limit(20).map(u -> store.entry(u, v, "diaries", store.diaries(d -> d.author == u.id).stream().limit(3)
                            .map(d -> store.diary(d, v)).collect(toList())))
                    .collect(toList()));
        });
        on("/user/verified", r -> {
            User v = viewer(r);
            return obj("users", store.users.stream().filter(u -> u.verified > 0).map(u -> store.entry(u, v)).collect(toList()));
        });
        on("/user/setaddressbook", r -> {
            User me = me(r);
            me.addressBook = new ArrayList<>(list(r.json("addressbook")));
            List<Object> found = new ArrayList<>();
            for (Object e : me.addressBook) {
                String mobile = str(map(e).get("mobile"));
                for (User u : store.users) {
                    if (u != me && Store.sameMobile(u.mobile, mobile)) {
                        Map<String, Object> entry = store.entry(u, me);
                        map(entry.get("user")).put("mobile", mobile);
                        found.add(entry);
                    }
                }
            }
            return obj("users", found);
        });
        on("/user/thirdfriends", r -> {
            User me = me(r);
            Map<Integer, Object> found = new LinkedHashMap<>();
            for (Map.Entry<Integer, Set<String>> e : me.snsFriends.entrySet()) {
                for (String auid : e.getValue()) {
                    Social s = store.social(e.getKey(), auid);
                    if (s != null && s.user != me.id) {
                        found.putIfAbsent(s.user, store.entry(store.user(s.user), me, "reason",
                                "你的" + NETWORKS.getOrDefault(e.getKey(), "") + "好友", "nick", s.nick, "channel", e.getKey()));
                    }
                }
            }
            for (Object e : me.addressBook) {
                String mobile = str(map(e).get("mobile")), nick = str(map(e).get("nick"));
                for (User u : store.users) {
                    if (u != me && Store.sameMobile(u.mobile, mobile)) {
                        found.putIfAbsent(u.id, store.entry(u, me, "reason", "你的通讯录好友", "nick", nick, "channel", 9));
                    }
                }
            }
            return obj("users", page(new ArrayList<>(found.values()), r.argInt(0), r.argInt(1)));
        });
        on("/user/socialfriends", r -> {
            User me = me(r);
            int channel = r.i("channel");
            Set<String> ids = new LinkedHashSet<>();
            for (Object o : list(r.json("ids"))) ids.add(str(map(o).get("id")));
            me.snsFriends.put(channel, ids);
            List<Object> found = new ArrayList<>();
            for (String auid : ids) {
                Social s = store.social(channel, auid);
                if (s != null && s.user != me.id) found.add(store.entry(store.user(s.user), me, "auid", auid));
            }
            return obj("users", found);
        });
    }

    // ---- diary feeds and lists ----

    private void feeds() {
        on("/diaries/dpopular", r -> diaries(r, anchored(store.diaries(d -> true), r.argInt(2)), 0));
        on("/diaries/dfriends", r -> {
            User me = viewer(r);
            return diaries(r, anchored(store.diaries(d -> me != null && (d.author == me.id || store.follows(me.id, d.author))), r.argInt(2)), 0);
        });
        on("/diaries/collection", r -> diaries(r, popular(store.diaries(d -> true)), 0));
        on("/diaries/intro", r -> diaries(r, popular(store.diaries(d -> true)), 0));
        on("/diaries/dnearby", r -> {
            boolean fix = r.d("lat") != 0 || r.d("lon") != 0;
            double lat = fix ? r.d("lat") : r.d("baidu_lat"), lon = fix ? r.d("lon") : r.d("baidu_lon");
            return diaries(r, anchored(near(store.diaries(d -> true), lat, lon, RADIUS), r.argInt(2)), 0);
        });
        on("/diaries/nbdiaries", r -> {
            int radius = r.i("distance") > 0 ? r.i("distance") : RADIUS;
            double lat = r.d("lat"), lon = r.d("lon");
            return diaries(r, store.diaries(d -> d.place != null && Store.distance(lat, lon, d.place) <= radius), 0);
        });
        on("/diaries/ranking", r -> {
            long since = Store.now() - 7 * 24 * HOUR;
            List<Diary> week = new ArrayList<>(store.diaries(d -> d.created >= since));
            week.sort(comparingInt(store::likes).reversed());
            return diaries(r, week, 0);
        });
        on("/diaries/unreadcount", r -> obj("popular_num", store.diaries(d -> d.id > r.argInt(0)).size()));
        on("/diaries/user", r -> {
            User u = userOf(r.argInt(0)), v = viewer(r);
            Map<String, List<Diary>> days = new LinkedHashMap<>();
            for (Diary d : store.diaries(d -> d.author == u.id)) {
                days.computeIfAbsent(Store.time(d.created).substring(0, 10), k -> new ArrayList<>()).add(d);
            }
            List<Object> groups = new ArrayList<>();
            for (Map.Entry<String, List<Diary>> e : page(new ArrayList<>(days.entrySet()), r.argInt(1), r.argInt(2))) {
                groups.add(obj("date", e.getKey(),
                        "city_names", e.getValue().stream().map(d -> store.cityName(d.city)).filter(c -> !c.isEmpty()).distinct().collect(Collectors.joining(" ")),
                        "diaries", e.getValue().stream().map(d -> store.diary(d, v)).collect(toList())));
            }
            return obj("grouped_diaries", groups);
        });
        on("/diaries/liked", r -> {
            User u = userOf(r.argInt(0));
            List<Diary> liked = Store.newest(store.diaryLikes, k -> k.user == u.id).stream().map(k -> store.diary(k.item))
                    .filter(d -> d != null).collect(toList());
            return diaries(r, liked, 1);
        });
        on("/diaries/dlocation", r -> {
            Place p = placeOf(r.argInt(0));
            return diaries(r, store.diaries(d -> d.place == p), 1);
        });
        on("/diaries/watermarkdiaries", r -> {
            int w = r.argInt(0);
            return diaries(r, store.diaries(d -> d.dishes.stream().anyMatch(x -> x.watermark != null && x.watermark.id == w)), 1);
        });
        on("/diaries/commenttag", r -> {
            String text = r.p("tag");
            int id = r.i("top_id");
            Predicate<Mark> hit = text.isEmpty() ? k -> k.tag.id == id : k -> k.tag.text.equalsIgnoreCase(text);
            return diaries(r, anchored(store.diaries(d -> d.dishes.stream().anyMatch(x -> x.marks.stream().anyMatch(hit))), r.argInt(2)), 0);
        });
        on("/diaries/commenttaginfo", r -> {
            Tag t = store.tags.stream().filter(x -> x.id == r.argInt(0)).findFirst().orElseThrow(() -> new Fail("标签不存在"));
            return obj("commenttag", obj("id", t.id, "t", t.text, "x", 0, "y", 0, "d", 0));
        });
        on("/diaries/topdiaries", r -> {
            long since = Store.now() - 24 * HOUR;
            Map<Integer, Integer> score = new HashMap<>();
            if (r.i("type") == 1) {
                for (Comment c : store.comments) if (c.at >= since) score.merge(c.diary, 1, Integer::sum);
            } else {
                for (Link k : store.diaryLikes) if (k.at >= since) score.merge(k.item, 1, Integer::sum);
            }
            List<Diary> top = store.diaries(d -> score.containsKey(d.id));
            top.sort(comparingInt((Diary d) -> score.get(d.id)).reversed());
            return obj("diaries", top.stream().limit(20).map(d -> store.diary(d, viewer(r))).collect(toList()));
        });
        on("/diaries/rank", r -> {
            long since = Store.now() - 7 * 24 * HOUR;
            Map<Integer, Integer> count = new HashMap<>();
            for (Diary d : store.diaries(d -> d.created >= since)) count.merge(d.author, 1, Integer::sum);
            User v = viewer(r);
            return obj("users", count.keySet().stream().sorted(comparingInt((Integer id) -> count.get(id)).reversed().thenComparingInt(id -> id))
                    .limit(20).map(id -> store.entry(store.user(id), v, "count", count.get(id))).collect(toList()));
        });
        on("/diaries/footprints", r -> {
            User u = userOf(r.i("visit_user_id"));
            return obj("footprints", store.diaries(d -> d.author == u.id && d.place != null && (d.place.lat != 0 || d.place.lon != 0)).stream()
                    .map(d -> obj("diary_id", d.id, "location_id", d.place.id, "lat", d.place.lat, "lon", d.place.lon,
                            "baidu_lat", d.place.lat, "baidu_lon", d.place.lon,
                            "images", d.dishes.stream().map(x -> store.url(x.image.id)).collect(toList())))
                    .collect(toList()));
        });
        on("/diaries/watermarks", r -> obj("watermarks", store.watermarks.stream().map(store::watermark).collect(toList())));
        on("/diaries/watermark", r -> {
            Watermark w = store.watermark(r.argInt(0));
            need(w != null, "水印不存在");
            return obj("watermark", store.watermark(w));
        });
        on("/diaries/topicdiaries", r -> {
            String topic = r.p("topic");
            List<Diary> l = store.diaries(d -> !topic.isEmpty() && d.description.contains(topic));
            return diaries(r, r.i("order") == 0 ? popular(l) : l, 0);
        });
    }

    // ---- one diary: likes, comments, upload ----

    private void diary() {
        on("/diary/detail", r -> {
            Diary d = diaryOf(r.argInt(0));
            d.views++;
            return obj("diary", store.diary(d, viewer(r)));
        });
        on("/diary/like", r -> {
            User me = me(r);
            Diary d = diaryOf(r.i("id"));
            if (Store.addLink(store.diaryLikes, me.id, d.id)) {
                notify(store.user(d.author), 5, 3, me, d.id, firstImage(d), me.nick + " 喜欢了你的日记");
            }
            return obj();
        });
        on("/diary/unlike", r -> {
            store.diaryLikes.remove(Store.link(store.diaryLikes, me(r).id, diaryOf(r.i("id")).id));
            return obj();
        });
        on("/diary/likes", r -> {
            Diary d = diaryOf(r.argInt(0));
            return users(r, Store.newest(store.diaryLikes, k -> k.item == d.id), 1);
        });
        on("/diary/comments", r -> {
            Diary d = diaryOf(r.argInt(0));
            User v = viewer(r);
            return obj("comments", page(store.commentsOf(d), r.argInt(1), r.argInt(2)).stream().map(c -> store.comment(c, v)).collect(toList()));
        });
        on("/diary/comment", r -> {
            User me = me(r);
            Diary d = diaryOf(r.i("diary_id"));
            need(!r.p("content").isEmpty(), "评论内容不能为空");
            User to = store.user(r.i("to_user_id"));
            Comment c = new Comment();
            c.id = store.next("comment");
            c.diary = d.id;
            c.user = me.id;
            c.parent = r.i("post_id");
            c.content = to == null ? r.p("content") : "@" + to.nick + " " + r.p("content");
            c.at = Store.now();
            store.comments.add(c);
            notify(store.user(d.author), 4, 3, me, d.id, firstImage(d), me.nick + " 评论了你的日记: " + c.content);
            if (to != null && to.id != d.author) notify(to, 4, 3, me, d.id, firstImage(d), me.nick + " 回复了你: " + c.content);
            return obj("id", c.id);
        });
        on("/diary/delComment", r -> {
            User me = me(r);
            Comment c = store.comments.stream().filter(x -> x.id == r.i("comment_id")).findFirst().orElseThrow(() -> new Fail("评论不存在"));
            need(c.user == me.id || Store.byId(store.diaries, c.diary).author == me.id, "只能删除自己的评论");
            store.comments.remove(c);
            return obj();
        });
        on("/diary/delete", r -> {
            // Each list holding the diary sends its own delete (one confirm each), so a second delete also succeeds.
            Diary d = Store.byId(store.diaries, r.i("id"));
            need(d != null, "No DATA");
            need(d.author == me(r).id, "只能删除自己的日记");
            d.deleted = true;
            return obj();
        });
        on("/diary/uploaddiaryimage", r -> {
            me(r);
            Part f = r.files.get("image");
            need(f != null, "没有收到图片");
            Store.Image im = store.addImage(f.bytes, f.type);
            return obj("image_url", store.url(im.id), "id", im.id);
        });
        on("/diary/uploadmultiimgsdiary", r -> {
            User me = me(r);
            List<Object> dishes = list(r.json("dishes"));
            need(!dishes.isEmpty(), "请至少添加一张图片");
            for (Object o : dishes) need(store.image(str(map(o).get("image_url"))) != null, "图片还没有上传成功");
            Diary d = new Diary();
            d.author = me.id;
            for (Object o : dishes) {
                Map<String, Object> m = map(o);
                Dish x = new Dish();
                x.image = store.image(str(m.get("image_url")));
                x.ori = store.image(str(m.get("ori_url")));
                x.name = str(m.get("dish_name"));
                x.filter = str(m.get("filter_name"));
                x.watermark = store.watermark(integer(m.get("w_id")));
                for (Object c : list(m.get("cts"))) if (!str(map(c).get("t")).trim().isEmpty()) x.marks.add(store.mark(map(c)));
                d.dishes.add(x);
            }
            String city = cityParam(r);
            d.place = store.place(r.i("location_id"));
            if (d.place == null && !r.p("location_name").isEmpty()) d.place = store.addPlace(r.p("location_name"), city, 0, 0);
            d.city = !city.isEmpty() || d.place == null ? city : d.place.city;
            d.cost = r.p("cost");
            d.description = r.p("description");
            for (String t : r.p("tags").split("\\s+")) if (!t.isEmpty()) d.tags.add(t);
            for (Object id : list(r.json("to_users"))) {
                User u = store.user(integer(id));
                if (u != null && u != me && !d.toUsers.contains(u.id)) d.toUsers.add(u.id);
            }
            for (Object c : list(r.json("to_contacts"))) if (!str(map(c).get("name")).isEmpty()) d.toContacts.add(str(map(c).get("name")));
            store.addDiary(d, Store.now());
            for (int id : d.toUsers) notify(store.user(id), 8, 3, me, d.id, firstImage(d), me.nick + " 和你一起吃了饭，记在了日记里");
            return obj("id", d.id);
        });
        on("/diary/ctsuggests", r -> {
            String q = r.p("query").toLowerCase();
            return obj("tags", store.tags.stream().filter(t -> t.text.toLowerCase().contains(q)).sorted(comparingInt((Tag t) -> t.uses).reversed())
                    .limit(20).map(t -> t.text).collect(toList()));
        });
        on("/location/searchdiarynames", r -> {
            Place p = placeOf(r.i("location_id"));
            Set<String> names = new LinkedHashSet<>();
            for (Diary d : store.diaries(d -> d.place == p)) for (Dish x : d.dishes) names.add(x.name);
            for (String[] m : p.menu) names.add(m[0]);
            List<String> hits = names.stream().filter(n -> !n.isEmpty() && n.contains(r.p("query"))).collect(toList());
            return obj("names", page(hits, r.argInt(0), r.argInt(1)));
        });
    }

    // ---- places, cities ----

    private boolean matches(Place p, String q) {
        if (p.name.toLowerCase().contains(q) || p.menu.stream().anyMatch(m -> m[0].toLowerCase().contains(q))) return true;
        return !store.diaries(d -> d.place == p && d.dishes.stream().anyMatch(x -> x.name.toLowerCase().contains(q))).isEmpty();
    }

    private void places() {
        on("/locations/search", r -> {
            String q = r.p("query").toLowerCase(), city = cityParam(r);
            int district = r.i("district_id"), radius = r.i("distance") == 0 && district <= 0 ? RADIUS : r.i("distance");
            double lat = r.d("lat"), lon = r.d("lon");
            List<Place> l = store.places.stream().filter(p -> (q.isEmpty() || matches(p, q)) && (city.isEmpty() || p.city.equals(city))
                    && (district <= 0 || p.district == district) && (radius <= 0 || Store.distance(lat, lon, p) <= radius))
                    .collect(toList());
            Comparator<Place> by = r.i("order") == 2 ? comparingInt(p -> p.cost) : comparingInt(p -> Store.distance(lat, lon, p));
            l.sort(r.i("descending") == 1 ? by.reversed() : by);
            return businesses(r, l, 0, lat, lon);
        });
        on("/locations/poi", r -> {
            String q = r.p("query").toLowerCase(), city = cityParam(r);
            double lat = r.d("lat"), lon = r.d("lon");
            boolean fix = lat != 0 || lon != 0;
            List<Place> l = store.places.stream().filter(p -> (q.isEmpty() || matches(p, q)) && (fix || city.isEmpty() || p.city.equals(city)))
                    .sorted(comparingInt(p -> Store.distance(lat, lon, p))).collect(toList());
            return businesses(r, l, 0, lat, lon);
        });
        on("/locations/nearby", r -> {
            double lat = r.d("lat"), lon = r.d("lon");
            int distance = r.i("distance"), radius = distance > 0 ? distance : RADIUS;
            String city = cityParam(r);
            Comparator<Place> nearest = comparingInt(p -> Store.distance(lat, lon, p));
            Comparator<Place> popular = comparingInt((Place p) -> Store.newest(store.placeLikes, k -> k.item == p.id).size()
                    + store.diaries(d -> d.place == p).size()).reversed();
            List<Place> l = store.places.stream().filter(p -> distance < 0 ? city.isEmpty() || p.city.equals(city)
                    : Store.distance(lat, lon, p) <= radius)
                    .sorted(r.p("id").equals("2") ? popular.thenComparing(nearest) : nearest).collect(toList());
            return businesses(r, l, 0, lat, lon);
        });
        on("/locations/ranking", r -> {
            User me = me(r);
            Map<Place, Integer> visits = new LinkedHashMap<>();
            for (Diary d : store.diaries(d -> d.author == me.id && d.place != null)) visits.merge(d.place, 1, Integer::sum);
            List<Place> l = new ArrayList<>(visits.keySet());
            l.sort(comparingInt((Place p) -> visits.get(p)).reversed());
            return businesses(r, l, 0, r.d("lat"), r.d("lon"));
        });
        on("/locations/user", r -> {
            User u = userOf(r.argInt(0));
            return businesses(r, Store.newest(store.placeLikes, k -> k.user == u.id).stream().map(k -> store.place(k.item)).collect(toList()), 1, 0, 0);
        });
        on("/locations/uservisit", r -> {
            User u = userOf(r.argInt(0));
            List<Place> l = store.diaries(d -> d.author == u.id && d.place != null).stream().map(d -> d.place).distinct().collect(toList());
            return businesses(r, l, 1, 0, 0);
        });
        on("/locations/home", r -> obj("suggests", store.home));
        on("/location/detail", r -> {
            Place p = placeOf(r.argInt(0));
            User v = viewer(r);
            Map<String, Object> basic = store.business(p, v, 0, 0);
            Map<String, Object> detail = new LinkedHashMap<>(basic);
            detail.remove("location");
            detail.remove("signature_dishes");
            List<Diary> there = store.diaries(d -> d.place == p);
            detail.putAll(obj("business_basic", basic, "diaries_count", there.size(),
                    "like_state", v != null && Store.link(store.placeLikes, v.id, p.id) != null ? 1 : 0, "want_state", 0, "visit_state", 0,
                    "comments", List.of(), "diaries", there.stream().limit(3).map(d -> store.diary(d, v)).collect(toList()),
                    "like_users", Store.newest(store.placeLikes, k -> k.item == p.id).stream().limit(10)
                            .map(k -> store.userBasic(store.user(k.user), v)).collect(toList())));
            return obj("business_detail", detail);
        });
        on("/location/like", r -> {
            User me = me(r);
            Place p = placeOf(r.i("id"));
            Store.addLink(store.placeLikes, me.id, p.id);
            return obj();
        });
        on("/location/unlike", r -> {
            store.placeLikes.remove(Store.link(store.placeLikes, me(r).id, placeOf(r.i("id")).id));
            return obj();
        });
        on("/location/likes", r -> {
            Place p = placeOf(r.argInt(0));
            return users(r, Store.newest(store.placeLikes, k -> k.item == p.id), 1);
        });
        on("/location/add", r -> {
            User me = me(r);
            need(!r.p("name").isEmpty(), "请填写餐厅名称");
            Place p = store.addPlace(r.p("name"), cityParam(r), r.d("lat"), r.d("lon"));
            p.address = r.p("address");
            p.tel = r.p("tel");
            return obj("location", store.location(p));
        });
        on("/location/citylist", r -> obj("cities", store.cities.stream().map(c -> obj("id", c.id, "city", c.name,
                "province", c.province, "country", c.country, "district", "", "street", "")).collect(toList())));
        on("/location/districtlist", r -> obj("districts", store.districts.stream().filter(d -> d.city.equals(r.p("city_id")))
                .map(d -> obj("id", d.id, "name", d.name, "city_id", integer(d.city), "city_name", store.cityName(d.city))).collect(toList())));
        on("/location/checkcity", r -> {
            String name = r.p("city_name").replaceAll("市$", "");
            need(!name.isEmpty(), "无法识别所在城市");
            City c = store.cities.stream().filter(x -> x.name.replaceAll("市$", "").equals(name)).findFirst()
                    .orElseGet(() -> store.addCity("", name, name, r.p("country_name")));
            return obj("city_id", c.id);
        });
    }

    // ---- messages, notices, device ----

    private List<Message> inbox(User me, Predicate<Message> keep) {
        return Store.newest(store.messages, m -> m.to == me.id && keep.test(m));
    }

    private void messages() {
        on("/user/allmessages", r -> {
            List<Message> l = page(inbox(me(r), m -> m.category == r.i("type")), r.argInt(0), r.argInt(1));
            List<Object> out = l.stream().map(store::message).collect(toList());
            l.forEach(m -> m.read = true);
            return obj("messages", out);
        });
        on("/user/deletemsg", r -> {
            Message m = inbox(me(r), x -> x.id == r.argInt(0)).stream().findFirst().orElseThrow(() -> new Fail("消息不存在"));
            store.messages.remove(m);
            return obj();
        });
        on("/user/unreadmsg", r -> {
            List<Message> unread = inbox(me(r), m -> !m.read);
            need(!unread.isEmpty(), "没有新消息");
            Map<Integer, Integer> per = new TreeMap<>();
            for (Message m : unread) per.merge(m.category, 1, Integer::sum);
            return obj("unread_count", unread.size(), "message_type", unread.get(0).category, "message", store.message(unread.get(0)),
                    "unread_detail", per.entrySet().stream().map(e -> obj("type", e.getKey(), "count", e.getValue())).collect(toList()));
        });
        on("/app/push", r -> obj("items", store.push));
        on("/app/broadcast", r -> {
            need(!store.broadcasts.isEmpty(), "没有新通知");
            return obj("broadcast", store.broadcasts.get(store.broadcasts.size() - 1));
        });
        on("/pad/active", r -> store.activations.computeIfAbsent(r.p("imei") + "/" + r.p("mac"),
                k -> String.format("YD%08d", store.activations.size() + 1)));
        on("/pad/exchangeAPK", r -> {
            List<Object> apks = new ArrayList<>(), promo = new ArrayList<>();
            for (Object o : store.apps) {
                Map<String, Object> app = new LinkedHashMap<>(map(o));
                app.put("result", new LinkedHashMap<>(map(o)));
                (Boolean.TRUE.equals(map(o).get("promo")) ? promo : apks).add(obj("apk", app));
            }
            return obj("apks", page(apks, r.argInt(0), r.argInt(1)), "promo_apks", promo);
        });
    }
}
