/* Stand-in for the app's web API server (manifest meta-data HOST): its in-memory state, the seed it starts
   from (seed.json beside it: cities, districts, cuisine tags, watermarks, places, two users, a few diaries,
   apps, home tiles; the app's res/raw/location_area.json: the area names of its picker), the images it stores, and the JSON shapes
   the app's beans read, computed from that state. */
package stubserver;

import static stubserver.Json.integer;
import static stubserver.Json.list;
import static stubserver.Json.map;
import static stubserver.Json.num;
import static stubserver.Json.obj;
import static stubserver.Json.str;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Store {
    static final class User {
        int id, gender, verified, point, fc, photo, cover;
        String email = "", mobile = "", password = "", nick = "", intro = "", location = "", sign = "";
        boolean settedEmail;
        final Map<Integer, Integer> switches = new TreeMap<>(Map.of(4, 1, 5, 1, 6, 1, 8, 1));
        List<Object> addressBook = new ArrayList<>();
        final Map<Integer, Set<String>> snsFriends = new HashMap<>();
    }

    static final class Social {
        int user, channel;
        String auid, token = "", nick = "";
        long expireIn;
    }

    static final class Image {
        int id, w, h;
        String type;
        byte[] bytes;
    }

    static final class City {
        String id, name, province, country;
    }

    static final class District {
        int id;
        String name, city;
    }

    static final class Place {
        int id, district, cost, image;
        String name, address = "", city = "", tel = "", description = "";
        double lat, lon;
        final List<String[]> menu = new ArrayList<>(); // {name, cost}
    }

    static final class Watermark {
        int id, l, x, y, w, s, t, url, b, c;
        String n, d;
    }

    static final class Tag {
        int id, uses;
        String text;
    }

    static final class Mark {
        Tag tag;
        double x, y;
        int d;
    }

    static final class Dish {
        Image image, ori;
        String name = "", filter = "";
        Watermark watermark;
        final List<Mark> marks = new ArrayList<>();
    }

    static final class Diary {
        int id, author, views;
        Place place;
        String city = "", cost = "", description = "";
        long created;
        boolean featured, deleted;
        List<String> tags = new ArrayList<>(), toContacts = new ArrayList<>();
        List<Integer> toUsers = new ArrayList<>();
        final List<Dish> dishes = new ArrayList<>();
    }

    /** A follow (user follows item) or a like of a diary or place (user likes item). */
    static final class Link {
        final int user, item;
        final long at;

        Link(int user, int item, long at) {
            this.user = user;
            this.item = item;
            this.at = at;
        }
    }

    static final class Comment {
        int id, diary, user, parent;
        String content;
        long at;
    }

    static final class Message {
        int id, to, category, type, actor;
        String object, image = "", content;
        long at;
        boolean read;
    }

    final String base;
    final List<User> users = new ArrayList<>();
    final List<Social> socials = new ArrayList<>();
    final Map<Integer, Image> images = new HashMap<>();
    final List<City> cities = new ArrayList<>();
    final List<District> districts = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<Watermark> watermarks = new ArrayList<>();
    final List<Tag> tags = new ArrayList<>();
    final List<Diary> diaries = new ArrayList<>();
    final List<Link> follows = new ArrayList<>(), diaryLikes = new ArrayList<>(), placeLikes = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final Map<String, String[]> codes = new HashMap<>(); // target -> {code, purpose}
    final Map<String, String> activations = new HashMap<>(); // device -> serial
    final List<Object> apps, home, broadcasts, push;
    /** Province and city names by GB/T 2260 code, the ids the app's area picker sends (the app's res/raw/location_area.json). */
    final Map<Integer, String> areas = new HashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();

    Store(String base) {
        this.base = base;
        Map<String, Object> seed = map(resource("seed.json"));
        for (Object o : list(resource("location_area.json"))) {
            areas.put(integer(map(o).get("id")), str(map(o).get("name")));
            for (Object c : list(map(o).get("cities"))) areas.put(integer(map(c).get("id")), str(map(c).get("name")));
        }
        for (Object o : list(seed.get("cities"))) {
            Map<String, Object> m = map(o);
            addCity(str(m.get("id")), str(m.get("city")), str(m.get("province")), str(m.get("country")));
        }
        for (Object o : list(seed.get("districts"))) {
            District d = new District();
            d.id = next("district");
            d.name = str(map(o).get("name"));
            d.city = str(map(o).get("city_id"));
            districts.add(d);
        }
        for (Object o : list(seed.get("tags"))) tag(str(o));
        for (Object o : list(seed.get("watermarks"))) {
            Map<String, Object> m = map(o);
            Watermark w = new Watermark();
            w.id = next("watermark");
            w.n = str(m.get("n"));
            w.d = str(m.get("d"));
            w.l = integer(m.get("l"));
            w.x = integer(m.get("x"));
            w.y = integer(m.get("y"));
            w.w = integer(m.get("w"));
            w.s = integer(m.get("s"));
            w.t = integer(m.get("t"));
            w.url = painted("watermark " + w.n, w.w, w.w / 2).id;
            w.b = painted("header " + w.n, 640, 200).id;
            w.c = painted("popup " + w.n, 480, 320).id;
            watermarks.add(w);
        }
        for (Object o : list(seed.get("places"))) {
            Map<String, Object> m = map(o);
            Place p = addPlace(str(m.get("name")), str(m.get("city_id")), num(m.get("lat")), num(m.get("lon")));
            p.address = str(m.get("address"));
            p.tel = str(m.get("tel"));
            p.description = str(m.get("description"));
            p.district = integer(m.get("district_id"));
            p.cost = integer(m.get("cost"));
            for (Object d : list(m.get("menu"))) p.menu.add(new String[] {str(map(d).get("name")), str(map(d).get("cost"))});
            p.image = painted("place " + p.name, 400, 300).id;
        }
        for (Object o : list(seed.get("users"))) {
            Map<String, Object> m = map(o);
            User u = addUser(str(m.get("nick")), str(m.get("password")));
            u.email = str(m.get("email"));
            u.mobile = str(m.get("mobile"));
            u.settedEmail = !u.email.isEmpty();
            u.location = str(m.get("location"));
            u.intro = str(m.get("introduction"));
            u.verified = integer(m.get("verified"));
            u.photo = painted("photo " + u.nick, 160, 160).id;
        }
        long now = System.currentTimeMillis();
        for (Object o : list(seed.get("diaries"))) {
            Map<String, Object> m = map(o);
            Diary d = new Diary();
            d.author = integer(m.get("author"));
            d.place = place(integer(m.get("place")));
            d.city = d.place.city;
            d.cost = str(m.get("cost"));
            d.description = str(m.get("description"));
            d.featured = Boolean.TRUE.equals(m.get("featured"));
            for (Object t : list(m.get("tags"))) d.tags.add(str(t));
            for (Object x : list(m.get("dishes"))) {
                Map<String, Object> dm = map(x);
                Dish dish = new Dish();
                dish.name = str(dm.get("name"));
                dish.image = dish.ori = painted("dish " + dish.name, 640, 640);
                dish.watermark = watermark(integer(dm.get("w_id")));
                for (Object c : list(dm.get("cts"))) dish.marks.add(mark(map(c)));
                d.dishes.add(dish);
            }
            addDiary(d, now - (long) (num(m.get("hours_ago")) * 3600_000));
        }
        apps = list(seed.get("apps"));
        home = list(seed.get("home"));
        broadcasts = list(seed.get("broadcasts"));
        push = list(seed.get("push"));
        for (Object o : apps) map(o).put("icon", url(painted("app " + map(o).get("name"), 96, 96).id));
        for (Object o : home) map(o).put("img", url(painted("tile " + map(o).get("n"), 96, 96).id));
    }

    /** A JSON file beside this class on the class path, parsed. */
    private static Object resource(String name) {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            return Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stubserver/" + name + " is not on the class path", e);
        }
    }

    int next(String kind) {
        return seq.merge(kind, 1, Integer::sum);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String time(long at) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(at));
    }

    // ---- creating ----

    City addCity(String id, String name, String province, String country) {
        City c = new City();
        c.id = id.isEmpty() ? String.valueOf(cities.stream().mapToInt(x -> Json.integer(x.id)).max().orElse(0) + 1) : id;
        c.name = name;
        c.province = province;
        c.country = country;
        cities.add(c);
        return c;
    }

    Place addPlace(String name, String city, double lat, double lon) {
        Place p = new Place();
        p.id = next("place");
        p.name = name;
        p.city = city;
        p.lat = lat;
        p.lon = lon;
        places.add(p);
        return p;
    }

    User addUser(String nick, String password) {
        User u = new User();
        u.id = next("user");
        u.nick = nick;
        u.password = password;
        users.add(u);
        return u;
    }

    Diary addDiary(Diary d, long at) {
        d.id = next("diary");
        d.created = at;
        diaries.add(d);
        return d;
    }

    Tag tag(String text) {
        for (Tag t : tags) if (t.text.equalsIgnoreCase(text)) return t;
        Tag t = new Tag();
        t.id = next("tag");
        t.text = text;
        tags.add(t);
        return t;
    }

    /** A comment tag placed on an image, from {"t","x","y","d"}. */
    Mark mark(Map<String, Object> m) {
        Mark k = new Mark();
        k.tag = tag(str(m.get("t")).trim());
        k.tag.uses++;
        k.x = num(m.get("x"));
        k.y = num(m.get("y"));
        k.d = integer(m.get("d"));
        return k;
    }

    /** Stores image bytes; the type comes from the bytes, else from the upload's part header. */
    Image addImage(byte[] bytes, String type) {
        Image im = new Image();
        im.id = next("image");
        im.bytes = bytes;
        boolean png = bytes.length > 1 && (bytes[0] & 0xff) == 0x89, jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xff;
        im.type = png ? "image/png" : jpeg || !type.startsWith("image/") ? "image/jpeg" : type;
        int[] wh = size(bytes);
        im.w = wh[0];
        im.h = wh[1];
        images.put(im.id, im);
        return im;
    }

    /** A generated solid-colour PNG for seeded things, its colour drawn from the key. */
    Image painted(String key, int w, int h) {
        return addImage(png(w, h, key.hashCode() & 0xffffff), "image/png");
    }

    private static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0, at = 0; y < h; y++) {
            raw[at++] = 0;
            for (int x = 0; x < w; x++) {
                raw[at++] = (byte) (rgb >> 16);
                raw[at++] = (byte) (rgb >> 8);
                raw[at++] = (byte) rgb;
            }
        }
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            new DataOutputStream(ihdr).writeInt(w);
            new DataOutputStream(ihdr).writeInt(h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(o, "IHDR", ihdr.toByteArray());
            chunk(o, "IDAT", idat.toByteArray());
            chunk(o, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** Width and height read from a PNG or JPEG header; {0, 0} when unknown. */
    static int[] size(byte[] b) {
        if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return new int[] {be(b, 16, 4), be(b, 20, 4)};
        if (b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            for (int i = 2; i + 9 < b.length; ) {
                if ((b[i] & 0xff) != 0xff) break;
                int marker = b[i + 1] & 0xff;
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    return new int[] {be(b, i + 7, 2), be(b, i + 5, 2)};
                }
                i += 2 + be(b, i + 2, 2);
            }
        }
        return new int[] {0, 0};
    }

    private static int be(byte[] b, int at, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (b[at + i] & 0xff);
        return v;
    }

    // ---- finding ----

    String url(int image) {
        Image im = images.get(image);
        return im == null ? "" : base + "/img/" + im.id + (im.type.equals("image/png") ? ".png" : ".jpg");
    }

    /** The image a URL of this server (or a path /img/{id}.ext) names, or null. */
    Image image(String url) {
        int at = url.lastIndexOf("/img/");
        if (at < 0 || !(url.startsWith(base) || url.startsWith("/img/"))) return null;
        String name = url.substring(at + 5);
        int dot = name.indexOf('.');
        Image im = images.get(Json.integer(dot < 0 ? name : name.substring(0, dot)));
        return im != null && url(im.id).endsWith(url.substring(at)) ? im : null;
    }

    /** The entry with this id in a list whose ids count from 1 in order, or null. */
    static <T> T byId(List<T> l, int id) {
        return id > 0 && id <= l.size() ? l.get(id - 1) : null;
    }

    User user(int id) {
        return byId(users, id);
    }

    User userBy(String account) {
        if (account.isEmpty()) return null;
        for (User u : users) if (account.equalsIgnoreCase(u.email) || account.equals(u.mobile)) return u;
        return null;
    }

    Social social(int channel, String auid) {
        for (Social s : socials) if (s.channel == channel && s.auid.equals(auid)) return s;
        return null;
    }

    Place place(int id) {
        return byId(places, id);
    }

    City city(String id) {
        for (City c : cities) if (c.id.equals(id)) return c;
        return null;
    }

    String cityName(String id) {
        City c = city(id);
        return c == null ? "" : c.name;
    }

    Watermark watermark(int id) {
        return byId(watermarks, id);
    }

    Diary diary(int id) {
        Diary d = byId(diaries, id);
        return d == null || d.deleted ? null : d;
    }

    /** The entries of a list (kept oldest first) that pass the filter, newest first. */
    static <T> List<T> newest(List<T> all, Predicate<T> keep) {
        List<T> l = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (keep.test(all.get(i))) l.add(all.get(i));
        return l;
    }

    /** Diaries not deleted that pass the filter, newest first. */
    List<Diary> diaries(Predicate<Diary> keep) {
        return newest(diaries, d -> !d.deleted && keep.test(d));
    }

    static Link link(List<Link> all, int user, int item) {
        for (Link k : all) if (k.user == user && k.item == item) return k;
        return null;
    }

    /** Adds the link unless the user already has it; true when added. */
    static boolean addLink(List<Link> all, int user, int item) {
        if (link(all, user, item) != null) return false;
        all.add(new Link(user, item, now()));
        return true;
    }

    boolean follows(int user, int other) {
        return link(follows, user, other) != null;
    }

    int likes(Diary d) {
        return newest(diaryLikes, k -> k.item == d.id).size();
    }

    List<Comment> commentsOf(Diary d) {
        return newest(comments, c -> c.diary == d.id);
    }

    /** 0 none, 1 viewer follows u, 2 u follows viewer, 3 both, 4 u is the viewer. */
    int relationship(User viewer, User u) {
        if (viewer == null) return 0;
        if (viewer.id == u.id) return 4;
        return (follows(viewer.id, u.id) ? 1 : 0) + (follows(u.id, viewer.id) ? 2 : 0);
    }

    /** Metres from a point to a place. */
    static int distance(double lat, double lon, Place p) {
        double r = Math.PI / 180, a = Math.pow(Math.sin((p.lat - lat) * r / 2), 2)
                + Math.cos(lat * r) * Math.cos(p.lat * r) * Math.pow(Math.sin((p.lon - lon) * r / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    // ---- shapes the app's beans read ----

    Map<String, Object> userBasic(User u, User viewer) {
        String contact = "";
        if (viewer != null) {
            for (Object e : viewer.addressBook) if (sameMobile(u.mobile, str(map(e).get("mobile")))) contact = str(map(e).get("nick"));
        }
        return obj("user_id", u.id, "nick", u.nick, "user_photo", url(u.photo), "user_cover", url(u.cover),
                "location", u.location, "following_count", newest(follows, k -> k.user == u.id).size(),
                "followers_count", newest(follows, k -> k.item == u.id).size(),
                "diaries_count", diaries(d -> d.author == u.id).size(), "verified", u.verified, "point", u.point,
                "relationship", relationship(viewer, u), "weibo_nick", snsNick(u, 1), "qzone_nick", snsNick(u, 2),
                "qq_weibo_nick", snsNick(u, 5), "phone_contact_name", contact);
    }

    /** Whether two phone numbers are the same (their last 11 digits), neither of them empty. */
    static boolean sameMobile(String a, String b) {
        String d = digits(a);
        return !d.isEmpty() && d.equals(digits(b));
    }

    private static String digits(String s) {
        String d = s.replaceAll("\\D", "");
        return d.length() > 11 ? d.substring(d.length() - 11) : d;
    }

    private String snsNick(User u, int channel) {
        for (Social s : socials) if (s.user == u.id && s.channel == channel) return s.nick;
        return "";
    }

    Map<String, Object> user(User u, User viewer) {
        Map<String, Object> m = userBasic(u, viewer);
        List<Diary> own = diaries(d -> d.author == u.id);
        int liked = diaries(d -> link(diaryLikes, u.id, d.id) != null).size();
        int places = (int) own.stream().filter(d -> d.place != null).map(d -> d.place.id).distinct().count();
        m.putAll(obj("user_large_photo", url(u.photo), "introduction", u.intro, "mobile", u.mobile,
                "favorites_count", liked, "locations_count", places,
                "favor_locations_count", newest(placeLikes, k -> k.user == u.id).size(), "favor_diaries_count", liked,
                "footprints_count", (int) own.stream().filter(d -> d.place != null).count(), "recipes_count", 0));
        return m;
    }

    Map<String, Object> loginUser(User u, boolean newly) {
        List<Object> accounts = new ArrayList<>();
        for (Social s : socials) {
            // only accounts whose token the app sent (/user/bindsocialaccount): the app restores each token it gets
            if (s.user == u.id && !s.token.isEmpty()) {
                accounts.add(obj("channel", s.channel, "auid", s.auid, "token", s.token, "expire_in", s.expireIn, "nick", s.nick));
            }
        }
        Map<String, Object> b = userBasic(u, u);
        return obj("user_id", String.valueOf(u.id), "sign", u.sign, "nick", u.nick, "user_photo", url(u.photo),
                "user_large_photo", url(u.photo), "user_cover", url(u.cover), "gender", u.gender, "mobile", u.mobile,
                "email", u.email, "location", u.location, "newly", newly ? 1 : 0, "fc", u.fc, "point", u.point,
                "setted_email", u.settedEmail ? 1 : 0, "verified", u.verified, "following_count", b.get("following_count"),
                "followers_count", b.get("followers_count"), "recipes_count", 0, "diaries_count", b.get("diaries_count"),
                "social_accounts", accounts);
    }

    /** A user list entry: {"user":…, "relationship":…} plus extra pairs. */
    Map<String, Object> entry(User u, User viewer, Object... extra) {
        Map<String, Object> m = obj("user", userBasic(u, viewer), "relationship", relationship(viewer, u));
        m.putAll(obj(extra));
        return m;
    }

    Map<String, Object> location(Place p) {
        if (p == null) p = new Place();
        List<Object> dishes = new ArrayList<>();
        for (int i = 0; i < p.menu.size(); i++) dishes.add(obj("id", i + 1, "name", p.menu.get(i)[0], "cost", p.menu.get(i)[1]));
        return obj("id", p.id, "name", str(p.name), "address", p.address, "city_id", p.city, "city_name", cityName(p.city),
                "lat", p.lat, "lon", p.lon, "baidu_lat", p.lat, "baidu_lon", p.lon, "service", "", "taste", "",
                "atmosphere", "", "dishes", dishes);
    }

    /** A place in a list: distance from (lat, lon), counts, and the likers the viewer follows. */
    Map<String, Object> business(Place p, User viewer, double lat, double lon) {
        List<Diary> there = diaries(d -> d.place == p);
        Set<String> signature = new LinkedHashSet<>();
        for (String[] m : p.menu) signature.add(m[0]);
        for (Diary d : there) for (Dish x : d.dishes) if (signature.size() < 3 && !x.name.isEmpty()) signature.add(x.name);
        List<Link> likers = newest(placeLikes, k -> k.item == p.id);
        String image = p.image != 0 ? url(p.image) : there.isEmpty() ? "" : url(there.get(0).dishes.get(0).image.id);
        return obj("location", location(p),
                "signature_dishes", signature.stream().map(n -> obj("name", n)).collect(Collectors.toList()),
                "image_url", image, "description", p.description, "cost", p.cost, "telephone", p.tel,
                "distance", lat == 0 && lon == 0 ? 0 : distance(lat, lon, p),
                "comments_count", there.stream().mapToInt(d -> commentsOf(d).size()).sum(),
                "likes_count", likers.size(), "wants_count", 0,
                "visits_count", (int) there.stream().map(d -> d.author).distinct().count(),
                "friends_likes_count", viewer == null ? 0 : (int) likers.stream().filter(k -> follows(viewer.id, k.user)).count());
    }

    Map<String, Object> watermark(Watermark w) {
        return obj("w_id", w.id, "n", w.n, "d", w.d, "c", url(w.c), "b", url(w.b), "url", url(w.url), "l", w.l,
                "x", w.x, "y", w.y, "w", w.w, "s", w.s, "t", w.t);
    }

    Map<String, Object> cts(Mark k) {
        return obj("id", k.tag.id, "t", k.tag.text, "x", k.x, "y", k.y, "d", k.d);
    }

    Map<String, Object> comment(Comment c, User viewer) {
        return obj("id", c.id, "parent_id", c.parent, "item_id", c.diary, "time", time(c.at), "content", c.content,
                "user", userBasic(user(c.user), viewer));
    }

    /** A diary with everything the list and detail beans read. */
    Map<String, Object> diary(Diary d, User viewer) {
        List<Object> images = new ArrayList<>();
        for (Dish x : d.dishes) {
            String u = url(x.image.id);
            Map<String, Object> m = obj("dish_image_url", u, "ori_url", url((x.ori == null ? x.image : x.ori).id),
                    "thumb_320_url", u, "thumb_320_width", x.image.w > 0 ? 320 : 0,
                    "thumb_320_height", x.image.w > 0 ? 320 * x.image.h / x.image.w : 0, "thumb_200_url", u,
                    "image_width", x.image.w, "image_height", x.image.h, "name", x.name, "filter_name", x.filter,
                    "degree", 0, "cts", x.marks.stream().map(this::cts).collect(Collectors.toList()));
            if (x.watermark != null) m.put("watermark", watermark(x.watermark));
            images.add(m);
        }
        List<Link> likers = newest(diaryLikes, k -> k.item == d.id);
        Link mine = viewer == null ? null : link(diaryLikes, viewer.id, d.id);
        if (mine != null) {
            likers.remove(mine);
            likers.add(0, mine);
        }
        List<Comment> recent = commentsOf(d);
        return obj("diary_id", d.id, "publishtime", time(d.created), "description", d.description, "cost", d.cost,
                "likes_count", likers.size(), "comments_count", recent.size(), "views_count", d.views, "tags", d.tags,
                "images", images, "location", location(d.place), "author", userBasic(user(d.author), viewer),
                "like_state", mine == null ? 0 : 1,
                "like_users", likers.stream().limit(20).map(k -> userBasic(user(k.user), viewer)).collect(Collectors.toList()),
                "to_users", d.toUsers.stream().map(id -> userBasic(user(id), viewer)).collect(Collectors.toList()),
                "to_contacts", d.toContacts,
                "recent_comments", recent.stream().limit(3).map(c -> comment(c, viewer)).collect(Collectors.toList()));
    }

    Map<String, Object> message(Message m) {
        User actor = user(m.actor);
        return obj("id", m.id, "type_id", m.type, "object_id", m.object, "object_image_url", m.image, "content", m.content,
                "createdate", time(m.at), "read_status", m.read ? 1 : 0, "user_id", String.valueOf(m.actor),
                "avatar_url", url(actor.photo), "author_verified", actor.verified);
    }
}
