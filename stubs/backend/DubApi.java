/*
 * Part of the backend stand-in (see Backend): the endpoints of dubbing, from the seed data
 * data/dub.json (videos with their lines, listed by week; other children's dubs and comments; a
 * video no week lists, d301, is the dubbing homework of data/task.json, done once published).
 * Every video plays the short clip stubs/backend/files/dub/clip.mp4; the practice package a video
 * downloads is built on request: sentence.json (one line per two seconds), dict.dic (the words of
 * the lines) and audio.aac at the zip's root. A practice upload (merge.aac) publishes the user's
 * dub; likes, comments, deletions, plays and shares change what later calls answer. Scores are
 * shown as paid only for users in paidUsers, empty unless a test adds to it; a teacher sees a
 * student's dub with the red flag awarded when redFlags holds "taskId:studentId".
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import java.util.WeakHashMap;

public class DubApi implements Backend.Api {

    /** Ids of the users who have paid for dubbing scores; empty unless a test adds to it. */
    public static final Set<String> paidUsers = Collections.synchronizedSet(new HashSet<String>());
    /** Red flags teachers have awarded, as "taskId:studentId"; the homework stand-in may add to it. */
    public static final Set<String> redFlags = Collections.synchronizedSet(new HashSet<String>());

    static final String[] PATHS = {
            "/client/Dub/getDubList",
            "/client/Dub/getDubHomepage",
            "/client/Dub/getDubDetail",
            "/client/Dub/upload",
            "/client/Dub/share",
            "/client/Dub/getUserDubInfo",
            "/client/Dub/setDubLike",
            "/client/Dub/postComment",
            "/client/Dub/deleteComment",
            "/client/Dub/reportComment",
    };

    static final double LINE_SECONDS = 2.0;
    static final int WEEKS_PER_PAGE = 2;
    static final int COMMENTS_PER_PAGE = 10;
    static final int VIDEO_WIDTH = 64;
    static final int VIDEO_HEIGHT = 36;

    /** A published dub: one user's voice over one video. Its id is the app's commentId. */
    static class UserDub {
        int id;
        String videoId;
        String userId;
        String name;
        JSONObject avatar;
        int score;
        String sentenceScore;
        String audioUrl;
        long time;
        int plays;
        int seededLikes;
        final Set<String> likedBy = new HashSet<>();

        int likes() {
            return seededLikes + likedBy.size();
        }
    }

    static class Comment {
        int id;
        UserDub dub;
        String userId;
        String name;
        JSONObject avatar;
        String text;
        long time;
    }

    private final Backend b;
    private final JSONObject seed;
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> kids = new HashMap<>();
    private final List<UserDub> dubs = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, Integer> shares = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextDubId = 1;
    private int nextCommentId = 1;

    private static final Map<Backend, DubApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<Backend, DubApi>());

    /** The dubbing area of a running server. */
    static DubApi of(Backend b) {
        return INSTANCES.get(b);
    }

    /** The score of a user's latest published dub of a video (a homework dub too), or -1. */
    synchronized int published(String userId, String videoId) {
        UserDub d = latest(videoId, userId);
        return d == null ? -1 : d.score;
    }

    static void register(final Backend b) {
        final DubApi api = new DubApi(b);
        INSTANCES.put(b, api);
        for (String p : PATHS) {
            b.route(p, api);
        }
        b.makeFiles("dub/", new Backend.FileMaker() {
            @Override
            public byte[] make(String path) throws IOException {
                return api.file(path);
            }
        });
    }

    DubApi(Backend b) {
        this.b = b;
        seed = b.seed("dub");
        for (Object o : seed.getJSONArray("videos")) {
            JSONObject v = (JSONObject) o;
            videos.put(v.getString("id"), v);
        }
        for (Object o : seed.getJSONArray("kids")) {
            JSONObject k = (JSONObject) o;
            kids.put(k.getString("id"), k);
        }
        for (Object o : seed.getJSONArray("dubs")) {
            JSONObject s = (JSONObject) o;
            UserDub d = new UserDub();
            d.id = nextDubId++;
            d.videoId = s.getString("videoId");
            d.userId = s.getString("userId");
            d.name = kids.get(d.userId).getString("name");
            d.avatar = BookApi.avatar(b, d.userId, null);
            d.score = s.getIntValue("score");
            d.audioUrl = b.fileUrl("dub/rec/" + d.id + ".aac");
            d.time = BookApi.seconds(s.getString("time"));
            d.plays = s.getIntValue("plays");
            d.seededLikes = s.getIntValue("likes");
            dubs.add(d);
        }
        for (Object o : seed.getJSONArray("comments")) {
            JSONObject s = (JSONObject) o;
            Comment c = new Comment();
            c.id = nextCommentId++;
            c.dub = dubs.get(s.getIntValue("dub"));
            c.userId = s.getString("userId");
            c.name = kids.get(c.userId).getString("name");
            c.avatar = BookApi.avatar(b, c.userId, null);
            c.text = s.getString("text");
            c.time = BookApi.seconds(s.getString("time"));
            comments.add(c);
        }
    }

    @Override
    public synchronized Object call(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String op = r.path.substring(r.path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        switch (op) {
            case "getdublist":
                return list(u, r.page());
            case "getdubhomepage":
                return homepage(u, video(r.str("dubId")));
            case "getdubdetail":
                return practiceDetail(u, video(r.str("dubId")));
            case "upload":
                return upload(u, r);
            case "share":
                return share(u, r.str("dubId"));
            case "getuserdubinfo":
                return userDubInfo(u, r);
            case "setdublike":
                return like(u, dub(r.str("dubId")), r.num("like", 1));
            case "postcomment":
                return comment(u, r);
            case "deletecomment":
                return deleteComment(u, r.str("commentId"));
            case "reportcomment":
                return report(u, r);
            default:
                throw new Backend.ApiError(404, "no such endpoint");
        }
    }

    // ---------------------------------------------------------------- videos

    /** The videos by week, newest week first, two weeks a page. */
    private JSONObject list(Accounts.User u, int page) {
        JSONArray weeks = seed.getJSONArray("weeks");
        List<Object> all = new ArrayList<>(weeks);
        JSONArray out = new JSONArray();
        for (Object o : Backend.page(all, page, WEEKS_PER_PAGE)) {
            JSONObject week = (JSONObject) o;
            JSONArray items = new JSONArray();
            for (Object id : week.getJSONArray("videos")) {
                items.add(listItem(u, videos.get((String) id)));
            }
            JSONObject w = new JSONObject(true);
            w.put("weekInfo", week.getString("weekInfo"));
            w.put("items", items);
            out.add(w);
        }
        JSONObject data = new JSONObject(true);
        data.put("currentPageNum", page);
        data.put("totalPageNum", Math.max(1, (all.size() + WEEKS_PER_PAGE - 1) / WEEKS_PER_PAGE));
        data.put("list", out);
        return data;
    }

    private JSONObject listItem(Accounts.User u, JSONObject v) {
        String id = v.getString("id");
        UserDub mine = latest(id, u.id);
        Set<String> dubbers = new HashSet<>();
        int lower = 0;
        int others = 0;
        for (UserDub d : dubs) {
            if (!d.videoId.equals(id)) {
                continue;
            }
            dubbers.add(d.userId);
            if (mine != null && !d.userId.equals(u.id)) {
                others++;
                if (d.score < mine.score) {
                    lower++;
                }
            }
        }
        int children = kids.size() + b.accounts.all().size();
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("cnName", v.getString("cnName"));
        o.put("cover", cover(id));
        o.put("myScore", mine == null ? "" : String.valueOf(mine.score));
        o.put("doneStatus", mine == null ? 0 : 1);
        o.put("completeRate", Math.min(100, dubbers.size() * 100 / Math.max(1, children)));
        o.put("beatRate", others == 0 ? (mine == null ? 0 : 100) : lower * 100 / others);
        return o;
    }

    /** A video's page: its detail and the best dubs of it. */
    private JSONObject homepage(Accounts.User u, JSONObject v) {
        String id = v.getString("id");
        JSONObject detail = videoFields(v);
        detail.put("hasUserDub", latest(id, u.id) == null ? 0 : 1);
        detail.put("lastUpdateTime", v.getString("lastUpdateTime"));
        List<UserDub> ranked = new ArrayList<>();
        for (UserDub d : dubs) {
            if (d.videoId.equals(id) && latest(id, d.userId) == d) {
                ranked.add(d);
            }
        }
        Collections.sort(ranked, new Comparator<UserDub>() {
            @Override
            public int compare(UserDub x, UserDub y) {
                if (x.score != y.score) {
                    return y.score - x.score;
                }
                return y.likes() - x.likes();
            }
        });
        JSONArray rank = new JSONArray();
        for (UserDub d : ranked) {
            JSONObject o = new JSONObject(true);
            o.put("userId", d.userId);
            o.put("commentId", String.valueOf(d.id));
            o.put("dubId", d.videoId);
            o.put("nickname", d.name);
            o.put("avatar", d.avatar);
            o.put("likeStatus", d.likedBy.contains(u.id) ? 1 : 0);
            o.put("likeNumber", d.likes());
            o.put("publishTime", d.time);
            o.put("score", d.score);
            rank.add(o);
        }
        JSONObject out = new JSONObject(true);
        out.put("detail", detail);
        out.put("rank", rank);
        return out;
    }

    /** What the practice page needs (DubDetailBean): the clip, the package and the pay state. */
    private JSONObject practiceDetail(Accounts.User u, JSONObject v) {
        String id = v.getString("id");
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("videoUrl", b.fileUrl("dub/clip.mp4"));
        o.put("audioUrl", b.fileUrl("dub/audio/" + id + ".aac"));
        o.put("videoCover", cover(id));
        o.put("videoWidth", VIDEO_WIDTH);
        o.put("videoHeight", VIDEO_HEIGHT);
        o.put("payStatus", paidUsers.contains(u.id) ? 1 : 0);
        o.put("paySwitch", v.getIntValue("paySwitch"));
        o.put("packageUrl", b.fileUrl("dub/pkg/" + id + "_" + v.getString("lastUpdateTime") + ".zip"));
        o.put("packageTime", v.getString("lastUpdateTime"));
        o.put("lastUpdateTime", v.getString("lastUpdateTime"));
        return o;
    }

    private JSONObject videoFields(JSONObject v) {
        String id = v.getString("id");
        JSONObject o = new JSONObject(true);
        o.put("title", v.getString("title"));
        o.put("content", v.getString("content"));
        o.put("videoUrl", b.fileUrl("dub/clip.mp4"));
        o.put("audioUrl", b.fileUrl("dub/audio/" + id + ".aac"));
        o.put("videoCover", cover(id));
        o.put("videoWidth", VIDEO_WIDTH);
        o.put("videoHeight", VIDEO_HEIGHT);
        o.put("playSeconds", (int) Math.round(v.getJSONArray("lines").size() * LINE_SECONDS));
        o.put("shareUrl", seed.getString("shareUrl") + "?video=" + id);
        return o;
    }

    // ---------------------------------------------------------------- publishing

    private JSONObject upload(Accounts.User u, Req r) throws Backend.ApiError {
        JSONObject v = video(r.str("dubId"));
        Req.Part audio = r.files.get("audio");
        if (audio == null || audio.data.length == 0) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "没有收到配音，请重新上传");
        }
        UserDub d = new UserDub();
        d.id = nextDubId++;
        d.videoId = v.getString("id");
        d.userId = u.id;
        d.name = name(u);
        d.avatar = BookApi.avatar(b, u.id, u);
        d.score = Math.max(0, Math.min(100, r.num("score", 0)));
        d.sentenceScore = r.str("sentenceScore");
        d.audioUrl = b.fileUrl("dub/rec/" + d.id + ".aac");
        d.time = System.currentTimeMillis() / 1000;
        uploads.put("dub/rec/" + d.id + ".aac", audio.data);
        dubs.add(d);
        String url = shareUrl(d);
        JSONObject out = new JSONObject(true);
        out.put("dubId", d.videoId);
        out.put("paymentId", String.valueOf(d.id));
        out.put("shareUrl", url);
        out.put("shareLink", BookApi.shareLink("我当了一次小小配音演员，进来送朵小花鼓励一下吧！",
                "配音作品《" + v.getString("title") + "》", url, cover(d.videoId)));
        return out;
    }

    private JSONObject share(Accounts.User u, String videoId) throws Backend.ApiError {
        video(videoId);
        String key = videoId + ":" + u.id;
        Integer n = shares.get(key);
        shares.put(key, n == null ? 1 : n + 1);
        JSONObject out = new JSONObject(true);
        out.put("shareNum", shares.get(key));
        return out;
    }

    // ---------------------------------------------------------------- one user's dub, likes, comments

    /**
     * A user's dub of a video (the viewed user's, else the caller's own) with its comments, newest
     * first, ten a page after the lastData cursor (the id of the last comment sent).
     */
    private JSONObject userDubInfo(Accounts.User u, Req r) throws Backend.ApiError {
        JSONObject v = video(r.str("dubId"));
        String videoId = v.getString("id");
        String viewUserId = r.str("viewUserId").isEmpty() ? u.id : r.str("viewUserId");
        int lastData = r.num("lastData", 0);
        UserDub d = latest(videoId, viewUserId);
        JSONObject detail = videoFields(v);
        detail.put("hasUserDub", latest(videoId, u.id) == null ? 0 : 1);
        JSONObject commentList = new JSONObject(true);
        JSONArray list = new JSONArray();
        if (d != null) {
            if (lastData == 0 && !d.userId.equals(u.id)) {
                d.plays++;
            }
            detail.put("dubId", videoId);
            detail.put("commentId", String.valueOf(d.id));
            detail.put("userId", d.userId);
            detail.put("nickname", d.name);
            detail.put("avatar", d.avatar);
            detail.put("audioUrl", d.audioUrl);
            detail.put("shareUrl", shareUrl(d));
            detail.put("likeStatus", d.likedBy.contains(u.id) ? 1 : 0);
            detail.put("likeNumber", d.likes());
            detail.put("playTimes", d.plays);
            detail.put("publishTime", d.time);
            String filter = r.str("filterUserId");
            List<Comment> all = new ArrayList<>();
            for (int i = comments.size() - 1; i >= 0; i--) {
                Comment c = comments.get(i);
                if (c.dub == d && (filter.isEmpty() || filter.equals(c.userId))) {
                    all.add(c);
                }
            }
            detail.put("commentsNum", all.size());
            int more = 0;
            for (Comment c : all) {
                if (lastData != 0 && c.id >= lastData) {
                    continue;
                }
                if (list.size() == COMMENTS_PER_PAGE) {
                    more++;
                    break;
                }
                JSONObject o = new JSONObject(true);
                o.put("commentId", String.valueOf(c.id));
                o.put("reviewUid", c.userId);
                o.put("reviewNick", c.name);
                o.put("reviewAvatar", c.avatar);
                o.put("revContent", c.text);
                o.put("revTime", c.time);
                list.add(o);
            }
            commentList.put("isLast", more == 0 ? 1 : 0);
            commentList.put("lastData", list.isEmpty() ? lastData
                    : Integer.parseInt(list.getJSONObject(list.size() - 1).getString("commentId")));
        } else {
            detail.put("dubId", "");
            commentList.put("isLast", 1);
            commentList.put("lastData", 0);
        }
        commentList.put("list", list);
        JSONObject teacher = new JSONObject(true);
        teacher.put("isTeacher", "teacher".equals(u.info.getString("role")) ? 1 : 0);
        teacher.put("isAwardFlag", redFlags.contains(r.str("taskId") + ":" + viewUserId) ? 1 : 0);
        JSONObject out = new JSONObject(true);
        out.put("detail", detail);
        out.put("teacher", teacher);
        out.put("commentList", commentList);
        out.put("shareLink", d == null ? null : BookApi.shareLink(d.name + "的配音作品《" + v.getString("title") + "》",
                "进来送朵小花鼓励一下吧！", shareUrl(d), cover(videoId)));
        return out;
    }

    /** like 1 adds the caller's like, -1 takes it back. */
    private JSONObject like(Accounts.User u, UserDub d, int like) {
        if (like == 1) {
            d.likedBy.add(u.id);
        } else {
            d.likedBy.remove(u.id);
        }
        JSONObject out = new JSONObject(true);
        out.put("likeNumber", d.likes());
        out.put("likeStatus", d.likedBy.contains(u.id) ? 1 : 0);
        return out;
    }

    private JSONObject comment(Accounts.User u, Req r) throws Backend.ApiError {
        UserDub d = dub(r.str("dubId"));
        String text = r.str("revDetail").trim();
        if (text.isEmpty()) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "请输入评论内容");
        }
        if (text.length() > 150) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "评论最多150个字");
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.dub = d;
        c.userId = u.id;
        c.name = name(u);
        c.avatar = BookApi.avatar(b, u.id, u);
        String reviewed = r.str("reviewedUid");
        String reviewedName = reviewed.isEmpty() ? null : nameOf(reviewed);
        c.text = reviewedName == null ? text : "@" + reviewedName + " " + text;
        c.time = System.currentTimeMillis() / 1000;
        comments.add(c);
        JSONObject out = new JSONObject(true);
        out.put("commentId", String.valueOf(c.id));
        return out;
    }

    /** The writer of a comment or the owner of the dub may delete it. */
    private Object deleteComment(Accounts.User u, String id) throws Backend.ApiError {
        Comment c = commentById(id);
        if (!c.userId.equals(u.id) && !c.dub.userId.equals(u.id)) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "只能删除自己的评论或自己作品下的评论");
        }
        comments.remove(c);
        return null;
    }

    private Object report(Accounts.User u, Req r) throws Backend.ApiError {
        Comment c = commentById(r.str("commentId"));
        JSONObject o = new JSONObject(true);
        o.put("commentId", String.valueOf(c.id));
        o.put("userId", u.id);
        o.put("reason", r.str("reason"));
        reports.add(o);
        return null;
    }

    // ---------------------------------------------------------------- files

    /** The files under /files/dub/: covers, original audio, dubs and practice packages. */
    synchronized byte[] file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (path.startsWith("dub/cover/")) {
            return Media.png(Media.colour(path), 64, 36);
        }
        if (path.startsWith("dub/audio/")) {
            JSONObject v = videos.get(stem);
            return v == null ? null : Media.aac(v.getJSONArray("lines").size() * LINE_SECONDS);
        }
        if (path.startsWith("dub/rec/")) {
            byte[] up = uploads.get(path);
            if (up != null) {
                return up;
            }
            for (UserDub d : dubs) {
                if (path.equals("dub/rec/" + d.id + ".aac")) {
                    return Media.aac(videos.get(d.videoId).getJSONArray("lines").size() * LINE_SECONDS);
                }
            }
            return null;
        }
        if (path.startsWith("dub/pkg/") && stem.contains("_")) {
            JSONObject v = videos.get(stem.substring(0, stem.indexOf('_')));
            if (v == null || !stem.endsWith("_" + v.getString("lastUpdateTime"))) {
                return null;
            }
            return practicePackage(v);
        }
        return null;
    }

    private static byte[] practicePackage(JSONObject v) throws IOException {
        JSONArray lines = v.getJSONArray("lines");
        JSONArray sentences = new JSONArray();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject s = new JSONObject(true);
            s.put("from", i * LINE_SECONDS);
            s.put("end", i * LINE_SECONDS + LINE_SECONDS - 0.2);
            s.put("ms", 0);
            s.put("en", line.getString("en"));
            s.put("cn", line.getString("cn"));
            sentences.add(s);
            texts.add(line.getString("en"));
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("sentence.json", sentences.toJSONString().getBytes(StandardCharsets.UTF_8));
        entries.put("dict.dic", Media.dictionary(texts).getBytes(StandardCharsets.UTF_8));
        entries.put("audio.aac", Media.aac(lines.size() * LINE_SECONDS));
        return Media.zip(entries);
    }

    // ---------------------------------------------------------------- lookups

    private JSONObject video(String id) throws Backend.ApiError {
        JSONObject v = videos.get(id);
        if (v == null) {
            throw new Backend.ApiError(Backend.GENERAL_ERROR, "配音视频不存在");
        }
        return v;
    }

    private UserDub dub(String commentId) throws Backend.ApiError {
        for (UserDub d : dubs) {
            if (String.valueOf(d.id).equals(commentId)) {
                return d;
            }
        }
        throw new Backend.ApiError(Backend.GENERAL_ERROR, "配音作品不存在");
    }

    private Comment commentById(String id) throws Backend.ApiError {
        for (Comment c : comments) {
            if (String.valueOf(c.id).equals(id)) {
                return c;
            }
        }
        throw new Backend.ApiError(Backend.GENERAL_ERROR, "评论不存在或已删除");
    }

    /** A user's latest dub of a video, or null. */
    private UserDub latest(String videoId, String userId) {
        for (int i = dubs.size() - 1; i >= 0; i--) {
            UserDub d = dubs.get(i);
            if (d.videoId.equals(videoId) && d.userId.equals(userId)) {
                return d;
            }
        }
        return null;
    }

    private String nameOf(String userId) {
        JSONObject kid = kids.get(userId);
        if (kid != null) {
            return kid.getString("name");
        }
        Accounts.User u = b.accounts.byId(userId);
        return u == null ? null : name(u);
    }

    /** The name dubs show: nick name, else real name. */
    private static String name(Accounts.User u) {
        String n = u.info.getString("nickName");
        return n == null || n.isEmpty() ? u.info.getString("realName") : n;
    }

    private String cover(String videoId) {
        return b.fileUrl("dub/cover/" + videoId + ".png");
    }

    private String shareUrl(UserDub d) {
        return seed.getString("shareUrl") + "?dub=" + d.id;
    }
}
