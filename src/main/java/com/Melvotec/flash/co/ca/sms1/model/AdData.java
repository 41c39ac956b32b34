package com.Melvotec.flash.co.ca.sms1.model;

/**
 * One entry of SingleAd's "application" list, read and written by Gson.
 */
public class AdData extends Base {
}
