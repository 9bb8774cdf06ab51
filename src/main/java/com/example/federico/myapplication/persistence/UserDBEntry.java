/*
 * Holds the user's details and mirrors them in a user table of the private CACHE database. The
 * constructor loads the first row and sets the logged-in flag from whether that load worked. login
 * clears the table and writes the public fields as a fresh row, and logout clears it. save
 * rewrites the row only for an instance that loaded one.
 */
package com.example.federico.myapplication.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserDBEntry {

    protected Context context;
    /**
     * Set only in the constructor, since login and logout leave it alone. isLoggedIn therefore
     * reports whether a row existed when this object was built.
     */
    private boolean bLoggedIn;
    public String firstName;
    public String lastName;
    public String password;
    public String eMail;
    public String token;
    public String expire;
    public String aggregatorID;
    public String selfURI;
    public String condition;
    public String dateOfBirth;

    public UserDBEntry(Context ctx){
        context= ctx;

        if (readFromDBCache()) {
            bLoggedIn = true;
        } else {
            bLoggedIn = false;
        };
    }

    public boolean isLoggedIn(){
        return bLoggedIn;
    }

    /**
     * Returns false when the user table is missing or empty: moveToFirst then leaves no current
     * row and the first getString throws, which is caught.
     */
    private boolean readFromDBCache(){
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
            c =  db.rawQuery("SELECT * FROM user", null);

            c.moveToFirst();
            firstName =  c.getString(c.getColumnIndex("name"));
            lastName = c.getString(c.getColumnIndex("surname"));
            eMail =  c.getString(c.getColumnIndex("email"));
            password =  c.getString(c.getColumnIndex("password"));
            token =  c.getString(c.getColumnIndex("token"));
            expire =  c.getString(c.getColumnIndex("expire"));
            aggregatorID =  c.getString(c.getColumnIndex("id"));
            selfURI =  c.getString(c.getColumnIndex("selfURI"));
            condition =  c.getString(c.getColumnIndex("condition"));
            dateOfBirth =  c.getString(c.getColumnIndex("dateOfBirth"));

            c.close();
            db.close();
            return true;

        } catch (Exception ce){
            Log.e("ERROR","Could not read User Details from DB");
            Log.e("ERROR",ce.getMessage());
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return false;
    }

    public boolean logout() {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
            // A null where-clause deletes every row. Before the table has ever been created, this
            // fails and returns false.
            int nRet= db.delete("user", null,null);

            Log.d("TEST","Logout: User details erased from cache rows:"+nRet );
            db.close();
            return true;

        } catch (Exception ce){
            Log.e("ERROR","Could not read User Details from DB");
            Log.e("ERROR",ce.getMessage());
        }
        return false;
    }

    /**
     * Clearing first keeps the table to a single row. The values array fills the columns of the
     * CREATE below by position, so reordering either one requires reordering the other. Null
     * fields are stored as the text "null" and read back that way.
     */
    public boolean login(){
        logout();

        String sQuery = "INSERT INTO user VALUES(?, ?, ?, ?, ?, ?, ?,?, ?, ? )";
        Object[] values = new Object[]{String.valueOf(firstName), String.valueOf(lastName), String.valueOf(password),
                String.valueOf(eMail), String.valueOf(token), String.valueOf(expire), String.valueOf(aggregatorID),
                String.valueOf(selfURI), String.valueOf(condition), String.valueOf(dateOfBirth)};

        try {
            SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS user( name text, surname text, password text, email text, token text, expire text, id text, selfURI text, condition text, dateOfBirth text );");
            db.execSQL(sQuery, values);
            Log.d("TEST","User Details Saved");

            db.close();
            return true;

        }catch(Exception ce) {
            Log.e("ERROR","LOGIN: Could not write User details on DB"+" SQL: "+sQuery);
            Log.e("ERROR",ce.getMessage());
        }
        return false;
    }

    /**
     * For an instance that found no stored user, this writes nothing and returns false. Otherwise
     * it replaces the row with the current field values.
     */
    public boolean save() {
        if (bLoggedIn) {
            logout();
            return login();
        }
        return false;
    }

}
