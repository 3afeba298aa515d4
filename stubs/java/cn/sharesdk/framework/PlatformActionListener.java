/*
 * Stand-in for the social sign-in SDK (a cloud OAuth service that cannot be reached here): only
 * the members the app calls. Authorizing a platform completes at once with a user made from the
 * platform's name.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
