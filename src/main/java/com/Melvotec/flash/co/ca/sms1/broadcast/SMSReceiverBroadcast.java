/*
 * Starts the flash blink service when a broadcast arrives, applying the same quiet-time window
 * test as the call receiver. Outside quiet time, the flash starts only if the power and SMS
 * preferences are on (both default true), the screen and ringer-mode checks pass, and the battery
 * check passes. It then picks the older camera service or the Camera2 service, and the latter only
 * with the SMS permission granted. This receiver has no path that stops the service.
 */
package com.Melvotec.flash.co.ca.sms1.broadcast;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.Melvotec.flash.co.ca.sms1.R;
import com.Melvotec.flash.co.ca.sms1.Utils.AppDefaultValues;
import com.Melvotec.flash.co.ca.sms1.Utils.Feature;
import com.Melvotec.flash.co.ca.sms1.Utils.Shared;
import com.Melvotec.flash.co.ca.sms1.services.Camera2BlinkFlashService;
import com.Melvotec.flash.co.ca.sms1.services.CameraBlinkFlashServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SMSReceiverBroadcast extends BroadcastReceiver {

    /**
     * Updated on each broadcast by onReceive or TimeComparison; a parse failure in TimeComparison
     * keeps the value from earlier on this instance.
     */
    private boolean isQuietTime = false;

    Context mContext;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor prefEditor;
    private String formattedTime;
    SimpleDateFormat currentFormatTime;
    private SimpleDateFormat myFormatDate;

    Date dateObjCurrent, dateObjFrom, dateObjTo;

    @Override
    public void onReceive(Context context, Intent intent) {

        // RingingMode reads mContext rather than its parameter, so mContext is set first.
        mContext = context;

        // TimeComparison reads the window bounds from this file, so it is loaded before the timer
        // check.
        sharedPreferences = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);

        boolean pwrBtn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
        boolean smsCheck = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);
        boolean timer = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_timer_switch_key), true, context);
        if (timer) {
            TimeComparison();
        } else {
            isQuietTime = false;
        }

        if (!isQuietTime) {
            // The && chain short-circuits in order, so RingingMode's call-off preference write
            // happens only after the power, SMS and screen checks pass. The battery check runs
            // last. RingingMode's Boolean is unboxed here and is never null.
            if (pwrBtn && smsCheck && isScreenAlertAllowed(context) && RingingMode(context) && AppDefaultValues.getInstance().isBatteryAvailable(context)) {
                try {
                    if (Shared.getInstance().isNotMarshMallow()) {
                        Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), context,
                                CameraBlinkFlashServices.class.getSimpleName());
                    } else {
                        processCamera2(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isScreenAlertAllowed(Context context) {
        boolean alert_only_when_screen_off = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Allowed while the keyguard restricts input, or whenever the screen-off-only preference
        // is off, which is the default.
        return myKM.inKeyguardRestrictedInputMode() || !alert_only_when_screen_off;
    }

    /**
     * Matches the call receiver's ringer check except that silent mode defaults to allowed here.
     * The Boolean result is never null, because result starts false and is only ever set to true.
     */
    private Boolean RingingMode(Context rcontext) {
        Boolean result = false;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), true, mContext)) {
                    result = true;
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);

                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_vibrate_key), true, mContext)) {
                    result = true;
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);

                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_normal_mode_key), true, mContext)) {
                    result = true;
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                }
                break;
        }
        return result;
    }

    /**
     * Same window test as the call receiver. From 10:00 PM to 6:00 AM, checked at 9:00 PM, gives
     * minutesFromStart = -60 and minutesToEnd = -900. Both are negative, so the time is outside the
     * window and the flash may fire.
     */
    private void TimeComparison() {
        try {
            Calendar now = Calendar.getInstance();
            currentFormatTime = new SimpleDateFormat("h:mm a");
            formattedTime = currentFormatTime.format(now.getTime());
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            // A missing key gives an empty string, which throws ParseException; the catch below
            // then leaves isQuietTime unchanged.
            dateObjFrom = timeFormat.parse(sharedPreferences.getString("TIME_FROM", ""));
            dateObjTo = timeFormat.parse(sharedPreferences.getString("TIME_TO", ""));
            dateObjCurrent = timeFormat.parse(formattedTime);

            long millisFromStart = dateObjCurrent.getTime() - dateObjFrom.getTime();
            long millisToEnd = dateObjTo.getTime() - dateObjCurrent.getTime();
            int minutesFromStart = (int) (millisFromStart / (1000 * 60));
            System.out.println("Difference: From Current: " + minutesFromStart);

            int minutesToEnd = (int) (millisToEnd / (1000 * 60));


            // Example of a window within one day: 9:00 AM to 5:00 PM checked at 6:00 PM gives
            // minutesFromStart = 540 and minutesToEnd = -60. Start is before end, so the OR test
            // is used; the negative value marks the time as outside the window, and quiet time is
            // false.
            if (dateObjFrom.before(dateObjTo) ? (minutesFromStart < 0 || minutesToEnd < 0) : (minutesFromStart < 0 && minutesToEnd < 0)) {
                isQuietTime = false;
            } else {
                isQuietTime = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void processCamera2(Context context) {
        // Without the SMS permissions, as reported by Shared, nothing starts and no error is
        // raised.
        if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().SMS, context)) {
            Shared.getInstance().startFlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName(), Feature.SMS.name());
        }
    }
}
