/*
 * Holds one news category, filled from JSON and turned into ContentValues for a database row.
 */
package com.renverex.andronewsapp.struct;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CategoryStruct {
	private int id;	
	private String title;
	private int parent_id;
	private int new_content_count;	
	private Date pub_date;	
	
	/**
	 * Defaults: id -1, parent id 1, no new content, and no publish date.
	 */
	public CategoryStruct() {
		id = -1;
		title = "";
		parent_id = 1;
		new_content_count = 0;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getParent_id() {
		return parent_id;
	}

	public void setParent_id(int parent_id) {
		this.parent_id = parent_id;
	}
	
	public int getNew_content_count() {
		return new_content_count;
	}

	public void setNew_content_count(int new_content_count) {
		this.new_content_count = new_content_count;
	}
	
	public Date getPub_date() {
		return pub_date;
	}
	
	public void setPub_date(Date pub_date) {
		this.pub_date = pub_date;
	}
	
	/**
	 * Any missing or mistyped key throws, and fields set before it keep their new values; the
	 * publish date is not read from JSON.
	 */
	public void fromJSONObject(JSONObject jo) throws Exception {
		setId(jo.getInt("id"));
		setTitle(jo.getString("title"));
		setParent_id(jo.getInt("parent_id"));
		setNew_content_count(jo.getInt("newcontentcount"));
	}
	
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("_id", getId());
		cv.put("title", getTitle());
		cv.put("parent_id", getParent_id());
		cv.put("new_content_count", getNew_content_count());	
		// Precondition: a publish date must have been set with setPub_date, since format rejects a
		// null date; it is stored as text in the form yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		cv.put("feed_date", dateFormat.format(getPub_date()));		
		return cv;
	}
}
