/*
 * Wraps the categories table with an upsert, a flag reset and several lookups. There are two
 * connection styles. The cursor-returning queries read through m_cursorDB, which openCursor must
 * set first and which stays open for adapters that page through the returned cursors. The other
 * methods fetch a database from the helper on each call and close it before returning. The two
 * write methods log errors and do not rethrow them.
 */
package com.renverex.andronewsapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renverex.andronewsapp.struct.CategoryStruct;

public class Categories {

	private AndroNewsDBHelper m_databaseHelper = null;
	/**
	 * Kept open across calls so that cursors handed to list adapters remain readable; null until
	 * openCursor runs.
	 */
	private SQLiteDatabase m_cursorDB = null;
	
	private String[] allColumns = {"_id", "title", "parent_id", "new_content_count"};
	
	public Categories(Context context)
	{
		m_databaseHelper = new AndroNewsDBHelper(context);
	}
	
	public void openCursor() throws Exception
	{
		// Repeated calls are harmless, because the database is fetched only while the field is
		// still null.
		if( m_cursorDB == null)
			m_cursorDB = m_databaseHelper.getWritableDatabase();
	}
	
	public void closeCursor() throws Exception
	{
		m_cursorDB.close();
	}
	
	public void insertCategories(CategoryStruct data)
	{
		// Upserts one category by id. It counts the rows with the same _id, updates that row from
		// the struct's ContentValues when the count is above zero, and otherwise inserts the
		// values as a new row.
		try {
			ContentValues cv = data.getContentValues();
			SQLiteDatabase db = m_databaseHelper.getWritableDatabase();
			String[] idArgs = new String[] {String.valueOf(data.getId())};
			String querys = "select count(*) from " + AndroNewsDBHelper.TABLE_CATEGORIES + " where _id=?";
			Cursor cursor =  db.rawQuery(querys, idArgs);
			int count = 0;
			// count(*) yields exactly one row, so the loop leaves count at that row's value; a
			// zero count falls through to the insert.
			for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
			{
				count = cursor.getInt(0);
			}
			cursor.close();
			
			if(count > 0)
				db.update(AndroNewsDBHelper.TABLE_CATEGORIES, cv, AndroNewsDBHelper.COLUMN_CATEGORIES_ID + "=?", idArgs);
			else
				db.insert(AndroNewsDBHelper.TABLE_CATEGORIES, null, cv);
			db.close();
			Log.i(this.getClass().getName(), "DB Feed Replace Success...");
		} catch (SQLException sqle) {
			Log.e(this.getClass().getName(), sqle.getMessage());
		}
		catch (Exception e)
		{
			Log.e(this.getClass().getName(), e.getMessage());
		}
	}
	
	
	public void clearCategoriesUpdateFlag()
	{
		try {
			SQLiteDatabase db = m_databaseHelper.getWritableDatabase();
		
			// Resets update_flag to 0 on every row of the table, because the statement has no
			// where clause.
			String querys = "update " + AndroNewsDBHelper.TABLE_CATEGORIES + " set " + AndroNewsDBHelper.COLUMN_CATEGORIES_UPDATE_FLAG + " = " + 0;
			db.execSQL(querys);
			db.close();
			Log.i(this.getClass().getName(), "Categories Flag Updated Success...");
		}  catch (SQLException sqle) {
			Log.e(this.getClass().getName(), sqle.getMessage());
		}
		catch (Exception e)
		{
			Log.e(this.getClass().getName(), e.getMessage());
		}
		
	}
	
	public Cursor getCursorRootCategories() throws Exception
	{
		// Root categories are the rows whose parent_id equals 1, returned in ascending id order;
		// the caller owns the returned cursor.
		String querys = "select * from " + AndroNewsDBHelper.TABLE_CATEGORIES + " where " + AndroNewsDBHelper.COLUMN_CATEGORIES_PARENT_ID + "= " + 1 + " " + " order by " + AndroNewsDBHelper.COLUMN_CATEGORIES_ID + " ASC";
		Cursor cursor =  m_cursorDB.rawQuery(querys, null);
		return cursor;
	}
	
	public Cursor getCursorChildCategories(String parid) throws Exception
	{
		String querys = "select * from " + AndroNewsDBHelper.TABLE_CATEGORIES + " where " + AndroNewsDBHelper.COLUMN_CATEGORIES_PARENT_ID + "=?" + " order by " + AndroNewsDBHelper.COLUMN_CATEGORIES_ID + " ASC";	
		Cursor cursor =  m_cursorDB.rawQuery(querys, new String[] {parid});
		return cursor;
	}
	
	//the given id followed by the ids of its direct children, separated by delimiter
	public String getStringAllCategoriesIDDerived(String parid, String delimiter)
	{
		SQLiteDatabase db = m_databaseHelper.getReadableDatabase();
		
		String querys = "select "
				+ AndroNewsDBHelper.COLUMN_CATEGORIES_ID 
				+ " from "
				+ AndroNewsDBHelper.TABLE_CATEGORIES
				+ " where " + AndroNewsDBHelper.COLUMN_CATEGORIES_PARENT_ID + "=?";
		
		Cursor cursor =  db.rawQuery(querys, new String[] {parid});
		
		// Example: parid "5" whose children come back as 7 and 9, with delimiter "-", gives
		// "5-7-9"; a category with no children gives just "5".
		String result = parid;
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
		{
			result += delimiter + cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return result;
		
	}
	
	public String getParId(String categoriesName){
		SQLiteDatabase db = m_databaseHelper.getReadableDatabase();
		// Uses SQL LIKE, so % and _ in the name act as wildcards and matching ignores ASCII case;
		// the parent_id of the first matching row is returned.
		String querys = "select " + AndroNewsDBHelper.COLUMN_CATEGORIES_PARENT_ID 
				+ " from " 
				+ AndroNewsDBHelper.TABLE_CATEGORIES + " where " + AndroNewsDBHelper.COLUMN_CATEGORIES_TITLE + " like ?";
		Cursor cursor = db.rawQuery(querys, new String[] {categoriesName});
		cursor.moveToFirst();
		String result = cursor.getString(0);

		cursor.close();
		db.close();
		return result;
	}
	
}
