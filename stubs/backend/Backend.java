/*
 * Stand-in for the app's HTTP backend, which cannot be had: the service at https://dev.service.example
 * (in.quasafen.Config.SERVICE_URL, every call of push/VolleyServiceSocket) and the profile image hosts
 * (UPLOAD_URL / APP_UPLOAD_URL: POST /user/uploadprofileimage, multipart file field "gugloofile"; the
 * download by avatar name is GET /user/profileimage/<avatar file name>).
 *
 * Written from what VolleyServiceSocket sends and what its callers read. Replies are "success#|#",
 * "failure#|#" or "error#|#" followed by fields joined by "#!#" (utils/QuasafenUtils); /user/contactscan
 * and /user/notifications answer JSON in the shape of io/model/RemotePhoneContacts, RemoteGroupContacts
 * and RemoteNotifications.
 *
 * State lives in memory while it runs: users by phone number (its last 10 digits), the OTPs and XMPP
 * passwords it makes, relations, notifications, groups, locations and profile images. A verified user's
 * XMPP account "91<number>@chat.example" is made on Prosody with prosodyctl (and removed on unregister).
 *
 * Usage: java -cp DIR Backend <prosody.cfg.lua> <port>   (listens on 127.0.0.1:<port>; build/services.sh)
 */

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Backend {

    static final Gson GSON = new Gson();
    static final String DOMAIN = "chat.example";
    static final String SUCCESS = "success#|#";
    static final String FAILURE = "failure#|#";
    static final String ERROR = "error#|#";
    static final String SPLIT = "#!#";

    /** The newest app version; VolleyServiceSocket always sends app_version=1. */
    static final int LATEST_APP_VERSION = 1;

    // contact_state values (provider/QuasafenContract.ContactStateType) as seen by the user who holds them
    static final int SOULMATE = 10, SOULMATE_SENT = 11, SOULMATE_RECEIVED = 12;
    static final int MTF = 20, MTF_SENT = 21, MTF_RECEIVED = 22, MTF_SILENT = 23, FRIEND = 30, GROUP = 40;

    // notification actions (provider/QuasafenContract.NotificationType)
    static final int SOULMATE_ADD_REQUEST = 12, SOULMATE_DENY_REQUEST = 13, SOULMATE_DELETE = 14;
    static final int MTF_ADD_REQUEST = 22, MTF_DENY_REQUEST = 24, MTF_DELETE = 25;

    static class User {
        final String number; // last 10 digits
        String gender, otp, password, gcmId, screenName;
        String latitude, longitude, locationTimestamp;
        final long created = now();
        /** other user's number -> this user's contact_state for them; absent means friend (30) */
        final Map<String, Integer> relations = new HashMap<>();
        final Map<String, Long> relationTimes = new HashMap<>();
        final List<Note> notes = new ArrayList<>();

        User(String number) {
            this.number = number;
        }

        String local() {
            return "91" + number;
        }

        String jid() {
            return local() + "@" + DOMAIN;
        }

        boolean verified() {
            return password != null;
        }

        String name() {
            return screenName != null && !screenName.isEmpty() ? screenName : local();
        }
    }

    static class Note {
        final String from;
        final String fromName;
        final int action;
        final long timestamp;
        /** numbers of the users this note was handed to: each asker gets it once */
        final Set<String> handedTo = new HashSet<>();

        Note(User from, int action) {
            this.from = from.jid();
            this.fromName = from.name();
            this.action = action;
            this.timestamp = stamp();
        }
    }

    static class Group {
        final String jid;
        String name, admin;
        final long created = now();
        final LinkedHashSet<String> members = new LinkedHashSet<>();

        Group(String jid) {
            this.jid = jid;
        }
    }

    static String prosodyConfig;
    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Group> groups = new LinkedHashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static long lastStamp;

    public static void main(String[] args) throws IOException {
        prosodyConfig = args[0];
        int port = Integer.parseInt(args[1]);
        // A backlog of 0 lets HttpServer pick the system default. No executor is set, so handlers
        // run one at a time, and a slow prosodyctl call in verify or unregister holds up every
        // other request until it returns.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // no executor: requests are handled one at a time on the server thread, so the state needs no locks
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("backend stand-in on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // The upload path is checked before any form parsing because its body is multipart,
            // not URL-encoded. The download path is checked next, so neither path reaches route.
            if (path.equals("/user/uploadprofileimage")) {
                send(ex, path, 200, upload(type, body));
                return;
            }
            if (path.startsWith("/user/profileimage/")) {
                byte[] image = images.get(path.substring("/user/profileimage/".length()));
                if (image == null) {
                    send(ex, path, 404, "Not found");
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, image.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(image);
                    }
                    System.out.println(path + " -> " + image.length + " bytes");
                }
                return;
            }
            // Query fields are read first and URL-encoded body fields are added over them, so a
            // key sent in both places takes the body's value.
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            String answer = route(path, p);
            if (answer == null) {
                send(ex, path, 404, "Not found");
            } else {
                send(ex, path, 200, answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, path, 500, ERROR + "Server error");
        }
    }

    static String route(String path, Map<String, String> p) {
        switch (path) {
            case "":
            case "/": return registerGcm(p);
            case "/user/register": return register(p);
            case "/user/auth": return login(p);
            case "/user/verify": return verify(p);
            case "/user/sendotp": return resendOtp(p);
            case "/user/version": return version(p);
            case "/user/setscreenname": return screenName(p);
            case "/user/location": return location(p);
            case "/user/unregister": return unregister(p);
            case "/user/addmtf":
            case "/user/acceptmtf":
            case "/user/denymtf":
            case "/user/removemtf":
            case "/user/notifymtf":
            case "/user/addsoulmate":
            case "/user/acceptsoulmate":
            case "/user/denysoulmate":
            case "/user/removesoulmate": return relation(path.substring("/user/".length()), p);
            case "/user/contactscan": return contactScan(p);
            case "/user/notifications": return notifications(p);
            case "/group/joingroup": return joinGroup(p);
            case "/group/leavegroup": return leaveGroup(p);
            case "/group/fetchgroup": return fetchGroup(p);
            default: return null;
        }
    }

    // sign-up

    static String register(Map<String, String> p) {
        String number = lastTen(p.get("number"));
        if (number == null) {
            return ERROR + "Please enter a valid mobile number.";
        }
        User user = users.get(number);
        if (user != null && user.verified()) {
            return ERROR + "Number already registered.\nPlease log in to continue..";
        }
        if (user == null) {
            user = new User(number);
            users.put(number, user);
        }
        user.gender = p.get("gender");
        keepGcmId(user, p);
        user.otp = otp();
        return SUCCESS + user.otp + SPLIT + user.jid();
    }

    static String login(Map<String, String> p) {
        String number = lastTen(p.get("number"));
        User user = number == null ? null : users.get(number);
        if (user == null || !user.verified()) {
            return ERROR + "Number not registered.\nPlease select your gender to continue..";
        }
        keepGcmId(user, p);
        user.otp = otp();
        return SUCCESS + user.otp + SPLIT + user.jid() + SPLIT + user.gender;
    }

    static String resendOtp(Map<String, String> p) {
        User user = byJid(p.get("jabber_id"));
        if (user == null) {
            return FAILURE;
        }
        user.otp = otp();
        return SUCCESS + user.otp + SPLIT + user.jid();
    }

    static String verify(Map<String, String> p) {
        User user = byJid(p.get("jabber_id"));
        if (user == null) {
            return FAILURE;
        }
        String code = p.get("otp");
        if (user.otp == null || !user.otp.equals(code)) {
            return ERROR + "Wrong verification code.";
        }
        // A user who is already verified keeps the same password, so verifying again re-registers
        // the XMPP account with its existing password. The code is cleared only after prosodyctl
        // succeeds, so a failed account call leaves the same code usable for a retry.
        String password = user.password != null ? user.password : secret();
        // register also sets the password of an account that is already there
        if (!prosodyctl("register", user.local(), DOMAIN, password)) {
            return ERROR + "Could not create the chat account.";
        }
        user.otp = null;
        user.password = password;
        return SUCCESS + password;
    }

    static String registerGcm(Map<String, String> p) {
        User user = byJid(p.get("jabber_id"));
        if (user == null || p.get("gcm_id") == null) {
            return FAILURE;
        }
        user.gcmId = p.get("gcm_id");
        return SUCCESS;
    }

    static String version(Map<String, String> p) {
        int version;
        try {
            version = Integer.parseInt(p.get("app_version"));
        } catch (NumberFormatException e) {
            return FAILURE;
        }
        if (version < LATEST_APP_VERSION) {
            // The version check only compares against LATEST_APP_VERSION, which is 1. So
            // app_version=1 or higher gets success, 0 gets the error with a download field after
            // SPLIT, and a missing or non-numeric value gets failure.
            return ERROR + "A new version of the app is available." + SPLIT + "http://dev.app.example/app/latest.apk";
        }
        return SUCCESS;
    }

    static String screenName(Map<String, String> p) {
        User user = verifiedByJid(p.get("jabber_id"));
        if (user == null) {
            return FAILURE;
        }
        user.screenName = p.get("screen_name");
        return SUCCESS;
    }

    /** With coordinates it stores the caller's location; without (the empty POST) it answers the soulmate's. */
    static String location(Map<String, String> p) {
        User user = verifiedByJid(p.get("jabber_id"));
        if (user == null) {
            return FAILURE;
        }
        if (p.containsKey("latitude")) {
            user.latitude = p.get("latitude");
            user.longitude = p.get("longitude");
            user.locationTimestamp = p.get("timestamp");
            return SUCCESS;
        }
        User soulmate = soulmateOf(user);
        if (soulmate == null) {
            return ERROR + "No soulmate.";
        }
        if (soulmate.latitude == null) {
            return ERROR + "No location yet.";
        }
        return SUCCESS + soulmate.latitude + SPLIT + soulmate.longitude + SPLIT + soulmate.locationTimestamp;
    }

    static String unregister(Map<String, String> p) {
        User user = verifiedByJid(p.get("jabber_id"));
        if (user == null) {
            return FAILURE;
        }
        for (String other : user.relations.keySet()) {
            User u = users.get(other);
            if (u != null) {
                u.relations.remove(user.number);
                u.relationTimes.remove(user.number);
            }
        }
        for (Group g : new ArrayList<>(groups.values())) {
            leave(g, user.jid());
        }
        users.remove(user.number);
        prosodyctl("deluser", user.jid());
        return SUCCESS;
    }

    // MTF and soulmate requests

    static String relation(String action, Map<String, String> p) {
        User me = verifiedByJid(p.get("jabber_id"));
        User other = verifiedByJid(p.get("contact_jabber_id"));
        if (me == null || other == null || me == other) {
            return FAILURE;
        }
        int mine = rel(me, other);
        switch (action) {
            case "addmtf":
                if (mine != FRIEND) {
                    return ERROR + "Already in your circle.";
                }
                relate(me, other, MTF_SENT, MTF_RECEIVED);
                other.notes.add(new Note(me, MTF_ADD_REQUEST));
                return SUCCESS;
            case "acceptmtf":
                if (mine != MTF_RECEIVED) {
                    return ERROR + "No MTF request.";
                }
                relate(me, other, MTF, MTF);
                return SUCCESS;
            case "denymtf":
                if (mine != MTF_RECEIVED) {
                    return ERROR + "No MTF request.";
                }
                relate(me, other, FRIEND, FRIEND);
                other.notes.add(new Note(me, MTF_DENY_REQUEST));
                return SUCCESS;
            case "removemtf":
                if (mine != MTF && mine != MTF_SILENT) {
                    return ERROR + "Not your MTF.";
                }
                relate(me, other, FRIEND, FRIEND);
                other.notes.add(new Note(me, MTF_DELETE));
                return SUCCESS;
            case "notifymtf":
                if (mine != MTF && mine != MTF_SILENT) {
                    return ERROR + "Not your MTF.";
                }
                // Passing rel(other, me) as the other side's state makes set() a no-op for them,
                // since it only writes on a change. Only the caller's own row moves between MTF
                // (20) and MTF_SILENT (23).
                relate(me, other, "y".equals(p.get("notifysoulmate")) ? MTF : MTF_SILENT, rel(other, me));
                return SUCCESS;
            case "addsoulmate":
                if ((mine != FRIEND && mine != MTF && mine != MTF_SILENT)
                        || has(me, SOULMATE) || has(me, SOULMATE_SENT) || has(other, SOULMATE)) {
                    return ERROR + "Already has a soulmate or a pending request.";
                }
                relate(me, other, SOULMATE_SENT, SOULMATE_RECEIVED);
                other.notes.add(new Note(me, SOULMATE_ADD_REQUEST));
                return SUCCESS;
            case "acceptsoulmate":
                if (mine != SOULMATE_RECEIVED) {
                    return FAILURE;
                }
                if (has(me, SOULMATE) || has(other, SOULMATE)) {
                    // the request can no longer be met: it is dropped, as the app does on this answer
                    relate(me, other, FRIEND, FRIEND);
                    return ERROR + "Already has a soulmate.";
                }
                relate(me, other, SOULMATE, SOULMATE);
                // the other requests pending for either of them are denied
                for (User u : new User[] {me, other}) {
                    for (String n : new ArrayList<>(u.relations.keySet())) {
                        int r = u.relations.get(n);
                        User requester = users.get(n);
                        if (r == SOULMATE_RECEIVED && requester != null) {
                            relate(u, requester, FRIEND, FRIEND);
                            requester.notes.add(new Note(u, SOULMATE_DENY_REQUEST));
                        }
                    }
                }
                return SUCCESS;
            case "denysoulmate":
                if (mine != SOULMATE_RECEIVED) {
                    return FAILURE;
                }
                relate(me, other, FRIEND, FRIEND);
                other.notes.add(new Note(me, SOULMATE_DENY_REQUEST));
                return SUCCESS;
            case "removesoulmate":
                if (mine != SOULMATE) {
                    return FAILURE;
                }
                relate(me, other, FRIEND, FRIEND);
                other.notes.add(new Note(me, SOULMATE_DELETE));
                return SUCCESS;
            default:
                return null;
        }
    }

    static int rel(User a, User b) {
        return a.relations.getOrDefault(b.number, FRIEND);
    }

    static boolean has(User u, int state) {
        return u.relations.containsValue(state);
    }

    static User soulmateOf(User u) {
        for (Map.Entry<String, Integer> e : u.relations.entrySet()) {
            if (e.getValue() == SOULMATE) {
                return users.get(e.getKey());
            }
        }
        return null;
    }

    static void relate(User a, User b, int aState, int bState) {
        set(a, b, aState);
        set(b, a, bState);
    }

    /**
     * FRIEND is the absent state, so it deletes the row instead of storing 30. relationTimes is
     * rewritten only when the state changes, so a repeated call keeps the first timestamp that
     * contactScan reports.
     */
    static void set(User a, User b, int state) {
        if (state == FRIEND) {
            a.relations.remove(b.number);
            a.relationTimes.remove(b.number);
        } else if (state != rel(a, b)) {
            a.relations.put(b.number, state);
            a.relationTimes.put(b.number, now());
        }
    }

    // sync

    /** Form field q: {"contacts":[{"id":..,"number":..}],"groups":[{"id":..,"jabber_id":..}]}. */
    static String contactScan(Map<String, String> p) {
        User me = verifiedByJid(p.get("jabber_id"));
        if (me == null || p.get("q") == null) {
            return FAILURE;
        }
        Map<?, ?> q = (Map<?, ?>) GSON.fromJson(p.get("q"), Object.class);
        List<String> contacts = new ArrayList<>(), mtfs = new ArrayList<>(), soulmates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Object o : list(q.get("contacts"))) {
            Map<?, ?> item = (Map<?, ?>) o;
            String number = lastTen((String) item.get("number"));
            User u = number == null ? null : users.get(number);
            if (u != null && u.verified() && u != me) {
                seen.add(u.number);
                addContact(me, u, ((Number) item.get("id")).intValue(), contacts, mtfs, soulmates);
            }
        }
        // related users the app holds no row for come with id 0, for it to insert
        for (String n : me.relations.keySet()) {
            if (!seen.contains(n) && users.containsKey(n)) {
                addContact(me, users.get(n), 0, contacts, mtfs, soulmates);
            }
        }
        Map<String, Integer> askedGroups = new HashMap<>();
        for (Object o : list(q.get("groups"))) {
            Map<?, ?> item = (Map<?, ?>) o;
            if (item.get("jabber_id") != null) {
                askedGroups.put(((String) item.get("jabber_id")).toLowerCase(), ((Number) item.get("id")).intValue());
            }
        }
        List<String> groupItems = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.contains(me.jid())) {
                groupItems.add("{\"id\":" + askedGroups.getOrDefault(g.jid, 0) + ",\"name\":" + GSON.toJson(g.name)
                        + ",\"timestamp\":" + GSON.toJson(String.valueOf(g.created)) + ",\"jabber_id\":"
                        + GSON.toJson(g.jid) + ",\"relation\":" + GROUP + "}");
            }
        }
        return "{\"contacts\":[" + String.join(",", contacts) + "],\"mtfs\":[" + String.join(",", mtfs)
                + "],\"soulmates\":[" + String.join(",", soulmates) + "],\"groups\":[" + String.join(",", groupItems) + "]}";
    }

    static void addContact(User me, User u, int id, List<String> contacts, List<String> mtfs, List<String> soulmates) {
        int relation = rel(me, u);
        String item = "{\"id\":" + id + ",\"gender\":" + GSON.toJson(u.gender) + ",\"number\":" + GSON.toJson(u.local())
                + ",\"timestamp\":" + GSON.toJson(String.valueOf(me.relationTimes.getOrDefault(u.number, u.created)))
                + ",\"screen_name\":" + GSON.toJson(u.screenName) + ",\"jabber_id\":" + GSON.toJson(u.jid())
                + ",\"relation\":" + relation + "}";
        (relation < MTF ? soulmates : relation < FRIEND ? mtfs : contacts).add(item);
    }

    /**
     * Form fields synctime (seconds; only newer notifications are sent) and notificationtype: "user" for
     * the caller's own, "soulmate" for the MTF notifications of the caller's soulmate, leaving out the MTFs
     * the soulmate keeps silent (notifysoulmate=n). Each note goes to each asker once: the app deletes a note
     * once answered or cleared, and it must not come back.
     */
    static String notifications(Map<String, String> p) {
        User me = verifiedByJid(p.get("jabber_id"));
        if (me == null) {
            return FAILURE;
        }
        long since;
        try {
            since = Long.parseLong(p.getOrDefault("synctime", "0"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        boolean mine = !"soulmate".equals(p.get("notificationtype"));
        User owner = mine ? me : soulmateOf(me);
        List<String> items = new ArrayList<>();
        if (owner != null) {
            for (Note n : owner.notes) {
                if (n.timestamp <= since) {
                    continue;
                }
                if (!mine) {
                    User from = byJid(n.from);
                    if (n.action != MTF_ADD_REQUEST && n.action != MTF_DENY_REQUEST && n.action != MTF_DELETE
                            || from != null && rel(owner, from) == MTF_SILENT) {
                        continue;
                    }
                }
                // handedTo is per asker, so a soulmate's notes reach the soulmate once and the
                // owner once, independently. A note already handed to this caller is skipped even
                // when synctime is 0.
                if (!n.handedTo.add(me.number)) {
                    continue;
                }
                String whom = mine ? "you" : owner.name();
                items.add("{\"contact_jabber_id\":" + GSON.toJson(n.from) + ",\"title\":" + GSON.toJson(title(n.action))
                        + ",\"message\":" + GSON.toJson(message(n.action, n.fromName, whom))
                        + ",\"timestamp\":" + n.timestamp + ",\"action\":" + n.action + "}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    static String title(int action) {
        switch (action) {
            case SOULMATE_ADD_REQUEST: return "Soulmate request";
            case SOULMATE_DENY_REQUEST: return "Soulmate request denied";
            case SOULMATE_DELETE: return "Soulmate removed";
            case MTF_ADD_REQUEST: return "MTF request";
            case MTF_DENY_REQUEST: return "MTF request denied";
            default: return "MTF removed";
        }
    }

    static String message(int action, String from, String whom) {
        switch (action) {
            case SOULMATE_ADD_REQUEST: return from + " sent " + whom + " a soulmate request";
            case SOULMATE_DENY_REQUEST: return from + " denied the soulmate request from " + whom;
            case SOULMATE_DELETE: return from + " removed " + whom + " as soulmate";
            case MTF_ADD_REQUEST: return from + " sent " + whom + " an MTF request";
            case MTF_DENY_REQUEST: return from + " denied the MTF request from " + whom;
            default: return from + " removed " + whom + " as MTF";
        }
    }

    // groups

    static String joinGroup(Map<String, String> p) {
        String jid = bare(p.get("group_jabber_id"));
        String member = bare(p.get("member_jabber_id"));
        if (jid == null || member == null) {
            return FAILURE;
        }
        Group g = groups.get(jid);
        if (g == null) {
            g = new Group(jid);
            String admin = bare(p.get("admin_jabber_id"));
            g.admin = admin != null ? admin : member;
            g.members.add(g.admin);
            groups.put(jid, g);
        }
        if (p.get("name") != null) {
            g.name = p.get("name");
        }
        g.members.add(member);
        return SUCCESS;
    }

    static String leaveGroup(Map<String, String> p) {
        Group g = groups.get(bare(p.get("group_jabber_id")));
        String member = bare(p.get("member_jabber_id"));
        if (g == null || member == null || !g.members.contains(member)) {
            return FAILURE;
        }
        leave(g, member);
        return SUCCESS;
    }

    static void leave(Group g, String member) {
        g.members.remove(member);
        if (g.members.isEmpty()) {
            groups.remove(g.jid);
        } else if (member.equals(g.admin)) {
            // The members set keeps insertion order, so the admin role passes to the earliest
            // remaining joiner. A group whose last member leaves is dropped from groups.
            g.admin = g.members.iterator().next();
        }
    }

    /** success#|#name#!#admin#!#other members (the app skips field 0 and takes field 1 for the admin). */
    static String fetchGroup(Map<String, String> p) {
        Group g = groups.get(bare(p.get("group_jabber_id")));
        if (g == null) {
            return FAILURE;
        }
        StringBuilder sb = new StringBuilder(SUCCESS).append(g.name == null ? "" : g.name).append(SPLIT).append(g.admin);
        for (String m : g.members) {
            if (!m.equals(g.admin)) {
                sb.append(SPLIT).append(m);
            }
        }
        return sb.toString();
    }

    // profile images

    /** Multipart body; the file part "gugloofile" is kept under its file name (the avatar's). */
    static String upload(String type, byte[] body) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return FAILURE;
        }
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            // Each part starts two bytes past its delimiter, after the CRLF. Its data ends where
            // "\r\n--boundary" begins, and at = next + 2 steps over that CRLF onto the next
            // delimiter.
            int start = at + delimiter.length + 2; // past the delimiter and its CRLF
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = param(headers, "name");
            String fileName = param(headers, "filename");
            if ("gugloofile".equals(name) && fileName != null && !fileName.isEmpty()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(body, headersEnd + 4, next - headersEnd - 4);
                images.put(fileName, data.toByteArray());
                return SUCCESS;
            }
            at = next + 2;
        }
        return FAILURE;
    }

    static String param(String headers, String key) {
        for (String part : headers.split(";|\r\n")) {
            String t = part.trim();
            if (t.startsWith(key + "=")) {
                return t.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // helpers

    static User byJid(String jid) {
        if (jid == null || !jid.toLowerCase().endsWith("@" + DOMAIN)) {
            return null;
        }
        String number = lastTen(jid.substring(0, jid.indexOf('@')));
        User user = number == null ? null : users.get(number);
        return user != null && user.jid().equalsIgnoreCase(jid) ? user : null;
    }

    static User verifiedByJid(String jid) {
        User user = byJid(jid);
        return user != null && user.verified() ? user : null;
    }

    static void keepGcmId(User user, Map<String, String> p) {
        if (p.get("gcm_id") != null) {
            user.gcmId = p.get("gcm_id");
        }
    }

    /** The last 10 digits of a number, as the app keeps numbers; null with fewer than 10. */
    static String lastTen(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("[^0-9]", "");
        // Every non-digit is stripped before the length check. So "+91 98765-43210" gives
        // "9876543210", and "12345" gives null.
        return digits.length() < 10 ? null : digits.substring(digits.length() - 10);
    }

    static String bare(String jid) {
        return jid == null || jid.isEmpty() ? null : jid.split("/")[0].toLowerCase();
    }

    static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : new ArrayList<>();
    }

    static String otp() {
        return String.format("%06d", random.nextInt(1000000));
    }

    static String secret() {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Notification times in seconds, each later than the last, as the app asks only for newer ones. */
    static long stamp() {
        // Stamps are in seconds but never repeat. For example, three notes made in the same second
        // 1000 get 1000, 1001 and 1002, so a synctime equal to one note's stamp still returns the
        // later notes.
        lastStamp = Math.max(now(), lastStamp + 1);
        return lastStamp;
    }

    static boolean prosodyctl(String... args) {
        List<String> command = new ArrayList<>(List.of("prosodyctl", "--config", prosodyConfig));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = process.waitFor();
            System.out.println("prosodyctl " + args[0] + " " + args[1] + " -> " + rc + " " + output.trim());
            return rc == 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, String path, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String type = text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(path + " -> " + status + " " + (text.length() > 120 ? text.substring(0, 120) + "..." : text));
    }
}
