/*
 * Gives subclasses a toString that serializes their fields to JSON with Gson.
 */
package com.Melvotec.flash.co.ca.sms1.model;

import com.google.gson.Gson;

public class Base {
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
