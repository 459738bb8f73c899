package com.example.xmppsdk;

public final class R {
    public static final class layout {
        public static final int abc_action_bar_decor_include = 0;
    }
}
