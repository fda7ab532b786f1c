package com.lansanix.common.da;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

/**
 * Stand-in for the maker's ad SDK, which is not rebuilt here: it reports ads off and loads
 * nothing.
 */
public class DyStar {
    private static final DyStar instance = new DyStar();
    private final Banner banner = new Banner();

    public static DyStar get() {
        return instance;
    }

    public void setApps(Application application) {
    }

    /** Ads are off, so the app never fills its banner slots. */
    public boolean isad() {
        return false;
    }

    /** No ad configuration is held, so every key reads as empty. */
    public String gother(String key) {
        return "";
    }

    public Banner getCsjBls() {
        return banner;
    }

    public static class Banner {
        public void loadAd(Activity activity, ViewGroup container, String code, int width, int height) {
        }
    }
}
