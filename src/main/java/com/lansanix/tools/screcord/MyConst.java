/*
 * Activity classes opened after each kind of start screen, per their comments; all three point to
 * MainActivity.
 */
package com.lansanix.tools.screcord;

import com.lansanix.tools.screcord.ui.MainActivity;

public class MyConst {
    //常规开屏进入的activity
    public final static Class MY_SPLASH_NEXT_ACTIVITY = MainActivity.class;
    //无广告开屏进入的activity
    public final static Class MY_SPLASH_NO_AD_NEXT_ACTIVITY = MainActivity.class;
    //广点通开屏进入的activity
    public final static Class GDT_SPLASH_NEXT_ACTIVITY = MainActivity.class;
}
