package com.example.xmppsdk;

public final class R {
    public static final class dimen {
        /** Only a PendingIntent request code (CCPNotificationManager). */
        public static final int abc_action_bar_stacked_max_height = 0x7f070000;
    }
    public static final class layout {
        /** MainTestActivity's layout, in src/main/res (build/resources.sh keeps this id). */
        public static final int abc_action_bar_decor_include = 2130903155;
    }
}
