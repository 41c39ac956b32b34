/*
 * Kinds of flash trigger; a constant's name() is passed as a string when starting a flash service,
 * as the accessibility service does with NOTIFICATION.
 */
package com.Melvotec.flash.co.ca.sms1.Utils;

public enum Feature {
    SMS,
    CALL,
    NOTIFICATION,
    TEST,
    SMS_TEST
}
