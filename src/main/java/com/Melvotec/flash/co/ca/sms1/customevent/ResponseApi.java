/*
 * Three callbacks for a request's outcomes: no network, a response body, or a failure message.
 */
package com.Melvotec.flash.co.ca.sms1.customevent;

public interface ResponseApi {
    void onNetworkNotAvailable();

    void onResponse(String response);

    void onFailed(String response);
}
