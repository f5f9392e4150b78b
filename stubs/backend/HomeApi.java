/*
 * Part of the backend stand-in (see Backend): the endpoints of the home pages.
 * Seed: data/home.json (banners, lists, the practice modules, the gift, the course table and the
 * appointment slots). Course times and appointment dates are computed from the clock; the user's
 * paid state and class come from AccountApi.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HomeApi {

    private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private final Backend b;
    private final JSONObject seed;

    private HomeApi(Backend b) {
        this.b = b;
        this.seed = b.seed("home");
    }

    static void register(final Backend b) {
        final HomeApi api = new HomeApi(b);
        api.on("/client/Page/index", "index");
        api.on("/client/Page/discovery", "discovery");
        api.on("/client/HappyPractice/index", "practice");
        api.on("/client/Info/index", "info");
        api.on("/client/Page/course", "course");
        api.on("/client/Page/courseAppoint", "appoint");
    }

    private void on(String path, final String name) {
        b.route(path, new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                return dispatch(name, r);
            }
        });
    }

    private Object dispatch(String name, Req r) throws Backend.ApiError {
        switch (name) {
            case "index": return index(r.needUser());
            case "discovery": return copy(seed.getJSONObject("discovery"));
            case "practice": return copy(seed.getJSONObject("practice"));
            case "info": return info(r.needUser());
            case "course": return course(r.needUser());
            case "appoint": return appoint(r);
            default: throw new IllegalStateException(name);
        }
    }

    /** The home list: banners, course entries, the hot courses (bought or not) and about. */
    private Object index(Accounts.User u) {
        JSONObject o = copy(seed.getJSONObject("index"));
        boolean paid = paid(u);
        o.put("activeBannerList", copy(seed.getJSONArray("banners")));
        o.put("isBuy", paid);
        o.put("isB2sUserOnly", u.info.getString("classId") != null && !"hawo_user".equals(u.info.getString("role")));
        JSONObject hot = o.getJSONObject("hotCourse");
        for (String list : new String[] {"sellList", "b2sSellList"}) {
            JSONArray items = hot.getJSONArray(list);
            for (int i = 0; items != null && i < items.size(); i++) {
                items.getJSONObject(i).put("isBuy", paid);
            }
        }
        o.put("dialog", new JSONArray());
        return o;
    }

    /** The new-gift entry for users who haven't bought; none once they have. */
    private Object info(Accounts.User u) {
        JSONObject o = new JSONObject();
        if (!paid(u)) {
            o.put("newPackage", copy(seed.getJSONObject("newPackage")));
        }
        return o;
    }

    /**
     * The course table: today's and upcoming classes (times from now), the activity banners, the
     * boutique entry and, for users who haven't bought, the long-term course offer.
     */
    private Object course(Accounts.User u) {
        JSONObject table = seed.getJSONObject("courseTable");
        long now = System.currentTimeMillis() / 1000;
        JSONArray courses = new JSONArray();
        JSONArray seeded = table.getJSONArray("courses");
        for (int i = 0; i < seeded.size(); i++) {
            JSONObject c = copy(seeded.getJSONObject(i));
            long start = now + c.getLongValue("startOffset");
            c.remove("startOffset");
            c.put("startTime", start);
            c.put("endTime", start + c.getLongValue("length"));
            c.remove("length");
            c.put("courseStatus", 1);
            c.put("serverTime", now);
            courses.add(c);
        }
        JSONArray list = new JSONArray();
        JSONObject current = new JSONObject();
        current.put("category", 1);
        current.put("toast", table.getString("toast"));
        current.put("serverTime", now);
        current.put("list", courses);
        list.add(current);
        JSONObject activity = new JSONObject();
        activity.put("category", 7);
        activity.put("activityList", copy(seed.getJSONArray("banners")));
        list.add(activity);
        JSONObject boutique = copy(table.getJSONObject("boutique"));
        boutique.put("category", 8);
        list.add(boutique);
        if (!paid(u)) {
            JSONObject buy = copy(table.getJSONObject("buy"));
            buy.put("category", 6);
            buy.put("list", new JSONArray());
            list.add(buy);
        }
        JSONObject o = new JSONObject();
        o.put("list", list);
        o.put("msgNum", 0);
        return o;
    }

    /** The appointment page: the next seven days and the day's slots (past ones today disabled). */
    private Object appoint(Req r) throws Backend.ApiError {
        r.needUser();
        JSONObject a = seed.getJSONObject("appoint");
        JSONObject o = new JSONObject();
        for (String k : new String[] {"teacherId", "teacherName", "teaPic", "title", "userLevel"}) {
            o.put(k, a.getString(k));
        }
        o.put("activityList", copy(seed.getJSONArray("banners")));
        Calendar day = Calendar.getInstance();
        String nowHm = new SimpleDateFormat("HH:mm", Locale.ROOT).format(day.getTime());
        JSONArray dates = new JSONArray();
        for (int i = 0; i < 7; i++) {
            JSONObject d = new JSONObject();
            d.put("dateS", new SimpleDateFormat("d", Locale.ROOT).format(day.getTime()));
            d.put("dateM", new SimpleDateFormat("MM-dd", Locale.ROOT).format(day.getTime()));
            d.put("dateL", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(day.getTime()));
            d.put("week", i == 0 ? "今天" : WEEK[day.get(Calendar.DAY_OF_WEEK) - 1]);
            d.put("isToday", i == 0 ? 1 : 0);
            dates.add(d);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        o.put("dateList", dates);
        o.put("morningList", slots(a.getJSONArray("morning"), 0, nowHm));
        o.put("afternoonList", slots(a.getJSONArray("afternoon"), a.getJSONArray("morning").size(), nowHm));
        return o;
    }

    private static JSONArray slots(JSONArray times, int firstIndex, String nowHm) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < times.size(); i++) {
            JSONArray t = times.getJSONArray(i);
            JSONObject s = new JSONObject();
            s.put("index", firstIndex + i);
            s.put("startTime", t.getString(0));
            s.put("endTime", t.getString(1));
            s.put("enable", t.getString(0).compareTo(nowHm) > 0 ? 1 : 0);
            list.add(s);
        }
        return list;
    }

    private boolean paid(Accounts.User u) {
        AccountApi accounts = AccountApi.of(b);
        return accounts != null && accounts.userInfo(u, null).getIntValue("isBuy") == 1;
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T json) {
        return json == null ? null : (T) JSON.parse(JSON.toJSONString(json));
    }
}
