/*
 * Application subclass that holds process-wide state: the installed-apps list, filled in by the
 * background app loader and read back through the getter, and one lazily built OkHttpClient shared
 * by all callers. The list stays null until setInstalledAppsList is called.
 */
package com.Melvotec.flash.co.ca.sms1;

import android.app.Application;

import com.Melvotec.flash.co.ca.sms1.model.InstalledAppsData;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class GlobalApp extends Application {
    public static final String TAG = GlobalApp.class
            .getSimpleName();
    /**
     * Timeout lengths, counted in TIME_UNIT (seconds), applied only when the client is first
     * built.
     */
    private final int READ_TIME = 30;
    private final int WRITE_TIME = 60;
    private final int CONNECT_TIME = 30;
    ArrayList<InstalledAppsData> installedAppsList;
    private OkHttpClient okHttpClient;

    private final TimeUnit TIME_UNIT = TimeUnit.SECONDS;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This method return installed apps
     */
    public ArrayList<InstalledAppsData> getInstalledAppsList() {
        return installedAppsList;
    }

    /**
     * This method set installed apps
     **/
    public void setInstalledAppsList(ArrayList<InstalledAppsData> installedAppsList) {
        this.installedAppsList = installedAppsList;
    }

    /**
     * Builds the client on the first call and returns that same instance afterwards, so timeouts
     * and logging are fixed at first use. Reads and connects time out after 30 seconds, writes
     * after 60.
     */
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder timeOutBuilder = new OkHttpClient.Builder();
            timeOutBuilder.readTimeout(READ_TIME, TIME_UNIT);
            timeOutBuilder.writeTimeout(WRITE_TIME, TIME_UNIT);
            timeOutBuilder.connectTimeout(CONNECT_TIME, TIME_UNIT);


            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY level logs headers plus full request and response bodies for every call made
            // through this client.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            timeOutBuilder.interceptors().add(logging);

            okHttpClient = timeOutBuilder.build();
        }
        return okHttpClient;
    }
}
