/*
 * Reacts to phone-state broadcasts by starting the flash blink service while a call rings and
 * stopping it afterwards. Each onReceive first decides whether it is quiet time. With the timer
 * preference on (default true), TimeComparison tests the clock time against TIME_FROM and TIME_TO
 * in the "FlashOnCall" preferences; with it off, quiet time is false. Outside quiet time, and with
 * the power, call-mode and battery checks passed, RINGING starts a service once the screen and
 * ringer-mode preferences allow it, while IDLE or OFFHOOK stops it. During quiet time every
 * broadcast stops the service. A call-status flag and a call-off flag stay in shared preferences
 * between broadcasts.
 */
package com.Melvotec.flash.co.ca.sms1.broadcast;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.Melvotec.flash.co.ca.sms1.R;
import com.Melvotec.flash.co.ca.sms1.Utils.AppDefaultValues;
import com.Melvotec.flash.co.ca.sms1.Utils.Feature;
import com.Melvotec.flash.co.ca.sms1.Utils.Shared;
import com.Melvotec.flash.co.ca.sms1.database.DBHandler;
import com.Melvotec.flash.co.ca.sms1.model.DateTimeModel;
import com.Melvotec.flash.co.ca.sms1.services.Camera2BlinkFlashService;
import com.Melvotec.flash.co.ca.sms1.services.CameraBlinkFlashServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallReceiverBroadcast extends BroadcastReceiver {

    /**
     * Set afresh on each broadcast by the timer branch in onReceive, except when TimeComparison
     * fails to parse, in which case it keeps its earlier value on this instance.
     */
    private boolean isQuietTime = false;
    private SharedPreferences sharedPreferences;
    private DBHandler dbHandler;

    private String formattedTime;
    SimpleDateFormat currentFormatTime;
    Date dateObjCurrent, dateObjFrom, dateObjTo;

    private String completeCurrentDate;
    private SimpleDateFormat myFormatDate;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    private final String TAG = "PHONE STATE";
    Context mContext;


    /**
     * Checks every database row, each holding a start and end date and time, and tests whether now
     * lies between them at minute precision. Each row overwrites isQuietTime, so the last row that
     * parses decides the result. Example: a row that started 30 minutes ago and ends in 45 minutes
     * gives minutesFromStart = 30 and minutesToEnd = 45; both are at least 0, so isQuietTime is
     * true.
     */
    private void dateTimeComparison() {

        currentFormatTime = new SimpleDateFormat("h:mm a");
        myFormatDate = new SimpleDateFormat("yyyy-MM-dd");

        Calendar now = Calendar.getInstance();
        List<DateTimeModel> dateTimeList = dbHandler.getAllRows();
        for (DateTimeModel dateTimeModel : dateTimeList) {
            String timeFrom = dateTimeModel.getTimeFrom();
            String timeTo = dateTimeModel.getTimeTo();
            String dateFrom = dateTimeModel.getDateFrom();
            String dateTo = dateTimeModel.getDateTo();

            // now is read once before the loop, so every row is compared against the same instant.
            formattedTime = currentFormatTime.format(now.getTime());

            Calendar getCurrent = Calendar.getInstance();
            completeCurrentDate = myFormatDate.format(getCurrent.getTime());
            try {
                Date dateCurrent = myFormatDate.parse(completeCurrentDate);
                Date dateFromObj = myFormatDate.parse(dateFrom);
                Date dateToObj = myFormatDate.parse(dateTo);

                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                dateObjFrom = dateTimeFormat.parse(dateFrom + " " + timeFrom);
                dateObjTo = dateTimeFormat.parse(dateTo + " " + timeTo);
                // The current date and time are formatted and then parsed again with the same
                // minute-level pattern, which drops seconds. Both differences below are therefore
                // whole minutes.
                dateObjCurrent = dateTimeFormat.parse(completeCurrentDate + " " + formattedTime);

                // True when the current date and time lie between the stored start and end.
                long millisFromStart = dateObjCurrent.getTime() - dateObjFrom.getTime();
                long millisToEnd = dateObjTo.getTime() - dateObjCurrent.getTime();
                int minutesFromStart = (int) (millisFromStart / (1000 * 60));
                System.out.println("Difference: From Current: " + minutesFromStart);

                int minutesToEnd = (int) (millisToEnd / (1000 * 60));
                System.out.println("Difference: Current To: " + minutesToEnd);
                if (minutesFromStart >= 0 && minutesToEnd >= 0) {

                    isQuietTime = true;
                    System.out.println("True");
                } else {
                    isQuietTime = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }


    public CallReceiverBroadcast() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because RingingMode reads the context from here rather than taking it as
        // a parameter.
        mContext = context;
        // TimeComparison reads TIME_FROM and TIME_TO from this file, so it has to be assigned
        // before that call.
        sharedPreferences = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        dbHandler = new DBHandler(mContext);

        // If the broadcast has no "state" extra, this is null; the state.equals call below then
        // throws, and the surrounding catch prints the exception.
        String state = intent.getStringExtra("state");
        // The timer defaults to on, so with no saved preference the quiet-time window is always
        // checked.
        boolean timer = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_timer_switch_key), true, context);
        if (timer) {
            TimeComparison();
        } else {
            isQuietTime = false;
        }

        if (!isQuietTime) {
            try {
                boolean pwrBtn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
                boolean callMode = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_mode_key), true, context);
                // All three gates must pass before any state is handled; if one fails, nothing is
                // started or stopped outside quiet time.
                if (pwrBtn && callMode && AppDefaultValues.getInstance().isBatteryAvailable(context)) {


                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        Log.e(TAG, "Ringing");
                        // INCOMING CALL Ringing
                        if (!getCallStatus(context)) {
                            setCallStatus(true, context);
                        }

                        boolean screenAlertAllowed = isScreenAlertAllowed(context);
                        // RingingMode has a side effect: when the ringer mode is allowed, it
                        // clears the call-off preference. Here it runs only when
                        // isScreenAlertAllowed returned true.
                        boolean ringingMode = screenAlertAllowed && RingingMode();
                        if (screenAlertAllowed && ringingMode) {
                            // Shared's isNotMarshMallow picks the older camera service; otherwise
                            // the Camera2 service is used.
                            if (Shared.getInstance().isNotMarshMallow()) {
                                Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), context,
                                        CameraBlinkFlashServices.class.getSimpleName());
                            } else {
                                // On the Camera2 path, nothing starts unless Shared reports the
                                // phone permissions as granted, and no error is raised.
                                if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE, context)) {
                                    Shared.getInstance().startFlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName(), Feature.CALL.name());
                                }
                            }
                        }
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            Log.e(TAG, "IDLE");
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            Log.e(TAG, "OFF HOOK");
                        }
                        // Both IDLE and OFFHOOK clear call status, set call-off to true and stop
                        // the service, so answering or ending the call ends the blinking. The stop
                        // picks its service by SDK_INT below M, not by isNotMarshMallow.
                        setCallStatus(false, context);
                        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
                        } else {
                            Shared.getInstance().stopCamera2FlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // In quiet time, every broadcast, whatever its state, runs the same stop sequence
                // as IDLE.
                setCallStatus(false, context);
                Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
                } else {
                    Shared.getInstance().stopCamera2FlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Compares times of day only. All three values are parsed without a date, so they fall on the
     * same day and the differences are pure clock time. Example: from 10:00 PM to 6:00 AM, checked
     * at 11:30 PM, gives minutesFromStart = 90 and minutesToEnd = -1050. They are not both
     * negative, so the result is true.
     */
    private void TimeComparison() {
        try {
            Calendar now = Calendar.getInstance();
            currentFormatTime = new SimpleDateFormat("h:mm a");
            formattedTime = currentFormatTime.format(now.getTime());
            // The clock time is formatted with "h:mm a" and parsed with "hh:mm a";
            // SimpleDateFormat accepts a one-digit hour in that parse, so both forms match.
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            // A missing key yields "", which fails to parse. The ParseException is caught, and
            // isQuietTime keeps its previous value, false unless set earlier on this
            // instance.
            dateObjFrom = timeFormat.parse(sharedPreferences.getString("TIME_FROM", ""));
            dateObjTo = timeFormat.parse(sharedPreferences.getString("TIME_TO", ""));
            dateObjCurrent = timeFormat.parse(formattedTime);

            long millisFromStart = dateObjCurrent.getTime() - dateObjFrom.getTime();
            long millisToEnd = dateObjTo.getTime() - dateObjCurrent.getTime();
            int minutesFromStart = (int) (millisFromStart / (1000 * 60));
            System.out.println("Difference: From Current: " + minutesFromStart);

            int minutesToEnd = (int) (millisToEnd / (1000 * 60));


            // Outside a window within one day when now is before its start or after its end; outside
            // one that runs past midnight only when now is both.
            if (dateObjFrom.before(dateObjTo) ? (minutesFromStart < 0 || minutesToEnd < 0) : (minutesFromStart < 0 && minutesToEnd < 0)) {
                isQuietTime = false;
            } else {
                isQuietTime = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private boolean getCallStatus(Context context) {
        // With no saved value the call status reads as false, so the first ringing broadcast sets
        // it.
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_status_key), false, context);
    }

    private void setCallStatus(boolean flag, Context context) {
        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_status_key), flag, context);
    }

    //based on screen on and off setting. will return true or false
    private boolean isScreenAlertAllowed(Context context) {
        // Defaults to false, so unless the user opts in, alerts are allowed whether the screen is
        // locked or not.
        boolean alert_only_when_screen_off = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard restricts input, the alert is allowed regardless of the screen-off
        // preference.
        if (myKM.inKeyguardRestrictedInputMode()) {
            // The return value is dropped; the call matters only for its call-off preference
            // write, and onReceive calls RingingMode again to decide.
            RingingMode();
            return true;
        } else {
            if (alert_only_when_screen_off) {
                return false;
            } else {
                RingingMode();
                return true;
            }
        }
    }

    /**
     * Returns true when the preference for the current ringer mode allows the flash; silent
     * defaults to not allowed, vibrate and normal to allowed. On true it also writes call-off as
     * false. Any other ringer mode returns false without writing.
     */
    private boolean RingingMode() {

        boolean result = false;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), false, mContext)) {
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
}
