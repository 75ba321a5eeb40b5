/*
 * Holds one article and fills itself from a JSON object. fromJSONObject first reads id, title,
 * intro text and full text, each falling back to 0 or an empty string with a log entry when its
 * key is missing or of the wrong type. It then fills images, dates, thumbnails and the web address
 * inside one try block. The first missing key there stops the rest and leaves the later fields
 * null.
 */
package com.renverex.andronewsapp.struct;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleStruct {
	/**
	 * Log tag for every parse failure in fromJSONObject.
	 */
	public static String TAG = "ArticleStruct";
	
	private int id;
	private String weburl;
	private String title;
	private String introtext;
	private String fulltext;
	private String imageintro;
	private String imageintrothumb;
	private String imagefulltext;
	private String imagefulltextthumb;
	/**
	 * publish_date keeps the server text; android_date holds the same moment reformatted for
	 * display.
	 */
	private String publish_date;
	private String android_date;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getWeburl() {
		return weburl;
	}
	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIntrotext() {
		return introtext;
	}
	public void setIntrotext(String introtext) {
		this.introtext = introtext;
	}
	public String getFulltext() {
		return fulltext;
	}
	public void setFulltext(String fulltext) {
		this.fulltext = fulltext;
	}
	public String getImageIntro() {
		return imageintro;
	}
	public void setImageIntro(String imageintro) {
		this.imageintro = imageintro;
	}
	public String getImageIntroThumb() {
		return imageintrothumb;
	}
	public void setImageIntroThumb(String imageintrothumb) {
		this.imageintrothumb = imageintrothumb;
	}
	public String getImageFullText() {
		return imagefulltext;
	}
	public void setImageFulltext(String imagefulltext) {
		this.imagefulltext = imagefulltext;
	}
	public String getImageFullTextThumb() {
		return imagefulltextthumb;
	}
	public void setImageFullTextThumb(String imagefulltextthumb) {
		this.imagefulltextthumb = imagefulltextthumb;
	}
	public String getPublish_date() {
		return publish_date;
	}
	public void setPublish_date(String publish_date) {
		this.publish_date = publish_date;
	}

	public String getAndroid_date() {
		return android_date;
	}
	public void setAndroid_date(String android_date) {
		this.android_date = android_date;
	}
	
	public void fromJSONObject(JSONObject jo) throws Exception {
		int checkId;
		try {
			checkId = jo.getInt("id");
		} catch (JSONException e) {
			checkId = 0;
			Log.e(ArticleStruct.TAG, e.getMessage());
		}
		
		String checkTitle;
		try {
			checkTitle = jo.getString("title");
		} catch (JSONException e) {
			checkTitle = "";
			Log.e(ArticleStruct.TAG, e.getMessage());
		}
		
		String checkIntrotext;
		try {
			checkIntrotext = jo.getString("introtext");
		} catch (JSONException e) {
			checkIntrotext = "";
			Log.e(ArticleStruct.TAG, e.getMessage());
		}
		
		String checkFulltext;
		try {
			checkFulltext = jo.getString("fulltext");
		} catch (JSONException e) {
			checkFulltext = "";
			Log.e(ArticleStruct.TAG, e.getMessage());
		}
		
		// The four basic fields are set only after all four reads, each having a value by then.
		setId(checkId);
		setTitle(checkTitle);
		setIntrotext(checkIntrotext);
		setFulltext(checkFulltext);

		try {
			// The images entry is a JSON string of its own, parsed into a second object that
			// supplies the intro and full image paths, each joined to the site host with a slash.
			JSONObject jo2 = new JSONObject(jo.getString("images"));
			String imageIntroString = "http://www.newsportal.example/" + jo2.getString("image_intro");
			setImageIntro(imageIntroString);
			String imageFullString = "http://www.newsportal.example/" + jo2.getString("image_fulltext");
			setImageFulltext(imageFullString);
			
			// The raw publish_up text is stored before parsing, so it remains even if parsing
			// fails.
			setPublish_date(jo.getString("publish_up"));
			SimpleDateFormat pdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
			// A value in the form yyyy-MM-dd HH:mm:ss comes out as HH:mm dd-MM-yyyy, time first
			// and date reversed. Text that does not parse throws ParseException, which the catch
			// below does not handle, so it reaches the caller.
			Date dDate = pdDate.parse(jo.getString("publish_up"));
			SimpleDateFormat adDate = new SimpleDateFormat("HH:mm dd-MM-yyyy",Locale.ENGLISH);
			setAndroid_date(adDate.format(dDate));		
			
			// Thumbnail paths come from the top-level object, not the images object, and are
			// joined to the host without an added slash.
			String imageIntroThumbString = "http://www.newsportal.example" + jo.getString("image_intro_thumb");
			setImageIntroThumb(imageIntroThumbString);
			String imageFullThumbString = "http://www.newsportal.example" + jo.getString("image_fulltext_thumb");
			setImageFullTextThumb(imageFullThumbString);
			
			String articleUrl = "http://www.newsportal.example/" + jo.getString("article_url");
			setWeburl(articleUrl);
		} catch (JSONException e) {
			// Only JSON errors are caught here; fields set before the failing read keep their
			// values.
			Log.e(ArticleStruct.TAG, e.getMessage());
		}		
	}
}
