// Travel API stand-in: the in-memory travel service that stands in for the real "travelapi"
// REST service (users, sessions, tours, paragraphs, likes, comments, flights, places, tips,
// billboard, continents and countries). TravelApiServer does the HTTP side and calls handle().
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

final class TravelApi {
    // status codes of webctl/ErrorCode.java
    static final int FAIL = -1, ACCOUNT_EXISTS = -10, NO_ACCOUNT = -11, NO_SESSION = -12,
            NO_TOUR = -20, TOUR_UPDATE_DENIED = -21, TOUR_DELETE_DENIED = -22,
            PARA_TOUR_OWNER = -30, NO_PARA = -31, PARA_OWNER = -32, PARA_DELETE_DENIED = -33, PARA_NO_TOUR = -34,
            FLIGHT_EXISTS = -80, NO_FLIGHT = -81, FLIGHT_DENIED = -82, NO_REPLY = -90, REPLY_DENIED = -91,
            NO_TIP = -100, TIP_DENIED = -101, TIP_NO_PLACE = -102, NO_VISITED = -110, NO_WANNA = -120,
            UPLOAD_NO_TOUR = -130, UPLOAD_DENIED = -131, NO_GPLACE = -141, NO_SEARCH_OPTION = -160;
    static final int PUBLIC = 3, PAGE = 10;
    static final long NEW_TOUR_MS = 7L * 24 * 3600 * 1000;

    @SuppressWarnings("serial")
    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    static final class User { long id; String email = "", pw = "", nick = "", name = "", gender = "", city = "",
            hometown = "", birthday = "", avatar = "", fb, g; boolean test; }
    static final class Tour { long id, uid, created, published, updated, placeId; int access = 1; boolean ext;
            String title = "", summary = "", start = "", end = "", cover = "", url, source, country; }
    static final class Para { long id, tourId, uid, placeId; String ts = "", comment;
            List<String> photos = new ArrayList<>(), thumbs = new ArrayList<>(); }
    /** A like, comment or place tip: who, on what, when. */
    static final class Rel { long id, uid, target, time; String text; }
    static final class Flight { long id, uid, tourId; String date, number; }
    static final class Place { long id; boolean test; JsonObject detail; }

    private final JsonObject data;
    private long nextId = 1001;   // one id space for everything, so "<id>100" never names a tour here
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Tour> tours = new LinkedHashMap<>();
    private final Map<Long, Para> paras = new LinkedHashMap<>();
    private final Map<Long, Rel> tourLikes = new LinkedHashMap<>(), paraLikes = new LinkedHashMap<>(),
            tourComments = new LinkedHashMap<>(), paraComments = new LinkedHashMap<>(), tips = new LinkedHashMap<>();
    private final Map<Long, Flight> flights = new LinkedHashMap<>();
    private final Map<Long, Place> places = new LinkedHashMap<>();
    private final Set<String> visited = new LinkedHashSet<>(), wanna = new LinkedHashSet<>();   // "uid:placeId"

    TravelApi(JsonObject data) {
        this.data = data;
        for (JsonElement e : arr(data, "external_tours")) {
            JsonObject o = e.getAsJsonObject();
            Tour t = new Tour();
            t.id = o.get("id").getAsLong();
            t.ext = true;
            t.access = PUBLIC;
            t.title = s(o, "title"); t.cover = s(o, "cover_photo"); t.url = s(o, "url");
            t.source = s(o, "source"); t.country = s(o, "country"); t.start = s(o, "start_date");
            t.created = t.published = t.updated = parseIso(s(o, "create_time"), 0);
            tours.put(t.id, t);
        }
    }

    /** Answers one call; null when there is no such call. */
    synchronized JsonObject handle(String method, String svc, String rest, JsonObject b, String baseUrl) {
        try {
            JsonObject r = route(method, svc, rest, b, baseUrl);
            if (r != null && !r.has("status")) put(r, "status", 0, "description", "success");
            return r;
        } catch (ApiError e) {
            return obj("status", e.code, "description", e.getMessage());
        }
    }

    private JsonObject route(String method, String svc, String rest, JsonObject b, String baseUrl) {
        boolean byId = method.equals("PUT") || method.equals("DELETE");   // ids come from the path
        long pid = byId ? idOf(rest) : -1;
        switch (svc + "/" + (byId ? method : rest)) {
            case "User.svc/": return createUser(b);
            case "User.svc/Login": return login(b);
            case "User.svc/ExtendSession": { User u = me(b); sessions.remove(s(b, "session_key")); return session(u); }
            case "User.svc/GetUserInfo": return userInfo(profileUser(b));
            case "User.svc/Update": return updateUser(b);
            case "User.svc/UploadAvatar": return uploadAvatar(b, baseUrl);
            case "User.svc/GetUserTours": return userTours(b);
            case "User.svc/GetUserTourLikes": return userTourLikes(b);
            case "User.svc/TestCleanup": return testCleanup();
            case "Tour.svc/": return createTour(b);
            case "Tour.svc/PUT": return updateTour(tour(pid), b, false);
            case "Tour.svc/Publish": return updateTour(tour(id(b, "tour_id")), b, true);
            case "Tour.svc/DELETE": return deleteTour(tour(pid), b);
            case "Tour.svc/Read": return readTour(b, baseUrl);
            case "Tour.svc/LatestTours": return latestTours(b, false);
            case "Tour.svc/LatestExternalTours": return latestTours(b, true);
            case "Tour.svc/TourUpdateTime": { Tour t = tour(id(b, "tour_id")); return obj("update_time", iso(Math.max(t.updated, t.created))); }
            case "Paragraph.svc/": return createPara(b);
            case "Paragraph.svc/PUT": return updatePara(para(pid), b, false);
            case "Paragraph.svc/DELETE": return updatePara(para(pid), b, true);
            case "Paragraph.svc/Read": return obj("paragraph", paraJson(para(id(b, "paragraph_id")), viewer(b)));
            case "TourLike.svc/": return like(tourLikes, tour(id(b, "tour_id")).id, b, "tour_like_id");
            case "TourLike.svc/Read": return readLikes(tourLikes, tour(id(b, "tour_id")).id, b);
            case "TourLike.svc/DELETE": return unlike(tourLikes, pid, b);
            case "ParagraphLike.svc/": return like(paraLikes, para(id(b, "paragraph_id")).id, b, "paragraph_like_id");
            case "ParagraphLike.svc/Read": return readLikes(paraLikes, para(id(b, "paragraph_id")).id, b);
            case "ParagraphLike.svc/DELETE": return unlike(paraLikes, pid, b);
            case "TourComment.svc/": return obj("comment_id", addRel(tourComments, me(b).id, tour(id(b, "tour_id")).id, nz(s(b, "comment"))).id);
            case "TourComment.svc/Read": return rels(tourComments, tour(id(b, "tour_id")).id, "comments", "comment");
            case "TourComment.svc/DELETE": return deleteComment(tourComments, pid, b, true);
            case "ParagraphComment.svc/": return obj("comment_id", addRel(paraComments, me(b).id, para(id(b, "paragraph_id")).id, nz(s(b, "comment"))).id);
            case "ParagraphComment.svc/Read": return rels(paraComments, para(id(b, "paragraph_id")).id, "comments", "comment");
            case "ParagraphComment.svc/DELETE": return deleteComment(paraComments, pid, b, false);
            case "Flight.svc/": return createFlight(b);
            case "Flight.svc/Read": { Flight f = flight(id(b, "flight_id"));
                return obj("flight", obj("_id", str(f.id), "tour_id", str(f.tourId), "flight_number", f.number, "flight_date_span", f.date)); }
            case "Flight.svc/PUT": return updateFlight(flight(pid), b, false);
            case "Flight.svc/DELETE": return updateFlight(flight(pid), b, true);
            case "PlaceTip.svc/": return obj("place_tip_id", addRel(tips, me(b).id, place(id(b, "place_id")).id, nz(s(b, "tip"))).id);
            case "PlaceTip.svc/Read": return rels(tips, place(id(b, "place_id")).id, "tips", "tip");
            case "PlaceTip.svc/DELETE": return deleteTip(pid, b);
            case "VisitedPlace.svc/": return markPlace(visited, b);
            case "VisitedPlace.svc/DELETE": return unmarkPlace(visited, pid, b, NO_VISITED);
            case "WannaVisitPlace.svc/": return markPlace(wanna, b);
            case "WannaVisitPlace.svc/DELETE": return unmarkPlace(wanna, pid, b, NO_WANNA);
            case "GooglePlace.svc/": return createPlace(b);
            case "GooglePlace.svc/Read": return readPlace(b);
            case "Place.svc/Search": return searchPlaces(b);
            case "Upload.svc/InitiateDirectUpload": return initiateUpload(b);
            case "Billboard.svc/Read": return obj("content", arr(data, "billboard").deepCopy());
            case "continent.svc/Read": return areas(null, false);
            case "country.svc/Read": return areas(s(b, "locationId"), true);
            default: return null;
        }
    }

    // ---- users and sessions ----

    private JsonObject createUser(JsonObject b) {
        String email = nz(s(b, "email")).trim(), fb = s(b, "facebook_user_id"), g = s(b, "google_user_id");
        // social sign-ups get their id echoed, on -10 too: the app picks the follow-up login by it
        JsonObject r = obj("facebook_user_id", fb, "google_user_id", g);
        for (User u : users.values())
            if ((!email.isEmpty() && u.email.equalsIgnoreCase(email)) || (fb != null && fb.equals(u.fb)) || (g != null && g.equals(u.g)))
                return put(r, "status", ACCOUNT_EXISTS, "description", "account already exists");
        User u = new User();
        u.id = nextId++;
        u.email = email; u.fb = fb; u.g = g;
        u.pw = nz(s(b, "password_hash"));
        u.name = nz(s(b, "name"));
        JsonObject fbUser = b.get("facebook_user") instanceof JsonObject ? b.getAsJsonObject("facebook_user") : null;
        u.nick = first(s(b, "nick_name"), s(b, "displayName"), s(fbUser, "name"), u.name, email.replaceAll("@.*", ""));
        u.avatar = nz(s(b, "avatar_url"));
        u.test = bool(b, "is_unit_test");
        users.put(u.id, u);
        return put(r, "user_id", u.id);
    }

    private JsonObject login(JsonObject b) {
        String email = nz(s(b, "email")).trim(), fb = s(b, "facebook_user_id"), g = s(b, "google_user_id");
        for (User u : users.values())
            if (fb != null ? fb.equals(u.fb) : g != null ? g.equals(u.g)
                    : !email.isEmpty() && u.email.equalsIgnoreCase(email) && u.pw.equals(nz(s(b, "password_hash"))))
                return session(u);
        throw err(NO_ACCOUNT, "account does not exist");
    }

    private JsonObject session(User u) {
        String key = UUID.randomUUID().toString().replace("-", "");   // URL-safe
        sessions.put(key, u.id);
        return obj("session_key", key, "user_id", str(u.id));
    }

    private JsonObject userInfo(User u) {
        return obj("user", obj("id", str(u.id), "nick_name", u.nick, "name", u.name, "avatar_url", u.avatar,
                "gender", u.gender, "current_city", u.city, "hometown", u.hometown, "birthday", u.birthday));
    }

    private JsonObject updateUser(JsonObject b) {
        User u = me(b);
        if (b.has("nick_name")) u.nick = nz(s(b, "nick_name"));
        if (b.has("name")) u.name = nz(s(b, "name"));
        if (b.has("gender")) u.gender = nz(s(b, "gender"));
        if (b.has("password_hash")) u.pw = nz(s(b, "password_hash"));
        if (b.has("current_city")) u.city = nz(s(b, "current_city"));
        if (b.has("hometown")) u.hometown = nz(s(b, "hometown"));
        if (b.has("birthday")) u.birthday = nz(s(b, "birthday"));
        return new JsonObject();
    }

    private JsonObject uploadAvatar(JsonObject b, String baseUrl) {
        User u = me(b);
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(nz(s(b, "base64Img")));
        } catch (IllegalArgumentException e) {
            throw err(FAIL, "base64Img is not base64");
        }
        if (img.length == 0) throw err(FAIL, "base64Img is empty");
        boolean png = img.length > 4 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
        String key = "avatars/" + u.id + "-" + (nextId++) + (png ? ".png" : ".jpg");
        TravelApiServer.putFile(key, img, png ? "image/png" : "image/jpeg");
        u.avatar = baseUrl + key;
        return obj("avatar_url", u.avatar);
    }

    /** The user named by "uid", or the session's user when it is empty. */
    private User profileUser(JsonObject b) {
        String uid = s(b, "uid");
        User u = uid == null || uid.isEmpty() ? me(b) : users.get(idOf(uid));
        if (u == null) throw err(NO_ACCOUNT, "account does not exist");
        return u;
    }

    private JsonObject userTours(JsonObject b) {
        User u = profileUser(b), v = viewer(b);
        List<Tour> list = new ArrayList<>();
        for (Tour t : tours.values()) if (!t.ext && t.uid == u.id && visible(t, v)) list.add(t);
        list.sort((x, y) -> Long.compare(y.created, x.created));
        JsonArray a = new JsonArray();
        for (Tour t : list) a.add(summary(t));
        return obj("tours", a);
    }

    private JsonObject userTourLikes(JsonObject b) {
        User u = profileUser(b), v = viewer(b);
        List<Rel> list = new ArrayList<>();
        for (Rel l : tourLikes.values()) if (l.uid == u.id) list.add(l);
        list.sort((x, y) -> Long.compare(y.time, x.time));
        JsonArray a = new JsonArray();
        for (Rel l : list) {
            Tour t = tours.get(l.target);
            if (t != null && visible(t, v)) a.add(obj("_id", str(l.id), t.ext ? "ext_tour" : "tour", summary(t)));
        }
        return obj("tls", a);
    }

    /** Removes every is_unit_test user with all their data, and every is_unit_test place. */
    private JsonObject testCleanup() {
        Set<Long> gone = new HashSet<>();
        for (User u : users.values()) if (u.test) gone.add(u.id);
        sessions.values().removeIf(gone::contains);
        for (Tour t : new ArrayList<>(tours.values())) if (!t.ext && gone.contains(t.uid)) removeTour(t);
        for (Para p : new ArrayList<>(paras.values())) if (gone.contains(p.uid)) removePara(p);
        for (Map<Long, Rel> m : Arrays.asList(tourLikes, paraLikes, tourComments, paraComments, tips))
            m.values().removeIf(r -> gone.contains(r.uid));
        flights.values().removeIf(f -> gone.contains(f.uid));
        places.values().removeIf(p -> p.test);
        visited.removeIf(k -> gone.contains(Long.parseLong(k.split(":")[0])));
        wanna.removeIf(k -> gone.contains(Long.parseLong(k.split(":")[0])));
        users.keySet().removeAll(gone);
        return obj("removed_users", gone.size());
    }

    // ---- tours ----

    private JsonObject createTour(JsonObject b) {
        Tour t = new Tour();
        t.uid = me(b).id;
        t.id = nextId++;
        t.created = t.updated = System.currentTimeMillis();
        applyTour(t, b);
        tours.put(t.id, t);
        return obj("tour_id", t.id);
    }

    /** Partial update; a tour gets its publish_time when it first becomes public (level 3 or more). */
    private void applyTour(Tour t, JsonObject b) {
        if (b.has("title")) t.title = nz(s(b, "title"));
        if (b.has("summary")) t.summary = nz(s(b, "summary"));
        if (b.has("start_date")) t.start = nz(s(b, "start_date"));
        if (b.has("end_date")) t.end = nz(s(b, "end_date"));
        if (b.has("cover_photo")) t.cover = nz(s(b, "cover_photo"));
        if (b.has("place_id")) t.placeId = Math.max(0, id(b, "place_id"));
        if (b.has("access_level")) t.access = (int) id(b, "access_level");
        if (t.access >= PUBLIC && t.published == 0) t.published = System.currentTimeMillis();
    }

    private JsonObject updateTour(Tour t, JsonObject b, boolean publish) {
        if (t.ext || t.uid != me(b).id) throw err(TOUR_UPDATE_DENIED, "not your tour");
        if (publish) t.access = PUBLIC;
        else applyTour(t, b);
        if (t.access >= PUBLIC && t.published == 0) t.published = System.currentTimeMillis();
        t.updated = System.currentTimeMillis();
        return new JsonObject();
    }

    private JsonObject deleteTour(Tour t, JsonObject b) {
        if (t.ext || t.uid != me(b).id) throw err(TOUR_DELETE_DENIED, "not your tour");
        removeTour(t);
        return new JsonObject();
    }

    private JsonObject readTour(JsonObject b, String baseUrl) {
        User v = viewer(b);
        Tour t = tour(id(b, "tour_id"));
        if (!visible(t, v)) throw err(NO_TOUR, "tour does not exist");
        JsonArray ps = new JsonArray();
        for (Para p : parasOf(t)) ps.add(paraJson(p, v));
        // no other top-level key may start with "_": the app's document store rejects them
        JsonObject o = obj("_id", str(t.id), "title", t.title, "summary", t.summary, "start_date", t.start,
                "end_date", t.end, "cover_photo", t.cover.isEmpty() ? null : t.cover, "access_level", t.access,
                "publish_time", t.published > 0 ? iso(t.published) : null, "source", t.source,
                "url", t.url != null ? t.url : baseUrl + "tour/" + t.id,   // the tour's web page, for sharing
                "user", t.ext ? null : userJson(users.get(t.uid)),
                "liked", v != null && findRel(tourLikes, v.id, t.id) != null,
                "likes_count", relsOf(tourLikes, t.id).size(), "comments_count", relsOf(tourComments, t.id).size());
        return obj("tour", put(o, "paragraphs", ps));
    }

    /** Public tours strictly older than the publish_time cursor, newest first, a page at a time. */
    private JsonObject latestTours(JsonObject b, boolean extOnly) {
        long cursor = parseIso(s(b, "publish_time"), System.currentTimeMillis());
        String search = nz(s(b, "search")).trim().toLowerCase(Locale.ROOT), country = nz(s(b, "country_id"));
        Set<String> sources = new HashSet<>();
        for (JsonElement e : arr(b, "sources")) sources.add(e.getAsString());
        List<Tour> list = new ArrayList<>();
        for (Tour t : tours.values()) {
            if (t.access < PUBLIC || t.published == 0 || t.published >= cursor || (extOnly && !t.ext)) continue;
            if (!sources.isEmpty() && !sources.contains(t.ext ? t.source : "triary")) continue;
            if (!search.isEmpty() && !t.title.toLowerCase(Locale.ROOT).contains(search)) continue;
            JsonObject c = country.isEmpty() ? null : countryByCode(countryOf(t));
            if (!country.isEmpty() && (c == null || !(country.equals(s(c, "id")) || country.equalsIgnoreCase(s(c, "code"))))) continue;
            list.add(t);
        }
        list.sort((x, y) -> Long.compare(y.published, x.published));
        List<Tour> page = list.subList(0, Math.min(PAGE, list.size()));
        // a page that has external tours ends at the oldest of them
        for (int i = page.size() - 1; i >= 0; i--) if (page.get(i).ext) { page = page.subList(0, i + 1); break; }
        JsonArray ts = new JsonArray(), exts = new JsonArray();
        for (Tour t : page) (t.ext ? exts : ts).add(summary(t));
        return obj("tours", extOnly ? null : ts, "exts", exts, "fetched", page.size());
    }

    private JsonObject summary(Tour t) {
        Long start = parseDay(t.start);
        return obj("_id", str(t.id), "title", t.title, "cover_photo", t.cover.isEmpty() ? null : t.cover,
                "start_date", start == null ? null : iso(start), "url", t.url, "source", t.source,
                "create_time", t.ext ? iso(t.created) : null, "user", t.ext ? null : userJson(users.get(t.uid)),
                "access_level", t.ext ? null : t.access, "publish_time", t.ext || t.published == 0 ? null : iso(t.published),
                "likes_count", relsOf(tourLikes, t.id).size(), "comments_count", relsOf(tourComments, t.id).size());
    }

    // ---- paragraphs ----

    private JsonObject createPara(JsonObject b) {
        Tour t = tours.get(id(b, "tour_id"));
        if (t == null || t.ext) throw err(PARA_NO_TOUR, "tour does not exist");
        User u = me(b);
        if (t.uid != u.id) throw err(PARA_TOUR_OWNER, "not your tour");
        Para p = new Para();
        p.id = nextId++;
        p.tourId = t.id;
        p.uid = u.id;
        paras.put(p.id, p);
        updatePara(p, b, false);
        return obj("paragraph_id", p.id);
    }

    private JsonObject updatePara(Para p, JsonObject b, boolean delete) {
        if (p.uid != me(b).id) throw err(delete ? PARA_DELETE_DENIED : PARA_OWNER, "not your paragraph");
        if (delete) { removePara(p); return new JsonObject(); }
        if (b.has("ts")) p.ts = nz(s(b, "ts"));
        if (b.has("comment")) p.comment = s(b, "comment");
        if (b.has("photo_urls")) p.photos = urls(b.get("photo_urls"));
        if (b.has("thumbnail_urls")) p.thumbs = urls(b.get("thumbnail_urls"));
        if (b.has("place_id")) p.placeId = Math.max(0, id(b, "place_id"));
        Tour t = tours.get(p.tourId);
        if (t != null) t.updated = System.currentTimeMillis();
        return new JsonObject();
    }

    private JsonObject paraJson(Para p, User v) {
        JsonArray likers = new JsonArray();
        for (Rel l : relsOf(paraLikes, p.id)) likers.add(str(l.uid));
        Place pl = places.get(p.placeId);
        return obj("_id", str(p.id), "tour_id", str(p.tourId), "ts", p.ts, "comment", p.comment,
                "photo_urls", strings(p.photos),
                "thumbnail_urls", !p.thumbs.isEmpty() && p.thumbs.size() == p.photos.size() ? strings(p.thumbs) : null,
                "place", pl == null ? null : placeJson(pl), "liked", v != null && findRel(paraLikes, v.id, p.id) != null,
                "likes_count", likers.size(), "comments_count", relsOf(paraComments, p.id).size(), "likers", likers);
    }

    /** A ";"-joined string (or an array) of URLs: trimmed, empty parts dropped. */
    private static List<String> urls(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        List<String> parts = new ArrayList<>();
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) parts.add(x.getAsString());
        else parts.addAll(Arrays.asList(e.getAsString().split(";")));
        for (String part : parts) if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }

    // ---- likes and comments (tours and paragraphs alike) ----

    private JsonObject like(Map<Long, Rel> store, long target, JsonObject b, String idKey) {
        User u = me(b);
        Rel l = findRel(store, u.id, target);
        return obj(idKey, (l != null ? l : addRel(store, u.id, target, null)).id);
    }

    private JsonObject unlike(Map<Long, Rel> store, long target, JsonObject b) {
        long uid = me(b).id;
        store.values().removeIf(l -> l.uid == uid && l.target == target);
        return new JsonObject();
    }

    /** likers: every liker's id; likes: the session user's own likes. */
    private JsonObject readLikes(Map<Long, Rel> store, long target, JsonObject b) {
        User v = viewer(b);
        JsonArray likers = new JsonArray(), mine = new JsonArray();
        for (Rel l : relsOf(store, target)) {
            likers.add(str(l.uid));
            if (v != null && l.uid == v.id)
                mine.add(obj("_id", str(l.id), "user", str(l.uid), "target_id", str(l.target), "create_time", iso(l.time)));
        }
        return obj("liked", mine.size() > 0, "likes_count", likers.size(), "likers", likers, "likes", mine);
    }

    /** Comments or tips on one target, oldest first. */
    private JsonObject rels(Map<Long, Rel> store, long target, String listKey, String textKey) {
        JsonArray a = new JsonArray();
        for (Rel c : relsOf(store, target))
            a.add(obj("_id", str(c.id), textKey, c.text, "create_time", iso(c.time), "user", userJson(users.get(c.uid))));
        return obj(listKey, a);
    }

    private JsonObject deleteComment(Map<Long, Rel> store, long id, JsonObject b, boolean onTour) {
        Rel c = store.get(id);
        if (c == null) throw err(NO_REPLY, "comment does not exist");
        long uid = me(b).id;
        Tour t = tours.get(onTour ? c.target : paras.containsKey(c.target) ? paras.get(c.target).tourId : -1);
        if (c.uid != uid && (t == null || t.uid != uid)) throw err(REPLY_DENIED, "not your comment");
        store.remove(id);
        return new JsonObject();
    }

    // ---- flights ----

    private JsonObject createFlight(JsonObject b) {
        User u = me(b);
        Tour t = tour(id(b, "tour_id"));
        String number = nz(s(b, "flight_number")), date = nz(s(b, "flight_date_span"));
        for (Flight f : flights.values())
            if (f.uid == u.id && f.tourId == t.id && f.number.equals(number) && f.date.equals(date))
                throw err(FLIGHT_EXISTS, "flight already exists");
        Flight f = new Flight();
        f.id = nextId++; f.uid = u.id; f.tourId = t.id; f.number = number; f.date = date;
        flights.put(f.id, f);
        return obj("flight_id", f.id);
    }

    private JsonObject updateFlight(Flight f, JsonObject b, boolean delete) {
        if (f.uid != me(b).id) throw err(FLIGHT_DENIED, "not your flight");
        if (delete) flights.remove(f.id);
        else {
            if (b.has("flight_number")) f.number = nz(s(b, "flight_number"));
            if (b.has("flight_date_span")) f.date = nz(s(b, "flight_date_span"));
        }
        return new JsonObject();
    }

    // ---- places, tips, visited and wanted places ----

    /** Stores a Places result; the same Places place_id again gives back the stored place. */
    private JsonObject createPlace(JsonObject b) {
        me(b);
        JsonObject gp = b.get("google_place") instanceof JsonObject ? b.getAsJsonObject("google_place") : null;
        if (gp == null || nz(s(gp, "place_id")).isEmpty()) throw err(FAIL, "google_place.place_id is missing");
        for (Place p : places.values()) if (s(p.detail, "place_id").equals(s(gp, "place_id"))) return obj("place_id", p.id);
        Place p = new Place();
        p.id = nextId++;
        p.test = bool(b, "is_unit_test");
        p.detail = new JsonObject();
        for (String k : new String[]{"place_id", "name", "types", "scope", "website", "formatted_address",
                "formatted_phone_number", "international_photo_number"}) {
            JsonElement e = gp.get(k);
            p.detail.addProperty(k, e == null || e.isJsonNull() ? "" : e.isJsonArray() ? join(e.getAsJsonArray()) : e.getAsString());
        }
        put(p.detail, "latitude", num(gp, "latitude"), "longitude", num(gp, "longitude"));
        places.put(p.id, p);
        return obj("place_id", p.id);
    }

    private JsonObject readPlace(JsonObject b) {
        for (Place p : places.values())
            if (b.has("place_id") ? p.id == id(b, "place_id") : s(p.detail, "place_id").equals(s(b, "google_place_id")))
                return obj("place", placeJson(p));
        throw err(NO_GPLACE, "place does not exist");
    }

    /** Stored places near geo_search_option{latitude, longitude} (within "distance" metres, 50 km by default). */
    private JsonObject searchPlaces(JsonObject b) {
        JsonObject geo = b.get("geo_search_option") instanceof JsonObject ? b.getAsJsonObject("geo_search_option") : null;
        if (geo == null) throw err(NO_SEARCH_OPTION, "geo_search_option is missing");
        double max = geo.has("distance") ? num(geo, "distance") : 50000;
        TreeMap<Double, Place> hits = new TreeMap<>();
        for (Place p : places.values()) {
            double d = TravelApiServer.distance(num(geo, "latitude"), num(geo, "longitude"), num(p.detail, "latitude"), num(p.detail, "longitude"));
            if (d <= max) hits.put(d + p.id * 1e-9, p);
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<Double, Place> h : hits.entrySet())
            if (a.size() < 20) a.add(put(placeJson(h.getValue()), "distance", Math.round(h.getKey())));
        return obj("places", a);
    }

    private JsonObject placeJson(Place p) {
        return obj("_id", str(p.id), "google_place", obj("detail", p.detail.deepCopy()));
    }

    private Place place(long id) {
        Place p = places.get(id);
        if (p == null) throw err(TIP_NO_PLACE, "place does not exist");
        return p;
    }

    private JsonObject deleteTip(long id, JsonObject b) {
        Rel t = tips.get(id);
        if (t == null) throw err(NO_TIP, "tip does not exist");
        if (t.uid != me(b).id) throw err(TIP_DENIED, "not your tip");
        tips.remove(id);
        return new JsonObject();
    }

    private JsonObject markPlace(Set<String> set, JsonObject b) {
        User u = me(b);
        if (!places.containsKey(id(b, "place_id"))) throw err(NO_GPLACE, "place does not exist");
        set.add(u.id + ":" + id(b, "place_id"));
        return new JsonObject();
    }

    private JsonObject unmarkPlace(Set<String> set, long placeId, JsonObject b, int missing) {
        if (!set.remove(me(b).id + ":" + placeId)) throw err(missing, "place is not on the list");
        return new JsonObject();
    }

    // ---- upload form (the storage side is in TravelApiServer) ----

    private JsonObject initiateUpload(JsonObject b) {
        User u = me(b);
        Tour t = tours.get(id(b, "tour_id"));
        if (t == null || t.ext) throw err(UPLOAD_NO_TOUR, "tour does not exist");
        if (t.uid != u.id) throw err(UPLOAD_DENIED, "not your tour");
        String ext = nz(s(b, "file_ext")).replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        if (ext.isEmpty()) ext = "jpg";
        String uuid = UUID.randomUUID().toString(), now = utc("yyyyMMdd'T'HHmmss'Z'").format(new Date());
        String policy = Base64.getEncoder().encodeToString(("{\"tour\":\"" + t.id + "\",\"user\":\"" + u.id + "\"}").getBytes());
        JsonObject fields = obj("key", "photos/" + t.id + "/" + uuid + "." + ext, "acl", "public-read",
                "X-Amz-Credential", "STANDIN/" + now.substring(0, 8) + "/local/s3/aws4_request",
                "X-Amz-Algorithm", "AWS4-HMAC-SHA256", "X-Amz-Date", now, "Policy", policy,
                "X-Amz-Signature", uuid.replace("-", ""), "success_action_status", "201", "x-amz-meta-uuid", uuid,
                "Content-Type", ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif"
                        : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : "application/octet-stream");
        return obj("form", obj("action", "https://uploads.example/", "fields", fields));
    }

    // ---- continents and countries, counted from the public tours ----

    private JsonObject areas(String continentId, boolean countries) {
        Map<String, long[]> counts = new HashMap<>();   // country code -> {tours, new tours, newest cover time}
        Map<String, String> covers = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Tour t : tours.values()) {
            String code = t.access >= PUBLIC && t.published > 0 ? countryOf(t) : null;
            if (code == null) continue;
            long[] c = counts.computeIfAbsent(code, k -> new long[3]);
            c[0]++;
            if (now - t.published < NEW_TOUR_MS) c[1]++;
            if (!t.cover.isEmpty() && t.published > c[2]) { c[2] = t.published; covers.put(code, t.cover); }
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(data, countries ? "countries" : "continents")) {
            JsonObject a = e.getAsJsonObject();
            if (countries && continentId != null && !continentId.isEmpty() && !continentId.equals(s(a, "continent"))) continue;
            long[] sum = new long[3];
            String cover = null;
            for (JsonElement ce : arr(data, "countries")) {
                JsonObject c = ce.getAsJsonObject();
                long[] n = counts.get(s(c, "code"));
                if (n == null || !(countries ? c == a : s(c, "continent").equals(s(a, "id")))) continue;
                sum[0] += n[0]; sum[1] += n[1];
                if (n[2] > sum[2]) { sum[2] = n[2]; cover = covers.get(s(c, "code")); }
            }
            out.add(obj("id", s(a, "id"), "data", obj(countries ? "countryName" : "name", s(a, "name")),
                    "countryCode", countries ? s(a, "code") : null, "locationId", countries ? s(a, "continent") : null,
                    "tourNum", sum[0], "newTourNum", sum[1], "coverPhoto", cover, "showPriority", a.get("showPriority")));
        }
        return obj("content", out);
    }

    /** Country code of a tour: its own place, else the first paragraph place that has one. */
    private String countryOf(Tour t) {
        if (t.ext) return t.country;
        String c = countryOf(places.get(t.placeId));
        for (Iterator<Para> it = parasOf(t).iterator(); c == null && it.hasNext(); ) c = countryOf(places.get(it.next().placeId));
        return c;
    }

    /** A place's country: from the Places table by place_id, else by the countries' bounding boxes. */
    private String countryOf(Place p) {
        if (p == null) return null;
        JsonObject known = TravelApiServer.placeById(s(p.detail, "place_id"));
        if (known != null) return s(known, "country");
        double lat = num(p.detail, "latitude"), lng = num(p.detail, "longitude");
        for (JsonElement e : arr(data, "countries")) {
            JsonArray bb = arr(e.getAsJsonObject(), "bbox");
            if (bb.size() == 4 && lat >= bb.get(0).getAsDouble() && lng >= bb.get(1).getAsDouble()
                    && lat <= bb.get(2).getAsDouble() && lng <= bb.get(3).getAsDouble()) return s(e.getAsJsonObject(), "code");
        }
        return null;
    }

    private JsonObject countryByCode(String code) {
        for (JsonElement e : arr(data, "countries")) if (s(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        return null;
    }

    // ---- shared helpers ----

    private User viewer(JsonObject b) {
        Long uid = sessions.get(nz(s(b, "session_key")));
        return uid == null ? null : users.get(uid);
    }

    private User me(JsonObject b) {
        User u = viewer(b);
        if (u == null) throw err(NO_SESSION, "session key does not exist");
        return u;
    }

    private static boolean visible(Tour t, User v) {
        return t.ext || t.access >= PUBLIC || (v != null && v.id == t.uid);
    }

    private Tour tour(long id) {
        Tour t = tours.get(id);
        if (t == null) throw err(NO_TOUR, "tour does not exist");
        return t;
    }

    private Para para(long id) {
        Para p = paras.get(id);
        if (p == null) throw err(NO_PARA, "paragraph does not exist");
        return p;
    }

    private Flight flight(long id) {
        Flight f = flights.get(id);
        if (f == null) throw err(NO_FLIGHT, "flight does not exist");
        return f;
    }

    /** A tour's paragraphs ordered by ts ("yyyy.MM.dd HH:mm:ss" sorts as text). */
    private List<Para> parasOf(Tour t) {
        List<Para> list = new ArrayList<>();
        for (Para p : paras.values()) if (p.tourId == t.id) list.add(p);
        list.sort((x, y) -> x.ts.equals(y.ts) ? Long.compare(x.id, y.id) : x.ts.compareTo(y.ts));
        return list;
    }

    private void removeTour(Tour t) {
        tours.remove(t.id);
        for (Para p : parasOf(t)) removePara(p);
        tourLikes.values().removeIf(r -> r.target == t.id);
        tourComments.values().removeIf(r -> r.target == t.id);
        flights.values().removeIf(f -> f.tourId == t.id);
    }

    private void removePara(Para p) {
        paras.remove(p.id);
        paraLikes.values().removeIf(r -> r.target == p.id);
        paraComments.values().removeIf(r -> r.target == p.id);
    }

    private Rel addRel(Map<Long, Rel> store, long uid, long target, String text) {
        Rel r = new Rel();
        r.id = nextId++; r.uid = uid; r.target = target; r.text = text; r.time = System.currentTimeMillis();
        store.put(r.id, r);
        return r;
    }

    private static Rel findRel(Map<Long, Rel> store, long uid, long target) {
        for (Rel r : store.values()) if (r.uid == uid && r.target == target) return r;
        return null;
    }

    private static List<Rel> relsOf(Map<Long, Rel> store, long target) {
        List<Rel> list = new ArrayList<>();
        for (Rel r : store.values()) if (r.target == target) list.add(r);
        return list;
    }

    private static JsonObject userJson(User u) {
        return u == null ? obj("_id", "", "displayName", "", "nick_name", "", "avatar_url", "")
                : obj("_id", str(u.id), "displayName", u.nick, "nick_name", u.nick,
                "avatar_url", u.avatar.isEmpty() ? null : u.avatar);   // no avatar: no key (the app tells them apart by has())
    }

    private static ApiError err(int code, String msg) { return new ApiError(code, msg); }

    /** An object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }

    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        for (String s : list) a.add(s);
        return a;
    }

    private static String join(JsonArray a) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : a) sb.append(sb.length() > 0 ? "," : "").append(e.getAsString());
        return sb.toString();
    }

    /** A field as text: null when absent or JSON null. */
    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String str(long v) { return String.valueOf(v); }

    /** Ids arrive as numbers or strings; anything else is -1. */
    static long id(JsonObject o, String k) { return idOf(s(o, k)); }

    static long idOf(String v) {
        if (v == null) return -1;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(v.trim());   // 42.0 from a JSON number
                return d == Math.rint(d) ? (long) d : -1;
            } catch (NumberFormatException e2) {
                return -1;
            }
        }
    }

    static double num(JsonObject o, String k) {
        try { return Double.parseDouble(nz(s(o, k)).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static boolean bool(JsonObject o, String k) { return "true".equalsIgnoreCase(s(o, k)) || "1".equals(s(o, k)); }

    static String nz(String s) { return s == null ? "" : s; }

    private static String first(String... values) {
        for (String v : values) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String iso(long ms) { return utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(ms)); }

    static long parseIso(String s, long fallback) {
        try { return s == null ? fallback : utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(s).getTime(); }
        catch (ParseException e) { return fallback; }
    }

    private static Long parseDay(String s) {
        try { return s == null || s.isEmpty() ? null : utc("yyyy.MM.dd").parse(s).getTime(); }
        catch (ParseException e) { return null; }
    }
}
