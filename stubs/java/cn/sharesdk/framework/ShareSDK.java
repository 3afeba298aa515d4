/*
 * Stand-in for the social sign-in SDK (a cloud OAuth service that cannot be reached here): only
 * the members the app calls. Authorizing a platform completes at once with a user made from the
 * platform's name.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();

    public static synchronized Platform getPlatform(String name) {
        return platforms.computeIfAbsent(name, Platform::new);
    }
}
