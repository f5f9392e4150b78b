/*
 * Part of the backend stand-in (see Backend): the endpoints of login, register, codes, user info and settings, class, messages, orders and pay, picture-book gift packages, upload and report, app version,
 * and the web pages of the privacy text, the agreement, the settings page's survey and the packages on sale; the pay order
 * service (b2s.cfg payUrl) confirms orders of those packages in its own format (code 10000).
 * Users and classes come from data/users.json, the rest of the seed from data/account.json. Codes
 * are sent and checked through Accounts. Payment answers unpaid (isBuy 0, no orders) unless a
 * test calls setBought; the app version answers no newer version unless a test calls setVersion.
 * Refusals: 10002 with a message the app shows; 10104 for a mobile that is registered already;
 * 10108 for a WeChat openId bound to no account (third-party login). Blank request keys ("") are
 * read as the app sends them: the last value under "" wins.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class AccountApi {

    public static final int MOBILE_REGISTERED = 10104;
    public static final int WX_NOT_BOUND = 10108;
    private static final int GIFT_PAGE_SIZE = 10;

    private static final Map<Backend, AccountApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<Backend, AccountApi>());

    private final Backend b;
    private final JSONObject seed;
    private final JSONArray classes;
    private final long loadTime = now();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final Map<String, Integer> teacherMsgStatus = new HashMap<String, Integer>();
    private final Set<String> bought = new HashSet<String>();
    private final Map<String, List<JSONObject>> orders = new HashMap<String, List<JSONObject>>();
    /** Pending registrations by their extData token: mobile and class. */
    private final Map<String, JSONObject> pending = new HashMap<String, JSONObject>();
    /** Password reset tokens by mobile. */
    private final Map<String, String> resetTokens = new HashMap<String, String>();
    /** The old mobile's code a user has confirmed, by user id, for the change of mobile. */
    private final Map<String, String> confirmedOldCodes = new HashMap<String, String>();
    /** What the app reported or uploaded, by endpoint name, in order. */
    private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
    private String latestVersion;
    private int forceUpdate;
    private int nextOrder = 1;
    /** Orders confirmed for payment, by pay id: uid, extId, payType. */
    private final Map<String, JSONObject> payOrders = new HashMap<String, JSONObject>();

    private AccountApi(Backend b) {
        this.b = b;
        this.seed = b.seed("account");
        this.classes = b.seed("users").getJSONArray("classes");
        JSONArray msgs = seed.getJSONArray("messages");
        for (int i = 0; i < msgs.size(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            m.put("createTime", loadTime - m.getLongValue("ago"));
            messages.add(m);
        }
    }

    /** The account endpoints of a running backend (for tests that set payment or read reports). */
    public static AccountApi of(Backend b) {
        return INSTANCES.get(b);
    }

    static void register(final Backend b) {
        final AccountApi api = new AccountApi(b);
        INSTANCES.put(b, api);
        // login, register, codes
        api.on("/client/login", "login");
        api.on("/client/logout", "logout");
        api.on("/client/User/Login/mobile", "loginMobile");
        api.on("/client/User/Third/login", "thirdLogin");
        api.on("/client/User/Third/register", "thirdRegister");
        api.on("/client/User/Wx/bind", "wxBind");
        api.on("/client/User/Wx/unbind", "wxUnbind");
        api.on("/client/mobile/sendSms", "sendSms");
        api.on("/client/Student/sendCheckHawoCode", "sendCheckCode");
        api.on("/client/mobile/sendActiveYYNotice", "voiceCode");
        api.on("/client/mobile/sendActiveYYRetry", "voiceRetry");
        api.on("/client/Suggest/active", "suggestActive");
        api.on("/client/Student/doHawoReg", "hawoRegister");
        api.on("/client/student/active", "studentActive");
        api.on("/client/TeacherActive/mobile", "teacherActiveMobile");
        api.on("/client/TeacherActive/status", "teacherActiveStatus");
        api.on("/client/mobile/verifyfindpassword", "verifyFindPassword");
        api.on("/client/student/modifyPassword", "modifyPassword");
        api.on("/client/User/ChangeMobile/checkCode", "changeMobileCheck");
        api.on("/client/User/ChangeMobile/canSave", "changeMobileCanSave");
        api.on("/client/User/ChangeMobile/save", "changeMobileSave");
        api.on("/client/User/Close/check", "closeCheck");
        api.on("/client/User/Close/Apply", "closeApply");
        // user info, settings, class
        api.on("/client/center/info", "info");
        api.on("/client/center/setting", "setting");
        api.on("/client/center/suggestNickName", "suggestNickName");
        api.on("/client/Center/setHawoGrade", "setGrade");
        api.on("/client/Center/getClassByInviteCode", "classByInviteCode");
        api.on("/client/Center/transferClass", "transferClass");
        api.on("/client/Center/examine", "examine");
        // messages
        api.on("/client/Center/message", "messages");
        api.on("/client/Teacher/messages", "teacherMessages");
        api.on("/client/Teacher/setMsgStatus", "teacherMsgStatus");
        api.on("/client/Report/St/push", "pushViewed");
        // orders
        api.on("/client/Course/getHawoUserBuyGoodsList", "orderList");
        api.on("/client/UserVip/orderDetail", "orderDetail");
        api.on("/client/payment/packages", "packagesPage");
        api.on("/Client/B2spay/confirmOrder", "confirmOrder");
        // web pages
        api.on("/wapnew/Introduce/appPrivacy", "privacyPage");
        api.on("/Wapnew/Introduce/appAgreement", "agreementPage");
        api.on("/wapnew/Examine/survey", "examinePage");
        // picture-book gift packages
        api.on("/client/PictureBook/Gift/giftList", "giftList");
        api.on("/client/PictureBook/Gift/bookList", "giftBooks");
        api.on("/client/PictureBook/Gift/downLoad", "giftDownload");
        // upload, sync, report
        api.on("/client/Upload/index", "upload");
        api.on("/client/Report", "report");
        api.on("/client/Report/St/ev", "event");
        api.on("/client/App/uploadWordMark", "wordMark");
        // app version
        api.on("/client/App/getAppVersion", "version");
        // other
        api.on("/client/Course/previewCourse", "previewCourse");
        api.on("/client/Homework/getCurrentWeekList", "exerciseBook");
    }

    private void on(String path, final String name) {
        b.route(path, new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                synchronized (AccountApi.this) {
                    return dispatch(name, r);
                }
            }
        });
    }

    private Object dispatch(String name, Req r) throws Backend.ApiError {
        switch (name) {
            case "login": return login(r);
            case "logout": return logout(r);
            case "loginMobile": return loginMobile(r);
            case "thirdLogin": return thirdLogin(r);
            case "thirdRegister": return thirdRegister(r);
            case "wxBind": return wxBind(r);
            case "wxUnbind": return wxUnbind(r);
            case "sendSms": return sendSms(r);
            case "sendCheckCode": return sendCheckCode(r);
            case "voiceCode": return voiceCode(r, "我们将以电话形式告知您验证码，请注意接听");
            case "voiceRetry": return voiceCode(r, "已重新发起语音验证码，请注意接听");
            case "suggestActive": return suggestActive(r);
            case "hawoRegister": return hawoRegister(r);
            case "studentActive": return studentActive(r);
            case "teacherActiveMobile": return teacherActiveMobile(r);
            case "teacherActiveStatus": return teacherActiveStatus(r);
            case "verifyFindPassword": return verifyFindPassword(r);
            case "modifyPassword": return modifyPassword(r);
            case "changeMobileCheck": return changeMobileCheck(r);
            case "changeMobileCanSave": return changeMobileCanSave(r);
            case "changeMobileSave": return changeMobileSave(r);
            case "closeCheck": return closeCheck(r);
            case "closeApply": return closeApply(r);
            case "info": return userInfo(r.needUser(), r.str("token"));
            case "setting": return setting(r);
            case "suggestNickName": return seed.getJSONObject("englishNames");
            case "setGrade": return setGrade(r);
            case "classByInviteCode": return classByInviteCode(r);
            case "transferClass": return transferClass(r);
            case "examine": return keep("examine", r, new JSONObject());
            case "messages": return messages(r);
            case "teacherMessages": return teacherMessages(r);
            case "teacherMsgStatus": return teacherMsgStatus(r);
            case "pushViewed": return keep("pushViewed", r, new JSONObject());
            case "orderList": return orderList(r);
            case "orderDetail": return orderDetail(r);
            case "packagesPage": return packagesPage();
            case "confirmOrder": return confirmOrder(r);
            case "privacyPage": return filePage("account/privacy.html");
            case "agreementPage": return filePage("account/agreement.html");
            case "examinePage": return filePage("account/examine.html");
            case "giftList": return giftList(r);
            case "giftBooks": return giftBooks(r);
            case "giftDownload": return giftDownload(r);
            case "upload": return upload(r);
            case "report": return keep("report", r, new JSONObject());
            case "event": return keep("event", r, new JSONObject());
            case "wordMark": return keep("wordMark", r, new JSONObject());
            case "version": return version(r);
            case "previewCourse": return keep("previewCourse", r, new JSONObject());
            case "exerciseBook": return exerciseBook(r);
            default: throw new IllegalStateException(name);
        }
    }

    // ------------------------------------------------------------------ tests' controls

    /** Marks the user as having bought VIP (with an order) or not; unpaid by default. */
    public synchronized void setBought(String uid, boolean paid) {
        if (paid) {
            if (bought.add(uid)) {
                JSONObject order = JSON.parseObject(seed.getJSONObject("vipOrder").toJSONString());
                order.put("orderId", "VIP" + (100000 + nextOrder++));
                order.put("payTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
                ordersOf(uid).add(order);
            }
        } else {
            bought.remove(uid);
            ordersOf(uid).clear();
        }
    }

    /** A newer app version the server offers (null: none), forced or not. */
    public synchronized void setVersion(String version, boolean forced) {
        latestVersion = version;
        forceUpdate = forced ? 1 : 0;
    }

    /** Adds a message for the user id, role or "all"; answers its id. */
    public synchronized String addMessage(String to, int type, String title, JSONObject content) {
        JSONObject m = new JSONObject();
        m.put("id", "m" + (messages.size() + 1) + "-" + now());
        m.put("to", to);
        m.put("type", type);
        m.put("title", title);
        m.put("content", content == null ? new JSONObject() : content);
        m.put("createTime", now());
        messages.add(m);
        return m.getString("id");
    }

    /** The parameters the app sent to an endpoint (report, event, wordMark, upload, ...), in order. */
    public synchronized List<Map<String, String>> received(String name) {
        List<Map<String, String>> l = received.get(name);
        return l == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(l);
    }

    /** The class of the seed (users.json "classes") with this id, or null. */
    public JSONObject classById(String id) {
        for (int i = 0; id != null && i < classes.size(); i++) {
            if (id.equals(classes.getJSONObject(i).getString("id"))) {
                return classes.getJSONObject(i);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ login and register

    private Object login(Req r) throws Backend.ApiError {
        String account = r.any("mobile", "account", "phone", "username");
        Accounts.User u = b.accounts.byMobile(account);
        if (u == null) {
            throw refuse("该账号不存在，请先注册");
        }
        if (u.password == null || !u.password.equals(r.any("password", "pwd"))) {
            throw refuse("账号或密码错误");
        }
        String code = r.str("code");
        if (!code.isEmpty() && !b.accounts.checkCode(u.mobile, code)) {
            throw refuse("验证码错误");
        }
        String role = r.str("role");
        JSONArray roles = u.info.getJSONArray("roles");
        if (!role.isEmpty() && roles != null && roles.contains(role)) {
            u.info.put("role", role);
        }
        return loginAnswer(u);
    }

    private Object logout(Req r) {
        b.accounts.logout(r.str("token"));
        return new JSONObject();
    }

    /** Login by SMS code; a mobile without an account gets a new one (an outside-school user). */
    private Object loginMobile(Req r) throws Backend.ApiError {
        String mobile = mobile(r);
        checkCode(mobile, r.str("code"));
        Accounts.User u = b.accounts.byMobile(mobile);
        if (u == null) {
            u = newOutsideUser(mobile, null);
        }
        return loginAnswer(u);
    }

    private Object thirdLogin(Req r) throws Backend.ApiError {
        String openId = r.str("openId");
        Accounts.User u = byOpenId(openId);
        if (openId.isEmpty() || u == null) {
            throw new Backend.ApiError(WX_NOT_BOUND, "该微信尚未绑定手机号，请先绑定");
        }
        return loginAnswer(u);
    }

    /** WeChat sign-up: the mobile's account (or a new one) is bound to the openId and logged in. */
    private Object thirdRegister(Req r) throws Backend.ApiError {
        String mobile = mobile(r);
        String openId = r.str("openId");
        if (openId.isEmpty()) {
            throw refuse("微信授权失败，请重试");
        }
        checkCode(mobile, r.str("code"));
        Accounts.User other = byOpenId(openId);
        Accounts.User u = b.accounts.byMobile(mobile);
        if (other != null && other != u) {
            throw refuse("该微信已绑定其他账号");
        }
        if (u == null) {
            u = newOutsideUser(mobile, null);
        }
        u.info.put("openId", openId);
        return loginAnswer(u);
    }

    private Object wxBind(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String openId = r.str("openId");
        if (openId.isEmpty()) {
            throw refuse("微信授权失败，请重试");
        }
        Accounts.User other = byOpenId(openId);
        if (other != null && other != u) {
            throw refuse("该微信已绑定其他账号");
        }
        u.info.put("openId", openId);
        return new Backend.Reply("微信绑定成功", new JSONObject());
    }

    private Object wxUnbind(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        checkCode(u.mobile, r.str("code"));
        u.info.remove("openId");
        return new JSONObject();
    }

    /** type 2 (find password) needs an account; the others send to any mobile. */
    private Object sendSms(Req r) throws Backend.ApiError {
        String mobile = mobile(r);
        if ("2".equals(r.str("type").trim()) && b.accounts.byMobile(mobile) == null) {
            throw refuse("该手机号尚未注册");
        }
        b.accounts.sendCode(mobile);
        return new JSONObject();
    }

    private Object sendCheckCode(Req r) throws Backend.ApiError {
        String mobile = mobile(r);
        String category = r.str("category");
        Accounts.User u = b.accounts.byMobile(mobile);
        if (category.isEmpty() && u != null) {
            throw new Backend.ApiError(MOBILE_REGISTERED, "该手机号已注册，请直接登录");
        }
        if (("apply_close_user".equals(category) || "wx_unbind".equals(category)
                || "change_mobile_old".equals(category)) && u == null) {
            throw refuse("该手机号尚未注册");
        }
        if ("change_mobile_new".equals(category) && u != null) {
            throw refuse("该手机号已被其他账号绑定");
        }
        b.accounts.sendCode(mobile);
        return new JSONObject();
    }

    private Object voiceCode(Req r, String msg) throws Backend.ApiError {
        b.accounts.sendCode(mobile(r));
        return new Backend.Reply(msg, new JSONObject());
    }

    private Object suggestActive(Req r) throws Backend.ApiError {
        mobile(r);
        keep("suggestActive", r, null);
        return new Backend.Reply("已为您提交人工服务，请保持电话畅通", new JSONObject());
    }

    /** Sign-up of an outside-school user with mobile, password and code. */
    private Object hawoRegister(Req r) throws Backend.ApiError {
        String mobile = mobile(r);
        if (b.accounts.byMobile(mobile) != null) {
            throw new Backend.ApiError(MOBILE_REGISTERED, "该手机号已注册，请直接登录");
        }
        String password = checkPassword(r.str("password"));
        checkCode(mobile, r.str("code"));
        newOutsideUser(mobile, password);
        return new JSONObject();
    }

    /**
     * A student joins a class: step 2 checks the parent's mobile and code and answers the class
     * with an extData token; step 3 (the token comes under extData or the blank key, whichever
     * the app sent) sets the names and password and creates the account. Without a classId (the
     * guide's free sign-up) the account is an outside-school one, with no grade yet.
     */
    private Object studentActive(Req r) throws Backend.ApiError {
        String extData = r.params.containsKey("") ? r.str("") : r.str("extData");
        JSONObject p = pending.get(extData);
        if (p != null && !"2".equals(r.str("step").trim())) {
            String password = checkPassword(r.str("password"));
            String nickName = r.str("nickName");
            if (nickName.isEmpty()) {
                throw refuse("请输入英文名");
            }
            JSONObject fields = new JSONObject();
            fields.put("password", password);
            fields.put("nickName", nickName);
            fields.put("realName", r.str("realName"));
            fields.put("role", p.getString("classId") == null ? "hawo_user" : "student");
            fields.put("sex", "");
            fields.put("classId", p.getString("classId"));
            if (p.getString("classId") == null) {
                fields.put("grade", 0);
            }
            fields.put("stat", stat());
            b.accounts.create(p.getString("mobile"), fields);
            pending.remove(extData);
            return new JSONObject();
        }
        String mobile = mobile(r);
        checkCode(mobile, r.str("code"));
        if (b.accounts.byMobile(mobile) != null) {
            throw new Backend.ApiError(MOBILE_REGISTERED, "该手机号已注册，请使用密码登录");
        }
        boolean noClass = r.str("classId").trim().isEmpty();
        JSONObject c = classById(r.str("classId"));
        if (c == null && !noClass) {
            throw refuse("班级不存在，请联系你的老师");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject reg = new JSONObject();
        reg.put("mobile", mobile);
        pending.put(token, reg);
        JSONObject answer = new JSONObject();
        if (c != null) {
            reg.put("classId", c.getString("id"));
            JSONObject school = new JSONObject();
            school.put("id", c.getString("schoolId"));
            school.put("name", c.getString("school"));
            answer.put("classes", new JSONArray(Collections.<Object>singletonList(classRef(c))));
            answer.put("classInfo", classRef(c));
            answer.put("school", school);
        }
        answer.put("name", "");
        answer.put("oldUser", 0);
        answer.put("extData", token);
        return answer;
    }

    /** An account given out by a teacher confirms a mobile before its owner fills in the names. */
    private Object teacherActiveMobile(Req r) throws Backend.ApiError {
        String mobile = mobile(r);
        checkCode(mobile, r.str("code"));
        JSONObject answer = new JSONObject();
        answer.put("oldUser", 1);
        answer.put("extData", UUID.randomUUID().toString().replace("-", ""));
        return answer;
    }

    /**
     * The account's names (mobile = the account, nickName, realName). The teacher's red-flag award
     * (TeacherWorkFragment.sendAward) also posts here, with taskId and studentId: it is kept.
     */
    private Object teacherActiveStatus(Req r) throws Backend.ApiError {
        if (r.params.containsKey("taskId") && r.params.containsKey("studentId")) {
            r.needUser();
            return keep("award", r, new JSONObject());
        }
        Accounts.User u = b.accounts.byMobile(r.str("mobile"));
        if (u == null) {
            throw refuse("该账号不存在");
        }
        if (r.str("nickName").isEmpty() || r.str("realName").isEmpty()) {
            throw refuse("请填写完整的信息");
        }
        u.info.put("nickName", r.str("nickName"));
        u.info.put("realName", r.str("realName"));
        return new JSONObject();
    }

    /** Checks the code for a forgotten password; answers the token that modifyPassword takes. */
    private Object verifyFindPassword(Req r) throws Backend.ApiError {
        String mobile = mobile(r);
        if (b.accounts.byMobile(mobile) == null) {
            throw refuse("该手机号尚未注册");
        }
        checkCode(mobile, r.str("code"));
        String token = UUID.randomUUID().toString().replace("-", "");
        resetTokens.put(mobile, token);
        JSONObject answer = new JSONObject();
        answer.put("extData", token);
        answer.put("", token);
        return answer;
    }

    private Object modifyPassword(Req r) throws Backend.ApiError {
        String mobile = r.str("mobile");
        Accounts.User u = b.accounts.byMobile(mobile);
        String token = resetTokens.get(mobile);
        // The token comes back under the blank key; a page that lost it sends none, and then
        // the mobile's verified code stands alone.
        String sent = r.params.containsKey("") ? r.str("") : r.str("extData");
        if (u == null || token == null || (!sent.isEmpty() && !token.equals(sent))) {
            throw refuse("验证已失效，请重新获取验证码");
        }
        String password = checkPassword(r.str("password"));
        if (!password.equals(r.str("password2"))) {
            throw refuse("两次输入的密码不一致");
        }
        u.password = password;
        u.info.put("password", password);
        resetTokens.remove(mobile);
        return new Backend.Reply("密码修改成功，请重新登录", new JSONObject());
    }

    private Object changeMobileCheck(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String code = r.str("code");
        checkCode(u.mobile, code);
        confirmedOldCodes.put(u.id, code);
        return new JSONObject();
    }

    private Object changeMobileCanSave(Req r) throws Backend.ApiError {
        r.needUser();
        if (b.accounts.byMobile(mobile(r)) != null) {
            throw refuse("该手机号已被其他账号绑定");
        }
        return new JSONObject();
    }

    private Object changeMobileSave(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String oldCode = confirmedOldCodes.get(u.id);
        if (oldCode == null || !oldCode.equals(r.str("oldCode"))) {
            throw refuse("请先验证原手机号");
        }
        String mobile = mobile(r);
        if (b.accounts.byMobile(mobile) != null) {
            throw refuse("该手机号已被其他账号绑定");
        }
        checkCode(mobile, r.str("newCode"));
        u.mobile = mobile;
        u.info.put("mobile", mobile);
        confirmedOldCodes.remove(u.id);
        return userInfo(u, r.str("token"));
    }

    private Object closeCheck(Req r) throws Backend.ApiError {
        r.needUser();
        return new JSONObject();
    }

    /**
     * Applies to close the account of the mobile (the code sent to it confirms). The account stays
     * usable while the application is pending: user info answers closeApplyStatus 1, which the app's
     * deletion page shows as "closing".
     */
    private Object closeApply(Req r) throws Backend.ApiError {
        String mobile = mobile(r);
        Accounts.User u = b.accounts.byMobile(mobile);
        Accounts.User caller = r.user();
        if (u == null || (caller != null && caller != u)) {
            throw refuse("只能注销当前登录的账号");
        }
        checkCode(mobile, r.str("code"));
        u.info.put("closeApplyStatus", 1);
        return new JSONObject();
    }

    // ------------------------------------------------------------------ user info and settings

    /** The user as the app's UserBean reads it (uid, token, class names, avatar, flags, ...). */
    public synchronized JSONObject userInfo(Accounts.User u, String token) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, Object> e : u.info.entrySet()) {
            String k = e.getKey();
            if (!"password".equals(k) && !"roles".equals(k) && !"openId".equals(k) && !"id".equals(k)
                    && !"teachClassIds".equals(k)) {
                o.put(k, e.getValue());
            }
        }
        o.put("uid", u.id);
        o.put("mobile", u.mobile);
        if (token != null && !token.isEmpty()) {
            o.put("token", token);
        }
        String role = u.info.getString("role");
        o.put("role", role == null ? "student" : role);
        JSONObject c = classById(u.info.getString("classId"));
        if (c != null) {
            o.put("className", c.getString("name"));
            o.put("gradeName", c.getString("gradeName"));
            o.put("school", c.getString("school"));
            o.put("schoolId", c.getString("schoolId"));
        }
        if ("hawo_user".equals(role)) {
            o.put("hawoGradeSetting", seed.getJSONArray("gradeSetting"));
            if (!o.containsKey("grade")) {
                o.put("grade", 0);
            }
        }
        JSONArray roles = u.info.getJSONArray("roles");
        o.put("isDoubleRole", roles != null && roles.size() > 1 ? 1 : 0);
        String openId = u.info.getString("openId");
        o.put("wxIsBind", openId != null && !openId.isEmpty());
        boolean paid = bought.contains(u.id);
        o.put("vipLeftDay", paid ? "剩余365天" : "未开通");
        o.put("isBuy", paid ? 1 : 0);
        o.put("vipStatus", paid ? 1 : 0);
        o.put("boughtEnter", 1);
        o.put("closeApplyStatus", u.info.getIntValue("closeApplyStatus"));
        o.put("login", 1);
        return o;
    }

    private Object loginAnswer(Accounts.User u) {
        return userInfo(u, b.accounts.login(u));
    }

    /** type avatar (file "avatar"), nickName, realName, sex; a blank type is the sex setting. */
    private Object setting(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String type = r.str("type");
        String data = r.str("data");
        if ("avatar".equals(type)) {
            Req.Part part = r.files.get("avatar");
            if (part == null || part.data.length == 0) {
                throw refuse("请选择头像图片");
            }
            JSONObject avatar = new JSONObject();
            avatar.put("path", b.saveUpload("avatar_" + u.id + "_" + now() + ".png", part.data));
            JSONObject old = u.info.getJSONObject("avatar");
            avatar.put("withFrame", old == null ? 0 : old.getIntValue("withFrame"));
            u.info.put("avatar", avatar);
        } else if ("nickName".equals(type) || "realName".equals(type)) {
            if (data.trim().isEmpty()) {
                throw refuse("名字不能为空");
            }
            u.info.put(type, data.trim());
        } else if ("sex".equals(type) || type.isEmpty()) {
            u.info.put("sex", data);
        } else {
            throw refuse("不支持的设置");
        }
        return userInfo(u, r.str("token"));
    }

    /** The values of the grade settings, under their type names (grade, start_en_grade). */
    private Object setGrade(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONArray settings = seed.getJSONArray("gradeSetting");
        boolean any = false;
        for (int i = 0; i < settings.size(); i++) {
            JSONObject s = settings.getJSONObject(i);
            String type = s.getString("type");
            if (!r.params.containsKey(type)) {
                continue;
            }
            int value;
            try {
                value = Integer.parseInt(r.str(type).trim());
            } catch (NumberFormatException e) {
                throw refuse("年级选择有误");
            }
            any = true;
            if ("grade".equals(type)) {
                u.info.put("grade", value);
                JSONArray options = s.getJSONArray("list");
                for (int j = 0; j < options.size(); j++) {
                    if (String.valueOf(value).equals(options.getJSONArray(j).getString(0))) {
                        u.info.put("gradeName", options.getJSONArray(j).getString(1));
                    }
                }
            } else {
                u.info.put("gradeStart", value);
            }
        }
        if (!any) {
            throw refuse("请选择年级");
        }
        return new JSONObject();
    }

    private Object classByInviteCode(Req r) throws Backend.ApiError {
        r.needUser();
        String code = r.str("inviteCode").trim();
        JSONArray list = new JSONArray();
        for (int i = 0; i < classes.size(); i++) {
            JSONObject c = classes.getJSONObject(i);
            if (!code.isEmpty() && code.equalsIgnoreCase(c.getString("inviteCode"))) {
                list.add(classRef(c));
            }
        }
        if (list.isEmpty()) {
            throw refuse("邀请码有误，请向老师确认");
        }
        return list;
    }

    private Object transferClass(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject c = classById(r.str("classId"));
        if (c == null) {
            throw refuse("班级不存在");
        }
        if (c.getString("id").equals(u.info.getString("classId"))) {
            throw refuse("你已经在这个班级了");
        }
        u.info.put("classId", c.getString("id"));
        JSONObject answer = new JSONObject();
        answer.put("classId", c.getString("id"));
        answer.put("className", c.getString("name"));
        answer.put("gradeName", c.getString("gradeName"));
        return answer;
    }

    // ------------------------------------------------------------------ messages

    /** The user's messages newer than startTime (seconds; blank: all), newest first. */
    private Object messages(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        long since = 0;
        try {
            since = Long.parseLong(r.str("startTime").trim());
        } catch (NumberFormatException e) {
            since = 0;
        }
        String role = u.info.getString("role");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : messages) {
            String to = m.getString("to");
            if (("all".equals(to) || u.id.equals(to) || (role != null && role.equals(to)))
                    && m.getLongValue("createTime") > since) {
                JSONObject o = new JSONObject();
                o.putAll(m);
                o.remove("to");
                o.remove("ago");
                list.add(o);
            }
        }
        Collections.sort(list, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject c) {
                return Long.compare(c.getLongValue("createTime"), a.getLongValue("createTime"));
            }
        });
        return list;
    }

    private Object teacherMessages(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject t = seed.getJSONObject("teacherMessages");
        JSONArray all = t.getJSONArray("list");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < all.size(); i++) {
            JSONObject m = all.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.putAll(m);
            o.remove("ago");
            o.put("createTime", loadTime - m.getLongValue("ago"));
            Integer status = teacherMsgStatus.get(u.id + "/" + m.getString("msgId"));
            o.put("msgStatus", status == null ? 0 : status);
            JSONObject content = m.getJSONObject("content");
            if (content != null && content.containsKey("courseStartTime")) {
                JSONObject c = new JSONObject();
                c.putAll(content);
                c.put("courseStartTime", loadTime + content.getLongValue("courseStartTime"));
                o.put("content", c);
            }
            list.add(o);
        }
        int size = 10;
        int page = r.page();
        JSONObject answer = new JSONObject();
        answer.put("currentPageNum", page);
        answer.put("pageSize", size);
        answer.put("totalPageNum", (list.size() + size - 1) / size);
        answer.put("tabList", page == 1 ? t.getJSONArray("tabList") : null);
        answer.put("classManagerUrl", t.getString("classManagerUrl"));
        answer.put("msgList", Backend.page(list, page, size));
        return answer;
    }

    private Object teacherMsgStatus(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String msgId = r.str("msgId");
        JSONArray all = seed.getJSONObject("teacherMessages").getJSONArray("list");
        for (int i = 0; i < all.size(); i++) {
            if (msgId.equals(all.getJSONObject(i).getString("msgId"))) {
                teacherMsgStatus.put(u.id + "/" + msgId, r.num("status", 1));
                return new JSONObject();
            }
        }
        throw refuse("消息不存在");
    }

    // ------------------------------------------------------------------ orders

    private Object orderList(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONArray list = new JSONArray();
        for (JSONObject o : ordersOf(u.id)) {
            JSONObject ad = new JSONObject();
            ad.put("id", o.getString("orderId"));
            ad.put("title", o.getString("title"));
            ad.put("bannerImg", o.getString("bannerImg"));
            ad.put("tag", o.getString("tag"));
            ad.put("jumpType", 6);
            JSONObject extra = new JSONObject();
            extra.put("orderId", o.getString("orderId"));
            ad.put("jumpExtra", extra);
            list.add(ad);
        }
        return list;
    }

    private Object orderDetail(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        for (JSONObject o : ordersOf(u.id)) {
            if (o.getString("orderId").equals(r.str("orderId"))) {
                JSONObject d = new JSONObject();
                for (String k : new String[] {"name", "price", "orderId", "realPay", "payMethod", "payTime", "valid", "remark"}) {
                    d.put(k, o.getString(k));
                }
                d.put("cover", o.getString("bannerImg"));
                return d;
            }
        }
        throw refuse("订单不存在");
    }

    /** The packages on sale, each with its links to pay (the app's /client/apppay). */
    private Object packagesPage() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>购买课程</title></head><body>");
        JSONArray packages = seed.getJSONArray("packages");
        for (int i = 0; i < packages.size(); i++) {
            JSONObject p = packages.getJSONObject(i);
            html.append("<h3>").append(p.getString("title")).append(" ").append(p.getString("price")).append("</h3><p>")
                    .append(p.getString("desc")).append("</p><p><a href=\"/client/apppay?extId=").append(p.getString("id"))
                    .append("&payType=weixin\">微信支付</a> <a href=\"/client/apppay?extId=").append(p.getString("id"))
                    .append("&payType=alipay\">支付宝</a></p>");
        }
        html.append("</body></html>");
        return new Backend.Raw("text/html; charset=utf-8", html.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The order of a package (extId) to pay with payType; the pay service's success code is 10000. */
    private Object confirmOrder(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        String payType = r.str("payType");
        if (!"weixin".equals(payType) && !"alipay".equals(payType)) {
            throw refuse("不支持的支付方式");
        }
        JSONArray packages = seed.getJSONArray("packages");
        for (int i = 0; i < packages.size(); i++) {
            JSONObject p = packages.getJSONObject(i);
            if (p.getString("id").equals(r.str("extId"))) {
                String payId = "P" + (100000 + nextOrder++);
                JSONObject order = new JSONObject(true);
                order.put("uid", u.id);
                order.put("extId", p.getString("id"));
                order.put("payType", payType);
                payOrders.put(payId, order);
                JSONObject info = new JSONObject(true);
                info.put("orderId", payId);
                info.put("title", p.getString("title"));
                info.put("price", p.getString("price"));
                JSONObject data = new JSONObject(true);
                data.put("payType", payType);
                data.put("payId", payId);
                data.put("ext", 0);
                data.put("info", info);
                JSONObject answer = new JSONObject(true);
                answer.put("code", 10000);
                answer.put("msg", "");
                answer.put("data", data);
                return new Backend.Raw("application/json; charset=utf-8", answer.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        throw refuse("商品不存在");
    }

    /** The orders confirmed for payment so far, by pay id (uid, extId, payType). */
    public synchronized Map<String, JSONObject> payOrders() {
        return new HashMap<String, JSONObject>(payOrders);
    }

    private Object filePage(String path) throws Backend.ApiError {
        try {
            return new Backend.Raw("text/html; charset=utf-8", java.nio.file.Files.readAllBytes(new java.io.File(b.filesDir, path).toPath()));
        } catch (java.io.IOException e) {
            throw refuse("页面不存在");
        }
    }

    // ------------------------------------------------------------------ gift packages

    /** The gift packages (seed "gifts"), without their books. */
    private Object giftList(Req r) throws Backend.ApiError {
        r.needUser();
        JSONArray list = new JSONArray();
        JSONArray gifts = seed.getJSONArray("gifts");
        for (int i = 0; i < gifts.size(); i++) {
            JSONObject g = gifts.getJSONObject(i);
            JSONObject t = new JSONObject(true);
            for (String k : new String[] {"title", "packageId", "desc", "coverImg"}) {
                t.put(k, g.getString(k));
            }
            list.add(t);
        }
        JSONObject o = new JSONObject();
        o.put("list", list);
        return o;
    }

    /** A page (GIFT_PAGE_SIZE a page) of the books of package packageId. */
    private Object giftBooks(Req r) throws Backend.ApiError {
        r.needUser();
        JSONObject g = gift(r.str("packageId"));
        List<Object> books = g.getJSONArray("books");
        int page = r.page();
        JSONObject o = new JSONObject(true);
        o.put("page", page);
        o.put("hasNextPage", page * GIFT_PAGE_SIZE < books.size());
        o.put("list", new JSONArray(Backend.page(books, page, GIFT_PAGE_SIZE)));
        return o;
    }

    /** The app reports a gift book it starts to download (packageId, id); kept as "giftDownload". */
    private Object giftDownload(Req r) throws Backend.ApiError {
        r.needUser();
        JSONArray books = gift(r.str("packageId")).getJSONArray("books");
        for (int i = 0; i < books.size(); i++) {
            if (books.getJSONObject(i).getString("id").equals(r.str("id"))) {
                return keep("giftDownload", r, new JSONObject());
            }
        }
        throw refuse("绘本不存在");
    }

    private JSONObject gift(String packageId) throws Backend.ApiError {
        JSONArray gifts = seed.getJSONArray("gifts");
        for (int i = 0; i < gifts.size(); i++) {
            if (gifts.getJSONObject(i).getString("packageId").equals(packageId)) {
                return gifts.getJSONObject(i);
            }
        }
        throw refuse("礼包不存在");
    }

    private List<JSONObject> ordersOf(String uid) {
        List<JSONObject> l = orders.get(uid);
        if (l == null) {
            l = new ArrayList<JSONObject>();
            orders.put(uid, l);
        }
        return l;
    }

    // ------------------------------------------------------------------ upload, report, version

    /** A recording (file "audio") with its parameters, whatever their names; the file is kept. */
    private Object upload(Req r) throws Backend.ApiError {
        Map<String, String> entry = new HashMap<String, String>(r.params);
        JSONObject answer = new JSONObject();
        for (Map.Entry<String, Req.Part> f : r.files.entrySet()) {
            String url = b.saveUpload("up_" + now() + "_" + f.getValue().fileName, f.getValue().data);
            entry.put("file:" + f.getKey(), url);
            answer.put(f.getKey(), url);
        }
        if (r.files.isEmpty()) {
            throw refuse("没有收到文件");
        }
        addReceived("upload", entry);
        return answer;
    }

    private Object version(Req r) {
        JSONObject v = seed.getJSONObject("version");
        JSONObject answer = new JSONObject(true);
        answer.putAll(v);
        if (latestVersion != null) {
            answer.put("version", latestVersion);
            answer.put("upgradeUrl", b.fileUrl("app/b2s-" + latestVersion + ".apk"));
            answer.put("forceUpdate", forceUpdate);
        } else {
            answer.put("version", r.str("version"));
            answer.put("upgradeUrl", "");
            answer.put("forceUpdate", 0);
        }
        // No start pages. The app keeps the version and the start-page list under one (blank) key,
        // the list written last: a list stands in the version's place, and no list removes the
        // key, so the app keeps no version and its update check sees no newer one either way.
        return answer;
    }

    // ------------------------------------------------------------------ other

    /** The exercise book of this week, with the teacher of the user's class. */
    private Object exerciseBook(Req r) throws Backend.ApiError {
        Accounts.User u = r.needUser();
        JSONObject book = JSON.parseObject(seed.getJSONObject("exerciseBook").toJSONString());
        JSONObject c = classById(u.info.getString("classId"));
        Accounts.User teacher = c == null ? null : b.accounts.byId(c.getString("teacherId"));
        if (teacher != null) {
            JSONObject t = new JSONObject();
            t.put("id", Integer.parseInt(teacher.id));
            t.put("name", teacher.info.getString("realName"));
            JSONObject avatar = teacher.info.getJSONObject("avatar");
            t.put("avatar", avatar == null ? "" : avatar.getString("path"));
            t.put("sub", c.getString("name"));
            t.put("title", "班主任");
            t.put("rate", 0);
            t.put("completeNum", 0);
            book.put("teacherInfo", t);
        }
        return book;
    }

    // ------------------------------------------------------------------ helpers

    private Object keep(String name, Req r, Object answer) {
        addReceived(name, new HashMap<String, String>(r.params));
        return answer;
    }

    private void addReceived(String name, Map<String, String> params) {
        List<Map<String, String>> l = received.get(name);
        if (l == null) {
            l = new ArrayList<Map<String, String>>();
            received.put(name, l);
        }
        l.add(params);
    }

    private String mobile(Req r) throws Backend.ApiError {
        String mobile = r.str("mobile").trim();
        if (!mobile.matches("1\\d{10}")) {
            throw refuse("请输入正确的手机号");
        }
        return mobile;
    }

    private void checkCode(String mobile, String code) throws Backend.ApiError {
        if (code.trim().isEmpty()) {
            throw refuse("请输入验证码");
        }
        if (!b.accounts.checkCode(mobile, code.trim())) {
            throw refuse("验证码错误");
        }
    }

    private static String checkPassword(String password) throws Backend.ApiError {
        if (password == null || password.length() < 6) {
            throw refuse("请输入6位及以上的数字或字母");
        }
        return password;
    }

    private Accounts.User newOutsideUser(String mobile, String password) {
        JSONObject fields = new JSONObject();
        fields.put("password", password);
        fields.put("nickName", "");
        fields.put("realName", "");
        fields.put("sex", "");
        fields.put("role", "hawo_user");
        fields.put("grade", 0);
        fields.put("stat", stat());
        return b.accounts.create(mobile, fields);
    }

    private Accounts.User byOpenId(String openId) {
        for (Accounts.User u : b.accounts.all()) {
            if (!openId.isEmpty() && openId.equals(u.info.getString("openId"))) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject stat() {
        JSONObject s = new JSONObject();
        s.put("star", 0);
        s.put("starEnter", 1);
        s.put("redFlag", 0);
        return s;
    }

    private static JSONObject classRef(JSONObject c) {
        JSONObject o = new JSONObject();
        o.put("id", c.getString("id"));
        o.put("name", c.getString("name"));
        return o;
    }

    private static Backend.ApiError refuse(String msg) {
        return new Backend.ApiError(Backend.GENERAL_ERROR, msg);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
