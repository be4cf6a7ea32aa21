/*
 * Part of the stand-in API server (see ApiServer): one handler per action path that the app's BL
 * classes post to (UserBL, TimeeggBL, TimeeggPostBL, OtherBL, IMOfflineMsgBL). Each answers
 * {"success":..,"status":{"code":..,"msg":..},"data":{..}}, with a data object also on failure.
 * The acting user is the one whose auth_key the request carries.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.Store.Bag;
import standin.Store.Egg;
import standin.Store.Message;
import standin.Store.OfflineMessage;
import standin.Store.Post;
import standin.Store.PostReply;
import standin.Store.User;

/**
 * Routes each action path to its handler through a map filled in the constructor; call looks the
 * path up, runs the handler against the shared Store and turns any Failure thrown by the checks
 * into a failed Answer, so a handler returns only on success. The checks viewer, known and member
 * find the acting user from the auth key, each stricter than the one before, and many handlers
 * call one of them before they read other fields. Every list of eggs goes through eggList, which
 * keeps the eggs the viewer may see, sorts them newest first and pages them only when a page field
 * is sent.
 */
final class Actions {

    // status codes
    static final String OK = "10000";
    static final String BAD_REQUEST = "10001";
    static final String MOBILE_TAKEN = "10002";
    static final String MOBILE_UNKNOWN = "10003";
    static final String WRONG_PASSWORD = "10004";
    static final String LOGIN_REQUIRED = "10005";
    static final String CODE_WRONG = "10006";
    static final String CODE_MISSING = "10007";
    static final String NOT_FOUND = "10008";
    static final String FORBIDDEN = "10009";
    static final String UNKNOWN_ACTION = "10010";
    static final String WECHAT_LOGGED_IN = "10200";
    static final String WECHAT_NOT_BOUND = "10300";
    static final String WECHAT_TAKEN = "10501";
    static final String MOBILE_BOUND = "10502";

    /** The app version this server offers; older versions are told to update. */
    static final String CURRENT_VERSION = "1.0.0";
    static final String DOWNLOAD_NAME = "app-" + CURRENT_VERSION + ".apk";

    static final int PAGE_SIZE = 10;
    private static final long VERIFY_CODE_SECONDS = 600;

    // the system message template (JTMessage) for a comment on one's egg, and its type; the
    // app's templates have none for a follow or a like
    static final int TEMPLATE_COMMENTED = 34;
    static final int TYPE_SOCIAL = 30;

    /** One reply of the API. */
    static final class Answer {
        final boolean success;
        final String code;
        final String msg;
        final Map<String, Object> data;

        Answer(boolean success, String code, String msg, Map<String, Object> data) {
            this.success = success;
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        String toJson() {
            return Json.write(Json.obj("success", success, "status", Json.obj("code", code, "msg", msg),
                    "data", data == null ? Json.obj() : data));
        }
    }

    /** Thrown by the checks below; becomes a failed Answer. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Failure(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Store store;
    private final byte[] signingKey;
    private final Map<String, Function<Request, Answer>> handlers = new HashMap<>();

    Actions(Store store) {
        this.store = store;
        this.signingKey = store.randomHex(32).getBytes(StandardCharsets.US_ASCII);

        handlers.put("verifycodes", this::verifyCode);
        handlers.put("users/signup", this::signup);
        handlers.put("users/reset-password", this::resetPassword);
        handlers.put("users/login", this::login);
        handlers.put("users/login-by-wechat", this::loginByWechat);
        handlers.put("users/bind-wechat", this::bindWechat);
        handlers.put("users/set-deviceid", this::setDeviceId);
        handlers.put("users/settings", this::settings);
        handlers.put("users/stats", this::stats);
        handlers.put("users/get-access-token", this::accessToken);
        handlers.put("users/set-img", this::setImage);
        handlers.put("users/set-username", this::setUsername);
        handlers.put("users/is-following", this::isFollowing);
        handlers.put("users/add-following", r -> updateFollowing(r, true));
        handlers.put("users/remove-following", r -> updateFollowing(r, false));
        handlers.put("users/show-followings", this::showFollowings);
        handlers.put("users/show-followers", this::showFollowers);

        handlers.put("users/show-timeeggs", this::userEggs);
        handlers.put("teg/timeeggs/view-user-timeeggs", this::userPublicEggs);
        handlers.put("teg/timeeggs/public-timeeggs", this::publicEggs);
        handlers.put("teg/timeeggs/followings-timeeggs", this::followingsEggs);
        handlers.put("teg/timeeggs/private-timeeggs", this::privateEggs);
        handlers.put("teg/timeeggs/city-timeeggs", this::cityEggs);
        handlers.put("teg/timeeggs/user-city-timeeggs", this::userCityEggs);
        handlers.put("teg/timeeggs/liked-timeeggs", this::likedEggs);
        handlers.put("teg/timeeggs/commented-timeeggs", this::commentedEggs);

        handlers.put("teg/timeeggs", this::createEgg);
        handlers.put("teg/timeeggs/delete", this::deleteEgg);
        handlers.put("teg/timeeggs/get-timeegg", this::getEgg);
        handlers.put("teg/timeeggs/add-timebag", this::addBag);
        handlers.put("teg/timeeggs/fetch-timebags", this::eggBags);
        handlers.put("teg/timeeggs/fetch-user-timebags", this::userBags);
        handlers.put("teg/timeeggs/set-likes", this::setLike);
        handlers.put("teg/timeeggs/fetch-likers", this::likers);
        handlers.put("teg/timeeggs/posts", this::posts);
        handlers.put("teg/posts/create", this::createPost);
        handlers.put("teg/posts/delete", this::deletePost);
        handlers.put("teg/posts/reply", this::reply);

        handlers.put("messages/fetch-list", this::fetchMessages);
        handlers.put("messages/set-read", r -> changeMessages(r, false));
        handlers.put("messages/delete", r -> changeMessages(r, true));
        handlers.put("messages/save-offline-message", this::saveOffline);
        handlers.put("messages/fetch-offline-message", this::fetchOffline);
        handlers.put("messages/clear-offline-message", this::clearOffline);
        handlers.put("messages/signature", this::signature);

        handlers.put("updates/check-update", this::checkUpdate);
        handlers.put("oss/token", this::ossToken);
    }

    /** Runs one action; the caller holds the store's lock. */
    Answer call(String path, Request r) {
        Function<Request, Answer> handler = handlers.get(path);
        if (handler == null) return fail(UNKNOWN_ACTION, "unknown action: " + path);
        try {
            return handler.apply(r);
        } catch (Failure f) {
            return fail(f.code, f.getMessage());
        }
    }

    private static Answer ok(Map<String, Object> data) {
        return new Answer(true, OK, "OK", data);
    }

    private static Answer fail(String code, String msg) {
        return new Answer(false, code, msg, Json.obj());
    }

    // ---- checks ------------------------------------------------------------------------------

    /** The user of the request's auth key, or null. */
    private User viewer(Request r) {
        return store.userByKey(r.authKey);
    }

    /** Any known user, the anonymous one included. */
    private User known(Request r) {
        User u = viewer(r);
        if (u == null) throw new Failure(LOGIN_REQUIRED, "unknown or missing auth_key");
        return u;
    }

    /** A logged-in user other than the anonymous one. */
    private User member(Request r) {
        User u = known(r);
        if (u.id == Store.ANONYMOUS_ID) throw new Failure(LOGIN_REQUIRED, "log in first");
        return u;
    }

    /** A user id field that names the actor must be the actor's own id, when it is sent. */
    private static void self(User me, Request r, String key) {
        if (r.get(key).isEmpty()) return;
        if (r.getInt(key, -1) != me.id) throw new Failure(FORBIDDEN, key + " is not your own user id");
    }

    private User userField(Request r, String key) {
        User u = store.users.get(r.getInt(key, -1));
        if (u == null) throw new Failure(NOT_FOUND, "no such user: " + key + "=" + r.get(key));
        return u;
    }

    private static String required(Request r, String key) {
        String v = r.get(key).trim();
        if (v.isEmpty()) throw new Failure(BAD_REQUEST, key + " is required");
        return v;
    }

    /** An egg the viewer may see, by its access token. */
    private Egg eggByToken(Request r, User viewer) {
        Egg e = store.eggByToken(required(r, "access_token"));
        return checkVisible(e, viewer);
    }

    private static Egg checkVisible(Egg e, User viewer) {
        if (e == null || e.deleted) throw new Failure(NOT_FOUND, "no such time egg");
        if (!Store.visible(e, viewer)) throw new Failure(FORBIDDEN, "this time egg is private");
        return e;
    }

    private void checkCode(String mobile, String code) {
        Store.VerifyCode vc = store.verifyCodes.get(mobile);
        if (vc == null || vc.expiresAt < Store.now()) {
            throw new Failure(CODE_MISSING, "no valid verify code for this mobile; ask for one");
        }
        if (!vc.code.equals(code.trim())) throw new Failure(CODE_WRONG, "wrong verify code");
        store.verifyCodes.remove(mobile);
    }

    // ---- accounts ----------------------------------------------------------------------------

    private Answer verifyCode(Request r) {
        String id = required(r, "id");
        // four digits: the app's forms take no other length (Util.isVerifycodeValid)
        int code = 1000 + store.random.nextInt(9000);
        store.verifyCodes.put(id, new Store.VerifyCode(String.valueOf(code), Store.now() + VERIFY_CODE_SECONDS));
        String zone = r.get("zone_code");
        return ok(Json.obj("verifycode", code, "isInternational", !zone.isEmpty() && !zone.equals("0086"),
                "server", Json.obj("name", "standin")));
    }

    private Answer signup(Request r) {
        String mobile = required(r, "mobile");
        String password = r.get("password");
        if (password.isEmpty()) throw new Failure(BAD_REQUEST, "password is required");
        if (store.userByMobile(mobile) != null) throw new Failure(MOBILE_TAKEN, "this mobile is already registered");
        checkCode(mobile, r.get("verifycode"));
        User u = store.newUser(mobile);
        store.setPassword(u, password);
        return ok(Store.userJson(u));
    }

    private Answer resetPassword(Request r) {
        String mobile = required(r, "mobile");
        String password = r.get("password");
        if (password.isEmpty()) throw new Failure(BAD_REQUEST, "password is required");
        User u = store.userByMobile(mobile);
        if (u == null) throw new Failure(MOBILE_UNKNOWN, "this mobile is not registered");
        checkCode(mobile, r.get("verifycode"));
        store.setPassword(u, password);
        return ok(Json.obj("user_id", u.id));
    }

    private Map<String, Object> loginData(User u) {
        Map<String, Object> data = Store.userJson(u);
        data.put("auth_key", store.newAuthKey(u));
        data.put("mobile", u.mobile);
        return data;
    }

    private Answer login(Request r) {
        User u = store.userByMobile(required(r, "mobile"));
        if (u == null) throw new Failure(MOBILE_UNKNOWN, "this mobile is not registered");
        if (!store.checkPassword(u, r.get("password"))) throw new Failure(WRONG_PASSWORD, "wrong password");
        return ok(loginData(u));
    }

    /**
     * There is no WeChat server here, so the auth code itself names the WeChat account: code "c"
     * is the account with unionid "unionid-c", openid "openid-c" and nickname "WeChat c".
     */
    private Answer loginByWechat(Request r) {
        String code = required(r, "code");
        User u = store.userByUnionid("unionid-" + code);
        if (u != null) {
            return new Answer(true, WECHAT_LOGGED_IN, "logged in with WeChat", loginData(u));
        }
        return new Answer(true, WECHAT_NOT_BOUND, "this WeChat account is not bound to a mobile yet",
                Json.obj("userinfo", Json.obj("unionid", "unionid-" + code, "openid", "openid-" + code,
                        "nickname", "WeChat " + code, "headimgurl", "")));
    }

    /** Binds a WeChat account to a mobile (made a new account when not registered) and logs in. */
    private Answer bindWechat(Request r) {
        String unionid = required(r, "unionid");
        String mobile = required(r, "mobile");
        if (!mobile.startsWith("00")) mobile = "00" + r.get("cc").trim() + mobile;
        User byUnion = store.userByUnionid(unionid);
        User byMobile = store.userByMobile(mobile);
        if (byUnion != null && byUnion != byMobile) {
            throw new Failure(WECHAT_TAKEN, "this WeChat account is already bound to another mobile");
        }
        if (byMobile != null && !byMobile.unionid.isEmpty() && !byMobile.unionid.equals(unionid)) {
            throw new Failure(MOBILE_BOUND, "this mobile is already bound to another WeChat account");
        }
        checkCode(mobile, r.get("verifycode"));
        User u = byMobile;
        if (u == null) {
            u = store.newUser(mobile);
            String nickname = r.get("nickname").trim();
            if (!nickname.isEmpty()) u.username = nickname;
        }
        u.unionid = unionid;
        u.openid = r.get("openid");
        if (u.imgUrl.isEmpty()) u.imgUrl = r.get("headimgurl");
        return ok(loginData(u));
    }

    private Answer setDeviceId(Request r) {
        User me = known(r);
        self(me, r, "user_id");
        me.deviceId = r.get("device_id");
        return ok(Json.obj("user_id", me.id, "device_id", me.deviceId));
    }

    private Answer settings(Request r) {
        User u = userField(r, "user_id");
        Map<String, Object> data = Store.userJson(u);
        data.put("timeegg_count", store.eggsOf(u, viewer(r)).size());
        data.put("follower_count", store.followers(u).size());
        data.put("following_count", u.followings.size());
        return ok(data);
    }

    private Answer stats(Request r) {
        User u = userField(r, "user_id");
        return ok(Json.obj("user_id", u.id, "stats", store.stats(u)));
    }

    private Answer accessToken(Request r) {
        User u = userField(r, "user_id");
        return ok(Json.obj("user_id", u.id, "access_token", u.accessToken));
    }

    private Answer setImage(Request r) {
        User me = member(r);
        self(me, r, "user_id");
        List<Request.Upload> files = r.files("user_img");
        if (files.isEmpty()) throw new Failure(BAD_REQUEST, "the image file user_img is required");
        me.imgUrl = store.saveMedia(files.get(0));
        return ok(Json.obj("user_id", me.id, "img_url", me.imgUrl));
    }

    private Answer setUsername(Request r) {
        User me = member(r);
        self(me, r, "user_id");
        String name = required(r, "username");
        if (name.length() > 30) throw new Failure(BAD_REQUEST, "username is too long");
        me.username = name;
        return ok(Json.obj("user_id", me.id, "username", me.username));
    }

    private Answer isFollowing(Request r) {
        User from = userField(r, "from_uid");
        User to = userField(r, "to_uid");
        return ok(Json.obj("isFollowing", from.followings.contains(to.id)));
    }

    private Answer updateFollowing(Request r, boolean follow) {
        User me = member(r);
        self(me, r, "from_uid");
        User to = userField(r, "to_uid");
        if (follow) {
            if (to == me) throw new Failure(BAD_REQUEST, "you cannot follow yourself");
            if (to.id == Store.ANONYMOUS_ID) throw new Failure(BAD_REQUEST, "the anonymous user cannot be followed");
            me.followings.add(to.id);
        } else {
            me.followings.remove(to.id);
        }
        return ok(Json.obj("from_uid", me.id, "to_uid", to.id, "isFollowing", follow));
    }

    private Answer showFollowings(Request r) {
        User u = userField(r, "user_id");
        List<Object> list = new ArrayList<>();
        for (int id : u.followings) {
            User f = store.users.get(id);
            if (f != null) list.add(Store.userJson(f));
        }
        return ok(Json.obj("user_id", u.id, "followings", list));
    }

    private Answer showFollowers(Request r) {
        User u = userField(r, "user_id");
        List<Object> list = new ArrayList<>();
        for (User f : store.followers(u)) list.add(Store.userJson(f));
        return ok(Json.obj("user_id", u.id, "followers", list));
    }

    // ---- egg lists ---------------------------------------------------------------------------

    /**
     * The eggs the viewer may see that pass the filter, newest first, as
     * {user_id, username, img_url, timeeggs[]}; with a "page" field (counted from 0, as the app counts) only that page of
     * PAGE_SIZE eggs, plus page and total.
     */
    private Answer eggList(Request r, User subject, Predicate<Egg> filter) {
        User viewer = viewer(r);
        List<Egg> list = new ArrayList<>();
        for (Egg e : store.eggs.values()) {
            if (Store.visible(e, viewer) && filter.test(e)) list.add(e);
        }
        list.sort(Comparator.comparingLong((Egg e) -> e.createdAt).thenComparingInt(e -> e.id).reversed());
        int total = list.size();
        boolean paged = r.has("page");
        int page = Math.max(0, r.getInt("page", 0));
        if (paged) {
            int from = Math.min(total, page * PAGE_SIZE);
            list = list.subList(from, Math.min(total, from + PAGE_SIZE));
        }
        List<Object> json = new ArrayList<>();
        for (Egg e : list) json.add(store.eggJson(e, viewer));
        Map<String, Object> data = Json.obj("user_id", subject == null ? 0 : subject.id,
                "username", subject == null ? "" : subject.username,
                "img_url", subject == null ? "" : subject.imgUrl);
        if (paged) {
            data.put("page", page);
            data.put("page_size", PAGE_SIZE);
            data.put("total", total);
        }
        data.put("timeeggs", json);
        return ok(data);
    }

    /** The user of an optional user_id field (null when absent or unknown). */
    private User optionalUser(Request r) {
        return store.users.get(r.getInt("user_id", -1));
    }

    private Answer userEggs(Request r) {
        User u = userField(r, "user_id");
        return eggList(r, u, e -> e.owner == u);
    }

    private Answer userPublicEggs(Request r) {
        User u = userField(r, "user_id");
        return eggList(r, u, e -> e.owner == u && e.isPublic);
    }

    private Answer publicEggs(Request r) {
        return eggList(r, optionalUser(r), e -> e.isPublic);
    }

    private Answer followingsEggs(Request r) {
        User u = userField(r, "user_id");
        return eggList(r, u, e -> e.isPublic && u.followings.contains(e.owner.id));
    }

    private Answer privateEggs(Request r) {
        User u = userField(r, "user_id");
        if (viewer(r) != u) throw new Failure(FORBIDDEN, "private time eggs are shown only to their owner");
        return eggList(r, u, e -> e.owner == u && !e.isPublic);
    }

    private Answer cityEggs(Request r) {
        String city = required(r, "city");
        return eggList(r, viewer(r), e -> e.isPublic && e.city.equals(city));
    }

    private Answer userCityEggs(Request r) {
        String city = required(r, "city");
        User u = userField(r, "user_id");
        return eggList(r, u, e -> e.owner == u && e.city.equals(city));
    }

    private Answer likedEggs(Request r) {
        User u = userField(r, "user_id");
        return eggList(r, u, e -> e.likers.contains(u.id));
    }

    private Answer commentedEggs(Request r) {
        User u = userField(r, "user_id");
        return eggList(r, u, e -> {
            for (Post p : store.posts.values()) {
                if (p.egg != e) continue;
                if (p.author == u) return true;
                for (PostReply pr : p.replies) {
                    if (pr.author == u) return true;
                }
            }
            return false;
        });
    }

    // ---- eggs and bags -----------------------------------------------------------------------

    /** Adds the uploaded imageFiles[] to a bag: videos as its video, the rest as images. */
    private void addMedia(Bag bag, Request r) {
        for (Request.Upload up : r.files("imageFiles[]")) {
            String url = store.saveMedia(up);
            if (up.contentType.toLowerCase().startsWith("video/")) bag.video = url;
            else bag.images.add(url);
        }
    }

    private static long seconds(String text, long def) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String text(Request r, String key) {
        String v = r.get(key).trim();
        return v.equalsIgnoreCase("null") ? "" : v;
    }

    private Answer createEgg(Request r) {
        User me = member(r);
        self(me, r, "user_id");
        Egg e = store.newEgg(me, store.randomHex(12));
        e.title = text(r, "title");
        e.description = text(r, "description");
        e.tgTime = seconds(r.get("tg_time"), e.createdAt);
        e.isLocked = r.getInt("isLocked", 0);
        e.city = text(r, "city");
        e.country = text(r, "country");
        e.longitude = text(r, "longitude").isEmpty() ? "0" : text(r, "longitude");
        e.latitude = text(r, "latitude").isEmpty() ? "0" : text(r, "latitude");
        e.location = text(r, "location");
        String type = r.get("type");
        e.isPublic = !(type.equals(Store.TYPE_PRIVATE) || type.equals("30"));
        Bag first = store.newBag(e);
        first.content = e.description;
        first.moods = text(r, "moods");
        first.time = e.tgTime;
        addMedia(first, r);
        return ok(store.eggJson(e, me));
    }

    private Answer deleteEgg(Request r) {
        User me = member(r);
        Egg e = eggByToken(r, me);
        if (e.owner != me) throw new Failure(FORBIDDEN, "only the owner may delete a time egg");
        e.deleted = true;
        e.updatedAt = Store.now();
        return ok(Json.obj("tg_id", e.id, "access_token", e.token));
    }

    private Answer getEgg(Request r) {
        User viewer = viewer(r);
        Egg e = store.eggByToken(required(r, "access_token"));
        if (e == null) throw new Failure(NOT_FOUND, "no such time egg");
        if (!e.deleted) checkVisible(e, viewer);
        return ok(store.eggJson(e, viewer));
    }

    private Answer addBag(Request r) {
        User me = member(r);
        Egg e = eggByToken(r, me);
        if (e.owner != me) throw new Failure(FORBIDDEN, "only the owner may add to a time egg");
        Bag bag = store.newBag(e);
        bag.content = text(r, "content");
        bag.moods = text(r, "moods");
        bag.time = seconds(r.get("bag_time"), bag.createdAt);
        addMedia(bag, r);
        e.updatedAt = Store.now();
        return ok(Json.obj("bg_id", bag.id, "bag_token", bag.token, "timebag", Store.bagJson(bag)));
    }

    private Answer eggBags(Request r) {
        Egg e = eggByToken(r, viewer(r));
        List<Object> list = new ArrayList<>();
        for (Bag b : e.bags) list.add(Store.bagJson(b));
        return ok(Json.obj("access_token", e.token, "timebags", list));
    }

    private Answer userBags(Request r) {
        User u = userField(r, "user_id");
        List<Bag> bags = new ArrayList<>();
        for (Egg e : store.eggsOf(u, viewer(r))) bags.addAll(e.bags);
        bags.sort(Comparator.comparingLong((Bag b) -> b.createdAt).thenComparingInt(b -> b.id));
        List<Object> list = new ArrayList<>();
        for (Bag b : bags) list.add(Store.bagJson(b));
        return ok(Json.obj("user_id", u.id, "timebags", list));
    }

    private Answer setLike(Request r) {
        User me = member(r);
        self(me, r, "user_id");
        Egg e = checkVisible(store.eggs.get(r.getInt("tg_id", -1)), me);
        boolean like = r.get("isLike").trim().equals("1");
        if (like) {
            e.likers.add(me.id);
        } else {
            e.likers.remove(me.id);
        }
        return ok(Json.obj("tg_id", e.id, "isLike", like, "like_count", e.likers.size()));
    }

    private Answer likers(Request r) {
        Egg e = checkVisible(store.eggs.get(r.getInt("tg_id", -1)), viewer(r));
        List<Object> list = new ArrayList<>();
        for (int id : e.likers) {
            User u = store.users.get(id);
            if (u != null) list.add(Store.userJson(u));
        }
        return ok(Json.obj("tg_id", e.id, "users", list));
    }

    // ---- posts and replies -------------------------------------------------------------------

    private void notifyComment(User author, Egg e) {
        if (e.owner == author) return;
        store.addMessage(e.owner, TEMPLATE_COMMENTED, TYPE_SOCIAL, List.of(
                Json.obj("label", author.username, "user_id", author.id),
                Json.obj("label", e.title, "tg_id", e.token)));
    }

    private Answer posts(Request r) {
        Egg e = eggByToken(r, viewer(r));
        List<Object> list = new ArrayList<>();
        for (Post p : store.posts.values()) {
            if (p.egg == e) list.add(Store.postJson(p));
        }
        return ok(Json.obj("access_token", e.token, "posts", list));
    }

    private Answer createPost(Request r) {
        User me = member(r);
        self(me, r, "author_id");
        Egg e = eggByToken(r, me);
        Post p = store.newPost(e, me, required(r, "content"));
        notifyComment(me, e);
        return ok(Store.postJson(p));
    }

    private Answer deletePost(Request r) {
        User me = member(r);
        Post p = store.posts.get(r.getInt("post_id", -1));
        if (p == null || p.egg.deleted) throw new Failure(NOT_FOUND, "no such post");
        if (p.author != me && p.egg.owner != me) {
            throw new Failure(FORBIDDEN, "only the author or the egg's owner may delete a post");
        }
        store.posts.remove(p.id);
        return ok(Json.obj("post_id", p.id));
    }

    private Answer reply(Request r) {
        User me = member(r);
        self(me, r, "author_id");
        Post p = store.posts.get(r.getInt("post_id", -1));
        if (p == null) throw new Failure(NOT_FOUND, "no such post");
        checkVisible(p.egg, me);
        int replyTo = Math.max(0, r.getInt("reply_id", 0));
        if (replyTo > 0 && p.replies.stream().noneMatch(x -> x.id == replyTo)) {
            throw new Failure(NOT_FOUND, "no such reply in this post");
        }
        PostReply pr = store.newReply(p, replyTo, me, required(r, "content"));
        notifyComment(me, p.egg);
        return ok(Store.replyJson(pr));
    }

    // ---- messages ----------------------------------------------------------------------------

    private Answer fetchMessages(Request r) {
        User me = known(r);
        self(me, r, "user_id");
        List<Message> own = store.messages.getOrDefault(me.id, new ArrayList<>());
        List<Object> list = new ArrayList<>();
        for (int i = own.size() - 1; i >= 0; i--) list.add(Store.messageJson(own.get(i)));
        return ok(Json.obj("user_id", me.id, "messages", list));
    }

    /** messages/set-read and messages/delete over message_ids[] of the user's own messages. */
    private Answer changeMessages(Request r, boolean delete) {
        User me = known(r);
        self(me, r, "user_id");
        List<String> ids = new ArrayList<>(r.all("message_ids[]"));
        ids.addAll(r.all("message_ids"));
        int changed = 0;
        Iterator<Message> it = store.messages.getOrDefault(me.id, new ArrayList<>()).iterator();
        while (it.hasNext()) {
            Message m = it.next();
            if (!ids.contains(String.valueOf(m.id))) continue;
            changed++;
            if (delete) it.remove();
            else m.read = true;
        }
        return ok(Json.obj("user_id", me.id, delete ? "deleted" : "updated", changed));
    }

    /** Keeps an instant message (a JSON object, or an array of them) for its recipient userId. */
    private Answer saveOffline(Request r) {
        member(r);
        User to = userField(r, "userId");
        Object json;
        try {
            json = Json.parse(required(r, "offlineMessages"));
        } catch (IllegalArgumentException e) {
            throw new Failure(BAD_REQUEST, "offlineMessages is not JSON: " + e.getMessage());
        }
        List<Object> items = json instanceof List ? new ArrayList<>((List<?>) json) : Collections.singletonList(json);
        for (Object item : items) {
            if (!(item instanceof Map)) throw new Failure(BAD_REQUEST, "offlineMessages must hold JSON objects");
        }
        List<OfflineMessage> box = store.offline.computeIfAbsent(to.id, k -> new ArrayList<>());
        for (Object item : items) box.add(new OfflineMessage(item));
        return ok(Json.obj("userId", to.id, "saved", items.size()));
    }

    private Answer fetchOffline(Request r) {
        User me = known(r);
        self(me, r, "userId");
        List<Object> list = new ArrayList<>();
        for (OfflineMessage m : store.offline.getOrDefault(me.id, new ArrayList<>())) {
            m.delivered = true;
            list.add(m.json);
        }
        return ok(Json.obj("userId", me.id, "OfflineMessages", list));
    }

    /** Removes the messages already fetched; any that came after the fetch stay. */
    private Answer clearOffline(Request r) {
        User me = known(r);
        self(me, r, "userId");
        List<OfflineMessage> box = store.offline.getOrDefault(me.id, new ArrayList<>());
        int before = box.size();
        box.removeIf(m -> m.delivered);
        return ok(Json.obj("userId", me.id, "cleared", before - box.size()));
    }

    /** HMAC-SHA256 of params with this server's secret, in Base64. */
    private Answer signature(Request r) {
        known(r);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            byte[] sig = mac.doFinal(r.get("params").getBytes(StandardCharsets.UTF_8));
            return ok(Json.obj("signature", Base64.getEncoder().encodeToString(sig)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- update check and OSS token ----------------------------------------------------------

    /** isUpdated is true when the sent version is not older than CURRENT_VERSION. */
    private Answer checkUpdate(Request r) {
        String version = required(r, "version");
        boolean upToDate = compareVersions(version, CURRENT_VERSION) >= 0;
        return ok(Json.obj("isUpdated", upToDate, "version", CURRENT_VERSION,
                "platform", r.get("platform"), "download_url", store.baseUrl + "/downloads/" + DOWNLOAD_NAME));
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("[^0-9]+");
        String[] pb = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    /** Fresh temporary credentials, valid for one hour. */
    private Answer ossToken(Request r) {
        User me = known(r);
        self(me, r, "user_id");
        // The key id, secret and token are random values made here, not credentials issued by any
        // storage service, so a storage service will not accept an upload signed with them; only
        // the Expiration, one hour from now, follows from the request.
        byte[] token = new byte[48];
        store.random.nextBytes(token);
        String expiration = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
        return ok(Json.obj("AccessKeyId", "STS." + store.randomHex(12), "AccessKeySecret", store.randomHex(20),
                "SecurityToken", Base64.getEncoder().encodeToString(token), "Expiration", expiration));
    }
}
