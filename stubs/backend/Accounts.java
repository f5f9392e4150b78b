/*
 * Part of the backend stand-in (see Backend): the users (seeded from data/users.json), the tokens
 * that login hands out, and the codes sent by SMS (kept until checked; the start command prints
 * them, as a phone would show them).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Accounts {

    /** A user: id, mobile and password, and the fields the app reads in info. */
    public static class User {
        public final String id;
        public String mobile;
        public String password;
        public final JSONObject info;

        User(JSONObject info) {
            this.info = info;
            this.id = info.getString("id");
            this.mobile = info.getString("mobile");
            this.password = info.getString("password");
        }
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    Accounts(Backend backend) {
        JSONArray seeded = backend.seed("users").getJSONArray("users");
        for (int i = 0; i < seeded.size(); i++) {
            User u = new User(seeded.getJSONObject(i));
            users.add(u);
            nextId = Math.max(nextId, Integer.parseInt(u.id) + 1);
        }
    }

    public synchronized List<User> all() {
        return new ArrayList<>(users);
    }

    public synchronized User byId(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User byMobile(String mobile) {
        for (User u : users) {
            if (mobile != null && mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    /** A new user with this mobile; info starts from the given fields. */
    public synchronized User create(String mobile, JSONObject fields) {
        JSONObject info = fields == null ? new JSONObject() : fields;
        info.put("id", String.valueOf(nextId++));
        info.put("mobile", mobile);
        User u = new User(info);
        users.add(u);
        return u;
    }

    public synchronized void remove(User u) {
        users.remove(u);
        tokens.values().removeAll(java.util.Collections.singleton(u));
    }

    /** Logs the user in: a new token for later calls. */
    public synchronized String login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    public synchronized void logout(String token) {
        tokens.remove(token);
    }

    public synchronized User byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Sends a code to the mobile: a new six-digit code, kept until it is checked. */
    public synchronized String sendCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return code;
    }

    /** The code last sent to the mobile and not yet used. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /** True when the code is the one sent to the mobile; a right code is used up. */
    public synchronized boolean checkCode(String mobile, String code) {
        String sent = codes.get(mobile);
        if (sent != null && sent.equals(code)) {
            codes.remove(mobile);
            return true;
        }
        return false;
    }
}
