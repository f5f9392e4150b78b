/*
 * Part of the backend stand-in (see Backend): the endpoints of the grow tree, ranks, growth and PK.
 * Each child (the signed-in users and the classmates of data/growth.json) has a tree — stars that
 * make its level, fruits that ripen and can be picked, the waterings and pickings others gave it —
 * and a fighter record for the PK ladder (big level, step, medals, shields, strength). Picking
 * fruit, watering, opening the daily box, matching a rival and uploading a PK's answers change
 * what later calls answer. The PK question packages are zipped on request under /files/growth/pk/.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class GrowthApi implements Backend.Api {

    static final String[] PATHS = {
            "/client/GrowTree/mine", "/client/GrowTree/their", "/client/GrowTree/fruitPicking",
            "/client/GrowTree/getMyEmpiricList", "/client/Billboard/getBillBoardInfo",
            "/client/Billboard/getMyStarLists", "/client/Billboard/giveStar", "/client/Fighter/growIndex",
            "/client/Fighter/growDetail", "/client/Fighter/matchHomework", "/client/Fighter/matchOpponent",
            "/client/Fighter/uploadResults", "/client/Fighter/billboard", "/client/Fighter/receiveAward"};

    static final int RANK_PAGE = 20;
    static final int STAR_PAGE = 20;
    static final int PK_RANK_SIZE = 50;
    /** Category of a star record: watered by someone, or a fruit picked by someone. */
    static final int WATERED = 1;
    static final int PICKED = 2;

    static class Fruit {
        String id;
        int position;
        String name;
        int star;
        int left;
        long ripeAt;
        Set<String> pickers = new HashSet<>();
    }

    /** A star someone gave (watering) or took (picking) on a tree. */
    static class Record {
        String from;
        String to;
        int category;
        int stars;
        long time;
    }

    static class Fighter {
        int category;
        int sub;
        int honor;
        int shield;
        int strength;
        int totalHonor;
        double skill;
        String boxOpened;
        JSONObject promoteAward;
    }

    static class Fight {
        int id;
        String uid;
        String rival;
        String homeworkId;
        JSONArray rivalAnswers;
        JSONObject result;
    }

    /** A child with a tree: a signed-in user (names from the account) or a seeded classmate. */
    static class Member {
        String uid;
        String realName;
        JSONObject avatar;
        String classId;
        int invitation;
        int starNum;
        int attendNum;
        int homeworkStars;
        JSONObject shareData;
        List<Fruit> fruits = new ArrayList<>();
        Fighter fighter;
    }

    private final Backend b;
    private final JSONObject seed;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<Integer, Fight> fights = new HashMap<>();
    private final Random random = new Random();
    private int nextFruitId = 1;
    private int nextFightId = 9001;

    static void register(final Backend b) {
        final GrowthApi api = new GrowthApi(b);
        for (String p : PATHS) {
            b.route(p, api);
        }
        b.makeFiles("growth/", new Backend.FileMaker() {
            @Override
            public byte[] make(String path) throws IOException {
                return api.file(path);
            }
        });
    }

    GrowthApi(Backend b) {
        this.b = b;
        seed = b.seed("growth");
        for (Object o : seed.getJSONArray("members")) {
            JSONObject s = (JSONObject) o;
            Member m = newMember(s.getString("uid"), s);
            m.realName = s.getString("realName");
            m.classId = s.getString("classId");
            m.invitation = s.getIntValue("invitation");
            m.avatar = new JSONObject(true);
            m.avatar.put("path", b.fileUrl("growth/avatar/" + m.uid + ".png"));
            m.avatar.put("withFrame", 0);
            members.put(m.uid, m);
        }
        long now = now();
        for (Object o : seed.getJSONArray("records")) {
            JSONObject s = (JSONObject) o;
            Record r = new Record();
            r.from = s.getString("from");
            r.to = s.getString("to");
            r.category = s.getIntValue("category");
            r.stars = s.getIntValue("stars");
            r.time = now - s.getLongValue("ago");
            records.add(r);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(seconds * 1000));
    }

    private Member newMember(String uid, JSONObject tree) {
        Member m = new Member();
        m.uid = uid;
        m.starNum = tree.getIntValue("starNum");
        m.attendNum = tree.getIntValue("attendNum");
        m.homeworkStars = tree.getIntValue("homeworkStars");
        m.shareData = tree.getJSONObject("shareData");
        JSONArray fruits = tree.getJSONArray("fruits");
        long now = now();
        for (int i = 0; fruits != null && i < fruits.size(); i++) {
            JSONObject s = fruits.getJSONObject(i);
            Fruit f = new Fruit();
            f.id = String.valueOf(nextFruitId++);
            f.position = i;
            f.name = s.getString("name");
            f.star = s.getIntValue("star");
            f.left = f.star;
            f.ripeAt = now + s.getLongValue("ripeIn");
            m.fruits.add(f);
        }
        JSONObject fighters = seed.getJSONObject("fighters");
        JSONObject fs = fighters.containsKey(uid) ? fighters.getJSONObject(uid) : seed.getJSONObject("defaultFighter");
        Fighter f = new Fighter();
        f.category = fs.getIntValue("category");
        f.sub = fs.getIntValue("sub");
        f.honor = fs.getIntValue("honor");
        f.shield = fs.getIntValue("shield");
        f.strength = fs.getIntValue("strength");
        f.totalHonor = fs.getIntValue("totalHonor");
        f.skill = fs.containsKey("skill") ? fs.getDoubleValue("skill") : 0.6;
        m.fighter = f;
        return m;
    }

    /** The member of a uid: a seeded classmate, or a user of the accounts; null if neither. */
    private Member member(String uid) {
        Accounts.User u = uid == null ? null : b.accounts.byId(uid);
        Member m = members.get(uid);
        if (m == null && u != null) {
            JSONObject trees = seed.getJSONObject("trees");
            JSONObject tree = trees.containsKey(uid) ? trees.getJSONObject(uid) : seed.getJSONObject("defaultTree");
            m = newMember(uid, tree);
            if (!tree.containsKey("starNum")) {
                JSONObject stat = u.info.getJSONObject("stat");
                m.starNum = stat == null ? 0 : stat.getIntValue("star");
            }
            members.put(uid, m);
        }
        if (m != null && u != null) {
            // names, avatar and class follow the account
            String name = u.info.getString("realName");
            m.realName = name == null || name.isEmpty() ? u.info.getString("nickName") : name;
            m.avatar = u.info.getJSONObject("avatar");
            if (m.avatar == null) {
                m.avatar = new JSONObject(true);
                m.avatar.put("path", b.fileUrl("growth/avatar/" + uid + ".png"));
                m.avatar.put("withFrame", 0);
            }
            m.classId = u.info.getString("classId");
        }
        return m;
    }

    private Member me(Req r) throws Backend.ApiError {
        return member(r.needUser().id);
    }

    /** Every child that has a tree: the seeded classmates and the users who aren't teachers. */
    private List<Member> everyone() {
        for (Accounts.User u : b.accounts.all()) {
            if (!"teacher".equals(u.info.getString("role"))) {
                member(u.id);
            }
        }
        List<Member> all = new ArrayList<>();
        for (String uid : new ArrayList<>(members.keySet())) {
            all.add(member(uid));
        }
        return all;
    }

    private void addStars(Member m, int stars) {
        m.starNum += stars;
        Accounts.User u = b.accounts.byId(m.uid);
        JSONObject stat = u == null ? null : u.info.getJSONObject("stat");
        if (stat != null) {
            stat.put("star", m.starNum);
        }
    }

    @Override
    public synchronized Object call(Req r) throws Backend.ApiError {
        // a copy in which no object is shared, so that the answer carries no "$ref"
        return JSON.parse(JSON.toJSONString(answer(r), SerializerFeature.DisableCircularReferenceDetect));
    }

    private Object answer(Req r) throws Backend.ApiError {
        String path = r.path.toLowerCase(Locale.ROOT);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        switch (path.substring(path.indexOf("/client/") + 8)) {
            case "growtree/mine":
                return mine(r);
            case "growtree/their":
                return their(r);
            case "growtree/fruitpicking":
                return pick(r);
            case "growtree/getmyempiriclist":
                return levelInfo(r);
            case "billboard/getbillboardinfo":
                return billboard(r);
            case "billboard/getmystarlists":
                return myStars(r);
            case "billboard/givestar":
                return water(r);
            case "fighter/growindex":
                return growIndex(r);
            case "fighter/growdetail":
                return growDetail(r);
            case "fighter/matchhomework":
                return matchHomework(r);
            case "fighter/matchopponent":
                return matchOpponent(r);
            case "fighter/uploadresults":
                return uploadResults(r);
            case "fighter/billboard":
                return pkRank(r);
            case "fighter/receiveaward":
                return receiveAward(r);
            default:
                throw new Backend.ApiError(404, "no such endpoint: " + r.path);
        }
    }

    // ---------------------------------------------------------------- tree

    /** The level the stars reach and the stars the next level needs. */
    private int[] level(int stars) {
        JSONArray levels = seed.getJSONArray("levels");
        int level = 1;
        int next = 0;
        for (int i = 0; i < levels.size(); i++) {
            int exp = levels.getJSONObject(i).getIntValue("exp");
            if (stars >= exp) {
                level = levels.getJSONObject(i).getIntValue("level");
                next = exp;
            } else {
                next = exp;
                break;
            }
        }
        return new int[]{level, next};
    }

    private JSONObject treeJson(Member m) {
        int[] level = level(m.starNum);
        int below = 0;
        int count = 0;
        for (Member o : everyone()) {
            if (o.invitation == 0 && o != m) {
                count++;
                if (o.starNum < m.starNum) {
                    below++;
                }
            }
        }
        JSONObject t = new JSONObject(true);
        t.put("avatar", m.avatar);
        t.put("uid", m.uid);
        t.put("realName", m.realName);
        t.put("beatPercent", (count == 0 ? 100 : below * 100 / count) + "%");
        t.put("level", level[0]);
        t.put("starNum", m.starNum);
        t.put("nextEmpiricValue", level[1]);
        return t;
    }

    /** The share of a fruit another child takes, and whether the viewer may take it. */
    private int share(Fruit f) {
        return Math.max(1, f.star * seed.getIntValue("pickPercent") / 100);
    }

    private boolean canPick(Member owner, Fruit f, String viewer) {
        if (f.ripeAt > now() || f.left <= 0) {
            return false;
        }
        if (owner.uid.equals(viewer)) {
            return true;
        }
        // others leave the owner at least half
        return !f.pickers.contains(viewer) && f.left - share(f) >= (f.star + 1) / 2;
    }

    private JSONArray fruitsJson(Member owner, String viewer) {
        JSONArray list = new JSONArray();
        long now = now();
        for (Fruit f : owner.fruits) {
            JSONObject o = new JSONObject(true);
            o.put("id", f.id);
            o.put("position", f.position);
            o.put("name", f.name);
            o.put("star", String.valueOf(f.star));
            o.put("leftStar", String.valueOf(f.left));
            o.put("leftTime", Math.max(0, f.ripeAt - now));
            o.put("isAchieve", f.ripeAt <= now ? 1 : 0);
            o.put("canPick", canPick(owner, f, viewer) ? 1 : 0);
            list.add(o);
        }
        return list;
    }

    private boolean wateredToday(String from, String to) {
        String today = day(now());
        for (Record r : records) {
            if (r.category == WATERED && r.from.equals(from) && r.to.equals(to) && day(r.time).equals(today)) {
                return true;
            }
        }
        return false;
    }

    /** The stars given to or taken from the member's tree, newest first. */
    private List<Record> recordsOf(String uid) {
        List<Record> in = new ArrayList<>();
        for (Record r : records) {
            if (r.to.equals(uid)) {
                in.add(r);
            }
        }
        Collections.sort(in, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record c) {
                return Long.compare(c.time, a.time);
            }
        });
        return in;
    }

    private Object mine(Req r) throws Backend.ApiError {
        Member m = me(r);
        List<Record> got = recordsOf(m.uid);
        String today = day(now());
        Set<String> givers = new LinkedHashSet<>();
        Set<String> todayGivers = new HashSet<>();
        for (Record rec : got) {
            givers.add(rec.from);
            if (day(rec.time).equals(today)) {
                todayGivers.add(rec.from);
            }
        }
        JSONArray giveList = new JSONArray();
        for (String uid : givers) {
            Member g = member(uid);
            if (g == null || giveList.size() == 5) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            o.put("uid", uid);
            o.put("avatar", g.avatar.clone());
            giveList.add(o);
        }
        JSONObject data = new JSONObject(true);
        data.put("userTree", treeJson(m));
        data.put("giveNum", String.valueOf(todayGivers.size()));
        data.put("fruits", fruitsJson(m, m.uid));
        data.put("giveList", giveList);
        data.put("extEntry", seed.getJSONObject("extEntry"));
        data.put("shareData", m.shareData);
        return data;
    }

    /** A page of a member's star records, grouped by day; the tree and fruits as the viewer sees them. */
    private JSONObject starPage(Member m, String viewer, int page) {
        List<Record> all = recordsOf(m.uid);
        String today = day(now());
        int todayStars = 0;
        for (Record rec : all) {
            if (day(rec.time).equals(today)) {
                todayStars += rec.stars;
            }
        }
        JSONArray groups = new JSONArray();
        JSONObject group = null;
        for (Record rec : Backend.page(all, page, STAR_PAGE)) {
            String date = day(rec.time);
            if (group == null || !date.equals(group.getString("date"))) {
                group = new JSONObject(true);
                group.put("date", date);
                group.put("list", new JSONArray());
                groups.add(group);
            }
            Member from = member(rec.from);
            JSONObject d = new JSONObject(true);
            d.put("uid", rec.from);
            d.put("category", rec.category);
            d.put("realName", from == null ? "" : from.realName);
            d.put("avatar", from == null ? new JSONObject() : from.avatar);
            d.put("copy", rec.category == WATERED ? "来浇过水" : "摘取");
            d.put("starNum", String.valueOf(rec.stars));
            d.put("giveStarTime", rec.time);
            d.put("giveBtn", rec.category != WATERED ? 0 : wateredToday(viewer, rec.from) ? 2 : 1);
            group.getJSONArray("list").add(d);
        }
        JSONObject data = new JSONObject(true);
        data.put("currentPageNum", page);
        data.put("pageSize", STAR_PAGE);
        data.put("totalPageNum", Math.max(1, (all.size() + STAR_PAGE - 1) / STAR_PAGE));
        data.put("giveList", groups);
        data.put("title", "今日获得" + todayStars + "颗星");
        data.put("subTitle", "同学浇水、摘果都会记在这里");
        data.put("todayStars", todayStars);
        data.put("isWatering", m.uid.equals(viewer) || wateredToday(viewer, m.uid) ? 1 : 0);
        data.put("userTree", treeJson(m));
        data.put("fruits", fruitsJson(m, viewer));
        return data;
    }

    private Object their(Req r) throws Backend.ApiError {
        Member viewer = me(r);
        Member m = member(r.str("visitUid"));
        if (m == null || m.invitation == 1) {
            throw new Backend.ApiError(10002, "没有找到这位同学");
        }
        return starPage(m, viewer.uid, r.page());
    }

    private Object myStars(Req r) throws Backend.ApiError {
        Member m = me(r);
        return starPage(m, m.uid, r.page());
    }

    /** Picks a ripe fruit: the owner takes all its stars, another child a share of them. */
    private Object pick(Req r) throws Backend.ApiError {
        Member me = me(r);
        Member owner = member(r.str("pickedUid"));
        if (owner == null) {
            throw new Backend.ApiError(10002, "没有找到这位同学");
        }
        Fruit fruit = null;
        for (Fruit f : owner.fruits) {
            if (f.id.equals(r.str("fruitId"))) {
                fruit = f;
            }
        }
        if (fruit == null) {
            throw new Backend.ApiError(10002, "果实已经被收走了");
        }
        if (fruit.ripeAt > now()) {
            throw new Backend.ApiError(10002, "果实还没有成熟");
        }
        if (!canPick(owner, fruit, me.uid)) {
            throw new Backend.ApiError(10002, fruit.pickers.contains(me.uid) ? "已经摘过这个果实了" : "亲~不多了，给小主留一点吧");
        }
        int stars;
        if (owner == me) {
            stars = fruit.left;
            fruit.left = 0;
            owner.fruits.remove(fruit);
        } else {
            stars = share(fruit);
            fruit.left -= stars;
            fruit.pickers.add(me.uid);
            Record rec = new Record();
            rec.from = me.uid;
            rec.to = owner.uid;
            rec.category = PICKED;
            rec.stars = stars;
            rec.time = now();
            records.add(rec);
        }
        addStars(me, stars);
        JSONObject data = new JSONObject(true);
        data.put("pickstars", String.valueOf(stars));
        data.put("leftStar", String.valueOf(fruit.left));
        return data;
    }

    /** Waters another child's tree, once a day each: it gains the watering's stars. */
    private Object water(Req r) throws Backend.ApiError {
        Member me = me(r);
        Member to = member(r.str("giveto"));
        if (to == null || to.invitation == 1) {
            throw new Backend.ApiError(10002, "没有找到这位同学");
        }
        if (to == me) {
            throw new Backend.ApiError(10002, "不能给自己浇水哦");
        }
        if (wateredToday(me.uid, to.uid)) {
            throw new Backend.ApiError(10002, "今天已经给TA浇过水了，去帮帮别人吧");
        }
        Record rec = new Record();
        rec.from = me.uid;
        rec.to = to.uid;
        rec.category = WATERED;
        rec.stars = seed.getIntValue("waterStars");
        rec.time = now();
        records.add(rec);
        addStars(to, rec.stars);
        JSONObject data = new JSONObject(true);
        data.put("starNum", to.starNum);
        return data;
    }

    private Object levelInfo(Req r) throws Backend.ApiError {
        Member viewer = me(r);
        String uid = r.str("uid");
        Member m = uid.isEmpty() || "null".equals(uid) ? viewer : member(uid);
        if (m == null) {
            throw new Backend.ApiError(10002, "没有找到这位同学");
        }
        JSONObject detail = seed.getJSONObject("levelDetail");
        JSONObject data = new JSONObject(true);
        data.put("detailTitle", detail.getString("detailTitle"));
        data.put("detailInfo", detail.getString("detailInfo"));
        data.put("userInfo", treeJson(m));
        data.put("empiricList", seed.getJSONArray("levels"));
        return data;
    }

    // ---------------------------------------------------------------- ranks

    private static int rankValue(Member m, int type) {
        return type == 2 ? m.attendNum : type == 3 ? m.homeworkStars : m.starNum;
    }

    /**
     * The rank of the class (classType 1) or the grade (2, every class) by total stars
     * (billBoardType 1), lessons attended (2) or homework stars (3); the classmates still to be
     * invited follow on the last page.
     */
    private Object billboard(Req r) throws Backend.ApiError {
        final Member me = me(r);
        final int type = r.num("billBoardType", 1);
        int classType = r.num("classType", 1);
        List<Member> ranked = new ArrayList<>();
        List<Member> invite = new ArrayList<>();
        for (Member m : everyone()) {
            boolean in = classType == 2 ? m.classId != null || m == me
                    : m == me || (me.classId != null && me.classId.equals(m.classId));
            if (in) {
                (m.invitation == 1 ? invite : ranked).add(m);
            }
        }
        Collections.sort(ranked, new Comparator<Member>() {
            @Override
            public int compare(Member a, Member c) {
                return Integer.compare(rankValue(c, type), rankValue(a, type));
            }
        });
        int page = r.page();
        int total = Math.max(1, (ranked.size() + RANK_PAGE - 1) / RANK_PAGE);
        JSONArray list = new JSONArray();
        int from = (page - 1) * RANK_PAGE;
        for (Member m : Backend.page(ranked, page, RANK_PAGE)) {
            JSONObject o = rankJson(m, type, ++from);
            boolean pickable = false;
            for (Fruit f : m.fruits) {
                pickable |= canPick(m, f, me.uid);
            }
            o.put("pickBtn", pickable ? 1 : 0);
            o.put("giveBtn", m != me && !wateredToday(me.uid, m.uid) ? 1 : 0);
            list.add(o);
        }
        if (page == total && classType == 1) {
            for (Member m : invite) {
                JSONObject o = rankJson(m, type, 0);
                o.put("invitation", 1);
                list.add(o);
            }
        }
        JSONObject mine = new JSONObject(true);
        mine.put("avatar", me.avatar);
        mine.put("explain", seed.getString("rankExplain"));
        mine.put("rank", ranked.indexOf(me) + 1);
        mine.put("star", String.valueOf(rankValue(me, type)));
        mine.put("plusInfo", "");
        mine.put("plusType", 0);
        mine.put("attendNum", String.valueOf(me.attendNum));
        mine.put("unfinishedNum", 0);
        mine.put("starInfo", "");
        JSONObject data = new JSONObject(true);
        data.put("inviteInfo", seed.getJSONObject("inviteInfo"));
        data.put("myInfo", mine);
        data.put("rankingList", list);
        data.put("billBoardType", type);
        data.put("classType", classType);
        data.put("pageSize", RANK_PAGE);
        data.put("currentPageNum", page);
        data.put("totalPageNum", total);
        return data;
    }

    private static JSONObject rankJson(Member m, int type, int rank) {
        JSONObject o = new JSONObject(true);
        o.put("avatar", m.avatar);
        o.put("realName", m.realName);
        o.put("type", String.valueOf(type));
        o.put("uid", m.uid);
        o.put("rank", rank);
        o.put("star", m.invitation == 1 ? 0 : rankValue(m, type));
        o.put("invitation", 0);
        o.put("pickBtn", 0);
        o.put("giveBtn", 0);
        return o;
    }

    // ---------------------------------------------------------------- growth and PK

    private JSONObject dan() {
        return seed.getJSONObject("dan");
    }

    private String mainName(int category) {
        return dan().getJSONArray("main").getString(category - 1);
    }

    private String subName(int sub) {
        return dan().getJSONArray("sub").getString(sub);
    }

    private int topCategory() {
        return dan().getJSONArray("main").size();
    }

    private int lastSub() {
        return dan().getJSONArray("sub").size() - 1;
    }

    private boolean atTop(Fighter f) {
        return f.category == topCategory() && f.sub == lastSub();
    }

    /** The big levels as the growth pages show them; award: the stars each step of it gives. */
    private JSONArray bigLevels(Fighter f, boolean withAward) {
        JSONArray list = new JSONArray();
        int medals = dan().getIntValue("medalsToPromote");
        int steps = lastSub() + 1;
        for (int c = 1; c <= topCategory(); c++) {
            int award = dan().getIntValue("awardPerLevel") * c;
            int passed = c < f.category ? steps : c == f.category ? f.sub : 0;
            JSONObject o = new JSONObject(true);
            o.put("category", c);
            o.put("mainDanGrading", mainName(c));
            o.put("isAchieved", c < f.category ? 1 : 0);
            o.put("curDanGrading", subName(c < f.category ? lastSub() : c == f.category ? f.sub : 0));
            o.put("status", c <= f.category ? 1 : 0);
            o.put("honor", c < f.category ? medals : c == f.category ? f.honor : 0);
            o.put("currentAward", String.valueOf(award * passed));
            o.put("totalAward", String.valueOf(award * steps));
            if (withAward) {
                o.put("award", String.valueOf(award));
            }
            list.add(o);
        }
        return list;
    }

    private JSONObject desc(String key, int num) {
        JSONObject d = new JSONObject(true);
        d.put("title", dan().getJSONObject(key).getString("title"));
        d.put("copy", dan().getJSONObject(key).getString("copy"));
        d.put("num", num);
        return d;
    }

    private Object growIndex(Req r) throws Backend.ApiError {
        Fighter f = me(r).fighter;
        JSONObject data = new JSONObject(true);
        data.put("mainDanGrading", mainName(f.category));
        data.put("subDanGrading", subName(f.sub));
        data.put("category", f.category);
        data.put("useFight", dan().getIntValue("useFight"));
        data.put("honor", f.honor);
        data.put("toNumPromote", atTop(f) ? 0 : dan().getIntValue("medalsToPromote") - f.honor);
        data.put("curIndex", f.category - 1);
        data.put("list", bigLevels(f, true));
        if (!day(now()).equals(f.boxOpened)) {
            JSONObject box = dan().getJSONObject("dailyBox");
            JSONObject o = new JSONObject(true);
            o.put("title", box.getString("title"));
            o.put("openedTitle", box.getString("openedTitle"));
            o.put("copy", box.getString("copy"));
            o.put("type", box.getIntValue("type"));
            o.put("award", String.valueOf(box.getIntValue("award")));
            data.put("dailyGrowthBox", o);
        }
        JSONObject pop = new JSONObject(true);
        pop.put("allSubDanGrading", dan().getJSONArray("sub"));
        pop.put("copy", dan().getString("popCopy"));
        pop.put("perAward", String.valueOf(dan().getIntValue("awardPerLevel") * f.category));
        data.put("popBox", pop);
        if (f.promoteAward != null) {
            // shown once
            data.put("promoteAward", f.promoteAward);
            f.promoteAward = null;
        }
        data.put("shield", desc("shield", f.shield));
        data.put("strength", desc("strength", f.strength));
        return data;
    }

    private Object growDetail(Req r) throws Backend.ApiError {
        Fighter f = me(r).fighter;
        JSONObject info = new JSONObject(true);
        info.put("subDanGrading", dan().getJSONArray("sub"));
        info.put("lightCategory", f.category);
        JSONObject data = new JSONObject(true);
        data.put("list", bigLevels(f, false));
        data.put("info", info);
        return data;
    }

    /** Opens the daily growth box (category 1), once a day: strength (type 1) or shields. */
    private Object receiveAward(Req r) throws Backend.ApiError {
        Fighter f = me(r).fighter;
        if (r.num("category", 1) != 1) {
            throw new Backend.ApiError(10002, "没有这个奖励");
        }
        String today = day(now());
        if (today.equals(f.boxOpened)) {
            throw new Backend.ApiError(10002, "今天的宝箱已经打开过了");
        }
        JSONObject box = dan().getJSONObject("dailyBox");
        f.boxOpened = today;
        if (box.getIntValue("type") == 1) {
            f.strength += box.getIntValue("award");
        } else {
            f.shield += box.getIntValue("award");
        }
        JSONObject data = new JSONObject(true);
        data.put("type", box.getIntValue("type"));
        data.put("award", String.valueOf(box.getIntValue("award")));
        data.put("strength", f.strength);
        data.put("shield", f.shield);
        return data;
    }

    private JSONObject homework(String id) {
        for (Object o : seed.getJSONArray("pkHomework")) {
            JSONObject h = (JSONObject) o;
            if (id == null || h.getString("id").equals(id)) {
                return h;
            }
        }
        return null;
    }

    private Object matchHomework(Req r) throws Backend.ApiError {
        Member me = me(r);
        JSONArray all = seed.getJSONArray("pkHomework");
        int played = 0;
        for (Fight f : fights.values()) {
            if (f.uid.equals(me.uid)) {
                played++;
            }
        }
        JSONObject h = all.getJSONObject(played % all.size());
        JSONObject data = new JSONObject(true);
        data.put("cover", h.getString("cover"));
        data.put("id", h.getString("id"));
        data.put("cnName", h.getString("cnName"));
        data.put("enName", h.getString("enName"));
        data.put("updated", h.getString("updated"));
        data.put("packageUrl", b.fileUrl("growth/pk/" + h.getString("id") + "_" + h.getString("updated") + ".zip"));
        data.put("questionNum", h.getJSONArray("words").size());
        return data;
    }

    /**
     * Starts a fight on the homework against a rival near the user's level (fighterId, an earlier
     * fight: the same rival again); it costs strength. The rival's answers are made from its skill.
     */
    private Object matchOpponent(Req r) throws Backend.ApiError {
        Member me = me(r);
        JSONObject h = homework(r.str("homeworkId"));
        if (h == null || r.str("homeworkId").isEmpty()) {
            throw new Backend.ApiError(10002, "没有找到PK题目");
        }
        int cost = Math.abs(dan().getIntValue("useFight"));
        if (me.fighter.strength < cost) {
            throw new Backend.ApiError(10002, "体力不足");
        }
        Member rival = null;
        try {
            Fight earlier = fights.get(Integer.valueOf(r.str("fighterId").trim()));
            if (earlier != null && earlier.uid.equals(me.uid)) {
                rival = member(earlier.rival);
            }
        } catch (NumberFormatException e) {
            // no earlier fight: a new rival
        }
        if (rival == null) {
            List<Member> near = new ArrayList<>();
            int best = Integer.MAX_VALUE;
            for (Member m : everyone()) {
                if (m == me || m.invitation == 1) {
                    continue;
                }
                int gap = Math.abs(m.fighter.category - me.fighter.category);
                if (gap < best) {
                    best = gap;
                    near.clear();
                }
                if (gap == best) {
                    near.add(m);
                }
            }
            if (near.isEmpty()) {
                throw new Backend.ApiError(10002, "暂时没有匹配到对手");
            }
            rival = near.get(random.nextInt(near.size()));
        }
        me.fighter.strength -= cost;
        Fight fight = new Fight();
        fight.id = nextFightId++;
        fight.uid = me.uid;
        fight.rival = rival.uid;
        fight.homeworkId = h.getString("id");
        fight.rivalAnswers = new JSONArray();
        Random dice = new Random(fight.id);
        double total = 0;
        for (Object o : h.getJSONArray("words")) {
            double sec = 1.5 + dice.nextDouble() * 6;
            total += sec;
            JSONObject a = new JSONObject(true);
            a.put("id", ((JSONObject) o).getString("id"));
            a.put("pass", dice.nextDouble() < rival.fighter.skill ? 1 : 0);
            a.put("sec", String.format(Locale.ROOT, "%.2f", sec));
            fight.rivalAnswers.add(a);
        }
        fights.put(fight.id, fight);
        JSONObject user = new JSONObject(true);
        user.put("avatar", rival.avatar);
        user.put("uid", rival.uid);
        user.put("realName", rival.realName);
        JSONObject data = new JSONObject(true);
        data.put("fightId", String.valueOf(fight.id));
        data.put("opponentUser", user);
        data.put("opponentAnswerTime", String.format(Locale.ROOT, "%.2f", total));
        data.put("opponentAnswer", fight.rivalAnswers);
        return data;
    }

    /** Counts right answers and seconds of a list of {id, pass, sec}. */
    private static double[] score(JSONArray answers) {
        double pass = 0;
        double sec = 0;
        for (int i = 0; answers != null && i < answers.size(); i++) {
            JSONObject a = answers.getJSONObject(i);
            pass += a.getIntValue("pass") == 1 ? 1 : 0;
            try {
                sec += Double.parseDouble(a.getString("sec"));
            } catch (RuntimeException e) {
                sec += 15;
            }
        }
        return new double[]{pass, sec};
    }

    private static JSONObject answerJson(double[] s) {
        JSONObject o = new JSONObject(true);
        o.put("passNum", String.valueOf((int) s[0]));
        o.put("totalSecond", String.format(Locale.ROOT, "%.2f", s[1]));
        return o;
    }

    private static JSONObject prop(int type, int num) {
        JSONObject o = new JSONObject(true);
        o.put("type", type);
        o.put("num", num);
        return o;
    }

    /**
     * The user's answers to a fight: more right answers wins, on a tie the quicker. A win gives a
     * medal, and enough medals a step up (with its stars); a loss costs a shield, or else a medal.
     * The same upload again answers the same result.
     */
    private Object uploadResults(Req r) throws Backend.ApiError {
        Member me = me(r);
        Fight fight;
        try {
            fight = fights.get(Integer.valueOf(r.str("fightId").trim()));
        } catch (NumberFormatException e) {
            fight = null;
        }
        if (fight == null || !fight.uid.equals(me.uid)) {
            throw new Backend.ApiError(10002, "没有找到这场PK");
        }
        if (fight.result != null) {
            return fight.result;
        }
        JSONArray answers;
        try {
            answers = JSON.parseArray(r.str("answer"));
        } catch (RuntimeException e) {
            throw new Backend.ApiError(10002, "答题数据有误");
        }
        double[] mine = score(answers);
        double[] theirs = score(fight.rivalAnswers);
        boolean win = mine[0] > theirs[0] || (mine[0] == theirs[0] && mine[1] <= theirs[1]);
        Fighter f = me.fighter;
        JSONObject result = new JSONObject(true);
        int promotion = 0;
        if (win) {
            f.totalHonor++;
            result.put("obtainProp", prop(1, 1));
            if (!atTop(f)) {
                f.honor++;
                if (f.honor >= dan().getIntValue("medalsToPromote")) {
                    int award = dan().getIntValue("awardPerLevel") * f.category;
                    f.honor = 0;
                    if (f.sub < lastSub()) {
                        f.sub++;
                    } else {
                        f.category++;
                        f.sub = 0;
                    }
                    promotion = 1;
                    addStars(me, award);
                    JSONObject pa = new JSONObject(true);
                    pa.put("isReceivedStar", 0);
                    pa.put("title", "晋升为" + mainName(f.category) + subName(f.sub));
                    pa.put("subtitle", "晋级奖励");
                    pa.put("award", "+" + award + "星");
                    f.promoteAward = pa;
                }
            }
        } else if (f.shield > 0) {
            f.shield--;
            result.put("loseProp", prop(2, 1));
        } else if (f.honor > 0) {
            f.honor--;
            result.put("loseProp", prop(1, 1));
        } else {
            result.put("loseProp", prop(1, 0));
        }
        result.put("isWinner", win ? 1 : 0);
        result.put("honorNum", f.totalHonor);
        result.put("promotion", promotion);
        result.put("myAnswer", answerJson(mine));
        result.put("opAnswer", answerJson(theirs));
        result.put("shieldNum", f.shield);
        result.put("strengthNum", f.strength);
        fight.result = result;
        return result;
    }

    private JSONObject pkRankJson(Member m, int rank) {
        JSONObject o = new JSONObject(true);
        o.put("rank", String.valueOf(rank));
        o.put("id", m.uid);
        o.put("avatar", m.avatar);
        o.put("levelName", mainName(m.fighter.category) + subName(m.fighter.sub));
        o.put("honorNum", String.valueOf(m.fighter.totalHonor));
        o.put("realName", m.realName);
        return o;
    }

    /** Everyone by the medals won in PK. */
    private Object pkRank(Req r) throws Backend.ApiError {
        Member me = me(r);
        List<Member> all = new ArrayList<>();
        for (Member m : everyone()) {
            if (m.invitation == 0) {
                all.add(m);
            }
        }
        Collections.sort(all, new Comparator<Member>() {
            @Override
            public int compare(Member a, Member c) {
                return Integer.compare(c.fighter.totalHonor, a.fighter.totalHonor);
            }
        });
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size() && i < PK_RANK_SIZE; i++) {
            list.add(pkRankJson(all.get(i), i + 1));
        }
        JSONObject data = new JSONObject(true);
        data.put("myInfo", pkRankJson(me, all.indexOf(me) + 1));
        data.put("list", list);
        return data;
    }

    // ---------------------------------------------------------------- files

    /**
     * A PK package (growth/pk/<id>_<updated>.zip): answers.json (the words, type 1, each with its
     * picture and voice), answers.dic and the pictures and voices, at the zip's root; placeholder
     * pictures and plain pages for the other urls.
     */
    synchronized byte[] file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("growth/pk/") && name.endsWith(".zip")) {
            String id = name.substring(0, name.indexOf('_') < 0 ? name.length() - 4 : name.indexOf('_'));
            JSONObject h = homework(id);
            if (h == null) {
                return null;
            }
            JSONArray answers = new JSONArray();
            Map<String, byte[]> entries = new LinkedHashMap<>();
            List<String> lines = new ArrayList<>();
            JSONArray words = h.getJSONArray("words");
            for (int i = 0; i < words.size(); i++) {
                JSONObject w = words.getJSONObject(i);
                JSONObject s = new JSONObject(true);
                s.put("taskId", id);
                s.put("id", w.getString("id"));
                s.put("en", w.getString("en"));
                s.put("cn", w.getString("cn"));
                s.put("voice", w.getString("id") + ".mp3");
                s.put("pic", w.getString("id") + ".png");
                s.put("order", i + 1);
                s.put("type", 1);
                answers.add(s);
                lines.add(w.getString("en"));
                entries.put(w.getString("id") + ".png", Media.png(Media.colour(w.getString("en")), 120, 120));
                entries.put(w.getString("id") + ".mp3", Media.mp3(1));
            }
            entries.put("answers.json", answers.toJSONString().getBytes(StandardCharsets.UTF_8));
            entries.put("answers.dic", Media.dictionary(lines).getBytes(StandardCharsets.UTF_8));
            return Media.zip(entries);
        }
        if (name.endsWith(".png")) {
            return Media.png(Media.colour(name), 64, 64);
        }
        if (name.endsWith(".html")) {
            return ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }
}
