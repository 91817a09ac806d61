/*
 * Stand-in for the client of the vendor's app-update service. That service is a server that can't
 * be had here, so this stand-in asks no one and answers that no newer version is known.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

    public static final String TAG = "UmengUpdateAgent";

    public static void update(Context context) {
        Log.i(TAG, context.getPackageName() + ": no newer version is known");
    }
}
