/*
 * Blinks the camera torch a set number of times in a background service, using the camera2
 * CameraManager torch API. onStartCommand reads the feature name from the intent extras, picks a
 * blink count and a per-phase delay for it, and starts a worker thread in initBlink. The thread
 * turns the torch on and off once per iteration and stops the service when the loop ends. For
 * CALL, the loop also ends early when the thread field is cleared or interrupted, as onDestroy
 * does, or when the call-off preference is true.
 */
package com.Melvotec.flash.co.ca.sms1.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.Melvotec.flash.co.ca.sms1.R;
import com.Melvotec.flash.co.ca.sms1.Utils.AppDefaultValues;
import com.Melvotec.flash.co.ca.sms1.Utils.Feature;
import com.Melvotec.flash.co.ca.sms1.Utils.Shared;

public class Camera2BlinkFlashService extends Service {

    /**
     * Set only for CALL and never reset on this instance.
     */
    volatile boolean isCall;
    private SharedPreferences sharedPreferences;
    private int flashCount;
    /**
     * Delay in milliseconds passed to Thread.sleep; for example, 200 gives 400 ms per blink, so a
     * count of 5 lasts about 2 seconds.
     */
    private int flashSleep;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences = getApplicationContext().getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        // flash count and speed depend on the feature that started the service
        try {
            // A missing intent, extras or feature string, or a name not in Feature, throws. The
            // catch then stops the service.
            String featureName = intent.getExtras().getString(getString(R.string.feature_type));
            switch (Feature.valueOf(featureName)) {
                case SMS:
                case SMS_TEST:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_PER_SMS, getApplicationContext());
                    flashSleep = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_blink_speed_key), AppDefaultValues.getInstance().FLASH_BLINK_SPEED, getApplicationContext());
                    break;
                case CALL:
                    isCall = true;
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().FLASH_COUNT, getApplicationContext());
                    flashSleep = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_blink_speed_key), AppDefaultValues.getInstance().FLASH_BLINK_SPEED, getApplicationContext());
                    break;
                case NOTIFICATION:
                    // NOTIFICATION and TEST ignore stored preferences and use fixed defaults.
                    flashCount = AppDefaultValues.getInstance().FLASH_PER_ALERT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_BLINK_SPEED;
                    break;
                case TEST:
                    flashCount = AppDefaultValues.getInstance().FLASH_PER_ALERT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_BLINK_SPEED;
                    break;
            }
            initBlink();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        // START_STICKY lets the system restart the service with a null intent, which the catch
        // above turns into an immediate stop.
        return START_STICKY;
    }


    void initBlink() {
        // The thread is stored in a field so onDestroy can interrupt it.
        thread = new Thread() {
            public void run() {
                super.run();
                try {

                    for (int i = 0; i < flashCount; i++) {

                        Log.e("loop ", "at " + i);
                        if (isCall) {
                            // Checks the field rather than a local reference, so onDestroy setting
                            // it to null ends the loop at the next iteration.
                            if (thread == null || thread.isInterrupted()) {
                                break;
                            } else if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext())) {
                                break;
                            } else {
                                startBlinkingFlash();
                            }
                        } else {
                            startBlinkingFlash();
                        }
                    }


                    // Runs once every blink has finished or the loop has broken out.
                    Camera2BlinkFlashService.this.stopSelf();
                } catch (Exception e) {
                    // A camera failure arrives here as the RuntimeException thrown by
                    // startBlinkingFlash; if showing the toast itself throws, the service is
                    // stopped instead.
                    try {
                        Toast.makeText(Camera2BlinkFlashService.this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Camera2BlinkFlashService.this.stopSelf();

                    }

                }
            }
        };
        thread.start();
    }

    /**
     * Always uses the first camera id in the list. One cycle is flashSleep lit, then flashSleep
     * dark.
     */
    private void startBlinkingFlash() {

        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraId = cameraManager.getCameraIdList();
            cameraManager.setTorchMode(cameraId[0],true);

            try {
                Thread.sleep(flashSleep);
            } catch (InterruptedException e) {
                // The torch is switched off before returning so an interrupt never leaves it lit;
                // the interrupt flag is restored for the loop's isInterrupted check.
                cameraManager.setTorchMode(cameraId[0],false);
                Log.e("Interrupt 1", e.toString());
                Thread.currentThread().interrupt();
                e.printStackTrace();
                return;
            }
            cameraManager.setTorchMode(cameraId[0],false);
            try {
                Thread.sleep(flashSleep);
            } catch (InterruptedException ee) {
                cameraManager.setTorchMode(cameraId[0],false);
                Log.e("Interrupt 2", ee.toString());
                Thread.currentThread().interrupt();
                ee.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.toString());
            // Rethrown unchecked so the loop in initBlink stops and reaches its catch.
            throw new RuntimeException(e);
        }
    }



    Thread thread;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("On Destroy", "Destroy");
        // Only call-triggered threads are interrupted; for other features the thread keeps
        // blinking after the service is destroyed.
        if (thread != null && isCall) {
            thread.interrupt();
            thread = null;
        }
    }
}
