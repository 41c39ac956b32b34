/*
 * Robolectric tests of MainActivity and of the HTTP helper, with AsyncTask work run in place so
 * the screen is filled by the time start returns. Fake launcher entries go in through the shadow
 * package manager before the activity starts, and saved ranges go straight into DBHandler. The
 * tests then read rows off the built views, and stored state back from preferences and the
 * database. The HTTP test points OKHttp3Api at a local MockWebServer and records each ResponseApi
 * callback together with the thread it came on.
 */
package com.Melvotec.flash.co.ca.sms1;

import static com.Melvotec.flash.co.ca.sms1.database.DBHandlerTest.range;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Melvotec.flash.co.ca.sms1.customevent.ResponseApi;
import com.Melvotec.flash.co.ca.sms1.database.DBHandler;
import com.Melvotec.flash.co.ca.sms1.http.OKHttp3Api;
import com.Melvotec.flash.co.ca.sms1.model.SingleAd;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void runAsyncTasksInPlace() {
        // Background work started with execute during setup finishes on the calling thread before
        // start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private MainActivity start() {
        // setup drives create, start, resume and visible; idling then runs anything posted to the
        // main thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void install(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        // The label the list is expected to show for this launcher entry.
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // Registered for the MAIN/LAUNCHER query, so the package shows up as a launchable app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test
    public void listsLaunchableAppsAndSavesEachSwitchUnderItsPackage() {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "alpha");
        MainActivity activity = start();
        // All three permissions start out denied here, so the single request lists them in group
        // order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        ListView list = activity.findViewById(R.id.listInstalledApps);

        assertEquals(2, list.getAdapter().getCount());
        // Lowercase alpha comes before Zeta although Z (90) sorts before a (97) in plain char
        // order, so the list is expected to be sorted without regard to case.
        assertEquals("alpha", ((TextView) list.getChildAt(0).findViewById(R.id.appName)).getText().toString());
        assertEquals("Zeta", ((TextView) list.getChildAt(1).findViewById(R.id.appName)).getText().toString());

        SharedPreferences prefs = app.getSharedPreferences("FlashOnCall", 0);
        View zetaSwitch = list.getChildAt(1).findViewById(R.id.switchFlashEnable);
        // Each click toggles the switch and saves its new state under the package name: first
        // true, then false.
        zetaSwitch.performClick();
        assertTrue(prefs.getBoolean("com.example.zeta", false));
        zetaSwitch.performClick();
        assertFalse(prefs.getBoolean("com.example.zeta", true));
        // A switch that was never clicked leaves no key.
        assertFalse(prefs.contains("com.example.alpha"));
    }

    @Test
    public void showsSavedRangesNewestFirstAndDeletesATappedOne() {
        DBHandler db = new DBHandler(app);
        // Added oldest first; the screen shows the later one at the top.
        db.addTimeDate(range("10:00 PM", "6:00 AM", "2026-01-01", "2026-01-02"));
        db.addTimeDate(range("1:00 PM", "2:30 PM", "2026-03-04", "2026-03-05"));
        RecyclerView ranges = start().findViewById(R.id.recyclerDateTime);

        View newest = ranges.getChildAt(0);
        // The from fields carry a Time: or Date: prefix, and the to fields hold the bare text.
        assertEquals("Time: 1:00 PM", ((TextView) newest.findViewById(R.id.time_from)).getText().toString());
        assertEquals("2:30 PM", ((TextView) newest.findViewById(R.id.time_to)).getText().toString());
        assertEquals("Date: 2026-03-04", ((TextView) newest.findViewById(R.id.date_from)).getText().toString());
        assertEquals("2026-03-05", ((TextView) newest.findViewById(R.id.date_to)).getText().toString());

        // The click on the card reaches onItemClick; idling lets the removal settle before
        // counting.
        newest.findViewById(R.id.card_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ranges.getAdapter().getItemCount());
        assertEquals(1, db.getCountTimeDateRows());
        assertEquals("10:00 PM", db.getAllRows().get(0).getTimeFrom());
    }

    /** Keeps each callback with whether it came on the UI thread. */
    static class Results implements ResponseApi {
        final List<String> calls = new ArrayList<>();

        private void add(String call) {
            // Callbacks from the main thread are stored bare, so the expected list below also
            // proves every callback came on the UI thread.
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
        }

        public void onNetworkNotAvailable() {
            add("no network");
        }

        public void onResponse(String response) {
            add(response);
        }

        public void onFailed(String response) {
            add("failed: " + response);
        }
    }

    @Test
    public void httpHelperReportsBodiesFailuresAndMissingNetwork() throws Exception {
        MockWebServer server = new MockWebServer();
        // Bound to loopback on a free port; responses are served in the order they were enqueued.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String body = "{\"application\":[{},{}]}";
        server.enqueue(new MockResponse().setBody(body));
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setResponseCode(500));
        Results results = new Results();
        OKHttp3Api api = new OKHttp3Api(start(), results);

        api.callGetRequest(server.url("/ads").toString(), null);
        // Each call is awaited before the next, so responses map to requests in order.
        Wait.until(() -> results.calls.size() == 1);
        api.callPostRequest(server.url("/post").toString(), null, "hello");
        Wait.until(() -> results.calls.size() == 2);
        api.callGetRequest(server.url("/down").toString(), null);
        Wait.until(() -> results.calls.size() == 3);
        // takeRequest returns requests in arrival order: the GET first, then the POST with its
        // body.
        assertEquals("GET", server.takeRequest().getMethod());
        assertEquals("hello", server.takeRequest().getBody().readUtf8());
        // The GET body parses through Gson into a SingleAd whose application list holds the two
        // empty entries.
        assertEquals(2, new Gson().fromJson(results.calls.get(0), SingleAd.class).getApplication().size());

        // With no active network, the helper answers without sending anything: the request count
        // stays at 3, and no wait is needed because the callback comes during the call.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        api.callGetRequest(server.url("/none").toString(), null);
        assertEquals(3, server.getRequestCount());
        // The 500 response reaches onFailed with the helper's own message rather than the body.
        assertEquals(Arrays.asList(body, "posted", "failed: Server is not Responding", "no network"), results.calls);
        server.shutdown();
    }
}
