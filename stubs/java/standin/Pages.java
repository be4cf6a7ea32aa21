/*
 * Part of the stand-in API server (see ApiServer): the HTML pages the app opens in a WebView or
 * shares as links: teg/timeeggs/cityline-share (a user's cities), teg/timeeggs/wechat-share (one
 * public egg) and the web-view toy's earth and test pages. Only public eggs are shown.
 */
package standin;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import standin.Store.Bag;
import standin.Store.Egg;
import standin.Store.User;

final class Pages {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    private final Store store;

    Pages(Store store) {
        this.store = store;
    }

    /** cityline-share?access_token=(the user's access token)&mode=..; null when unknown. */
    String citylineShare(String accessToken, String mode) {
        User u = store.userByAccessToken(accessToken);
        if (u == null) return null;
        return page(u.username, "cityline " + esc(mode), userHeader(u) + cities(u));
    }

    /** wechat-share?token=(an egg's access token); null when unknown or not public. */
    String wechatShare(String token) {
        Egg e = store.eggByToken(token);
        if (e == null || !Store.visible(e, null)) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("<h1>").append(esc(e.title)).append("</h1>\n");
        sb.append("<p class=\"owner\">").append(esc(e.owner.username)).append("</p>\n");
        sb.append("<p class=\"when\">").append(DATE.format(Instant.ofEpochSecond(e.tgTime)));
        sb.append(" &middot; ").append(esc(place(e))).append("</p>\n");
        sb.append("<p>").append(esc(e.description)).append("</p>\n");
        for (Bag b : e.bags) {
            sb.append("<div class=\"bag\">");
            if (!b.content.isEmpty() && !b.content.equals(e.description)) {
                sb.append("<p>").append(esc(b.content)).append("</p>");
            }
            for (String img : b.images) sb.append("<img src=\"").append(esc(img)).append("\" width=\"200\">");
            if (!b.video.isEmpty()) sb.append("<video src=\"").append(esc(b.video)).append("\" controls></video>");
            sb.append("</div>\n");
        }
        sb.append("<h2>").append(esc(e.owner.username)).append("</h2>\n").append(cities(e.owner));
        return page(e.title, "egg", sb.toString());
    }

    /** The web-view toy's earth page: the user's cities. */
    String earth(int userId) {
        User u = store.users.get(userId);
        if (u == null) return null;
        return page(u.username, "earth", userHeader(u) + cities(u));
    }

    /** The web-view toy's test page: the user's public eggs and where they are. */
    String test(int userId) {
        User u = store.users.get(userId);
        if (u == null) return null;
        StringBuilder sb = new StringBuilder(userHeader(u)).append("<ul class=\"eggs\">\n");
        for (Egg e : Store.byCreation(store.eggsOf(u, null))) {
            sb.append("<li>").append(esc(e.title)).append(" &middot; ").append(esc(place(e)))
                    .append(" (").append(esc(e.latitude)).append(", ").append(esc(e.longitude)).append(")</li>\n");
        }
        return page(u.username, "test", sb.append("</ul>\n").toString());
    }

    private static String place(Egg e) {
        String p = e.city.isEmpty() ? e.location : e.city;
        return e.country.isEmpty() ? p : p + ", " + e.country;
    }

    private static String userHeader(User u) {
        StringBuilder sb = new StringBuilder();
        if (!u.imgUrl.isEmpty()) sb.append("<img class=\"avatar\" src=\"").append(esc(u.imgUrl)).append("\" width=\"64\">\n");
        return sb.append("<h1>").append(esc(u.username)).append("</h1>\n").toString();
    }

    /** The user's cities in the order of their first public egg there. */
    @SuppressWarnings("unchecked")
    private String cities(User u) {
        List<Object> order = (List<Object>) store.cityline(u, null, null).get("order");
        StringBuilder sb = new StringBuilder("<ol class=\"cities\">\n");
        for (Object o : order) {
            Map<String, Object> c = (Map<String, Object>) o;
            sb.append("<li>").append(esc((String) c.get("cityname"))).append(" &middot; ")
                    .append(c.get("tg_no")).append(" eggs since ")
                    .append(DATE.format(Instant.ofEpochSecond((Long) c.get("first_tg_time")))).append("</li>\n");
        }
        return sb.append("</ol>\n").toString();
    }

    private static String page(String title, String bodyClass, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body class=\"" + bodyClass + "\">\n"
                + body + "</body></html>\n";
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
