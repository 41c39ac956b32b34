/*
 * Background task that lists launchable apps and hands them to the UI. doInBackground queries
 * launcher-category activities, wraps each entry not belonging to this app with its label, icon
 * and stored enabled flag, and sorts by name ignoring case. onPostExecute then runs on the main
 * thread, caches the list in GlobalApp and notifies the listener. Labels and icons are loaded
 * through PackageManager inside doInBackground, so that work happens on the background thread.
 */
package com.Melvotec.flash.co.ca.sms1.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.Melvotec.flash.co.ca.sms1.GlobalApp;
import com.Melvotec.flash.co.ca.sms1.customevent.OnApplicationLoadReceiver;
import com.Melvotec.flash.co.ca.sms1.model.InstalledAppsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetInstalledApps extends AsyncTask<Void, Void, ArrayList<InstalledAppsData>> {

    Activity context;
    OnApplicationLoadReceiver listener;

    public GetInstalledApps(Activity context, OnApplicationLoadReceiver onApplicationLoadReceiver) {
        this.context = context;
        this.listener = onApplicationLoadReceiver;
    }

    @Override
    protected ArrayList<InstalledAppsData> doInBackground(Void... params) {
        return getInstalledApps(context);
    }

    @Override
    protected void onPostExecute(ArrayList<InstalledAppsData> arrayList) {
        super.onPostExecute(arrayList);
        // A null result skips both the caching and the callback, so the listener is not told.
        if (arrayList != null) {
            ((GlobalApp) context.getApplicationContext()).setInstalledAppsList(arrayList);
            listener.onApplicationLoad(arrayList);
        }
    }

    private ArrayList<InstalledAppsData> getInstalledApps(Activity context) {
        PackageManager pm = context.getPackageManager();
        // get a list of installed apps.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);



        // Returns one entry per launcher activity, so a package with several launcher activities
        // is added once for each; nothing removes duplicates.
        List<ResolveInfo> packages = pm.queryIntentActivities(i, 0);
        final ArrayList<InstalledAppsData> installedAppsList = new ArrayList<>();
        for (ResolveInfo packageInfo : packages) {

            if ((packageInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1 &&

                    (packageInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {

                String pack = packageInfo.activityInfo.packageName;
                String appName = packageInfo.loadLabel(context.getPackageManager()).toString();
                Drawable icon = packageInfo.loadIcon(context.getPackageManager());


                // The per-app enabled flag is stored under the package name itself, defaulting to
                // false; the accessibility service reads the same key.
                boolean initialValue = Shared.getInstance().getBooleanValueFromPreference(pack, false, context);

                // Leaves out this app's own launcher entry, comparing package names
                // case-insensitively.
                if (!pack.equalsIgnoreCase(context.getPackageName())) {
                    InstalledAppsData newInfo = new InstalledAppsData(pack, appName, icon, initialValue);
                    installedAppsList.add(newInfo);
                }
            }


        }

        if (installedAppsList != null) {
            // Sorting by display label with compareToIgnoreCase puts "adobe" before "Zoom"
            // regardless of capitalisation.
            Collections.sort(installedAppsList, new Comparator<InstalledAppsData>() {
                @Override
                public int compare(final InstalledAppsData s1, InstalledAppsData s2) {
                    return s1.getAppName().compareToIgnoreCase(s2.getAppName());
                }
            });

        }
        return installedAppsList;
    }
}
