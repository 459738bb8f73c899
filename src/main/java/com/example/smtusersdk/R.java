package com.example.smtusersdk;

public final class R {
    public static final class drawable {
        public static final int default_avatar = 2130837728;
    }
}
