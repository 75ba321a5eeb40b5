/*
 * Manages the SQLite schema for the news app. The helper opens "androNews.db" at schema version 2
 * and creates the categories table when the file is new. On any version change it drops the
 * categories, content and properties tables, then recreates only the categories table. The public
 * column and table constants are shared with the query code, so SQL strings built elsewhere match
 * this schema.
 */
package com.renverex.andronewsapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AndroNewsDBHelper extends SQLiteOpenHelper {

	public static final String COLUMN_CATEGORIES_ID = "_id";
	public static final String COLUMN_CATEGORIES_TITLE = "title";
	public static final String COLUMN_CATEGORIES_PARENT_ID = "parent_id";
	public static final String COLUMN_CATEGORIES_NEW_CONTENT = "new_content_count";
	public static final String COLUMN_CATEGORIES_FEED_DATE = "feed_date";
	public static final String COLUMN_CATEGORIES_UPDATE_FLAG = "update_flag";
	
	public static final String TABLE_CATEGORIES = "androNews_categories";
	public static final String TABLE_CONTENT = "androNews_content";
	public static final String TABLE_PROPERTIES = "androNews_properties";
	
	private static final String DATABASE_NAME = "androNews.db";
	/**
	 * Raising this number makes the platform call onUpgrade on existing installs, which here
	 * discards every stored row.
	 */
	private static final int DATABASE_VERSION = 2;
	
	  // Database creation sql statement
	  private static final String TABLE_CATEGORIES_CREATE = "create table "
	      + TABLE_CATEGORIES + "(" + COLUMN_CATEGORIES_ID + " integer primary key, "
	      + COLUMN_CATEGORIES_TITLE + " text not null unique, " + COLUMN_CATEGORIES_PARENT_ID + " integer default 0, " + COLUMN_CATEGORIES_NEW_CONTENT + " integer default 0, " + COLUMN_CATEGORIES_FEED_DATE + " date default '2000-1-1 00:00:00', " + COLUMN_CATEGORIES_UPDATE_FLAG + " integer default 0)";
	
	public AndroNewsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqldb) {
		sqldb.execSQL(TABLE_CATEGORIES_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(AndroNewsDBHelper.class.getName(),
	            "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	    // Each drop uses IF EXISTS, so the upgrade still runs when a table was never created;
	    // onCreate then builds only the categories table.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTENT);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROPERTIES);
	    onCreate(db);
	}

}
