package com.branovik.hearbysee;

// Each disabled flag follows the one before it, so BASE_FEATURES_ENABLED switches them all.
public final class FeatureFlags {
    /**
     * While this is FALSE, the flags chained from it are FALSE too, so the reply, notification and
     * touch-area getters ignore their stored values.
     */
    public static final Boolean BASE_FEATURES_ENABLED = Boolean.FALSE;

    public static final Boolean REPLY_MESSAGE_ENABLED = FeatureFlags.BASE_FEATURES_ENABLED;

    public static final Boolean NOTIFICATION_ENABLED = FeatureFlags.REPLY_MESSAGE_ENABLED;

    public static final Boolean TOUCH_AREA_ENABLED = FeatureFlags.NOTIFICATION_ENABLED;

    public static final Boolean ALWAYS_ENABLED = Boolean.TRUE;
    /** The floating view; off like the features above. */
    public static final Boolean DEFAULT_OFF = FeatureFlags.TOUCH_AREA_ENABLED;
}
