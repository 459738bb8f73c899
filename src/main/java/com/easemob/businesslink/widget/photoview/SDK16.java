/*
 * Runs a Runnable on the view's next animation frame through the API 16 postOnAnimation call.
 */
package com.easemob.businesslink.widget.photoview;

import android.annotation.TargetApi;
import android.view.View;

/**
 * SDK Level: 16
 */
@TargetApi(16)
public class SDK16 {
    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
