/*
 * Part of the backend stand-in (see Backend): the endpoints of the home pages.
 * Seed: data/home.json (banners, lists, the popups by user id, the gift). The user's paid state
 * and class come from AccountApi. The course tab and the practice hub are CourseApi's and TaskApi's.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;


public class HomeApi {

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
        api.on("/client/Info/index", "info");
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
            case "info": return info(r.needUser());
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
        JSONArray dialogs = copy(seed.getJSONObject("dialogs").getJSONArray(u.id));
        o.put("dialog", dialogs == null ? new JSONArray() : dialogs);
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

    private boolean paid(Accounts.User u) {
        AccountApi accounts = AccountApi.of(b);
        return accounts != null && accounts.userInfo(u, null).getIntValue("isBuy") == 1;
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T json) {
        return json == null ? null : (T) JSON.parse(JSON.toJSONString(json));
    }
}
