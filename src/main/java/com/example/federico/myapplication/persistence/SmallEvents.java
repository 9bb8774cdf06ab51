/*
 * Keeps timestamped events in a smallevents table inside a private SQLite database whose name the
 * caller passes to the constructor. newEvent appends rows with pending set to 1. getPendingEvents,
 * getSettingFromKey and getEventsWithSelect read rows back as SmallEventDBEntry objects, and
 * setEventPending changes the flag by id. deleteOldEvents, deleteSettingWithKey and dropTable
 * remove rows or the whole table. Every method opens and closes the database itself and turns
 * failures into false, null or a log line.
 */
package com.example.federico.myapplication.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.federico.myapplication.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class SmallEvents {

    public interface Keys {
        String GPS_LOCATION = "GPS_LOCATION";
        String DAILY_STEPS = "DAILY_STEPS";
        String MISSING_DATA = "MISSING_DATA";
    }

    Context context;
    /**
     * Database file name set by the constructor and reused by every method; instances given
     * different names never see each other's rows.
     */
    String _name = "";

    public SmallEvents(Context ctx, String name) {
        context = ctx;
        try {
            _name = name;
            SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            // Creating the table up front lets reads on a new database find an empty table instead
            // of failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS smallevents( id integer primary key, startdate INTEGER, enddate INTEGER, key TEXT, value TEXT, descriptor TEXT, pending INTEGER  )");
            db.close();
        } catch(Exception e) {
            Log.d("CACHE", e.getMessage());
        }
    }

    /**
     * Returns true when the row is inserted. startdate and enddate are concatenated into the SQL
     * as numbers, while key, value and descriptor are bound, and a null among them is stored as
     * the text "null". id is an integer primary key, so SQLite assigns it.
     */
    public boolean newEvent(String key, String value, String descriptor, long startdate, long enddate) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(_name, Context.MODE_PRIVATE, null);
            // Repeated here so inserting works again after dropTable has removed the table.
            db.execSQL("CREATE TABLE IF NOT EXISTS smallevents( id integer primary key, startdate INTEGER, enddate INTEGER, key TEXT, value TEXT, descriptor TEXT, pending INTEGER  )");
            String sQuery = "INSERT INTO smallevents(startdate, enddate, key, value, descriptor, pending) VALUES("+String.valueOf(startdate)+", "+String.valueOf(enddate)+",?, ?, ?, 1 )";
            db.execSQL(sQuery, new Object[]{String.valueOf(key), String.valueOf(value), String.valueOf(descriptor)});
            db.close();
            return true;
        } catch(Exception e) {
            Log.e("CACHE", e.getMessage());
        }
        return false;
    }


    /**
     * Returns every event with the key in ascending id order, which for SQLite-assigned ids
     * normally follows insertion order. Unlike getPendingEvents, no match gives null rather than
     * an empty list, and so does any failure.
     */
    public List<SmallEventDBEntry> getSettingFromKey(String key) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(_name, Context.MODE_PRIVATE, null);
            String []args= new String[1];
            args[0]= key;
            List<SmallEventDBEntry> events= new ArrayList();
            Cursor c =  db.rawQuery("SELECT * FROM smallevents WHERE key = ? ORDER BY id", args);

            if (c!=null && c.getCount()!=0) {
                // The cursor starts before the first row, so moveToNext visits each row once,
                // beginning with the first.
                while(c.moveToNext()) {
                    SmallEventDBEntry smallevent = new SmallEventDBEntry();
                    smallevent.id = c.getLong(c.getColumnIndex("id"));
                    smallevent.key = c.getString(c.getColumnIndex("key"));
                    smallevent.value = c.getString(c.getColumnIndex("value"));
                    smallevent.descriptor = c.getString(c.getColumnIndex("descriptor"));
                    smallevent.startdate = c.getLong(c.getColumnIndex("startdate"));
                    smallevent.enddate = c.getLong(c.getColumnIndex("enddate"));
                    smallevent.pending = c.getInt(c.getColumnIndex("pending"));
                    events.add(smallevent);
                }
                c.close();
                db.close();
                return events;
            }
            if (c!=null) c.close();
            db.close();
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
        }
        return null;
    }

    public void deleteOldEvents() {
        // The cutoff comes from DateUtils, so startdate must be stored in the same unit and base
        // that nDaysAgo returns for the comparison to span 30 days.
        long one_month_ago = DateUtils.nDaysAgo(30);
        Log.d("TEST_CACHE", "-30 days: "+String.valueOf(one_month_ago));
        Log.d("TEST_CACHE", "Today: "+String.valueOf(DateUtils.today()));

        try {
            SQLiteDatabase db = context.openOrCreateDatabase(_name, Context.MODE_PRIVATE, null);
            // Because of <=, an event starting exactly at the cutoff is removed too; enddate is
            // not looked at.
            db.execSQL("DELETE FROM smallevents WHERE startdate <= "+one_month_ago);
            Log.d("TEST_CACHE","EVENTS:  erased from cache.");
            db.close();
        } catch (Exception ce){
            Log.e("ERROR","Could not delete setting from DB");
            Log.e("ERROR",ce.getMessage());
        }
    }

    public List<SmallEventDBEntry> getPendingEvents() {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(_name, Context.MODE_PRIVATE, null);
            List<SmallEventDBEntry> events= new ArrayList();
            // Only rows whose pending is exactly 1 match. Setting any other value through
            // setEventPending hides a row from this query.
            Cursor c = db.rawQuery("SELECT * FROM smallevents WHERE pending = 1", null);

            if (c!=null && c.getCount()!=0) {
                while(c.moveToNext()) {
                    SmallEventDBEntry smallevent = new SmallEventDBEntry();
                    smallevent.id = c.getLong(c.getColumnIndex("id"));
                    smallevent.key = c.getString(c.getColumnIndex("key"));
                    smallevent.value = c.getString(c.getColumnIndex("value"));
                    smallevent.descriptor = c.getString(c.getColumnIndex("descriptor"));
                    smallevent.startdate = c.getLong(c.getColumnIndex("startdate"));
                    smallevent.enddate = c.getLong(c.getColumnIndex("enddate"));
                    smallevent.pending = c.getInt(c.getColumnIndex("pending"));
                    events.add(smallevent);
                }
            }
            if (c!=null) c.close();
            db.close();
            // When nothing is pending the list comes back empty, not null; null means the query
            // failed.
            return events;
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
        }
        return null;
    }

    /**
     * Runs the caller's SQL unchanged. The result must contain all seven columns under these
     * names, because a missing column makes the row read throw, which is caught and gives null.
     */
    public List<SmallEventDBEntry> getEventsWithSelect(String selectSQL) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = context.openOrCreateDatabase(_name, Context.MODE_PRIVATE, null);
            List<SmallEventDBEntry> events= new ArrayList();
            c = db.rawQuery(selectSQL, null);

            if (c!=null && c.getCount()!=0) {
                while(c.moveToNext()) {
                    SmallEventDBEntry smallevent = new SmallEventDBEntry();
                    smallevent.id = c.getLong(c.getColumnIndex("id"));
                    smallevent.key = c.getString(c.getColumnIndex("key"));
                    smallevent.value = c.getString(c.getColumnIndex("value"));
                    smallevent.descriptor = c.getString(c.getColumnIndex("descriptor"));
                    smallevent.startdate = c.getLong(c.getColumnIndex("startdate"));
                    smallevent.enddate = c.getLong(c.getColumnIndex("enddate"));
                    smallevent.pending = c.getInt(c.getColumnIndex("pending"));
                    events.add(smallevent);
                }
            }
            if (c!=null) c.close();
            db.close();
            return events;
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
            if (c!=null) c.close();
            if (db!=null) db.close();
        }
        return null;
    }


    /**
     * bPending is bound while id is concatenated as a number. Returns true even when no row has
     * that id.
     */
    public boolean setEventPending(long id, int bPending) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(_name, Context.MODE_PRIVATE, null);
            db.execSQL("UPDATE smallevents SET pending=? WHERE id="+String.valueOf(id), new Object[]{bPending});
            db.close();
            return true;
        } catch(Exception e) {
            Log.d("CACHE", e.getMessage());
        }
        return false;
    }

    /**
     * Removes every event with the key, not just one, and returns true even when none matched.
     */
    public boolean deleteSettingWithKey(String key) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(_name, Context.MODE_PRIVATE, null);
            db.execSQL("DELETE FROM smallevents WHERE key=?", new Object[]{String.valueOf(key)});
            db.close();
            return true;
        } catch (Exception ce){
            Log.e("ERROR","Could not delete setting from DB");
            Log.e("ERROR",ce.getMessage());
        }
        return false;
    }

    /**
     * Until newEvent or a new SmallEvents recreates the table, the read methods fail and return
     * null.
     */
    public void dropTable() {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(_name, Context.MODE_PRIVATE, null);
            db.execSQL("DROP TABLE smallevents");
            db.close();
        } catch(Exception e) {
            Log.d("CACHE", e.getMessage());
        }
    }
}
