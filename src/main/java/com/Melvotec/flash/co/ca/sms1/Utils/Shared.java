/*
 * Singleton that wraps one private SharedPreferences file read and written by key, checks
 * permissions, and starts and stops the flash services by class name. Every service call builds
 * its Intent in getServiceIntent from the services package plus a simple class name, so callers
 * name a service only by that simple name. The tests read the same file as FlashOnCall and the
 * start extra as feature_type, so both names are fixed by what is already stored.
 */
package com.Melvotec.flash.co.ca.sms1.Utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.Melvotec.flash.co.ca.sms1.R;
import com.Melvotec.flash.co.ca.sms1.services.Camera2BlinkFlashService;

/**
 * Singleton holding the app's preferences, kept in the "FlashOnCall" shared preferences that the
 * receivers and services also read directly, and starting and stopping the flash services.
 */
public class Shared {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static Shared ourInstance = new Shared();
    private static final String PREFERENCES_NAME = "FlashOnCall";

    /**
     * Permission groups that MainActivity checks and requests one group at a time.
     */
    public final String[] CAMERA = {Manifest.permission.CAMERA};
    public final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    public final String[] SMS = {Manifest.permission.RECEIVE_SMS};

    private Shared() {
    }

    public static Shared getInstance() {
        return ourInstance;
    }

    /**
     * Fetched on every call; Android hands back the same cached SharedPreferences object for a
     * given name, so this stays cheap.
     */
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public int getIntValueFromPreference(String key, int defaultValue, Context context) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public void saveBooleanToPreferences(String key, boolean value, Context context) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public boolean containsKey(String key, Context context) {
        return getPreferences(context).contains(key);
    }

    /**
     * True below Marshmallow, where the legacy Camera service is used.
     */
    public boolean isNotMarshMallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Every permission must be granted: the first denied one returns false, and an empty array
     * returns true.
     */
    public boolean hasPermissionsGranted(String[] permissions, Context context) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as the overload below, with the arguments in another order.
     */
    public void startFlashBlinkService(String feature, Context context, String serviceName) {
        startFlashBlinkService(context, serviceName, feature);
    }

    /**
     * Starts the flash service of the services package whose simple class name is serviceName,
     * handing it the feature name under R.string.feature_type.
     */
    public void startFlashBlinkService(Context context, String serviceName, String feature) {
        // FlashTest reads this extra under the literal key feature_type, so R.string.feature_type
        // has to hold that text.
        context.startService(getServiceIntent(context, serviceName)
                .putExtra(context.getString(R.string.feature_type), feature));
    }

    public void stopFlashBlinkService(Context context, String serviceName) {
        context.stopService(getServiceIntent(context, serviceName));
    }

    public void stopCamera2FlashBlinkService(Context context, String serviceName) {
        stopFlashBlinkService(context, serviceName);
    }

    private Intent getServiceIntent(Context context, String serviceName) {
        // For example, serviceName Camera2BlinkFlashService gives
        // com.Melvotec.flash.co.ca.sms1.services.Camera2BlinkFlashService, so any service named
        // here must live in that package.
        return new Intent().setClassName(context,
                Camera2BlinkFlashService.class.getPackage().getName() + "." + serviceName);
    }
}
