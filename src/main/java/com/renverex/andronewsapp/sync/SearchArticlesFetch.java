/*
 * Runs article searches against a web feed in the background and reports results to registered
 * listeners, with three kinds of request sharing title and the listener list. startFirstRetract
 * queries today's date with na=0 behind a loading dialog and sets retractStatus. startNewRetract
 * queries today's date with na=1, and startOldRetract queries lastOldDate with na=0. Each parses
 * the JSON array into ArticleStruct objects and calls onDataUpdate on the worker thread;
 * afterwards onDataSetChanged and then onRefreshCompleted run on the UI thread, whether or not
 * data arrived.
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

public class SearchArticlesFetch {
	private Context m_ctx = null;
	public static String TAG = "SearchArticlesFetch";
	/**
	 * Sent as the catids parameter of every search request.
	 */
	private String title = "";
	/**
	 * Must parse as yyyy-MM-dd before startOldRetract runs; with the initial empty value the old
	 * request is never sent and listeners only get onDataSetChanged and onRefreshCompleted.
	 */
	private String lastOldDate = "";
	private Boolean retractStatus = false;
	private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<IDataUpdated>();
	
	
	/**
	 * onDataUpdate runs on the worker thread with isNew true for the first and new requests and
	 * false for the old one; the other three run on the UI thread, onDataUpdateStatus only after
	 * the first request.
	 */
	public interface IDataUpdated{
		void onDataUpdate(boolean isNew, ArrayList<ArticleStruct> articles);
		void onDataUpdateStatus(Boolean retractStatus);
		void onDataSetChanged();
		void onRefreshCompleted();
		
	}
	
	public SearchArticlesFetch(Context ctx){
		m_ctx = ctx;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLastOldDate() {
		return lastOldDate;
	}
	public void setLastOldDate(String lastOldDate) {
		this.lastOldDate = lastOldDate;
	}
	public Boolean getRetractStatus() {
		return retractStatus;
	}
	public void setRetractStatus(Boolean retractStatus) {
		this.retractStatus = retractStatus;
	}

	public ArrayList<IDataUpdated> getM_dataUpdatedListener() {
		return m_dataUpdatedListener;
	}
	public void setM_dataUpdatedListener(ArrayList<IDataUpdated> m_dataUpdatedListener) {
		this.m_dataUpdatedListener = m_dataUpdatedListener;
	}
	
	public void setOnDataUpdateListener(IDataUpdated listener){
		this.m_dataUpdatedListener.add(listener);
	}
	public void removeOnDataUpdateListener(IDataUpdated listener){
		this.m_dataUpdatedListener.remove(listener);
	}
	
	public void startFirstRetract(){
		firstSearchArticlesAsyncHttpRetract fsahr = new firstSearchArticlesAsyncHttpRetract();
		fsahr.execute();
	}
	
	public void startNewRetract(){
		newSearchArticlesAsyncHttpRetract nsahr = new newSearchArticlesAsyncHttpRetract();
		nsahr.execute();
	}
	
	public void startOldRetract(){
		oldSearchArticlesAsyncHttpRetract osahr = new oldSearchArticlesAsyncHttpRetract();
		osahr.execute();
	}
	
	public class firstSearchArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		ArrayList<ArticleStruct> searchArticlesResult;
		/**
		 * Built when the task is constructed in startFirstRetract, so m_ctx is needed before
		 * execute is called.
		 */
		private ProgressDialog dialog = new ProgressDialog(m_ctx);
		
		public firstSearchArticlesAsyncHttpRetract() {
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
				
				pageSource = "http://www.articlefeed.example/datafetch/search.php?catids="+Uri.encode(title)+"&lu="+Uri.encode(myDate)+"&na="+Uri.encode("0");
				result = httputils.readPage(pageSource);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Assigned before parsing and never reset, so onPostExecute can read its size
				// without a null check; a failed read leaves it empty and sends no onDataUpdate.
				searchArticlesResult = new ArrayList<ArticleStruct>();
				JSONArray ja = new JSONArray(result);
				for(int i = 0; i < ja.length(); i++){
					JSONObject jo = ja.getJSONObject(i);
					ArticleStruct as = new ArticleStruct();
					as.fromJSONObject(jo);
					searchArticlesResult.add(as);
					
				}
				for (IDataUpdated listener : m_dataUpdatedListener){
					listener.onDataUpdate(true, searchArticlesResult);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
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
			// Listeners are told the data set changed and the refresh finished before the dialog
			// closes and before the status is reported, even when the search failed.
			for (IDataUpdated listener : m_dataUpdatedListener){
				listener.onDataSetChanged();
			}
			for (IDataUpdated listener : m_dataUpdatedListener){
				listener.onRefreshCompleted();
			}
			if(this.dialog.isShowing()){
				this.dialog.dismiss();
	        }
			// An empty result, including one from a failed read, shows the "Error" toast and
			// reports false to every listener via onDataUpdateStatus.
			if(searchArticlesResult.size()>0){
				setRetractStatus(true);
			}else{
				//error loading
				Toast.makeText(m_ctx, "Error", Toast.LENGTH_SHORT).show();
				setRetractStatus(false);
			}
			for (IDataUpdated listener : m_dataUpdatedListener){
				listener.onDataUpdateStatus(retractStatus);
			}
			super.onPostExecute(result);
		}
	}
	
	
	public class newSearchArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		public newSearchArticlesAsyncHttpRetract() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// A null m_ctx skips the request; onPostExecute still sends onDataSetChanged and
			// onRefreshCompleted.
			if(m_ctx != null){
				Thread.currentThread().setName(TAG);
				cHTTPUtils httputils = new cHTTPUtils();
				String pageSource;
				String result = "";
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			    	String myDate = sdf.format(new Date());
					
					// Same query as the first request but with na set to 1, and results are
					// reported with isNew true.
					pageSource = "http://www.articlefeed.example/datafetch/search.php?catids="+Uri.encode(title)+"&lu="+Uri.encode(myDate)+"&na="+Uri.encode("1");
					result = httputils.readPage(pageSource);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					ArrayList<ArticleStruct> searchArticlesResult = new ArrayList<ArticleStruct>();
					JSONArray ja = new JSONArray(result);
					for(int i = 0; i < ja.length(); i++){
						JSONObject jo = ja.getJSONObject(i);
						ArticleStruct as = new ArticleStruct();
						as.fromJSONObject(jo);
						searchArticlesResult.add(as);
						
					}
					for (IDataUpdated listener : m_dataUpdatedListener){
						listener.onDataUpdate(true, searchArticlesResult);
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		
		@Override
		protected void onPostExecute(Void result) {
			// No dialog or retractStatus here: listeners get the two refresh callbacks whether or
			// not onDataUpdate was sent.
			for (IDataUpdated listener : m_dataUpdatedListener){
				listener.onDataSetChanged();
			}
			for (IDataUpdated listener : m_dataUpdatedListener){
				listener.onRefreshCompleted();
			}
			super.onPostExecute(result);
		}
	}
	
	public class oldSearchArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		public oldSearchArticlesAsyncHttpRetract() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if(m_ctx != null){
				Thread.currentThread().setName(TAG);
				cHTTPUtils httputils = new cHTTPUtils();
				String pageSource;
				String result = "";
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			    	// Parsing then formatting normalizes lastOldDate: month 3 and day 5 come out
			    	// as 03 and 05, and text after the date, as in a value with a time part, is
			    	// ignored because parse reads only the leading date. A ParseException is
			    	// caught below, leaving result empty so no onDataUpdate follows.
			    	String myDate = sdf.format(sdf.parse(lastOldDate));
					
					pageSource = "http://www.articlefeed.example/datafetch/search.php?catids="+Uri.encode(title)+"&lu="+Uri.encode(myDate)+"&na="+Uri.encode("0");
					result = httputils.readPage(pageSource);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					ArrayList<ArticleStruct> searchArticlesResult = new ArrayList<ArticleStruct>();
					JSONArray ja = new JSONArray(result);
					for(int i = 0; i < ja.length(); i++){
						JSONObject jo = ja.getJSONObject(i);
						ArticleStruct as = new ArticleStruct();
						as.fromJSONObject(jo);
						searchArticlesResult.add(as);
						
					}
					for (IDataUpdated listener : m_dataUpdatedListener){
						// Only this request passes isNew false.
						listener.onDataUpdate(false, searchArticlesResult);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		
		@Override
		protected void onPostExecute(Void result) {
			for (IDataUpdated listener : m_dataUpdatedListener){
				listener.onDataSetChanged();
			}
			for (IDataUpdated listener : m_dataUpdatedListener){
				listener.onRefreshCompleted();
			}
			super.onPostExecute(result);
		}
	}
}
