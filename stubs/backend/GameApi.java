/*
 * Part of the backend stand-in (see Backend): the endpoints of the games, from the seed data
 * data/game.json. Each game hides 12 cards ("suipian"); a user wins the next one by passing a
 * level (a dub of the game's videos, or for the holiday games an appraisal test) with a score of
 * at least passScore, one card a day, after which the game answers locked until the next day. The
 * package a game downloads is built on request: 1.png ... 12.png (the cards), background.png and
 * suipian.png at the zip's root.
 * The app names the game-info requests by constants its ApiUrls lacks (GAME_INFO,
 * SUPER_GAME_INFO); they are served under the unused constants that fit them,
 * SUIPIAN_LIST_URL (/Game/getSuipianList) and GAME_SUPER_DETAIL_URL (/Game/superDetail). Level
 * results come to GAME_UPLOAD_URL (/Game/upload); another endpoint that receives a result with a
 * suipianId can hand it to levelResult.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Serves the game endpoints from seed data, keeping each user's won cards, the day of their last
 * win, each game's player order and the share log in maps held by this instance, so a new Backend
 * starts them afresh. One instance per Backend is kept in a weak map so that levelResult can reach
 * it, and call, levelResult and file all lock that same instance. Backgrounds, card images and
 * each game's zipped package are made on request as PNGs that Media builds from a colour and a
 * fixed size. A package path whose suffix is not the game's packageUpdateTime gives null.
 */
public class GameApi implements Backend.Api {

    static final String[] PATHS = {
            "/client/Game/getList",
            "/client/Game/superList",
            "/client/Game/getSuipianList",
            "/client/Game/superDetail",
            "/client/Game/upload",
            "/client/Game/share",
            "/client/Game/superShare",
    };

    static final int CARDS = 12;

    private static final Map<Backend, GameApi> APIS = Collections.synchronizedMap(new WeakHashMap<Backend, GameApi>());

    /** One user's cards in one game and the day of the last win. */
    static class Play {
        final int[] cards = new int[CARDS];
        LocalDate lastWin;

        int collected() {
            int n = 0;
            for (int c : cards) {
                n += c;
            }
            return n;
        }

        /** The next card to win, from 1, or 0 when all are won. */
        int next() {
            for (int i = 0; i < CARDS; i++) {
                if (cards[i] == 0) {
                    return i + 1;
                }
            }
            return 0;
        }
    }

    private final Backend b;
    private final JSONObject seed;
    private final Map<String, JSONObject> games = new LinkedHashMap<>();
    private final Map<String, JSONObject> superGames = new LinkedHashMap<>();
    private final Map<String, String> videoTitles = new HashMap<>();
    private final Map<String, JSONObject> kids = new HashMap<>();
    private final Map<String, List<String>> players = new HashMap<>();
    private final Map<String, Play> plays = new HashMap<>();
    private final List<JSONObject> shares = new ArrayList<>();
    private int nextResultId = 1;

    static void register(final Backend b) {
        final GameApi api = new GameApi(b);
        APIS.put(b, api);
        for (String p : PATHS) {
            b.route(p, api);
        }
        b.makeFiles("game/", new Backend.FileMaker() {
            @Override
            public byte[] make(String path) throws IOException {
                return api.file(path);
            }
        });
    }

    GameApi(Backend b) {
        this.b = b;
        seed = b.seed("game");
        for (Object o : seed.getJSONArray("games")) {
            JSONObject g = (JSONObject) o;
            games.put(g.getString("gameId"), g);
        }
        for (Object o : seed.getJSONArray("superGames")) {
            JSONObject g = (JSONObject) o;
            superGames.put(g.getString("gameId"), g);
        }
        for (Object o : b.seed("dub").getJSONArray("videos")) {
            JSONObject v = (JSONObject) o;
            videoTitles.put(v.getString("id"), v.getString("title"));
        }
        for (Object o : seed.getJSONArray("kids")) {
            JSONObject k = (JSONObject) o;
            kids.put(k.getString("id"), k);
        }
        for (Object o : seed.getJSONArray("plays")) {
            JSONObject p = (JSONObject) o;
            playerList(p.getString("gameId")).add(p.getString("userId"));
        }
    }

    /**
     * The result of a level sent to another endpoint with a suipianId (such as the homework
     * answer upload the dub practice page posts to in game mode), answered as GameSuccessBean.
     */
    public static Object levelResult(Req r) throws Backend.ApiError {
        GameApi api = APIS.get(r.backend);
        synchronized (api) {
            return api.result(r.needUser(), r);
        }
    }

    @Override
    public synchronized Object call(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String op = r.path.substring(r.path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        switch (op) {
            case "getlist": {
                JSONObject out = new JSONObject(true);
                out.put("list", items(u, games));
                return out;
            }
            case "superlist":
                return items(u, superGames);
            case "getsuipianlist":
                return info(u, game(games, r.str("gameId")), false);
            case "superdetail":
                return info(u, game(superGames, r.str("gameId")), true);
            case "upload":
                return result(u, r);
            case "share":
                return share(u, "suipian", r.str("suipianId"));
            case "supershare":
                return share(u, "super", "");
            default:
                throw new Backend.ApiError(404, "no such endpoint");
        }
    }

    // ---------------------------------------------------------------- lists and info

    private JSONArray items(Accounts.User u, Map<String, JSONObject> list) {
        JSONArray out = new JSONArray();
        for (JSONObject g : list.values()) {
            String id = g.getString("gameId");
            Play p = play(u.id, id);
            JSONObject o = new JSONObject(true);
            o.put("gameId", id);
            o.put("name", g.getString("name"));
            o.put("townName", g.getString("townName"));
            o.put("taskLabel", g.getString("taskLabel"));
            o.put("backgroundStory", g.getString("backgroundStory"));
            o.put("phoneStory", g.getJSONObject("phoneStory"));
            o.put("shareWording", g.getString("shareWording"));
            o.put("onlineTime", g.getString("onlineTime"));
            o.put("backgroundUnCompleted", b.fileUrl("game/bg/" + id + "_0.png"));
            o.put("backgroundCompleted", b.fileUrl("game/bg/" + id + "_1.png"));
            o.put("clearanceStarNum", g.getString("stars"));
            o.put("tollLevel", CARDS);
            o.put("completedNum", p.collected());
            o.put("completedRate", p.collected() * 100 / CARDS);
            List<String> who = playerList(id);
            int users = 0;
            for (String uid : who) {
                if (!kids.containsKey(uid)) {
                    users++;
                }
            }
            o.put("playerNum", String.valueOf(g.getIntValue("players") + users));
            JSONArray latest = new JSONArray();
            for (int i = 0; i < who.size() && i < 5; i++) {
                String uid = who.get(i);
                latest.add(BookApi.avatar(b, uid, b.accounts.byId(uid)));
            }
            o.put("latestPlayers", latest);
            o.put("packageUrl", b.fileUrl("game/pkg/" + id + "_" + g.getString("packageUpdateTime") + ".zip"));
            o.put("packageUpdateTime", g.getString("packageUpdateTime"));
            out.add(o);
        }
        return out;
    }

    /** A game's cards (GameInfoBean): which are won, the next level, and whether today's is done. */
    private JSONObject info(Accounts.User u, JSONObject g, boolean superGame) {
        String id = g.getString("gameId");
        Play p = play(u.id, id);
        JSONObject out = new JSONObject(true);
        out.put("list", p.cards.clone());
        out.put("shareWording", g.getString("shareWording"));
        boolean today = LocalDate.now(BookApi.ZONE).equals(p.lastWin);
        int next = p.next();
        out.put("lockStatus", today && next != 0 ? 1 : 0);
        out.put("close", seed.getJSONObject("close"));
        if (next != 0) {
            JSONObject open = new JSONObject(true);
            open.put("suipianId", id + "_" + next);
            if (superGame) {
                JSONArray exams = g.getJSONArray("examIds");
                open.put("examId", exams.getString((next - 1) % exams.size()));
                open.put("category", g.getIntValue("category"));
                open.put("name", "第" + next + "关 · " + g.getString("name"));
            } else {
                JSONArray dubIds = g.getJSONArray("dubIds");
                String dubId = dubIds.getString((next - 1) % dubIds.size());
                open.put("dubId", dubId);
                open.put("category", 0);
                open.put("name", "第" + next + "关 · " + videoTitles.get(dubId));
            }
            out.put("open", open);
        }
        return out;
    }

    // ---------------------------------------------------------------- results and shares

    /**
     * A level's result (GameSuccessBean): at least passScore wins the card the suipianId names
     * (cardIndex, from 1); a lower score wins nothing (cardIndex 0).
     */
    private JSONObject result(Accounts.User u, Req r) throws Backend.ApiError {
        String suipianId = r.str("suipianId");
        int cut = suipianId.lastIndexOf('_');
        String gameId = cut < 0 ? "" : suipianId.substring(0, cut);
        JSONObject g = games.containsKey(gameId) ? games.get(gameId) : superGames.get(gameId);
        if (g == null) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "关卡不存在");
        }
        Play p = play(u.id, gameId);
        int card;
        try {
            card = Integer.parseInt(suipianId.substring(cut + 1));
        } catch (NumberFormatException e) {
            card = -1;
        }
        if (card != p.next()) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "这一关已经完成了，刷新看看下一关吧");
        }
        LocalDate today = LocalDate.now(BookApi.ZONE);
        if (today.equals(p.lastWin)) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "今天任务已完成，明天再来吧~");
        }
        int score = Math.max(0, Math.min(100, r.num("score", 0)));
        List<String> who = playerList(gameId);
        who.remove(u.id);
        who.add(0, u.id);
        boolean pass = score >= seed.getIntValue("passScore");
        if (pass) {
            p.cards[card - 1] = 1;
            p.lastWin = today;
        }
        String resultId = String.valueOf(nextResultId++);
        String url = seed.getString("shareUrl") + "?result=" + resultId;
        JSONObject out = new JSONObject(true);
        out.put("id", resultId);
        out.put("cardIndex", pass ? card : 0);
        out.put("suipianList", p.cards.clone());
        out.put("score", String.valueOf(score));
        if (pass) {
            out.put("close", seed.getJSONObject("close"));
        }
        out.put("dubId", r.str("dubId"));
        out.put("townName", g.getString("townName"));
        out.put("shareId", resultId);
        out.put("shareUrl", url);
        out.put("shareLink", BookApi.shareLink(pass ? "我刚刚完成了闯关，收集了一个碎片，快来看看吧~" : "我正在" + g.getString("name") + "闯关",
                g.getString("shareWording"), url, b.fileUrl("game/card/" + gameId + "_" + Math.max(1, card) + ".png")));
        return out;
    }

    private Object share(Accounts.User u, String kind, String suipianId) {
        JSONObject o = new JSONObject(true);
        o.put("kind", kind);
        o.put("userId", u.id);
        o.put("suipianId", suipianId);
        shares.add(o);
        JSONObject out = new JSONObject(true);
        out.put("shareNum", shares.size());
        return out;
    }

    // ---------------------------------------------------------------- files

    /** The files under /files/game/: backgrounds, card images and game packages. */
    synchronized byte[] file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (path.startsWith("game/bg/") || path.startsWith("game/card/")) {
            return Media.png(Media.colour(path), 64, 48);
        }
        if (path.startsWith("game/pkg/") && stem.contains("_")) {
            String id = stem.substring(0, stem.indexOf('_'));
            JSONObject g = games.containsKey(id) ? games.get(id) : superGames.get(id);
            if (g == null || !stem.endsWith("_" + g.getString("packageUpdateTime"))) {
                return null;
            }
            Map<String, byte[]> entries = new LinkedHashMap<>();
            for (int i = 1; i <= CARDS; i++) {
                entries.put(i + ".png", Media.png(Media.colour("game/card/" + id + "_" + i), 75, 100));
            }
            entries.put("background.png", Media.png(Media.colour("game/bg/" + id), 120, 90));
            entries.put("suipian.png", Media.png(0x9e9e9e, 75, 100));
            return Media.zip(entries);
        }
        return null;
    }

    // ---------------------------------------------------------------- lookups

    private static JSONObject game(Map<String, JSONObject> list, String id) throws Backend.ApiError {
        JSONObject g = list.get(id);
        if (g == null) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "游戏不存在");
        }
        return g;
    }

    private Play play(String userId, String gameId) {
        String key = userId + ":" + gameId;
        Play p = plays.get(key);
        if (p == null) {
            p = new Play();
            plays.put(key, p);
        }
        return p;
    }

    private List<String> playerList(String gameId) {
        List<String> l = players.get(gameId);
        if (l == null) {
            l = new ArrayList<>();
            players.put(gameId, l);
        }
        return l;
    }
}
