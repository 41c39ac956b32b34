/*
 * Model holding a list of AdData in the field application, shown as JSON by the toString it
 * inherits from Base.
 */
package com.Melvotec.flash.co.ca.sms1.model;

import java.util.ArrayList;

public class SingleAd extends Base {
    private ArrayList<AdData> application;

    public ArrayList<AdData> getApplication() {
        return application;
    }

    public void setApplication(ArrayList<AdData> application) {
        this.application = application;
    }
}
