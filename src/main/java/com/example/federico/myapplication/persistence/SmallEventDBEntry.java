/*
 * One smallevents row as SmallEvents reads it; id and pending are transient.
 */
package com.example.federico.myapplication.persistence;

public class SmallEventDBEntry {
		public transient long id;
		public long startdate;
		public long enddate;
		public String key;
		public String value;
		public String descriptor;
		public transient int pending;
		
}
