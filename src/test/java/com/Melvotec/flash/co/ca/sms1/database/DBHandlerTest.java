/*
 * Robolectric test of DBHandler on a fresh database: two ranges are stored, read back newest first
 * with every field intact, and one is deleted through the model getAllRows returned.
 */
package com.Melvotec.flash.co.ca.sms1.database;

import static org.junit.Assert.assertEquals;

import com.Melvotec.flash.co.ca.sms1.model.DateTimeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {

    /**
     * Builds a model with no id set; MainActivityTest reuses it to seed the database.
     */
    public static DateTimeModel range(String timeFrom, String timeTo, String dateFrom, String dateTo) {
        DateTimeModel model = new DateTimeModel();
        model.setTimeFrom(timeFrom);
        model.setTimeTo(timeTo);
        model.setDateFrom(dateFrom);
        model.setDateTo(dateTo);
        return model;
    }

    @Test
    public void storesRangesNewestFirstAndDeletesOneById() {
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
        db.addTimeDate(range("10:00 PM", "6:00 AM", "2026-01-01", "2026-01-02"));
        db.addTimeDate(range("1:00 PM", "2:30 PM", "2026-03-04", "2026-03-05"));

        List<DateTimeModel> rows = db.getAllRows();
        assertEquals(2, rows.size());
        DateTimeModel newest = rows.get(0);
        assertEquals("1:00 PM", newest.getTimeFrom());
        assertEquals("2:30 PM", newest.getTimeTo());
        assertEquals("2026-03-04", newest.getDateFrom());
        assertEquals("2026-03-05", newest.getDateTo());
        assertEquals("10:00 PM", rows.get(1).getTimeFrom());

        // The model read back carries its stored id, so deleting it leaves only the older row.
        db.deleteSingleRow(newest);
        assertEquals(1, db.getCountTimeDateRows());
        assertEquals("10:00 PM", db.getAllRows().get(0).getTimeFrom());
    }
}
