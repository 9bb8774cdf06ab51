/*
 * Stores string settings as key, value1 and value2 rows in a settings table inside a private
 * SQLite database named SETTINGS. newSetting replaces a key by calling deleteSettingWithKey and
 * then inserting, so a key written only through it has at most one row, and getSettingFromKey
 * reads that row back as a SettingsDBEntry. Each method opens and closes its own database handle
 * and reports failure with false or null instead of throwing.
 */
package com.example.federico.myapplication.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Settings {

    /**
     * The stored key is the string value, which can differ from the constant name: DISTANCE_UoM
     * stores DISTANCE_UOM. Changing a value leaves rows saved under the old text unreachable.
     */
    public interface Keys {
        String USER_LOGIN_URL 					     = "USER_LOGIN_URL";
        String LAST_SERVICE_RUN 				     = "last.service.run";
        String LAST_IMU_SERVICE_RUN 				 = "last.imu.service.run";
        String LOGIN_URL 						     = "LOGIN_URL";
        String PENDING_LOGIN 					     = "PENDING_LOGIN";
        String IMPORT_PAST_DATA 					 = "IMPORT_PAST_DATA";
        String NEW_MEASURES_AVAILABLE                = "NEW_MEASURES_AVAILABLE";
        String WITHINGS_REDIRECT_URL 				 = "WITHINGS_REDIRECT_URL";
        String WITHINGS_API_KEY 					 = "WITHINGS_API_KEY";
        String AGGREGATOR_ENTRY_POINT                = "AG_ENTRY_POINT";
        String DISTANCE_UoM 						 = "DISTANCE_UOM";
        String HEIGHT_UoM 							 = "HEIGHT_UOM";
        String TEMPERATURE_UoM 						 = "TEMPERATURE_UOM";
        String WEIGHT_UoM 						     = "WEIGHT_UOM";
        String DEVICEMANAGER_DEVICES 				 = "DEVICEMANAGER_DEVICES";
        String BODY_LAST_MEASURE_TIMESTAMP 		     = "BODY_LAST_MEASURE_TIMESTAMP";
        String SLEEP_LAST_MEASURE_TIMESTAMP 		 = "SLEEP_LAST_MEASURE_TIMESTAMP";
        String SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP  = "SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP";
        String ACTIVITY_LAST_MEASURE_TIMESTAMP 	     = "ACTIVITY_LAST_MEASURE_TIMESTAMP";
        String FACTOID_PRESENTATION_TIME 			 = "FACTOID_PRESENTATION_TIME";
        String FAVOURITE_GOAL 						 = "FAVOURITE_GOAL";
        String SETTING_2 							 = "SETTING2";
        String CACHE_UPDATE_EVERY_MINUTES 			 = "CACHE_UPDATE_EVERY_MINUTES";
        String REMINDER_EXPIRES_mins 				 = "REMINDER_EXPIRES";

        String STEPS_COUNTER_MISSING = "STEP_COUNTER_MISSING";
        String STEPS_TODAY = "S_T_";
        String STEPS_TODAY_LAST_SEEN = "S_T_LS";
        String SETTINGS_PASSWORD = "SETTINGS_PASSWORD";

    }

    Context context;
    public Settings(Context ctx){
        context= ctx;
    }
    /**
     * Returns true once the row is written. A null argument is stored as the text "null", because
     * String.valueOf turns a null reference into that word.
     */
    public boolean newSetting(String key, String value1, String value2){
        try {
            // On the first call the settings table does not exist yet. The delete then fails
            // inside deleteSettingWithKey, is logged and ignored here, and the CREATE below makes
            // the table.
            deleteSettingWithKey(key);
            SQLiteDatabase db = context.openOrCreateDatabase("SETTINGS", Context.MODE_PRIVATE, null);

            db.execSQL("CREATE TABLE IF NOT EXISTS settings( key TEXT, value1 TEXT, value2 TEXT  )");

            String sQuery = "INSERT INTO settings VALUES(?, ?, ? )";
            // The three values are bound as parameters, so quotes in them are stored literally.
            db.execSQL(sQuery, new Object[]{String.valueOf(key), String.valueOf(value1), String.valueOf(value2)});
            Log.d("TEST","New Setting Saved");
            db.close();
            return true;
        }catch(Exception e) {
            Log.d("TEST", e.getMessage());
        }
        return false;
    }

    /**
     * Returns the first row whose key matches exactly. It returns null when there is no match,
     * when the table has not been created yet, or on any other failure.
     */
    public SettingsDBEntry getSettingFromKey(String key){
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("SETTINGS", Context.MODE_PRIVATE, null);
            SettingsDBEntry setting= null;
            String []args= new String[1];
            args[0]= key;
            Cursor c =  db.rawQuery("SELECT * FROM settings WHERE key = ?", args);

            // getCount is checked before moveToFirst so an empty result falls through to the null
            // return instead of reading a missing row.
            if (c!=null && c.getCount()!=0){
                setting = new SettingsDBEntry();
                c.moveToFirst();
                setting.key = c.getString(c.getColumnIndex("key"));
                setting.value1 = c.getString(c.getColumnIndex("value1"));
                setting.value2 = c.getString(c.getColumnIndex("value2"));
                c.close();
                db.close();
                return setting;
            }
            Log.d("TEST_SETTING",key);
            if (c!=null) c.close();
            db.close();
        }catch(Exception e) {
            Log.d("TEST", e.getMessage());
            if (db != null) db.close();
        }
        return null;
    }
    /**
     * Deletes every row with the key and returns true even if none matched. It returns false only
     * when the statement fails, for example before the table exists.
     */
    public boolean deleteSettingWithKey(String key){
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("SETTINGS", Context.MODE_PRIVATE, null);
            db.execSQL("DELETE FROM settings WHERE key=?", new Object[]{String.valueOf(key)});
            Log.d("TEST","SETTINGS: Setting erased from cache.");
            db.close();
            return true;

        } catch (Exception ce){
            Log.e("ERROR","Could not delete setting from DB");
            Log.e("ERROR",ce.getMessage());
            if (db != null) db.close();
        }
        return false;
    }




}
