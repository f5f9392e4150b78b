/*
 * Part of the backend stand-in (see Backend): the endpoints of homework, tasks, exams, teacher
 * tools, foreign-teacher homework and class activity, from data/task.json. Each student's progress
 * (stars per sentence, tests, answers, exams, recordings, photos), the teachers' assignments and
 * red flags, and the class activity (tasks, treasure boxes, rankings, records) are kept in memory
 * and change what later calls answer. Lesson packages are built on request (a zip with
 * answers.json, answers.dic, <id>.dic, pic/ and audio/) and served from the uploads. Tests
 * (monthly, new-pupil, custom and the holiday games' levels) have their questions in "papers";
 * a test's package (its pictures and sounds at the root, answers.dic) is built on request too.
 * Paid homework ("paid": true) answers payStatus 1 (locked for users who have not bought), unless
 * a test puts the user's id into PAID_USERS.
 * Classes and who is in them come from data/users.json ("classes"; a user's info.classId, a
 * teacher's classes by teacherId or info.teachClassIds).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TaskApi {

    /** Users a test has marked as having paid: their paid homework answers payStatus 0. */
    public static final Set<String> PAID_USERS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private static final Map<Backend, TaskApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<Backend, TaskApi>());

    /** The task area of a running server (for tests that read what a pupil handed in). */
    public static TaskApi of(Backend b) {
        return INSTANCES.get(b);
    }

    /** The answer a pupil handed in for a quick exercise ({"score": 0-100, "user": ...}), or null. */
    public synchronized JSONObject answer(String userId, String taskId) {
        Progress p = progress.get(userId + "|" + taskId);
        return p == null ? null : p.answer;
    }

    private static final String[] PATHS = {
            "/client/Examination/getExamList",
            "/client/Examination/getExaminationReport",
            "/client/Homework/getHomeworkDetail",
            "/client/Homework/history",
            "/client/Homework/share",
            "/client/Homework/uploadPractice",
            "/client/Homework/uploadQuiz",
            "/client/Homework/uploadWeixinAnswer",
            "/client/StudentTask/changeClassNickName",
            "/client/StudentTask/cityRankingList",
            "/client/StudentTask/classInfo",
            "/client/StudentTask/classRankingList",
            "/client/StudentTask/classWinnerReceive",
            "/client/StudentTask/dynamics",
            "/client/StudentTask/getMyTaskList",
            "/client/StudentTask/getMyTaskNum",
            "/client/StudentTask/receiveAward",
            "/client/Teacher/assignHomework",
            "/client/Teacher/attendTaskDetail",
            "/client/Teacher/checkHomework",
            "/client/Teacher/doAssign",
            "/client/Teacher/doCheckHomework",
            "/client/Teacher/homework",
            "/client/Teacher/homeworkInfo",
            "/client/Teacher/remindDoHomework",
            "/client/Teacher/reports",
            "/client/Teacher/stuHomeworkList",
            "/client/homework/dest/exercises",
            "/client/homework/dest/exercisesSubmit",
            "/client/homework/dest/packages",
            "/client/homework/dest/sets",
            "/client/homework/dest/voice",
            "/client/homework/dest/voiceSubmit",
            "/client/redFlag/askForRedflagByStudent",
            "/client/redFlag/getRecentRedFlagStaus",
            "/client/redFlag/rewardRedFlagByTeacher",
            "/client/star/getUserStarNum",
            "/client/homework/dest/voiceReplyView",
            "/client/HappyPractice/index",
            "/client/Examination/getExamBook",
            "/client/Examination/getExamination",
            "/client/Examination/stuReportList",
    };

    /** A student's work on one homework task. */
    static class Progress {
        final Map<String, Integer> stars = new LinkedHashMap<String, Integer>();
        int quizStar;
        boolean quizDone;
        boolean shared;
        JSONObject answer;
        String answers;
    }

    /** A teacher's assignment of one of his tasks. */
    static class Assignment {
        final Set<String> classIds = new HashSet<String>();
        long time;
        String info = "";
        boolean reminded;
        boolean checked;
        final Set<String> asked = new HashSet<String>();
        final Set<String> awarded = new HashSet<String>();
    }

    /** A student's state of one foreign-teacher homework entry. */
    static class DestState {
        boolean submitted;
        boolean replyViewed;
        final Set<String> viewedReplies = new HashSet<String>();
        final Map<String, String> records = new HashMap<String, String>();
        final List<String> pictures = new ArrayList<String>();
    }

    /** One line of the class activity record. */
    static class Event {
        final String userId;
        final long time;
        final String category;
        final String desc;
        final int award;

        Event(String userId, long time, String category, String desc, int award) {
            this.userId = userId;
            this.time = time;
            this.category = category;
            this.desc = desc;
            this.award = award;
        }
    }

    final Backend b;
    final JSONObject seed;
    private final Map<String, JSONObject> tasks = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> packages = new HashMap<String, String>();
    private final Map<String, Progress> progress = new HashMap<String, Progress>();
    private final Map<String, Assignment> assignments = new HashMap<String, Assignment>();
    private final Map<String, JSONObject> examResults = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> dubs = new HashMap<String, JSONObject>();
    private final Map<String, DestState> dest = new HashMap<String, DestState>();
    private final Map<String, Integer> activity = new HashMap<String, Integer>();
    private final Set<String> claims = new HashSet<String>();
    private final Set<String> practiced = new HashSet<String>();
    private final Set<String> sharedWeeks = new HashSet<String>();
    private final Map<String, String> classNames = new HashMap<String, String>();
    private final Set<String> winners = new HashSet<String>();
    private final List<Event> events = new ArrayList<Event>();
    private final Map<String, String> lastTask = new HashMap<String, String>();

    private TaskApi(Backend b) {
        this.b = b;
        this.seed = b.seed("task");
        JSONArray list = seed.getJSONArray("tasks");
        for (int i = 0; i < list.size(); i++) {
            tasks.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
    }

    static void register(final Backend b) {
        final TaskApi api = new TaskApi(b);
        INSTANCES.put(b, api);
        for (int i = 0; i < PATHS.length; i++) {
            final int op = i;
            b.route(PATHS[i], new Backend.Api() {
                @Override
                public Object call(Req r) throws Backend.ApiError {
                    synchronized (api) {
                        return CourseApi.fresh(api.dispatch(op, r));
                    }
                }
            });
        }
    }

    private Object dispatch(int op, Req r) throws Backend.ApiError {
        switch (op) {
            case 0: return examList(r);
            case 1: return examReport(r);
            case 2: return taskDetail(r);
            case 3: return history(r);
            case 4: return share(r);
            case 5: return uploadPractice(r);
            case 6: return uploadQuiz(r);
            case 7: return uploadAnswer(r);
            case 8: return changeNickName(r);
            case 9: return cityRanking(r);
            case 10: return classInfo(r);
            case 11: return classRanking(r);
            case 12: return winnerReceive(r);
            case 13: return dynamics(r);
            case 14: return activityHome(r);
            case 15: return activityNum(r);
            case 16: return receiveAward(r);
            case 17: return assignHomework(r);
            case 18: return attendDetail(r);
            case 19: return checkHomework(r);
            case 20: return doAssign(r);
            case 21: return doCheck(r);
            case 22: return teacherTasks(r);
            case 23: return homeworkInfo(r);
            case 24: return remind(r);
            case 25: return reports(r);
            case 26: return studentHomework(r);
            case 27: return exercises(r);
            case 28: return exercisesSubmit(r);
            case 29: return destPackages(r);
            case 30: return destSets(r);
            case 31: return destVoice(r);
            case 32: return voiceSubmit(r);
            case 33: return askFlag(r);
            case 34: return flagStatus(r);
            case 35: return awardFlag(r);
            case 36: return starNum(r);
            case 37: return replyView(r);
            case 39: return examBook(r);
            case 40: return examination(r);
            case 41: return learnReports(r);
            default: return practiceHub(r);
        }
    }

    private CourseApi courses() {
        return CourseApi.of(b);
    }

    static Backend.ApiError error(String msg) {
        return CourseApi.error(msg);
    }

    // ------------------------------------------------------------------ classes and people

    private JSONArray classes() {
        try {
            JSONArray a = b.seed("users").getJSONArray("classes");
            return a == null ? new JSONArray() : a;
        } catch (RuntimeException e) {
            return new JSONArray();
        }
    }

    private JSONObject classOf(String classId) {
        JSONArray all = classes();
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getString("id").equals(classId)) {
                return all.getJSONObject(i);
            }
        }
        if (classId == null || classId.isEmpty()) {
            return null;
        }
        JSONObject c = new JSONObject();
        c.put("id", classId);
        c.put("name", "班级" + classId);
        c.put("school", "");
        return c;
    }

    static String classId(Accounts.User u) {
        String id = u.info.getString("classId");
        return id == null ? "" : id;
    }

    static boolean isTeacherRole(Accounts.User u) {
        return "teacher".equals(u.info.getString("role"));
    }

    /** The students of a class (users whose classId it is, teachers left out). */
    private List<Accounts.User> students(String classId) {
        List<Accounts.User> list = new ArrayList<Accounts.User>();
        for (Accounts.User u : b.accounts.all()) {
            if (!classId.isEmpty() && classId.equals(classId(u)) && !isTeacherRole(u)) {
                list.add(u);
            }
        }
        return list;
    }

    private List<String> teacherClasses(Accounts.User u) {
        List<String> ids = new ArrayList<String>();
        JSONArray all = classes();
        for (int i = 0; i < all.size(); i++) {
            if (u.id.equals(all.getJSONObject(i).getString("teacherId"))) {
                ids.add(all.getJSONObject(i).getString("id"));
            }
        }
        JSONArray extra = u.info.getJSONArray("teachClassIds");
        for (int i = 0; extra != null && i < extra.size(); i++) {
            if (!ids.contains(extra.getString(i))) {
                ids.add(extra.getString(i));
            }
        }
        return ids;
    }

    private Accounts.User needTeacher(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        if (!isTeacherRole(u) && teacherClasses(u).isEmpty()) {
            throw error("只有老师可以使用这个功能");
        }
        return u;
    }

    private JSONObject needClass(Accounts.User u) throws Backend.ApiError {
        JSONObject c = classOf(classId(u));
        if (c == null) {
            throw error("你还没有加入班级");
        }
        return c;
    }

    // ------------------------------------------------------------------ homework tasks

    private JSONObject task(String id) {
        return id == null ? null : tasks.get(id);
    }

    private Progress prog(Accounts.User u, String taskId) {
        String key = u.id + "|" + taskId;
        Progress p = progress.get(key);
        if (p == null) {
            p = new Progress();
            progress.put(key, p);
        }
        return p;
    }

    private int wordCount(JSONObject t) {
        int n = 0;
        JSONArray items = t.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            n += items.getJSONObject(i).getIntValue("type") == 1 ? 1 : 0;
        }
        return n;
    }

    private int myStar(Accounts.User u, JSONObject t) {
        int sum = 0;
        for (Integer s : prog(u, t.getString("id")).stars.values()) {
            sum += s;
        }
        return sum;
    }

    /** Whether the student has finished the task (a test, an answer, every sentence or the dub). */
    boolean taskDone(Accounts.User u, String taskId) {
        JSONObject t = task(taskId);
        if (t == null) {
            return false;
        }
        synchronized (this) {
            Progress p = prog(u, taskId);
            if (p.quizDone || p.answer != null) {
                return true;
            }
            if (t.getIntValue("category") == 4) {
                return dubs.containsKey(u.id + "|" + t.getString("dubId")) || DubApi.of(b).published(u.id, t.getString("dubId")) >= 0;
            }
            JSONArray items = t.getJSONArray("items");
            if (items == null || items.isEmpty()) {
                return false;
            }
            for (int i = 0; i < items.size(); i++) {
                Integer s = p.stars.get(items.getJSONObject(i).getString("id"));
                if (s == null || s == 0) {
                    return false;
                }
            }
            return true;
        }
    }

    private int score(Accounts.User u, JSONObject t) {
        Progress p = prog(u, t.getString("id"));
        if (p.answer != null) {
            return p.answer.getIntValue("score");
        }
        if (t.getIntValue("category") == 4) {
            JSONObject d = dubs.get(u.id + "|" + t.getString("dubId"));
            return d == null ? Math.max(0, DubApi.of(b).published(u.id, t.getString("dubId"))) : d.getIntValue("score");
        }
        int words = wordCount(t);
        if (p.quizDone && words > 0) {
            return Math.min(100, p.quizStar * 100 / words);
        }
        JSONArray items = t.getJSONArray("items");
        return items == null || items.isEmpty() ? 0 : myStar(u, t) * 100 / (items.size() * 3);
    }

    private boolean visible(Accounts.User u, JSONObject t) {
        if (!t.getBooleanValue("hidden")) {
            return true;
        }
        String cid = classId(u);
        for (Map.Entry<String, Assignment> e : assignments.entrySet()) {
            if (e.getValue().classIds.contains(cid) && teacherTaskHas(e.getKey().substring(e.getKey().indexOf('|') + 1), t.getString("id"))) {
                return true;
            }
        }
        return false;
    }

    private boolean teacherTaskHas(String teacherTaskId, String taskId) {
        JSONObject tt = teacherTask(teacherTaskId);
        if (tt == null) {
            return false;
        }
        JSONArray items = tt.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            if (taskId.equals(items.getJSONObject(i).getString("id"))) {
                return true;
            }
        }
        return false;
    }

    static long mondayOf(int weeksAgo) {
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() / 1000L > CourseApi.now()) {
            c.add(Calendar.WEEK_OF_YEAR, -1);
        }
        c.add(Calendar.WEEK_OF_YEAR, -weeksAgo);
        return c.getTimeInMillis() / 1000L;
    }

    static String weekInfo(int weeksAgo) {
        long monday = mondayOf(weeksAgo);
        return CourseApi.fmt(monday, "MM.dd") + "-" + CourseApi.fmt(monday + 6 * 86400L, "MM.dd");
    }

    /** The current week, as a key. */
    static String week() {
        return String.valueOf(mondayOf(0));
    }

    private boolean locked(Accounts.User u, JSONObject t) {
        return t.getBooleanValue("paid") && !PAID_USERS.contains(u.id);
    }

    /** The lesson package of a read-aloud task, built once: the sentences, their pictures, sounds and dictionary. */
    private String packageUrl(JSONObject t) {
        String id = t.getString("id");
        String url = packages.get(id);
        if (url == null) {
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            JSONArray items = t.getJSONArray("items");
            JSONArray answers = new JSONArray();
            List<String> texts = new ArrayList<String>();
            byte[] pic = courses().file("task/word.png");
            byte[] sound = CourseApi.wav(600);
            for (int i = 0; i < items.size(); i++) {
                JSONObject it = items.getJSONObject(i);
                JSONObject s = new JSONObject(true);
                s.put("id", it.getString("id"));
                s.put("en", it.getString("en"));
                s.put("cn", it.getString("cn"));
                s.put("voice", "audio/" + it.getString("id") + ".wav");
                s.put("pic", "pic/" + it.getString("id") + ".png");
                s.put("order", i + 1);
                s.put("type", it.getIntValue("type"));
                answers.add(s);
                texts.add(it.getString("en"));
                files.put("pic/" + it.getString("id") + ".png", pic);
                files.put("audio/" + it.getString("id") + ".wav", sound);
            }
            byte[] dic = CourseApi.dictionary(texts).getBytes(StandardCharsets.UTF_8);
            files.put("answers.json", answers.toJSONString().getBytes(StandardCharsets.UTF_8));
            files.put("answers.dic", dic);
            files.put(id + ".dic", dic);
            url = b.saveUpload("task_" + id + "_" + seed.getIntValue("version") + ".zip", CourseApi.zip(files));
            packages.put(id, url);
        }
        return url;
    }

    /** The dictionary package of a read-aloud WeChat task: a zip holding <id>.dic. */
    private String dictZipUrl(JSONObject t) {
        String id = t.getString("id");
        String url = packages.get(id);
        if (url == null) {
            List<String> texts = new ArrayList<String>();
            texts.add(t.getJSONObject("weixin").getString("sentence"));
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            files.put(id + ".dic", CourseApi.dictionary(texts).getBytes(StandardCharsets.UTF_8));
            url = b.saveUpload("dict_" + id + "_" + seed.getIntValue("version") + ".zip", CourseApi.zip(files));
            packages.put(id, url);
        }
        return url;
    }

    private int completedNum(JSONObject t) {
        int n = 0;
        for (Accounts.User u : b.accounts.all()) {
            n += taskDone(u, t.getString("id")) ? 1 : 0;
        }
        return n;
    }

    private JSONObject shareLink(String title, String url) {
        JSONObject s = new JSONObject(true);
        s.put("title", title);
        s.put("subTitle", "一起来学英语吧");
        s.put("content", "我完成了英语练习，快来看看吧");
        s.put("url", url);
        s.put("icon", b.fileUrl("task/cover.png"));
        s.put("channel", "1,2,3");
        s.put("type", 1);
        return s;
    }

    /** TaskBeans.TaskBean of a task for a student. */
    private JSONObject taskBean(Accounts.User u, JSONObject t) {
        String id = t.getString("id");
        int category = t.getIntValue("category");
        Progress p = prog(u, id);
        JSONObject o = new JSONObject(true);
        o.put("id", category == 4 ? t.getString("dubId") : id);
        o.put("category", category);
        o.put("enName", t.getString("enName"));
        o.put("cnName", t.getString("cnName"));
        o.put("cover", b.fileUrl("task/cover.png"));
        o.put("logo", b.fileUrl("task/cover.png"));
        o.put("packageUrl", t.containsKey("items") ? packageUrl(t) : "");
        o.put("payStatus", locked(u, t) ? 1 : 0);
        boolean done = taskDone(u, id);
        int score = score(u, t);
        o.put("doneStatus", done);
        o.put("myScore", String.valueOf(score));
        o.put("beatRate", done ? Math.min(99, score * 9 / 10) : 0);
        JSONArray items = t.getJSONArray("items");
        int size = items == null ? 0 : items.size();
        o.put("totalStar", size * 3);
        o.put("myStar", myStar(u, t));
        o.put("quizStar", p.quizStar);
        o.put("totalQuizStar", wordCount(t));
        JSONArray detail = new JSONArray();
        int practicedItems = 0;
        for (int i = 0; i < size; i++) {
            String sid = items.getJSONObject(i).getString("id");
            JSONObject d = new JSONObject(true);
            Integer s = p.stars.get(sid);
            d.put("id", sid);
            d.put("star", s == null ? 0 : s);
            practicedItems += s != null && s > 0 ? 1 : 0;
            detail.add(d);
        }
        o.put("starDetail", detail);
        o.put("completeRate", size == 0 ? (done ? 100 : 0) : practicedItems * 100 / size);
        o.put("completedNum", completedNum(t));
        o.put("shareStatus", p.shared ? 1 : 0);
        o.put("uiType", 0);
        int weeksAgo = t.getIntValue("weeksAgo");
        o.put("weekInfo", weekInfo(weeksAgo));
        o.put("lastGetTime", 0);
        o.put("lastUpdateTime", seed.getIntValue("version"));
        o.put("shareLink", shareLink(t.getString("cnName"), b.fileUrl("task/page.html?share=" + id)));
        if (t.containsKey("weixin")) {
            o.put("weixinContent", weixinContent(t, p));
        }
        return o;
    }

    private JSONObject weixinContent(JSONObject t, Progress p) {
        JSONObject w = t.getJSONObject("weixin");
        int category = w.getIntValue("category");
        JSONObject o = new JSONObject(true);
        o.put("category", category);
        o.put("wordingTitle", w.getString("title"));
        o.put("wordingStart", "认真完成练习，提交后可以查看答案");
        o.put("wordingEnd", "太棒了，练习完成啦！");
        o.put("pic", b.fileUrl("task/word.png"));
        o.put("answerUrl", b.fileUrl("task/page.html?answer=" + t.getString("id")));
        o.put("answerStatus", p.answer != null ? 1 : 0);
        o.put("answer", p.answer);
        if (w.containsKey("sentence")) {
            o.put("sentence", w.getString("sentence"));
        }
        if (w.containsKey("options")) {
            o.put("optionWords", w.getJSONArray("options"));
        }
        if (w.containsKey("words")) {
            o.put("words", w.getString("words"));
        }
        if (w.containsKey("pairs")) {
            JSONArray q = new JSONArray();
            JSONArray pairs = w.getJSONArray("pairs");
            for (int i = 0; i < pairs.size(); i++) {
                JSONObject d = new JSONObject(true);
                d.put("id", pairs.getJSONObject(i).getIntValue("id"));
                d.put("word", pairs.getJSONObject(i).getString("word"));
                d.put("pic", b.fileUrl("task/word.png?" + pairs.getJSONObject(i).getString("word")));
                q.add(d);
            }
            o.put("questionDetail", q);
            JSONObject seq = new JSONObject(true);
            seq.put("pic", w.getString("picOrder"));
            seq.put("word", w.getString("wordOrder"));
            o.put("displaySequence", seq);
        }
        if (category == 5) {
            o.put("dictUrl", dictZipUrl(t));
        }
        return o;
    }

    /** The task a request names under the app's blank key; a user id there means "that student's". */
    private JSONObject taskOfBlankKey(Accounts.User viewer, Req r, Accounts.User[] student) throws Backend.ApiError {
        String v = r.str("");
        JSONObject t = task(v);
        if (t == null) {
            for (JSONObject x : tasks.values()) {
                if (v.equals(x.getString("dubId"))) {
                    t = x;
                }
            }
        }
        student[0] = viewer;
        if (t == null) {
            Accounts.User other = b.accounts.byId(v);
            if (other != null && lastTask.containsKey(viewer.id)) {
                t = task(lastTask.get(viewer.id));
                student[0] = other;
            }
        }
        if (t == null) {
            throw error("作业不存在");
        }
        return t;
    }

    /** Homework/getHomeworkDetail: one task with the student's progress and its package. */
    private Object taskDetail(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Accounts.User[] student = new Accounts.User[1];
        JSONObject t = taskOfBlankKey(u, r, student);
        lastTask.put(u.id, t.getString("id"));
        return taskBean(student[0], t);
    }

    /** Homework/history: the student's tasks by week, newest week first, 3 weeks a page. */
    private Object history(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        Map<Integer, JSONArray> weeks = new java.util.TreeMap<Integer, JSONArray>();
        for (JSONObject t : tasks.values()) {
            if (visible(u, t)) {
                int w = t.getIntValue("weeksAgo");
                if (!weeks.containsKey(w)) {
                    weeks.put(w, new JSONArray());
                }
                weeks.get(w).add(taskBean(u, t));
            }
        }
        List<JSONObject> groups = new ArrayList<JSONObject>();
        for (Map.Entry<Integer, JSONArray> e : weeks.entrySet()) {
            JSONObject g = new JSONObject(true);
            g.put("weekInfo", weekInfo(e.getKey()));
            g.put("items", e.getValue());
            groups.add(g);
        }
        int page = r.page();
        JSONObject o = new JSONObject(true);
        o.put("currentPageNum", page);
        o.put("totalPageNum", Math.max(1, (groups.size() + 2) / 3));
        o.put("list", Backend.page(groups, page, 3));
        return o;
    }

    /** Homework/share: the task's result was shared. */
    private Object share(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject t = task(r.str("id"));
        if (t == null) {
            throw error("作业不存在");
        }
        prog(u, t.getString("id")).shared = true;
        shared(u);
        return new JSONObject();
    }

    /** Counts a share for the class-activity task "share". */
    void shared(Accounts.User u) {
        synchronized (this) {
            sharedWeeks.add(u.id + "|" + week());
        }
    }

    private void practicedNow(Accounts.User u) {
        practiced.add(u.id + "|" + week());
        CourseApi c = courses();
        if (c != null) {
            c.studied(u);
        }
    }

    /** Homework/uploadPractice: stars per sentence ([{"": sentence id, "star": n}]), task id under the blank key. */
    private Object uploadPractice(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject t = task(r.str(""));
        if (t == null) {
            throw error("作业不存在");
        }
        JSONArray answers;
        try {
            answers = JSON.parseArray(r.str("answers"));
        } catch (RuntimeException e) {
            throw error("练习结果有误");
        }
        if (answers == null) {
            throw error("练习结果有误");
        }
        Progress p = prog(u, t.getString("id"));
        int gained = 0;
        for (int i = 0; i < answers.size(); i++) {
            JSONObject a = answers.getJSONObject(i);
            String sid = a.getString("");
            int star = Math.max(0, Math.min(3, a.getIntValue("star")));
            Integer old = p.stars.get(sid);
            if (sid != null && (old == null || star > old)) {
                gained += star - (old == null ? 0 : old);
                p.stars.put(sid, star);
            }
        }
        CourseApi.addStars(u, gained);
        practicedNow(u);
        JSONObject o = new JSONObject(true);
        o.put("myStar", myStar(u, t));
        o.put("getStar", gained);
        return o;
    }

    /**
     * Homework/uploadQuiz: a task's test (task id under the blank key, star, answers) or, with
     * missionId, a mission such as a monthly test (score, allFinished).
     */
    private Object uploadQuiz(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject o = new JSONObject(true);
        if (!r.str("missionId").isEmpty()) {
            int score = CourseApi.toInt(r.str("score"), -1);
            if (score < 0) {
                throw error("成绩有误");
            }
            JSONObject res = new JSONObject(true);
            res.put("score", Math.min(100, score));
            res.put("allFinished", CourseApi.toInt(r.str("allFinished"), 0));
            res.put("sentenceScore", r.str("sentenceScore"));
            res.put("time", CourseApi.now());
            examResults.put(u.id + "|" + r.str("missionId"), res);
            practicedNow(u);
            o.put("missionId", r.str("missionId"));
            o.put("score", res.getIntValue("score"));
            return o;
        }
        JSONObject t = task(r.str(""));
        if (t == null) {
            throw error("作业不存在");
        }
        int star = Math.max(0, Math.min(wordCount(t), CourseApi.toInt(r.str("star"), 0)));
        Progress p = prog(u, t.getString("id"));
        if (star > p.quizStar) {
            CourseApi.addStars(u, star - p.quizStar);
            p.quizStar = star;
        }
        p.quizDone = true;
        p.answers = r.str("answers");
        practicedNow(u);
        o.put("quizStar", p.quizStar);
        o.put("score", score(u, t));
        return o;
    }

    /**
     * Homework/uploadWeixinAnswer: a WeChat task's answer (fill blanks, line match, word order
     * are marked here; read aloud sends its score), or with dubId a dubbing.
     */
    private Object uploadAnswer(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject o = new JSONObject(true);
        if (!r.str("dubId").isEmpty()) {
            String dubId = r.str("dubId");
            int score = Math.max(0, Math.min(100, CourseApi.toInt(r.str("score"), 0)));
            JSONObject d = dubs.get(u.id + "|" + dubId);
            if (d == null) {
                d = new JSONObject(true);
                d.put("pieces", new JSONArray());
                dubs.put(u.id + "|" + dubId, d);
            }
            d.put("score", Math.max(score, d.getIntValue("score")));
            if (r.files.containsKey("audio")) {
                d.put("audio", b.saveUpload("dub_" + u.id + "_" + dubId + ".aac", r.files.get("audio").data));
            }
            JSONArray pieces = d.getJSONArray("pieces");
            String piece = r.str("suipianId");
            if (!piece.isEmpty() && !pieces.contains(CourseApi.toInt(piece, 0))) {
                pieces.add(CourseApi.toInt(piece, 0));
            }
            practicedNow(u);
            String url = b.fileUrl("task/page.html?dub=" + dubId + "&user=" + u.id);
            o.put("id", dubId);
            o.put("dubId", dubId);
            o.put("score", String.valueOf(d.getIntValue("score")));
            o.put("suipianList", pieces);
            o.put("shareUrl", url);
            o.put("shareId", dubId + "_" + u.id);
            o.put("shareLink", shareLink("我完成了配音闯关", url));
            return o;
        }
        JSONObject t = task(r.str("homeworkId"));
        if (t == null || !t.containsKey("weixin")) {
            throw error("作业不存在");
        }
        if (locked(u, t)) {
            throw new Backend.ApiError(10302, "开通VIP后才能提交这个练习");
        }
        JSONObject w = t.getJSONObject("weixin");
        String answer = r.str("answer");
        int score;
        switch (w.getIntValue("category")) {
            case 1:
                score = marks(blanks(w.getString("sentence")), answer.split(","));
                break;
            case 2:
            case 3:
                score = lineScore(answer, w.getString("picOrder"));
                break;
            case 4:
                score = marks(w.getString("answer").split(","), answer.split(","));
                break;
            default:
                try { // the take's score, a decimal such as 95.5
                    score = (int) Math.max(0, Math.min(100, Double.parseDouble(r.str("score").trim())));
                } catch (NumberFormatException e) {
                    score = 0;
                }
                break;
        }
        JSONObject a = new JSONObject(true);
        a.put("score", score);
        a.put("user", answer);
        prog(u, t.getString("id")).answer = a;
        practicedNow(u);
        String url = b.fileUrl("task/page.html?answer=" + t.getString("id") + "&user=" + u.id);
        o.put("id", t.getString("id"));
        o.put("score", String.valueOf(score));
        o.put("shareUrl", url);
        o.put("shareLink", shareLink(t.getString("cnName"), url));
        return o;
    }

    /** The words in [brackets] of a fill-in template. */
    static String[] blanks(String sentence) {
        List<String> words = new ArrayList<String>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[([^\\]]*)\\]").matcher(sentence);
        while (m.find()) {
            words.add(m.group(1).replace('-', ' '));
        }
        return words.toArray(new String[0]);
    }

    /** Percent of the places where the answer holds the right word (case and spaces aside). */
    static int marks(String[] right, String[] given) {
        if (right.length == 0) {
            return 0;
        }
        int ok = 0;
        for (int i = 0; i < right.length; i++) {
            if (i < given.length && right[i].trim().replace('-', ' ').equalsIgnoreCase(given[i].trim().replace('-', ' '))) {
                ok++;
            }
        }
        return ok * 100 / right.length;
    }

    /** Line match: the answer gives the word id joined to each picture, in picture order; a pair is right when the ids agree. */
    static int lineScore(String answer, String picOrder) {
        return marks(picOrder.split(","), answer.split(","));
    }

    // ------------------------------------------------------------------ monthly tests

    /** A test by id: a monthly test ("exams") or another test ("tests": new-pupil, custom, game levels). */
    private JSONObject exam(String id) {
        for (String name : new String[] {"exams", "tests"}) {
            JSONArray all = seed.getJSONArray(name);
            for (int i = 0; i < all.size(); i++) {
                if (all.getJSONObject(i).getString("id").equals(id)) {
                    return all.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** Examination/getExamList: the monthly tests with the student's results. */
    private Object examList(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONArray list = new JSONArray();
        JSONArray all = seed.getJSONArray("exams");
        for (int i = 0; i < all.size(); i++) {
            list.add(examRow(u, all.getJSONObject(i)));
        }
        JSONObject o = new JSONObject(true);
        o.put("examInfo", seed.getString("examInfo"));
        o.put("nextExamMonth", seed.getString("nextExamMonth"));
        o.put("list", list);
        return o;
    }

    /** A test as a row of the monthly test list and the practice book (ExerciseBookBean.TaskBean, type 1). */
    private JSONObject examRow(Accounts.User u, JSONObject e) {
        JSONObject res = examResults.get(u.id + "|" + e.getString("id"));
        int score = res == null ? 0 : res.getIntValue("score");
        JSONObject o = new JSONObject(true);
        o.put("id", e.getString("id"));
        o.put("type", 1);
        o.put("cnName", e.getString("cnName"));
        o.put("enName", e.getString("enName"));
        o.put("category", e.getIntValue("category"));
        o.put("cover", b.fileUrl("task/cover.png"));
        o.put("myStar", String.valueOf(score * e.getIntValue("totalStar") / 100));
        o.put("totalStar", e.getString("totalStar"));
        o.put("packageUrl", "");
        o.put("payStatus", 0);
        o.put("myScore", String.valueOf(score));
        o.put("beatRate", res == null ? 0 : Math.min(99, score * 9 / 10));
        o.put("completeRate", res == null ? 0 : 100);
        o.put("doneStatus", res == null ? 0 : 1);
        return o;
    }

    /** The report's level colour (TestReportFragment, CustomProgressBar): 2 green, 1 blue, 3 yellow. */
    static int levelColor(int percent) {
        return percent >= 90 ? 2 : percent >= 60 ? 1 : 3;
    }

    /** Examination/getExaminationReport: the report of a test taken (its id under the blank key). */
    private Object examReport(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject e = exam(r.str(""));
        if (e == null) {
            throw error("考试不存在");
        }
        JSONObject res = examResults.get(u.id + "|" + e.getString("id"));
        if (res == null) {
            throw error("还没有参加这次考试");
        }
        int score = res.getIntValue("score");
        JSONObject o = new JSONObject(true);
        o.put("cnName", e.getString("cnName"));
        o.put("score", String.valueOf(score));
        o.put("beatRate", String.valueOf(Math.min(99, score * 9 / 10)));
        o.put("comment", score >= 90 ? "非常棒，继续保持！" : score >= 60 ? "不错，还可以更好！" : "继续加油！");
        o.put("color", levelColor(score));
        o.put("ansUrl", b.fileUrl("task/page.html?exam=" + e.getString("id") + "&user=" + u.id));
        o.put("shareLink", shareLink(e.getString("cnName") + "报告", o.getString("ansUrl")));
        JSONArray list = new JSONArray();
        JSONArray sections = e.containsKey("sections") ? e.getJSONArray("sections") : paperSections(e.getString("id"));
        for (int i = 0; i < sections.size(); i++) {
            int total = sections.getJSONObject(i).getIntValue("total");
            int right = Math.round(total * score / 100f);
            JSONObject s = new JSONObject(true);
            s.put("typeName", sections.getJSONObject(i).getString("typeName"));
            s.put("correct", right);
            s.put("wrong", total - right);
            s.put("total", String.valueOf(total));
            s.put("percentage", total == 0 ? 0 : right * 100 / total);
            s.put("color", levelColor(total == 0 ? 0 : right * 100 / total));
            s.put("comment", right == total ? "全部正确" : "错了" + (total - right) + "题");
            list.add(s);
        }
        o.put("list", list);
        return o;
    }

    // ------------------------------------------------------------------ test papers, practice book, learning reports

    /** The questions of a test (seed "papers"), or null. */
    private JSONArray paper(String id) {
        JSONObject papers = seed.getJSONObject("papers");
        return id == null || papers == null ? null : papers.getJSONArray(id);
    }

    /** A test's parts for its report when the seed names none: its questions counted by categoryName. */
    private JSONArray paperSections(String id) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        JSONArray topics = paper(id);
        for (int i = 0; topics != null && i < topics.size(); i++) {
            String name = topics.getJSONObject(i).getString("categoryName");
            counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            JSONObject s = new JSONObject(true);
            s.put("typeName", c.getKey());
            s.put("total", c.getValue());
            out.add(s);
        }
        return out;
    }

    /**
     * Examination/getExamination (id, category): a test and its questions (NewStudentsTestBean). A
     * question's options, line sequence and group answer go as JSON text, as the question views parse
     * them; its pictures, sounds and the answers.dic of its spoken options come in the package.
     */
    private Object examination(Req r) throws Backend.ApiError {
        r.needUser();
        String id = r.str("id");
        JSONObject e = exam(id);
        JSONArray topics = paper(id);
        if (e == null || topics == null) {
            throw error("测评不存在");
        }
        JSONObject info = seed.getJSONObject("paperInfo");
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("cnName", e.getString("cnName"));
        o.put("enName", e.getString("enName"));
        o.put("category", e.getIntValue("category"));
        o.put("cover", b.fileUrl("task/cover.png"));
        o.put("notice", info.getString("notice"));
        o.put("noticeTitle", info.getString("noticeTitle"));
        o.put("packageUrl", paperPackage(id, topics));
        o.put("packageUpTime", info.getString("packageUpTime"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < topics.size(); i++) {
            JSONObject t = topics.getJSONObject(i);
            JSONObject q = new JSONObject(true);
            q.put("qid", id + "_" + (i + 1));
            q.put("title", t.getString("title"));
            q.put("queTitle", t.getString("queTitle"));
            q.put("categoryName", t.getString("categoryName"));
            q.put("type", t.getIntValue("type"));
            q.put("options", t.containsKey("options") ? t.getJSONArray("options").toJSONString() : null);
            if (t.containsKey("sequence")) {
                StringBuilder left = new StringBuilder();
                JSONArray opts = t.getJSONArray("options");
                for (int k = 0; k < opts.size(); k++) {
                    left.append(k == 0 ? "" : ",").append(opts.getJSONObject(k).getString("id"));
                }
                JSONObject seq = new JSONObject(true);
                seq.put("optionL", left.toString());
                seq.put("optionR", t.getString("sequence"));
                q.put("optionsSequence", seq.toJSONString());
            }
            q.put("stem", t.getString("stem"));
            q.put("pic", t.getString("pic"));
            q.put("scores", "10");
            Object right = t.get("right");
            q.put("right", right instanceof JSONArray ? ((JSONArray) right).toJSONString() : String.valueOf(right));
            q.put("voice", t.getString("voice"));
            list.add(q);
        }
        o.put("list", list);
        return o;
    }

    /** A test's package, built once: its pictures and sounds at the root, and answers.dic. */
    private String paperPackage(String id, JSONArray topics) {
        String key = "paper|" + id;
        String url = packages.get(key);
        if (url == null) {
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            List<String> spoken = new ArrayList<String>();
            for (int i = 0; i < topics.size(); i++) {
                JSONObject t = topics.getJSONObject(i);
                int type = t.getIntValue("type");
                List<String> pics = new ArrayList<String>();
                if (t.containsKey("pic")) {
                    pics.add(t.getString("pic"));
                }
                JSONArray opts = t.getJSONArray("options");
                for (int k = 0; opts != null && k < opts.size(); k++) {
                    if (type == 1 || type == 9) {
                        pics.add(opts.getString(k));
                    } else if (type == 5) {
                        pics.add(opts.getJSONObject(k).getString("optionL"));
                    } else if (type == 12) {
                        spoken.add(opts.getString(k));
                    }
                }
                for (String p : pics) {
                    files.put(p, Media.png(Media.colour(p), 120, 90));
                }
                if (t.containsKey("voice")) {
                    files.put(t.getString("voice"), CourseApi.wav(800));
                }
            }
            files.put("answers.dic", CourseApi.dictionary(spoken).getBytes(StandardCharsets.UTF_8));
            url = b.saveUpload("paper_" + id + "_" + seed.getJSONObject("paperInfo").getString("packageUpTime") + ".zip",
                    CourseApi.zip(files));
            packages.put(key, url);
        }
        return url;
    }

    /**
     * Examination/getExamBook: the practice book (ExerciseBookBean): its tabs, the week, the tests
     * of the book (the latest monthly test and the "book" tests) and this week's homework, paid
     * WeChat practice locked as elsewhere.
     */
    private Object examBook(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject book = seed.getJSONObject("examBook");
        JSONObject o = new JSONObject(true);
        o.put("hiddenMsg", book.getString("hiddenMsg"));
        JSONObject info = new JSONObject(true);
        info.put("weekInfo", weekInfo(0));
        o.put("info", info);
        o.put("isDisplaySuperGame", book.getIntValue("isDisplaySuperGame"));
        JSONArray tabs = new JSONArray();
        JSONArray seedTabs = book.getJSONArray("tabs");
        for (int i = 0; i < seedTabs.size(); i++) {
            JSONObject tab = new JSONObject(true);
            tab.put("cover", b.fileUrl("task/cover.png"));
            tab.put("name", seedTabs.getJSONObject(i).getString("name"));
            tab.put("type", seedTabs.getJSONObject(i).getIntValue("type"));
            tab.put("isShowNew", seedTabs.getJSONObject(i).getIntValue("isShowNew"));
            tab.put("reportUpTime", String.valueOf(seed.getLongValue("version")));
            tabs.add(tab);
        }
        o.put("tabList", tabs);
        JSONArray rows = new JSONArray();
        List<JSONObject> bookTests = new ArrayList<JSONObject>();
        JSONArray months = seed.getJSONArray("exams");
        if (!months.isEmpty()) {
            bookTests.add(months.getJSONObject(months.size() - 1));
        }
        JSONArray others = seed.getJSONArray("tests");
        for (int i = 0; i < others.size(); i++) {
            if (others.getJSONObject(i).getBooleanValue("book")) {
                bookTests.add(others.getJSONObject(i));
            }
        }
        int unfinished = 0;
        for (JSONObject e : bookTests) {
            JSONObject row = examRow(u, e);
            unfinished |= row.getIntValue("doneStatus") == 0 ? 1 : 0;
            rows.add(row);
        }
        for (JSONObject t : tasks.values()) {
            if (t.getIntValue("weeksAgo") != 0 || !visible(u, t)) {
                continue;
            }
            JSONObject tb = taskBean(u, t);
            JSONObject row = new JSONObject(true);
            row.put("id", tb.getString("id"));
            row.put("type", 2);
            row.put("cnName", tb.getString("cnName"));
            row.put("enName", tb.getString("enName"));
            row.put("category", tb.getIntValue("category"));
            row.put("cover", tb.getString("cover"));
            row.put("myStar", String.valueOf(tb.getIntValue("myStar")));
            row.put("totalStar", String.valueOf(tb.getIntValue("totalStar")));
            row.put("packageUrl", tb.getString("packageUrl"));
            row.put("payStatus", tb.getIntValue("payStatus"));
            row.put("myScore", tb.getString("myScore"));
            row.put("beatRate", tb.getIntValue("beatRate"));
            row.put("completeRate", tb.getIntValue("completeRate"));
            row.put("doneStatus", tb.getBooleanValue("doneStatus") ? 1 : 0);
            rows.add(row);
        }
        o.put("isUnfinishExam", unfinished);
        o.put("currentWeekList", rows);
        return o;
    }

    /**
     * Examination/stuReportList (page, pageSize): the pupil's learning reports, newest first
     * (CourReportBeans), each a web page of this server.
     */
    private Object learnReports(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        List<JSONObject> all = new ArrayList<JSONObject>();
        JSONArray seeds = seed.getJSONArray("learnReports");
        for (int i = 0; i < seeds.size(); i++) {
            JSONObject s = seeds.getJSONObject(i);
            long start = mondayOf(s.getIntValue("weeksAgo"));
            JSONObject o = new JSONObject(true);
            o.put("title", s.getString("title"));
            o.put("url", b.fileUrl("task/page.html?report=" + s.getString("id") + "&user=" + u.id));
            o.put("startTime", start);
            o.put("endTime", start + s.getIntValue("weeks") * 7 * 86400L - 1);
            o.put("isRead", s.getIntValue("isRead"));
            all.add(o);
        }
        Collections.sort(all, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject c) {
                return Long.compare(c.getLongValue("startTime"), a.getLongValue("startTime"));
            }
        });
        int size = Math.max(1, r.num("pageSize", 20));
        int page = r.page();
        JSONObject o = new JSONObject(true);
        o.put("currentPageNum", page);
        o.put("pageSize", size);
        o.put("totalPageNum", Math.max(1, (all.size() + size - 1) / size));
        o.put("list", Backend.page(all, page, size));
        return o;
    }

    // ------------------------------------------------------------------ teacher tools

    private JSONObject teacherTask(String taskId) {
        JSONArray all = seed.getJSONArray("teacherTasks");
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getString("taskId").equals(taskId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject needTeacherTask(Req r) throws Backend.ApiError {
        JSONObject tt = teacherTask(r.str("taskId"));
        if (tt == null) {
            throw error("作业不存在");
        }
        return tt;
    }

    private Assignment assignment(Accounts.User teacher, String taskId) {
        return assignments.get(teacher.id + "|" + taskId);
    }

    /** The homework tasks of a teacher task (infoType 2, 5 and 6). */
    private List<JSONObject> homeworkOf(JSONObject tt) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray items = tt.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            int type = items.getJSONObject(i).getIntValue("infoType");
            JSONObject t = task(items.getJSONObject(i).getString("id"));
            if (t != null && (type == 2 || type == 5 || type == 6 || type == 3)) {
                list.add(t);
            }
        }
        return list;
    }

    private boolean allDone(Accounts.User s, JSONObject tt) {
        JSONObject e = examOf(tt);
        if (homeworkOf(tt).isEmpty() && e != null) {
            return examResults.containsKey(s.id + "|" + e.getString("id"));
        }
        for (JSONObject t : homeworkOf(tt)) {
            if (!taskDone(s, t.getString("id"))) {
                return false;
            }
        }
        return true;
    }

    private JSONObject examOf(JSONObject tt) {
        JSONArray items = tt.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            if (items.getJSONObject(i).getIntValue("infoType") == 4) {
                return exam(items.getJSONObject(i).getString("id"));
            }
        }
        return null;
    }

    private JSONObject teacherTaskItem(JSONObject item) {
        JSONObject o = new JSONObject(true);
        int type = item.getIntValue("infoType");
        o.put("id", item.containsKey("id") ? item.getString("id") : item.getString("courseId"));
        o.put("dubId", item.getString("dubId"));
        o.put("title", item.getString("title"));
        o.put("infoType", type);
        o.put("category", item.getIntValue("category"));
        JSONObject c = courses().course(item.getString("courseId"));
        if (c != null) {
            o.put("courseId", c.getString("courseId"));
            o.put("textbookId", c.getString("textbookId"));
            o.put("courseType", c.getIntValue("courseType"));
            o.put("startTime", courses().courseStart(c));
            o.put("endTime", courses().courseEnd(c));
        } else {
            o.put("courseType", 0);
        }
        o.put("examDate", type == 4 ? mondayOf(0) : 0);
        return o;
    }

    /** Teacher/homework: the teacher's tasks (status 1 not assigned yet, 2 assigned, 3 checked), 10 a page. */
    private Object teacherTasks(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        List<JSONObject> all = new ArrayList<JSONObject>();
        JSONArray seeded = seed.getJSONArray("teacherTasks");
        for (int i = 0; i < seeded.size(); i++) {
            JSONObject tt = seeded.getJSONObject(i);
            Assignment a = assignment(u, tt.getString("taskId"));
            JSONObject o = new JSONObject(true);
            o.put("taskId", tt.getString("taskId"));
            o.put("taskType", tt.getIntValue("taskType"));
            o.put("homeworkName", tt.getString("homeworkName"));
            o.put("title", tt.getString("title"));
            o.put("status", a == null ? 1 : a.checked ? 3 : 2);
            o.put("time", a == null ? 0 : a.time);
            JSONArray names = new JSONArray();
            List<String> ids = a == null ? teacherClasses(u) : new ArrayList<String>(a.classIds);
            for (String cid : ids) {
                names.add(classOf(cid).getString("name"));
            }
            o.put("classList", names);
            o.put("cid", ids.isEmpty() ? "" : ids.get(0));
            o.put("finishRate", a == null ? 0 : finishRate(tt, ids));
            JSONObject c = courses().course(tt.getString("courseId"));
            o.put("courseTime", c == null ? "0" : String.valueOf(courses().courseStart(c)));
            all.add(o);
        }
        int page = r.page();
        JSONObject o = new JSONObject(true);
        o.put("currentPageNum", page);
        o.put("pageSize", 10);
        o.put("totalPageNum", Math.max(1, (all.size() + 9) / 10));
        o.put("list", Backend.page(all, page, 10));
        return o;
    }

    private int finishRate(JSONObject tt, List<String> classIds) {
        int total = 0;
        int done = 0;
        for (String cid : classIds) {
            for (Accounts.User s : students(cid)) {
                total++;
                done += allDone(s, tt) ? 1 : 0;
            }
        }
        return total == 0 ? 0 : done * 100 / total;
    }

    /** Teacher/assignHomework: what a task holds and the classes it can go to. */
    private Object assignHomework(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        JSONObject tt = needTeacherTask(r);
        JSONObject o = new JSONObject(true);
        List<String> ids = teacherClasses(u);
        o.put("cid", ids.isEmpty() ? "" : ids.get(0));
        o.put("taskType", tt.getIntValue("taskType"));
        o.put("homeworkName", tt.getString("homeworkName"));
        JSONArray items = new JSONArray();
        JSONArray seeded = tt.getJSONArray("items");
        for (int i = 0; i < seeded.size(); i++) {
            items.add(teacherTaskItem(seeded.getJSONObject(i)));
        }
        o.put("list", items);
        JSONArray classList = new JSONArray();
        for (String cid : ids) {
            JSONObject c = new JSONObject(true);
            c.put("classId", cid);
            c.put("className", classOf(cid).getString("name"));
            c.put("classStuNum", String.valueOf(students(cid).size()));
            classList.add(c);
        }
        o.put("classList", classList);
        List<JSONObject> hw = homeworkOf(tt);
        if (!hw.isEmpty()) {
            lastTask.put(u.id, hw.get(0).getString("id"));
        }
        return o;
    }

    /** Teacher/doAssign: gives the task to the teacher's classes; answers the link to send them. */
    private Object doAssign(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        JSONObject tt = needTeacherTask(r);
        List<String> ids = teacherClasses(u);
        if (ids.isEmpty()) {
            throw error("你还没有班级");
        }
        Assignment a = assignment(u, tt.getString("taskId"));
        if (a == null) {
            a = new Assignment();
            assignments.put(u.id + "|" + tt.getString("taskId"), a);
        }
        a.classIds.addAll(ids);
        a.time = CourseApi.now();
        a.info = r.str("info");
        JSONObject o = new JSONObject();
        o.put("url", b.fileUrl("task/page.html?assigned=" + tt.getString("taskId") + "&teacher=" + u.id));
        return o;
    }

    private Assignment needAssignment(Accounts.User u, JSONObject tt) throws Backend.ApiError {
        Assignment a = assignment(u, tt.getString("taskId"));
        if (a == null) {
            throw error("这个练习还没有布置");
        }
        return a;
    }

    private JSONObject studentDesc(Accounts.User s, JSONObject tt, Assignment a) {
        JSONObject d = new JSONObject(true);
        d.put("uid", s.id);
        d.put("name", CourseApi.name(s));
        boolean done = allDone(s, tt);
        d.put("isDoHomework", done ? 1 : 0);
        JSONObject e = examOf(tt);
        JSONObject res = e == null ? null : examResults.get(s.id + "|" + e.getString("id"));
        d.put("isDoExam", res != null ? 1 : 0);
        d.put("score", res != null ? res.getIntValue("score") : averageScore(s, tt));
        d.put("isAskFlag", a != null && a.asked.contains(s.id) ? 1 : 0);
        d.put("flag", a != null && a.awarded.contains(s.id) ? 1 : 0);
        d.put("isAward", a != null && a.awarded.contains(s.id) ? 1 : 0);
        d.put("isAttend", courses().attended(s, tt.getString("courseId")) ? 1 : 0);
        d.put("fineTag", done && averageScore(s, tt) >= 90 ? 1 : 0);
        return d;
    }

    private int averageScore(Accounts.User s, JSONObject tt) {
        List<JSONObject> hw = homeworkOf(tt);
        int sum = 0;
        for (JSONObject t : hw) {
            sum += score(s, t);
        }
        return hw.isEmpty() ? 0 : sum / hw.size();
    }

    /** Teacher/checkHomework: who in the teacher's classes has done the task. */
    private Object checkHomework(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        JSONObject tt = needTeacherTask(r);
        Assignment a = needAssignment(u, tt);
        JSONObject o = new JSONObject(true);
        o.put("taskId", tt.getString("taskId"));
        o.put("taskType", tt.getIntValue("taskType"));
        o.put("homeworkName", tt.getString("homeworkName"));
        JSONArray classList = new JSONArray();
        int total = 0;
        int done = 0;
        for (String cid : a.classIds) {
            JSONObject hc = new JSONObject(true);
            hc.put("classId", cid);
            hc.put("className", classOf(cid).getString("name"));
            JSONArray stu = new JSONArray();
            int classDone = 0;
            for (Accounts.User s : students(cid)) {
                JSONObject d = studentDesc(s, tt, a);
                classDone += d.getIntValue("isDoHomework");
                stu.add(d);
            }
            hc.put("finishRate", stu.isEmpty() ? 0 : classDone * 100 / stu.size());
            hc.put("stuList", stu);
            classList.add(hc);
            total += stu.size();
            done += classDone;
        }
        o.put("cid", a.classIds.isEmpty() ? "" : a.classIds.iterator().next());
        o.put("list", classList);
        o.put("totalNum", total);
        o.put("finishNum", done);
        o.put("finishRate", total == 0 ? 0 : done * 100 / total);
        o.put("isRemind", a.reminded ? 1 : 2);
        o.put("isCheck", a.checked ? 1 : 0);
        o.put("isAwardStu", a.awarded.isEmpty() ? 0 : 1);
        return o;
    }

    /** Teacher/doCheckHomework: the teacher has looked the work over. */
    private Object doCheck(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        needAssignment(u, needTeacherTask(r)).checked = true;
        return new JSONObject();
    }

    /** Teacher/remindDoHomework: reminds the students who have not finished. */
    private Object remind(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        JSONObject tt = needTeacherTask(r);
        Assignment a = needAssignment(u, tt);
        if (a.reminded) {
            throw error("已经提醒过了");
        }
        a.reminded = true;
        int reminded = 0;
        for (String cid : a.classIds) {
            for (Accounts.User s : students(cid)) {
                reminded += allDone(s, tt) ? 0 : 1;
            }
        }
        JSONObject o = new JSONObject();
        o.put("remindNum", reminded);
        return o;
    }

    /** Teacher/homeworkInfo: what the task holds (course, homework, dubbing, test). */
    private Object homeworkInfo(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        JSONObject tt = needTeacherTask(r);
        JSONObject o = new JSONObject(true);
        JSONObject e = examOf(tt);
        o.put("id", e != null ? e.getString("id") : tt.getString("taskId"));
        o.put("category", e != null ? e.getIntValue("category") : 1);
        o.put("title", tt.getString("title"));
        JSONObject c = courses().course(tt.getString("courseId"));
        o.put("courseId", c == null ? "" : c.getString("courseId"));
        o.put("textbookId", c == null ? "" : c.getString("textbookId"));
        o.put("courseType", c == null ? 0 : c.getIntValue("courseType"));
        o.put("startTime", c == null ? 0 : courses().courseStart(c));
        o.put("endTime", c == null ? 0 : courses().courseEnd(c));
        o.put("examTime", e == null ? 0 : mondayOf(0) * 1000L);
        o.put("infoType", c != null ? 1 : 2);
        JSONArray types = new JSONArray();
        JSONArray items = tt.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            JSONObject it = items.getJSONObject(i);
            JSONObject t = new JSONObject(true);
            t.put("id", it.containsKey("id") ? it.getString("id") : it.getString("courseId"));
            t.put("infoType", it.getIntValue("infoType"));
            t.put("title", it.getString("title"));
            t.put("dubId", it.getString("dubId"));
            types.add(t);
        }
        o.put("homeworkInfo", types);
        List<JSONObject> hw = homeworkOf(tt);
        if (!hw.isEmpty()) {
            lastTask.put(u.id, hw.get(0).getString("id"));
        }
        return o;
    }

    /** Teacher/stuHomeworkList: one student's work on the task's homework. */
    private Object studentHomework(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        JSONObject tt = needTeacherTask(r);
        Accounts.User s = b.accounts.byId(r.str("stuId"));
        if (s == null || !teacherClasses(u).contains(classId(s))) {
            throw error("学生不在你的班级");
        }
        JSONArray list = new JSONArray();
        for (JSONObject t : homeworkOf(tt)) {
            JSONObject bean = taskBean(s, t);
            JSONObject o = new JSONObject(true);
            o.put("id", bean.getString("id"));
            o.put("cnName", bean.getString("cnName"));
            o.put("enName", bean.getString("enName"));
            o.put("logo", bean.getString("logo"));
            o.put("cover", bean.getString("cover"));
            o.put("totalStar", bean.getString("totalStar"));
            o.put("totalQuizStar", bean.getString("totalQuizStar"));
            o.put("doneStatus", bean.getBooleanValue("doneStatus") ? 1 : 0);
            o.put("category", t.getIntValue("category"));
            o.put("packageUrl", bean.getString("packageUrl"));
            o.put("lastUpdateTime", bean.getString("lastUpdateTime"));
            JSONObject custom = new JSONObject(true);
            Progress p = prog(s, t.getString("id"));
            custom.put("isRight", p.answer == null ? 0 : p.answer.getIntValue("score") == 100 ? 1 : 2);
            custom.put("myStar", bean.getString("myStar"));
            custom.put("beatRate", bean.getString("beatRate"));
            custom.put("completeRate", bean.getString("completeRate"));
            custom.put("myScore", bean.getString("myScore"));
            int score = score(s, t);
            custom.put("fineType", !taskDone(s, t.getString("id")) ? 0 : score >= 90 ? 1 : score >= 60 ? 2 : 3);
            custom.put("quizStar", bean.getString("quizStar"));
            custom.put("wxUrl", b.fileUrl("task/page.html?answer=" + t.getString("id") + "&user=" + s.id));
            o.put("customData", custom);
            list.add(o);
        }
        List<JSONObject> hw = homeworkOf(tt);
        if (!hw.isEmpty()) {
            lastTask.put(u.id, hw.get(0).getString("id"));
        }
        JSONObject o = new JSONObject(true);
        o.put("weekInfo", weekInfo(0));
        o.put("homeworkList", list);
        return o;
    }

    /**
     * Teacher/attendTaskDetail: who came to the task's lesson, class by class; each class is in
     * both lists (its list of students may be empty), as the page keeps one class index for both.
     */
    private Object attendDetail(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        JSONObject tt = needTeacherTask(r);
        Assignment a = assignment(u, tt.getString("taskId"));
        List<String> ids = a == null ? teacherClasses(u) : new ArrayList<String>(a.classIds);
        JSONArray attend = new JSONArray();
        JSONArray absent = new JSONArray();
        for (String cid : ids) {
            JSONArray in = new JSONArray();
            JSONArray out = new JSONArray();
            for (Accounts.User s : students(cid)) {
                JSONObject d = studentDesc(s, tt, a);
                (d.getIntValue("isAttend") == 1 ? in : out).add(d);
            }
            int size = in.size() + out.size();
            for (int k = 0; k < 2; k++) {
                JSONArray stu = k == 0 ? in : out;
                JSONObject hc = new JSONObject(true);
                hc.put("classId", cid);
                hc.put("className", classOf(cid).getString("name"));
                hc.put("finishRate", size == 0 ? 0 : in.size() * 100 / size);
                hc.put("stuList", stu);
                (k == 0 ? attend : absent).add(hc);
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("taskId", tt.getString("taskId"));
        o.put("taskType", tt.getIntValue("taskType"));
        o.put("cid", ids.isEmpty() ? "" : ids.get(0));
        o.put("homeworkName", tt.getString("homeworkName"));
        o.put("attendList", attend);
        o.put("unAttendList", absent);
        return o;
    }

    /** Teacher/reports: the learning reports of the teacher's classes, newest first, 10 a page. */
    private Object reports(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        List<JSONObject> all = new ArrayList<JSONObject>();
        JSONArray seeded = seed.getJSONArray("reports");
        for (String cid : teacherClasses(u)) {
            for (int i = 0; i < seeded.size(); i++) {
                JSONObject rep = seeded.getJSONObject(i);
                long time = CourseApi.now() - rep.getLongValue("daysAgo") * 86400L;
                JSONObject o = new JSONObject(true);
                o.put("id", rep.getString("id") + "_" + cid);
                o.put("reportType", rep.getIntValue("reportType"));
                o.put("className", classOf(cid).getString("name"));
                o.put("classId", cid);
                o.put("reportName", rep.getString("reportName"));
                o.put("reportTag", rep.getString("reportTag"));
                o.put("reportTime", CourseApi.fmt(time, "yyyy-MM-dd"));
                o.put("reportUrl", b.fileUrl("task/page.html?report=" + rep.getString("id") + "&class=" + cid));
                o.put("isRead", 0);
                all.add(o);
            }
        }
        Collections.sort(all, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return y.getString("reportTime").compareTo(x.getString("reportTime"));
            }
        });
        int page = r.page();
        JSONObject o = new JSONObject(true);
        o.put("currentPageNum", page);
        o.put("pageSize", 10);
        o.put("totalPageNum", Math.max(1, (all.size() + 9) / 10));
        o.put("list", Backend.page(all, page, 10));
        return o;
    }

    // ------------------------------------------------------------------ red flags and stars

    /** The newest task given to the student's class, with the teacher's assignment. */
    private Map.Entry<String, Assignment> latestAssignment(Accounts.User u) {
        Map.Entry<String, Assignment> best = null;
        for (Map.Entry<String, Assignment> e : assignments.entrySet()) {
            if (e.getValue().classIds.contains(classId(u)) && (best == null || e.getValue().time >= best.getValue().time)) {
                best = e;
            }
        }
        return best;
    }

    /** redFlag/getRecentRedFlagStaus: 1 the student may ask for a red flag, 2 asked, 3 not now. */
    private Object flagStatus(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject texts = seed.getJSONObject("redFlag");
        JSONObject o = new JSONObject(true);
        o.put("num_sum", CourseApi.stat(u).getIntValue("redFlag"));
        Map.Entry<String, Assignment> e = classId(u).isEmpty() ? null : latestAssignment(u);
        if (e == null) {
            o.put("status", 3);
            o.put("task_id", "");
            o.put("show_info", texts.getString(classId(u).isEmpty() ? "noClass" : "noTask"));
            return o;
        }
        String taskId = e.getKey().substring(e.getKey().indexOf('|') + 1);
        o.put("task_id", taskId);
        if (e.getValue().asked.contains(u.id)) {
            o.put("status", 2);
            o.put("show_info", texts.getString("asked"));
        } else if (allDone(u, teacherTask(taskId))) {
            o.put("status", 1);
            o.put("show_info", texts.getString("canAsk"));
        } else {
            o.put("status", 3);
            o.put("show_info", texts.getString("notDone"));
        }
        return o;
    }

    /** redFlag/askForRedflagByStudent: asks the teacher for this week's red flag. */
    private Object askFlag(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject status = (JSONObject) flagStatus(r);
        if (status.getIntValue("status") != 1 || !status.getString("task_id").equals(r.str("taskId"))) {
            throw error(status.getString("show_info"));
        }
        latestAssignment(u).getValue().asked.add(u.id);
        return new JSONObject();
    }

    /** redFlag/rewardRedFlagByTeacher: the teacher gives a student of his class a red flag. */
    private Object awardFlag(Req r) throws Backend.ApiError {
        Accounts.User u = needTeacher(r);
        JSONObject tt = needTeacherTask(r);
        Assignment a = needAssignment(u, tt);
        Accounts.User s = b.accounts.byId(r.str("studentId"));
        if (s == null || !a.classIds.contains(classId(s))) {
            throw error("学生不在你的班级");
        }
        if (!a.awarded.add(s.id)) {
            throw error("已经给这个学生发过小红旗了");
        }
        DubApi.redFlags.add(tt.getString("taskId") + ":" + s.id);
        JSONObject stat = CourseApi.stat(s);
        synchronized (s) {
            stat.put("redFlag", stat.getIntValue("redFlag") + 1);
        }
        JSONObject o = new JSONObject();
        o.put("num_sum", stat.getIntValue("redFlag"));
        return o;
    }

    /** star/getUserStarNum: the student's stars. */
    private Object starNum(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject o = new JSONObject(true);
        o.put("num_sum", CourseApi.stat(u).getIntValue("star"));
        o.put("detailTitle", "我的星星");
        o.put("detailInfo", "上课、做练习、分享都能获得星星");
        return o;
    }

    /** HappyPractice/index: the practice hub. */
    private Object practiceHub(Req r) throws Backend.ApiError {
        r.needUser();
        JSONObject p = seed.getJSONObject("practice");
        JSONObject o = new JSONObject(true);
        o.put("list", p.getJSONArray("list"));
        o.put("banner", p.getJSONArray("banner"));
        return o;
    }

    // ------------------------------------------------------------------ foreign-teacher homework

    private JSONObject destPackage(String id) {
        JSONArray all = seed.getJSONObject("dest").getJSONArray("packages");
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** An entry (words or workbook) and its package, by the entry's id. */
    private JSONObject[] destEntry(String id) {
        JSONArray all = seed.getJSONObject("dest").getJSONArray("packages");
        for (int i = 0; i < all.size(); i++) {
            JSONArray entries = all.getJSONObject(i).getJSONArray("entries");
            for (int k = 0; k < entries.size(); k++) {
                if (entries.getJSONObject(k).getString("id").equals(id)) {
                    return new JSONObject[]{entries.getJSONObject(k), all.getJSONObject(i)};
                }
            }
        }
        return null;
    }

    private JSONObject[] needEntry(Req r, int category) throws Backend.ApiError {
        JSONObject[] e = destEntry(r.str("id"));
        if (e == null || e[0].getIntValue("category") != category) {
            throw error("作业不存在");
        }
        return e;
    }

    private DestState destState(Accounts.User u, JSONObject[] e) {
        String key = u.id + "|" + e[0].getString("id");
        DestState s = dest.get(key);
        if (s == null) {
            s = new DestState();
            if (e[1].getBooleanValue("submitted")) {
                s.submitted = true;
                if (e[0].getIntValue("category") == 1) {
                    String tone = courses().tone();
                    JSONArray words = e[0].getJSONArray("words");
                    for (int i = 0; i < words.size(); i++) {
                        s.records.put(words.getJSONObject(i).getString("id"), tone);
                        JSONArray sentences = words.getJSONObject(i).getJSONArray("sentences");
                        for (int k = 0; k < sentences.size(); k++) {
                            s.records.put(sentences.getJSONObject(k).getString("id"), tone);
                        }
                    }
                } else {
                    s.pictures.add(b.fileUrl("task/word.png"));
                }
            }
            dest.put(key, s);
        }
        return s;
    }

    /** An entry's state for the lists: 1 not done, 2 done, 3 the teacher has replied. */
    private int entryStatus(DestState s, JSONObject entry) {
        if (!s.submitted) {
            return 1;
        }
        return entry.containsKey("reply") ? 3 : 2;
    }

    private JSONObject entryBean(Accounts.User u, JSONObject[] e) {
        DestState s = destState(u, e);
        int status = entryStatus(s, e[0]);
        JSONObject o = new JSONObject(true);
        o.put("id", e[0].getString("id"));
        o.put("title", e[0].getString("title"));
        o.put("date", CourseApi.fmt(CourseApi.now() - e[1].getLongValue("daysAgo") * 86400L, "yyyy-MM-dd"));
        o.put("pic", b.fileUrl("task/cover.png"));
        o.put("status", status);
        o.put("statusTxt", status == 1 ? "未完成" : status == 2 ? "已完成" : "已批改");
        o.put("hasMsg", status == 3 && !s.replyViewed ? 1 : 0);
        o.put("category", e[0].getIntValue("category"));
        return o;
    }

    /** Replies the student has not read yet. */
    int unreadReplies(Accounts.User u) {
        synchronized (this) {
            int n = 0;
            JSONArray all = seed.getJSONObject("dest").getJSONArray("packages");
            for (int i = 0; i < all.size(); i++) {
                JSONArray entries = all.getJSONObject(i).getJSONArray("entries");
                for (int k = 0; k < entries.size(); k++) {
                    n += entryBean(u, new JSONObject[]{entries.getJSONObject(k), all.getJSONObject(i)}).getIntValue("hasMsg");
                }
            }
            return n;
        }
    }

    /** homework/dest/packages: the foreign teacher's homework, newest first, 10 a page. */
    private Object destPackages(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONArray all = seed.getJSONObject("dest").getJSONArray("packages");
        List<JSONObject> list = new ArrayList<JSONObject>();
        int unread = 0;
        for (int i = 0; i < all.size(); i++) {
            JSONObject p = all.getJSONObject(i);
            JSONArray entries = p.getJSONArray("entries");
            int min = 3;
            int msg = 0;
            for (int k = 0; k < entries.size(); k++) {
                JSONObject eb = entryBean(u, new JSONObject[]{entries.getJSONObject(k), p});
                min = Math.min(min, eb.getIntValue("status"));
                msg += eb.getIntValue("hasMsg");
            }
            unread += msg;
            JSONObject o = new JSONObject(true);
            o.put("id", p.getString("id"));
            o.put("title", p.getString("title"));
            o.put("date", CourseApi.fmt(CourseApi.now() - p.getLongValue("daysAgo") * 86400L, "yyyy-MM-dd"));
            o.put("pic", b.fileUrl("task/cover.png"));
            o.put("status", min);
            o.put("statusTxt", min == 1 ? "未完成" : min == 2 ? "已完成" : "已批改");
            o.put("hasMsg", msg > 0 ? 1 : 0);
            o.put("category", 0);
            list.add(o);
        }
        int page = r.page();
        JSONObject o = new JSONObject(true);
        o.put("page", page);
        o.put("msgNum", unread);
        o.put("msg", list.isEmpty() ? "还没有作业" : "");
        o.put("hasNextPage", page * 10 < list.size());
        o.put("list", Backend.page(list, page, 10));
        return o;
    }

    /** homework/dest/sets: the entries of one homework (words, workbook) with their state. */
    private Object destSets(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject p = destPackage(r.str("id"));
        if (p == null) {
            throw error("作业不存在");
        }
        JSONArray list = new JSONArray();
        boolean all = true;
        JSONArray entries = p.getJSONArray("entries");
        for (int k = 0; k < entries.size(); k++) {
            JSONObject eb = entryBean(u, new JSONObject[]{entries.getJSONObject(k), p});
            all &= eb.getIntValue("status") >= 2;
            list.add(eb);
        }
        JSONObject dt = seed.getJSONObject("dest").getJSONObject("teacher");
        JSONObject teacher = new JSONObject(true);
        teacher.put("avatar", dt.getString("avatar"));
        teacher.put("url", dt.getString("url"));
        JSONObject o = new JSONObject(true);
        o.put("title", p.getString("title"));
        o.put("category", 0);
        o.put("statusTxt", all ? "作业全部完成啦" : "");
        o.put("teacher", teacher);
        o.put("list", list);
        return o;
    }

    /**
     * homework/dest/voice: the words to read, with the student's recordings and the teacher's
     * reply (status 1 can record, 3 submitted, 4 replied). Loading it marks the reply read.
     */
    private Object destVoice(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject[] e = needEntry(r, 1);
        DestState s = destState(u, e);
        String tone = courses().tone();
        JSONArray words = new JSONArray();
        JSONArray seeded = e[0].getJSONArray("words");
        for (int i = 0; i < seeded.size(); i++) {
            JSONObject w = seeded.getJSONObject(i);
            JSONObject o = new JSONObject(true);
            o.put("id", w.getString("id"));
            o.put("word", w.getString("word"));
            o.put("attributes", w.getString("attributes"));
            o.put("translation", w.getString("translation"));
            o.put("avatar", b.fileUrl("task/word.png"));
            o.put("pronunciation", w.getString("word"));
            o.put("record", tone);
            o.put("recordLength", 1);
            o.put("userRecord", s.records.containsKey(w.getString("id")) ? s.records.get(w.getString("id")) : "");
            o.put("userRecordLength", s.records.containsKey(w.getString("id")) ? 1 : 0);
            JSONArray sentences = new JSONArray();
            JSONArray ss = w.getJSONArray("sentences");
            for (int k = 0; k < ss.size(); k++) {
                JSONObject x = ss.getJSONObject(k);
                JSONObject sb = new JSONObject(true);
                sb.put("id", x.getString("id"));
                sb.put("sentence", x.getString("sentence"));
                sb.put("translation", x.getString("translation"));
                sb.put("record", tone);
                sb.put("recordLength", 1);
                sb.put("userRecord", s.records.containsKey(x.getString("id")) ? s.records.get(x.getString("id")) : "");
                sb.put("userRecordLength", s.records.containsKey(x.getString("id")) ? 1 : 0);
                sentences.add(sb);
            }
            o.put("sentenceList", sentences);
            words.add(o);
        }
        JSONObject o = new JSONObject(true);
        boolean replied = s.submitted && e[0].containsKey("reply");
        o.put("status", !s.submitted ? 1 : replied ? 4 : 3);
        o.put("voiceList", words);
        if (replied) {
            JSONObject dt = seed.getJSONObject("dest").getJSONObject("teacher");
            JSONObject reply = new JSONObject(true);
            reply.put("id", e[0].getString("id") + "r");
            JSONObject teacher = new JSONObject(true);
            teacher.put("name", dt.getString("name"));
            teacher.put("avatar", dt.getString("avatar"));
            reply.put("teacher", teacher);
            JSONArray items = new JSONArray();
            JSONArray rs = e[0].getJSONArray("reply");
            for (int i = 0; i < rs.size(); i++) {
                JSONObject x = rs.getJSONObject(i);
                JSONObject it = new JSONObject(true);
                it.put("id", e[0].getString("id") + "r" + (i + 1));
                it.put("en", x.getString("en"));
                it.put("txt", x.getString("txt"));
                it.put("translation", x.getString("translation"));
                it.put("replyRecord", tone);
                it.put("replyRecordLength", "1");
                it.put("category", 1);
                it.put("isView", s.viewedReplies.contains(it.getString("id")) ? 1 : 0);
                items.add(it);
            }
            reply.put("list", items);
            o.put("reply", reply);
            s.replyViewed = true;
        }
        return o;
    }

    /** homework/dest/voiceReplyView: one row of the teacher's reply (id "<entry>r<n>") listened to. */
    private Object replyView(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String id = r.str("id");
        JSONObject[] e = id == null ? null : destEntry(id.replaceFirst("r\\d+$", ""));
        if (e == null || e[0].getIntValue("category") != 1 || !e[0].containsKey("reply")) {
            throw error("点评不存在");
        }
        DestState s = destState(u, e);
        int n = e[0].getJSONArray("reply").size();
        if (!s.submitted || !id.matches(".*r([1-9]\\d*)$")
                || Integer.parseInt(id.replaceFirst("^.*r", "")) > n) {
            throw error("点评不存在");
        }
        s.viewedReplies.add(id);
        JSONObject o = new JSONObject();
        o.put("isView", 1);
        return o;
    }

    private static Map<String, byte[]> unzip(byte[] data) throws Backend.ApiError {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        try {
            ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (!e.isDirectory()) {
                    String name = e.getName();
                    files.put(name.substring(name.lastIndexOf('/') + 1), z.readAllBytes());
                }
            }
            z.close();
        } catch (IOException e) {
            throw error("上传的文件有误");
        }
        return files;
    }

    /** homework/dest/voiceSubmit: the recordings (a zip of <word or sentence id>.aac). */
    private Object voiceSubmit(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject[] e = needEntry(r, 1);
        Req.Part part = r.files.get("file");
        if (part == null) {
            throw error("请先录音");
        }
        Map<String, byte[]> files = unzip(part.data);
        Set<String> ids = new HashSet<String>();
        JSONArray words = e[0].getJSONArray("words");
        for (int i = 0; i < words.size(); i++) {
            ids.add(words.getJSONObject(i).getString("id"));
            JSONArray ss = words.getJSONObject(i).getJSONArray("sentences");
            for (int k = 0; k < ss.size(); k++) {
                ids.add(ss.getJSONObject(k).getString("id"));
            }
        }
        DestState s = destState(u, e);
        int kept = 0;
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String id = f.getKey().replaceFirst("\\.[^.]*$", "");
            if (ids.contains(id)) {
                s.records.put(id, b.saveUpload("dest_" + u.id + "_" + f.getKey(), f.getValue()));
                kept++;
            }
        }
        if (kept == 0) {
            throw error("没有找到录音");
        }
        s.submitted = true;
        s.replyViewed = false;
        s.viewedReplies.clear();
        practicedNow(u);
        JSONObject o = new JSONObject();
        o.put("recordNum", s.records.size());
        return o;
    }

    /**
     * homework/dest/exercises: the workbook exercises (status 1 not handed in, 2 handed in, 3
     * the teacher has replied); the photos handed in are the picture exercise's pictures.
     */
    private Object exercises(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject[] e = needEntry(r, 2);
        DestState s = destState(u, e);
        JSONObject dt = seed.getJSONObject("dest").getJSONObject("teacher");
        JSONObject teacher = new JSONObject(true);
        teacher.put("name", dt.getString("name"));
        teacher.put("avatar", dt.getString("avatar"));
        JSONArray list = new JSONArray();
        JSONArray seeded = e[0].getJSONArray("exercises");
        for (int i = 0; i < seeded.size(); i++) {
            JSONObject x = seeded.getJSONObject(i);
            JSONObject o = new JSONObject(true);
            o.put("title", x.getString("title"));
            o.put("category", x.getIntValue("category"));
            o.put("desc", x.getString("desc"));
            o.put("teacher", teacher);
            JSONArray images = new JSONArray();
            JSONArray items = new JSONArray();
            if (x.getIntValue("category") == 2) {
                JSONObject item = new JSONObject(true);
                item.put("txt", s.pictures.isEmpty() ? x.getString("desc") : "");
                item.put("pictures", new JSONArray(new ArrayList<Object>(s.pictures)));
                items.add(item);
                for (String pic : s.pictures) {
                    JSONObject img = new JSONObject(true);
                    img.put("picUrl", pic);
                    img.put("path", pic);
                    images.add(img);
                }
            } else {
                JSONArray texts = x.getJSONArray("items");
                for (int k = 0; texts != null && k < texts.size(); k++) {
                    JSONObject item = new JSONObject(true);
                    item.put("txt", texts.getString(k));
                    items.add(item);
                }
            }
            o.put("images", images);
            o.put("list", items);
            list.add(o);
        }
        int status = entryStatus(s, e[0]);
        if (status == 3) {
            JSONObject o = new JSONObject(true);
            o.put("title", "老师点评");
            o.put("category", 3);
            o.put("desc", e[0].getString("reply"));
            o.put("teacher", teacher);
            JSONArray items = new JSONArray();
            JSONObject item = new JSONObject(true);
            item.put("txt", e[0].getString("reply"));
            items.add(item);
            o.put("list", items);
            list.add(o);
            s.replyViewed = true;
        }
        JSONObject o = new JSONObject(true);
        o.put("status", status);
        o.put("list", list);
        return o;
    }

    /**
     * homework/dest/exercisesSubmit: the workbook photos, up to nine. pics lists them in order
     * ([{name, isNew}]): old ones by their url, new ones by file name inside the zip "file".
     */
    private Object exercisesSubmit(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject[] e = needEntry(r, 2);
        JSONArray pics;
        try {
            pics = JSON.parseArray(r.str("pics"));
        } catch (RuntimeException x) {
            throw error("图片信息有误");
        }
        if (pics == null || pics.isEmpty()) {
            throw error("请先选择图片");
        }
        if (pics.size() > 9) {
            throw error("最多只能上传9张图片");
        }
        DestState s = destState(u, e);
        Map<String, byte[]> files = r.files.containsKey("file") ? unzip(r.files.get("file").data) : new HashMap<String, byte[]>();
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < pics.size(); i++) {
            JSONObject p = pics.getJSONObject(i);
            String name = p.getString("name");
            if (p.getIntValue("isNew") == 1) {
                String base = name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
                byte[] data = files.get(base);
                if (data == null) {
                    throw error("图片上传失败，请重试");
                }
                urls.add(b.saveUpload("work_" + u.id + "_" + e[0].getString("id") + "_" + base, data));
            } else if (s.pictures.contains(name)) {
                urls.add(name);
            } else {
                throw error("图片已失效，请重新选择");
            }
        }
        s.pictures.clear();
        s.pictures.addAll(urls);
        s.submitted = true;
        s.replyViewed = false;
        practicedNow(u);
        JSONObject o = new JSONObject();
        o.put("pictures", new JSONArray(new ArrayList<Object>(urls)));
        return o;
    }

    // ------------------------------------------------------------------ class activity

    private int weekActivity(Accounts.User u) {
        Integer earned = activity.get(u.id + "|" + week());
        JSONObject base = seed.getJSONObject("activity").getJSONObject("base");
        return (earned == null ? 0 : earned) + (base.containsKey(u.id) ? base.getIntValue(u.id) : 0);
    }

    private String claimKey(Accounts.User u, JSONObject t) {
        String period = "daily".equals(t.getString("done")) ? CourseApi.day(CourseApi.now()) : week();
        return u.id + "|" + t.getString("taskId") + "|" + period;
    }

    /**
     * A class-activity task's state: 0 to do, 1 done (award waiting), 2 award taken. The seed's
     * "done" says what finishes it; its "category" is the page the app opens to do it.
     */
    private int taskStatus(Accounts.User u, JSONObject t) {
        if (claims.contains(claimKey(u, t))) {
            return 2;
        }
        String rule = t.getString("done");
        boolean done;
        if ("practice".equals(rule)) {
            done = practiced.contains(u.id + "|" + week());
        } else if ("share".equals(rule)) {
            done = sharedWeeks.contains(u.id + "|" + week());
        } else if ("daily".equals(rule)) {
            done = courses().studiedToday(u);
        } else {
            done = false;
        }
        return done ? 1 : 0;
    }

    /** A treasure box's state: 0 not reached, 1 may be opened, 2 opened. */
    private int boxStatus(Accounts.User u, int index) {
        JSONObject box = seed.getJSONObject("activity").getJSONArray("boxes").getJSONObject(index);
        if (claims.contains(u.id + "|box" + index + "|" + week())) {
            return 2;
        }
        return weekActivity(u) >= box.getIntValue("activitys") ? 1 : 0;
    }

    private List<Accounts.User> rankedClass(String classId) {
        List<Accounts.User> list = students(classId);
        Collections.sort(list, new Comparator<Accounts.User>() {
            @Override
            public int compare(Accounts.User x, Accounts.User y) {
                return weekActivity(y) - weekActivity(x);
            }
        });
        return list;
    }

    private int rankInClass(Accounts.User u) {
        List<Accounts.User> list = rankedClass(classId(u));
        return weekActivity(u) == 0 ? 0 : list.indexOf(u) + 1;
    }

    private int classActivity(String classId) {
        int sum = 0;
        for (Accounts.User s : students(classId)) {
            sum += weekActivity(s);
        }
        return sum;
    }

    /** The classes ranked by their students' activity this week. */
    private List<JSONObject> rankedClasses() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray all = classes();
        for (int i = 0; i < all.size(); i++) {
            list.add(all.getJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return classActivity(y.getString("id")) - classActivity(x.getString("id"));
            }
        });
        return list;
    }

    private int classRank(String classId) {
        List<JSONObject> list = rankedClasses();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getString("id").equals(classId)) {
                return classActivity(classId) == 0 ? 0 : i + 1;
            }
        }
        return 0;
    }

    private String classNick(JSONObject c) {
        String nick = classNames.get(c.getString("id"));
        return nick == null ? c.getString("name") : nick;
    }

    private JSONObject classAvatar() {
        JSONObject a = new JSONObject(true);
        a.put("path", b.fileUrl("task/class.png"));
        a.put("withFrame", 0);
        return a;
    }

    /** StudentTask/getMyTaskList: treasure boxes, tasks, the week's activity and the class's top four. */
    private Object activityHome(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject act = seed.getJSONObject("activity");
        JSONArray boxes = new JSONArray();
        JSONArray seededBoxes = act.getJSONArray("boxes");
        for (int i = 0; i < seededBoxes.size(); i++) {
            JSONObject x = seededBoxes.getJSONObject(i);
            JSONObject o = new JSONObject(true);
            o.put("activitys", x.getIntValue("activitys"));
            o.put("copy", x.getString("copy"));
            o.put("stars", x.getIntValue("stars"));
            o.put("type", 4);
            o.put("status", boxStatus(u, i));
            boxes.add(o);
        }
        JSONArray list = new JSONArray();
        JSONArray seededTasks = act.getJSONArray("tasks");
        for (int i = 0; i < seededTasks.size(); i++) {
            JSONObject t = seededTasks.getJSONObject(i);
            JSONObject o = new JSONObject(true);
            o.put("taskId", t.getString("taskId"));
            o.put("title", t.getString("title"));
            o.put("subTitle", t.getString("subTitle"));
            o.put("activitys", t.getString("activitys"));
            o.put("category", t.getIntValue("category"));
            o.put("status", taskStatus(u, t));
            o.put("shield", 0);
            o.put("strength", 0);
            list.add(o);
        }
        JSONObject my = new JSONObject(true);
        my.put("avatar", CourseApi.avatar(u));
        my.put("weekActivitys", weekActivity(u));
        JSONObject c = classOf(classId(u));
        my.put("copy", (c == null ? "" : c.getString("name") + " ") + CourseApi.name(u));
        JSONObject ranking = new JSONObject(true);
        JSONArray avatars = new JSONArray();
        if (c != null) {
            List<Accounts.User> ranked = rankedClass(c.getString("id"));
            for (int i = 0; i < ranked.size() && i < 4; i++) {
                avatars.add(CourseApi.avatar(ranked.get(i)));
            }
        }
        ranking.put("rankList", avatars);
        int rank = c == null ? 0 : rankInClass(u);
        ranking.put("weekRankNum", rank == 0 ? "未上榜" : String.valueOf(rank));
        JSONObject o = new JSONObject(true);
        o.put("treasureBox", boxes);
        o.put("taskList", list);
        o.put("myInfo", my);
        o.put("ranking", ranking);
        o.put("weekActivitysAward", weekAward(u, c));
        return o;
    }

    /**
     * Last week's places in the class (seed activity.lastWeek): the first three get a frame (2
     * gold, 3 silver, 4 copper) on their photo, told once by the task page's home.
     */
    private JSONObject weekAward(Accounts.User u, JSONObject c) {
        final JSONObject last = seed.getJSONObject("activity").getJSONObject("lastWeek");
        if (c == null || last == null || !last.containsKey(u.id) || !winners.add(u.id + "|award|" + week())) {
            return null;
        }
        List<Accounts.User> ranked = students(c.getString("id"));
        Collections.sort(ranked, new Comparator<Accounts.User>() {
            @Override
            public int compare(Accounts.User x, Accounts.User y) {
                return last.getIntValue(y.id) - last.getIntValue(x.id);
            }
        });
        int place = ranked.indexOf(u) + 1;
        if (place < 1 || place > 3) {
            return null;
        }
        JSONObject texts = seed.getJSONObject("activity").getJSONObject("weekAward");
        if (u.info.get("avatar") instanceof JSONObject) {
            u.info.getJSONObject("avatar").put("withFrame", place + 1);
        }
        JSONObject a = new JSONObject(true);
        a.put("category", place + 1);
        a.put("avatar", CourseApi.avatar(u));
        a.put("className", c.getString("name"));
        a.put("title", String.format(texts.getString("title"), place));
        a.put("subTitle", texts.getString("subTitle"));
        a.put("copy", String.format(texts.getString("copy"), place));
        a.put("weekRankNum", place);
        return a;
    }

    /** StudentTask/getMyTaskNum: the awards waiting (tasks done and boxes that may be opened). */
    private Object activityNum(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject act = seed.getJSONObject("activity");
        int n = 0;
        JSONArray seededTasks = act.getJSONArray("tasks");
        for (int i = 0; i < seededTasks.size(); i++) {
            n += taskStatus(u, seededTasks.getJSONObject(i)) == 1 ? 1 : 0;
        }
        for (int i = 0; i < act.getJSONArray("boxes").size(); i++) {
            n += boxStatus(u, i) == 1 ? 1 : 0;
        }
        JSONObject o = new JSONObject();
        o.put("taskNum", n);
        return o;
    }

    /** StudentTask/receiveAward: opens a treasure box (taskType 1, box 1 to 4) or takes a task's award (taskType 2). */
    private Object receiveAward(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject act = seed.getJSONObject("activity");
        int type = CourseApi.toInt(r.str("taskType"), 0);
        long now = CourseApi.now();
        if (type == 1) {
            int index = CourseApi.toInt(r.str("category"), 0) - 1;
            JSONArray boxes = act.getJSONArray("boxes");
            if (index < 0 || index >= boxes.size()) {
                throw error("宝箱不存在");
            }
            if (boxStatus(u, index) != 1) {
                throw error(boxStatus(u, index) == 2 ? "宝箱已经打开过了" : "活力值还不够哦");
            }
            claims.add(u.id + "|box" + index + "|" + week());
            int stars = boxes.getJSONObject(index).getIntValue("stars");
            CourseApi.addStars(u, stars);
            events.add(new Event(u.id, now, "宝箱", "打开了第" + (index + 1) + "个宝箱", stars));
            JSONObject o = new JSONObject();
            o.put("stars", stars);
            return o;
        }
        if (type != 2) {
            throw error("操作有误");
        }
        JSONArray seededTasks = act.getJSONArray("tasks");
        JSONObject t = null;
        for (int i = 0; i < seededTasks.size(); i++) {
            if (seededTasks.getJSONObject(i).getString("taskId").equals(r.str("taskId"))) {
                t = seededTasks.getJSONObject(i);
            }
        }
        if (t == null) {
            throw error("任务不存在");
        }
        int status = taskStatus(u, t);
        if (status != 1) {
            throw error(status == 2 ? "奖励已经领取过了" : "任务还没有完成");
        }
        int before = classId(u).isEmpty() ? 0 : rankInClass(u);
        claims.add(claimKey(u, t));
        String key = u.id + "|" + week();
        Integer earned = activity.get(key);
        activity.put(key, (earned == null ? 0 : earned) + t.getIntValue("activitys"));
        events.add(new Event(u.id, now, t.getString("title"), "完成任务：" + t.getString("title"), t.getIntValue("activitys")));
        JSONObject info = new JSONObject(true);
        info.put("realName", CourseApi.name(u));
        info.put("activitys", String.valueOf(weekActivity(u)));
        int rank = classId(u).isEmpty() ? 0 : rankInClass(u);
        info.put("weekRankNum", String.valueOf(rank));
        info.put("avatar", CourseApi.avatar(u));
        JSONObject o = new JSONObject(true);
        o.put("activitys", t.getString("activitys"));
        o.put("shield", 0);
        o.put("strength", 0);
        o.put("myWeekRankInfo", info);
        // the student just behind now, if he was ahead before, has been passed
        List<Accounts.User> ranked = rank == 0 ? new ArrayList<Accounts.User>() : rankedClass(classId(u));
        Accounts.User passed = rank > 0 && (before == 0 || rank < before) && rank < ranked.size() ? ranked.get(rank) : null;
        if (passed != null && weekActivity(passed) > 0) {
            JSONObject other = new JSONObject(true);
            other.put("realName", CourseApi.name(passed));
            other.put("activitys", String.valueOf(weekActivity(passed)));
            other.put("weekRankNum", String.valueOf(rank + 1));
            other.put("avatar", CourseApi.avatar(passed));
            o.put("otherWeekRankInfo", other);
            o.put("isUpRankNum", 1);
        } else {
            o.put("isUpRankNum", 0);
        }
        return o;
    }

    private JSONObject rankEntry(Accounts.User s, JSONObject c, int rank) {
        JSONObject o = new JSONObject(true);
        o.put("rankType", 0);
        o.put("awardNum", String.valueOf(weekActivity(s)));
        o.put("classId", c.getString("id"));
        o.put("className", classNick(c));
        o.put("userId", s.id);
        o.put("userName", CourseApi.name(s));
        o.put("schoolName", c.getString("school"));
        o.put("avatar", CourseApi.avatar(s));
        o.put("rank", rank);
        return o;
    }

    /** StudentTask/classRankingList: the students of the class by this week's activity. */
    private Object classRanking(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = needClass(u);
        List<Accounts.User> ranked = rankedClass(c.getString("id"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            list.add(rankEntry(ranked.get(i), c, i + 1));
        }
        JSONObject my = rankEntry(u, c, rankInClass(u));
        my.put("rankType", "0");
        JSONObject o = new JSONObject(true);
        o.put("myInfo", my);
        o.put("list", list);
        o.put("regular", seed.getJSONObject("activity").getJSONArray("rules"));
        return o;
    }

    private JSONObject classEntry(JSONObject c, int rank) {
        JSONObject o = new JSONObject(true);
        o.put("rankType", 0);
        o.put("awardNum", String.valueOf(classActivity(c.getString("id"))));
        o.put("classId", c.getString("id"));
        o.put("className", classNick(c));
        o.put("userId", "");
        o.put("userName", "");
        o.put("schoolName", c.getString("school"));
        o.put("avatar", classAvatar());
        o.put("rank", rank);
        return o;
    }

    /** StudentTask/cityRankingList: the classes by this week's activity. */
    private Object cityRanking(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = needClass(u);
        List<JSONObject> ranked = rankedClasses();
        JSONArray list = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            list.add(classEntry(ranked.get(i), i + 1));
        }
        JSONObject mine = classEntry(c, classRank(c.getString("id")));
        mine.put("rankType", "0");
        JSONObject o = new JSONObject(true);
        o.put("myClassInfo", mine);
        o.put("list", list);
        o.put("regular", seed.getJSONObject("activity").getJSONArray("rules"));
        return o;
    }

    /** StudentTask/classInfo: the class's head (name, school, size, activity) and a waiting class award. */
    private Object classInfo(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = needClass(u);
        String cid = c.getString("id");
        int today = 0;
        String day = CourseApi.day(CourseApi.now());
        for (Event e : events) {
            Accounts.User who = b.accounts.byId(e.userId);
            if (who != null && cid.equals(classId(who)) && CourseApi.day(e.time).equals(day)) {
                today++;
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("activitys", String.valueOf(classActivity(cid)));
        o.put("classId", cid);
        o.put("nickName", classNick(c));
        o.put("classAvatar", b.fileUrl("task/class.png"));
        o.put("className", c.getString("name"));
        o.put("schoolName", c.getString("school"));
        o.put("studentNum", String.valueOf(students(cid).size()));
        o.put("todayDynamic", today);
        int rank = classRank(cid);
        if (rank >= 1 && rank <= 3 && !winners.contains(u.id + "|" + week())) {
            JSONObject award = new JSONObject(true);
            award.put("avatar", CourseApi.avatar(u));
            award.put("ranking", rank);
            o.put("awardDialog", award);
        }
        return o;
    }

    /** StudentTask/classWinnerReceive: the stars of a class in the week's top three, once a week. */
    private Object winnerReceive(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = needClass(u);
        int rank = classRank(c.getString("id"));
        if (rank < 1 || rank > 3) {
            throw error("你的班级本周还没有进入前三名");
        }
        if (!winners.add(u.id + "|" + week())) {
            throw error("本周的班级奖励已经领取过了");
        }
        JSONObject act = seed.getJSONObject("activity");
        int stars = act.getIntValue("winnerStars") / rank;
        CourseApi.addStars(u, stars);
        events.add(new Event(u.id, CourseApi.now(), "班级奖励", "领取了班级第" + rank + "名奖励", stars));
        JSONObject o = new JSONObject(true);
        o.put("starNum", String.valueOf(stars));
        o.put("isChange", rank == 1 ? 1 : 0);
        JSONArray names = new JSONArray();
        JSONArray seeded = act.getJSONArray("classNickNames");
        for (int i = 0; i < seeded.size(); i++) {
            JSONObject n = new JSONObject(true);
            n.put("name", seeded.getString(i));
            n.put("pos", String.valueOf(i));
            names.add(n);
        }
        o.put("classNickNames", names);
        return o;
    }

    /** StudentTask/changeClassNickName: a top class takes one of the offered nicknames. */
    private Object changeNickName(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = needClass(u);
        if (classRank(c.getString("id")) != 1 || !winners.contains(u.id + "|" + week())) {
            throw error("只有第一名的班级可以改昵称");
        }
        JSONArray names = seed.getJSONObject("activity").getJSONArray("classNickNames");
        int pos = CourseApi.toInt(r.str("nickNamePos"), -1);
        if (pos < 0 || pos >= names.size()) {
            throw error("请选择昵称");
        }
        classNames.put(c.getString("id"), names.getString(pos));
        JSONObject o = new JSONObject();
        o.put("nickName", names.getString(pos));
        return o;
    }

    /** StudentTask/dynamics: the class's activity record by day, newest first, 20 entries a page. */
    private Object dynamics(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = needClass(u);
        String cid = c.getString("id");
        List<Event> mine = new ArrayList<Event>();
        for (int i = events.size() - 1; i >= 0; i--) {
            Accounts.User who = b.accounts.byId(events.get(i).userId);
            if (who != null && cid.equals(classId(who))) {
                mine.add(events.get(i));
            }
        }
        int page = r.page();
        Map<String, JSONObject> days = new LinkedHashMap<String, JSONObject>();
        for (Event e : Backend.page(mine, page, 20)) {
            String day = CourseApi.day(e.time);
            JSONObject d = days.get(day);
            if (d == null) {
                d = new JSONObject(true);
                d.put("date", day);
                d.put("timestamp", e.time);
                d.put("details", new JSONArray());
                days.put(day, d);
            }
            Accounts.User who = b.accounts.byId(e.userId);
            JSONObject x = new JSONObject(true);
            x.put("category", e.category);
            x.put("desc", e.desc);
            x.put("awardNum", String.valueOf(e.award));
            x.put("finishTime", e.time);
            x.put("uid", e.userId);
            x.put("realName", CourseApi.name(who));
            x.put("avatar", CourseApi.avatar(who));
            d.getJSONArray("details").add(x);
        }
        JSONObject o = new JSONObject(true);
        o.put("page", page);
        o.put("pageSize", 20);
        o.put("totalPage", Math.max(1, (mine.size() + 19) / 20));
        o.put("classActiveNum", String.valueOf(classActivity(cid)));
        o.put("list", new JSONArray(new ArrayList<Object>(days.values())));
        return o;
    }
}
