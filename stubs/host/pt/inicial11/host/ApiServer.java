/*
 * Stand-in for the app's JSON API, which can't be had here. It answers
 * ".../index.php?action=NAME&..." on 127.0.0.1 with GET and POST as ApiClient sends them, keeps
 * its state in memory and seeds it from seed.json beside it. Times in the data are relative to the
 * moment the server starts, so some matches are finished, some under way and some still to come.
 * Run it on its own with the port as its argument.
 */
package pt.inicial11.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    private static final TimeZone LISBON = TimeZone.getTimeZone("Europe/Lisbon");
    private static final long HOUR = 3_600_000L;
    /** A session token works for this long; after that only rotate_token accepts it. */
    private static final long SESSION_MILLIS = 12 * HOUR;
    /** A match counts as under way for two hours from kickoff. */
    private static final long MATCH_MILLIS = 2 * HOUR;

    private final HttpServer http;
    private final long started = System.currentTimeMillis();
    private final Random random = new Random();
    private long clockOffset;
    private JSONObject seed;
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<String, long[]> sessions = new HashMap<>();
    private final List<JSONObject> matches = new ArrayList<>();
    private final List<JSONObject> trades = new ArrayList<>();
    private final List<JSONObject> submissions = new ArrayList<>();
    private int nextId = 1000;

    /** Thrown by an action to answer with an error status and the server's error JSON. */
    static final class Failure extends RuntimeException {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private ApiServer(int port) throws Exception {
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> { Thread thread = new Thread(runnable, "api-server"); thread.setDaemon(true); return thread; }));
        http.start();
    }

    public static ApiServer start(int port) throws Exception { return new ApiServer(port); }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API em " + server.base());
    }

    /** The value for ApiClient's base URL setting. */
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/Mobile/api/index.php?action="; }

    public void stop() { http.stop(0); }

    /** Moves the server's clock, as time passing would. */
    public synchronized void advanceClock(long millis) { clockOffset += millis; }

    /** Puts every piece of state back as the data file seeds it. */
    public synchronized void reset() throws Exception {
        try (InputStream input = ApiServer.class.getResourceAsStream("/seed.json")) { seed = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)); }
        clockOffset = 0; users.clear(); sessions.clear(); matches.clear(); trades.clear(); submissions.clear();
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject user = new JSONObject(seedUsers.getJSONObject(i).toString());
            user.put("packs", new JSONArray()).put("bets", new JSONArray()).put("predictions", new JSONObject()).put("history", new JSONArray())
                .put("cart", new JSONObject()).put("penalties", new JSONObject()).put("opened_packs", 0).put("city_id", 0).put("personalization", false)
                .put("notifications", new JSONObject()).put("missions_paid", new JSONObject());
            users.put(user.getInt("id"), user);
        }
        JSONArray seedMatches = seed.getJSONArray("matches");
        for (int i = 0; i < seedMatches.length(); i++) {
            JSONObject match = new JSONObject(seedMatches.getJSONObject(i).toString());
            match.put("kickoff", started + Math.round(match.getDouble("kickoff_hours") * HOUR));
            match.put("finished", match.has("home_score"));
            if (!match.has("home_score")) match.put("home_score", JSONObject.NULL).put("away_score", JSONObject.NULL);
            matches.add(match);
        }
    }

    private long now() { return System.currentTimeMillis() + clockOffset; }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200; JSONObject reply;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) { int at = pair.indexOf('='); if (at > 0) query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8")); }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            boolean post = "POST".equals(exchange.getRequestMethod());
            synchronized (this) { reply = action(String.valueOf(query.get("action")), query, body, token, post); }
        } catch (Failure failure) {
            status = failure.status; reply = error(failure.code, failure.getMessage());
        } catch (Exception failure) {
            status = 500; reply = error("server_error", String.valueOf(failure));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static JSONObject error(String code, String message) {
        try { return new JSONObject().put("error", code).put("message", message); } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    private JSONObject action(String name, Map<String, String> query, JSONObject body, String token, boolean post) throws Exception {
        switch (name) {
            case "login": return login(body);
            case "logout": user(token); sessions.remove(token); return new JSONObject().put("ok", true);
            case "rotate_token": return rotate(token);
            case "me": return withSponsors(new JSONObject().put("user", publicUser(user(token))));
            case "daily_login": return dailyLogin(user(token));
            case "app_version": return seed.getJSONObject("app_version");
            case "branding": return branding();
            case "news": return news(optionalUser(token), query.getOrDefault("q", ""));
            case "news_detail": return newsDetail(optionalUser(token), number(query, "article_id"));
            case "news_preference": return newsPreference(user(token), body, post);
            case "matches": return matchList(query.getOrDefault("mode", "upcoming"), query.containsKey("limit") ? number(query, "limit") : 20);
            case "game_modules": user(token); return withSponsors(new JSONObject().put("items", seed.getJSONArray("game_modules")));
            case "associations": return associations();
            case "association_competitions": return associationCompetitions(number(query, "association_id"));
            case "competition": return competitionDetail(number(query, "competition_id"));
            case "match": return matchDetail(number(query, "match_id"));
            case "penalty_state": return new JSONObject().put("challenge", challenge(user(token)));
            case "penalty_shot": return penaltyShot(user(token), body);
            case "fantasy_upcoming": return fantasyUpcoming(user(token), number(query, "association_id"), number(query, "competition_id"));
            case "fantasy_mine": return fantasyMine(user(token));
            case "fantasy_ranking": user(token); return fantasyRanking();
            case "fantasy_predict_batch": return predict(user(token), body.getJSONArray("predictions"));
            case "fantasy_predict": return predict(user(token), new JSONArray().put(body));
            case "bets_upcoming": return betsUpcoming(user(token));
            case "bets_mine": return betsMine(user(token));
            case "bets_ranking": return betsRanking(user(token));
            case "bet_place": return placeBet(user(token), body);
            case "missions_state": return missions(user(token));
            case "shop_catalog": return new JSONObject().put("configured", true).put("items", seed.getJSONArray("products"));
            case "shop_cart": return addToCart(user(token), body);
            case "album": return album(user(token));
            case "caderneta_packs": return packs(user(token));
            case "caderneta_buy_pack": return buyPack(user(token), body.optInt("pack_id"));
            case "caderneta_open_pack": return openPack(user(token), body.optInt("pack_user_id"));
            case "caderneta_trades": return tradeState(user(token));
            case "caderneta_trade_users": return tradeUsers(user(token), query.getOrDefault("q", ""));
            case "caderneta_trade_propose": return proposeTrade(user(token), body);
            case "caderneta_trade_action": return answerTrade(user(token), body);
            case "admin_result_options": return resultOptions(admin(token), query);
            case "admin_games": return adminGames(admin(token), query);
            case "save_result": return saveResult(admin(token), body);
            case "live_matches": user(token); return liveMatches();
            case "live_submit": return liveSubmit(user(token), body);
            case "live_submissions": admin(token); return new JSONObject().put("items", new JSONArray(submissions));
            case "live_review": return liveReview(admin(token), body);
            case "notification_preferences": return notificationPreferences(user(token), body, post);
            default: throw new Failure(404, "unknown_action", "Ação desconhecida.");
        }
    }

    // Sessions

    private JSONObject login(JSONObject body) throws Exception {
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(body.optString("email").trim()) && user.getString("password").equals(body.optString("password"))) {
                return new JSONObject().put("token", issue(user.getInt("id"))).put("user", publicUser(user));
            }
        }
        throw new Failure(401, "invalid_credentials", "Email ou palavra-passe incorretos.");
    }

    private String issue(int userId) { String token = UUID.randomUUID().toString(); sessions.put(token, new long[]{userId, now()}); return token; }

    /** A known token, still valid or already expired, is swapped for a new one; the old one is void. */
    private JSONObject rotate(String token) throws Exception {
        long[] session = token == null ? null : sessions.remove(token);
        if (session == null) throw new Failure(401, "invalid_token", "Sessão inválida. Inicia sessão novamente.");
        return new JSONObject().put("token", issue((int) session[0]));
    }

    private JSONObject user(String token) {
        if (token == null) throw new Failure(401, "authentication_required", "Inicia sessão para continuar.");
        long[] session = sessions.get(token);
        if (session == null) throw new Failure(401, "invalid_token", "Sessão inválida. Inicia sessão novamente.");
        if (now() - session[1] >= SESSION_MILLIS) throw new Failure(401, "token_expired", "A sessão expirou.");
        return users.get((int) session[0]);
    }

    /** Anonymous without a token; a token that is sent must be valid. */
    private JSONObject optionalUser(String token) { return token == null ? null : user(token); }

    private JSONObject admin(String token) {
        JSONObject user = user(token);
        if (!user.optBoolean("admin")) throw new Failure(403, "forbidden", "Esta área é reservada aos administradores.");
        return user;
    }

    private static JSONObject publicUser(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")).put("email", user.getString("email")).put("admin", user.optBoolean("admin"));
    }

    private JSONObject dailyLogin(JSONObject user) throws Exception {
        String today = date(now());
        if (today.equals(user.optString("daily_login"))) return new JSONObject().put("awarded_points", 0);
        user.put("daily_login", today).put("balance", user.getInt("balance") + 10);
        return new JSONObject().put("awarded_points", 10);
    }

    // News and branding

    private JSONObject news(JSONObject user, String query) throws Exception {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        int city = user == null ? 0 : user.optInt("city_id");
        List<JSONObject> found = new ArrayList<>();
        JSONArray articles = seed.getJSONArray("news");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            String text = (article.getString("title") + " " + article.getString("excerpt") + " " + article.getString("content")).toLowerCase(Locale.ROOT);
            if (needle.isEmpty() || text.contains(needle)) found.add(article);
        }
        // The reader's own city comes first; the order is otherwise kept.
        found.sort(Comparator.comparingInt(article -> article.optInt("city_id") == city ? 0 : 1));
        JSONArray items = new JSONArray();
        for (JSONObject article : found) items.put(new JSONObject().put("id", article.getInt("id")).put("title", article.getString("title")).put("excerpt", article.getString("excerpt"))
            .put("content", article.getString("content")).put("image", article.getString("image")).put("date", date(now() - article.getInt("days_ago") * 24 * HOUR)));
        return withSponsors(new JSONObject().put("items", items));
    }

    private JSONObject newsDetail(JSONObject user, int id) throws Exception {
        JSONObject article = byId(seed.getJSONArray("news"), id);
        if (article == null) throw new Failure(404, "not_found", "Notícia não encontrada.");
        article.put("views", article.getInt("views") + 1);
        if (user != null && user.optBoolean("personalization")) user.getJSONArray("history").put(id);
        return new JSONObject().put("article", new JSONObject().put("title", article.getString("title")).put("date", date(now() - article.getInt("days_ago") * 24 * HOUR))
            .put("views", article.getInt("views")).put("image", article.getString("image")).put("content_html", article.optString("content_html")).put("content", article.getString("content")));
    }

    private JSONObject newsPreference(JSONObject user, JSONObject body, boolean post) throws Exception {
        if (post) {
            if (body.has("personalization_enabled")) user.put("personalization", body.getBoolean("personalization_enabled"));
            if (body.optBoolean("clear_history")) user.put("history", new JSONArray());
            if (body.has("city_id")) {
                int city = body.getInt("city_id");
                if (city != 0 && byId(seed.getJSONArray("cities"), city) == null) throw new Failure(400, "invalid_city", "Localidade desconhecida.");
                user.put("city_id", city);
            }
            return new JSONObject().put("ok", true);
        }
        return new JSONObject().put("personalization_enabled", user.optBoolean("personalization")).put("cities", seed.getJSONArray("cities")).put("city_id", user.optInt("city_id"));
    }

    /**
     * One window per period of the data file, in each of last year, this year and next year, so
     * the current date always falls inside the agenda.
     */
    private JSONObject branding() throws Exception {
        JSONArray schedules = new JSONArray();
        Calendar calendar = Calendar.getInstance(LISBON);
        calendar.setTimeInMillis(now());
        int year = calendar.get(Calendar.YEAR);
        JSONArray periods = seed.getJSONArray("branding");
        for (int y = year - 1; y <= year + 1; y++) {
            for (int i = 0; i < periods.length(); i++) {
                JSONObject period = periods.getJSONObject(i);
                long start = dayStart(y, period.getString("from")), end = dayStart(y, period.getString("to"));
                if (end <= start) end = dayStart(y + 1, period.getString("to"));
                schedules.put(new JSONObject().put("theme", period.getString("theme")).put("starts_at", start / 1000).put("ends_at", end / 1000));
            }
        }
        return new JSONObject().put("ok", true).put("schema_version", 1).put("server_epoch", now() / 1000).put("schedules", schedules);
    }

    private static long dayStart(int year, String monthDay) {
        Calendar calendar = Calendar.getInstance(LISBON);
        calendar.clear();
        calendar.set(year, Integer.parseInt(monthDay.substring(0, 2)) - 1, Integer.parseInt(monthDay.substring(3)));
        return calendar.getTimeInMillis();
    }

    private JSONObject withSponsors(JSONObject reply) throws Exception { return reply.put("sponsors", seed.getJSONArray("sponsors")); }

    // Competitions and matches

    private JSONObject associations() throws Exception {
        JSONArray items = new JSONArray(), all = seed.getJSONArray("associations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject association = all.getJSONObject(i);
            items.put(new JSONObject(association.toString()).put("competitions", competitionsOf(association.getInt("id")).size()));
        }
        return withSponsors(new JSONObject().put("items", items));
    }

    private List<JSONObject> competitionsOf(int associationId) throws Exception {
        List<JSONObject> found = new ArrayList<>(); JSONArray all = seed.getJSONArray("competitions");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("association_id") == associationId) found.add(all.getJSONObject(i));
        return found;
    }

    private JSONObject associationCompetitions(int associationId) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject competition : competitionsOf(associationId)) items.put(new JSONObject().put("id", competition.getInt("id")).put("name", competition.getString("name")).put("image", competition.getString("image")).put("format", competition.getString("format")));
        return withSponsors(new JSONObject().put("items", items));
    }

    private JSONObject competition(int id) throws Exception { return byId(seed.getJSONArray("competitions"), id); }
    private JSONObject team(int id) throws Exception { return byId(seed.getJSONArray("teams"), id); }

    private boolean live(JSONObject match) throws Exception { long kickoff = match.getLong("kickoff"); return !match.getBoolean("finished") && kickoff <= now() && now() < kickoff + MATCH_MILLIS; }
    private boolean open(JSONObject match) throws Exception { return !match.getBoolean("finished") && match.getLong("kickoff") > now(); }
    private static int season(long time) { Calendar calendar = Calendar.getInstance(LISBON); calendar.setTimeInMillis(time); return calendar.get(Calendar.MONTH) >= Calendar.AUGUST ? calendar.get(Calendar.YEAR) : calendar.get(Calendar.YEAR) - 1; }

    private JSONObject teamObject(int id) throws Exception { JSONObject team = team(id); return new JSONObject().put("name", team.getString("name")).put("logo", team.getString("logo")); }

    private JSONObject matchList(String mode, int limit) throws Exception {
        boolean recent = mode.equals("recent");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject match : matches) if (recent ? match.getBoolean("finished") : open(match)) found.add(match);
        // Finished matches newest first, matches to come soonest first.
        found.sort(Comparator.comparingLong(match -> recent ? -match.optLong("kickoff") : match.optLong("kickoff")));
        JSONArray items = new JSONArray();
        for (JSONObject match : found.subList(0, Math.min(limit, found.size()))) {
            items.put(new JSONObject().put("id", match.getInt("id")).put("competition", new JSONObject().put("name", competition(match.getInt("competition_id")).getString("name"))).put("round", match.getInt("round"))
                .put("home", teamObject(match.getInt("home"))).put("away", teamObject(match.getInt("away"))).put("home_score", match.get("home_score")).put("away_score", match.get("away_score"))
                .put("date", date(match.getLong("kickoff"))).put("time", time(match.getLong("kickoff"))));
        }
        return withSponsors(new JSONObject().put("items", items));
    }

    private JSONObject competitionDetail(int id) throws Exception {
        JSONObject competition = competition(id);
        if (competition == null) throw new Failure(404, "not_found", "Competição não encontrada.");
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject match : matches) if (match.getInt("competition_id") == id) own.add(match);
        own.sort(Comparator.<JSONObject>comparingInt(match -> match.optInt("round")).thenComparingLong(match -> match.optLong("kickoff")));
        JSONArray list = new JSONArray(), standings = new JSONArray();
        Map<Integer, int[]> table = new HashMap<>(); // played, won, drawn, lost, for, against, points
        for (JSONObject match : own) {
            list.put(new JSONObject().put("id", match.getInt("id")).put("round", match.getInt("round")).put("date", date(match.getLong("kickoff"))).put("time", time(match.getLong("kickoff")))
                .put("home", team(match.getInt("home")).getString("name")).put("away", team(match.getInt("away")).getString("name")).put("home_score", match.get("home_score")).put("away_score", match.get("away_score")));
            if (!match.getBoolean("finished")) continue;
            int homeGoals = match.getInt("home_score"), awayGoals = match.getInt("away_score");
            record(table.computeIfAbsent(match.getInt("home"), key -> new int[7]), homeGoals, awayGoals);
            record(table.computeIfAbsent(match.getInt("away"), key -> new int[7]), awayGoals, homeGoals);
        }
        if (!competition.getString("format").equals("cup")) {
            List<Map.Entry<Integer, int[]>> rows = new ArrayList<>(table.entrySet());
            rows.sort((a, b) -> a.getValue()[6] != b.getValue()[6] ? b.getValue()[6] - a.getValue()[6] : (b.getValue()[4] - b.getValue()[5]) - (a.getValue()[4] - a.getValue()[5]));
            for (int i = 0; i < rows.size(); i++) {
                int[] row = rows.get(i).getValue();
                standings.put(new JSONObject().put("position", i + 1).put("team", team(rows.get(i).getKey()).getString("name")).put("played", row[0]).put("won", row[1]).put("drawn", row[2])
                    .put("lost", row[3]).put("goals_for", row[4]).put("goals_against", row[5]).put("points", row[6]));
            }
        }
        return new JSONObject().put("format", competition.getString("format")).put("standings", standings).put("matches", list);
    }

    /** 3 points a win, 1 a draw. */
    private static void record(int[] row, int scored, int conceded) {
        row[0]++; row[4] += scored; row[5] += conceded;
        if (scored > conceded) { row[1]++; row[6] += 3; } else if (scored == conceded) { row[2]++; row[6]++; } else row[3]++;
    }

    private JSONObject match(int id) { for (JSONObject match : matches) if (match.optInt("id") == id) return match; return null; }

    private JSONObject matchDetail(int id) throws Exception {
        JSONObject match = match(id);
        if (match == null) throw new Failure(404, "not_found", "Jogo não encontrado.");
        return new JSONObject().put("match", new JSONObject().put("competition", competition(match.getInt("competition_id")).getString("name")).put("round", match.getInt("round"))
            .put("date", date(match.getLong("kickoff"))).put("time", time(match.getLong("kickoff"))).put("home", teamObject(match.getInt("home"))).put("away", teamObject(match.getInt("away")))
            .put("home_score", match.get("home_score")).put("away_score", match.get("away_score")));
    }

    // Penalty challenge

    private JSONObject challenge(JSONObject user) throws Exception {
        JSONObject byDay = user.getJSONObject("penalties"); String today = date(now());
        if (!byDay.has(today)) byDay.put(today, new JSONObject().put("shots", 0).put("goals", 0).put("points", 0).put("streak", 0).put("best_streak", 0).put("status", "active").put("history", new JSONArray()));
        return byDay.getJSONObject(today);
    }

    /**
     * Power must lie in the meter's green zone (.43 to .57) or the ball goes wide. Otherwise the
     * keeper, diving to a random target, saves a shot aimed within .18 of it. Points: +10 a goal,
     * +20 more for a corner (aim within .15 of either post), +10 at a streak of 3, +20 at a streak
     * of 5 and 25 for completing the eleven shots.
     */
    private JSONObject penaltyShot(JSONObject user, JSONObject body) throws Exception {
        JSONObject challenge = challenge(user);
        if (!"active".equals(challenge.getString("status"))) throw new Failure(400, "challenge_finished", "O desafio de hoje já terminou.");
        double aim = body.getDouble("aim"), power = body.getDouble("power"), keeper = random.nextDouble();
        String result = power < .43 || power > .57 ? "miss" : Math.abs(aim - keeper) < .18 ? "save" : "goal";
        boolean goal = result.equals("goal"), corner = goal && (aim <= .15 || aim >= .85);
        int points = goal ? 10 + (corner ? 20 : 0) : 0, streak = goal ? challenge.getInt("streak") + 1 : 0;
        if (streak == 3) points += 10;
        if (streak == 5) points += 20;
        int shots = challenge.getInt("shots") + 1;
        challenge.put("shots", shots).put("streak", streak).put("best_streak", Math.max(streak, challenge.getInt("best_streak"))).put("goals", challenge.getInt("goals") + (goal ? 1 : 0));
        challenge.getJSONArray("history").put(new JSONObject().put("shot", shots).put("result", result).put("points", points));
        if (shots >= 11) { points += 25; challenge.put("status", "completed"); }
        challenge.put("points", challenge.getInt("points") + points);
        user.put("balance", user.getInt("balance") + points);
        return new JSONObject().put("shot", new JSONObject().put("goal", goal).put("special", corner).put("points", points).put("result", result).put("placement", aim).put("keeper_target", keeper));
    }

    // Fantasy

    private JSONObject fantasyUpcoming(JSONObject user, int associationId, int competitionId) throws Exception {
        JSONObject competition = competition(competitionId);
        // A competition of another association is dropped from the filter.
        if (competition == null || (associationId > 0 && competition.getInt("association_id") != associationId)) competitionId = 0;
        JSONArray competitions = new JSONArray(), items = new JSONArray();
        JSONArray all = seed.getJSONArray("competitions");
        for (int i = 0; i < all.length(); i++) if (associationId == 0 || all.getJSONObject(i).getInt("association_id") == associationId) competitions.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")).put("name", all.getJSONObject(i).getString("name")));
        JSONObject predictions = user.getJSONObject("predictions");
        for (JSONObject match : matches) {
            JSONObject own = competition(match.getInt("competition_id"));
            if (!open(match) || (competitionId > 0 && own.getInt("id") != competitionId) || (associationId > 0 && own.getInt("association_id") != associationId)) continue;
            items.put(new JSONObject().put("id", match.getInt("id")).put("association", byId(seed.getJSONArray("associations"), own.getInt("association_id")).getString("name")).put("competition", own.getString("name"))
                .put("division", division(own, match.getInt("division_id"))).put("round_label", "").put("round", match.getInt("round")).put("date", date(match.getLong("kickoff"))).put("time", time(match.getLong("kickoff")))
                .put("home", team(match.getInt("home")).getString("name")).put("away", team(match.getInt("away")).getString("name")).put("prediction", predictions.opt(String.valueOf(match.getInt("id")))));
        }
        return new JSONObject().put("selected", new JSONObject().put("association_id", associationId).put("competition_id", competitionId))
            .put("associations", seed.getJSONArray("associations")).put("competitions", competitions).put("items", items);
    }

    private static String division(JSONObject competition, int id) throws Exception { JSONObject division = byId(competition.getJSONArray("divisions"), id); return division == null ? "" : division.getString("name"); }

    private JSONObject predict(JSONObject user, JSONArray predictions) throws Exception {
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject prediction = predictions.getJSONObject(i); JSONObject match = match(prediction.getInt("match_id"));
            int home = prediction.getInt("home_score"), away = prediction.getInt("away_score");
            if (match == null || !open(match)) throw new Failure(400, "match_closed", "O jogo já não aceita previsões.");
            if (home < 0 || away < 0 || home > 20 || away > 20) throw new Failure(400, "invalid_score", "Os golos vão de 0 a 20.");
        }
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject prediction = predictions.getJSONObject(i);
            user.getJSONObject("predictions").put(String.valueOf(prediction.getInt("match_id")), new JSONObject().put("home_score", prediction.getInt("home_score")).put("away_score", prediction.getInt("away_score")));
        }
        payMissions(user);
        return new JSONObject().put("saved", predictions.length());
    }

    /** 5 points for the exact score, 2 for the right outcome; pending until the match is finished. */
    private int predictionPoints(JSONObject match, JSONObject prediction) throws Exception {
        if (!match.getBoolean("finished")) return -1;
        int home = match.getInt("home_score"), away = match.getInt("away_score"), guessHome = prediction.getInt("home_score"), guessAway = prediction.getInt("away_score");
        if (home == guessHome && away == guessAway) return 5;
        return Integer.signum(home - away) == Integer.signum(guessHome - guessAway) ? 2 : 0;
    }

    private JSONObject fantasyMine(JSONObject user) throws Exception {
        JSONArray items = new JSONArray(); JSONObject predictions = user.getJSONObject("predictions");
        for (Iterator<String> keys = predictions.keys(); keys.hasNext(); ) {
            String key = keys.next(); JSONObject match = match(Integer.parseInt(key)); int points = predictionPoints(match, predictions.getJSONObject(key));
            items.put(new JSONObject().put("date", date(match.getLong("kickoff"))).put("home", team(match.getInt("home")).getString("name")).put("away", team(match.getInt("away")).getString("name"))
                .put("status", points < 0 ? "pending" : points > 0 ? "won" : "lost").put("points", Math.max(0, points)));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject fantasyRanking() throws Exception {
        List<int[]> rows = new ArrayList<>(); // user id, points, games
        for (JSONObject user : users.values()) {
            int points = 0, games = 0; JSONObject predictions = user.getJSONObject("predictions");
            for (Iterator<String> keys = predictions.keys(); keys.hasNext(); ) { String key = keys.next(); int earned = predictionPoints(match(Integer.parseInt(key)), predictions.getJSONObject(key)); if (earned >= 0) { points += earned; games++; } }
            rows.add(new int[]{user.getInt("id"), points, games});
        }
        rows.sort((a, b) -> b[1] - a[1]);
        JSONArray items = new JSONArray();
        for (int i = 0; i < rows.size(); i++) items.put(new JSONObject().put("position", i + 1).put("name", users.get(rows.get(i)[0]).getString("name")).put("points", rows.get(i)[1]).put("games", rows.get(i)[2]));
        return new JSONObject().put("items", items);
    }

    // Bets

    private JSONObject betsUpcoming(JSONObject user) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject match : matches) if (open(match)) items.put(new JSONObject().put("id", match.getInt("id")).put("date", date(match.getLong("kickoff"))).put("time", time(match.getLong("kickoff")))
            .put("competition", competition(match.getInt("competition_id")).getString("name")).put("home", team(match.getInt("home")).getString("name")).put("away", team(match.getInt("away")).getString("name"))
            .put("odds", seed.getJSONObject("odds")));
        return new JSONObject().put("balance", user.getInt("balance")).put("items", items);
    }

    private JSONObject betsMine(JSONObject user) throws Exception {
        JSONArray items = new JSONArray(), bets = user.getJSONArray("bets");
        for (int i = 0; i < bets.length(); i++) {
            JSONObject bet = bets.getJSONObject(i); JSONObject match = match(bet.getInt("match_id")); String status = "pending";
            if (match.getBoolean("finished")) { int sign = Integer.signum(match.getInt("home_score") - match.getInt("away_score")); status = bet.getString("outcome").equals(sign > 0 ? "casa" : sign == 0 ? "empate" : "fora") ? "won" : "lost"; }
            items.put(new JSONObject().put("date", date(match.getLong("kickoff"))).put("home", team(match.getInt("home")).getString("name")).put("away", team(match.getInt("away")).getString("name")).put("status", status).put("stake", bet.getInt("stake")));
        }
        return new JSONObject().put("balance", user.getInt("balance")).put("items", items);
    }

    /** Ranked by the users' points. */
    private JSONObject betsRanking(JSONObject user) throws Exception {
        List<JSONObject> ranked = new ArrayList<>(users.values());
        ranked.sort((a, b) -> b.optInt("balance") - a.optInt("balance"));
        JSONArray items = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) items.put(new JSONObject().put("position", i + 1).put("name", ranked.get(i).getString("name")).put("points", ranked.get(i).getInt("balance")));
        return new JSONObject().put("balance", user.getInt("balance")).put("items", items);
    }

    private JSONObject placeBet(JSONObject user, JSONObject body) throws Exception {
        JSONObject match = match(body.optInt("match_id")); int stake = body.optInt("stake"); String outcome = body.optString("outcome");
        if (match == null || !open(match)) throw new Failure(400, "match_closed", "O jogo já não aceita palpites.");
        if (!outcome.equals("casa") && !outcome.equals("empate") && !outcome.equals("fora")) throw new Failure(400, "invalid_outcome", "Escolhe casa, empate ou fora.");
        if (stake < 1) throw new Failure(400, "invalid_stake", "Indica um número de pontos válido.");
        if (stake > user.getInt("balance")) throw new Failure(400, "insufficient_balance", "Não tens pontos suficientes para este palpite.");
        user.put("balance", user.getInt("balance") - stake);
        // The odds shown when the bet is placed are the ones it pays at.
        user.getJSONArray("bets").put(new JSONObject().put("match_id", match.getInt("id")).put("outcome", outcome).put("stake", stake).put("odds", seed.getJSONObject("odds").getDouble(outcome)));
        payMissions(user);
        return new JSONObject().put("balance", user.getInt("balance"));
    }

    // Missions and shop

    /** Progress is counted from the user's own bets, predictions and opened packs. */
    private JSONObject missions(JSONObject user) throws Exception {
        JSONArray items = new JSONArray(), all = seed.getJSONArray("missions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject mission = all.getJSONObject(i); String counts = mission.getString("counts"); int target = mission.getInt("target");
            int progress = progress(user, counts);
            items.put(new JSONObject().put("name", mission.getString("name")).put("description", mission.getString("description")).put("reward_points", mission.getInt("reward_points"))
                .put("target", target).put("progress", progress).put("percent", Math.min(100, progress * 100 / target)).put("complete", progress >= target));
        }
        return new JSONObject().put("configured", true).put("balance", user.getInt("balance")).put("items", items);
    }

    private static int progress(JSONObject user, String counts) throws Exception {
        return counts.equals("bets") ? user.getJSONArray("bets").length() : counts.equals("predictions") ? user.getJSONObject("predictions").length() : user.getInt("opened_packs");
    }

    /** Pays each mission's reward once, at the action that completes it. */
    private void payMissions(JSONObject user) throws Exception {
        JSONArray all = seed.getJSONArray("missions"); JSONObject paid = user.getJSONObject("missions_paid");
        for (int i = 0; i < all.length(); i++) {
            JSONObject mission = all.getJSONObject(i); String key = String.valueOf(mission.getInt("id"));
            if (paid.has(key) || progress(user, mission.getString("counts")) < mission.getInt("target")) continue;
            paid.put(key, true); user.put("balance", user.getInt("balance") + mission.getInt("reward_points"));
        }
    }

    private JSONObject addToCart(JSONObject user, JSONObject body) throws Exception {
        JSONObject product = byId(seed.getJSONArray("products"), body.optInt("product_id"));
        if (product == null) throw new Failure(404, "not_found", "Produto não encontrado.");
        if (!product.optBoolean("available", true)) throw new Failure(400, "out_of_stock", "Produto sem stock.");
        String key = String.valueOf(product.getInt("id")); JSONObject cart = user.getJSONObject("cart");
        cart.put(key, cart.optInt(key) + Math.max(1, body.optInt("quantity", 1)));
        int items = 0; for (Iterator<String> keys = cart.keys(); keys.hasNext(); ) items += cart.getInt(keys.next());
        return new JSONObject().put("cart", new JSONObject().put("product_id", product.getInt("id")).put("quantity", items));
    }

    // Album, packs and trades

    private JSONObject card(int id) throws Exception { return byId(seed.getJSONObject("collection").getJSONArray("cards"), id); }

    private JSONObject cardFor(JSONObject card, int quantity) throws Exception {
        int team = 0; JSONArray teams = seed.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) if (teams.getJSONObject(i).getString("name").equals(card.getString("section"))) team = teams.getJSONObject(i).getInt("id");
        return new JSONObject().put("id", card.getInt("id")).put("name", card.getString("name")).put("image", "/uploads/cromos/" + card.getInt("id") + ".jpg").put("rarity", card.getString("rarity"))
            .put("status", card.getString("status")).put("section", card.getString("section")).put("quantity", quantity).put("club_logo", team == 0 ? "" : team(team).getString("logo")).put("age", card.optInt("age", -1));
    }

    private JSONObject album(JSONObject user) throws Exception {
        JSONArray cards = new JSONArray(), sections = new JSONArray(), all = seed.getJSONObject("collection").getJSONArray("cards");
        JSONObject owned = user.getJSONObject("album"); int have = 0, duplicates = 0; List<String> names = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject card = all.getJSONObject(i); int quantity = owned.optInt(String.valueOf(card.getInt("id")));
            cards.put(cardFor(card, quantity)); if (quantity > 0) have++; if (quantity > 1) duplicates += quantity - 1;
            if (!names.contains(card.getString("section"))) { names.add(card.getString("section")); sections.put(new JSONObject().put("name", card.getString("section"))); }
        }
        return new JSONObject().put("collection", new JSONObject().put("name", seed.getJSONObject("collection").getString("name")))
            .put("stats", new JSONObject().put("percentage", have * 100 / all.length()).put("owned", have).put("missing", all.length() - have).put("duplicates", duplicates))
            .put("sections", sections).put("cards", cards);
    }

    private JSONObject packs(JSONObject user) throws Exception {
        JSONArray available = new JSONArray(), mine = new JSONArray(), all = seed.getJSONArray("packs"), owned = user.getJSONArray("packs");
        for (int i = 0; i < all.length(); i++) available.put(new JSONObject(all.getJSONObject(i).toString()).put("can_purchase", true));
        for (int i = 0; i < owned.length(); i++) {
            JSONObject pack = byId(all, owned.getJSONObject(i).getInt("pack_id"));
            mine.put(new JSONObject(pack.toString()).put("id", owned.getJSONObject(i).getInt("id")).put("opened", owned.getJSONObject(i).getBoolean("opened")));
        }
        return new JSONObject().put("balance", user.getInt("balance")).put("configured", true).put("available", available).put("mine", mine);
    }

    private JSONObject buyPack(JSONObject user, int packId) throws Exception {
        JSONObject pack = byId(seed.getJSONArray("packs"), packId);
        if (pack == null) throw new Failure(404, "not_found", "Pacote não encontrado.");
        if (user.getInt("balance") < pack.getInt("price_points")) throw new Failure(400, "insufficient_balance", "Não tens pontos suficientes para este pacote.");
        user.put("balance", user.getInt("balance") - pack.getInt("price_points"));
        user.getJSONArray("packs").put(new JSONObject().put("id", ++nextId).put("pack_id", packId).put("opened", false));
        return new JSONObject().put("balance", user.getInt("balance"));
    }

    /** Draws the pack's number of cards at random from the collection into the album. */
    private JSONObject openPack(JSONObject user, int packUserId) throws Exception {
        JSONObject owned = byId(user.getJSONArray("packs"), packUserId);
        if (owned == null || owned.getBoolean("opened")) throw new Failure(400, "pack_unavailable", "Este pacote já foi aberto.");
        JSONArray all = seed.getJSONObject("collection").getJSONArray("cards"), drawn = new JSONArray(); JSONObject album = user.getJSONObject("album");
        for (int i = 0; i < byId(seed.getJSONArray("packs"), owned.getInt("pack_id")).getInt("items"); i++) {
            JSONObject card = all.getJSONObject(random.nextInt(all.length())); String key = String.valueOf(card.getInt("id"));
            album.put(key, album.optInt(key) + 1); drawn.put(cardFor(card, album.getInt(key)));
        }
        owned.put("opened", true); user.put("opened_packs", user.getInt("opened_packs") + 1); payMissions(user);
        return new JSONObject().put("message", "Saíram " + drawn.length() + " cromos. Já estão na tua caderneta.").put("balance", user.getInt("balance")).put("cards", drawn);
    }

    private static boolean epic(JSONObject card) { String rarity = card.optString("rarity"); return rarity.equalsIgnoreCase("épico") || rarity.equalsIgnoreCase("epico"); }

    private JSONObject tradeState(JSONObject user) throws Exception {
        JSONArray cards = new JSONArray(), items = new JSONArray(); JSONObject album = user.getJSONObject("album");
        for (Iterator<String> keys = album.keys(); keys.hasNext(); ) { String key = keys.next(); if (album.getInt(key) > 0) cards.put(cardFor(card(Integer.parseInt(key)), album.getInt(key))); }
        for (JSONObject trade : trades) {
            boolean incoming = trade.getInt("recipient_id") == user.getInt("id");
            if (!incoming && trade.getInt("sender_id") != user.getInt("id")) continue;
            JSONObject offered = card(trade.getInt("offered_card_id"));
            items.put(new JSONObject(trade.toString()).put("incoming", incoming).put("sender_name", users.get(trade.getInt("sender_id")).getString("name")).put("recipient_name", users.get(trade.getInt("recipient_id")).getString("name"))
                .put("offered_card", offered.getString("name")).put("can_accept", true).put("epic_return_allowed", epic(offered)));
        }
        return new JSONObject().put("configured", true).put("cards", cards).put("items", items)
            .put("epic_trade_policy", new JSONObject().put("rule", "Um cromo épico só se devolve em troca de outro épico.").put("message", "As outras trocas são livres entre cromos repetidos."));
    }

    private JSONObject tradeUsers(JSONObject user, String query) throws Exception {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (needle.length() < 3) throw new Failure(400, "query_too_short", "Escreve pelo menos 3 letras.");
        JSONArray items = new JSONArray();
        for (JSONObject other : users.values()) if (other != user && other.getString("name").toLowerCase(Locale.ROOT).contains(needle)) items.put(new JSONObject().put("id", other.getInt("id")).put("name", other.getString("name")));
        return new JSONObject().put("items", items);
    }

    private JSONObject proposeTrade(JSONObject user, JSONObject body) throws Exception {
        int recipient = body.optInt("recipient_id"), card = body.optInt("card_id");
        if (!users.containsKey(recipient) || recipient == user.getInt("id")) throw new Failure(400, "invalid_recipient", "Destinatário inválido.");
        if (user.getJSONObject("album").optInt(String.valueOf(card)) < 2) throw new Failure(400, "not_repeated", "Só podes oferecer cromos repetidos.");
        JSONObject trade = new JSONObject().put("id", ++nextId).put("sender_id", user.getInt("id")).put("recipient_id", recipient).put("offered_card_id", card).put("requested_card", "").put("status", "pendente");
        trades.add(trade);
        return new JSONObject().put("trade_id", trade.getInt("id"));
    }

    /** Nothing moves until the recipient accepts; then one repeated copy goes each way. */
    private JSONObject answerTrade(JSONObject user, JSONObject body) throws Exception {
        JSONObject trade = null;
        for (JSONObject candidate : trades) if (candidate.getInt("id") == body.optInt("trade_id")) trade = candidate;
        if (trade == null || trade.getInt("recipient_id") != user.getInt("id") || !trade.getString("status").equals("pendente")) throw new Failure(400, "trade_closed", "Esta proposta já não está disponível.");
        if (body.optString("action").equals("decline")) { trade.put("status", "recusada"); return new JSONObject().put("status", "recusada"); }
        JSONObject sender = users.get(trade.getInt("sender_id")), offered = card(trade.getInt("offered_card_id")), returned = card(body.optInt("card_id"));
        String offeredKey = String.valueOf(trade.getInt("offered_card_id")), returnedKey = String.valueOf(body.optInt("card_id"));
        if (returned == null || returned == offered || user.getJSONObject("album").optInt(returnedKey) < 2) throw new Failure(400, "not_repeated", "Escolhe um cromo repetido para devolver.");
        if (epic(returned) && !epic(offered)) throw new Failure(400, "epic_return", "Um épico só se devolve em troca de outro épico.");
        if (sender.getJSONObject("album").optInt(offeredKey) < 2) throw new Failure(400, "not_repeated", "O cromo oferecido já não está repetido.");
        move(sender, user, offeredKey); move(user, sender, returnedKey);
        trade.put("status", "aceite").put("requested_card", returned.getString("name"));
        return new JSONObject().put("status", "aceite");
    }

    private static void move(JSONObject from, JSONObject to, String key) throws Exception {
        from.getJSONObject("album").put(key, from.getJSONObject("album").getInt(key) - 1);
        to.getJSONObject("album").put(key, to.getJSONObject("album").optInt(key) + 1);
    }

    // Results, live scores and preferences

    /**
     * Each filter falls back to the first choice under the one above it; a level with no choices
     * stays 0.
     */
    private JSONObject resultOptions(JSONObject admin, Map<String, String> query) throws Exception {
        JSONArray associations = seed.getJSONArray("associations"), competitions = new JSONArray(), divisions = new JSONArray(), seasons = new JSONArray(), rounds = new JSONArray();
        int association = pick(associations, number(query, "association_id"));
        for (JSONObject competition : competitionsOf(association)) competitions.put(new JSONObject().put("id", competition.getInt("id")).put("name", competition.getString("name")));
        int competitionId = pick(competitions, number(query, "competition_id"));
        if (competitionId > 0) divisions = competition(competitionId).getJSONArray("divisions");
        int division = pick(divisions, number(query, "division_id"));
        List<Integer> seasonList = new ArrayList<>(), roundList = new ArrayList<>();
        for (JSONObject match : matches) if (match.getInt("competition_id") == competitionId && !seasonList.contains(season(match.getLong("kickoff")))) seasonList.add(season(match.getLong("kickoff")));
        seasonList.sort(Comparator.reverseOrder());
        int season = seasonList.contains(number(query, "season")) ? number(query, "season") : seasonList.isEmpty() ? 0 : seasonList.get(0);
        for (JSONObject match : matches) if (match.getInt("competition_id") == competitionId && match.getInt("division_id") == division && season(match.getLong("kickoff")) == season && !roundList.contains(match.getInt("round"))) roundList.add(match.getInt("round"));
        roundList.sort(null);
        for (int value : seasonList) seasons.put(value);
        for (int value : roundList) rounds.put(value);
        return new JSONObject().put("selected", new JSONObject().put("association_id", association).put("competition_id", competitionId).put("division_id", division).put("season", season))
            .put("associations", associations).put("competitions", competitions).put("divisions", divisions).put("seasons", seasons).put("rounds", rounds);
    }

    private static int pick(JSONArray choices, int wanted) throws Exception {
        if (byId(choices, wanted) != null) return wanted;
        return choices.length() == 0 ? 0 : choices.getJSONObject(0).getInt("id");
    }

    private JSONObject adminGames(JSONObject admin, Map<String, String> query) throws Exception {
        int competitionId = number(query, "competition_id"), division = number(query, "division_id"), season = number(query, "season"), round = number(query, "round");
        boolean pending = number(query, "pending") == 1;
        JSONArray items = new JSONArray();
        for (JSONObject match : matches) {
            if (match.getInt("competition_id") != competitionId || match.getInt("division_id") != division || season(match.getLong("kickoff")) != season) continue;
            if ((round > 0 && match.getInt("round") != round) || (pending && match.getBoolean("finished"))) continue;
            items.put(new JSONObject().put("id", match.getInt("id")).put("round", match.getInt("round")).put("round_label", "").put("date", date(match.getLong("kickoff"))).put("time", time(match.getLong("kickoff")))
                .put("home", teamObject(match.getInt("home"))).put("away", teamObject(match.getInt("away"))).put("home_score", match.get("home_score")).put("away_score", match.get("away_score"))
                .put("cup", !competition(competitionId).getString("format").equals("league")).put("extra_time", match.optBoolean("extra_time")).put("extra_home", match.optInt("extra_home"))
                .put("extra_away", match.optInt("extra_away")).put("penalties_home", match.optInt("penalties_home")).put("penalties_away", match.optInt("penalties_away")));
        }
        return new JSONObject().put("items", items);
    }

    /** Stores the score and finishes the game; the first save pays each won bet its stake times its odds. */
    private JSONObject saveResult(JSONObject admin, JSONObject body) throws Exception {
        JSONObject match = match(body.optInt("id"));
        if (match == null) throw new Failure(404, "not_found", "Jogo não encontrado.");
        int home = body.getInt("home_score"), away = body.getInt("away_score");
        if (home < 0 || away < 0) throw new Failure(400, "invalid_score", "Resultado inválido.");
        match.put("home_score", home).put("away_score", away).put("finished", true).put("extra_time", body.optBoolean("extra_time")).put("extra_home", body.optInt("extra_home"))
            .put("extra_away", body.optInt("extra_away")).put("penalties_home", body.optInt("penalties_home")).put("penalties_away", body.optInt("penalties_away"));
        String won = home > away ? "casa" : home == away ? "empate" : "fora";
        for (JSONObject user : users.values()) {
            JSONArray bets = user.getJSONArray("bets");
            for (int i = 0; i < bets.length(); i++) {
                JSONObject bet = bets.getJSONObject(i);
                if (bet.getInt("match_id") != match.getInt("id") || bet.optBoolean("settled")) continue;
                bet.put("settled", true);
                if (bet.getString("outcome").equals(won)) user.put("balance", user.getInt("balance") + (int) Math.round(bet.getInt("stake") * bet.getDouble("odds")));
            }
        }
        return new JSONObject().put("ok", true);
    }

    private JSONObject liveMatches() throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject match : matches) if (live(match)) items.put(new JSONObject().put("id", match.getInt("id")).put("competition", competition(match.getInt("competition_id")).getString("name"))
            .put("home", team(match.getInt("home")).getString("name")).put("away", team(match.getInt("away")).getString("name")).put("home_score", match.get("home_score")).put("away_score", match.get("away_score")));
        return new JSONObject().put("items", items);
    }

    private JSONObject liveSubmit(JSONObject user, JSONObject body) throws Exception {
        JSONObject match = match(body.optInt("match_id"));
        if (match == null || !live(match)) throw new Failure(400, "not_live", "Este jogo não está a decorrer.");
        int home = body.getInt("home_score"), away = body.getInt("away_score");
        if (home < 0 || away < 0) throw new Failure(400, "invalid_score", "Resultado inválido.");
        submissions.add(new JSONObject().put("id", ++nextId).put("match_id", match.getInt("id")).put("home", team(match.getInt("home")).getString("name")).put("away", team(match.getInt("away")).getString("name"))
            .put("home_score", home).put("away_score", away).put("user", user.getString("name")).put("submitted_at", date(now()) + " " + time(now())));
        return new JSONObject().put("ok", true);
    }

    /** Approving makes the sent score the match's current score; both decisions close the entry. */
    private JSONObject liveReview(JSONObject admin, JSONObject body) throws Exception {
        JSONObject submission = null;
        for (JSONObject candidate : submissions) if (candidate.getInt("id") == body.optInt("id")) submission = candidate;
        if (submission == null) throw new Failure(404, "not_found", "Envio não encontrado.");
        if (body.optString("decision").equals("approve")) match(submission.getInt("match_id")).put("home_score", submission.getInt("home_score")).put("away_score", submission.getInt("away_score"));
        submissions.remove(submission);
        return new JSONObject().put("ok", true);
    }

    private JSONObject notificationPreferences(JSONObject user, JSONObject body, boolean post) throws Exception {
        JSONObject chosen = user.getJSONObject("notifications");
        if (post) {
            JSONObject preferences = body.getJSONObject("preferences");
            for (Iterator<String> keys = preferences.keys(); keys.hasNext(); ) { String key = keys.next(); chosen.put(key, preferences.getBoolean(key)); }
            return new JSONObject().put("ok", true);
        }
        JSONArray items = new JSONArray(), all = seed.getJSONArray("notification_preferences");
        for (int i = 0; i < all.length(); i++) { JSONObject item = all.getJSONObject(i); items.put(new JSONObject(item.toString()).put("enabled", chosen.optBoolean(item.getString("key"), item.getBoolean("enabled")))); }
        return new JSONObject().put("items", items);
    }

    // Helpers

    private static JSONObject byId(JSONArray items, int id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optInt("id") == id) return items.getJSONObject(i);
        return null;
    }

    private static int number(Map<String, String> query, String key) {
        try { return Integer.parseInt(query.getOrDefault(key, "0")); } catch (NumberFormatException error) { throw new Failure(400, "invalid_parameter", "Parâmetro inválido: " + key); }
    }

    private static String date(long time) { SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT); format.setTimeZone(LISBON); return format.format(new Date(time)); }
    private static String time(long time) { SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT); format.setTimeZone(LISBON); return format.format(new Date(time)); }
}
