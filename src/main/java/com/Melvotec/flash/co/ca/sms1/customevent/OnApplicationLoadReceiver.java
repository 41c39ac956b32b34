/*
 * Callback that hands a listener a list of InstalledAppsData items in one call.
 */
package com.Melvotec.flash.co.ca.sms1.customevent;

import com.Melvotec.flash.co.ca.sms1.model.InstalledAppsData;

import java.util.ArrayList;

public interface OnApplicationLoadReceiver {

    void onApplicationLoad(ArrayList<InstalledAppsData> arrayList);
}
