/*
 * Downloads the category list from the feed server, stores it in the local Categories database and
 * passes it to registered listeners. startRetract runs categoriesAsyncHttpRetract, and all the
 * work happens in its doInBackground. That method calls either onDataUpdate with the parsed list
 * or onDataNotUpdated, from the worker thread, and the task has no onPostExecute.
 */
package com.renverex.andronewsapp.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.renverex.andronewsapp.database.Categories;
import com.renverex.andronewsapp.struct.CategoryStruct;
import com.renverex.andronewsapp.utils.cHTTPUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CategoriesFetch {

	public static String TAG = "CategoriesFetch";
	
	private Context m_ctx = null;
	
	public interface IDataUpdated{
		void onDataUpdate(ArrayList<CategoryStruct> categoriesResult);
		void onDataNotUpdated();
	}
	private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<CategoriesFetch.IDataUpdated>();

	public CategoriesFetch(Context ctx){
		super();
		this.m_ctx = ctx;
	}
	
	//functions
	
	public void setOnDataUpdateListener(IDataUpdated iDataUpdated){
		m_dataUpdatedListener.add(iDataUpdated);
	}
	
	public void removeOnDataUpdateListener(IDataUpdated iDataUpdated){
		m_dataUpdatedListener.remove(iDataUpdated);
	}
	
	public void startRetract(){
		categoriesAsyncHttpRetract cahr = new categoriesAsyncHttpRetract();
		cahr.execute();
	}
	
	//classes
	
	public class categoriesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			// Without a context the task does nothing and no listener is called.
			if(m_ctx != null){
				
				Thread.currentThread().setName(TAG);
				cHTTPUtils httputils = new cHTTPUtils();
				String result = "";
				try{
					result = httputils.readPage("http://www.dailyfeed.example/datafetch/categories.php?lu=" + Uri.encode("2013-10-20 08:00"));
				}catch (Exception e){
					e.printStackTrace();
				}
				// A reply containing any of these markers is treated as a failed read, and no
				// parsing is attempted.
				if(result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")){
					for (IDataUpdated listener : m_dataUpdatedListener) {
						listener.onDataNotUpdated();
					}
				}else{
					try{
						ArrayList<CategoryStruct> categoriesResult = new ArrayList<CategoryStruct> ();
						
						JSONObject resultJO = new JSONObject(result);
						Categories db = new Categories(m_ctx);
						// The reply must be an object with a serverTime string and a data field
						// holding the category array. A missing key throws JSONException, which
						// leads to onDataNotUpdated.
						String serverTime = resultJO.getString("serverTime");
						JSONArray ja = new JSONArray(resultJO.getString("data"));
						// The flag is cleared once before the loop, and each category is then
						// inserted as it is parsed. A failure partway through therefore leaves the
						// earlier inserts in place.
						db.clearCategoriesUpdateFlag();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							CategoryStruct cs = new CategoryStruct();
							try {
								// Every category gets the same pub date: the reply's serverTime
								// read as yyyy-MM-dd HH:mm:ss. If it does not parse, the date is
								// left unset and the category is still stored.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date date = format.parse(serverTime);
								System.out.println(date);
								cs.setPub_date(date);
							} catch (ParseException e) {
								e.printStackTrace();
							}  
							cs.fromJSONObject(jo);
							categoriesResult.add(cs);
							db.insertCategories(cs);
						}
						for (IDataUpdated listener : m_dataUpdatedListener) {
							listener.onDataUpdate(categoriesResult);
						}
					}catch (JSONException e) {
						// A reply that is not the categories' JSON is a failed read too.
						e.printStackTrace();
						for (IDataUpdated listener : m_dataUpdatedListener) {
							listener.onDataNotUpdated();
						}
					} catch (Exception e) {
						// Other failures, such as those from the database, are only printed, and
						// no listener is told.
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
	}

}
