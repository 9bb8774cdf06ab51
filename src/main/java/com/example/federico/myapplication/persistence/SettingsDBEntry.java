/*
 * Plain holder for one settings row from Settings.getSettingFromKey.
 */
package com.example.federico.myapplication.persistence;

public class SettingsDBEntry {
    public String key;
    public String value1;
    public String value2;
}
