/*
 * Blinks the flash in a background service using the legacy android.hardware.Camera API, holding
 * the camera open for the whole run. onStartCommand reads the feature from the intent extras and
 * sets a blink count plus separate on and off times, taken from preferences or app defaults. An
 * AsyncTask then runs flashRunnable, unless this is a call and the call-off preference is already
 * set. flashRunnable opens the camera, toggles torch mode through flashOnOff for each blink, then
 * releases the camera and stops the service. isFlashOn tracks the torch state across toggles.
 */
package com.Melvotec.flash.co.ca.sms1.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.Melvotec.flash.co.ca.sms1.R;
import com.Melvotec.flash.co.ca.sms1.Utils.AppDefaultValues;
import com.Melvotec.flash.co.ca.sms1.Utils.Feature;
import com.Melvotec.flash.co.ca.sms1.Utils.Shared;

public class CameraBlinkFlashServices extends Service {
    private boolean isCall;
    private Camera.Parameters params;
    private Camera mCamera = null;
    /**
     * Starts false, so the first flashOnOff turns the torch on.
     */
    private boolean isFlashOn;
    private int flashCount;
    private int flash_on_time;
    private int flash_off_time;
    private SharedPreferences.Editor prefEditor;
    SharedPreferences prefs;
    private SharedPreferences sharedPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void flashRunnable() {

        try {
            // Camera.open() opens the first back-facing camera and throws if it cannot connect,
            // for example while another app holds it; the catch reports that with a toast.
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();

            for (int i = 0; i < flashCount; i++) {

                Log.e("loop ", "at " + i);
                if (isCall) {
                    // The call-off preference is checked before each blink, so switching it on
                    // stops a call's flashing within one blink.
                    if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext())){
                        break;
                    }else {
                        blinkFlash();
                    }
                }else {
                    blinkFlash();
                }
            }

            mCamera.stopPreview();
            // Released before stopSelf so the camera is free for other apps once blinking ends.
            mCamera.release();
            CameraBlinkFlashServices.this.stopSelf();
        } catch (Exception e) {
            // mCamera can be null here when the open step failed.
            if (mCamera != null) {
                mCamera.release();
            }
            try {
                Toast.makeText(CameraBlinkFlashServices.this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                CameraBlinkFlashServices.this.stopSelf();

            }

        }
    }



    /**
     * One blink is two toggles. flashOnOff flips isFlashOn, so a full blink ends in the state it
     * began. It waits flash_on_time while lit and flash_off_time while dark, as set for the feature
     * in onStartCommand.
     */
    void blinkFlash() {
        flashOnOff();
        try {
            // flash_on_time is in milliseconds; for example, on 200 and off 200 with a count of 5
            // gives about 2 seconds of blinking.
            Thread.sleep(flash_on_time);
        } catch (InterruptedException e) {
           e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }
        flashOnOff();
        try {
            Thread.sleep(flash_off_time);
        } catch (InterruptedException ee) {
            ee.printStackTrace();
            Log.e("Interrupt 2", ee.toString());
            Thread.currentThread().interrupt();
            ee.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences=getApplicationContext().getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        // flash count and on/off times depend on the feature that started the service
        try {
            // A null intent on a sticky restart, missing extras, or an unknown feature name
            // throws. The catch then stops the service.
            String featureName = intent.getExtras().getString(getString(R.string.feature_type));
            switch (Feature.valueOf(featureName)) {
                case SMS:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_PER_SMS, getApplicationContext());
                    // SMS and SMS_TEST read the SMS on and off times, defaulting to 200 ms each.
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
                case CALL:
                    isCall = true;
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().FLASH_COUNT, getApplicationContext());
                    // CALL and TEST share the call on and off times; TEST uses the fixed alert
                    // count instead of the stored one.
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case NOTIFICATION:

                    flashCount = AppDefaultValues.getInstance().FLASH_PER_ALERT;
                    // NOTIFICATION takes every value from AppDefaultValues and ignores stored
                    // preferences.
                    flash_on_time = AppDefaultValues.getInstance().FLASH_NOTIFICATION_ON_TIME;
                    flash_off_time = AppDefaultValues.getInstance().FLASH_NOTIFICATION_OFF_TIME;
                    break;
                case TEST:
                    flashCount = AppDefaultValues.getInstance().FLASH_PER_ALERT;
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case SMS_TEST:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_PER_SMS, getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
            }

            // A call whose flashing is already switched off stops at once, without opening the
            // camera.
            if(isCall && Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key),false,getApplicationContext())){
                CameraBlinkFlashServices.this.stopSelf();
            }else {
                // The AsyncTask keeps the sleeps off the main thread; execute uses the serial
                // executor, so a second start's task waits for the first to finish.
                new flashTask().execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        return START_STICKY;
    }

    class flashTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            flashRunnable();
            return null;
        }
    }

    /**
     * Each flip reapplies the one Parameters object fetched in flashRunnable.
     */
    private void flashOnOff() {
        if (isFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;

        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            isFlashOn = true;

        }
    }

    @Override
    public void onDestroy() {
        // Destroying the service does not stop a running task; blinking goes on until its loop
        // ends.
        super.onDestroy();
        Log.e("OnDestroy", "Thread");
    }


}
