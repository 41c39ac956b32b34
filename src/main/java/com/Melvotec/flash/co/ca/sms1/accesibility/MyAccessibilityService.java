/*
 * Accessibility service that turns notification events from other apps into camera-flash alerts.
 * Each event passes a chain of checks: framework and system UI packages are ignored, then come
 * quiet hours, the master power switch, the per-app flag, ringer-mode settings, the SMS and
 * notification switches, the battery threshold, whether the payload is a Notification, the
 * screen-lock setting and a stored key for the package. When all pass, a flash service is started:
 * the legacy-camera one when isNotMarshMallow reports true, otherwise the Camera2 one, and only
 * with camera permission. Settings are read through Shared, except the quiet-hour bounds, which
 * come from a private "FlashOnCall" store.
 */
package com.Melvotec.flash.co.ca.sms1.accesibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Parcelable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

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

@SuppressWarnings("deprecation")
public class MyAccessibilityService extends AccessibilityService {

    private static Camera cam = null;
    private final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    private final String ANDROID_PACKAGE = "android";
    private final String TAG = MyAccessibilityService.class.getSimpleName();
    private Camera.Parameters params;
    private int flashCount;
    private int flashSleep;
    private boolean isLightOn;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor prefEditor;
    private String formattedTime;
    private SimpleDateFormat myFormatDate;
    Date dateObjFrom, dateObjTo, dateObjCurrent;
    SimpleDateFormat currentFormatTime;
    int matchingIndex = -1;
    Context mContext;
    Toast toast;
    Runnable flashBlinkRunnable;

    private boolean isQuietTime = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        String packageName = (String) event.getPackageName();

        // Events from the framework and system UI packages return here and cannot trigger a flash.
        if (packageName.equals(ANDROID_PACKAGE) || packageName.equals(SYSTEM_UI_PACKAGE)) {
            return;
        }

        // Must be assigned before TimeComparison runs, because that method reads the quiet-hour
        // bounds from this store.
        sharedPreferences = getApplicationContext().getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        // Per-app switch stored under the package name; it stays off unless the user turned it on.
        boolean isAppEnabled = Shared.getInstance().getBooleanValueFromPreference(packageName, false, getApplicationContext());

        boolean pwrBtn = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key), true, getApplicationContext());

        boolean smsCheck = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, getApplicationContext());

        boolean isNotificationEnable = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status), true, getApplicationContext());
        boolean timer = Shared.getInstance()
                .getBooleanValueFromPreference(getApplicationContext().getString(R.string.pref_timer_switch_key), true, getApplicationContext());

        // With the timer switch off, quiet time is cleared, so the time of day never blocks
        // flashing.
        if (timer) {
            TimeComparison();
        } else {
            isQuietTime = false;
        }

        if (!isQuietTime) {


            if (pwrBtn) {
                if (isAppEnabled) {

                    if (RingingMode(getApplicationContext())) {

                        if (smsCheck) {


                            if (isNotificationEnable) {

                                if (AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {

                                    Parcelable parcelable = event.getParcelableData();

                                    boolean isNotification = parcelable instanceof Notification;

                                    if (isNotification && isScreenAlertAllowed(getApplicationContext()) &&
                                            Shared.getInstance().containsKey(packageName, getApplicationContext())) {
                                        // onServiceConnected subscribes to this event type alone,
                                        // so it is the only case handled.
                                        switch (eventType) {
                                            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:

                                                Log.e("Package Found", packageName);
                                                // The legacy camera flash service is started
                                                // directly; the Camera2 path goes through
                                                // processCamera2, which checks camera permission
                                                // first.
                                                if (Shared.getInstance().isNotMarshMallow()) {
                                                    Shared.getInstance().startFlashBlinkService(Feature.NOTIFICATION.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());
                                                } else {
                                                    processCamera2(getApplicationContext());
                                                }

                                                break;
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * Returns true when the preference for the current ringer mode (silent, vibrate or normal,
     * each defaulting to true) allows alerts, and in that case also stores false under the
     * call-off key. Any other ringer mode yields false.
     */
    private Boolean RingingMode(Context rcontext) {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);

        Boolean result = false;
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                //when slider is on silent mode
                if (Shared.getInstance().getBooleanValueFromPreference(getApplicationContext().getString(R.string.pref_silent_key), true, getApplicationContext())) {
                    Shared.getInstance().saveBooleanToPreferences(getApplicationContext().getString(R.string.pref_call_off_key), false, getApplicationContext());
                    result = true;
                } else {
                    result = false;
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                // when slider is on vibration mode
                if (Shared.getInstance().getBooleanValueFromPreference(getApplicationContext().getString(R.string.pref_vibrate_key), true, getApplicationContext())) {
                    Shared.getInstance().saveBooleanToPreferences(getApplicationContext().getString(R.string.pref_call_off_key), false, getApplicationContext());
                    result = true;
                } else {
                    result = false;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                //when slider is on normal mode
                if (Shared.getInstance().getBooleanValueFromPreference(getApplicationContext().getString(R.string.pref_normal_mode_key), true, getApplicationContext())) {
                    Shared.getInstance().saveBooleanToPreferences(getApplicationContext().getString(R.string.pref_call_off_key), false, getApplicationContext());
                    result = true;
                } else {
                    result = false;
                }
                break;
        }
        return result;
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        // The system delivers at most one event of the same type per 100 ms.
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

    /**
     * This fun is used to process camera 2
     */
    private void processCamera2(Context context) {
        // Without camera permission nothing is started and nothing is reported.
        if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().CAMERA, context)) {
            Shared.getInstance().startFlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName(), Feature.NOTIFICATION.name());
        }
    }

    /**
     * Sets isQuietTime, which blocks flashing when true. If a stored time cannot be
     * parsed, the flag keeps its previous value.
     */
    private void TimeComparison() {

        try {
            Calendar now = Calendar.getInstance();
            // The current time is formatted and then reparsed like the stored bounds, so all three
            // dates land on the same epoch day and only the time of day is compared.
            currentFormatTime = new SimpleDateFormat("h:mm a");
            formattedTime = currentFormatTime.format(now.getTime());

            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

            // Empty or malformed stored bounds throw ParseException here, before isQuietTime is
            // touched.
            dateObjFrom = timeFormat.parse(sharedPreferences.getString("TIME_FROM", ""));
            dateObjTo = timeFormat.parse(sharedPreferences.getString("TIME_TO", ""));
            dateObjCurrent = timeFormat.parse(formattedTime);

            long millisFromStart = dateObjCurrent.getTime() - dateObjFrom.getTime();
            long millisToEnd = dateObjTo.getTime() - dateObjCurrent.getTime();

            // Differences are in whole minutes, truncated toward zero.
            int minutesFromStart = (int) (millisFromStart / (60 * 1000));
            System.out.println("Difference: From Current: " + minutesFromStart);
            int minutesToEnd = (int) (millisToEnd / (60 * 1000));



        // Flashing is allowed outside the window: before its start or after its end when it lies
        // within one day, before its start and after its end when it runs past midnight.
        if (dateObjFrom.before(dateObjTo) ? (minutesFromStart < 0 || minutesToEnd < 0) : (minutesFromStart < 0 && minutesToEnd < 0)) {
            // Example: a 22:00 to 06:00 window runs past midnight; at 12:00 minutesFromStart is
            // -600 and minutesToEnd is -360, both negative, so flashing is allowed, while at 23:00
            // minutesFromStart is 60, so it is quiet time. For 09:00 to 17:00, 08:00 gives -60
            // from start and is outside the window.
            isQuietTime = false;
        } else {
            isQuietTime = true;
        }

    } catch(
    ParseException e)

    {
        e.printStackTrace();
    }
}

    /**
     * check if screen is off and on
     */
    private boolean isScreenAlertAllowed(Context context) {
        // Allowed when the keyguard is showing, or when the screen-off-only setting is off; it
        // defaults to off, so by default the lock state does not matter.
        boolean alert_only_when_screen_off = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        return (myKM.inKeyguardRestrictedInputMode()) || !alert_only_when_screen_off;
    }

    /**
     * check whether alerts are enabled for the current ringer mode
     */
    private boolean isAudioEnable(Context context) {
        // Looks up the alert preference for the current ringer mode: silent and vibrate both read
        // the silent key, with defaults false and true respectively, normal reads its own key, and
        // any other mode gives false.
        boolean result;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                result = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                result = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), true, context);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                result = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);
                break;
            default:
                result = false;
        }

        return result;
    }
}
