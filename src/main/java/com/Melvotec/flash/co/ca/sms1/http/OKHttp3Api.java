/*
 * Sends GET and POST requests for an Activity through OkHttp and reports the outcome to a
 * ResponseApi listener on the UI thread. Each request first checks for an active Wi-Fi or mobile
 * network. Without one, onNetworkNotAvailable is called and nothing is sent. Requests are enqueued
 * on the client from GlobalApp with this object as callback, so onFailure and onResponse run off
 * the UI thread and forward through runOnUiThread. The instance holds only the latest Call and at
 * most one progress dialog, shown only after setProgressShow(true).
 */
package com.Melvotec.flash.co.ca.sms1.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Window;

import com.Melvotec.flash.co.ca.sms1.GlobalApp;
import com.Melvotec.flash.co.ca.sms1.customevent.ResponseApi;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OKHttp3Api implements Callback {
    Activity mContext;
    private Call call;
    GlobalApp globalApp;
    OkHttpClient okHttpClient;
    private ProgressDialog progressDialog;

    /**
     * Defaults to false, so no dialog appears unless this is set before callGetRequest or
     * callPostRequest.
     */
    private boolean isProgressShow=false;

    public boolean isProgressShow() {
        return isProgressShow;
    }

    public void setProgressShow(boolean progressShow) {
        isProgressShow = progressShow;
    }

    private ResponseApi onResponseListener;

    public OKHttp3Api(Activity context, ResponseApi onResponseListener) {
        mContext = context;
        this.onResponseListener = onResponseListener;
        // The Activity's application object must be GlobalApp, or this cast throws
        // ClassCastException.
        globalApp = (GlobalApp) mContext.getApplicationContext();
    }

    public void callGetRequest(String url, String progressMsg) {
        if (isNetworkConnected()) {
            if(isProgressShow())
            showProgressDialogWithTitle(progressMsg, mContext);
            okHttpClient = globalApp.getOkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(url);

            Request request = builder.build();
            // Only the newest Call is kept in the field, so cancelCall reaches only this one.
            call = okHttpClient.newCall(request);
            call.enqueue(this);
        } else {
            if (onResponseListener != null)
                onResponseListener.onNetworkNotAvailable();
        }
    }


    public void callPostRequest(String url, String progressMsg, String postBody) {
        // The body is sent with a text/x-markdown, UTF-8 media type, whatever postBody holds.
        final MediaType MEDIA_TYPE_MARKDOWN
                = MediaType.parse("text/x-markdown; charset=utf-8");

        if (isNetworkConnected()) {
            if(isProgressShow())
            showProgressDialogWithTitle(progressMsg, mContext);
            okHttpClient = globalApp.getOkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(RequestBody.create(MEDIA_TYPE_MARKDOWN, postBody));

            Request request = builder.build();
            call = okHttpClient.newCall(request);
            call.enqueue(this);
        } else {
            if (onResponseListener != null)
                onResponseListener.onNetworkNotAvailable();
        }

    }

    @Override
    public void onFailure(Call call, IOException e) {
        if(isProgressShow())
        cancelProgressDialog();
        clearCall();

        Log.e("Exception type", e.toString());
        // Timeouts get their own message; every other IOException is reported as no internet.
        if (e instanceof SocketTimeoutException)
            sendFailure("Socket Timeout Exception");
        else
            sendFailure("Internet is not available");

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if(isProgressShow())
            cancelProgressDialog();
            clearCall();

            // Only status 200 counts as success; other 2xx codes such as 204 go to sendFailure.
            if (response.code() == 200 && response.isSuccessful()) {
                // string() reads the whole body at once and can be read only once, so the text is
                // captured before the listener is called.
                String json = response.body().string();
                response.body().close();
                sendSuccess(json);
            } else {
                response.close();
                sendFailure("Server is not Responding");
            }
        } catch (Exception e) {
            // Any exception while reading the body is reported as a server failure instead of
            // being rethrown to OkHttp.
            e.printStackTrace();
            sendFailure("Server is not Responding");

        }

    }

    private void sendSuccess(final String json) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                onResponseListener.onResponse(json);
            }
        };
        mContext.runOnUiThread(myRunnable);
    }

    private void sendFailure(final String msg) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (onResponseListener != null) {
                    onResponseListener.onFailed(msg);
                }
            }
        };
        mContext.runOnUiThread(myRunnable);
    }

    /**
     * Drops the reference without cancelling, because the call has already completed when the
     * callbacks run.
     */
    private void clearCall() {
        if (call != null)
            call = null;
    }

    /**
     * Cancelling an enqueued call makes OkHttp report onFailure with an IOException, which is not
     * a timeout, so the listener gets "Internet is not available".
     */
    public void cancelCall() {
        if (call != null) {
            if (!call.isCanceled())
                call.cancel();
            call = null;
        }
        cancelProgressDialog();

    }

    public void showProgressDialogWithTitle(String message, Context context) {
        // Only one dialog exists at a time; if a request starts while one is showing, the dialog
        // keeps its first message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }

    }

    public void cancelProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = null;
        }

    }

    public boolean isNetworkConnected() {
        boolean isOnline = true;
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which counts as offline;
        // this does not test whether the server can be reached.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {

            // only Wi-Fi and mobile data count as online
            if (netInfo.getType() != ConnectivityManager.TYPE_WIFI && netInfo.getType() != ConnectivityManager.TYPE_MOBILE)
                isOnline = false;

        } else {
            isOnline = false;
        }
        return isOnline;
    }
}
