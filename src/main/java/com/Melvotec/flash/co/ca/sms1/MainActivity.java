/*
 * Builds the launcher screen in onCreate. It first asks for whichever camera, phone-state and SMS
 * permissions are still missing. It then starts GetInstalledApps with itself as the receiver and
 * fills the date/time list from DBHandler. When the app list arrives, onApplicationLoad gives the
 * ListView an adapter whose switch clicks save each package's on/off state through Shared. A tap
 * on a range row reaches onItemClick, which drops that row from the in-memory list, the database
 * and the adapter in one step.
 */
package com.Melvotec.flash.co.ca.sms1;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.Melvotec.flash.co.ca.sms1.Utils.GetInstalledApps;
import com.Melvotec.flash.co.ca.sms1.Utils.Shared;
import com.Melvotec.flash.co.ca.sms1.adapter.AdaptorInstalledApps;
import com.Melvotec.flash.co.ca.sms1.adapter.DateTimeListAdapter;
import com.Melvotec.flash.co.ca.sms1.customevent.OnApplicationLoadReceiver;
import com.Melvotec.flash.co.ca.sms1.database.DBHandler;
import com.Melvotec.flash.co.ca.sms1.model.DateTimeModel;
import com.Melvotec.flash.co.ca.sms1.model.InstalledAppsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launcher screen: the installed apps with a switch each, whose notifications flash when it is on,
 * and the saved date/time ranges, a tap on one deleting it.
 */
public class MainActivity extends AppCompatActivity implements OnApplicationLoadReceiver,
        DateTimeListAdapter.OnItemClickListener {

    /**
     * Request code handed to ActivityCompat.requestPermissions for the single combined request.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private ListView listInstalledApps;
    private DBHandler dbHandler;
    /**
     * Rows as DBHandler returns them, newest first; onItemClick removes by index here, so this
     * list must stay index for index with what the adapter shows.
     */
    private ArrayList<DateTimeModel> dateTimeList;
    private DateTimeListAdapter dateTimeListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestMissingPermissions();

        // Assigned before GetInstalledApps starts, since onApplicationLoad sets this view's
        // adapter when the list arrives.
        listInstalledApps = findViewById(R.id.listInstalledApps);
        new GetInstalledApps(this, this).execute();

        dbHandler = new DBHandler(this);
        // Copied into an ArrayList this activity owns, so onItemClick can remove entries from it.
        dateTimeList = new ArrayList<>(dbHandler.getAllRows());
        dateTimeListAdapter = new DateTimeListAdapter(this, dateTimeList);
        dateTimeListAdapter.setOnItemClickListener(this);
        RecyclerView recyclerDateTime = findViewById(R.id.recyclerDateTime);
        recyclerDateTime.setLayoutManager(new LinearLayoutManager(this));
        recyclerDateTime.setAdapter(dateTimeListAdapter);
    }

    /**
     * The receivers and the accessibility service start the Camera2 flash only with these.
     */
    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        // Each group is checked whole and, if any member is denied, added whole; with everything
        // denied the single request lists CAMERA, READ_PHONE_STATE, RECEIVE_SMS in that order, as
        // MainActivityTest expects.
        for (String[] permissions : new String[][]{Shared.getInstance().CAMERA, Shared.getInstance().PHONE, Shared.getInstance().SMS}) {
            if (!Shared.getInstance().hasPermissionsGranted(permissions, this)) {
                missing.addAll(Arrays.asList(permissions));
            }
        }
        // When all are granted nothing is requested, so no dialog appears.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onApplicationLoad(ArrayList<InstalledAppsData> arrayList) {
        listInstalledApps.setAdapter(new AdaptorInstalledApps(this, arrayList, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter keeps the row's position in the switch's tag; GetInstalledApps has
                // published the list to GlobalApp.
                int position = (Integer) view.getTag();
                // Saves the switch's state after the click has toggled it, keyed by the app's
                // package name, the same key FlashTest sets (com.example.chat true) to let that
                // app's notifications flash.
                Shared.getInstance().saveBooleanToPreferences(((GlobalApp) getApplication()).getInstalledAppsList()
                        .get(position).getPackageName(),
                        ((SwitchCompat) view).isChecked(), MainActivity.this);
            }
        }));
    }

    @Override
    public void onItemClick(View view, int position) {
        // remove returns the model at that position, and DBHandler deletes it by its id; an
        // out-of-range position throws before the database is touched.
        dbHandler.deleteSingleRow(dateTimeList.remove(position));
        // Notifying only the removed position takes that row away and shifts the rest without
        // rebinding the whole list.
        dateTimeListAdapter.notifyItemRemoved(position);
    }
}
