// Stands in for the passenger backend's REST API (accounts, one-time codes, tokens, profile, images,
// devices, notifications, static pages, favourite addresses, bookmarks); trip calls go to Trips.
package stubs.server;

import static stubs.server.StandInServer.obj;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Backend {

    static class Account {
        int id;
        String phone;
        PhoneNumber number;
        String name;
        String email;
        String avatarUrl;
        final Set<String> socials = new HashSet<>();
        final Map<String, String> devices = new LinkedHashMap<>();
        final List<Map<String, Object>> favorites = new ArrayList<>();
        final List<Map<String, Object>> bookmarks = new ArrayList<>();
        final List<Map<String, Object>> support = new ArrayList<>();
    }

    static class Media {
        final String mime;
        final byte[] bytes;

        Media(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    private final StandInServer server;
    private final PhoneNumberUtil phones = PhoneNumberUtil.getInstance();
    private final SecureRandom random = new SecureRandom();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
    /** The last code made for each number (E.164): what the SMS would carry. */
    final Map<String, String> otps = new HashMap<>();
    final Map<String, Media> media = new HashMap<>();
    private int lastId;

    Backend(StandInServer server) {
        this.server = server;
    }

    int nextId() {
        return ++lastId;
    }

    StandInServer.Res handle(StandInServer.Req r) {
        String route = r.method + " " + r.path;
        switch (route) {
            case "POST /api/one_time_password":
                return otp(r.json());
            case "POST /api/passenger/phone_auth":
                return phoneAuth(r.json());
            case "POST /api/passenger/social_auth":
                return socialAuth(r.json());
        }
        if (r.method.equals("GET") && r.path.startsWith("/api/static_page/")) {
            JsonObject page = server.data.pages.get(r.path.substring("/api/static_page/".length()));
            return page == null ? StandInServer.Res.error(404, "Not found.") : StandInServer.Res.json(200, page);
        }
        Account a = account(r.headers.get("authorization"));
        if (a == null)
            return StandInServer.Res.error(401, "Invalid token.");
        switch (route) {
            case "GET /api/passenger/profile":
                return StandInServer.Res.json(200, profile(a));
            case "PUT /api/passenger/profile": {
                JsonObject b = r.json();
                if (b.has("name"))
                    a.name = str(b, "name");
                if (b.has("email"))
                    a.email = str(b, "email");
                if (b.has("avatar_url"))
                    a.avatarUrl = str(b, "avatar_url");
                return StandInServer.Res.json(200, profile(a));
            }
            case "POST /api/passenger/change_phone":
                return changePhone(a, r);
            case "POST /api/image":
                return image(r);
            case "POST /api/passenger/support": {
                JsonObject b = r.json();
                Map<String, Object> message = obj("id", nextId(), "user", a.id, "text", str(b, "text"));
                a.support.add(message);
                return StandInServer.Res.json(201, message);
            }
            case "POST /api/notification/register_device": {
                JsonObject b = r.json();
                String device = str(b, "device_id");
                boolean known = a.devices.containsKey(device);
                a.devices.put(device, str(b, "token"));
                return StandInServer.Res.json(known ? 200 : 201, obj("device_id", device, "platform",
                        b.has("platform") ? b.get("platform").getAsInt() : null, "token", str(b, "token")));
            }
            case "DELETE /api/notification/unregister_device":
                if (!a.devices.containsKey(r.q("device_id")))
                    return StandInServer.Res.error(404, "Not found.");
                a.devices.remove(r.q("device_id"));
                return StandInServer.Res.empty(204);
            case "GET /api/notification": {
                List<Object> items = new ArrayList<>();
                for (JsonElement n : server.data.notifications)
                    items.add(n);
                // Newest first: every "created" is in the same zone, so text order is time order.
                items.sort((x, y) -> str((JsonObject) y, "created").compareTo(str((JsonObject) x, "created")));
                return StandInServer.Res.json(200, page(items, r));
            }
            case "GET /api/trip/feedback_type":
                return StandInServer.Res.json(200, server.data.feedbackTypes);
            case "POST /api/trip/feedback":
                return server.trips.feedback(a, r.json());
            case "POST /api/trip/rating":
                return server.trips.rating(a, r.json());
            case "GET /api/trip":
                return StandInServer.Res.json(200, page(server.trips.history(a), r));
            case "GET /api/passenger/favorite-addresses": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> f : a.favorites)
                    if (r.q("type") == null || r.q("type").equals(f.get("type")))
                        list.add(f);
                return StandInServer.Res.json(200, list);
            }
            case "POST /api/passenger/favorite-addresses": {
                JsonObject b = r.json();
                String type = str(b, "type");
                if (type == null || !b.has("location") || !b.get("location").isJsonObject())
                    return StandInServer.Res.json(400, obj("location", "This field is required."));
                // A passenger has one home and one work address: a new one replaces the old.
                if (type.equals("home") || type.equals("work"))
                    a.favorites.removeIf(f -> type.equals(f.get("type")));
                Map<String, Object> favorite = obj("id", nextId(), "type", type, "location", b.get("location"));
                a.favorites.add(favorite);
                return StandInServer.Res.json(201, favorite);
            }
            case "GET /api/passenger/bookmarks":
                return StandInServer.Res.json(200, a.bookmarks);
            case "POST /api/passenger/bookmarks": {
                JsonObject b = r.json();
                Object from = server.trips.location(a, str(b, "location_from"));
                Object to = server.trips.location(a, str(b, "location_to"));
                if (from == null || to == null)
                    return StandInServer.Res.error(400, "Unknown place.");
                int id = nextId();
                a.bookmarks.add(obj("id", id, "location_from", from, "location_to", to));
                return StandInServer.Res.json(201, obj("id", id, "location_from", str(b, "location_from"),
                        "location_to", str(b, "location_to")));
            }
            case "DELETE /api/passenger/bookmarks": {
                Set<String> ids = new HashSet<>();
                JsonObject b = r.json();
                if (b.has("ids"))
                    for (JsonElement id : b.getAsJsonArray("ids"))
                        ids.add(id.getAsString());
                a.bookmarks.removeIf(m -> ids.contains(String.valueOf(m.get("id"))));
                return StandInServer.Res.empty(204);
            }
        }
        if (r.method.equals("DELETE") && r.path.startsWith("/api/passenger/favorite-addresses/")) {
            String pk = r.path.substring("/api/passenger/favorite-addresses/".length());
            return a.favorites.removeIf(f -> String.valueOf(f.get("id")).equals(pk))
                    ? StandInServer.Res.empty(204) : StandInServer.Res.error(404, "Not found.");
        }
        return StandInServer.Res.error(404, "Not found.");
    }

    /** The account of an "Authorization: Token ..." header, or null. */
    Account account(String authorization) {
        if (authorization == null || !authorization.startsWith("Token "))
            return null;
        return tokens.get(authorization.substring("Token ".length()).trim());
    }

    Account byPhone(String e164) {
        for (Account a : accounts.values())
            if (a.phone.equals(e164))
                return a;
        return null;
    }

    /** A number that can exist, or null. */
    PhoneNumber number(String raw) {
        if (raw == null)
            return null;
        try {
            PhoneNumber n = phones.parse(raw, "KH");
            return phones.isValidNumber(n) ? n : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    String e164(String raw) {
        PhoneNumber n = number(raw);
        return n == null ? null : phones.format(n, PhoneNumberFormat.E164);
    }

    /** 400 for a number that can't exist, 455 for one no SMS reaches (a landline), else a code. */
    private StandInServer.Res otp(JsonObject b) {
        PhoneNumber n = number(str(b, "phone"));
        if (n == null)
            return StandInServer.Res.json(400, obj("phone", "Enter a valid phone number."));
        PhoneNumberType type = phones.getNumberType(n);
        if (type != PhoneNumberType.MOBILE && type != PhoneNumberType.FIXED_LINE_OR_MOBILE)
            return StandInServer.Res.error(455, "Can't send a text message to this number.");
        String phone = phones.format(n, PhoneNumberFormat.E164);
        otps.put(phone, String.format(Locale.US, "%04d", random.nextInt(10000)));
        Account a = byPhone(phone);
        return StandInServer.Res.json(200, obj("user", a == null ? null : a.id));
    }

    /**
     * Login (phone, otp_code), sign-up (with user_info), either with social. 400 invalid number or
     * wrong code, 404 login of an unknown number, 409 sign-up of a known one.
     */
    private StandInServer.Res phoneAuth(JsonObject b) {
        PhoneNumber n = number(str(b, "phone"));
        if (n == null)
            return StandInServer.Res.json(400, obj("phone", "Enter a valid phone number."));
        String phone = phones.format(n, PhoneNumberFormat.E164);
        if (!codeMatches(phone, str(b, "otp_code")))
            return StandInServer.Res.json(400, obj("otp_code", "Invalid code."));
        Account a = byPhone(phone);
        boolean signUp = b.has("user_info") && b.get("user_info").isJsonObject();
        if (signUp && a != null)
            return StandInServer.Res.error(409, "A passenger with this phone already exists.");
        if (!signUp && a == null)
            return StandInServer.Res.error(404, "No passenger with this phone.");
        otps.remove(phone);
        if (signUp) {
            JsonObject info = b.getAsJsonObject("user_info");
            a = new Account();
            a.id = nextId();
            a.phone = phone;
            a.number = n;
            a.name = str(info, "name");
            a.email = str(info, "email");
            a.avatarUrl = str(info, "avatar_url");
            accounts.put(a.id, a);
        }
        if (b.has("social") && b.get("social").isJsonObject())
            a.socials.add(social(b.getAsJsonObject("social")));
        return StandInServer.Res.json(200, obj("token", newToken(a), "user", a.id));
    }

    private StandInServer.Res socialAuth(JsonObject b) {
        for (Account a : accounts.values())
            if (a.socials.contains(social(b)))
                return StandInServer.Res.json(200, obj("token", newToken(a), "user", a.id));
        return StandInServer.Res.error(404, "No passenger with this social account.");
    }

    private static String social(JsonObject s) {
        return str(s, "provider") + " " + str(s, "oauth_token");
    }

    /** The new number's code must match; the number must be free. The old token is dropped. */
    private StandInServer.Res changePhone(Account a, StandInServer.Req r) {
        JsonObject b = r.json();
        PhoneNumber n = number(str(b, "phone"));
        if (n == null)
            return StandInServer.Res.json(400, obj("phone", "Enter a valid phone number."));
        String phone = phones.format(n, PhoneNumberFormat.E164);
        if (!codeMatches(phone, str(b, "otp_code")))
            return StandInServer.Res.json(400, obj("otp_code", "Invalid code."));
        Account owner = byPhone(phone);
        if (owner != null && owner != a)
            return StandInServer.Res.error(409, "A passenger with this phone already exists.");
        otps.remove(phone);
        a.phone = phone;
        a.number = n;
        tokens.remove(r.headers.get("authorization").substring("Token ".length()).trim());
        return StandInServer.Res.json(200, obj("token", newToken(a), "user", a.id));
    }

    private boolean codeMatches(String phone, String code) {
        return code != null && code.trim().equals(otps.get(phone));
    }

    private String newToken(Account a) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte x : bytes)
            token.append(String.format("%02x", x));
        tokens.put(token.toString(), a);
        return token.toString();
    }

    private static Map<String, Object> profile(Account a) {
        return obj("id", a.id, "name", a.name, "email", a.email, "avatar_url", a.avatarUrl,
                "phone_country_code", String.valueOf(a.number.getCountryCode()),
                "phone_national_number", String.valueOf(a.number.getNationalNumber()));
    }

    /** Keeps the multipart part "image" and replies with the URL it is then served at. */
    private StandInServer.Res image(StandInServer.Req r) {
        String type = r.headers.get("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0)
            return StandInServer.Res.json(400, obj("image", "No file was submitted."));
        String boundary = "--" + type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (int start = body.indexOf(boundary); start >= 0 && !body.startsWith("--", start + boundary.length()); ) {
            int headers = start + boundary.length() + 2;
            int content = body.indexOf("\r\n\r\n", headers) + 4;
            int end = body.indexOf("\r\n" + boundary, content);
            if (content < 4 || end < 0)
                break;
            String head = body.substring(headers, content).toLowerCase(Locale.ROOT);
            if (head.contains("name=\"image\"")) {
                String name = head.contains("filename=\"") ? head.split("filename=\"")[1].split("\"")[0] : "";
                String ext = name.endsWith(".png") ? "png" : name.endsWith(".gif") ? "gif" : "jpg";
                String path = "/media/images/" + nextId() + "." + ext;
                byte[] bytes = new byte[end - content];
                System.arraycopy(r.body, content, bytes, 0, bytes.length);
                media.put(path, new Media(ext.equals("jpg") ? "image/jpeg" : "image/" + ext, bytes));
                return StandInServer.Res.json(201, obj("image", server.base() + path.substring(1)));
            }
            start = end + 2;
        }
        return StandInServer.Res.json(400, obj("image", "No file was submitted."));
    }

    StandInServer.Res media(String path) {
        Media m = media.get(path);
        return m == null ? StandInServer.Res.error(404, "Not found.") : new StandInServer.Res(200, m.mime, m.bytes);
    }

    /** Lists with limit/offset, in the paginated form the app reads ("results"). */
    private Map<String, Object> page(List<?> items, StandInServer.Req r) {
        int offset = r.q("offset") == null ? 0 : Math.min(items.size(), Integer.parseInt(r.q("offset")));
        int limit = r.q("limit") == null ? items.size() : Integer.parseInt(r.q("limit"));
        int end = Math.min(items.size(), offset + limit);
        String url = server.base() + r.path.substring(1) + "/?limit=" + limit + "&offset=";
        return obj("count", items.size(), "next", end < items.size() ? url + end : null,
                "previous", offset > 0 ? url + Math.max(0, offset - limit) : null,
                "results", new ArrayList<>(items.subList(offset, end)));
    }

    List<Object> state() {
        List<Object> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            int tokenCount = 0;
            for (Account owner : tokens.values())
                tokenCount += owner == a ? 1 : 0;
            list.add(obj("id", a.id, "phone", a.phone, "name", a.name, "email", a.email, "avatar_url", a.avatarUrl,
                    "tokens", tokenCount, "devices", a.devices.keySet(), "favorites", a.favorites.size(),
                    "bookmarks", a.bookmarks.size(), "support", a.support));
        }
        return list;
    }
}
