/*
 * Part of the backend stand-in (see Backend): the endpoints of the parents' forum. Posts, their
 * comments (text, picture, voice or video) and the replies under each comment start from
 * data/forum.json and live in memory: commenting, replying, liking, deleting and reporting change
 * what later calls answer. Lists page with a lastData cursor (the offset of the next item, 0 for
 * the first page). Pictures and audio the seed names under /files/forum/ are made on request, and
 * its videos are the short clip files/dub/clip.mp4; files uploaded with a comment are kept in
 * memory and served under /files/forum/uploads/.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ForumApi implements Backend.Api {

    static final String[] PATHS = {
            "/client/Forum/homepage", "/client/Forum/getAllPostList", "/client/Forum/getCategoryPostList",
            "/client/Forum/getTagPostList", "/client/Forum/getPostListJoinByMe", "/client/Forum/getPostDetail",
            "/client/Forum/getPostCommentList", "/client/Forum/getCommentDetail", "/client/Forum/postForum",
            "/client/Forum/postComment", "/client/Forum/setCommentLike", "/client/Forum/delPost",
            "/client/Forum/delPostComment", "/client/Forum/reportComment", "/client/Forum/setNickname"};

    static final int POST_PAGE = 10;
    static final int COMMENT_PAGE = 10;
    static final int REPLY_PAGE = 20;
    /** A comment with at least this many likes is listed among the hot comments too. */
    static final int HOT_LIKES = 3;
    static final int HOT_MAX = 10;

    static class Post {
        String id;
        String title;
        String categoryId;
        List<String> tagIds = new ArrayList<>();
        String isTop;
        int typeFlag;
        String intro;
        String cover;
        long addTime;
        int views;
        int praiseNum;
        int replyType;
        JSONArray content;
        JSONObject video;
    }

    /** A comment on a post (the app's "reply" on the post page). */
    static class Comment {
        String id;
        String postId;
        String uid;
        long time;
        int floor;
        int isTop;
        String text = "";
        String img;
        int imgW;
        int imgH;
        String voice;
        int voiceLen;
        String video;
        String videoCover;
        int videoW;
        int videoH;
        Set<String> likes = new LinkedHashSet<>();
        List<Reply> replies = new ArrayList<>();
    }

    /** A reply under a comment, possibly to one of its repliers. */
    static class Reply {
        String id;
        String uid;
        String reviewedUid;
        String text;
        long time;
    }

    private final Backend b;
    private final JSONObject seed;
    private final Map<String, JSONObject> people = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Integer> floors = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** Reports: commentId, reporter, reason. */
    final List<String[]> reports = new ArrayList<>();
    private int nextId = 7000;

    private static final Map<Backend, ForumApi> AREAS = Collections.synchronizedMap(new WeakHashMap<Backend, ForumApi>());

    /** The forum area of a running server (for tests). */
    public static ForumApi of(Backend b) {
        return AREAS.get(b);
    }

    /** The reports received so far: commentId, the reporter's id, reason (for tests). */
    public synchronized List<String[]> reports() {
        return new ArrayList<>(reports);
    }

    static void register(final Backend b) {
        final ForumApi api = new ForumApi(b);
        AREAS.put(b, api);
        for (String p : PATHS) {
            b.route(p, api);
        }
        b.makeFiles("forum/", new Backend.FileMaker() {
            @Override
            public byte[] make(String path) throws IOException {
                return api.file(path);
            }
        });
    }

    ForumApi(Backend b) {
        this.b = b;
        seed = b.seed("forum");
        long now = now();
        for (Object o : seed.getJSONArray("people")) {
            JSONObject p = (JSONObject) o;
            people.put(p.getString("uid"), p);
        }
        for (Object o : seed.getJSONArray("posts")) {
            JSONObject s = (JSONObject) o;
            Post p = new Post();
            p.id = s.getString("id");
            p.title = s.getString("title");
            p.categoryId = s.getString("categoryId");
            for (Object t : s.getJSONArray("tagIds")) {
                p.tagIds.add(String.valueOf(t));
            }
            p.isTop = s.getString("isTop");
            p.typeFlag = s.getIntValue("typeFlag");
            p.intro = s.getString("intro");
            p.cover = s.getString("cover");
            p.addTime = now - s.getLongValue("ago");
            p.views = s.getIntValue("views");
            p.praiseNum = s.getIntValue("praiseNum");
            p.replyType = s.getIntValue("replyType");
            p.content = s.getJSONArray("content");
            p.video = s.getJSONObject("video");
            posts.add(p);
        }
        Map<String, Comment> byId = new HashMap<>();
        for (Object o : seed.getJSONArray("comments")) {
            JSONObject s = (JSONObject) o;
            Comment c = new Comment();
            c.id = s.getString("id");
            c.postId = s.getString("postId");
            c.uid = s.getString("uid");
            c.time = now - s.getLongValue("ago");
            c.floor = nextFloor(c.postId);
            c.isTop = s.getIntValue("isTop");
            c.text = s.containsKey("text") ? s.getString("text") : "";
            c.img = s.getString("img");
            c.imgW = s.getIntValue("imgW");
            c.imgH = s.getIntValue("imgH");
            c.voice = s.getString("voice");
            c.voiceLen = s.getIntValue("voiceLen");
            c.video = s.getString("video");
            c.videoCover = s.getString("videoCover");
            c.videoW = s.getIntValue("videoW");
            c.videoH = s.getIntValue("videoH");
            for (Object u : s.getJSONArray("likes")) {
                c.likes.add(String.valueOf(u));
            }
            comments.add(c);
            byId.put(c.id, c);
        }
        for (Object o : seed.getJSONArray("replies")) {
            JSONObject s = (JSONObject) o;
            Reply r = new Reply();
            r.id = s.getString("id");
            r.uid = s.getString("uid");
            r.reviewedUid = s.getString("reviewedUid");
            r.text = s.getString("text");
            r.time = now - s.getLongValue("ago");
            byId.get(s.getString("commentId")).replies.add(r);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private int nextFloor(String postId) {
        Integer f = floors.get(postId);
        int next = f == null ? 1 : f + 1;
        floors.put(postId, next);
        return next;
    }

    private String newId() {
        return String.valueOf(nextId++);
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
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "homepage":
                return homepage(r);
            case "getallpostlist":
                return postList(r, null, "全部帖子");
            case "getcategorypostlist":
                return categoryList(r);
            case "gettagpostlist":
                return tagList(r);
            case "getpostlistjoinbyme":
                return postList(r, joinedBy(r.needUser().id), "我参与的");
            case "getpostdetail":
                return postDetail(r);
            case "getpostcommentlist":
                return commentList(r);
            case "getcommentdetail":
                return commentDetail(r);
            case "postforum":
                return postComment(r);
            case "postcomment":
                return postReply(r);
            case "setcommentlike":
                return setLike(r);
            case "delpost":
                return deleteComment(r);
            case "delpostcomment":
                return deleteReply(r);
            case "reportcomment":
                return report(r);
            case "setnickname":
                return setNickname(r);
            default:
                throw new Backend.ApiError(404, "no such endpoint: " + r.path);
        }
    }

    // ---------------------------------------------------------------- lists

    private Object homepage(Req r) {
        JSONObject data = new JSONObject(true);
        data.put("focusImgList", seed.getJSONArray("focusImgList"));
        JSONArray banners = new JSONArray();
        for (Object o : seed.getJSONArray("categories")) {
            JSONObject c = (JSONObject) o;
            JSONObject banner = new JSONObject(true);
            banner.put("categoryId", c.getString("id"));
            banner.put("categoryName", c.getString("name"));
            banner.put("imageUrl", c.getString("imageUrl"));
            banner.put("tagCity", c.getString("tagCity"));
            banners.add(banner);
        }
        data.put("banner", banners);
        // the hot posts: pinned first, then the most viewed
        List<Post> hot = new ArrayList<>(posts);
        Collections.sort(hot, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post c) {
                int top = Boolean.compare("1".equals(c.isTop), "1".equals(a.isTop));
                return top != 0 ? top : Integer.compare(c.views, a.views);
            }
        });
        JSONArray list = new JSONArray();
        for (Post p : Backend.page(hot, 1, 5)) {
            list.add(postJson(p, false));
        }
        data.put("postList", list);
        return data;
    }

    private Object categoryList(Req r) throws Backend.ApiError {
        String id = r.str("categoryId");
        JSONObject category = find(seed.getJSONArray("categories"), id);
        if (category == null) {
            throw new Backend.ApiError(10002, "分类不存在");
        }
        List<Post> in = new ArrayList<>();
        for (Post p : posts) {
            if (id.equals(p.categoryId)) {
                in.add(p);
            }
        }
        return postList(r, in, category.getString("name"));
    }

    private Object tagList(Req r) throws Backend.ApiError {
        String id = r.str("tagId");
        JSONObject tag = find(seed.getJSONArray("tags"), id);
        if (tag == null) {
            throw new Backend.ApiError(10002, "标签不存在");
        }
        List<Post> in = new ArrayList<>();
        for (Post p : posts) {
            if (p.tagIds.contains(id)) {
                in.add(p);
            }
        }
        return postList(r, in, tag.getString("name"));
    }

    /** The posts the user commented on or replied in, latest activity first. */
    private List<Post> joinedBy(String uid) {
        final Map<String, Long> last = new HashMap<>();
        for (Comment c : comments) {
            long t = c.uid.equals(uid) ? c.time : 0;
            for (Reply rep : c.replies) {
                if (rep.uid.equals(uid)) {
                    t = Math.max(t, rep.time);
                }
            }
            if (t > 0 && (!last.containsKey(c.postId) || last.get(c.postId) < t)) {
                last.put(c.postId, t);
            }
        }
        List<Post> in = new ArrayList<>();
        for (Post p : posts) {
            if (last.containsKey(p.id)) {
                in.add(p);
            }
        }
        Collections.sort(in, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post c) {
                return Long.compare(last.get(c.id), last.get(a.id));
            }
        });
        return in;
    }

    /** A page of posts from the lastData offset; null: all posts, pinned first, newest first. */
    private Object postList(Req r, List<Post> in, String title) {
        if (in == null) {
            in = new ArrayList<>(posts);
            Collections.sort(in, new Comparator<Post>() {
                @Override
                public int compare(Post a, Post c) {
                    int top = Boolean.compare("1".equals(c.isTop), "1".equals(a.isTop));
                    return top != 0 ? top : Long.compare(lastActive(c), lastActive(a));
                }
            });
        }
        int from = Math.max(0, r.num("lastData", 0));
        int to = Math.min(in.size(), from + POST_PAGE);
        JSONArray list = new JSONArray();
        for (int i = from; i < to; i++) {
            list.add(postJson(in.get(i), false));
        }
        JSONObject data = new JSONObject(true);
        data.put("title", title);
        data.put("isLast", to >= in.size() ? 1 : 0);
        data.put("lastData", to);
        data.put("postList", list);
        return data;
    }

    private long lastActive(Post p) {
        long t = p.addTime;
        for (Comment c : comments) {
            if (c.postId.equals(p.id)) {
                t = Math.max(t, c.time);
            }
        }
        return t;
    }

    private JSONObject postJson(Post p, boolean detail) {
        JSONObject o = new JSONObject(true);
        o.put("id", p.id);
        o.put("title", p.title);
        o.put("typeFlag", p.typeFlag);
        o.put("isTop", p.isTop);
        o.put("intro", p.intro);
        o.put("addTime", p.addTime);
        o.put("cover", p.cover);
        int replies = 0;
        for (Comment c : comments) {
            if (c.postId.equals(p.id)) {
                replies++;
            }
        }
        o.put("replyNum", replies);
        o.put("views", p.views);
        o.put("lastReplyTime", lastActive(p));
        JSONArray tags = new JSONArray();
        for (String id : p.tagIds) {
            JSONObject tag = find(seed.getJSONArray("tags"), id);
            if (tag != null) {
                tags.add(tag);
            }
        }
        o.put("tags", tags);
        if (p.video != null) {
            o.put("video", p.video);
        }
        if (detail) {
            o.put("updateTime", lastActive(p));
            o.put("content", p.content);
            o.put("likeStatus", 0);
            o.put("praiseNum", p.praiseNum);
            JSONObject share = seed.getJSONObject("shareLink").clone();
            share.put("title", p.title);
            o.put("shareLink", share);
            o.put("videoFlag", p.video != null || p.typeFlag == 3 ? 1 : 0);
            o.put("replyType", p.replyType);
        }
        return o;
    }

    private Post post(String id) throws Backend.ApiError {
        for (Post p : posts) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        throw new Backend.ApiError(10002, "帖子不存在");
    }

    private Object postDetail(Req r) throws Backend.ApiError {
        Post p = post(r.str("postId"));
        p.views++;
        return postJson(p, true);
    }

    // ---------------------------------------------------------------- comments

    /** The comments of a post, newest first; the first page also lists the hot ones. */
    private Object commentList(Req r) throws Backend.ApiError {
        Post p = post(r.str("postId"));
        String me = r.user() == null ? "" : r.user().id;
        List<Comment> all = new ArrayList<>();
        for (Comment c : comments) {
            if (c.postId.equals(p.id)) {
                all.add(c);
            }
        }
        Collections.sort(all, new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment c) {
                int t = Long.compare(c.time, a.time);
                return t != 0 ? t : Integer.compare(c.floor, a.floor);
            }
        });
        int from = Math.max(0, r.num("lastData", 0));
        int to = Math.min(all.size(), from + COMMENT_PAGE);
        JSONArray list = new JSONArray();
        for (int i = from; i < to; i++) {
            list.add(commentJson(all.get(i), me));
        }
        JSONArray hot = new JSONArray();
        if (from == 0) {
            List<Comment> liked = new ArrayList<>();
            for (Comment c : all) {
                if (c.likes.size() >= HOT_LIKES || c.isTop == 1) {
                    liked.add(c);
                }
            }
            Collections.sort(liked, new Comparator<Comment>() {
                @Override
                public int compare(Comment a, Comment c) {
                    int top = Integer.compare(c.isTop, a.isTop);
                    return top != 0 ? top : Integer.compare(c.likes.size(), a.likes.size());
                }
            });
            for (Comment c : Backend.page(liked, 1, HOT_MAX)) {
                hot.add(commentJson(c, me));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("isLast", to >= all.size() ? 1 : 0);
        data.put("lastData", to);
        data.put("commentList", list);
        data.put("hotList", hot);
        return data;
    }

    private Comment comment(String id) throws Backend.ApiError {
        for (Comment c : comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        throw new Backend.ApiError(10002, "评论不存在");
    }

    /** A comment with its replies, newest first, from lastData; filterUserId keeps one user's. */
    private Object commentDetail(Req r) throws Backend.ApiError {
        Comment c = comment(r.str("commentId"));
        String me = r.user() == null ? "" : r.user().id;
        String filter = r.str("filterUserId");
        List<Reply> all = new ArrayList<>();
        for (int i = c.replies.size() - 1; i >= 0; i--) {
            Reply rep = c.replies.get(i);
            if (filter.isEmpty() || filter.equals(rep.uid) || filter.equals(rep.reviewedUid)) {
                all.add(rep);
            }
        }
        int from = Math.max(0, r.num("lastData", 0));
        int to = Math.min(all.size(), from + REPLY_PAGE);
        JSONArray list = new JSONArray();
        for (int i = from; i < to; i++) {
            list.add(replyJson(all.get(i)));
        }
        JSONObject page = new JSONObject(true);
        page.put("isLast", to >= all.size() ? 1 : 0);
        page.put("lastData", to);
        page.put("list", list);
        JSONObject data = new JSONObject(true);
        data.put("detail", commentJson(c, me));
        data.put("commentList", page);
        JSONObject share = seed.getJSONObject("shareLink").clone();
        share.put("title", nick(c.uid) + "的作品");
        data.put("shareLink", share);
        return data;
    }

    private JSONObject commentJson(Comment c, String me) {
        JSONObject o = new JSONObject(true);
        o.put("reviewAvatar", avatar(c.uid));
        o.put("reviewNick", nick(c.uid));
        o.put("reviewUid", c.uid);
        o.put("revTime", c.time);
        o.put("revTimeLength", c.voiceLen);
        o.put("locationLabel", location(c.uid));
        o.put("revType", c.video != null ? 1 : 2);
        o.put("revContent", c.text);
        o.put("commentId", c.id);
        o.put("floor", String.valueOf(c.floor));
        o.put("isTop", c.isTop);
        o.put("likeNum", c.likes.size());
        o.put("likeStatus", c.likes.contains(me) ? 1 : 0);
        o.put("commentsNum", c.replies.size());
        JSONArray first = new JSONArray();
        for (Reply rep : c.replies) {
            if (first.size() == 3) {
                break;
            }
            JSONObject f = new JSONObject(true);
            f.put("reviewNick", nick(rep.uid));
            f.put("revContent", rep.text);
            first.add(f);
        }
        o.put("first3Comments", first);
        if (c.img != null) {
            o.put("revImg", c.img);
            o.put("imageWidth", c.imgW);
            o.put("imageHeight", c.imgH);
        }
        if (c.voice != null) {
            o.put("revVoice", c.voice);
        }
        if (c.video != null) {
            o.put("revVideo", c.video);
            o.put("videoCover", c.videoCover);
            o.put("videoWidth", c.videoW);
            o.put("videoHeight", c.videoH);
        }
        return o;
    }

    private JSONObject replyJson(Reply rep) {
        JSONObject o = new JSONObject(true);
        o.put("reviewAvatar", avatar(rep.uid));
        o.put("reviewNick", nick(rep.uid));
        o.put("reviewUid", rep.uid);
        if (rep.reviewedUid != null) {
            o.put("reviewedNick", nick(rep.reviewedUid));
            o.put("reviewedUid", rep.reviewedUid);
        }
        o.put("revTime", rep.time);
        o.put("revType", 2);
        o.put("revContent", rep.text);
        o.put("commentId", rep.id);
        o.put("locationLabel", location(rep.uid));
        return o;
    }

    /**
     * A comment on a post: its text (revDetail) and the files of the "resource" zip — a picture
     * (imageWidth, imageHeight), a voice recording (revTimeLength), or a video with its cover
     * (videoWidth, videoHeight, revTimeLength) — each kept and served from this server.
     */
    private Object postComment(Req r) throws Backend.ApiError {
        Accounts.User me = r.needUser();
        Post p = post(r.str("postId"));
        Comment c = new Comment();
        c.id = newId();
        c.postId = p.id;
        c.uid = me.id;
        c.time = now();
        c.text = r.str("revDetail").trim();
        Req.Part resource = r.files.get("resource");
        if (resource != null) {
            for (Map.Entry<String, byte[]> e : unzip(resource.data).entrySet()) {
                String name = e.getKey().substring(e.getKey().lastIndexOf('/') + 1);
                String lower = name.toLowerCase(Locale.ROOT);
                String rel = "forum/uploads/" + c.id + "/" + name;
                uploads.put(rel, e.getValue());
                if (lower.endsWith(".mp4") || lower.endsWith(".3gp")) {
                    c.video = b.fileUrl(rel);
                } else if (lower.endsWith(".aac") || lower.endsWith(".mp3") || lower.endsWith(".amr")
                        || lower.endsWith(".wav") || lower.endsWith(".m4a")) {
                    c.voice = b.fileUrl(rel);
                } else if (lower.startsWith("cover")) {
                    c.videoCover = b.fileUrl(rel);
                } else {
                    c.img = b.fileUrl(rel);
                }
            }
        }
        if (c.video != null) {
            c.videoW = r.num("videoWidth", 0);
            c.videoH = r.num("videoHeight", 0);
            c.voiceLen = r.num("revTimeLength", 0);
        } else if (c.img != null && c.videoCover != null) {
            // a picture named cover.* with no video is just a picture
            c.img = c.videoCover;
            c.videoCover = null;
        }
        if (c.img != null) {
            c.imgW = r.num("imageWidth", 0);
            c.imgH = r.num("imageHeight", 0);
        }
        if (c.voice != null) {
            c.voiceLen = r.num("revTimeLength", 0);
        }
        if (p.replyType == 1 && c.video == null) {
            throw new Backend.ApiError(10002, "请上传视频作品");
        }
        if (c.text.isEmpty() && c.img == null && c.voice == null && c.video == null) {
            throw new Backend.ApiError(10002, "回复内容不能为空");
        }
        c.floor = nextFloor(p.id);
        comments.add(c);
        JSONObject data = new JSONObject(true);
        data.put("commentId", c.id);
        data.put("floor", String.valueOf(c.floor));
        return data;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Backend.ApiError {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                out.put(e.getName(), bytes.toByteArray());
            }
        } catch (IOException e) {
            throw new Backend.ApiError(10002, "上传的文件无法读取");
        }
        return out;
    }

    /** A reply under a comment, to the comment or (reviewedUid) to one of its repliers. */
    private Object postReply(Req r) throws Backend.ApiError {
        Accounts.User me = r.needUser();
        Comment c = comment(r.str("commentId"));
        String text = r.str("revDetail").trim();
        if (text.isEmpty()) {
            throw new Backend.ApiError(10002, "评论内容不能为空");
        }
        Reply rep = new Reply();
        rep.id = newId();
        rep.uid = me.id;
        String to = r.str("reviewedUid");
        rep.reviewedUid = to.isEmpty() || "null".equals(to) ? null : to;
        rep.text = text;
        rep.time = now();
        c.replies.add(rep);
        JSONObject data = new JSONObject(true);
        data.put("commentId", rep.id);
        return data;
    }

    private Object setLike(Req r) throws Backend.ApiError {
        Accounts.User me = r.needUser();
        Comment c = comment(r.str("commentId"));
        if (r.num("like", 1) == 1) {
            c.likes.add(me.id);
        } else {
            c.likes.remove(me.id);
        }
        JSONObject data = new JSONObject(true);
        data.put("likeNumber", c.likes.size());
        data.put("likeStatus", c.likes.contains(me.id) ? 1 : 0);
        return data;
    }

    /** Deletes one of the user's comments (the app sends its id as postId), with its replies. */
    private Object deleteComment(Req r) throws Backend.ApiError {
        Accounts.User me = r.needUser();
        Comment c = comment(r.str("postId"));
        if (!c.uid.equals(me.id)) {
            throw new Backend.ApiError(10002, "只能删除自己的评论");
        }
        comments.remove(c);
        return null;
    }

    /** Deletes a reply: the user's own, or any under the user's comment. */
    private Object deleteReply(Req r) throws Backend.ApiError {
        Accounts.User me = r.needUser();
        String id = r.str("commentId");
        for (Comment c : comments) {
            for (Reply rep : c.replies) {
                if (rep.id.equals(id)) {
                    if (!rep.uid.equals(me.id) && !c.uid.equals(me.id)) {
                        throw new Backend.ApiError(10002, "只能删除自己的评论");
                    }
                    c.replies.remove(rep);
                    return null;
                }
            }
        }
        throw new Backend.ApiError(10002, "评论不存在");
    }

    /** Reports a comment or a reply; each user reports each once. */
    private Object report(Req r) throws Backend.ApiError {
        Accounts.User me = r.needUser();
        String id = r.str("commentId");
        boolean found = false;
        for (Comment c : comments) {
            found |= c.id.equals(id);
            for (Reply rep : c.replies) {
                found |= rep.id.equals(id);
            }
        }
        if (!found) {
            throw new Backend.ApiError(10002, "评论不存在");
        }
        for (String[] rep : reports) {
            if (rep[0].equals(id) && rep[1].equals(me.id)) {
                throw new Backend.ApiError(10002, "已经举报过了");
            }
        }
        reports.add(new String[]{id, me.id, r.str("reason")});
        return null;
    }

    /** The name the user shows in the forum: the nickname with "妈妈", "爸爸", "家长" or nothing. */
    private Object setNickname(Req r) throws Backend.ApiError {
        Accounts.User me = r.needUser();
        int type = r.num("type", 0);
        String[] suffixes = {null, "爸爸", "妈妈", "家长", ""};
        if (type < 1 || type > 4) {
            throw new Backend.ApiError(10002, "请先选择昵称");
        }
        String nick = me.info.getString("nickName");
        JSONObject suffix = new JSONObject(true);
        suffix.put("suffix", suffixes[type]);
        suffix.put("parentType", type);
        suffix.put("parentNickname", (nick == null ? "" : nick) + suffixes[type]);
        me.info.put("parentSuffix", suffix);
        return suffix;
    }

    // ---------------------------------------------------------------- people and files

    private String nick(String uid) {
        Accounts.User u = b.accounts.byId(uid);
        if (u != null) {
            JSONObject suffix = u.info.getJSONObject("parentSuffix");
            if (suffix != null && suffix.getString("parentNickname") != null) {
                return suffix.getString("parentNickname");
            }
            String nick = u.info.getString("nickName");
            return nick != null ? nick : u.info.getString("realName");
        }
        JSONObject p = people.get(uid);
        return p == null ? "" : p.getString("nick");
    }

    private JSONObject avatar(String uid) {
        Accounts.User u = b.accounts.byId(uid);
        JSONObject a = u != null ? u.info.getJSONObject("avatar")
                : people.containsKey(uid) ? people.get(uid).getJSONObject("avatar") : null;
        if (a == null) {
            a = new JSONObject(true);
            a.put("path", b.fileUrl("forum/avatar/" + uid + ".png"));
            a.put("withFrame", 0);
        }
        return a;
    }

    private String location(String uid) {
        JSONObject p = people.get(uid);
        return p == null ? "" : p.getString("location");
    }

    private static JSONObject find(JSONArray list, String id) {
        for (Object o : list) {
            JSONObject j = (JSONObject) o;
            if (j.getString("id").equals(id)) {
                return j;
            }
        }
        return null;
    }

    /** Uploaded files; placeholder pictures, silent audio, the clip and plain pages for the seed's urls. */
    synchronized byte[] file(String path) throws IOException {
        if (uploads.containsKey(path)) {
            return uploads.get(path);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("forum/uploads/")) {
            return null;
        }
        if (name.endsWith(".png")) {
            return Media.png(Media.colour(name), 64, 64);
        }
        if (name.endsWith(".mp3")) {
            return Media.mp3(audioSeconds(b.base() + "/files/" + path));
        }
        if (name.endsWith(".mp4")) {
            return Files.readAllBytes(new File(b.filesDir, "dub/clip.mp4").toPath());
        }
        if (name.endsWith(".html")) {
            return ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The length the seed gives the audio at this url (content time or comment voiceLen), else 3 s. */
    private double audioSeconds(String url) {
        for (Post p : posts) {
            for (Object o : p.content) {
                JSONObject item = (JSONObject) o;
                if (url.equals(item.getString("value")) && item.containsKey("time")) {
                    return Math.max(1, item.getIntValue("time"));
                }
            }
        }
        for (Comment c : comments) {
            if (url.equals(c.voice) && c.voiceLen > 0) {
                return c.voiceLen;
            }
        }
        return 3;
    }

}
