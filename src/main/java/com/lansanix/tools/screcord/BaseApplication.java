/*
 * Stores the process-wide Application in a static field during onCreate, initializes LitePal
 * storage with it, and hands it to DyStar.get().setApps; getInstance returns null until onCreate
 * has run.
 */
package com.lansanix.tools.screcord;

import android.app.Application;

import com.lansanix.common.da.DyStar;

import org.litepal.LitePal;

public class BaseApplication extends Application {

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        LitePal.initialize(this);
        DyStar.get().setApps(this);
    }
    public static BaseApplication getInstance() {
        return instance;
    }
}
