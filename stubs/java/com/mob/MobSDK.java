/*
 * Stand-in for the social sign-in SDK (a cloud OAuth service that cannot be reached here): only
 * the members the app calls. Authorizing a platform completes at once with a user made from the
 * platform's name.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context ctx) {
    }
}
