/*
 * Shows stored date and time ranges as cards in a RecyclerView. Each card gives the start time and
 * date with labels, and the end time and date as stored. A card click goes from the ViewHolder to
 * a single listener kept in a static field, so setting it through any adapter instance replaces it
 * for all of them. The constructor also opens a DBHandler and loads every row into listDeleteItem.
 */
package com.Melvotec.flash.co.ca.sms1.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Melvotec.flash.co.ca.sms1.R;
import com.Melvotec.flash.co.ca.sms1.database.DBHandler;
import com.Melvotec.flash.co.ca.sms1.model.DateTimeModel;

import java.util.ArrayList;
import java.util.List;

public class DateTimeListAdapter extends RecyclerView.Adapter<DateTimeListAdapter.ViewHolder> {

    public static int positionDeleted = 0;
    private ArrayList<DateTimeModel> modelArrayList;
    DBHandler dbHandler;
    private Context mContext;
    /**
     * This field is static, so one listener is shared by all instances and stays set after any
     * single adapter is gone.
     */
    static OnItemClickListener mItemClickListener;
    private List<DateTimeModel> listDeleteItem;

    public DateTimeListAdapter(Context context, ArrayList<DateTimeModel> modelArrayList) {

        this.mContext = context;
        this.modelArrayList = modelArrayList;
        dbHandler = new DBHandler(mContext);
        // Reads all rows from the database once, on whichever thread builds the adapter.
        listDeleteItem = dbHandler.getAllRows();
    }

    @Override
    public int getItemCount() {
        return modelArrayList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {

        DateTimeModel ci = modelArrayList.get(i);
        // Only the start fields get the "Time: " and "Date: " prefixes; the end fields sit next to
        // them without a label.
        viewHolder.timeFrom.setText("Time: " + ci.getTimeFrom());
        viewHolder.timeTo.setText(ci.getTimeTo());
        viewHolder.dateFrom.setText("Date: " + ci.getDateFrom());
        viewHolder.dateTo.setText(ci.getDateTo());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with the parent but with attachToRoot false gives the card RecyclerView layout
        // params, while RecyclerView itself adds the view.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_layout,
                viewGroup, false);
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView timeFrom;
        protected TextView timeTo;
        protected TextView dateFrom;
        protected TextView dateTo;
        protected CardView cardView;

        public ViewHolder(View v) {
            super(v);

            timeFrom = v.findViewById(R.id.time_from);
            timeTo = v.findViewById(R.id.time_to);
            dateFrom = v.findViewById(R.id.date_from);
            dateTo = v.findViewById(R.id.date_to);
            cardView = v.findViewById(R.id.card_view);
            // The card is the click target, and the holder serves as its own listener.
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, clicks are ignored.
            if (mItemClickListener != null) {
                // The position is read when the click happens, not when the row was bound, so it
                // follows the holder's current place in the list.
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        // Writes the shared static field, so the latest call from any instance wins.
        DateTimeListAdapter.mItemClickListener = mItemClickListener;
    }
}
