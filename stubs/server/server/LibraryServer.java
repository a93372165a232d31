/*
 * Stand-in for the library's web service (test scope). Started by tests and by the device, never by
 * the app: LibraryServer.start() listens on 127.0.0.1 (a free port), url() is the address to put in
 * the tookbook.server property, stop() ends it. Its state is in memory, seeded from
 * stubs/server/seed.json (the path is taken from the working folder, the project's root); every
 * answer is computed from the request and that state. It matches on the path only, and answers the
 * /v3 paths in the envelope {"err","msg","ver":3,"data"}, plus the covers and the book downloads.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every exchange goes through handle, which holds this server's monitor while it reads or changes
 * users, tokens, purchases and the seed. The thread pool can accept requests in parallel, but
 * state changes happen one request at a time. Each user is the very JSONObject inside the seed's
 * users array, so an edit made by one route is seen by every later request and by every session
 * token of that user.
 */
public class LibraryServer {

    /**
     * Relative, so it resolves against the JVM's working folder. Started from any other folder,
     * reading seed.json fails, and start wraps that failure.
     */
    private static final Path HOME = Paths.get("stubs", "server");

    // The codes the app handles (web/WebError.java and the case labels of its callers)
    private static final int ERR_INVALID_USERNAME_PASSWORD = 12;
    /**
     * handle also sends this code, with no route run, for any path outside OPEN when the
     * Authorization header gives no known token.
     */
    private static final int ERR_AUTH_EXPIRED = 13;
    private static final int ERR_BOOK_ID_INCOR = 31;
    private static final int ERR_NO_ACTIVE_SUBS = 41;
    private static final int ERR_BOOK_RETURNED = 44;
    private static final int ERR_VOUCHER_INCORRECT = 75;
    private static final int ERR_VOUCHER_USED = 76;
    private static final int ERR_VOUCHER_EXPIRED = 77;
    private static final int ERR_VOUCHER_TOO_MANY = 78;
    private static final int ERR_EXTLOGIN_NO_AUTH = 182;
    private static final int ERR_USER_HAS_LOGIN_TYPE = 183;
    private static final int ERR_OTHER_USER_HAS_LOGIN = 184;
    private static final int ERR_CONNECT_FB_FAIL = 191;
    private static final int ERR_CONNECT_GP_FAIL = 192;
    private static final int ERR_EXTACC_NO_EMAIL = 195;
    private static final int PRODUCT_INVALID = 529;
    private static final int MSISDN_FATAL_ERROR = 620;
    private static final int MSISDN_VALIDATION_ERROR = 621;
    private static final int ERR_VIP_NONVIP = 642;
    private static final int VIP_NOT_OK = 644;
    /** A refusal the app shows by its msg alone (it has no code of its own there) */
    private static final int ERR_INPUT = 20;

    /** The create refusal the app compares word for word (SignInActivity.differentAccountMessage) */
    private static final String ACCOUNT_LOGGED_IN = "A different account is already connected with these login credentials; please use that account, or disconnected them first!";
    /**
     * find rather than matches, so the header may carry other text around it. For example, LDAuth
     * token="ab12" yields ab12. A token cannot contain a double quote.
     */
    private static final Pattern LDAUTH = Pattern.compile("LDAuth token=\"([^\"]*)\"");
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    /** Config.MSISDN_REQUIRED_PREFIX, MSISDN_LENGTH_MIN and MSISDN_LENGTH_MAX of the app */
    private static final String MSISDN = "3859\\d{7,11}";
    /** A password as the app sends it: SHA-1 in hex (WebBase.computeSHAHash) */
    private static final String PASSHASH = "[0-9a-fA-F]{40}";
    /**
     * Counted in applyVoucher through the usedBy fields of the seeded vouchers. With 1, a user who
     * has redeemed one code gets ERR_VOUCHER_TOO_MANY on any further code.
     */
    private static final int VOUCHERS_PER_USER = 1;
    /** Paths answered without a session token */
    private static final List<String> OPEN = Arrays.asList("/v3/user/login", "/v3/user/create", "/v3/user/password/reset");

    /**
     * in is the request body as JSON, or an empty object when the body is empty. me is the
     * session's user, which may be null only on OPEN paths. handle accepts a JSONObject envelope,
     * a byte[] file, or null, which it answers with 404.
     */
    private interface Route {
        Object answer(JSONObject in, JSONObject me) throws Exception;
    }

    private final JSONObject seed;
    private final JSONArray users;
    private final Books books;
    /**
     * Token → the user object itself (the same reference held in users). Tokens never expire, and
     * one user may hold several, one per sign-in.
     */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /**
     * Every user's payments together; purchase numbers them by this array's length, so paymentIds
     * run 1, 2, 3…
     */
    private final JSONArray purchases = new JSONArray();
    /**
     * Keyed by the exact path. Query string and HTTP method play no part in the lookup.
     */
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;

    /**
     * Any failure (missing seed, bad JSON, port bind) becomes an unchecked exception, so tests
     * need no try block.
     */
    public static LibraryServer start() {
        try {
            return new LibraryServer();
        } catch (Exception e) {
            throw new IllegalStateException("The library server stand-in did not start", e);
        }
    }

    /**
     * The port is the one the system chose when binding to port 0 in the constructor.
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * stop(0) does not wait for running exchanges, and shutdownNow interrupts the worker threads.
     */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Books reads every EPUB folder here, so downloads never touch the disk. The HTTP server
     * starts last, so no request can arrive before the routes map is filled.
     */
    private LibraryServer() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(HOME.resolve("seed.json")), StandardCharsets.UTF_8));
        users = seed.getJSONArray("users");
        books = new Books(seed.getJSONArray("books"), HOME.resolve("books"));

        // These three ignore me, because they run without a session.
        routes.put("/v3/user/login", (in, me) -> login(in));
        routes.put("/v3/user/create", (in, me) -> create(in));
        routes.put("/v3/user/password/reset", (in, me) -> reset(in));
        routes.put("/v3/user/shortinfo", (in, me) -> shortInfo(me));
        routes.put("/v3/library/borrows/current", this::borrows);
        routes.put("/v3/library/return", this::returnBook);
        routes.put("/v3/library/download", this::download);
        routes.put("/v3/user/details", (in, me) -> details(me));
        routes.put("/v3/user/update", this::update);
        routes.put("/v3/user/password/change", this::changePassword);
        routes.put("/v3/msisdn/activate", this::activateMsisdn);
        routes.put("/v3/msisdn/deactivate", (in, me) -> deactivateMsisdn(me));
        routes.put("/v3/benefits/apply", this::applyVoucher);
        // The trailing slash is part of the key, and lookup is exact, so the path without it gets
        // 404.
        routes.put("/v3/news/updateuser/", this::newsletter);
        routes.put("/v3/user/extaccount/connect", this::connect);
        routes.put("/v3/user/extaccount/disconnect", this::disconnect);
        routes.put("/v3/library/cancelrecurringpayment", this::cancelRecurringPayment);
        routes.put("/v3/user/notifications", (in, me) -> notifications(me));
        // Answered straight from the seed, so every caller gets the same product list.
        routes.put("/v3/subscriptions/products", (in, me) -> ok(seed.getJSONArray("products")));
        routes.put("/v3/subscriptions/purchase", this::purchase);
        routes.put("/v3/notes/list", this::noteList);

        // Daemon threads let the JVM exit even if stop is never called.
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "library-server");
            thread.setDaemon(true);
            return thread;
        });
        // A backlog of 0 lets the system pick its default queue length.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(executor);
        // One context catches every path; handle then does all dispatching itself.
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Covers are matched before routes and need no session. Everything else must be an exact key
     * of routes. The body is read before taking the lock, so a slow upload does not block other
     * requests.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object out;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                // "/img/c/17.png" gives substring(7, length - 4) = "17". A non-numeric id raises
                // NumberFormatException, answered with 404 below, and an unknown book makes cover
                // return null, also 404.
                if (path.startsWith("/img/c/") && path.endsWith(".png")) {
                    out = books.cover(Integer.parseInt(path.substring(7, path.length() - 4)));
                } else if (routes.containsKey(path)) {
                    // The session is looked up even on open paths. login, create and reset then
                    // ignore it.
                    JSONObject me = session(exchange.getRequestHeaders().getFirst("Authorization"));
                    if (me == null && !OPEN.contains(path)) {
                        out = reply(ERR_AUTH_EXPIRED, "Your session has expired; please sign in again.", null);
                    } else {
                        // A body that is not a JSON object throws JSONException here, which
                        // becomes an ERR_INPUT envelope. The same happens for a JSONException
                        // thrown inside a route, such as getInt on a missing field.
                        JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                        out = routes.get(path).answer(in, me);
                    }
                } else {
                    // An unknown path is answered with 404 below.
                    out = null;
                }
            }
        } catch (NumberFormatException e) {
            // Only bad cover ids and non-numeric langIds in update get here; both become 404.
            out = null;
        } catch (JSONException e) {
            // Answered with HTTP 200 and err 20, as the app expects refusals inside the envelope
            // rather than as an HTTP status.
            out = reply(ERR_INPUT, "The request could not be read.", null);
        } catch (Exception e) {
            // Any other exception ends with 500 and the exception's text, and returns before the
            // normal reply is sent.
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (out == null) {
            System.err.println("library server stand-in: nothing at " + path);
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (out instanceof byte[]) {
            // Covers go out as image/png; a download's bytes go out as octet-stream.
            send(exchange, 200, path.startsWith("/img/") ? "image/png" : "application/octet-stream", (byte[]) out);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The length is fixed in the headers before the body is written. Closing the response stream
     * is what completes the exchange.
     */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * When data is null, the key is left out rather than sent as JSON null. JSONException is
     * turned unchecked so methods like reset and deactivateMsisdn need not declare it.
     */
    private static JSONObject reply(int err, String msg, Object data) {
        try {
            JSONObject reply = new JSONObject().put("err", err).put("msg", msg).put("ver", 3);
            return data == null ? reply : reply.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object data) {
        return reply(0, "OK", data);
    }

    // ---------------------------------------------------------------- users and sessions

    private JSONObject session(String authorization) {
        // A missing header is matched as "", which never matches, so it gives null like an unknown
        // token.
        Matcher matcher = LDAUTH.matcher(authorization == null ? "" : authorization);
        return matcher.find() ? tokens.get(matcher.group(1)) : null;
    }

    /** A new session token for the user: data {userId, token, username} */
    private JSONObject signIn(JSONObject user) throws JSONException {
        // 32 hex characters from a random UUID. Older tokens of the same user stay valid.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return ok(new JSONObject().put("userId", user.getInt("userId")).put("token", token)
                .put("username", user.getString("username")));
    }

    /**
     * Compares case-insensitively and returns the first match. A null value never matches, so a
     * request without the field counts as an unknown user. Users lacking the field are skipped,
     * because text gives null for them.
     */
    private JSONObject find(String field, String value) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (value != null && value.equalsIgnoreCase(text(user, field))) {
                return user;
            }
        }
        return null;
    }

    /** A string value, or null when it is absent, null or empty */
    private static String text(JSONObject object, String field) {
        // Numbers come back in their string form, so a googleId stored as 123 compares equal to
        // "123".
        Object value = object.opt(field);
        return value == null || value == JSONObject.NULL || value.toString().isEmpty() ? null : value.toString();
    }

    /** The user field that links an external account: 1 Facebook, 2 Google */
    private static String extField(int loginTypeId) {
        // Any id other than 1 yields googleId. Callers therefore check for 1 or 2 before relying
        // on it.
        return loginTypeId == 1 ? "facebookId" : "googleId";
    }

    /**
     * The sign-in stand-ins' tokens: Facebook "fb.<id>.<email>", Google id token "gid.<id>.<email>",
     * Google one-time code "gcode.<id>.<email>". Gives {id, email}, or null when not of the kind.
     */
    private static String[] external(String token, String kind) {
        String[] parts = token == null ? new String[0] : token.split("\\.", 3);
        return parts.length == 3 && parts[0].equals(kind) && !parts[1].isEmpty() ? new String[]{parts[1], parts[2]} : null;
    }

    private JSONObject login(JSONObject in) throws JSONException {
        // Without loginTypeId this is an e-mail and password sign-in.
        if (!in.has("loginTypeId")) {
            JSONObject user = find("username", text(in, "username"));
            String passhash = text(in, "passhash");
            // Hex case does not matter. A user with no passhash (signed up through Facebook or
            // Google) never matches, because text gives null.
            if (user == null || passhash == null || !passhash.equalsIgnoreCase(text(user, "passhash"))) {
                return reply(ERR_INVALID_USERNAME_PASSWORD, "Wrong e-mail address or password.", null);
            }
            return signIn(user);
        }
        // A loginTypeId that is not a number throws JSONException, which handle answers with
        // ERR_INPUT.
        int type = in.getInt("loginTypeId");
        if (type != 1 && type != 2) {
            return reply(ERR_INPUT, "This way of signing in is not known.", null);
        }
        // Sign-in takes only Facebook's "fb" tokens and Google's "gid" id tokens; the "gcode" kind
        // is for create and connect.
        String[] account = external(text(in, "loginToken"), type == 1 ? "fb" : "gid");
        // The id inside the token must equal the userIdentifier sent beside it.
        if (account == null || !account[0].equals(text(in, "userIdentifier"))) {
            return reply(ERR_INVALID_USERNAME_PASSWORD, "The sign-in could not be confirmed.", null);
        }
        JSONObject user = find(extField(type), account[0]);
        if (user == null) {
            return reply(ERR_EXTLOGIN_NO_AUTH, "No account is connected with this " + (type == 1 ? "Facebook" : "Google") + " account.", null);
        }
        return signIn(user);
    }

    /** Own e-mail sign-up (no loginTypeId, or 0), or a Facebook (1) or Google (2) account */
    private JSONObject create(JSONObject in) throws JSONException {
        // The external token is parsed before the type is checked. Any type other than 0, 1 or 2
        // is then refused, with 191 for every type except 2.
        int type = in.optInt("loginTypeId", 0);
        String username = text(in, "username"), extId = null;
        if (type == 0) {
            if (username == null || !username.matches(EMAIL)) {
                return reply(ERR_INPUT, "Please check your entry.", new JSONObject().put("username", "Please enter a valid e-mail address."));
            }
            // String.valueOf turns a missing passhash into "null", which fails PASSHASH, so there
            // is no NullPointerException.
            if (!String.valueOf(text(in, "passhash")).matches(PASSHASH)) {
                return reply(ERR_INPUT, "Please enter a password.", null);
            }
        } else {
            String[] account = external(text(in, "extToken"), type == 1 ? "fb" : "gcode");
            // && binds tighter than ||: refused if the type is unknown, or the token is not of the
            // kind, or its id differs from extUserId.
            if (type != 1 && type != 2 || account == null || !account[0].equals(text(in, "extUserId"))) {
                return reply(type == 2 ? ERR_CONNECT_GP_FAIL : ERR_CONNECT_FB_FAIL, "The account could not be connected.", null);
            }
            if (!account[1].matches(EMAIL)) {
                return reply(ERR_EXTACC_NO_EMAIL, "The account has no e-mail address.", null);
            }
            // The external id must not be linked to anyone yet. The e-mail is checked separately
            // below.
            if (find(extField(type), account[0]) != null) {
                return reply(ERR_OTHER_USER_HAS_LOGIN, ACCOUNT_LOGGED_IN, null);
            }
            username = account[1];
            extId = account[0];
        }
        // Applies to all three ways of signing up, case-insensitively. A Google e-mail that an own
        // account already uses is refused here.
        if (find("username", username) != null) {
            return reply(ERR_INPUT, "Please check your entry.", new JSONObject().put("username", "An account with this e-mail address already exists."));
        }
        String msisdn = text(in, "msisdn");
        // me is null, so a number held by any existing user is refused. The refusal's msg is
        // copied into data.msisdn as a field error for the form.
        JSONObject refusal = msisdn == null ? null : msisdnRefusal(msisdn, null);
        if (refusal != null) {
            return refusal.put("data", new JSONObject().put("msisdn", refusal.getString("msg")));
        }
        // The new id is the largest existing one plus one: users 3 and 7 give 8, and an empty list
        // gives 1.
        int userId = 0;
        for (int i = 0; i < users.length(); i++) {
            userId = Math.max(userId, users.getJSONObject(i).getInt("userId"));
        }
        // The nickname is the text before @. That is safe, because on both branches the username
        // has passed EMAIL. currId and langId default to 2. The newsletter flag is true only for
        // newsletterType "g".
        JSONObject user = new JSONObject().put("userId", userId + 1).put("username", username)
                .put("nickname", username.substring(0, username.indexOf('@'))).put("currId", in.optInt("currId", 2))
                .put("langId", in.optInt("langId", 2)).put("newsletter", "g".equals(text(in, "newsletterType")))
                .put("borrows", new JSONArray()).put("returned", new JSONArray());
        if (type == 0) {
            // Stored in lowercase; comparisons ignore case anyway.
            user.put("passhash", text(in, "passhash").toLowerCase());
        } else {
            user.put(extField(type), extId);
        }
        // Appended to the seed's own array, so find and later requests see the new user.
        users.put(user);
        // signIn builds a fresh data object, so the profile must be put into both the stored user
        // and the reply. getJSONObject in msisdnProfile cannot fail here, because msisdnRefusal
        // has already found the carrier entry.
        JSONObject reply = signIn(user);
        if (msisdn != null) {
            user.put("msisdnProfile", msisdnProfile(msisdn));
            reply.getJSONObject("data").put("msisdnProfile", user.get("msisdnProfile"));
        }
        return reply;
    }

    /**
     * Only checks that the account exists; nothing is sent or changed.
     */
    private JSONObject reset(JSONObject in) {
        if (find("username", text(in, "username")) == null) {
            return reply(ERR_INVALID_USERNAME_PASSWORD, "There is no account with this e-mail address.", null);
        }
        return ok(null);
    }

    private boolean subscriptionValid(JSONObject me) {
        JSONObject subscription = me.optJSONObject("subscription");
        // Needs status "a" and a subscriptionEnd, in epoch milliseconds, later than now. A missing
        // end reads as 0, which counts as not valid.
        return subscription != null && "a".equals(subscription.optString("subscriptionStatus"))
                && subscription.optLong("subscriptionEnd") > System.currentTimeMillis();
    }

    private int waitingNotifications(JSONObject me) throws JSONException {
        // Counts the same list the notifications route returns.
        return notifications(me).getJSONArray("data").length();
    }

    /** The fields of the app's UserShortInfo */
    private JSONObject shortInfo(JSONObject me) throws JSONException {
        // Copied through its text form, so adding userId below leaves the stored subscription
        // untouched. A user without one is reported with status "n".
        JSONObject subscription = new JSONObject(me.optJSONObject("subscription") == null
                ? "{\"subscriptionStatus\":\"n\"}" : me.getJSONObject("subscription").toString());
        JSONArray external = new JSONArray();
        // Types 1 and 2 in order, so the list is [], [1], [2] or [1,2].
        for (int type = 1; type <= 2; type++) {
            if (me.has(extField(type))) {
                external.put(type);
            }
        }
        return ok(new JSONObject().put("userId", me.getInt("userId")).put("nickname", me.optString("nickname"))
                .put("username", me.getString("username")).putOpt("msisdnProfile", me.optJSONObject("msisdnProfile"))
                .put("waitingNotifications", waitingNotifications(me))
                .put("subscription", subscription.put("userId", me.getInt("userId"))).put("externalAccounts", external));
    }

    // ---------------------------------------------------------------- library

    private static int indexOf(JSONArray array, int value) {
        // Position of the first element equal to value, or -1.
        for (int i = 0; i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return i;
            }
        }
        return -1;
    }

    /** data {books: the page asked for, subscriptionValid} */
    private JSONObject borrows(JSONObject in, JSONObject me) throws JSONException {
        // Pages are 1-based: page 2 with perpage 10 starts at index 10 and takes up to 10 guids. A
        // page or perpage below 1 is raised to 1, and a page past the end gives an empty list.
        JSONArray borrowed = me.getJSONArray("borrows"), page = new JSONArray();
        int perPage = Math.max(1, in.optInt("perpage", 100)), first = (Math.max(1, in.optInt("page", 1)) - 1) * perPage;
        for (int i = first; i < borrowed.length() && i < first + perPage; i++) {
            page.put(books.tiny(borrowed.getInt(i)));
        }
        return ok(new JSONObject().put("books", page).put("subscriptionValid", subscriptionValid(me)));
    }

    /** A refusal when the book is not on the user's shelf, else null */
    private JSONObject notBorrowed(JSONObject me, int guid) throws JSONException {
        // Borrowed is checked first, so a guid on both lists counts as borrowed.
        if (indexOf(me.getJSONArray("borrows"), guid) >= 0) {
            return null;
        }
        if (indexOf(me.getJSONArray("returned"), guid) >= 0) {
            return reply(ERR_BOOK_RETURNED, "This book has already been returned.", null);
        }
        return reply(ERR_BOOK_ID_INCOR, "This book is not on your shelf.", null);
    }

    private JSONObject returnBook(JSONObject in, JSONObject me) throws JSONException {
        // A missing bookGuid reads as 0.
        int guid = in.optInt("bookGuid");
        JSONObject refusal = notBorrowed(me, guid);
        if (refusal != null) {
            return refusal;
        }
        // Removes the first occurrence only. The guid is appended to returned even if it is
        // already there.
        me.getJSONArray("borrows").remove(indexOf(me.getJSONArray("borrows"), guid));
        me.getJSONArray("returned").put(guid);
        return ok(null);
    }

    /** The encrypted book file, or a refusal (41: a whole book needs a valid subscription) */
    private Object download(JSONObject in, JSONObject me) throws Exception {
        int guid = in.optInt("bookGuid");
        JSONObject refusal = notBorrowed(me, guid);
        if (refusal != null) {
            return refusal;
        }
        String deviceId = text(in, "deviceId");
        if (deviceId == null) {
            return reply(ERR_INPUT, "The device could not be identified.", null);
        }
        boolean preview = in.optBoolean("preview");
        if (!preview && !subscriptionValid(me)) {
            return reply(ERR_NO_ACTIVE_SUBS, "A valid membership is needed to borrow the whole book.", null);
        }
        // A byte[], so handle sends it as a file rather than as an envelope.
        return books.download(guid, preview, me.getString("username") + deviceId + guid);
    }

    /** bookGuid: the book's public notes, data [{chapterIndex, startIndex, endIndex, quote, noteText, author, date}] */
    private JSONObject noteList(JSONObject in, JSONObject me) throws JSONException {
        // The seeded notes are returned as stored, extra fields such as bookGuid included. A
        // missing bookGuid in the request reads as 0.
        JSONArray notes = seed.getJSONArray("publicNotes"), list = new JSONArray();
        for (int i = 0; i < notes.length(); i++) {
            if (notes.getJSONObject(i).getInt("bookGuid") == in.optInt("bookGuid")) {
                list.put(notes.getJSONObject(i));
            }
        }
        return ok(list);
    }

    // ---------------------------------------------------------------- settings and account

    /** The fields of the app's UserDetailsEntry, and newsletterTypes */
    private JSONObject details(JSONObject me) throws JSONException {
        // Built from shortInfo, so the waiting count, subscription status and linked accounts
        // match what shortinfo reports.
        JSONObject shortInfo = shortInfo(me).getJSONObject("data");
        JSONArray newsletterTypes = new JSONArray();
        if (me.optBoolean("newsletter")) {
            newsletterTypes.put(new JSONObject().put("type", "g"));
        }
        return ok(new JSONObject().put("userId", me.getInt("userId")).put("username", me.getString("username"))
                .put("nickname", me.optString("nickname")).putOpt("secondaryEmail", text(me, "secondaryEmail"))
                .put("currId", me.optInt("currId", 2)).put("langId", me.optInt("langId", 2))
                .putOpt("msisdnProfile", me.optJSONObject("msisdnProfile"))
                .put("waitingNotifications", shortInfo.getInt("waitingNotifications"))
                .put("subscriStatus", shortInfo.getJSONObject("subscription").getString("subscriptionStatus"))
                .put("connectedExternalLogins", externalLogins(shortInfo.getJSONArray("externalAccounts")))
                .put("newsletterTypes", newsletterTypes));
    }

    /** The linked accounts as one number: 0 none, 1 Facebook, 2 Google, 3 both */
    private static int externalLogins(JSONArray accounts) throws JSONException {
        // Relies on shortInfo listing only types 1 and 2: two entries give 3, one gives its own
        // type.
        return accounts.length() > 1 ? 3 : accounts.length() == 1 ? accounts.getInt(0) : 0;
    }

    /** langIds, currId, secondaryEmail, nickname; a key left out keeps its value */
    private JSONObject update(JSONObject in, JSONObject me) throws JSONException {
        // Both checks come before any write, so a refused nickname or e-mail leaves the user
        // unchanged.
        String nickname = text(in, "nickname"), email = text(in, "secondaryEmail");
        // A nickname key that is present but empty, or longer than 40 characters after trimming,
        // is refused. An absent key passes and keeps the old value.
        if (in.has("nickname") && (nickname == null || nickname.trim().length() > 40)) {
            return reply(ERR_INPUT, "Please enter a nickname of at most 40 characters.", null);
        }
        if (email != null && !email.matches(EMAIL)) {
            return reply(ERR_INPUT, "Please enter a valid e-mail address.", null);
        }
        JSONArray langIds = in.optJSONArray("langIds");
        if (langIds != null) {
            JSONArray numbers = new JSONArray();
            for (int i = 0; i < langIds.length(); i++) {
                // Each element is parsed from its text, so ["1","2"] and [1,2] are both stored as
                // numbers. A non-number throws NumberFormatException, which handle answers with
                // 404.
                numbers.put(Integer.parseInt(langIds.get(i).toString()));
            }
            me.put("langIds", numbers);
        }
        if (in.has("currId")) {
            me.put("currId", in.getInt("currId"));
        }
        if (in.has("secondaryEmail")) {
            // An empty secondaryEmail makes email null, and org.json's put with null removes the
            // key, which clears the address.
            me.put("secondaryEmail", email);
        }
        if (nickname != null) {
            me.put("nickname", nickname.trim());
        }
        return ok(null);
    }

    /** passhash (the current one) and newPasshash; a new token replaces the user's sessions */
    private JSONObject changePassword(JSONObject in, JSONObject me) throws JSONException {
        String passhash = text(in, "passhash"), newPasshash = text(in, "newPasshash");
        if (passhash == null || !passhash.equalsIgnoreCase(text(me, "passhash"))) {
            return reply(ERR_INVALID_USERNAME_PASSWORD, "The current password is not correct.", null);
        }
        if (newPasshash == null || !newPasshash.matches(PASSHASH)) {
            return reply(ERR_INPUT, "Please enter a new password.", null);
        }
        me.put("passhash", newPasshash.toLowerCase());
        // Compared by identity, so every token of this user is dropped, the caller's included.
        // Other devices lose their sessions, and the caller gets the fresh token below.
        tokens.values().removeIf(user -> user == me);
        return ok(new JSONObject().put("token", signIn(me).getJSONObject("data").getString("token")));
    }

    /** A refusal of the number for the user (null: for a new user), else null */
    private JSONObject msisdnRefusal(String msisdn, JSONObject me) throws JSONException {
        // Checks run in this order: format (621), known to the carrier (642), carrier
        // authorization not failed (644), then not held by another user (620).
        if (msisdn == null || !msisdn.matches(MSISDN)) {
            return reply(MSISDN_VALIDATION_ERROR, "Please enter a mobile number of 11 to 15 digits that starts with 3859.", null);
        }
        JSONObject carrier = seed.getJSONObject("msisdns").optJSONObject(msisdn);
        if (carrier == null) {
            return reply(ERR_VIP_NONVIP, "This number has no subscription with the carrier.", null);
        }
        if ("failed".equals(carrier.optString("tokenAuthorization"))) {
            return reply(VIP_NOT_OK, "The carrier did not confirm this number.", null);
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject profile = users.getJSONObject(i).optJSONObject("msisdnProfile");
            // The identity comparison skips the caller's own profile, so re-activating one's own
            // number passes. With me null, every holder counts.
            if (profile != null && msisdn.equals(profile.optString("msisdn")) && users.opt(i) != me) {
                return reply(MSISDN_FATAL_ERROR, "This number is connected to another account.", null);
            }
        }
        return null;
    }

    /** The fields of the app's MsisdnProfile, from the carrier's data of the number */
    private JSONObject msisdnProfile(String msisdn) throws JSONException {
        JSONObject carrier = seed.getJSONObject("msisdns").getJSONObject(msisdn);
        // Status is always "connected"; the other fields come from the carrier entry in the seed.
        return new JSONObject().put("status", "connected").put("msisdn", msisdn)
                .put("msisdnTypeId", carrier.getString("msisdnTypeId")).put("bonusAllowed", carrier.getBoolean("bonusAllowed"))
                .put("purchaseAllowed", carrier.getBoolean("purchaseAllowed"));
    }

    private JSONObject activateMsisdn(JSONObject in, JSONObject me) throws JSONException {
        String msisdn = text(in, "msisdn");
        JSONObject refusal = msisdnRefusal(msisdn, me);
        if (refusal != null) {
            return refusal;
        }
        // Replaces any number the user already had.
        me.put("msisdnProfile", msisdnProfile(msisdn));
        return ok(me.get("msisdnProfile"));
    }

    private JSONObject deactivateMsisdn(JSONObject me) {
        // remove returns the removed profile, so null means no number was connected.
        if (me.remove("msisdnProfile") == null) {
            return reply(MSISDN_FATAL_ERROR, "No mobile number is connected to this account.", null);
        }
        return ok(null);
    }

    /** contentCode: one of the seeded vouchers, at most VOUCHERS_PER_USER per user; it grants no subscription */
    private JSONObject applyVoucher(JSONObject in, JSONObject me) throws JSONException {
        JSONArray vouchers = seed.getJSONArray("vouchers");
        JSONObject voucher = null;
        int applied = 0;
        // The loop always runs to the end, so every voucher used by this user is counted even
        // after the code is found. With duplicate codes, the last one wins.
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject each = vouchers.getJSONObject(i);
            // Codes compare case-insensitively. A missing contentCode is compared as the text
            // "null".
            if (each.getString("code").equalsIgnoreCase(String.valueOf(text(in, "contentCode")))) {
                voucher = each;
            }
            if (each.optInt("usedBy") == me.getInt("userId")) {
                applied++;
            }
        }
        if (voucher == null) {
            return reply(ERR_VOUCHER_INCORRECT, "This code is not known.", null);
        }
        // A code this user redeemed earlier is also refused here, before the per-user limit is
        // checked.
        if ("used".equals(voucher.getString("state"))) {
            return reply(ERR_VOUCHER_USED, "This code has already been used.", null);
        }
        if ("expired".equals(voucher.getString("state"))) {
            return reply(ERR_VOUCHER_EXPIRED, "This code has expired.", null);
        }
        if (applied >= VOUCHERS_PER_USER) {
            return reply(ERR_VOUCHER_TOO_MANY, "You have already used a code.", null);
        }
        // Marks the seed's voucher itself, so the code stays used for the server's lifetime.
        voucher.put("state", "used").put("usedBy", me.getInt("userId"));
        return ok(null);
    }

    /** types ["g"] subscribes to the newsletter, no types unsubscribes */
    private JSONObject newsletter(JSONObject in, JSONObject me) throws JSONException {
        JSONArray types = in.optJSONArray("types");
        boolean subscribed = false;
        // Any "g" among the types subscribes. Missing or empty types unsubscribes.
        for (int i = 0; types != null && i < types.length(); i++) {
            subscribed |= "g".equals(types.optString(i));
        }
        me.put("newsletter", subscribed);
        return ok(null);
    }

    /** loginTypeId and loginToken (Facebook access token, or a Google code or id token) */
    private JSONObject connect(JSONObject in, JSONObject me) throws JSONException {
        int type = in.optInt("loginTypeId");
        String token = text(in, "loginToken");
        // Facebook takes only "fb" tokens. Google tries the one-time "gcode" first, then falls
        // back to a "gid" id token.
        String[] account = type == 1 ? external(token, "fb") : external(token, "gcode");
        if (type == 2 && account == null) {
            account = external(token, "gid");
        }
        if (type != 1 && type != 2 || account == null) {
            return reply(type == 2 ? ERR_CONNECT_GP_FAIL : ERR_CONNECT_FB_FAIL, "The account could not be connected.", null);
        }
        // A user holds at most one linked account of each kind.
        if (me.has(extField(type))) {
            return reply(ERR_USER_HAS_LOGIN_TYPE, "An account of this kind is already connected.", null);
        }
        if (find(extField(type), account[0]) != null) {
            return reply(ERR_OTHER_USER_HAS_LOGIN, "This account is connected with another user.", null);
        }
        me.put(extField(type), account[0]);
        return ok(null);
    }

    /** data is true when the account was disconnected */
    private JSONObject disconnect(JSONObject in, JSONObject me) {
        int type = in.optInt("loginTypeId");
        // Short-circuit: an unknown type is refused before remove runs. Otherwise remove returns
        // null when nothing of that kind was linked.
        if (type != 1 && type != 2 || me.remove(extField(type)) == null) {
            return reply(ERR_INPUT, "No account of this kind is connected.", null);
        }
        return ok(true);
    }

    private JSONObject cancelRecurringPayment(JSONObject in, JSONObject me) throws JSONException {
        JSONObject subscription = me.optJSONObject("subscription");
        // optInt reads a missing rpProfileId as 0 on both sides, so a subscription without one
        // matches a request without one.
        if (subscription == null || !subscription.optBoolean("recurringPayment")
                || subscription.optInt("rpProfileId") != in.optInt("rpProfileId")) {
            return reply(ERR_INPUT, "There is no automatic renewal to cancel.", null);
        }
        subscription.put("recurringPayment", false);
        return ok(null);
    }

    /** The user's waiting (unread) notifications: date, text */
    private JSONObject notifications(JSONObject me) throws JSONException {
        JSONArray notifications = seed.getJSONArray("notifications"), waiting = new JSONArray();
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.getJSONObject(i);
            // No route here marks a notification read, so the same ones stay waiting.
            if (notification.getInt("userId") == me.getInt("userId") && !notification.optBoolean("read")) {
                waiting.put(new JSONObject().put("date", notification.getLong("date")).put("text", notification.getString("text")));
            }
        }
        return ok(waiting);
    }

    /** productSpecificId of an offered product; the payment it makes is never paid here */
    private JSONObject purchase(JSONObject in, JSONObject me) throws JSONException {
        JSONArray products = seed.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getInt("productSpecificId") == in.optInt("productSpecificId")) {
                // paymentId counts every user's purchases from 1. Neither the user's subscription
                // nor the seeded products change.
                JSONObject payment = new JSONObject().put("paymentId", purchases.length() + 1).put("userId", me.getInt("userId"))
                        .put("productSpecificId", in.optInt("productSpecificId")).put("paid", false);
                purchases.put(payment);
                return ok(payment);
            }
        }
        return reply(PRODUCT_INVALID, "This product is not offered.", null);
    }
}
