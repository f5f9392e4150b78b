/*
 * Part of the backend stand-in (see Backend): the endpoints of picture books, from the seed data
 * data/book.json (age groups, series, books with their pages and words, other children's
 * recordings). The library answers series and books locked for each user until a share unlocks
 * them (a series is claimed by sharing it, then each shared recording opens its next book; a
 * limited-free book opens by sharing it); VIP series open only for users in vipUsers, which is
 * empty unless a test adds to it. Recordings, likes, listens, shares, sign-ins and the weekly
 * prize change what later calls answer. The package a book downloads is built on request:
 * sentence.json, audio.mp3, backgroundVideo.mp3 and images/1.jpg ... images/N.jpg at the zip's
 * root, N being the book's pdfPage.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BookApi implements Backend.Api {

    /** Ids of the users the stand-in treats as VIP members; empty unless a test adds to it. */
    public static final Set<String> vipUsers = Collections.synchronizedSet(new HashSet<String>());

    static final String[] PATHS = {
            "/client/PictureBook/index",
            "/client/PictureBook/getPictureBookDetail",
            "/client/PictureBook/getUserRecords",
            "/client/PictureBook/setLikePicture",
            "/client/PictureBook/getUserRecordDetail",
            "/client/PictureBook/uploadAudio",
            "/client/PictureBook/uploadLearnDay",
            "/client/PictureBook/uploadRecord",
            "/client/PictureBook/getMyRecords",
            "/client/PictureBook/learnDetail",
            "/client/PictureBook/LSReadDegree",
            "/client/PictureBook/freeList",
            "/client/PictureBook/freeShareRecord",
            "/client/PictureBook/pictureBookShare",
            "/client/PictureBook/collectBox",
    };

    /** Seconds each page of a book's audio lasts. */
    static final double PAGE_SECONDS = 2.0;
    static final int PAGE_SIZE = 10;
    static final ZoneId ZONE = ZoneId.systemDefault();

    /** A recording of a book, published by a user or seeded. */
    static class Record {
        int id;
        String bookId;
        String userId;
        String name;
        JSONObject avatar;
        String audioUrl;
        String lrcContent;
        long addTime;
        int plays;
        int seededLikes;
        final Set<String> likedBy = new HashSet<>();

        int likes() {
            return seededLikes + likedBy.size();
        }
    }

    /** What one user has done in the library. */
    static class Progress {
        final Set<String> listened = new HashSet<>();
        final Set<String> recorded = new HashSet<>();
        final Set<String> shared = new HashSet<>();
        final Set<String> freeUnlocked = new HashSet<>();
        final Set<String> claimed = new HashSet<>();
        final Set<LocalDate> recordDays = new HashSet<>();
        final Set<LocalDate> signDays = new HashSet<>();
        final Set<LocalDate> boxWeeks = new HashSet<>();
        final List<JSONObject> history = new ArrayList<>();
    }

    private final Backend b;
    private final JSONObject seed;
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final Map<String, JSONObject> series = new LinkedHashMap<>();
    private final Map<String, JSONObject> kids = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<String, Progress> progress = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextRecordId = 1;
    private int nextHistoryId = 1;

    static void register(final Backend b) {
        final BookApi api = new BookApi(b);
        for (String p : PATHS) {
            b.route(p, api);
        }
        b.makeFiles("book/", new Backend.FileMaker() {
            @Override
            public byte[] make(String path) throws IOException {
                return api.file(path);
            }
        });
    }

    BookApi(Backend b) {
        this.b = b;
        seed = b.seed("book");
        for (Object o : seed.getJSONArray("books")) {
            JSONObject book = (JSONObject) o;
            books.put(book.getString("id"), book);
        }
        for (Object o : seed.getJSONArray("series")) {
            JSONObject s = (JSONObject) o;
            series.put(s.getString("id"), s);
        }
        for (Object o : seed.getJSONArray("kids")) {
            JSONObject k = (JSONObject) o;
            kids.put(k.getString("id"), k);
        }
        for (Object o : seed.getJSONArray("records")) {
            JSONObject s = (JSONObject) o;
            Record rec = new Record();
            rec.id = nextRecordId++;
            rec.bookId = s.getString("bookId");
            rec.userId = s.getString("userId");
            rec.name = kids.get(rec.userId).getString("name");
            rec.avatar = avatar(b, rec.userId, null);
            rec.audioUrl = b.fileUrl("book/rec/" + rec.id + ".mp3");
            rec.lrcContent = lrc(books.get(rec.bookId));
            rec.addTime = seconds(s.getString("addTime"));
            rec.plays = s.getIntValue("plays");
            rec.seededLikes = s.getIntValue("upvotes");
            records.add(rec);
        }
    }

    @Override
    public synchronized Object call(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Progress p = progress(u.id);
        String op = r.path.substring(r.path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        switch (op) {
            case "index":
                return r.str("category").isEmpty() ? library(u, p) : category(u, p, r.str("category"));
            case "getpicturebookdetail":
                return bookInfo(u, p, book(r.str("bookId")));
            case "getuserrecords":
                return userRecords(u, r);
            case "setlikepicture":
                return like(u, r);
            case "getuserrecorddetail":
                return recordDetail(u, p, r.str("recordId"));
            case "uploadaudio":
                return upload(u, p, r);
            case "uploadlearnday":
                return sign(u, p, r.str("bookId"));
            case "uploadrecord":
                return learnRecord(p, r.str("bookId"), r.num("type", 0));
            case "getmyrecords":
                return myRecords(u, r.page());
            case "learndetail":
                return history(p, r.str("lastId"));
            case "lsreaddegree":
                return readSystem(p);
            case "freelist":
                return freeList(p);
            case "freesharerecord":
                return unlockFree(p, r.str("bookId"));
            case "picturebookshare":
                return claim(u, p, r.str("category"));
            case "collectbox":
                return collectBox(p);
            default:
                throw new Backend.ApiError(404, "no such endpoint");
        }
    }

    // ---------------------------------------------------------------- library and series

    private JSONObject library(Accounts.User u, Progress p) {
        boolean vip = vipUsers.contains(u.id);
        JSONObject out = new JSONObject(true);
        JSONArray ageList = new JSONArray();
        JSONArray forAge = new JSONArray();
        String current = "";
        for (Object o : seed.getJSONArray("ages")) {
            JSONObject age = (JSONObject) o;
            String ageId = age.getString("id");
            JSONObject item = new JSONObject(true);
            item.put("id", ageId);
            item.put("ageName", age.getString("ageName"));
            JSONArray list = new JSONArray();
            int finished = 0;
            int recordNum = 0;
            int picNum = 0;
            int cateNum = 0;
            for (JSONObject s : series.values()) {
                if (!ageId.equals(s.getString("ageId"))) {
                    continue;
                }
                JSONObject rel = relation(u, p, s);
                rel.put("index", list.size());
                list.add(rel);
                cateNum++;
                recordNum += rel.getIntValue("recordNum");
                picNum += rel.getIntValue("picNum");
                finished += rel.getIntValue("isFinish");
                int lock = rel.getIntValue("lockStatus");
                if (current.isEmpty() && (lock == 1 || lock == 2) && rel.getIntValue("isFinish") == 0) {
                    current = s.getString("id");
                    item.put("isSelect", 1);
                }
            }
            item.put("canShare", 1);
            item.put("finish", finished);
            item.put("recordNum", recordNum);
            item.put("cateNum", cateNum);
            item.put("picNum", picNum);
            item.put("list", list);
            ageList.add(item);
            JSONObject a = new JSONObject(true);
            a.put("id", ageId);
            a.put("ageName", age.getString("ageName"));
            forAge.add(a);
        }
        out.put("ageList", ageList);
        out.put("forAge", forAge);
        out.put("isBuy", vip ? 1 : 0);
        out.put("currentAge", ageList.isEmpty() ? 0 : ageList.getJSONObject(0).getIntValue("id"));
        out.put("currentCategory", current.isEmpty() ? 0 : Integer.parseInt(current));
        out.put("unlockIngCategory", current);
        out.put("shareAfterCopy", seed.getJSONObject("shareAfterCopy"));
        out.put("shareCopy", seed.getJSONArray("shareCopy"));
        out.put("vipFooter", seed.getJSONObject("vipFooter"));
        out.put("vipStatus", vip ? 1 : 0);
        return out;
    }

    /** One series as the library lists it (PicBookListBean.ForAgeRelation). */
    private JSONObject relation(Accounts.User u, Progress p, JSONObject s) {
        String id = s.getString("id");
        JSONObject rel = new JSONObject(true);
        rel.put("id", id);
        rel.put("name", s.getString("name"));
        rel.put("ageId", s.getString("ageId"));
        rel.put("imageCover", b.fileUrl("book/cover/s" + id + ".png"));
        rel.put("shareUrl", shareUrl("category", id));
        rel.put("price", s.getString("price"));
        rel.put("isVip", s.getIntValue("vip"));
        rel.put("lockStatus", lockStatus(u, p, s));
        List<String> ids = bookIds(s);
        int recorded = 0;
        int unlocked = 0;
        for (String bookId : ids) {
            if (p.recorded.contains(bookId)) {
                recorded++;
            }
            if (unLock(u, p, bookId) == 1) {
                unlocked++;
            }
        }
        rel.put("recordNum", recorded);
        rel.put("picNum", ids.size());
        rel.put("isFinish", !ids.isEmpty() && recorded == ids.size() ? 1 : 0);
        rel.put("unlocking", rel.getIntValue("lockStatus") == 1 && unlocked < ids.size() ? 1 : 0);
        rel.put("jumpType", 1);
        return rel;
    }

    private JSONObject category(Accounts.User u, Progress p, String id) throws Backend.ApiError {
        JSONObject s = series.get(id);
        if (s == null || s.getIntValue("released") == 0 && s.containsKey("released")) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "该系列绘本暂未开放");
        }
        boolean vip = vipUsers.contains(u.id);
        LocalDate weekStart = weekStart(LocalDate.now(ZONE));
        JSONObject out = new JSONObject(true);
        out.put("id", Integer.parseInt(id));
        out.put("ageId", s.getString("ageId"));
        out.put("name", s.getString("name"));
        out.put("imageCover", b.fileUrl("book/cover/s" + id + ".png"));
        out.put("weekStart", weekStart.toString());
        out.put("shareUrl", shareUrl("category", id));
        out.put("price", s.getString("price"));
        out.put("isVip", s.getIntValue("vip"));
        out.put("isBuy", s.getIntValue("vip") == 1 && vip ? 1 : 0);
        out.put("lockStatus", lockStatus(u, p, s));
        JSONArray lists = new JSONArray();
        for (String bookId : bookIds(s)) {
            lists.add(bookInfo(u, p, books.get(bookId)));
        }
        out.put("lists", lists);
        out.put("shareCopy", seed.getJSONArray("shareCopy"));
        out.put("shareAfterCopy", seed.getJSONObject("shareAfterCopy"));
        out.put("taskList", tasks(p, weekStart));
        out.put("vipShareCopy", seed.getString("vipShareCopy"));
        out.put("shareButton", seed.getString("shareButton"));
        return out;
    }

    /** The week's three tasks: days with a published recording this week, and the prize box. */
    private JSONArray tasks(Progress p, LocalDate weekStart) {
        int days = 0;
        for (LocalDate d : p.recordDays) {
            if (!d.isBefore(weekStart)) {
                days++;
            }
        }
        JSONArray out = new JSONArray();
        JSONArray seeded = seed.getJSONArray("tasks");
        for (int i = 0; i < seeded.size(); i++) {
            JSONObject t = seeded.getJSONObject(i).clone();
            int status = days > i ? 1 : 0;
            if (status == 1 && t.getIntValue("type") == 2 && p.boxWeeks.contains(weekStart)) {
                status = 2;
            }
            t.put("status", status);
            out.add(t);
        }
        return out;
    }

    private Object collectBox(Progress p) throws Backend.ApiError {
        LocalDate weekStart = weekStart(LocalDate.now(ZONE));
        JSONArray tasks = tasks(p, weekStart);
        for (int i = 0; i < tasks.size(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            if (t.getIntValue("type") != 2) {
                continue;
            }
            if (t.getIntValue("status") == 0) {
                throw new Backend.ApiError(Backend.GENERAL_ERROR, "本周完成3天绘本录音才能开启大奖哦");
            }
            if (t.getIntValue("status") == 2) {
                throw new Backend.ApiError(Backend.GENERAL_ERROR, "本周的大奖已经领取过了");
            }
            p.boxWeeks.add(weekStart);
            addHistory(p, 0, "开启了本周的神秘大奖：" + t.getString("star"));
            JSONObject out = new JSONObject(true);
            out.put("star", t.getString("star"));
            out.put("giftType", t.getIntValue("giftType"));
            return out;
        }
        throw new Backend.ApiError(Backend.GENERAL_ERROR, "本周没有大奖");
    }

    /** Claims a series by sharing it: its first book opens, each shared recording opens the next. */
    private Object claim(Accounts.User u, Progress p, String id) throws Backend.ApiError {
        JSONObject s = series.get(id);
        if (s == null || lockStatus(u, p, s) == -100) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "该系列绘本暂未开放");
        }
        if (s.getIntValue("vip") == 1) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "该系列为VIP绘本，开通VIP后才能阅读");
        }
        p.claimed.add(id);
        addHistory(p, 2, "分享领取了绘本系列[" + s.getString("name") + "]");
        JSONObject out = new JSONObject(true);
        out.put("lockStatus", lockStatus(u, p, s));
        return out;
    }

    private Object unlockFree(Progress p, String bookId) throws Backend.ApiError {
        JSONObject book = book(bookId);
        if (book.getIntValue("free") != 1) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "该绘本不能分享解锁");
        }
        p.freeUnlocked.add(bookId);
        addHistory(p, 2, "分享解锁了限免绘本《" + book.getString("title") + "》");
        JSONObject out = new JSONObject(true);
        out.put("bookId", bookId);
        out.put("unLock", 1);
        return out;
    }

    /** -100 unreleased, 0 locked, 1 claimed (books open one by one), 2 every book open. */
    private int lockStatus(Accounts.User u, Progress p, JSONObject s) {
        if (s.containsKey("released") && s.getIntValue("released") == 0) {
            return -100;
        }
        if (vipUsers.contains(u.id)) {
            return 2;
        }
        if (s.getIntValue("vip") == 1 || !p.claimed.contains(s.getString("id"))) {
            return 0;
        }
        return opened(p, s) >= bookIds(s).size() ? 2 : 1;
    }

    /** How many books of a claimed series are open: the first, and one more per shared book. */
    private int opened(Progress p, JSONObject s) {
        int n = 1;
        for (String id : bookIds(s)) {
            if (p.shared.contains(id)) {
                n++;
            }
        }
        return n;
    }

    private int unLock(Accounts.User u, Progress p, String bookId) {
        JSONObject s = seriesOf(bookId);
        int lock = s == null ? 0 : lockStatus(u, p, s);
        if (lock == 2 || p.freeUnlocked.contains(bookId)) {
            return 1;
        }
        if (lock == 1) {
            return bookIds(s).indexOf(bookId) < opened(p, s) ? 1 : 0;
        }
        return 0;
    }

    // ---------------------------------------------------------------- books

    /** A book as PicBooksInfo / PictureBookBean, for this user. */
    private JSONObject bookInfo(Accounts.User u, Progress p, JSONObject book) {
        String id = book.getString("id");
        JSONObject s = seriesOf(id);
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("bookId", id);
        o.put("category", s == null ? 0 : s.getIntValue("id"));
        o.put("title", book.getString("title"));
        o.put("subTitle", book.getString("subTitle"));
        o.put("cover", cover(id));
        o.put("complexity", book.getString("complexity"));
        o.put("learnTime", book.getIntValue("learnTime"));
        int words = 0;
        for (Object page : book.getJSONArray("pages")) {
            words += ((JSONObject) page).getString("en").trim().split("\\s+").length;
        }
        o.put("wordNum", String.valueOf(words));
        o.put("wordVacabulary", book.getJSONArray("words"));
        o.put("shape", book.containsKey("shape") ? book.getIntValue("shape") : 4);
        o.put("showPdfNum", 1);
        o.put("pdfPage", book.getJSONArray("pages").size());
        o.put("packageTime", book.getString("packageTime"));
        o.put("packageUrl", b.fileUrl("book/pkg/" + id + "_" + book.getString("packageTime") + ".zip"));
        o.put("isListen", p.listened.contains(id) ? 1 : 0);
        o.put("isRecording", p.recorded.contains(id) ? 1 : 0);
        o.put("isRecord", p.recorded.contains(id) ? 1 : 0);
        o.put("isShare", p.shared.contains(id) || p.freeUnlocked.contains(id) ? 1 : 0);
        o.put("unLock", unLock(u, p, id));
        o.put("isCharge", book.getIntValue("free") == 1 ? 0 : 1);
        boolean vip = vipUsers.contains(u.id);
        o.put("isVip", s == null ? 0 : s.getIntValue("vip"));
        o.put("isBuy", vip ? 1 : 0);
        o.put("is148Buy", 0);
        o.put("saleUrl", seed.getJSONObject("vipFooter").getString("jumpUrl"));
        o.put("shareUrl", shareUrl("book", id));
        o.put("shareLink", shareLink("超爱！精彩绘本《" + book.getString("title") + "》，一起来读读看~",
                book.getString("subTitle"), shareUrl("book", id), cover(id)));
        o.put("readAfterShare", shareLink("我读完了绘本《" + book.getString("title") + "》",
                book.getString("subTitle"), shareUrl("book", id), cover(id)));
        int reviews = 0;
        for (Record rec : records) {
            if (rec.bookId.equals(id)) {
                reviews++;
            }
        }
        o.put("reviewNum", String.valueOf(reviews));
        o.put("userId", u.id);
        return o;
    }

    private JSONObject userRecords(Accounts.User u, Req r) throws Backend.ApiError {
        String bookId = book(r.str("bookId")).getString("id");
        List<Record> list = new ArrayList<>();
        for (Record rec : records) {
            if (rec.bookId.equals(bookId)) {
                list.add(rec);
            }
        }
        final boolean hot = !"new".equals(r.str("category"));
        Collections.sort(list, new Comparator<Record>() {
            @Override
            public int compare(Record x, Record y) {
                if (hot && x.likes() != y.likes()) {
                    return y.likes() - x.likes();
                }
                return Long.compare(y.addTime, x.addTime);
            }
        });
        int page = r.page();
        JSONArray rows = new JSONArray();
        List<Record> slice = Backend.page(list, page, PAGE_SIZE);
        for (int i = 0; i < slice.size(); i++) {
            Record rec = slice.get(i);
            JSONObject o = new JSONObject(true);
            o.put("recordId", String.valueOf(rec.id));
            o.put("bookId", rec.bookId);
            o.put("userId", rec.userId);
            o.put("realName", rec.name);
            o.put("avatar", rec.avatar);
            o.put("addTime", rec.addTime);
            o.put("reviewNum", rec.plays);
            o.put("upvoteNum", rec.likes());
            o.put("isUpvote", rec.likedBy.contains(u.id) ? 1 : 0);
            o.put("rank", (page - 1) * PAGE_SIZE + i + 1);
            rows.add(o);
        }
        JSONObject out = new JSONObject(true);
        out.put("page", page);
        out.put("totalPage", Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        out.put("userRecords", rows);
        return out;
    }

    private JSONObject like(Accounts.User u, Req r) throws Backend.ApiError {
        Record rec = record(r.str("recordId"));
        if (r.num("likeStatus", 1) == 1) {
            rec.likedBy.add(u.id);
        } else {
            rec.likedBy.remove(u.id);
        }
        JSONObject out = new JSONObject(true);
        out.put("likeNumber", rec.likes());
        out.put("likeStatus", rec.likedBy.contains(u.id) ? 1 : 0);
        return out;
    }

    private JSONObject recordDetail(Accounts.User u, Progress p, String recordId) throws Backend.ApiError {
        Record rec = record(recordId);
        if (!rec.userId.equals(u.id)) {
            rec.plays++;
        }
        JSONObject o = bookInfo(u, p, books.get(rec.bookId));
        o.put("recordId", String.valueOf(rec.id));
        o.put("userId", rec.userId);
        o.put("realName", rec.name);
        o.put("avatar", rec.avatar);
        o.put("recAudio", rec.audioUrl);
        o.put("lrcContent", rec.lrcContent);
        o.put("recordTime", rec.addTime);
        o.put("upVoteNum", rec.likes());
        o.put("isUpvote", rec.likedBy.contains(u.id) ? 1 : 0);
        o.put("reviewNum", String.valueOf(rec.plays));
        String url = shareUrl("record", String.valueOf(rec.id));
        o.put("shareUrl", url);
        o.put("shareLink", shareLink(rec.name + "录了绘本《" + books.get(rec.bookId).getString("title") + "》",
                "进来送朵小花鼓励一下吧~", url, cover(rec.bookId)));
        return o;
    }

    private JSONObject upload(Accounts.User u, Progress p, Req r) throws Backend.ApiError {
        JSONObject book = book(r.str("bookId"));
        Req.Part audio = r.files.get("audio");
        if (audio == null || audio.data.length == 0) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "没有收到录音，请重新上传");
        }
        String lrc = r.str("lrcContent");
        Record rec = new Record();
        rec.id = nextRecordId++;
        rec.bookId = book.getString("id");
        rec.userId = u.id;
        rec.name = name(u);
        rec.avatar = avatar(b, u.id, u);
        rec.audioUrl = b.fileUrl("book/rec/" + rec.id + ".aac");
        rec.lrcContent = lrc;
        rec.addTime = System.currentTimeMillis() / 1000;
        uploads.put("book/rec/" + rec.id + ".aac", audio.data);
        records.add(rec);
        p.recorded.add(rec.bookId);
        p.recordDays.add(LocalDate.now(ZONE));
        addHistory(p, 3, "录制了绘本《" + book.getString("title") + "》");
        String url = shareUrl("record", String.valueOf(rec.id));
        JSONObject out = new JSONObject(true);
        out.put("recordId", String.valueOf(rec.id));
        out.put("shareUrl", url);
        out.put("shareLink", shareLink("我刚刚录了一个绘本作品，进来送朵小花鼓励一下吧~",
                "绘本《" + book.getString("title") + "》", url, cover(rec.bookId)));
        return out;
    }

    /** Sign-in of a learning day (PicBookSignBean); SyncManager sends it without a book. */
    private JSONObject sign(Accounts.User u, Progress p, String bookId) {
        p.signDays.add(LocalDate.now(ZONE));
        addHistory(p, 1, "完成了今天的绘本打卡");
        Set<String> learned = new HashSet<>(p.listened);
        learned.addAll(p.recorded);
        JSONObject out = new JSONObject(true);
        out.put("code", b.fileUrl("book/qr/" + u.id + ".png"));
        out.put("userId", u.id);
        out.put("openNum", String.valueOf(learned.size()));
        out.put("learnDays", String.valueOf(p.signDays.size()));
        out.put("bookId", bookId);
        out.put("cover", books.containsKey(bookId) ? cover(bookId) : "");
        return out;
    }

    /**
     * A learning event: 1 listened, 2 listened again, 3 shared, 4 shared a level-up, 5 shared a
     * sign-in. SyncManager queues these and sends them later; one naming no known book or type is
     * taken and dropped, as there is nothing to record.
     */
    private Object learnRecord(Progress p, String bookId, int type) {
        JSONObject book = books.get(bookId);
        String title = book == null ? "" : "《" + book.getString("title") + "》";
        if (book == null && type >= 1 && type <= 3) {
            return null;
        }
        switch (type) {
            case 1:
                p.listened.add(bookId);
                addHistory(p, 1, "听完了绘本" + title);
                break;
            case 2:
                addHistory(p, 0, "又听了一遍绘本" + title);
                break;
            case 3:
                p.shared.add(bookId);
                addHistory(p, 2, "分享了绘本" + title);
                break;
            case 4:
                addHistory(p, 0, "分享了成长树升级");
                break;
            case 5:
                addHistory(p, 1, "分享了绘本打卡" + title);
                break;
            default:
                break;
        }
        return null;
    }

    private JSONObject myRecords(Accounts.User u, int page) {
        List<Record> mine = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).userId.equals(u.id)) {
                mine.add(records.get(i));
            }
        }
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm");
        JSONArray rows = new JSONArray();
        for (Record rec : Backend.page(mine, page, PAGE_SIZE)) {
            LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochSecond(rec.addTime), ZONE);
            JSONObject o = new JSONObject(true);
            o.put("recordId", String.valueOf(rec.id));
            o.put("bookId", rec.bookId);
            o.put("title", books.get(rec.bookId).getString("title"));
            o.put("cover", cover(rec.bookId));
            o.put("userId", rec.userId);
            o.put("addDate", at.format(day));
            o.put("addTime", at.format(time));
            o.put("reviewNum", String.valueOf(rec.plays));
            o.put("upvoteNum", String.valueOf(rec.likes()));
            rows.add(o);
        }
        JSONObject out = new JSONObject(true);
        out.put("page", page);
        out.put("totalPage", Math.max(1, (mine.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        out.put("userRecords", rows);
        return out;
    }

    // ---------------------------------------------------------------- history, reading system, free books

    private void addHistory(Progress p, int star, String content) {
        JSONObject item = new JSONObject(true);
        item.put("id", String.valueOf(nextHistoryId++));
        item.put("star", star);
        item.put("content", content);
        item.put("time", System.currentTimeMillis() / 1000);
        p.history.add(item);
    }

    /** The learning history, newest first, by week; paged by the id of the last item sent. */
    private JSONObject history(Progress p, String lastId) {
        int before = Integer.MAX_VALUE;
        try {
            before = Integer.parseInt(lastId.trim());
        } catch (NumberFormatException e) {
            // first page
        }
        List<JSONObject> page = new ArrayList<>();
        for (int i = p.history.size() - 1; i >= 0 && page.size() < PAGE_SIZE; i--) {
            JSONObject item = p.history.get(i);
            if (item.getIntValue("id") < before) {
                page.add(item);
            }
        }
        LocalDate thisWeek = weekStart(LocalDate.now(ZONE));
        DateTimeFormatter md = DateTimeFormatter.ofPattern("M月d日");
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("MM-dd HH:mm");
        JSONArray weeks = new JSONArray();
        JSONObject week = null;
        for (JSONObject item : page) {
            LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochSecond(item.getLongValue("time")), ZONE);
            LocalDate start = weekStart(at.toLocalDate());
            if (week == null || !week.getString("key").equals(start.toString())) {
                week = new JSONObject(true);
                week.put("key", start.toString());
                String title = start.equals(thisWeek) ? "本周"
                        : start.equals(thisWeek.minusWeeks(1)) ? "上周"
                        : start.format(md) + "-" + start.plusDays(6).format(md);
                week.put("title", title);
                week.put("list", new JSONArray());
                weeks.add(week);
            }
            JSONObject o = new JSONObject(true);
            o.put("id", item.getString("id"));
            o.put("star", item.getIntValue("star"));
            o.put("content", item.getString("content"));
            o.put("date", at.format(stamp));
            week.getJSONArray("list").add(o);
        }
        JSONObject out = new JSONObject(true);
        out.put("list", weeks);
        out.put("dataNum", page.size());
        out.put("lastId", page.isEmpty() ? lastId : page.get(page.size() - 1).getString("id"));
        out.put("pageSize", PAGE_SIZE);
        return out;
    }

    /** Each reading level with the share of its released books this user has read (listened or recorded). */
    private JSONObject readSystem(Progress p) {
        JSONObject rs = seed.getJSONObject("readSystem");
        JSONArray levels = new JSONArray();
        int read = 0;
        for (Object o : rs.getJSONArray("levels")) {
            JSONObject level = (JSONObject) o;
            int total = 0;
            int done = 0;
            for (JSONObject s : series.values()) {
                if (!level.getString("ageId").equals(s.getString("ageId"))) {
                    continue;
                }
                for (String id : bookIds(s)) {
                    total++;
                    if (p.listened.contains(id) || p.recorded.contains(id)) {
                        done++;
                    }
                }
            }
            read += done;
            JSONObject item = new JSONObject(true);
            item.put("age", level.getString("age"));
            item.put("degree", level.getString("degree"));
            item.put("percent", total == 0 ? 0 : done * 100 / total);
            levels.add(item);
        }
        JSONObject out = new JSONObject(true);
        out.put("title", rs.getString("title"));
        out.put("subTitle", rs.getString("subTitle") + "，已读" + read + "本");
        out.put("lsList", levels);
        return out;
    }

    private JSONArray freeList(Progress p) {
        JSONArray out = new JSONArray();
        LocalDate today = LocalDate.now(ZONE);
        for (JSONObject book : books.values()) {
            if (book.getIntValue("free") != 1) {
                continue;
            }
            LocalDate published = LocalDate.parse(book.getString("publishDay"));
            JSONObject o = new JSONObject(true);
            o.put("id", book.getString("id"));
            o.put("title", book.getString("title"));
            o.put("cover", cover(book.getString("id")));
            o.put("isDone", p.recorded.contains(book.getString("id")) ? 1 : 0);
            o.put("isNew", published.isAfter(today.minusDays(7)) ? 1 : 0);
            o.put("publishDay", published.atStartOfDay(ZONE).toEpochSecond());
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- files

    /** The files under /files/book/: covers, avatars, codes, recordings and book packages. */
    synchronized byte[] file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (path.startsWith("book/cover/") || path.startsWith("book/avatar/") || path.startsWith("book/qr/")) {
            return Media.png(Media.colour(path), 60, 80);
        }
        if (path.startsWith("book/rec/")) {
            byte[] up = uploads.get(path);
            if (up != null) {
                return up;
            }
            for (Record rec : records) {
                if (path.equals("book/rec/" + rec.id + ".mp3")) {
                    return Media.mp3(books.get(rec.bookId).getJSONArray("pages").size() * PAGE_SECONDS);
                }
            }
            return null;
        }
        if (path.startsWith("book/pkg/") && stem.contains("_")) {
            JSONObject book = books.get(stem.substring(0, stem.indexOf('_')));
            if (book == null || !stem.endsWith("_" + book.getString("packageTime"))) {
                return null;
            }
            return bookPackage(book);
        }
        return null;
    }

    /** sentence.json (one sentence per page), the book's audio and background track, and the page images. */
    private byte[] bookPackage(JSONObject book) throws IOException {
        JSONArray pages = book.getJSONArray("pages");
        JSONArray sentences = new JSONArray();
        for (int i = 0; i < pages.size(); i++) {
            JSONObject page = pages.getJSONObject(i);
            JSONObject s = new JSONObject(true);
            s.put("from", i * PAGE_SECONDS);
            s.put("end", i * PAGE_SECONDS + PAGE_SECONDS - 0.2);
            s.put("ms", 0);
            s.put("en", page.getString("en"));
            s.put("cn", page.getString("cn"));
            sentences.add(s);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("sentence.json", sentences.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        entries.put("audio.mp3", Media.mp3(pages.size() * PAGE_SECONDS));
        entries.put("backgroundVideo.mp3", Media.mp3(pages.size() * PAGE_SECONDS));
        for (int i = 1; i <= pages.size(); i++) {
            entries.put("images/" + i + ".jpg", Media.png(Media.colour(book.getString("id") + "/" + i), 96, 64));
        }
        return Media.zip(entries);
    }

    /** A recording's marks (UserPicBookRecBean) when every page was read in its own time. */
    private static String lrc(JSONObject book) {
        JSONArray list = new JSONArray();
        int pages = book.getJSONArray("pages").size();
        for (int i = 0; i < pages; i++) {
            JSONObject mark = new JSONObject(true);
            mark.put("ms", (int) (PAGE_SECONDS * 1000) - 200);
            mark.put("from", i * PAGE_SECONDS);
            mark.put("end", i * PAGE_SECONDS + PAGE_SECONDS - 0.2);
            list.add(mark);
        }
        JSONObject o = new JSONObject(true);
        o.put("list", list);
        o.put("totalTime", pages * PAGE_SECONDS - 0.2);
        return o.toJSONString();
    }

    // ---------------------------------------------------------------- lookups and shared helpers

    private Progress progress(String userId) {
        Progress p = progress.get(userId);
        if (p == null) {
            p = new Progress();
            progress.put(userId, p);
        }
        return p;
    }

    private JSONObject book(String id) throws Backend.ApiError {
        JSONObject book = books.get(id);
        if (book == null) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "绘本不存在");
        }
        return book;
    }

    private Record record(String id) throws Backend.ApiError {
        for (Record rec : records) {
            if (String.valueOf(rec.id).equals(id)) {
                return rec;
            }
        }
        throw new Backend.ApiError(Backend.GENERAL_ERROR, "作品不存在");
    }

    private JSONObject seriesOf(String bookId) {
        for (JSONObject s : series.values()) {
            if (bookIds(s).contains(bookId)) {
                return s;
            }
        }
        return null;
    }

    private static List<String> bookIds(JSONObject s) {
        return s.getJSONArray("books").toJavaList(String.class);
    }

    private String cover(String bookId) {
        return b.fileUrl("book/cover/" + bookId + ".png");
    }

    private String shareUrl(String kind, String id) {
        return seed.getString("shareUrl") + "?" + kind + "=" + id;
    }

    static LocalDate weekStart(LocalDate day) {
        return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    /** "yyyy-MM-dd HH:mm" in the server's zone, as epoch seconds. */
    static long seconds(String time) {
        return LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZONE).toEpochSecond();
    }

    /** A ShareLink of the app. */
    static JSONObject shareLink(String title, String content, String url, String icon) {
        JSONObject o = new JSONObject(true);
        o.put("title", title);
        o.put("subTitle", content);
        o.put("content", content);
        o.put("url", url);
        o.put("icon", icon);
        o.put("channel", "1,2,3");
        o.put("type", 1);
        return o;
    }

    /** The name the app shows for a user: real name, else nick name. */
    static String name(Accounts.User u) {
        String n = u.info.getString("realName");
        return n == null || n.isEmpty() ? u.info.getString("nickName") : n;
    }

    /** A UserBean.AvatarBean: the user's own when the account has one, else a placeholder image. */
    static JSONObject avatar(Backend b, String userId, Accounts.User u) {
        Object own = u == null ? null : u.info.get("avatar");
        if (own instanceof JSONObject) {
            return (JSONObject) own;
        }
        JSONObject o = new JSONObject(true);
        o.put("path", own instanceof String ? own : b.fileUrl("book/avatar/" + userId + ".png"));
        o.put("withFrame", 0);
        return o;
    }
}
