package com.vellavik.girl;

import android.app.Activity;

import com.umeng.update.UmengUpdateAgent;

public class BaseActivity extends Activity {

    /**
     * Asks the app-update service whether a newer version of this app exists.
     */
    protected void checkUpdate() {
        UmengUpdateAgent.update(this);
    }
}
