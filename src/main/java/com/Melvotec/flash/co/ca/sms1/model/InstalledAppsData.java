/*
 * Record of one listed app, filled once through the constructor with no setters, so a changed
 * switch state means building a new record.
 */
package com.Melvotec.flash.co.ca.sms1.model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app of the list: its package, label, icon and the saved state of its switch.
 */
public class InstalledAppsData {
    /**
     * Also the key under which MainActivity saves this app's switch state.
     */
    private String packageName;
    private String appName;
    private Drawable appIcon;
    private boolean isFlashEnabled;

    public InstalledAppsData(String packageName, String appName, Drawable appIcon, boolean isFlashEnabled) {
        this.packageName = packageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.isFlashEnabled = isFlashEnabled;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }
}
