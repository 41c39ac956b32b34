/*
 * Stores date and time ranges as text rows in one SQLite table and reads them back as
 * DateTimeModel objects. The open helper creates the table on first open. On a version bump it
 * drops and recreates the table, so stored rows are lost on upgrade. addTimeDate inserts a row,
 * getAllRows returns rows newest first, deleteSingleRow removes a row by id, and
 * getCountTimeDateRows counts rows. Each method gets its own handle through getWritableDatabase.
 */
package com.Melvotec.flash.co.ca.sms1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Melvotec.flash.co.ca.sms1.model.DateTimeModel;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "FlashOnCall";

    private static final String TABLE_TIME_DATE = "time_date";

    private static final String TIME_DATE_ID = "id";
    private static final String TIME_FROM = "timefrom";
    private static final String TIME_TO = "timeto";

    private static final String DATE_FROM = "datefrom";
    private static final String DATE_TO = "dateto";
    private Context mContext;

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The id column is INTEGER PRIMARY KEY, so SQLite assigns it on insert; addTimeDate never
        // puts an id into the values.
        String CREATE_TIME_DATE_TABLE = "CREATE TABLE " + TABLE_TIME_DATE + "(" + TIME_DATE_ID + " INTEGER PRIMARY KEY," + TIME_FROM + " TEXT," + TIME_TO + " TEXT," + DATE_FROM + " TEXT," + DATE_TO + " TEXT)";
        db.execSQL(CREATE_TIME_DATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first means the onCreate call below can create the table again without a "table
        // already exists" error.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_DATE);
        onCreate(db);

    }

    public void addTimeDate(DateTimeModel item) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TIME_FROM, item.getTimeFrom());
        values.put(TIME_TO, item.getTimeTo());
        values.put(DATE_FROM, item.getDateFrom());
        values.put(DATE_TO, item.getDateTo());

        System.out.println("DATE: " + item.getDateFrom() + " TIME: " + item.getTimeFrom() + " ID: " + item.getId());
        // Inserting Row
        db.insert(TABLE_TIME_DATE, null, values);
        db.close();
        // Closing database connection
    }

    public List<DateTimeModel> getAllRows() {

        List<DateTimeModel> dateTimeModelList = new ArrayList<DateTimeModel>();

        String selectQuery = "SELECT * FROM " + TABLE_TIME_DATE;

        SQLiteDatabase db = this.getWritableDatabase();

        // If the table is empty, moveToLast returns false and an empty list is returned.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows, newest first, and adding to list
        if (cursor.moveToLast()) {

            do {

                DateTimeModel model = new DateTimeModel();
                // Column indexes 0 to 4 follow the CREATE TABLE order (id, timefrom, timeto,
                // datefrom, dateto), so SELECT * relies on that layout; the id is read as text and
                // parsed to int.
                model.setId(Integer.parseInt(cursor.getString(0)));
                model.setTimeFrom(cursor.getString(1));
                model.setTimeTo(cursor.getString(2));
                model.setDateFrom(cursor.getString(3));
                model.setDateTo(cursor.getString(4));

                // Adding row to list
                dateTimeModelList.add(model);

            } while (cursor.moveToPrevious());
        }
        cursor.close();
        // return row list
        return dateTimeModelList;
    }

    public void deleteSingleRow(DateTimeModel item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a ? argument; an id that matches no row deletes nothing.
        db.delete(TABLE_TIME_DATE, TIME_DATE_ID + " = ?", new String[]{String.valueOf(item.getId())});
        System.out.println("Item Deleted: " + String.valueOf(item.getId()));
        db.close();
    }

    /**
     * Counts by selecting every row and taking the number of rows in the cursor.
     */
    public int getCountTimeDateRows() {

        int count = 0;

        String countQuery = "SELECT * FROM " + TABLE_TIME_DATE;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        cursor.close();
        count = cursor.getCount();
        return count;
    }

}
