/*
 * Stand-in for the game service the SDK talks to; not the maker's server. A small in-memory
 * service on the JDK's HTTP server, bound to 127.0.0.1, serving just what the SDK sends: login,
 * token renewal, dynamic data, tournaments, challenge counts, push devices and analytics. Its game,
 * dynamic data, tournaments and groups come from the data file stubs/game-service.json. It prints
 * each request it serves.
 */

package org.welnofen.lib.propeller.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameService {
    private static final Pattern LOGIN = Pattern.compile(".*/games/([^/]+)/login");
    private static final Pattern RENEW = Pattern.compile(".*/games/?");
    private static final Pattern DYNAMIC_DATA = Pattern.compile(".*/games/([^/]+)/dynamic_information");
    private static final Pattern TOURNAMENTS = Pattern.compile(".*/games/([^/]+)/tournaments/presence");
    private static final Pattern COUNT = Pattern.compile(".*/games/([^/]+)/groups/count/?");
    private static final Pattern DEVICES = Pattern.compile(".*/games/([^/]+)/users/([^/]+)/devices");
    private static final Pattern FILE = Pattern.compile("/files/([\\w.-]+)");

    private final HttpServer mServer;
    private final JSONObject mData;
    private final Map<String, JSONObject> mPlayers = new HashMap<String, JSONObject>();
    private final Map<String, String> mPushTokens = new HashMap<String, String>();
    private final List<JSONObject> mEvents = new ArrayList<JSONObject>();

    /**
     * Starts the service on 127.0.0.1 at the given port, or a free one for 0.
     */
    public GameService(final int port) throws IOException, JSONException {
        mData = new JSONObject(new String(readResource("game-service.json"), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, new byte[0]);
            }
        });
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String gameId() {
        return mData.optString("gameId");
    }

    public String secret() {
        return mData.optString("secret");
    }

    /** The analytics events received so far. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(mEvents);
    }

    /** The push token recorded for the player, or null. */
    public synchronized String pushToken(final String playerId) {
        return mPushTokens.get(playerId);
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void serve(final HttpExchange exchange) throws Exception {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> params = parseParams("GET".equals(method)
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("[game service] " + method + " " + path + " " + params.keySet());

        Matcher matcher;
        if ((matcher = FILE.matcher(path)).matches()) {
            respond(exchange, 200, readResource(matcher.group(1)));
            return;
        }
        final JSONObject answer;
        if ("/track".equals(path)) {
            answer = track(params);
        } else if ((matcher = LOGIN.matcher(path)).matches()) {
            answer = checkGame(matcher.group(1), params) ? login(params) : error("INVALID_GAME");
        } else if ((matcher = DYNAMIC_DATA.matcher(path)).matches()) {
            answer = gameId().equals(matcher.group(1)) ? dynamicData(params.get("checksum")) : error("INVALID_GAME");
        } else if ((matcher = TOURNAMENTS.matcher(path)).matches()) {
            answer = gameId().equals(matcher.group(1)) ? success(mData.getJSONArray("tournaments")) : error("INVALID_GAME");
        } else if ((matcher = COUNT.matcher(path)).matches()) {
            answer = !isAuthenticated(params) ? error("INVALID_TOKEN") : count(params);
        } else if ((matcher = DEVICES.matcher(path)).matches()) {
            answer = !isAuthenticated(params) ? error("INVALID_TOKEN") : device(matcher.group(2), params);
        } else if (RENEW.matcher(path).matches()) {
            answer = checkGame(params.get("gid"), params) ? renew(params) : error("INVALID_GAME");
        } else {
            respond(exchange, 404, new byte[0]);
            return;
        }
        respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean checkGame(final String gameId, final Map<String, String> params) {
        return gameId().equals(gameId) && secret().equals(params.get("secret"));
    }

    /** Finds or creates the player for the login and device, and answers the user. */
    private JSONObject login(final Map<String, String> params) throws JSONException {
        final JSONObject login = new JSONObject(params.get("login"));
        final String provider = login.optString("provider");
        final String email = login.optString("email");
        final String loginKey = provider + ":" + (email.isEmpty() ? params.get("deviceID") : email);
        JSONObject player = null;
        for (JSONObject candidate : mPlayers.values()) {
            if (loginKey.equals(candidate.optString("login"))) player = candidate;
        }
        if (player == null) {
            final String id = "g2_" + (mPlayers.size() + 1);
            player = new JSONObject()
                .put("id", id)
                .put("userType", provider)
                .put("analyticsId", "a" + id.hashCode())
                .put("createdAt", java.time.LocalDate.now().toString())
                .put("daysSinceCreated", 0)
                .put("countryCode", "US")
                .put("testingGroup", "A")
                .put("analyticsDivisor", 1)
                .put("login", loginKey);
            mPlayers.put(id, player);
        }
        player.put("token", UUID.randomUUID().toString());
        final JSONObject pushInfo = new JSONObject(params.getOrDefault("pushInfo", "{}"));
        if (pushInfo.has("pushToken")) {
            mPushTokens.put(player.getString("id"), pushInfo.getString("pushToken"));
        }
        final JSONObject user = new JSONObject(player.toString());
        user.remove("login");
        return success(new JSONObject().put("user", user));
    }

    private JSONObject renew(final Map<String, String> params) throws JSONException {
        final JSONObject player = mPlayers.get(params.get("pid"));
        if (player == null) return error("INVALID_USER");
        final String token = UUID.randomUUID().toString();
        player.put("token", token);
        return success(new JSONObject().put("token", token));
    }

    private boolean isAuthenticated(final Map<String, String> params) {
        final JSONObject player = mPlayers.get(params.get("authuser"));
        return gameId().equals(params.get("authgame")) && player != null
                && player.optString("token").equals(params.get("authtoken"));
    }

    /** Counts the open groups of the listed tournaments where it is the player's turn. */
    private JSONObject count(final Map<String, String> params) throws JSONException {
        final JSONArray tournamentIds = new JSONArray(params.get("glist"));
        final JSONObject filter = new JSONObject(params.getOrDefault("filter", "{}"));
        final JSONArray groups = mData.getJSONArray("groups");
        int count = 0;
        for (int i = 0; i < groups.length(); i++) {
            final JSONObject group = groups.getJSONObject(i);
            boolean listed = false;
            for (int j = 0; j < tournamentIds.length(); j++) {
                listed |= tournamentIds.getString(j).equals(group.getString("tournamentId"));
            }
            if (listed && (!filter.optBoolean("open") || group.getBoolean("open"))
                    && (!filter.optBoolean("isTurn") || group.getString("turn").equals(params.get("pid")))) {
                count++;
            }
        }
        return success(new JSONObject().put("count", count));
    }

    private JSONObject device(final String playerId, final Map<String, String> params) throws JSONException {
        if (params.get("push_token") == null) {
            mPushTokens.remove(playerId);
        } else {
            mPushTokens.put(playerId, params.get("push_token"));
        }
        return success(new JSONObject());
    }

    /** Answers the dynamic data with its checksum; no data when the given checksum is current. */
    private JSONObject dynamicData(final String checksum) throws JSONException {
        final String data = mData.getJSONObject("dynamicData").toString().replace("${base}", baseUrl());
        final JSONObject result = new JSONObject().put("checksum", md5(data));
        if (!result.getString("checksum").equals(checksum)) {
            result.put("data", new JSONObject(data));
        }
        return success(result);
    }

    /** Keeps the events of a packet whose token is md5(data + salt). */
    private JSONObject track(final Map<String, String> params) throws JSONException {
        final String data = params.get("data");
        if (data == null || !md5(data + mData.getString("analyticsSalt")).equals(params.get("token"))) {
            return error("INVALID_TOKEN");
        }
        final JSONArray events = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8))
                .getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            mEvents.add(events.getJSONObject(i));
        }
        return success(new JSONObject());
    }

    private static JSONObject success(final Object result) throws JSONException {
        return new JSONObject().put("success", true).put("result", result);
    }

    private static JSONObject error(final String errorCode) throws JSONException {
        return new JSONObject().put("success", false).put("errorcode", errorCode);
    }

    private static Map<String, String> parseParams(final String query) {
        final Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            final int separator = pair.indexOf('=');
            if (separator > 0) {
                params.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String md5(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readResource(final String name) throws IOException {
        try (InputStream input = GameService.class.getResourceAsStream("/stubs/" + name)) {
            if (input == null) throw new IOException("No data file " + name);
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            input.transferTo(output);
            return output.toByteArray();
        }
    }

    private static void respond(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
