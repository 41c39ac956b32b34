/*
 * Robolectric tests of the flash path end to end. A phone-state or SMS broadcast, or a
 * notification event handed straight to MyAccessibilityService, must start
 * Camera2BlinkFlashService with the right feature. The services must then blink the expected count
 * for long enough. setUp gives each test a fake camera 0 whose torch changes are recorded, a
 * battery at 80 percent, all three permissions, and saved blink settings with com.example.chat
 * switched on. Each remaining test changes one saved setting or device state and uses
 * assertEachStart to check whether all three triggers still start a service.
 */
package com.Melvotec.flash.co.ca.sms1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.hardware.Camera;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.Melvotec.flash.co.ca.sms1.accesibility.MyAccessibilityService;
import com.Melvotec.flash.co.ca.sms1.services.Camera2BlinkFlashService;
import com.Melvotec.flash.co.ca.sms1.services.CameraBlinkFlashServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    /**
     * Paired with COUNTS by index: a service run with FEATURES[i] must light the torch, or log a
     * loop, exactly COUNTS[i] times.
     */
    private static final String[] FEATURES = {"SMS", "CALL", "NOTIFICATION", "TEST", "SMS_TEST"};
    private static final int[] COUNTS = {2, 4, 3, 3, 2};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("FlashOnCall", 0);
    private final CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    /**
     * Every torch on/off change in order; torchOnCount counts the true entries, one per lit blink.
     */
    private final List<Boolean> torch = Collections.synchronizedList(new ArrayList<Boolean>());

    @Before
    public void setUp() {
        // A single camera with id 0, so the Camera2 service has a torch to switch and getTorchMode
        // can be checked on it.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        // Sticky, so any later registration for battery changes gets 80 at once, a level that lets
        // the flash through in every test that keeps it.
        battery(80);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS);
        // commit writes synchronously, so nothing is left pending when the code under test reads
        // these keys.
        prefs.edit().putInt("mypref_on_time", 1).putInt("mypref_off_time", 1).putInt("flash_per_sms_key", 2)
                .putInt("pref_flash_amount_key", 4).putBoolean("com.example.chat", true).commit();
    }

    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to its receivers before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started intent off Robolectric's queue, or null if none was started, so
        // each trigger is checked right after it fires.
        return shadowOf(app).getNextStartedService();
    }

    private Intent phoneState(String state) {
        return broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private Intent sms() {
        return broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
    }

    private Intent notification(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(new Notification());
        // A fresh service per call, given the event directly rather than through the accessibility
        // framework.
        Robolectric.setupService(MyAccessibilityService.class).onAccessibilityEvent(event);
        return shadowOf(app).getNextStartedService();
    }

    private void assertStarts(Intent started, String feature) {
        // Matched by full class name and by the literal extra key feature_type.
        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        assertEquals(feature, started.getStringExtra("feature_type"));
    }

    private int torchOnCount() {
        return Collections.frequency(torch, true);
    }

    /** Runs the Camera2 service as started until it stops itself; returns how often it lit the torch. */
    private int blinks(Intent started) throws InterruptedException {
        torch.clear();
        // startCommand(0, 1) runs onStartCommand once; the blinking finishes later, so the wait
        // drives the main looper until the service calls stopSelf.
        Service service = Robolectric.buildService(Camera2BlinkFlashService.class, started).create().startCommand(0, 1).get();
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        // Whatever the count, the torch must be left off at the end.
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        return torchOnCount();
    }

    @Test
    public void ringingCallBlinksUntilTheCallEnds() throws Exception {
        // A count far above what can run during the test, so the blinking stops only because the
        // call ends.
        prefs.edit().putInt("pref_flash_amount_key", 1000).commit();
        Intent started = phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertStarts(started, "CALL");
        ServiceController<Camera2BlinkFlashService> call =
                Robolectric.buildService(Camera2BlinkFlashService.class, started).create().startCommand(0, 1);
        // Two lit blinks show the call blinking is under way before the call ends.
        Wait.until(() -> torchOnCount() >= 2);

        // Going idle must start nothing, set pref_call_off_key and stop the Camera2 service;
        // destroy below then delivers that stop to the service built here.
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(prefs.getBoolean("pref_call_off_key", false));
        assertEquals(Camera2BlinkFlashService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        call.destroy();
        Wait.until(() -> shadowOf(call.get()).isStoppedBySelf());
        // Fewer than the 1000 set, so ending the call cut the blinking short.
        assertTrue(torchOnCount() < 1000);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void smsBlinksItsCount() throws Exception {
        Intent started = sms();
        assertStarts(started, "SMS");
        assertEquals(2, blinks(started));
    }

    @Test
    public void notificationOfAPickedAppBlinksAndOthersDoNot() throws Exception {
        Intent started = notification("com.example.chat");
        assertStarts(started, "NOTIFICATION");
        assertEquals(3, blinks(started));

        // Switching the app off stops its notifications, and the test expects com.android.systemui
        // to start nothing even when switched on.
        prefs.edit().putBoolean("com.example.chat", false).putBoolean("com.android.systemui", true).commit();
        assertNull(notification("com.example.chat"));
        assertNull(notification("com.android.systemui"));
    }

    @Test
    public void camera2ServiceBlinksEachFeatureItsCountAtItsSpeed() throws Exception {
        prefs.edit().putInt("flash_blink_speed_key", 30).commit();
        // Per blink, lit and dark for the set speed each, or for the default 50 ms on notifications and tests.
        int[] blinkMillis = {60, 60, 100, 100, 60};
        for (int i = 0; i < FEATURES.length; i++) {
            Intent start = new Intent(app, Camera2BlinkFlashService.class).putExtra("feature_type", FEATURES[i]);
            long begin = System.nanoTime();
            assertEquals(FEATURES[i], COUNTS[i], blinks(start));
            long elapsed = (System.nanoTime() - begin) / 1000000;
            // For example, SMS at speed 30 takes 2 blinks × (30 + 30) ms, so at least 120 ms.
            assertTrue(FEATURES[i] + " took " + elapsed, elapsed >= COUNTS[i] * blinkMillis[i]);
        }
    }

    @Test
    public void legacyServiceBlinksEachFeatureItsCountWithItsTimes() {
        // Runs AsyncTask work inline, so startCommand returns only after the legacy service has
        // blinked and stopped.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs.edit().putInt("mypref_sms_on_time", 40).putInt("mypref_sms_off_time", 30)
                .putInt("mypref_on_time", 20).putInt("mypref_off_time", 10).commit();
        // Per blink: SMS times, call times, the notification defaults 1550 + 250 ms, call times, SMS times.
        int[] blinkMillis = {70, 30, 1800, 30, 70};
        for (int i = 0; i < FEATURES.length; i++) {
            ShadowLog.clear();
            long start = System.nanoTime();
            Service service = Robolectric.buildService(CameraBlinkFlashServices.class,
                    new Intent().putExtra("feature_type", FEATURES[i])).create().startCommand(0, 1).get();
            long elapsed = (System.nanoTime() - start) / 1000000;
            // One log line tagged "loop " per blink.
            assertEquals(FEATURES[i], COUNTS[i], ShadowLog.getLogsForTag("loop ").size());
            // For example, NOTIFICATION takes 3 blinks × 1800 ms, so at least 5400 ms.
            assertTrue(FEATURES[i] + " took " + elapsed, elapsed >= COUNTS[i] * blinkMillis[i]);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    /** A camera that opens but fails to start its preview, as one that another app holds. */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera {
        @Implementation
        protected void startPreview() {
            // Failing after the camera opens lets the test see whether the service releases a
            // camera it already holds.
            throw new RuntimeException("preview failed");
        }
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void legacyServiceReleasesTheCameraWhenItFails() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Service service = Robolectric.buildService(CameraBlinkFlashServices.class,
                new Intent().putExtra("feature_type", "SMS")).create().startCommand(0, 1).get();
        // Reads the service's private mCamera field by name, so renaming that field breaks this
        // test.
        Camera camera = ReflectionHelpers.getField(service, "mCamera");
        assertTrue(shadowOf(camera).isReleased());
    }

    private void assertEachStart(boolean starts) throws Exception {
        // Fires all three triggers in turn; each must start a service exactly when starts is true.
        Intent[] started = {phoneState(TelephonyManager.EXTRA_STATE_RINGING), sms(), notification("com.example.chat")};
        for (Intent intent : started) {
            assertEquals(starts, intent != null);
        }
    }

    @Test
    public void quietTimeWindowSuppressesTheFlashWhileTheTimerIsOn() throws Exception {
        // A window from 12:00 AM to 11:59 PM covers nearly the whole day, and the timer switch is
        // not saved yet, so the test expects the timer to be on by default.
        prefs.edit().putString("TIME_FROM", "12:00 AM").putString("TIME_TO", "11:59 PM").commit();
        assertEachStart(false);
        prefs.edit().putBoolean("pref_timer_switch_key", false).commit();
        assertEachStart(true);
        // A window within one day, away from now, lets the flash through.
        boolean am = Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM;
        // For example, at 9:30 AM the window is 1:00 PM to 11:00 PM, which excludes now; in the
        // afternoon it flips to 1:00 AM to 11:00 AM.
        prefs.edit().putBoolean("pref_timer_switch_key", true).putString("TIME_FROM", am ? "1:00 PM" : "1:00 AM")
                .putString("TIME_TO", am ? "11:00 PM" : "11:00 AM").commit();
        assertEachStart(true);
    }

    @Test
    public void batteryAtOrBelowTheSetPercentSuppressesTheFlash() throws Exception {
        // With no pref_battery_percent saved, 15 percent must suppress all three triggers; a set
        // percent of 10 puts 15 above it.
        battery(15);
        assertEachStart(false);
        prefs.edit().putInt("pref_battery_percent", 10).commit();
        assertEachStart(true);
    }

    @Test
    public void ringerModeSwitchesDecide() throws Exception {
        // Turned off while the ringer stays normal, so every trigger is suppressed.
        prefs.edit().putBoolean("pref_normal_mode_key", false).commit();
        assertEachStart(false);
        // Silent mode is off by default for calls only.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertNotNull(sms());
        assertNotNull(notification("com.example.chat"));
    }

    @Test
    public void screenOffOptionSuppressesTheFlashWhileUnlocked() throws Exception {
        prefs.edit().putBoolean("SCREEN_OFF_ON", true).commit();
        assertEachStart(false);
        // Restricted input mode reads as a locked screen, so the flash comes back.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertEachStart(true);
    }

    @Test
    public void missingPermissionsStartNothing() throws Exception {
        // With all three permissions denied, no trigger may start a service.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS);
        assertEachStart(false);
    }
}
