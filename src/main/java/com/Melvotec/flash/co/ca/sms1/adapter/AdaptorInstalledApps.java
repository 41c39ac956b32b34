/*
 * Binds a list of installed apps to rows that each show the app's icon, its name and a switch. The
 * switch is checked when the boolean preference keyed by the app's package name is set, and is off
 * by default. Rows are recycled through a ViewHolder kept in each row's tag. Every switch shares
 * the click listener passed to the constructor and carries its row position as a tag, so the
 * listener can tell which app was toggled. update swaps in a new list and redraws.
 */
package com.Melvotec.flash.co.ca.sms1.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melvotec.flash.co.ca.sms1.R;
import com.Melvotec.flash.co.ca.sms1.Utils.Shared;
import com.Melvotec.flash.co.ca.sms1.model.InstalledAppsData;

import java.util.ArrayList;

public class AdaptorInstalledApps extends BaseAdapter {
    Context context;
    ArrayList<InstalledAppsData> installedAppsList;
    View.OnClickListener onClickListener;

    public AdaptorInstalledApps(Context context, ArrayList<InstalledAppsData> installedAppsList, View.OnClickListener onClickListener) {
        this.context = context;
        this.installedAppsList = installedAppsList;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return installedAppsList.size();
    }

    @Override
    public Object getItem(int arg0) {

        // getItem gives null and getItemId gives 0 for every position, so rows are read by
        // position from installedAppsList instead.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered. The holder goes into the
            // tag so later binds reuse its views without looking them up again.
            convertView = mInflater.inflate(R.layout.row_installed_apps, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.appIcon.setImageDrawable(installedAppsList.get(position).getAppIcon());
        viewHolder.appName.setText(installedAppsList.get(position).getAppName());
        // The switch state is set on every bind because a recycled row still shows the previous
        // app's state. A package with no saved preference shows as off.
        viewHolder.switchFlashEnable.setChecked(Shared.getInstance().getBooleanValueFromPreference(
                installedAppsList.get(position).getPackageName(), false, context));
        viewHolder.switchFlashEnable.setOnClickListener(onClickListener);
        // The tag is the boxed position, which the shared click listener can read back to find the
        // app in the list.
        viewHolder.switchFlashEnable.setTag(position);
        return convertView;
    }

    /**
     * Replaces the app list and refreshes the view.
     */
    public void update(ArrayList<InstalledAppsData> notificationAppsList) {
        // The new list is kept by reference, so later changes made to it by the caller show up on
        // the next redraw.
        installedAppsList = notificationAppsList;
        notifyDataSetChanged();
    }

    /**
     * Holder to save views and remove multiple inflating view of single row.
     */
    class ViewHolder {

        private SwitchCompat switchFlashEnable;
        private ImageView appIcon;
        private TextView appName;

        ViewHolder(View view) {
            switchFlashEnable = view.findViewById(R.id.switchFlashEnable);
            appIcon = view.findViewById(R.id.appIcon);
            appName = view.findViewById(R.id.appName);
        }
    }
}
