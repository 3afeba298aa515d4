/*
 * Stand-in for the social sign-in SDK (a cloud OAuth service that cannot be reached here): only
 * the members the app calls. Authorizing a platform completes at once with a user made from the
 * platform's name.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return db.getUserId() != null;
    }

    public boolean isClientValid() {
        return true;
    }

    public void removeAccount(boolean removeCookie) {
        db.put("userID", null);
    }

    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Authorizes (when needed) and fetches the user: here the user is made from the platform's name. */
    public void showUser(String account) {
        db.put("userID", name.toLowerCase() + "-" + (account == null ? "user" : account));
        db.put("nickname", name + " user");
        db.put("icon", "");
        db.put("gender", "m");
        if (listener != null) {
            HashMap<String, Object> res = new HashMap<>();
            res.put("nickname", db.getUserName());
            listener.onComplete(this, 8, res); // 8: the user-info action
        }
    }
}
