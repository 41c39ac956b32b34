/*
 * Eagerly created singleton holding fixed default flash settings, used as fallbacks when a
 * preference is unset, plus battery helpers. isBatteryAvailable combines the stored threshold with
 * the level read from the last battery broadcast to decide whether flashing may proceed.
 */
package com.Melvotec.flash.co.ca.sms1.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.Melvotec.flash.co.ca.sms1.R;

public class AppDefaultValues {

    private static AppDefaultValues ourInstance = new AppDefaultValues();
    public final int FLASH_COUNT;
    public final int FLASH_PER_SMS;
    public final int FLASH_PER_ALERT;
    public final int FLASH_BLINK_SPEED;
    public final int FLASH_PERCENT;
    public final int FLASH_NOTIFICATION_ON_TIME;
    public final int FLASH_NOTIFICATION_OFF_TIME;


    /**
     * This fun is default constructor
     */
    private AppDefaultValues() {
        FLASH_COUNT = 350;

        FLASH_PER_SMS = 3;
        FLASH_PER_ALERT = 3;


        FLASH_BLINK_SPEED = 50;

        FLASH_PERCENT = 15;

        FLASH_NOTIFICATION_ON_TIME = 1550;
        FLASH_NOTIFICATION_OFF_TIME = 250;


    }

    /**
     * This Function is used to return the instance;
     */
    public static AppDefaultValues getInstance() {
        return ourInstance;
    }

    public int getBatteryPercentage(Context context) {
        // A null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent; the result is -1 when that intent lacks EXTRA_LEVEL.
        Intent batIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        return batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    public boolean isBatteryAvailable(Context context) {
        // The threshold comes from the battery preference, falling back to FLASH_PERCENT (15).
        int percentAllowed = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), AppDefaultValues.getInstance().FLASH_PERCENT, context);
        int currentPercent = getBatteryPercentage(context);
        // Strictly greater: with threshold 15, a level of 15 gives false and 16 gives true; a
        // missing level (-1) fails against the default.
        return currentPercent > percentAllowed;
    }
}
