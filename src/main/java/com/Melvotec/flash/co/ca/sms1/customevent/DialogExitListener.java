/*
 * Single-method callback, onExit, which takes no arguments and returns nothing.
 */
package com.Melvotec.flash.co.ca.sms1.customevent;

public interface DialogExitListener {

    void onExit();
}
