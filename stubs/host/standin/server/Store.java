// Stand-in for the app's server-side data and rules (not the app's code): an in-memory store seeded
// from stubs/data/seed.json that answers every action of https://api.example/m_api/v4.php, the
// options-data script and a Google-shaped geocoding answer. StandInServer carries it over HTTPS.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

class Store {
    static final int PAGE = 10;
    static final int NONE = 0, SUCCESS = 1, ERROR = 2, LOGIN_FAIL = 3, ALL_FIELD_REQUIRED = 4,
            USERNAME_DUPLICATE = 5, PASSWORD_WRONG = 7, EMAIL_DUPLICATE = 8;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String[] EDITABLE = {"title_e", "title_c", "type", "district", "oilbrand", "nops", "address_e",
            "address_c", "price_hr", "price_day", "price_night", "price_fullday", "price_month", "tel", "remark",
            "photo", "map_x", "map_y"};
    static final String[] DIFF = {"title_e", "title_c", "address_e", "address_c", "tel", "price_hr", "price_day",
            "price_night", "price_fullday", "price_month", "remark"};
    /** Sessions need these actions; a missing or unknown sessionID answers LOGIN_FAIL. */
    static final Set<String> NEED_SESSION = new HashSet<>(Arrays.asList("postComment", "pkparkingDislike",
            "postPkparking", "updateProfile", "dataModifyHistory", "dataModifyRestore", "dataModifyComparison",
            "newParkAdd", "deleteParkingRequest", "liveReportSeen", "postLiveReportComment", "postLiveData",
            "getLiveReportTicketAlert", "postLiveReportTicketAlert", "postLiveReportTicketAlertComplete",
            "editLiveReportTicketAlert"));
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Asia/Hong_Kong"));

    final Path dir;
    final JsonObject seed;
    final JsonArray users, types, districts, oilbrands, places, history = new JsonArray(), posts, lives, settings,
            devices, tickets, deletions = new JsonArray();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    long lastUpdate;
    String optionsBody;

    Store(Path dir, long previousLastUpdate) throws Exception {
        this.dir = dir;
        seed = GSON.fromJson(new String(Files.readAllBytes(dir.resolve("data/seed.json")), StandardCharsets.UTF_8), JsonObject.class);
        long now = now();
        users = arr("users");
        for (JsonElement u : users) u.getAsJsonObject().addProperty("password", md5(s(u, "password")));
        types = arr("types"); districts = arr("districts"); oilbrands = arr("oilbrands");
        places = arr("places"); posts = arr("posts"); lives = arr("liveReports");
        settings = arr("notificationSettings"); devices = arr("devices"); tickets = arr("tickets");
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject(), before = p.getAsJsonObject("before");
            JsonObject first = snapshot(p);
            if (before != null) for (String k : before.keySet()) first.add(k, before.get(k));
            addHistory(p, i(p, "add_user"), s(p, "addDate"), first);
            if (before != null) addHistory(p, i(p, "edit_user"), s(p, "editDate"), snapshot(p));
            p.addProperty("numberofupdate", before != null ? 1 : 0);
        }
        for (JsonElement e : lives) {
            relative(e.getAsJsonObject(), now, "date");
            for (JsonElement c : e.getAsJsonObject().getAsJsonArray("comments")) relative(c.getAsJsonObject(), now, "date");
        }
        for (JsonElement e : tickets) relative(e.getAsJsonObject(), now, "start_time", "end_time", "alarm_time", "date");
        lastUpdate = Math.max(now, previousLastUpdate + 1);
        JsonObject o = seed.getAsJsonObject("options").deepCopy();
        o.addProperty("status", SUCCESS);
        o.addProperty("sessionID", "");
        optionsBody = StandInServer.encrypt(GSON.toJson(o));
    }

    // ---------------------------------------------------------------- m_api/v4.php

    synchronized JsonObject handle(String action, Map<String, String> p, Map<String, byte[]> files) {
        String lang = "c".equals(p.get("Lang")) ? "c" : "e";
        String sid = p.getOrDefault("sessionID", "");
        Integer uid = sessions.get(sid);
        JsonObject r = new JsonObject();
        r.addProperty("status", SUCCESS);
        r.addProperty("sessionID", uid == null ? "" : sid);
        if (uid == null && NEED_SESSION.contains(action)) return status(r, LOGIN_FAIL);
        int page = Math.max(0, num(p, "page")), user = uid == null ? 0 : uid;
        JsonArray data = new JsonArray();
        switch (action) {
            case "getMotoData": {
                if (num(p, "id") > 0) {
                    JsonObject pl = find(places, num(p, "id"));
                    if (pl == null || pl.has("deleted")) return status(r, ERROR);
                    data.add(placeJson(pl, lang, false));
                    break;
                }
                List<JsonObject> list = select(places, pl -> !pl.has("deleted"));
                if (num(p, "lite") == 1) {
                    for (JsonObject pl : list) data.add(placeJson(pl, lang, true));
                    break;
                }
                // A point other than (0,0) is a place search: nearest first, its text being the place's name.
                double lat = dbl(p.getOrDefault("lat", "")), lng = dbl(p.getOrDefault("lng", ""));
                boolean near = lat != 0 || lng != 0;
                String q = near ? "" : p.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
                int type = num(p, "type"), brand = num(p, "oilbrand"), district = num(p, "district");
                list.removeIf(pl -> (type > 0 && i(pl, "type") != type) || (brand > 0 && i(pl, "oilbrand") != brand)
                        || (district > 0 && i(pl, "district") != district) || (!q.isEmpty()
                        && !(s(pl, "title_e") + "\n" + s(pl, "title_c") + "\n" + s(pl, "address_e") + "\n" + s(pl, "address_c")).toLowerCase(Locale.ROOT).contains(q)));
                if (near) {
                    list.sort(Comparator.comparingDouble(pl -> metres(lat, lng, d(pl, "map_x"), d(pl, "map_y"))));
                }
                for (JsonObject pl : page(list, page)) data.add(placeJson(pl, lang, false));
                break;
            }
            case "getMotoDataLastUpdateTime": {
                JsonObject o = new JsonObject();
                o.addProperty("lastUpdate", String.valueOf(lastUpdate));
                data.add(o);
                break;
            }
            case "register": {
                String name = p.getOrDefault("name", "").trim(), email = p.getOrDefault("email", "").trim(), pw = p.getOrDefault("password", "");
                if (name.isEmpty() || email.isEmpty() || pw.isEmpty()) return status(r, ALL_FIELD_REQUIRED);
                if (userBy("email", email, 0) != null) return status(r, EMAIL_DUPLICATE);
                if (userBy("name", name, 0) != null) return status(r, USERNAME_DUPLICATE);
                JsonObject u = new JsonObject();
                u.addProperty("id", nextId(users));
                u.addProperty("name", name);
                u.addProperty("email", email);
                u.addProperty("password", md5(pw));
                users.add(u);
                return r;
            }
            case "login":
            case "fblogin": {
                JsonObject u;
                if (action.equals("login")) {
                    String email = p.getOrDefault("email", "").trim(), pw = p.getOrDefault("password", "");
                    if (email.isEmpty() || pw.isEmpty()) return status(r, ALL_FIELD_REQUIRED);
                    u = userBy("email", email, 0);
                    if (u == null) return status(r, LOGIN_FAIL);
                    if (!s(u, "password").equals(pw)) return status(r, PASSWORD_WRONG);
                } else {
                    String token = p.getOrDefault("accessToken", "");
                    if (token.isEmpty()) return status(r, ALL_FIELD_REQUIRED);
                    u = first(users, x -> token.equals(s(x, "fbToken")));
                    if (u == null) {
                        u = new JsonObject();
                        int id = nextId(users);
                        u.addProperty("id", id);
                        u.addProperty("name", "Facebook user " + id);
                        u.addProperty("email", "");
                        u.addProperty("password", md5(UUID.randomUUID().toString()));
                        u.addProperty("fbToken", token);
                        users.add(u);
                    }
                }
                sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, i(u, "id"));
                if (!p.getOrDefault("pn_token", "").isEmpty()) device(p.get("pn_token"), i(u, "id"), null, p.get("os"));
                r.addProperty("sessionID", sid);
                JsonObject d = new JsonObject();
                for (String k : new String[]{"id", "name", "email", "password"}) d.add(k, u.get(k));
                r.add("data", d);
                return r;
            }
            case "updateProfile": {
                String name = p.getOrDefault("name", "").trim(), email = p.getOrDefault("email", "").trim();
                if (name.isEmpty() || email.isEmpty()) return status(r, ALL_FIELD_REQUIRED);
                if (userBy("email", email, user) != null) return status(r, EMAIL_DUPLICATE);
                if (userBy("name", name, user) != null) return status(r, USERNAME_DUPLICATE);
                JsonObject u = find(users, user);
                u.addProperty("name", name);
                u.addProperty("email", email);
                return r;
            }
            case "postNotification": {
                if (p.getOrDefault("pn_token", "").isEmpty()) return status(r, ALL_FIELD_REQUIRED);
                device(p.get("pn_token"), user, p.get("version"), p.get("os"));
                return r;
            }
            case "pkparkingList": {
                if (num(p, "pid") > 0) {
                    JsonObject post = find(posts, num(p, "pid"));
                    if (post == null) return status(r, ERROR);
                    data.add(postJson(post, lang));
                    break;
                }
                List<JsonObject> list = select(posts, x -> true);
                Collections.reverse(list);
                for (JsonObject post : page(list, page)) data.add(postJson(post, lang));
                break;
            }
            case "pkparkingComments":
            case "liveReportComments": {
                boolean live = action.startsWith("live");
                JsonObject parent = find(live ? lives : posts, num(p, live ? "live_id" : "tid"));
                if (parent == null) return status(r, ERROR);
                List<JsonObject> list = select(parent.getAsJsonArray("comments"), x -> true);
                Collections.reverse(list);
                for (JsonObject c : page(list, page)) {
                    JsonObject o = new JsonObject();
                    boolean anon = c.has("anonymous") && c.get("anonymous").getAsBoolean();
                    o.addProperty("username", anon ? "" : userName(i(c, "user")));
                    o.addProperty("name", anon ? anonymous(lang) : userName(i(c, "user")));
                    o.add("date", c.get("date"));
                    o.add("comment", c.get("comment"));
                    data.add(o);
                }
                break;
            }
            case "postComment":
            case "postLiveReportComment": {
                boolean live = action.equals("postLiveReportComment");
                JsonObject parent = find(live ? lives : posts, num(p, live ? "live_id" : "tid"));
                if (parent == null) return status(r, ERROR);
                String text = p.getOrDefault("comment", "").trim();
                if (text.isEmpty()) return status(r, ALL_FIELD_REQUIRED);
                JsonObject c = new JsonObject();
                c.addProperty("user", user);
                if (!live) c.addProperty("anonymous", num(p, "anonymous") == 1);
                if (live) c.addProperty("date", now()); else c.addProperty("date", DATE.format(Instant.now()));
                c.addProperty("comment", text);
                parent.getAsJsonArray("comments").add(c);
                return r;
            }
            case "pkparkingDislike":
            case "liveReportSeen": {
                boolean live = action.equals("liveReportSeen");
                JsonObject item = find(live ? lives : posts, num(p, live ? "live_id" : "tid"));
                if (item == null) return status(r, ERROR);
                JsonArray by = item.getAsJsonArray(live ? "seenBy" : "dislikedBy");
                boolean first = !contains(by, user);
                if (first) by.add(user);
                if (live && first) item.addProperty("seen", i(item, "seen") + 1);
                JsonObject d = new JsonObject();
                d.addProperty(live ? "seen" : "dislike", live ? i(item, "seen") : by.size());
                d.addProperty("comments", item.getAsJsonArray("comments").size());
                r.add("data", d);
                return r;
            }
            case "postPkparking": {
                String content = p.getOrDefault("content", "").trim();
                if (content.isEmpty() && !files.containsKey("image")) return status(r, ALL_FIELD_REQUIRED);
                JsonObject post = new JsonObject();
                int id = nextId(posts);
                post.addProperty("id", id);
                post.addProperty("user", user);
                post.addProperty("anonymous", num(p, "anonymous") == 1);
                post.addProperty("date", DATE.format(Instant.now()));
                post.addProperty("photo", upload(files.get("image"), "pk" + id));
                post.addProperty("content", content);
                post.add("dislikedBy", new JsonArray());
                post.add("comments", new JsonArray());
                posts.add(post);
                return r;
            }
            case "getSelectObject": {
                String[][] lists = {{"district", "districts"}, {"oilbrand", "oilbrands"}, {"type", "types"}};
                for (String[] l : lists) {
                    JsonArray a = new JsonArray();
                    for (JsonElement e : arr(l[1])) {
                        JsonObject o = new JsonObject();
                        for (String k : new String[]{"id", "name_e", "name_c"}) o.add(k, e.getAsJsonObject().get(k));
                        a.add(o);
                    }
                    r.add(l[0], a);
                }
                return r;
            }
            case "getAdsFreqCap": {
                String os = p.getOrDefault("os", "");
                for (JsonElement e : seed.getAsJsonArray("adsFreqCap")) {
                    if (!os.equals(s(e, "os"))) continue;
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.remove("os");
                    data.add(o);
                }
                break;
            }
            case "getForceUpdate": {
                JsonObject v = seed.getAsJsonObject("forceUpdate").getAsJsonObject(p.getOrDefault("os", ""));
                if (v == null) return status(r, ERROR);
                data.add(v);
                break;
            }
            case "dataModifyHistory": {
                if (find(places, num(p, "tid")) == null) return status(r, ERROR);
                List<JsonObject> list = select(history, h -> i(h, "place") == num(p, "tid"));
                Collections.reverse(list);
                for (JsonObject h : page(list, page)) {
                    JsonObject o = new JsonObject();
                    o.add("hid", h.get("hid"));
                    o.addProperty("displayName", userName(i(h, "user")));
                    o.add("date", h.get("date"));
                    o.add("title", h.getAsJsonObject("data").get("title_" + lang));
                    data.add(o);
                }
                break;
            }
            case "dataModifyRestore": {
                JsonObject pl = find(places, num(p, "id")), h = find(history, num(p, "hid"), "hid");
                if (pl == null || h == null || i(h, "place") != i(pl, "id")) return status(r, ERROR);
                JsonObject snap = h.getAsJsonObject("data");
                for (String k : EDITABLE) pl.add(k, snap.get(k));
                pl.remove("deleted");
                edited(pl, user);
                return r;
            }
            case "dataModifyComparison": {
                JsonObject pl = find(places, num(p, "id"));
                if (pl == null) return status(r, ERROR);
                JsonObject cur = snapshot(pl), old;
                List<JsonObject> hs = select(history, h -> i(h, "place") == i(pl, "id"));
                if (num(p, "comparewith") > 0) {
                    JsonObject h = find(history, num(p, "comparewith"), "hid");
                    if (h == null || i(h, "place") != i(pl, "id")) return status(r, ERROR);
                    old = h.getAsJsonObject("data");
                } else {
                    old = hs.size() > 1 ? hs.get(hs.size() - 2).getAsJsonObject("data") : cur;
                }
                JsonObject diff = new JsonObject();
                for (String k : DIFF) diff.addProperty(k, s(old, k).equals(s(cur, k)) ? "" : s(old, k) + " -> " + s(cur, k));
                cur = cur.deepCopy();
                old = old.deepCopy();
                cur.addProperty("id", i(pl, "id"));
                old.addProperty("id", i(pl, "id"));
                r.add("new", cur);
                r.add("old", old);
                r.add("diff", diff);
                return r;
            }
            case "newParkAdd": {
                int id = num(p, "id");
                JsonObject pl = id > 0 ? find(places, id) : new JsonObject();
                if (pl == null) return status(r, ERROR);
                String te = p.getOrDefault("title_e", s(pl, "title_e")).trim(), tc = p.getOrDefault("title_c", s(pl, "title_c")).trim();
                int type = p.containsKey("type") ? num(p, "type") : i(pl, "type"), district = p.containsKey("district") ? num(p, "district") : i(pl, "district");
                double x = p.containsKey("map_x") ? dbl(p.get("map_x")) : d(pl, "map_x"), y = p.containsKey("map_y") ? dbl(p.get("map_y")) : d(pl, "map_y");
                if ((te.isEmpty() && tc.isEmpty()) || find(types, type) == null || find(districts, district) == null || x == 0 || y == 0)
                    return status(r, ALL_FIELD_REQUIRED);
                for (String k : EDITABLE) {
                    if (k.equals("photo") || !p.containsKey(k) && id > 0) continue;
                    String v = p.getOrDefault(k, "").trim();
                    if (k.equals("map_x") || k.equals("map_y")) pl.addProperty(k, dbl(v));
                    else if (k.equals("type") || k.equals("district") || k.equals("oilbrand") || k.equals("nops")) pl.addProperty(k, num(p, k));
                    else pl.addProperty(k, v);
                }
                if (id == 0) {
                    id = nextId(places);
                    pl.addProperty("id", id);
                    pl.addProperty("photo", "");
                    for (String k : new String[]{"map_heading", "map_pitch"}) pl.addProperty(k, 0);
                    pl.addProperty("map_fov", 90);
                    pl.addProperty("add_user", user);
                    pl.addProperty("addDate", DATE.format(Instant.now()));
                    pl.addProperty("numberofupdate", 0);
                    places.add(pl);
                }
                if (files.containsKey("image")) pl.addProperty("photo", upload(files.get("image"), "park" + id + "_" + (history.size() + 1)));
                if (num(p, "id") > 0) {
                    edited(pl, user);
                } else {
                    addHistory(pl, user, s(pl, "addDate"), snapshot(pl));
                    lastUpdate = bump();
                }
                return r;
            }
            case "deleteParkingRequest": {
                JsonObject pl = find(places, num(p, "id"));
                if (pl == null || pl.has("deleted")) return status(r, ERROR);
                String reason = p.getOrDefault("reason", "").trim();
                if (reason.isEmpty()) return status(r, ALL_FIELD_REQUIRED);
                JsonObject req = first(deletions, q -> i(q, "place") == i(pl, "id") && i(q, "user") == user);
                if (req == null) {
                    req = new JsonObject();
                    req.addProperty("place", i(pl, "id"));
                    req.addProperty("user", user);
                    deletions.add(req);
                }
                req.addProperty("reason", reason);
                req.addProperty("date", DATE.format(Instant.now()));
                if (select(deletions, q -> i(q, "place") == i(pl, "id")).size() >= seed.get("deleteThreshold").getAsInt()) {
                    pl.addProperty("deleted", true);
                    lastUpdate = bump();
                }
                return r;
            }
            case "getLiveData": {
                if (num(p, "id") > 0) {
                    JsonObject l = find(lives, num(p, "id"));
                    if (l == null) return status(r, ERROR);
                    data.add(liveJson(l, lang));
                    break;
                }
                int type = num(p, "liveType");
                boolean near = !p.getOrDefault("lat", "").isEmpty() && !p.getOrDefault("lng", "").isEmpty();
                double lat = near ? dbl(p.get("lat")) : 0, lng = near ? dbl(p.get("lng")) : 0;
                List<JsonObject> list = select(lives, l -> (type <= 0 || i(l, "live_type") == type)
                        && (!near || metres(lat, lng, d(l, "map_x"), d(l, "map_y")) <= 2000));
                list.sort(Comparator.comparingLong((JsonObject l) -> -l.get("date").getAsLong()).thenComparingInt(l -> -i(l, "id")));
                for (JsonObject l : page(list, page)) data.add(liveJson(l, lang));
                break;
            }
            case "postLiveData": {
                int type = num(p, "live_type");
                double x = dbl(p.get("map_x")), y = dbl(p.get("map_y"));
                if (type <= 0 || first(seed.getAsJsonObject("options").getAsJsonObject("live_type").getAsJsonArray("e"), t -> i(t, "id") == type) == null || x == 0 || y == 0)
                    return status(r, ALL_FIELD_REQUIRED);
                JsonObject l = new JsonObject();
                int id = nextId(lives);
                l.addProperty("id", id);
                l.addProperty("user", user);
                l.addProperty("live_type", type);
                l.addProperty("live_district", num(p, "live_district"));
                for (String k : new String[]{"address_e", "address_c", "remark"}) l.addProperty(k, p.getOrDefault(k, "").trim());
                l.addProperty("map_x", x);
                l.addProperty("map_y", y);
                l.addProperty("photo", upload(files.get("image"), "live" + id));
                l.addProperty("seen", 0);
                l.add("seenBy", new JsonArray());
                l.addProperty("date", now());
                l.add("comments", new JsonArray());
                lives.add(l);
                return r;
            }
            case "getLiveDataGeoCoding": {
                for (String g : new String[]{"en", "zh_TW"}) {
                    JsonObject a = address(dbl(p.get("map_x")), dbl(p.get("map_y")), g.equals("en") ? "e" : "c");
                    if (a == null) return status(r, ERROR);
                    a.addProperty("langCode", g);
                    data.add(a);
                }
                break;
            }
            case "getLiveReportNotificationSetting":
            case "postLiveReportNotificationSetting": {
                String token = p.getOrDefault("token", "");
                if (token.isEmpty()) return status(r, ALL_FIELD_REQUIRED);
                JsonObject st = first(settings, x -> token.equals(s(x, "token")));
                boolean post = action.startsWith("post");
                if (st == null) {
                    st = new JsonObject();
                    st.addProperty("id", nextId(settings));
                    st.addProperty("token", token);
                    for (String k : new String[]{"comment", "toggle_type_1", "toggle_type_2", "toggle_type_3", "toggle_type_5", "toggle_type_6"}) st.addProperty(k, 1);
                    st.addProperty("notification_start_time", 0);
                    st.addProperty("notification_end_time", 0);
                    st.addProperty("last_update", now());
                    settings.add(st);
                }
                if (post) {
                    for (String k : new String[]{"comment", "toggle_type_1", "toggle_type_2", "toggle_type_3", "toggle_type_5", "toggle_type_6"}) st.addProperty(k, num(p, k) == 1 ? 1 : 0);
                    for (String k : new String[]{"notification_start_time", "notification_end_time"}) st.addProperty(k, lng(p.get(k)));
                    st.addProperty("last_update", now());
                    return r;
                }
                JsonObject d = st.deepCopy(), dev = first(devices, x -> token.equals(s(x, "token")));
                d.remove("token");
                d.addProperty("notification_id", dev == null ? 0 : i(dev, "id"));
                r.add("data", d);
                return r;
            }
            case "getLiveReportTicketAlert":
            case "postLiveReportTicketAlertComplete":
            case "editLiveReportTicketAlert": {
                JsonObject t = first(tickets, x -> i(x, "user") == user && !x.get("completed").getAsBoolean());
                if (action.startsWith("get")) {
                    if (t != null) { JsonObject d = t.deepCopy(); d.remove("user"); d.remove("completed"); r.add("data", d); }
                    return r;
                }
                if (t == null || (action.startsWith("edit") && i(t, "id") != num(p, "id"))) return status(r, ERROR);
                if (action.startsWith("edit")) {
                    t.addProperty("end_time", lng(p.get("end_time")));
                    t.addProperty("alarm_time", lng(p.get("alarm_time")));
                } else t.addProperty("completed", true);
                return r;
            }
            case "postLiveReportTicketAlert": {
                long start = lng(p.get("start_time")), end = lng(p.get("end_time"));
                if ((end != 0 && (start <= 0 || end <= start)) || dbl(p.get("map_x")) == 0) return status(r, ALL_FIELD_REQUIRED); // non-meter: all 0
                for (JsonObject old : select(tickets, x -> i(x, "user") == user)) old.addProperty("completed", true);
                JsonObject t = new JsonObject();
                t.addProperty("id", nextId(tickets));
                t.addProperty("user", user);
                t.addProperty("receive", num(p, "receive") == 1 ? 1 : 0);
                t.addProperty("start_time", start);
                t.addProperty("end_time", end);
                t.addProperty("alarm_time", lng(p.get("alarm_time")));
                for (String k : new String[]{"address_e", "address_c", "remark"}) t.addProperty(k, p.getOrDefault(k, ""));
                t.addProperty("map_x", dbl(p.get("map_x")));
                t.addProperty("map_y", dbl(p.get("map_y")));
                t.addProperty("date", now());
                t.addProperty("completed", false);
                tickets.add(t);
                JsonObject d = new JsonObject();
                d.add("id", t.get("id"));
                d.add("date", t.get("date"));
                r.add("data", d);
                return r;
            }
            default:
                return status(r, ERROR);
        }
        r.add("data", data);
        return r;
    }

    /** v4optionsData.php: NONE ("unchanged") when the checksum is md5 of the very body that would be sent. */
    synchronized String options(String checksum) {
        if (md5(optionsBody).equals(checksum)) {
            JsonObject r = new JsonObject();
            r.addProperty("status", NONE);
            r.addProperty("sessionID", "");
            return StandInServer.encrypt(GSON.toJson(r));
        }
        return optionsBody;
    }

    /** Google geocoding shape, from the nearest seeded district and place. */
    synchronized JsonObject geocode(double lat, double lng, String language) {
        // Google returns several results of different precision for one coordinate; this gives at
        // most one, built from the nearest seeded district and the nearest place not deleted.
        // Language "en" picks the English names and any other value picks the Chinese ones,
        // whereas Google accepts many language codes.
        JsonObject r = new JsonObject(), a = address(lat, lng, language.equals("en") ? "e" : "c");
        JsonArray results = new JsonArray();
        r.add("results", results);
        // Points outside the covered box get ZERO_RESULTS here, where Google would find an address
        // for them.
        r.addProperty("status", a == null ? "ZERO_RESULTS" : "OK");
        if (a == null) return r;
        JsonObject res = new JsonObject();
        JsonArray comps = new JsonArray();
        String[][] kinds = {{"route", "route"}, {"neighborhood", "neighborhood"}, {"district", "administrative_area_level_1"}, {"country", "country"}};
        for (String[] k : kinds) {
            if (s(a, k[0]).isEmpty()) continue;
            JsonObject c = new JsonObject();
            c.addProperty("long_name", s(a, k[0]));
            c.addProperty("short_name", s(a, k[0]));
            JsonArray t = new JsonArray();
            // Every component gets "political" as its second type, including route, which Google
            // types as route alone.
            t.add(k[1]);
            t.add("political");
            c.add("types", t);
            comps.add(c);
        }
        res.add("address_components", comps);
        res.addProperty("formatted_address", s(a, "address") + ", " + s(a, "district") + ", " + s(a, "country"));
        JsonObject loc = new JsonObject(), geo = new JsonObject();
        loc.addProperty("lat", lat);
        loc.addProperty("lng", lng);
        geo.add("location", loc);
        // The geometry holds only location, and it echoes the requested point rather than the
        // matched feature's own position. Google also gives location_type and viewport there, and
        // each of its results carries place_id and types, which this result lacks.
        res.add("geometry", geo);
        results.add(res);
        return r;
    }

    /** Photo bytes for /upload/<kind>/<name>: uploads, then seed images; "s"+name is its thumbnail. */
    synchronized byte[] image(String name) throws Exception {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        if (uploads.containsKey(name)) return uploads.get(name);
        Path f = dir.resolve("data/img").resolve(name);
        if (Files.isRegularFile(f)) return Files.readAllBytes(f);
        if (name.matches("m[ec]\\d+\\.png") && find(lives, Integer.parseInt(name.substring(2, name.length() - 4))) != null)
            return image("map.png");
        if (name.startsWith("s") && name.length() > 1) {
            String rest = name.substring(1);
            JsonObject pl = rest.matches("\\d+") ? find(places, Integer.parseInt(rest)) : null;
            return pl != null ? (s(pl, "photo").isEmpty() ? null : image(s(pl, "photo"))) : image(rest);
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    JsonObject address(double lat, double lng, String lang) {
        // Any point outside this latitude and longitude box gives null, which geocode turns into
        // ZERO_RESULTS; Google resolves points anywhere.
        if (lat < 22.15386 || lat > 22.571162 || lng < 113.772769 || lng > 114.458408) return null;
        Comparator<JsonObject> near = Comparator.comparingDouble(o -> metres(lat, lng, o.has("lat") ? d(o, "lat") : d(o, "map_x"), o.has("lng") ? d(o, "lng") : d(o, "map_y")));
        JsonObject dist = Collections.min(select(districts, x -> true), near);
        List<JsonObject> ps = select(places, x -> !x.has("deleted"));
        JsonObject pl = ps.isEmpty() ? null : Collections.min(ps, near);
        JsonObject a = new JsonObject();
        String route = pl == null ? "" : s(pl, "address_" + lang);
        String hood = pl != null && metres(lat, lng, d(pl, "map_x"), d(pl, "map_y")) <= 200 ? s(pl, "title_" + lang) : "";
        a.addProperty("district", s(dist, "name_" + lang));
        a.addProperty("country", lang.equals("e") ? "Hong Kong" : "香港");
        a.addProperty("route", route);
        a.addProperty("neighborhood", hood);
        a.addProperty("address", (hood.isEmpty() ? "" : "[" + hood + "]") + route);
        return a;
    }

    JsonObject placeJson(JsonObject pl, String lang, boolean lite) {
        JsonObject o = new JsonObject();
        String[] keys = lite ? new String[]{"id", "title_e", "title_c", "type", "map_x", "map_y"}
                : new String[]{"id", "title_e", "title_c", "type", "district", "oilbrand", "photo", "nops", "address_e", "address_c",
                "price_hr", "price_day", "price_night", "price_fullday", "price_month", "tel", "remark", "addDate",
                "numberofupdate", "editDate", "map_x", "map_y", "map_heading", "map_pitch", "map_fov"};
        for (String k : keys) o.add(k, pl.has(k) ? pl.get(k) : GSON.toJsonTree(""));
        if (lite) return o;
        o.addProperty("typeName", name(types, i(pl, "type"), lang));
        o.addProperty("districtName", name(districts, i(pl, "district"), lang));
        o.addProperty("oilbrandName", name(oilbrands, i(pl, "oilbrand"), lang));
        o.addProperty("add_admin", userName(i(pl, "add_user")));
        o.addProperty("edit_admin", userName(i(pl, "edit_user")));
        return o;
    }

    JsonObject postJson(JsonObject post, String lang) {
        JsonObject o = new JsonObject();
        boolean anon = post.get("anonymous").getAsBoolean();
        o.add("id", post.get("id"));
        o.addProperty("username", anon ? "" : userName(i(post, "user")));
        o.addProperty("name", anon ? anonymous(lang) : userName(i(post, "user")));
        for (String k : new String[]{"date", "photo", "content"}) o.add(k, post.get(k));
        o.addProperty("dislike", post.getAsJsonArray("dislikedBy").size());
        o.addProperty("comments", post.getAsJsonArray("comments").size());
        return o;
    }

    JsonObject liveJson(JsonObject l, String lang) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "live_type", "live_district", "map_x", "map_y", "photo", "remark", "seen", "date"}) o.add(k, l.get(k));
        o.addProperty("name", userName(i(l, "user")));
        o.addProperty("address", s(l, "address_" + lang));
        o.addProperty("comments", l.getAsJsonArray("comments").size());
        return o;
    }

    void edited(JsonObject pl, int user) {
        String date = DATE.format(Instant.now());
        pl.addProperty("edit_user", user);
        pl.addProperty("editDate", date);
        pl.addProperty("numberofupdate", i(pl, "numberofupdate") + 1);
        addHistory(pl, user, date, snapshot(pl));
        lastUpdate = bump();
    }

    void addHistory(JsonObject pl, int user, String date, JsonObject snap) {
        JsonObject h = new JsonObject();
        h.addProperty("hid", history.size() + 1);
        h.addProperty("place", i(pl, "id"));
        h.addProperty("user", user);
        h.addProperty("date", date);
        h.add("data", snap);
        history.add(h);
    }

    static JsonObject snapshot(JsonObject pl) {
        JsonObject o = new JsonObject();
        for (String k : EDITABLE) o.add(k, pl.has(k) ? pl.get(k) : GSON.toJsonTree(""));
        return o;
    }

    void device(String token, int user, String version, String os) {
        JsonObject d = first(devices, x -> token.equals(s(x, "token")));
        if (d == null) {
            d = new JsonObject();
            d.addProperty("id", nextId(devices));
            d.addProperty("token", token);
            devices.add(d);
        }
        if (user > 0) d.addProperty("user", user);
        if (version != null) d.addProperty("version", version);
        if (os != null) d.addProperty("os", os);
    }

    String upload(byte[] bytes, String base) {
        if (bytes == null || bytes.length == 0) return "";
        String name = base + (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' ? ".png" : ".jpg");
        uploads.put(name, bytes);
        return name;
    }

    long bump() { return Math.max(now(), lastUpdate + 1); }

    JsonObject userBy(String key, String value, int except) {
        return first(users, u -> i(u, "id") != except && s(u, key).trim().equalsIgnoreCase(value));
    }

    String userName(int id) { JsonObject u = find(users, id); return u == null ? "" : s(u, "name"); }

    static String anonymous(String lang) { return lang.equals("c") ? "匿名" : "Anonymous"; }

    static String name(JsonArray list, int id, String lang) { JsonObject o = find(list, id); return o == null ? "" : s(o, "name_" + lang); }

    JsonArray arr(String key) { return seed.has(key) ? seed.getAsJsonArray(key) : new JsonArray(); }

    static JsonObject status(JsonObject r, int status) { r.addProperty("status", status); return r; }

    static List<JsonObject> select(JsonArray a, Predicate<JsonObject> f) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (f.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject first(JsonArray a, Predicate<JsonObject> f) { List<JsonObject> l = select(a, f); return l.isEmpty() ? null : l.get(0); }

    static JsonObject find(JsonArray a, int id) { return find(a, id, "id"); }

    static JsonObject find(JsonArray a, int id, String key) { return first(a, o -> i(o, key) == id); }

    static int nextId(JsonArray a) { int max = 0; for (JsonElement e : a) max = Math.max(max, i(e, "id")); return max + 1; }

    static boolean contains(JsonArray a, int v) { for (JsonElement e : a) if (e.getAsInt() == v) return true; return false; }

    static <T> List<T> page(List<T> l, int page) { return l.subList(Math.min(l.size(), page * PAGE), Math.min(l.size(), page * PAGE + PAGE)); }

    static void relative(JsonObject o, long now, String... keys) { for (String k : keys) if (o.has(k)) o.addProperty(k, now + o.get(k).getAsLong()); }

    static String s(JsonElement o, String k) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int i(JsonElement o, String k) { try { return Integer.parseInt(s(o, k)); } catch (Exception e) { return 0; } }

    static double d(JsonElement o, String k) { return dbl(s(o, k)); }

    static int num(Map<String, String> p, String k) { try { return Integer.parseInt(p.getOrDefault(k, "").trim()); } catch (Exception e) { return 0; } }

    static double dbl(String v) { try { return Double.parseDouble(v.trim()); } catch (Exception e) { return 0; } }

    static long lng(String v) { try { return Long.parseLong(v.trim()); } catch (Exception e) { return 0; } }

    static long now() { return System.currentTimeMillis() / 1000; }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Lower-case md5 hex, as the app's AppUtils.md5 / hash compute it. */
    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
