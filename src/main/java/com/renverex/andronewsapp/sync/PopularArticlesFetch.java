/*
 * Fetches popular articles from a web feed in the background and reports them to registered
 * listeners. A task is started by startRetract or taken unstarted from getAsyncTask. Its
 * onPreExecute shows a loading dialog and clears retractStatus, and doInBackground requests the
 * feed for today's date and limitNews entries and parses the JSON array into ArticleStruct objects
 * for the listeners. onPostExecute then dismisses the dialog, sets retractStatus from whether any
 * article arrived and passes it to every listener.
 */
package com.renverex.andronewsapp.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.utils.cHTTPUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularArticlesFetch {
	private Context m_ctx = null;
	public static String TAG = "PopularArticlesFetch";
	private String  limitNews = "5";
	private Boolean retractStatus = false;
	/**
	 * The same list is iterated from the worker thread in doInBackground and from the UI thread in
	 * onPostExecute, each time through this field, so replacing it via setM_dataUpdatedListener
	 * changes who receives the rest of a running task's callbacks.
	 */
	private ArrayList<IPopularDataUpdated> m_dataUpdatedListener = new ArrayList<IPopularDataUpdated>();
	
	
	/**
	 * onDataUpdate and onDataNotUpdated run on the worker thread; onDataUpdateStatus follows on
	 * the UI thread whichever of them ran, or if neither did.
	 */
	public interface IPopularDataUpdated{
		void onDataUpdate(ArrayList<ArticleStruct> articles);
		void onDataUpdateStatus(Boolean retractStatus);
		void onDataNotUpdated();
	}
	
	public PopularArticlesFetch(Context ctx){
		m_ctx = ctx;
	}
	
	public String getLimitNews() {
		return limitNews;
	}
	public void setLimitNews(String limitNews) {
		this.limitNews = limitNews;
	}
	public Boolean getRetractStatus() {
		return retractStatus;
	}
	public void setRetractStatus(Boolean retractStatus) {
		this.retractStatus = retractStatus;
	}

	public ArrayList<IPopularDataUpdated> getM_dataUpdatedListener() {
		return m_dataUpdatedListener;
	}
	public void setM_dataUpdatedListener(
			ArrayList<IPopularDataUpdated> m_dataUpdatedListener) {
		this.m_dataUpdatedListener = m_dataUpdatedListener;
	}
	
	public void setOnDataUpdateListener(IPopularDataUpdated listener){
		this.m_dataUpdatedListener.add(listener);
	}
	public void removeOnDataUpdateListener(IPopularDataUpdated listener){
		this.m_dataUpdatedListener.remove(listener);
	}
	
	/**
	 * Returns a new task without starting it; the caller must execute it, once, and its dialog is
	 * already built from m_ctx.
	 */
	public AsyncTask<Void, Void, Void> getAsyncTask(){
		return new popularArticlesAsyncHttpRetract();
	}
	
	public void startRetract(){
		popularArticlesAsyncHttpRetract pahr = new popularArticlesAsyncHttpRetract();
		pahr.execute();
	}
	
	public class popularArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		ArrayList<ArticleStruct> popularArticlesResult;
		private ProgressDialog dialog = new ProgressDialog(m_ctx);
		
		public popularArticlesAsyncHttpRetract() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Thread.currentThread().setName(TAG);
			
			cHTTPUtils httputils = new cHTTPUtils();
			String pageSource;
			String result = "";
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		    	String myDate = sdf.format(new Date());
				// The date is formatted in Locale.US, so "lu" has the ASCII digits that the feed
				// reads, whatever the device's locale.
				pageSource = "http://www.articlefeed.example/datafetch/populars.php?lu="+Uri.encode(myDate)+"&li="+Uri.encode(limitNews);
				result = httputils.readPage(pageSource);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A result containing any of these markers is treated as a failed read: listeners get
			// onDataNotUpdated and popularArticlesResult stays null, so onPostExecute reports
			// false.
			if(result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")){
				
				for (IPopularDataUpdated listener : m_dataUpdatedListener){
					listener.onDataNotUpdated();
				}
				
			}else{
				try {
					// Created before parsing; a JSON error part way drops it again, since no
					// listener got its entries.
					popularArticlesResult = new ArrayList<ArticleStruct>();
					JSONArray ja = new JSONArray(result);
					for(int i = 0; i < ja.length(); i++){
						JSONObject jo = ja.getJSONObject(i);
						ArticleStruct as = new ArticleStruct();
						as.fromJSONObject(jo);
						popularArticlesResult.add(as);
					}
					for (IPopularDataUpdated listener : m_dataUpdatedListener){
						listener.onDataUpdate(popularArticlesResult);
					}
				} catch (JSONException e) {
					// If readPage threw, result is still empty and the JSONArray constructor
					// rejects it, so a failed request also lands here and ends with a null list.
					popularArticlesResult = null;
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
	        this.dialog.show();
			setRetractStatus(false);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(this.dialog.isShowing()){
				this.dialog.dismiss();
	        }
			// Null after a failed read or parse, empty when nothing was returned; both give the error
			// toast and false.
			if(popularArticlesResult != null && popularArticlesResult.size()>0){
				setRetractStatus(true);
			}else{
				//error loading
				Toast.makeText(m_ctx, "Error Loading Article", Toast.LENGTH_SHORT).show();
				setRetractStatus(false);
			}
			for (IPopularDataUpdated listener : m_dataUpdatedListener){
				listener.onDataUpdateStatus(retractStatus);
			}
			super.onPostExecute(result);
		}
	}
	
}
