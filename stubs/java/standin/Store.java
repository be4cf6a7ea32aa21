/*
 * Part of the stand-in API server (see ApiServer): the data it keeps in memory (users, auth keys,
 * verify codes, time eggs with their bags, likes, posts and replies, uploaded media, system and
 * offline messages) and the JSON shapes the app's models read (JTTimeegg/JTTimeMapegg, JTTimebag,
 * JTUser, JTPost, JTPostreply, JTMessage). Callers hold the store's lock.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Store {

    // Seed accounts, as GalaxyApplication names them.
    static final int ANONYMOUS_ID = 1;
    static final String ANONYMOUS_KEY = "anonymous";
    static final int STAFF_ID = 2;
    static final String FEEDBACK_TOKEN = "feedback";

    static final String TYPE_PUBLIC = "TIMEEGG_TYPE_PUBLIC";
    static final String TYPE_PRIVATE = "TIMEEGG_TYPE_PRIVATE";

    static final class User {
        final int id;
        String mobile = "";
        String salt = "";
        String passwordHash = "";
        String username;
        String imgUrl = "";
        /** Names the user in share pages (users/get-access-token, cityline-share). */
        String accessToken;
        String deviceId = "";
        String unionid = "";
        String openid = "";
        final Set<Integer> followings = new LinkedHashSet<>();

        User(int id, String username) {
            this.id = id;
            this.username = username;
        }
    }

    static final class Egg {
        final int id;
        final String token;
        final User owner;
        String title = "";
        String description = "";
        long tgTime;
        int isLocked;
        String city = "";
        String country = "";
        String longitude = "0";
        String latitude = "0";
        String location = "";
        boolean isPublic = true;
        boolean deleted;
        long createdAt;
        long updatedAt;
        final List<Bag> bags = new ArrayList<>();
        final Set<Integer> likers = new LinkedHashSet<>();

        Egg(int id, String token, User owner) {
            this.id = id;
            this.token = token;
            this.owner = owner;
        }
    }

    static final class Bag {
        final int id;
        final String token;
        final Egg egg;
        String content = "";
        String moods = "";
        long time;
        long createdAt;
        String video = "";
        final List<String> images = new ArrayList<>();
        String longitude = "0";
        String latitude = "0";

        Bag(int id, String token, Egg egg) {
            this.id = id;
            this.token = token;
            this.egg = egg;
        }
    }

    static final class Post {
        final int id;
        final Egg egg;
        final User author;
        final String content;
        final long createdAt;
        final List<PostReply> replies = new ArrayList<>();

        Post(int id, Egg egg, User author, String content, long createdAt) {
            this.id = id;
            this.egg = egg;
            this.author = author;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    static final class PostReply {
        final int id;
        final Post post;
        /** The id of the reply this one answers, or 0 when it answers the post. */
        final int replyTo;
        final User author;
        final String content;
        final long createdAt;

        PostReply(int id, Post post, int replyTo, User author, String content, long createdAt) {
            this.id = id;
            this.post = post;
            this.replyTo = replyTo;
            this.author = author;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    static final class Media {
        final byte[] data;
        final String contentType;

        Media(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    static final class Message {
        final int id;
        final int templateId;
        final int type;
        final List<Object> variables;
        final long createdAt;
        boolean read;

        Message(int id, int templateId, int type, List<Object> variables, long createdAt) {
            this.id = id;
            this.templateId = templateId;
            this.type = type;
            this.variables = variables;
            this.createdAt = createdAt;
        }
    }

    static final class OfflineMessage {
        final Object json;
        /** Set once fetched; clear-offline-message removes only delivered messages. */
        boolean delivered;

        OfflineMessage(Object json) {
            this.json = json;
        }
    }

    static final class VerifyCode {
        final String code;
        final long expiresAt;

        VerifyCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    /** "https://127.0.0.1:PORT", the root of media and download URLs. */
    final String baseUrl;
    final SecureRandom random = new SecureRandom();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> authKeys = new HashMap<>();
    final Map<String, VerifyCode> verifyCodes = new HashMap<>();
    final Map<Integer, Egg> eggs = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Media> media = new HashMap<>();
    final Map<Integer, List<Message>> messages = new HashMap<>();
    final Map<Integer, List<OfflineMessage>> offline = new HashMap<>();

    private int nextUserId = 100;
    /** Eggs and bags share one counter: an egg's first bag takes the egg's own id. */
    private int nextEggId = 1;
    private int nextPostId = 1;
    private int nextReplyId = 1;
    private int nextMediaId = 1;
    private int nextMessageId = 1;

    Store(String baseUrl) {
        this.baseUrl = baseUrl;

        User anonymous = new User(ANONYMOUS_ID, "Anonymous");
        anonymous.accessToken = randomHex(16);
        users.put(anonymous.id, anonymous);
        authKeys.put(ANONYMOUS_KEY, anonymous);

        User staff = new User(STAFF_ID, "Staff");
        staff.accessToken = randomHex(16);
        users.put(staff.id, staff);

        long now = now();
        Egg feedback = newEgg(staff, FEEDBACK_TOKEN);
        feedback.title = "Feedback";
        feedback.description = "Tell us what you think: leave a comment on this egg.";
        feedback.tgTime = now;
        feedback.city = "上海市";
        feedback.country = "中国";
        feedback.latitude = "31.2304";
        feedback.longitude = "121.4737";
        feedback.location = "上海市";
        Bag bag = newBag(feedback);
        bag.content = feedback.description;
        bag.time = now;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- users -------------------------------------------------------------------------------

    User newUser(String mobile) {
        User u = new User(nextUserId++, "");
        u.username = "user" + u.id;
        u.mobile = mobile;
        u.accessToken = randomHex(16);
        users.put(u.id, u);
        return u;
    }

    void setPassword(User u, String password) {
        u.salt = randomHex(8);
        u.passwordHash = hash(u.salt, password);
    }

    boolean checkPassword(User u, String password) {
        return !u.passwordHash.isEmpty() && u.passwordHash.equals(hash(u.salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh auth key for a login; earlier keys of the user stay valid. */
    String newAuthKey(User u) {
        String key = randomHex(16);
        authKeys.put(key, u);
        return key;
    }

    User userByKey(String key) {
        return key == null || key.isEmpty() ? null : authKeys.get(key);
    }

    User userByMobile(String mobile) {
        if (mobile.isEmpty()) return null;
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    User userByUnionid(String unionid) {
        if (unionid.isEmpty()) return null;
        for (User u : users.values()) {
            if (u.unionid.equals(unionid)) return u;
        }
        return null;
    }

    User userByAccessToken(String token) {
        for (User u : users.values()) {
            if (u.accessToken.equals(token)) return u;
        }
        return null;
    }

    List<User> followers(User u) {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (other.followings.contains(u.id)) list.add(other);
        }
        return list;
    }

    /** {user_id, username, img_url}: what JTUser(JSONObject) reads. */
    static Map<String, Object> userJson(User u) {
        return Json.obj("user_id", u.id, "username", u.username, "img_url", u.imgUrl);
    }

    /** {country_no, city_no, private_timeegg_no, public_timeegg_no} over all the user's eggs. */
    Map<String, Object> stats(User u) {
        Set<String> countries = new TreeSet<>();
        Set<String> cities = new TreeSet<>();
        int publicNo = 0;
        int privateNo = 0;
        for (Egg e : eggs.values()) {
            if (e.deleted || e.owner != u) continue;
            if (e.isPublic) publicNo++;
            else privateNo++;
            if (!e.city.isEmpty()) cities.add(e.city);
            if (!e.country.isEmpty()) countries.add(e.country);
        }
        return Json.obj("country_no", countries.size(), "city_no", cities.size(),
                "private_timeegg_no", privateNo, "public_timeegg_no", publicNo);
    }

    /**
     * The owner's cities in the order of their first egg there, over the eggs the viewer may see:
     * {current (index of the egg's city, -1 when none), city_no, order[...]}, as JTTimeMapegg
     * reads it.
     */
    Map<String, Object> cityline(User owner, User viewer, Egg current) {
        Map<String, List<Egg>> byCity = new LinkedHashMap<>();
        for (Egg e : byCreation(eggsOf(owner, viewer))) {
            if (!e.city.isEmpty()) byCity.computeIfAbsent(e.city, k -> new ArrayList<>()).add(e);
        }
        List<Object> order = new ArrayList<>();
        int currentIndex = -1;
        for (Map.Entry<String, List<Egg>> entry : byCity.entrySet()) {
            List<Egg> list = entry.getValue();
            Egg first = list.get(0);
            Egg latest = list.get(list.size() - 1);
            if (current != null && entry.getKey().equals(current.city)) currentIndex = order.size();
            order.add(Json.obj("id", order.size() + 1, "user_id", owner.id, "cityname", entry.getKey(),
                    "longitude", first.longitude, "latitude", first.latitude, "tg_no", list.size(),
                    "first_tg_id", first.id, "first_tg_time", first.tgTime,
                    "latest_tg_id", latest.id, "latest_tg_created_time", latest.createdAt));
        }
        return Json.obj("current", currentIndex, "city_no", order.size(), "order", order);
    }

    // ---- eggs and bags -----------------------------------------------------------------------

    Egg newEgg(User owner, String token) {
        Egg e = new Egg(nextEggId++, token, owner);
        e.createdAt = now();
        e.updatedAt = e.createdAt;
        eggs.put(e.id, e);
        return e;
    }

    /** The first bag of an egg takes the egg's id; later bags get ids of their own. */
    Bag newBag(Egg egg) {
        int id = egg.bags.isEmpty() ? egg.id : nextEggId++;
        Bag b = new Bag(id, randomHex(8), egg);
        b.createdAt = now();
        b.longitude = egg.longitude;
        b.latitude = egg.latitude;
        egg.bags.add(b);
        return b;
    }

    Egg eggByToken(String token) {
        for (Egg e : eggs.values()) {
            if (e.token.equals(token)) return e;
        }
        return null;
    }

    static boolean visible(Egg e, User viewer) {
        return !e.deleted && (e.isPublic || (viewer != null && viewer == e.owner));
    }

    List<Egg> eggsOf(User owner, User viewer) {
        List<Egg> list = new ArrayList<>();
        for (Egg e : eggs.values()) {
            if (e.owner == owner && visible(e, viewer)) list.add(e);
        }
        return list;
    }

    static List<Egg> byCreation(List<Egg> list) {
        list.sort(Comparator.comparingLong((Egg e) -> e.createdAt).thenComparingInt(e -> e.id));
        return list;
    }

    /** An egg as JTTimeegg/JTTimeMapegg read it, with its owner, stats, cityline and bags. */
    Map<String, Object> eggJson(Egg e, User viewer) {
        if (e.deleted) {
            // status other than "10": the app shows its "no longer exists" dialog
            return Json.obj("tg_id", e.id, "access_token", e.token, "status", "20", "title", "",
                    "tg_time", String.valueOf(e.tgTime), "type", e.isPublic ? TYPE_PUBLIC : TYPE_PRIVATE,
                    "owner", userJson(e.owner));
        }
        Map<String, Object> owner = userJson(e.owner);
        owner.put("stats", stats(e.owner));
        owner.put("cityline", cityline(e.owner, viewer, e));
        List<Object> bags = new ArrayList<>();
        for (Bag b : e.bags) bags.add(bagJson(b));
        return Json.obj("tg_id", e.id, "title", e.title, "description", e.description,
                "tg_time", String.valueOf(e.tgTime), "isLocked", e.isLocked, "city", e.city,
                "country", e.country, "longitude", e.longitude, "latitude", e.latitude,
                "location", e.location, "type", e.isPublic ? TYPE_PUBLIC : TYPE_PRIVATE,
                "status", "10", "access_token", e.token, "created_at", e.createdAt,
                "updated_at", e.updatedAt, "owner", owner, "timebags", bags);
    }

    /** A bag as JTTimebag(JSONObject) reads it. */
    static Map<String, Object> bagJson(Bag b) {
        return Json.obj("timebag_id", b.id, "bag_token", b.token, "egg_token", b.egg.token,
                "content", b.content, "moods", b.moods, "timebag_time", b.time, "created_at", b.createdAt,
                "video", b.video, "images", new ArrayList<Object>(b.images),
                "gps", Json.obj("lon", b.longitude, "lat", b.latitude));
    }

    // ---- posts -------------------------------------------------------------------------------

    Post newPost(Egg egg, User author, String content) {
        Post p = new Post(nextPostId++, egg, author, content, now());
        posts.put(p.id, p);
        return p;
    }

    PostReply newReply(Post post, int replyTo, User author, String content) {
        PostReply r = new PostReply(nextReplyId++, post, replyTo, author, content, now());
        post.replies.add(r);
        return r;
    }

    /** A post with its replies: post_id, author, username, img_url, content, updated_at, replies[]. */
    static Map<String, Object> postJson(Post p) {
        List<Object> replies = new ArrayList<>();
        for (PostReply r : p.replies) replies.add(replyJson(r));
        return Json.obj("post_id", p.id, "tg_id", p.egg.id, "access_token", p.egg.token,
                "author", p.author.id, "author_id", p.author.id, "username", p.author.username,
                "img_url", p.author.imgUrl, "content", p.content, "created_at", p.createdAt,
                "updated_at", p.createdAt, "replies", replies);
    }

    /** A reply: pr_id, post_id, reply_id (the reply it answers, 0 for the post), author, ... */
    static Map<String, Object> replyJson(PostReply r) {
        return Json.obj("pr_id", r.id, "post_id", r.post.id, "reply_id", r.replyTo,
                "author", r.author.id, "author_id", r.author.id, "username", r.author.username,
                "img_url", r.author.imgUrl, "content", r.content, "created_at", r.createdAt,
                "updated_at", r.createdAt);
    }

    // ---- media and messages ------------------------------------------------------------------

    /** Keeps an uploaded file and returns its URL on this server. */
    String saveMedia(Request.Upload up) {
        String ext = "";
        int dot = up.filename.lastIndexOf('.');
        if (dot >= 0) ext = up.filename.substring(dot + 1).toLowerCase();
        if (!ext.matches("[a-z0-9]{1,5}")) {
            String type = up.contentType.toLowerCase();
            ext = type.startsWith("video/") ? type.substring(6) : type.equals("image/png") ? "png" : "jpg";
        }
        int id = nextMediaId++;
        media.put(id, new Media(up.data, up.contentType));
        return baseUrl + "/media/" + id + "." + ext;
    }

    /** Adds a system message to a user's inbox (see JTMessage). */
    void addMessage(User to, int templateId, int type, List<Object> variables) {
        messages.computeIfAbsent(to.id, k -> new ArrayList<>())
                .add(new Message(nextMessageId++, templateId, type, variables, now()));
    }

    static Map<String, Object> messageJson(Message m) {
        return Json.obj("id", m.id, "template_id", m.templateId, "type", m.type, "isRead", m.read ? 1 : 0,
                "variables", m.variables, "created_at", m.createdAt);
    }
}
