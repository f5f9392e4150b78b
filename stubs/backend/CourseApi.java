/*
 * Part of the backend stand-in (see Backend): the endpoints of courses and live classes, from
 * data/course.json. Course times are minutes from the moment the server started ("startMin"), so a
 * course is about to start, running or over as the seed says; its state (1 not started, 2 the
 * classroom is open, 3 in class, 5 over) follows the clock. Each student has the seeded
 * appointments ("appointments": user id or "*") plus what he books (Course/Appoint/Get); a past
 * lesson counts as attended where the seed says so ("attended": true or the user ids) or once a
 * class record arrives. Class records, stars, previews, evaluations and study days are kept in
 * memory and change what later calls answer. The classroom server itself is not here: the app takes its address from b2s.cfg
 * ("ac"/"acport"), so no answer names one.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CourseApi {

    private static final Map<Backend, CourseApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<Backend, CourseApi>());

    /** The course area of a running server. */
    static CourseApi of(Backend b) {
        return INSTANCES.get(b);
    }

    /** One booked lesson of a student. */
    static class Appt {
        final String userId;
        final String appointId;
        final JSONObject course;
        final long start;
        final long end;
        boolean attended;

        Appt(String userId, String appointId, JSONObject course, long start, long end) {
            this.userId = userId;
            this.appointId = appointId;
            this.course = course;
            this.start = start;
            this.end = end;
        }

        String courseId() {
            return course.getString("courseId");
        }
    }

    private static final String[] PATHS = {
            "/client/App/getTimestamp",
            "/client/Course/Appoint/Get",
            "/client/Course/Share/afterClassGetInfo",
            "/client/Course/Share/afterClassShareSuccess",
            "/client/Course/addPreviewRecord",
            "/client/Course/carefullyChosenCourse",
            "/client/Course/getCourseInfo",
            "/client/Course/getEvaluation",
            "/client/Course/getOpenList",
            "/client/Course/getPlatCourseHistoryDetail",
            "/client/Course/getPreCourseList",
            "/client/Course/getStuCourseList",
            "/client/Course/getStudentHistoryCourseList",
            "/client/Course/getSwitchTeacherInfo",
            "/client/Course/getVacationTask",
            "/client/Course/listMembership",
            "/client/Course/uploadEvaluation",
            "/client/Course/uploadStuStars",
            "/client/Course/videoCourseExercise",
            "/client/Course/videoCourseOperRecord",
            "/client/Course/videoCourseRecord",
            "/client/activity/queryVideoList",
            "/client/activity/uploadPlayNum",
            "/client/Page/course",
            "/client/Page/courseAppoint",
    };

    final Backend b;
    final JSONObject seed;
    /** The minute the server started, in seconds: course times count from here. */
    final long epoch;
    private String toneUrl;
    private final Map<String, JSONObject> courses = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<Appt>> appts = new HashMap<String, List<Appt>>();
    private final Map<String, JSONObject> classRecords = new HashMap<String, JSONObject>();
    private final Set<String> starsTaken = new HashSet<String>();
    private final Set<String> previews = new HashSet<String>();
    private final Map<String, JSONObject> evaluations = new HashMap<String, JSONObject>();
    private final Map<String, Integer> courseStars = new HashMap<String, Integer>();
    private final Map<String, Set<String>> studyDays = new HashMap<String, Set<String>>();
    private final Map<String, Integer> playNums = new HashMap<String, Integer>();
    private final Map<String, String> dictUrls = new HashMap<String, String>();
    private final List<JSONObject> opRecords = new ArrayList<JSONObject>();

    private CourseApi(Backend b) {
        this.b = b;
        this.seed = b.seed("course");
        this.epoch = System.currentTimeMillis() / 60000L * 60L;
        JSONArray list = seed.getJSONArray("courses");
        for (int i = 0; i < list.size(); i++) {
            JSONObject c = list.getJSONObject(i);
            courses.put(c.getString("courseId"), c);
        }
    }

    static void register(final Backend b) {
        final CourseApi api = new CourseApi(b);
        INSTANCES.put(b, api);
        // Course videos (lessons, playback, baby show) play the short clip the dubbing files hold;
        // an AI class's recorded class (its "dots") is made for the student who fetches it.
        b.makeFiles("course/", new Backend.FileMaker() {
            @Override
            public byte[] make(String path) {
                if (path.startsWith("course/ai/") && path.endsWith(".json")) {
                    return api.aiScript(path);
                }
                return path.endsWith(".mp4") ? api.file("dub/clip.mp4") : null;
            }
        });
        for (int i = 0; i < PATHS.length; i++) {
            final int op = i;
            b.route(PATHS[i], new Backend.Api() {
                @Override
                public Object call(Req r) throws Backend.ApiError {
                    return fresh(api.dispatch(op, r));
                }
            });
        }
    }

    private Object dispatch(int op, Req r) throws Backend.ApiError {
        switch (op) {
            case 0:
                return timestamp();
            case 1:
                return book(r);
            case 2:
                return afterClassInfo(r);
            case 3:
                return afterClassStars(r);
            case 4:
                return previewRecord(r);
            case 5:
                return chosenCourses(r);
            case 6:
                return courseInfo(r);
            case 7:
                return evaluation(r);
            case 8:
                return openList(r);
            case 9:
                return historyDetail(r);
            case 10:
                return previewList(r);
            case 11:
                return studentCourses(r);
            case 12:
                return historyList(r);
            case 13:
                return switchTeacher(r);
            case 14:
                return vacationTask(r);
            case 15:
                return members(r);
            case 16:
                return uploadEvaluation(r);
            case 17:
                return uploadStars(r);
            case 18:
                return aiExercise(r);
            case 19:
            case 20:
                return videoRecord(r);
            case 21:
                return babyShow(r);
            case 22:
                return playNum(r);
            case 23:
                return timetable(r);
            default:
                return bookingPage(r);
        }
    }

    // ------------------------------------------------------------------ shared helpers

    /**
     * A copy of an answer in which no object appears twice: the server's serializer would write a
     * second appearance as a "$ref" path, which the app's bean parsing does not follow.
     */
    static Object fresh(Object answer) {
        return answer == null ? null : JSON.parse(JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect),
                Feature.OrderedField);
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(seconds * 1000L));
    }

    static String fmt(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000L));
    }

    static Backend.ApiError error(String msg) {
        return new Backend.ApiError(Backend.GENERAL_ERROR, msg);
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static long toLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The user's name as the app shows it: real name, else nickname. */
    static String name(Accounts.User u) {
        String n = u.info.getString("realName");
        return n == null || n.isEmpty() ? u.info.getString("nickName") : n;
    }

    /** The user's avatar as UserBean.AvatarBean ({path, withFrame}). */
    static JSONObject avatar(Accounts.User u) {
        Object a = u.info.get("avatar");
        JSONObject o = new JSONObject();
        if (a instanceof JSONObject) {
            o.put("path", ((JSONObject) a).getString("path"));
            o.put("withFrame", ((JSONObject) a).getIntValue("withFrame"));
        } else {
            o.put("path", a == null ? "" : a.toString());
            o.put("withFrame", 0);
        }
        return o;
    }

    /** The user's running counters (info.stat: star, redFlag, ...), created when absent. */
    static JSONObject stat(Accounts.User u) {
        synchronized (u) {
            JSONObject s = u.info.getJSONObject("stat");
            if (s == null) {
                s = new JSONObject();
                u.info.put("stat", s);
            }
            return s;
        }
    }

    /** Adds stars to the user's total (info.stat.star); answers the new total. */
    static int addStars(Accounts.User u, int n) {
        JSONObject s = stat(u);
        synchronized (u) {
            int total = s.getIntValue("star") + Math.max(0, n);
            s.put("star", total);
            return total;
        }
    }

    /** Counts today as a study day of the user (the punch clock). */
    void studied(Accounts.User u) {
        synchronized (studyDays) {
            Set<String> days = studyDays.get(u.id);
            if (days == null) {
                days = new TreeSet<String>();
                studyDays.put(u.id, days);
            }
            days.add(day(now()));
        }
    }

    int studyDayCount(Accounts.User u) {
        synchronized (studyDays) {
            Set<String> days = studyDays.get(u.id);
            return days == null ? 0 : days.size();
        }
    }

    boolean studiedToday(Accounts.User u) {
        synchronized (studyDays) {
            Set<String> days = studyDays.get(u.id);
            return days != null && days.contains(day(now()));
        }
    }

    /** A short valid sound (a 16 kHz mono WAV tone), made once and served from the uploads. */
    synchronized String tone() {
        if (toneUrl == null) {
            toneUrl = b.saveUpload("tone.wav", wav(600));
        }
        return toneUrl;
    }

    static byte[] wav(int ms) {
        int rate = 16000;
        int samples = rate * ms / 1000;
        ByteBuffer buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        buf.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        buf.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        buf.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buf.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        }
        return buf.array();
    }

    /** A placeholder file of stubs/backend/files, read as bytes. */
    byte[] file(String rel) {
        try {
            return Files.readAllBytes(new File(b.filesDir, rel).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("no placeholder file " + rel, e);
        }
    }

    /** The words of texts, lower-cased, in order of first use. */
    static List<String> words(List<String> texts) {
        Set<String> seen = new java.util.LinkedHashSet<String>();
        for (String t : texts) {
            for (String w : t.toLowerCase(Locale.ROOT).split("[^a-z']+")) {
                if (!w.isEmpty()) {
                    seen.add(w);
                }
            }
        }
        return new ArrayList<String>(seen);
    }

    /**
     * A pronunciation dictionary ("word PHONE ..." lines) for the words of the texts. The stand-in
     * has no phonetic lexicon: each letter is a phone. The phones themselves and the recognizer's
     * noise words (a, en, e) get lines too, since the app's grammars are written in phones.
     */
    static String dictionary(List<String> texts) {
        StringBuilder sb = new StringBuilder();
        Set<String> phones = new TreeSet<String>();
        for (String w : words(texts)) {
            sb.append(w);
            for (char c : w.toCharArray()) {
                if (Character.isLetter(c)) {
                    String p = String.valueOf(Character.toUpperCase(c));
                    sb.append(' ').append(p);
                    phones.add(p);
                }
            }
            sb.append('\n');
        }
        for (String p : phones) {
            sb.append(p).append(' ').append(p).append('\n');
        }
        sb.append("a A\nen E N\ne E\n");
        return sb.toString();
    }

    /** A zip of the named entries. */
    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ZipOutputStream z = new ZipOutputStream(out);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
            z.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The user of the request, or, where the app sends none (SyncManager), the user named by id. */
    Accounts.User userOr(Req r, String idParam) throws Backend.ApiError {
        Accounts.User u = r.user();
        if (u == null && !r.str(idParam).isEmpty()) {
            u = b.accounts.byId(r.str(idParam));
        }
        if (u == null) {
            return r.needUser();
        }
        return u;
    }

    // ------------------------------------------------------------------ courses and appointments

    JSONObject course(String courseId) {
        return courseId == null ? null : courses.get(courseId);
    }

    long courseStart(JSONObject c) {
        return epoch + c.getLongValue("startMin") * 60L;
    }

    long courseEnd(JSONObject c) {
        return courseStart(c) + c.getLongValue("minutes") * 60L;
    }

    /** The user's appointments, seeded on first use. */
    List<Appt> appointments(Accounts.User u) {
        synchronized (appts) {
            List<Appt> list = appts.get(u.id);
            if (list == null) {
                list = new ArrayList<Appt>();
                JSONObject seeded = seed.getJSONObject("appointments");
                JSONArray ids = seeded.containsKey(u.id) ? seeded.getJSONArray(u.id) : seeded.getJSONArray("*");
                for (int i = 0; i < ids.size(); i++) {
                    JSONObject c = course(ids.getString(i));
                    if (c != null) {
                        Appt a = new Appt(u.id, appointId(c, u), c, courseStart(c), courseEnd(c));
                        Object by = c.get("attended");
                        a.attended = by instanceof JSONArray ? ((JSONArray) by).contains(u.id) : Boolean.TRUE.equals(by);
                        list.add(a);
                    }
                }
                appts.put(u.id, list);
            }
            return list;
        }
    }

    static String appointId(JSONObject c, Accounts.User u) {
        return "a" + c.getString("courseId").substring(1) + "u" + u.id;
    }

    Appt appt(Accounts.User u, String appointId) {
        for (Appt a : appointments(u)) {
            if (a.appointId.equals(appointId)) {
                return a;
            }
        }
        return null;
    }

    Appt apptOfCourse(Accounts.User u, String courseId) {
        for (Appt a : appointments(u)) {
            if (a.courseId().equals(courseId)) {
                return a;
            }
        }
        return null;
    }

    /** Whether the student was in the course's class (a class record or the seed says so). */
    boolean attended(Accounts.User u, String courseId) {
        Appt a = apptOfCourse(u, courseId);
        return a != null && a.attended;
    }

    int status(long start, long end) {
        long t = now();
        if (t >= end) {
            return 5;
        }
        if (t >= start) {
            return 3;
        }
        if (t >= start - seed.getIntValue("enterMinutes") * 60L) {
            return 2;
        }
        return 1;
    }

    static boolean isLiveStyle(int courseType) {
        return courseType == 6 || courseType == 23 || courseType == 26 || courseType == 20 || courseType == 28;
    }

    JSONObject teacher(String key) {
        return seed.getJSONObject("teachers").getJSONObject(key);
    }

    List<String> courseTexts(JSONObject c) {
        List<String> texts = new ArrayList<String>();
        JSONArray w = c.getJSONArray("words");
        for (int i = 0; i < w.size(); i++) {
            texts.add(w.getString(i));
            JSONObject info = seed.getJSONObject("words").getJSONObject(w.getString(i));
            if (info != null) {
                texts.add(info.getString("example"));
            }
        }
        JSONArray s = c.getJSONArray("sentences");
        for (int i = 0; i < s.size(); i++) {
            texts.add(s.getJSONObject(i).getString("en"));
        }
        JSONArray d = c.getJSONArray("dialogue");
        for (int i = 0; d != null && i < d.size(); i++) {
            texts.add(d.getJSONObject(i).getString("content"));
        }
        return texts;
    }

    /** The course's dictionary, served as a plain .dic file. */
    String dictUrl(JSONObject c) {
        synchronized (dictUrls) {
            String id = c.getString("courseId");
            String url = dictUrls.get(id);
            if (url == null) {
                url = b.saveUpload("dict_" + id + ".dic", dictionary(courseTexts(c)).getBytes(StandardCharsets.UTF_8));
                dictUrls.put(id, url);
            }
            return url;
        }
    }

    int starsIn(Accounts.User u, String courseId) {
        synchronized (courseStars) {
            Integer n = courseStars.get(u.id + "|" + courseId);
            return n == null ? 0 : n;
        }
    }

    void addCourseStars(Accounts.User u, String courseId, int n) {
        synchronized (courseStars) {
            courseStars.put(u.id + "|" + courseId, starsIn(u, courseId) + n);
        }
        addStars(u, n);
    }

    /** CourseBeans.CourseBean for a course, with the user's appointment when there is one. */
    JSONObject courseBean(JSONObject c, Appt a, Accounts.User u) {
        long start = a != null ? a.start : courseStart(c);
        long end = a != null ? a.end : courseEnd(c);
        int status = status(start, end);
        String courseId = c.getString("courseId");
        JSONObject o = new JSONObject(true);
        o.put("courseId", courseId);
        o.put("appointId", a == null ? "" : a.appointId);
        o.put("relCourseId", courseId);
        o.put("paramsCourseId", courseId);
        o.put("textbookId", c.getString("textbookId"));
        o.put("packageId", c.getString("textbookId"));
        o.put("title", c.getString("title"));
        o.put("tag", c.getString("tag"));
        JSONArray tags = new JSONArray();
        tags.add(c.getString("tag"));
        o.put("tags", tags);
        o.put("courseTag", tags);
        o.put("content", c.getString("content"));
        o.put("coreWords", join(c.getJSONArray("words"), ", "));
        StringBuilder scene = new StringBuilder();
        JSONArray d = c.getJSONArray("dialogue");
        for (int i = 0; d != null && i < d.size(); i++) {
            scene.append(i == 0 ? "" : "\n").append(d.getJSONObject(i).getString("name")).append(": ")
                    .append(d.getJSONObject(i).getString("content"));
        }
        o.put("dialogueScene", scene.toString());
        o.put("courseType", c.getIntValue("courseType"));
        o.put("courseStyle", c.getIntValue("courseStyle"));
        o.put("type", c.containsKey("type") ? c.getIntValue("type") : 1);
        o.put("lessonLabel", c.getIntValue("lessonLabel"));
        o.put("roomId", c.getLongValue("roomId"));
        o.put("subRoomId", c.getLongValue("roomId") * 10 + 1);
        o.put("startTime", start);
        o.put("endTime", end);
        o.put("time", fmt(start, "MM-dd HH:mm"));
        o.put("courseTime", fmt(start, "MM月dd日 HH:mm") + "-" + fmt(end, "HH:mm"));
        o.put("serverTime", now());
        o.put("dTime", 0);
        o.put("videoTime", c.getLongValue("minutes") * 60L);
        o.put("courseStatus", status);
        // The lesson's state flag of the lesson rows (course2.CourseAdapter reads it unchecked): 6 once over.
        JSONObject flag = new JSONObject(true);
        flag.put("flagType", status == 5 ? 6 : status == 3 ? 2 : 1);
        flag.put("flagName", status == 5 ? "已结束" : status == 3 ? "上课中" : "未开始");
        o.put("flag", flag);
        o.put("price", c.containsKey("price") ? c.getString("price") : "0");
        o.put("isExperienceCourse", c.getBooleanValue("trial") ? "1" : "0");
        o.put("isVipCourse", c.getIntValue("isVipCourse"));
        o.put("picUrl", b.fileUrl("course/cover.png"));
        o.put("img", b.fileUrl("course/cover.png"));
        o.put("pdfUrl", b.fileUrl("course/page.html?pdf=" + courseId));
        o.put("canDownloadPdf", 1);
        o.put("videoRoom", c.getIntValue("videoRoom"));
        if (c.getIntValue("videoRoom") == 1) {
            o.put("video", b.fileUrl("course/" + courseId + ".mp4"));
            o.put("videoPath", b.fileUrl("course/" + courseId + ".mp4"));
        }
        o.put("homeworkId", c.getString("homeworkId"));
        TaskApi tasks = TaskApi.of(b);
        o.put("isFinishHomework", tasks != null && u != null && tasks.taskDone(u, c.getString("homeworkId")) ? 1 : 0);
        // teachers
        JSONArray teachers = new JSONArray();
        JSONArray keys = c.getJSONArray("teachers");
        for (int i = 0; i < keys.size(); i++) {
            teachers.add(teacher(keys.getString(i)));
        }
        o.put("teacherList", teachers);
        JSONObject first = teachers.getJSONObject(0);
        o.put("teacherId", first.getLongValue("id"));
        o.put("teacherName", first.getString("name"));
        o.put("teacherAvatar", first.getString("teaPic"));
        o.put("teacherH5", first.getString("qualificationH5"));
        o.put("showTeacher", 1);
        // class screens
        JSONObject h5 = seed.getJSONObject("h5");
        o.put("controller", h5.getString("controller") + "&course=" + courseId);
        o.put("h5Source", h5.getString("source") + "&course=" + courseId);
        o.put("h5PageCount", h5.getIntValue("pageCount"));
        JSONArray cdn = new JSONArray();
        JSONObject cdn1 = new JSONObject(true);
        cdn1.put("name", "cdn1");
        cdn1.put("h5Source", o.getString("h5Source"));
        cdn1.put("controller", o.getString("controller"));
        cdn.add(cdn1);
        o.put("H5Cdn", cdn);
        JSONObject all = new JSONObject(true);
        all.put("courseId", courseId);
        all.put("title", c.getString("title"));
        all.put("words", c.getJSONArray("words"));
        o.put("objCourseAllInfo", all.toJSONString());
        o.put("sdkType", 8);
        o.put("blitzPlayMode", 0);
        o.put("uiType", isGrouped(c) ? 2 : 1);
        o.put("largerTeacherVideo", false);
        o.put("showSelfVideo", 1);
        o.put("speakGapTime", 3);
        o.put("textType", 1);
        o.put("noEntry", 0);
        o.put("shareSwitch", 1);
        o.put("enterRoomInfo", "");
        o.put("importantNotice", status < 5 ? "请提前" + seed.getIntValue("enterMinutes") + "分钟进入教室" : "");
        JSONObject raise = new JSONObject();
        raise.put("jumpUrl", b.fileUrl("course/page.html?raiseHand=" + courseId));
        o.put("raiseHand", raise);
        JSONObject inClass = new JSONObject();
        inClass.put("jumpUrl", b.fileUrl("course/page.html?inClass=" + courseId));
        inClass.put("copy", "正在上课");
        o.put("stuInClass", inClass);
        if (c.getIntValue("courseStyle") == 28) {
            o.put("aiSource", aiSource(c, u));
        }
        JSONObject share = seed.getJSONObject("share");
        JSONObject s = new JSONObject(true);
        s.put("title", share.getString("title"));
        s.put("subTitle", share.getString("subTitle"));
        s.put("shareUrl", share.getString("url") + "&course=" + courseId);
        s.put("picUrl", b.fileUrl("course/cover.png"));
        o.put("share", s);
        o.put("num", u == null ? 0 : starsIn(u, courseId));
        // buttons
        JSONObject button = new JSONObject(true);
        if (status == 5) {
            button.put("buttonType", 6);
            button.put("buttonName", "课程已结束");
        } else if (status == 3) {
            button.put("buttonType", 2);
            button.put("buttonName", "正在上课");
        } else if (status == 2) {
            button.put("buttonType", 4);
            button.put("buttonName", "进入教室");
        } else {
            button.put("buttonType", 6);
            button.put("buttonName", "课程未开始");
        }
        o.put("button", button);
        JSONArray buttons = new JSONArray();
        buttons.add(button);
        if (status == 5 && !c.getString("homeworkId").isEmpty()) {
            JSONObject hw = new JSONObject(true);
            hw.put("buttonType", 3);
            hw.put("buttonName", "去做练习");
            buttons.add(hw);
        }
        o.put("buttons", buttons);
        // evaluation
        JSONObject ev = u == null ? null : evaluationOf(u, courseId);
        o.put("evaluationStatus", ev != null ? 2 : status == 5 && a != null ? 1 : 0);
        o.put("evaluationStarNum", ev != null ? ev.getIntValue("star") : 0);
        o.put("isShowEvaluation", status == 5 && a != null ? 1 : 0);
        // The page after the class (MultiVideoAct, OpenClassAct), where the seed names one.
        o.put("isShowFinish", c.containsKey("finishUrl") ? 1 : 0);
        o.put("finishUrl", c.getString("finishUrl"));
        // preview, review, playback
        JSONObject tabs = new JSONObject(true);
        if (a != null) {
            JSONObject preview = new JSONObject(true);
            // A course whose seed names a preview homework ("previewHomeworkId") previews it on the homework page (type 1).
            String previewId = c.containsKey("previewHomeworkId") ? c.getString("previewHomeworkId") : "";
            preview.put("type", previewId.isEmpty() ? 2 : 1);
            preview.put("status", previewed(u, a) ? 2 : 1);
            preview.put("desc", "课前预习");
            preview.put("homeWordId", previewId);
            tabs.put("preview", preview);
            if (status == 5 && !c.getString("homeworkId").isEmpty()) {
                JSONObject review = new JSONObject(true);
                review.put("type", 1);
                review.put("status", o.getIntValue("isFinishHomework") == 1 ? 2 : 1);
                review.put("desc", "课后复习");
                review.put("homeWordId", c.getString("homeworkId"));
                tabs.put("review", review);
            }
            if (status == 5) {
                JSONObject playback = new JSONObject(true);
                playback.put("type", 1);
                playback.put("status", 1);
                playback.put("desc", "课堂回放");
                playback.put("videos", new JSONArray());
                tabs.put("playback", playback);
            }
        }
        o.put("tabs", tabs);
        // history state
        if (status == 5 && a != null) {
            o.put("appointStatus", a.attended ? 1 : 3);
            o.put("appointStatusCn", a.attended ? "完成" : "缺席");
            o.put("isFinish", a.attended ? 1 : 0);
        } else {
            o.put("appointStatus", 0);
            o.put("appointStatusCn", status == 3 ? "上课中" : "未开始");
            o.put("isFinish", 0);
        }
        return o;
    }

    static boolean isGrouped(JSONObject c) {
        int label = c.getIntValue("lessonLabel");
        return label == 12 || label == 18 || label == 24;
    }

    private JSONObject aiSource(JSONObject c, Accounts.User u) {
        String courseId = c.getString("courseId");
        int slices = 3;
        int slice = (int) (c.getLongValue("minutes") * 60L / slices);
        JSONObject ai = new JSONObject(true);
        ai.put("videoBaseUrl", b.fileUrl("course/ai/" + courseId + "/"));
        ai.put("videoDotUrl", b.fileUrl("course/ai/" + courseId + "/dots_" + (u == null ? "0" : u.id) + ".json"));
        ai.put("sliceDuration", slice);
        ai.put("videoDuration", slice * slices);
        ai.put("sliceNum", slices);
        JSONArray durations = new JSONArray();
        JSONArray videos = new JSONArray();
        for (int i = 0; i < slices; i++) {
            durations.add(String.valueOf(slice));
            videos.add(b.fileUrl("course/ai/" + courseId + "/teacher_" + i + ".mp4"));
        }
        ai.put("teacherVideoDuration", durations);
        ai.put("teacherVideoList", videos);
        JSONArray students = new JSONArray();
        JSONArray mates = seed.getJSONArray("classmates");
        for (int i = 0; i < mates.size(); i++) {
            JSONObject s = new JSONObject(true);
            s.put("uid", mates.getJSONObject(i).getLongValue("userId"));
            s.put("sliceNum", slices);
            JSONArray sv = new JSONArray();
            for (int k = 0; k < slices; k++) {
                sv.add(b.fileUrl("course/ai/" + courseId + "/student_" + s.getLongValue("uid") + "_" + k + ".mp4"));
            }
            s.put("videoDuration", durations);
            s.put("videoList", sv);
            students.add(s);
        }
        ai.put("studentVideoList", students);
        return ai;
    }

    /** The recorded student whose seat the student of an AI class takes. */
    static final String AI_RECORDED_UID = "2200";

    /**
     * The recorded class an AI class replays (course/ai/&lt;courseId&gt;/dots_&lt;uid&gt;.json), in the
     * layout the app's EventRecorder writes and ScriptLoader reads: records of a two-digit byte
     * count, a header ",time,type,action,jsonLen\n" and jsonLen bytes of JSON ending in '\n';
     * times are ms from the class start. The recording is laid over the lesson from the moment the
     * student fetches it: the recorded student (AI_RECORDED_UID) is in the class from the start
     * (the star counts all 0), the teacher enters and opens the first page then, gives that student
     * and the first classmate a star every 3 seconds for half a minute, and leaves at the end of
     * the lesson.
     */
    byte[] aiScript(String path) {
        String[] parts = path.split("/");
        JSONObject c = parts.length == 4 ? course(parts[2]) : null;
        if (c == null) {
            return null;
        }
        String teacher = teacher(c.getJSONArray("teachers").getString(0)).getString("id");
        String mate = String.valueOf(seed.getJSONArray("classmates").getJSONObject(0).getLongValue("userId"));
        long at = Math.max(0L, now() - courseStart(c)) * 1000L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JSONObject init = new JSONObject(true);
        init.put("userId", AI_RECORDED_UID);
        init.put("courseId", c.getString("courseId"));
        aiRecord(out, 0L, 0, "init", init);
        // the star counts the live class's page shows (as the recorder keeps them): all 0
        JSONArray counts = new JSONArray();
        JSONObject recorded = new JSONObject(true);
        recorded.put("id", AI_RECORDED_UID);
        recorded.put("count", 0);
        counts.add(recorded);
        JSONObject mateCount = new JSONObject(true);
        mateCount.put("id", mate);
        mateCount.put("count", 0);
        counts.add(mateCount);
        JSONObject starValue = new JSONObject(true);
        starValue.put("gdata", new JSONArray());
        starValue.put("data", counts);
        starValue.put("operate", 1);
        JSONObject stars = new JSONObject(true);
        stars.put("type", "starCount");
        stars.put("value", starValue);
        aiRecord(out, 0L, 1, "starData", stars);
        JSONObject enter = new JSONObject(true);
        enter.put("state", "enter");
        enter.put("type", "tea");
        enter.put("uid", teacher);
        aiRecord(out, at, 1, "memberChange", enter);
        JSONObject page = new JSONObject(true);
        page.put("curPage", "1");
        aiRecord(out, at, 1, "pageData", page);
        for (int k = 1; k <= 10; k++) {
            JSONObject value = new JSONObject(true);
            value.put("senderID", teacher);
            value.put("starType", 0);
            value.put("starAdd", 1);
            JSONArray receivers = new JSONArray();
            receivers.add(AI_RECORDED_UID);
            receivers.add(mate);
            value.put("receivers", receivers);
            JSONObject data = new JSONObject(true);
            data.put("value", value);
            JSONObject notify = new JSONObject(true);
            notify.put("cmd", "starData");
            notify.put("data", data);
            JSONObject o = new JSONObject(true);
            o.put("notifyData", notify);
            aiRecord(out, at + k * 3000L, 1, "notifyData", o);
        }
        JSONObject leave = new JSONObject(true);
        leave.put("state", "leave");
        leave.put("type", "tea");
        leave.put("uid", teacher);
        aiRecord(out, (courseEnd(c) - courseStart(c)) * 1000L, 1, "memberChange", leave);
        return out.toByteArray();
    }

    private static void aiRecord(ByteArrayOutputStream out, long time, int type, String action, JSONObject json) {
        byte[] body = (json.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] head = ("," + time + "," + type + "," + action + "," + body.length + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] count = String.format(Locale.ROOT, "%02d", head.length).getBytes(StandardCharsets.UTF_8);
        out.write(count, 0, count.length);
        out.write(head, 0, head.length);
        out.write(body, 0, body.length);
    }

    boolean previewed(Accounts.User u, Appt a) {
        synchronized (previews) {
            return previews.contains(u.id + "|" + a.appointId) || previews.contains(u.id + "|" + a.courseId());
        }
    }

    JSONObject evaluationOf(Accounts.User u, String courseId) {
        synchronized (evaluations) {
            return evaluations.get(u.id + "|" + courseId);
        }
    }

    static String join(JSONArray a, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.size(); i++) {
            sb.append(i == 0 ? "" : sep).append(a.getString(i));
        }
        return sb.toString();
    }

    /** The appointment asked for by appointId, else the user's appointment of courseId. */
    private Appt findAppt(Accounts.User u, Req r) {
        Appt a = appt(u, r.str("appointId"));
        if (a == null && !r.str("courseId").isEmpty()) {
            a = apptOfCourse(u, r.str("courseId"));
        }
        return a;
    }

    // ------------------------------------------------------------------ endpoints

    private Object timestamp() {
        JSONObject o = new JSONObject();
        o.put("timestamp", now());
        return o;
    }

    private JSONObject trialCourse(String textbookId) {
        for (JSONObject c : courses.values()) {
            if (c.getBooleanValue("trial") && c.getString("textbookId").equals(textbookId)) {
                return c;
            }
        }
        return null;
    }

    private boolean bookedTrial(Accounts.User u) {
        for (Appt a : appointments(u)) {
            if (a.course.getBooleanValue("trial")) {
                return true;
            }
        }
        return false;
    }

    /** Course/Appoint/Get: books the trial lesson of a textbook at a slot of the booking page. */
    private Object book(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = trialCourse(r.str("textbookId"));
        if (c == null) {
            throw error("暂无可预约的课程");
        }
        if (bookedTrial(u)) {
            throw new Backend.ApiError(10800, "您已经预约过体验课了");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        long start;
        long end;
        try {
            start = f.parse(r.str("startTime").trim()).getTime() / 1000L;
            end = f.parse(r.str("endTime").trim()).getTime() / 1000L;
        } catch (ParseException e) {
            throw error("预约时间有误");
        }
        if (end <= start || !isSlot(fmt(start, "HH:mm"), fmt(end, "HH:mm"))) {
            throw new Backend.ApiError(10800, "该时间段不可预约，请重新选择");
        }
        if (start <= now()) {
            throw new Backend.ApiError(10800, "该时间段已过，请重新选择");
        }
        Appt a = new Appt(u.id, appointId(c, u), c, start, end);
        synchronized (appts) {
            appointments(u).add(a);
        }
        JSONObject o = new JSONObject(true);
        o.put("appointId", a.appointId);
        o.put("courseId", a.courseId());
        o.put("startTime", start);
        o.put("endTime", end);
        return o;
    }

    private boolean isSlot(String from, String to) {
        JSONObject booking = seed.getJSONObject("booking");
        for (String half : new String[]{"morning", "afternoon"}) {
            JSONArray slots = booking.getJSONArray(half);
            for (int i = 0; i < slots.size(); i++) {
                if (slots.getJSONArray(i).getString(0).equals(from) && slots.getJSONArray(i).getString(1).equals(to)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Page/courseAppoint: the booking page of a textbook's trial lesson. */
    private Object bookingPage(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        if (trialCourse(r.str("textbookId")) == null) {
            throw error("暂无可预约的课程");
        }
        JSONObject booking = seed.getJSONObject("booking");
        JSONObject t = teacher(booking.getString("teacher"));
        boolean booked = bookedTrial(u);
        JSONObject o = new JSONObject(true);
        o.put("teacherId", t.getString("id"));
        o.put("teaPic", t.getString("teaPic"));
        o.put("teacherName", t.getString("name"));
        o.put("title", booking.getString("title"));
        o.put("userLevel", booking.getString("userLevel"));
        for (String half : new String[]{"morning", "afternoon"}) {
            JSONArray slots = booking.getJSONArray(half);
            JSONArray list = new JSONArray();
            for (int i = 0; i < slots.size(); i++) {
                JSONObject tb = new JSONObject(true);
                tb.put("index", i);
                tb.put("startTime", slots.getJSONArray(i).getString(0));
                tb.put("endTime", slots.getJSONArray(i).getString(1));
                tb.put("enable", booked ? 0 : 1);
                list.add(tb);
            }
            o.put(half + "List", list);
        }
        String[] weeks = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        JSONArray dates = new JSONArray();
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < booking.getIntValue("days"); i++) {
            long t0 = cal.getTimeInMillis() / 1000L;
            JSONObject d = new JSONObject(true);
            d.put("dateS", fmt(t0, "dd"));
            d.put("dateM", fmt(t0, "MM-dd"));
            d.put("dateL", fmt(t0, "yyyy-MM-dd"));
            d.put("week", i == 0 ? "今天" : weeks[cal.get(Calendar.DAY_OF_WEEK) - 1]);
            d.put("isToday", i == 0 ? 1 : 0);
            dates.add(d);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        o.put("dateList", dates);
        o.put("activityList", seed.getJSONObject("timetable").getJSONArray("activities"));
        return o;
    }

    /**
     * Page/course: the timetable tab (lessons to come and those held in the last 12 hours, whose
     * lesson page offers the evaluation; trial offer, homework to do, open classes, activities).
     */
    private Object timetable(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject tt = seed.getJSONObject("timetable");
        JSONArray list = new JSONArray();
        List<Appt> mine = new ArrayList<Appt>();
        for (Appt a : appointments(u)) {
            if (now() - a.end < 12 * 3600L && a.start - now() < 15 * 86400L) {
                mine.add(a);
            }
        }
        Collections.sort(mine, new Comparator<Appt>() {
            @Override
            public int compare(Appt x, Appt y) {
                return Long.compare(x.start, y.start);
            }
        });
        if (!mine.isEmpty()) {
            JSONArray beans = new JSONArray();
            for (Appt a : mine) {
                beans.add(courseBean(a.course, a, u));
            }
            list.add(category(1, tt.getString("currentToast"), beans));
        }
        if (!bookedTrial(u)) {
            JSONArray beans = new JSONArray();
            for (JSONObject c : courses.values()) {
                if (c.getBooleanValue("trial")) {
                    JSONObject bean = courseBean(c, null, u);
                    bean.put("courseIndex", beans.size());
                    beans.add(bean);
                }
            }
            // Category 2 is the limited-time offer whose rows lead to the booking page (17200).
            JSONObject buy = category(2, tt.getString("buyToast"), beans);
            buy.put("link", tt.getString("buyLink"));
            list.add(buy);
        }
        // Category 10: the homework of lessons held whose exercises are not done yet.
        TaskApi tasks = TaskApi.of(b);
        JSONArray homework = new JSONArray();
        for (Appt a : appointments(u)) {
            String hw = a.course.getString("homeworkId");
            if (status(a.start, a.end) == 5 && hw != null && !hw.isEmpty() && tasks != null && !tasks.taskDone(u, hw)) {
                homework.add(courseBean(a.course, a, u));
            }
        }
        if (!homework.isEmpty()) {
            list.add(category(10, "", homework));
        }
        JSONArray open = new JSONArray();
        for (JSONObject c : courses.values()) {
            if (c.getBooleanValue("open") && now() < courseEnd(c)) {
                open.add(courseBean(c, apptOfCourse(u, c.getString("courseId")), u));
            }
        }
        if (!open.isEmpty()) {
            list.add(category(5, tt.getString("noticeToast"), open));
        }
        JSONObject boutique = category(8, "", null);
        boutique.put("link", tt.getString("boutiqueLink"));
        boutique.put("pic", tt.getString("boutiquePic"));
        list.add(boutique);
        JSONObject act = category(7, "", null);
        act.put("activityList", tt.getJSONArray("activities"));
        list.add(act);
        JSONObject o = new JSONObject(true);
        o.put("list", list);
        o.put("msgNum", tasks == null ? 0 : tasks.unreadReplies(u));
        return o;
    }

    private JSONObject category(int category, String toast, JSONArray beans) {
        JSONObject t = new JSONObject(true);
        t.put("category", category);
        t.put("toast", toast);
        t.put("serverTime", now());
        t.put("list", beans);
        return t;
    }

    /** Course/getCourseInfo: a course with the user's appointment. */
    private Object courseInfo(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Appt a = findAppt(u, r);
        JSONObject c = a != null ? a.course : course(r.str("courseId"));
        if (c == null) {
            throw error("课程不存在");
        }
        return courseBean(c, a, u);
    }

    /** Course/getPlatCourseHistoryDetail: a past lesson of the user. */
    private Object historyDetail(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Appt a = appt(u, r.str("appointId"));
        if (a == null) {
            a = apptOfCourse(u, r.str("relCourseId"));
        }
        if (a == null) {
            throw error("课程不存在");
        }
        return courseBean(a.course, a, u);
    }

    /** Course/getStudentHistoryCourseList: the user's past lessons, newest first, 10 a page. */
    private Object historyList(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        List<Appt> past = pastLessons(u, false);
        JSONArray items = new JSONArray();
        for (Appt a : Backend.page(past, r.page(), 10)) {
            JSONObject c = a.course;
            JSONObject i = new JSONObject(true);
            i.put("appointId", a.appointId);
            i.put("courseId", a.courseId());
            i.put("lessonName", c.getString("title"));
            // Seconds: LiveHistoryAdapter formats startTime as seconds.
            i.put("startTime", String.valueOf(a.start));
            i.put("textbookId", c.getString("textbookId"));
            i.put("roomId", c.getString("roomId"));
            i.put("relCourseId", a.courseId());
            i.put("bookCover", b.fileUrl("course/cover.png"));
            i.put("courseType", c.getIntValue("courseType"));
            i.put("courseStyle", c.getIntValue("courseStyle"));
            i.put("appointStatus", a.attended ? 1 : 3);
            i.put("appointStatusDesc", a.attended ? "完成" : "缺席");
            items.add(i);
        }
        JSONObject o = new JSONObject(true);
        o.put("page", Math.max(1, (past.size() + 9) / 10));
        o.put("list", items);
        return o;
    }

    private List<Appt> pastLessons(Accounts.User u, boolean only1v4) {
        List<Appt> past = new ArrayList<Appt>();
        for (Appt a : appointments(u)) {
            if (now() >= a.end && (!only1v4 || a.course.getIntValue("courseStyle") == 9)) {
                past.add(a);
            }
        }
        Collections.sort(past, new Comparator<Appt>() {
            @Override
            public int compare(Appt x, Appt y) {
                return Long.compare(y.start, x.start);
            }
        });
        return past;
    }

    /**
     * Course/getStuCourseList: "1V4Course" (the 1-to-4 class the user has chosen, or how to
     * choose one), "1V4History" (its past lessons) or a course category tab (10 a page).
     */
    private Object studentCourses(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String tab = r.str("tabType");
        int page = r.page();
        JSONObject o = new JSONObject(true);
        JSONArray list = new JSONArray();
        int total;
        if ("1V4Course".equals(tab)) {
            for (Appt a : appointments(u)) {
                if (a.course.getIntValue("courseStyle") == 9 && now() < a.end) {
                    list.add(courseBean(a.course, a, u));
                }
            }
            JSONObject info = seed.getJSONObject("lesson1v4");
            o.put("choseStatus", list.isEmpty() ? 0 : 1);
            if (list.isEmpty()) {
                o.put("unChosed", info.getJSONObject("unChosed"));
            } else {
                o.put("chosed", info.getJSONObject("chosed"));
            }
            total = 1;
        } else if ("1V4History".equals(tab)) {
            List<Appt> past = pastLessons(u, true);
            for (Appt a : Backend.page(past, page, 10)) {
                list.add(courseBean(a.course, a, u));
            }
            total = Math.max(1, (past.size() + 9) / 10);
        } else {
            JSONArray ids = seed.getJSONObject("courseLists").getJSONArray(tab);
            List<JSONObject> all = new ArrayList<JSONObject>();
            for (int i = 0; ids != null && i < ids.size(); i++) {
                JSONObject c = course(ids.getString(i));
                if (c != null) {
                    all.add(courseBean(c, apptOfCourse(u, c.getString("courseId")), u));
                }
            }
            list.addAll(Backend.page(all, page, 10));
            total = Math.max(1, (all.size() + 9) / 10);
            o.put("tab", seed.getJSONArray("courseTabs"));
            o.put("hasMultiTab", 1);
        }
        o.put("currentPageNum", page);
        o.put("pageSize", 10);
        o.put("totalPageNum", total);
        o.put("list", list);
        o.put("list1V4", list);
        o.put("isHidden", false);
        return o;
    }

    /** Course/getOpenList: the open classes still to come. */
    private Object openList(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONArray list = new JSONArray();
        for (JSONObject c : courses.values()) {
            if (c.getBooleanValue("open") && now() < courseEnd(c)) {
                list.add(courseBean(c, apptOfCourse(u, c.getString("courseId")), u));
            }
        }
        return list;
    }

    /** Course/carefullyChosenCourse: the boutique page (banners and entries). */
    private Object chosenCourses(Req r) throws Backend.ApiError {
        r.needUser();
        JSONObject chosen = seed.getJSONObject("chosen");
        JSONObject o = new JSONObject(true);
        o.put("bannerList", chosen.getJSONArray("bannerList"));
        o.put("dialog", new JSONArray());
        o.put("courseList", chosen.getJSONArray("courseList"));
        return o;
    }

    /** Course/getEvaluation: the star levels and reasons of a course's evaluation. */
    private Object evaluation(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = course(r.str("courseId"));
        if (c == null) {
            throw error("课程不存在");
        }
        Appt a = apptOfCourse(u, c.getString("courseId"));
        JSONObject o = new JSONObject(true);
        JSONArray levels = seed.getJSONArray("evaluation");
        JSONArray starList = new JSONArray();
        for (int i = 0; i < levels.size(); i++) {
            JSONObject l = levels.getJSONObject(i);
            JSONObject s = new JSONObject(true);
            s.put("num", l.getString("num"));
            s.put("info", l.getString("info"));
            s.put("tagInfo", l.getString("tagInfo"));
            JSONArray tags = new JSONArray();
            JSONArray names = l.getJSONArray("tags");
            for (int k = 0; k < names.size(); k++) {
                JSONObject t = new JSONObject(true);
                t.put("tagId", (i + 1) * 10 + k + 1);
                t.put("tagName", names.getString(k));
                tags.add(t);
            }
            s.put("tagList", tags);
            starList.add(s);
        }
        o.put("starList", starList);
        o.put("picUrl", b.fileUrl("course/cover.png"));
        o.put("courseId", c.getString("courseId"));
        o.put("title", c.getString("title"));
        o.put("starNum", String.valueOf(starsIn(u, c.getString("courseId"))));
        o.put("courseType", c.getIntValue("courseType"));
        o.put("startTime", a != null ? a.start : courseStart(c));
        o.put("endTime", a != null ? a.end : courseEnd(c));
        return o;
    }

    /**
     * Course/uploadEvaluation: a star rating (1 to 5) with reasons and words, or (from the AI
     * class) the class's operation record (opArr).
     */
    private Object uploadEvaluation(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        if (!r.str("opArr").isEmpty()) {
            return videoRecord(r);
        }
        JSONObject c = course(r.str("courseId"));
        if (c == null) {
            throw error("课程不存在");
        }
        int star = toInt(r.str("star"), 0);
        if (star < 1 || star > 5) {
            throw error("请选择星级");
        }
        JSONObject ev = new JSONObject(true);
        ev.put("star", star);
        ev.put("tagId", r.str("tagId"));
        ev.put("content", r.str("content"));
        synchronized (evaluations) {
            evaluations.put(u.id + "|" + c.getString("courseId"), ev);
        }
        return ev;
    }

    /** Course/Share/afterClassGetInfo: keeps the class record and answers the share card. */
    private Object afterClassInfo(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Appt a = appt(u, r.str("appointId"));
        if (a == null) {
            throw error("课程不存在");
        }
        int inTime = toInt(r.str("inTime"), 0);
        int answers = toInt(r.str("answerTimes"), 0);
        int talks = toInt(r.str("interactiveTimes"), 0);
        JSONObject rec = new JSONObject(true);
        rec.put("inTime", inTime);
        rec.put("answerTimes", answers);
        rec.put("interactiveTimes", talks);
        rec.put("star", 1 + (answers > 0 ? 1 : 0) + (talks > 0 ? 1 : 0));
        int count = 0;
        long time = 0;
        long answered = 0;
        synchronized (classRecords) {
            classRecords.put(u.id + "|" + a.appointId, rec);
            for (Map.Entry<String, JSONObject> e : classRecords.entrySet()) {
                if (e.getKey().startsWith(u.id + "|")) {
                    count++;
                    time += e.getValue().getIntValue("inTime");
                    answered += e.getValue().getIntValue("answerTimes");
                }
            }
        }
        a.attended = true;
        studied(u);
        JSONObject o = new JSONObject(true);
        o.put("appointId", a.appointId);
        o.put("getStar", rec.getIntValue("star"));
        o.put("interactiveTimes", String.valueOf(talks));
        o.put("accumCourseNum", String.valueOf(count));
        o.put("accumCourseTime", String.valueOf((time + 59) / 60));
        o.put("accumAnswerTimes", String.valueOf(answered));
        o.put("shareTitle", seed.getJSONObject("share").getString("title"));
        // The app shows shareUrl as a picture (the share card's code), Base64 encoded.
        o.put("shareUrl", Base64.getEncoder().encodeToString(file("course/boutique.png")));
        return o;
    }

    /** Course/Share/afterClassShareSuccess: the class's stars, once, after the card is shared. */
    private Object afterClassStars(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String appointId = r.str("appointId");
        JSONObject rec;
        synchronized (classRecords) {
            rec = classRecords.get(u.id + "|" + appointId);
        }
        Appt a = appt(u, appointId);
        if (rec == null || a == null) {
            throw error("上完课才能领取星星哦");
        }
        JSONObject o = new JSONObject(true);
        boolean first;
        synchronized (starsTaken) {
            first = starsTaken.add(u.id + "|" + appointId);
        }
        if (first) {
            int stars = rec.getIntValue("star");
            addCourseStars(u, a.courseId(), stars);
            o.put("getStar", stars);
            o.put("text", "分享成功，获得" + stars + "颗星星");
            TaskApi tasks = TaskApi.of(b);
            if (tasks != null) {
                tasks.shared(u);
            }
        } else {
            o.put("getStar", 0);
            o.put("text", "这节课的星星已经领取过了");
        }
        return o;
    }

    /** Course/addPreviewRecord: the lesson's preview is done. */
    private Object previewRecord(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Appt a = findAppt(u, r);
        if (a == null) {
            throw error("课程不存在");
        }
        synchronized (previews) {
            previews.add(u.id + "|" + a.appointId);
        }
        studied(u);
        return new JSONObject();
    }

    /** Course/getPreCourseList: the lesson's preview (video, words, sentences, dialogue). */
    private Object previewList(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Appt a = findAppt(u, r);
        JSONObject c = a != null ? a.course : null;
        if (c == null) {
            for (JSONObject x : courses.values()) {
                if (x.getString("textbookId").equals(r.str("textbookId"))) {
                    c = x;
                    break;
                }
            }
        }
        if (c == null) {
            throw error("课程不存在");
        }
        String courseId = c.getString("courseId");
        JSONObject o = new JSONObject(true);
        o.put("classTaskCourseId", courseId);
        o.put("courseId", courseId);
        o.put("courseName", c.getString("title"));
        o.put("courseVideo", "");
        o.put("yinJie", dictionary(courseTexts(c)));
        o.put("isFinish", a != null && previewed(u, a) ? 2 : 0);
        JSONArray words = new JSONArray();
        JSONArray w = c.getJSONArray("words");
        for (int i = 0; i < w.size(); i++) {
            JSONObject info = seed.getJSONObject("words").getJSONObject(w.getString(i));
            JSONObject pw = new JSONObject(true);
            pw.put("wordId", courseId + "w" + (i + 1));
            pw.put("word", w.getString(i));
            pw.put("wordMean", info == null ? "" : info.getString("mean"));
            pw.put("wordSound", tone());
            pw.put("phonetic", info == null ? "" : info.getString("phonetic"));
            pw.put("img", b.fileUrl("task/word.png"));
            pw.put("isAdd", "0");
            JSONArray ex = new JSONArray();
            if (info != null) {
                JSONObject e = new JSONObject(true);
                e.put("exampleEN", info.getString("example"));
                e.put("exampleCH", info.getString("exampleCh"));
                e.put("exampleSound", tone());
                ex.add(e);
            }
            pw.put("example", ex);
            words.add(pw);
        }
        o.put("prepWords", words);
        JSONArray sentences = new JSONArray();
        JSONArray s = c.getJSONArray("sentences");
        for (int i = 0; i < s.size(); i++) {
            JSONObject ps = new JSONObject(true);
            ps.put("sentenceId", courseId + "s" + (i + 1));
            ps.put("sentenceEn", s.getJSONObject(i).getString("en"));
            ps.put("sentenceZh", s.getJSONObject(i).getString("cn"));
            ps.put("sentenceSound", tone());
            sentences.add(ps);
        }
        o.put("preSentences", sentences);
        JSONArray dialogue = new JSONArray();
        JSONArray d = c.getJSONArray("dialogue");
        for (int i = 0; d != null && i < d.size(); i++) {
            JSONObject line = new JSONObject(true);
            line.put("name", d.getJSONObject(i).getString("name"));
            line.put("content", d.getJSONObject(i).getString("content"));
            line.put("mp3Url", tone());
            dialogue.add(line);
        }
        o.put("dialogue", dialogue);
        return o;
    }

    /**
     * Course/listMembership: who is in the class (groups of two for grouped lessons, labels 12,
     * 18 and 24), the server time, the pass score and the lesson's dictionary.
     */
    private Object members(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Appt a = findAppt(u, r);
        JSONObject c = a != null ? a.course : course(r.str("courseId"));
        if (c == null) {
            throw error("课程不存在");
        }
        String courseId = c.getString("courseId");
        JSONArray students = new JSONArray();
        JSONObject self = new JSONObject(true);
        long selfId = toLong(u.id, 0);
        self.put("uid", selfId);
        self.put("userId", selfId);
        self.put("avatar", avatar(u).getString("path"));
        self.put("name", name(u));
        self.put("role", 0);
        self.put("star", starsIn(u, courseId));
        students.add(self);
        JSONArray mates = seed.getJSONArray("classmates");
        for (int i = 0; i < mates.size(); i++) {
            JSONObject m = mates.getJSONObject(i);
            JSONObject s = new JSONObject(true);
            s.put("uid", m.getLongValue("userId"));
            s.put("userId", m.getLongValue("userId"));
            s.put("avatar", m.getString("avatar"));
            s.put("name", m.getString("name"));
            s.put("role", 0);
            s.put("star", 0);
            students.add(s);
        }
        JSONObject o = new JSONObject(true);
        o.put("courseId", courseId);
        o.put("courseType", c.getIntValue("courseType"));
        o.put("lessonLabel", c.getIntValue("lessonLabel"));
        o.put("classId", "cls" + c.getString("roomId"));
        o.put("roomId", c.getString("roomId"));
        o.put("serverTime", now());
        o.put("point", seed.getIntValue("passScore"));
        o.put("dic", dictUrl(c));
        if (isGrouped(c)) {
            JSONObject t = teacher(c.getJSONArray("teachers").getString(0));
            JSONArray groups = new JSONArray();
            for (int i = 0; i < students.size(); i += 2) {
                JSONObject g = new JSONObject(true);
                g.put("groupId", i / 2 + 1);
                g.put("groupName", "Group " + (i / 2 + 1));
                g.put("teaUid", t.getString("id"));
                g.put("teaId", t.getString("id"));
                g.put("teaName", t.getString("name"));
                g.put("teaRole", t.getIntValue("teaType"));
                g.put("star", 0);
                JSONArray members = new JSONArray();
                members.add(students.get(i));
                if (i + 1 < students.size()) {
                    members.add(students.get(i + 1));
                }
                g.put("stuList", members);
                groups.add(g);
            }
            o.put("hasGroup", 1);
            o.put("list", groups);
        } else {
            o.put("hasGroup", 0);
            o.put("list", students);
        }
        return o;
    }

    /** Course/getSwitchTeacherInfo: the teacher now in charge of the class. */
    private Object switchTeacher(Req r) throws Backend.ApiError {
        r.needUser();
        JSONObject c = course(r.str("courseId"));
        if (c == null) {
            throw error("课程不存在");
        }
        JSONObject o = new JSONObject();
        o.put("teacherId", teacher(c.getJSONArray("teachers").getString(0)).getLongValue("id"));
        return o;
    }

    /** Course/uploadStuStars: stars won in class (sent again by SyncManager until answered). */
    private Object uploadStars(Req r) throws Backend.ApiError {
        Accounts.User u = userOr(r, "uid");
        int stars = toInt(r.str("stars"), -1);
        if (stars < 0) {
            throw error("星星数有误");
        }
        addCourseStars(u, r.str("courseId"), stars);
        JSONObject o = new JSONObject();
        o.put("star", stat(u).getIntValue("star"));
        return o;
    }

    /** Course/videoCourseExercise: the AI class's exercise record and the stars it won. */
    private Object aiExercise(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONArray exercise;
        try {
            exercise = JSON.parseArray(r.str("exercise"));
        } catch (RuntimeException e) {
            throw error("练习记录有误");
        }
        String lesson = r.str("lessonId");
        String courseId = lesson;
        for (JSONObject c : courses.values()) {
            if (c.getString("roomId").equals(lesson) || c.getString("courseId").equals(lesson)) {
                courseId = c.getString("courseId");
            }
        }
        int stars = Math.max(0, toInt(r.str("getStar"), 0));
        addCourseStars(u, courseId, stars);
        JSONObject rec = new JSONObject(true);
        rec.put("userId", u.id);
        rec.put("courseId", courseId);
        rec.put("exercise", exercise);
        rec.put("getStar", stars);
        synchronized (opRecords) {
            opRecords.add(rec);
        }
        studied(u);
        return new JSONObject();
    }

    /** Course/videoCourseRecord and videoCourseOperRecord: a class's operation record (attendance). */
    private Object videoRecord(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Appt a = findAppt(u, r);
        if (a == null) {
            throw error("课程不存在");
        }
        JSONArray ops;
        try {
            ops = JSON.parseArray(r.str("opArr"));
        } catch (RuntimeException e) {
            throw error("上课记录有误");
        }
        JSONObject rec = new JSONObject(true);
        rec.put("userId", u.id);
        rec.put("appointId", a.appointId);
        rec.put("startTime", r.str("startTime"));
        rec.put("endTime", r.str("endTime"));
        rec.put("opArr", ops);
        synchronized (opRecords) {
            opRecords.add(rec);
        }
        a.attended = true;
        studied(u);
        return new JSONObject();
    }

    /** Course/getVacationTask: the punch clock (days studied so far). */
    private Object vacationTask(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject v = seed.getJSONObject("vacation");
        JSONObject o = new JSONObject(true);
        o.put("h5Url", v.getString("h5Url"));
        o.put("avatar", avatar(u).getString("path"));
        o.put("totalNum", String.valueOf(studyDayCount(u)));
        o.put("rule", v.getJSONObject("rule"));
        o.put("share", v.getJSONObject("share"));
        o.put("wording", v.getJSONArray("wording"));
        return o;
    }

    /** activity/queryVideoList: a page (4 a page) of a video kind's videos with their play counts. */
    private Object babyShow(Req r) throws Backend.ApiError {
        r.needUser();
        JSONObject kind = seed.getJSONObject("babyShow").getJSONObject(r.str("videoType"));
        if (kind == null) {
            throw error("没有这类视频");
        }
        List<Object> all = kind.getJSONArray("videos");
        int page = r.page();
        JSONArray videos = new JSONArray();
        for (Object x : Backend.page(all, page, 4)) {
            JSONObject v = (JSONObject) x;
            JSONObject item = new JSONObject(true);
            JSONObject content = new JSONObject(true);
            content.put("type", "video");
            content.put("value", b.fileUrl("course/" + v.getString("id") + ".mp4"));
            content.put("cover", b.fileUrl("course/cover.png"));
            content.put("width", 640);
            content.put("height", 360);
            content.put("time", 30);
            item.put("video", content);
            item.put("id", v.getString("id"));
            item.put("title", v.getString("title"));
            item.put("videoDesc", v.getString("videoDesc"));
            item.put("videoType", r.str("videoType"));
            item.put("praiseNum", "0");
            item.put("isPraise", 0);
            synchronized (playNums) {
                Integer n = playNums.get(v.getString("id"));
                item.put("playNum", n == null ? 0 : n);
            }
            item.put("created", v.getString("created"));
            videos.add(item);
        }
        JSONObject o = new JSONObject(true);
        o.put("videoType", toInt(r.str("videoType"), 0));
        o.put("videoTitle", kind.getString("title"));
        o.put("videoList", videos);
        o.put("pageNo", page);
        o.put("totalPage", Math.max(1, (all.size() + 3) / 4));
        return o;
    }

    /**
     * activity/uploadPlayNum: one more play of a video. Its id comes under the app's blank key
     * (the app also sends other ids there, such as a forum tag): every id is counted.
     */
    private Object playNum(Req r) throws Backend.ApiError {
        String id = r.str("");
        if (id.isEmpty()) {
            throw error("视频不存在");
        }
        JSONObject o = new JSONObject();
        synchronized (playNums) {
            Integer n = playNums.get(id);
            playNums.put(id, n == null ? 1 : n + 1);
            o.put("playNum", playNums.get(id));
        }
        return o;
    }
}
