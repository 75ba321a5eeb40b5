/*
 * Fetches a list of headline articles from a web feed in the background and reports it to
 * registered listeners. startRetract builds a fresh task each time. In that task, onPreExecute
 * shows a loading dialog and clears retractStatus. doInBackground then requests the feed for
 * today's date and limitNews entries, parses the JSON array into ArticleStruct objects and hands
 * the list to listeners, or calls onDataNotUpdated when the response carries a failure marker.
 * Last, onPostExecute dismisses the dialog, sets retractStatus from whether any article arrived
 * and reports that status to every listener.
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

public class HeadlineArticlesFetch {
	private Context m_ctx = null;
	public static String TAG = "HeadlineArticlesFetch";
	private String ids = "0";
	private String  limitNews = "4";
	private Boolean retractStatus = false;
	/**
	 * Running tasks read this field at every notification, so listeners added, removed or swapped
	 * in through setM_dataUpdatedListener while a task runs change who gets the callbacks still to
	 * come.
	 */
	private ArrayList<IHeadlineDataUpdated> m_dataUpdatedListener = new ArrayList<IHeadlineDataUpdated>();
	
	
	/**
	 * onDataUpdate and onDataNotUpdated are called from doInBackground, on the task's worker
	 * thread; onDataUpdateStatus follows later on the UI thread from onPostExecute.
	 */
	public interface IHeadlineDataUpdated{
		void onDataUpdate(ArrayList<ArticleStruct> articles);
		void onDataUpdateStatus(Boolean retractStatus);
		void onDataNotUpdated();
	}
	
	public HeadlineArticlesFetch(Context ctx){
		m_ctx = ctx;
	}
	public String getIds() {
		return ids;
	}
	public void setIds(String ids) {
		this.ids = ids;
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

	public ArrayList<IHeadlineDataUpdated> getM_dataUpdatedListener() {
		return m_dataUpdatedListener;
	}
	public void setM_dataUpdatedListener(
			ArrayList<IHeadlineDataUpdated> m_dataUpdatedListener) {
		this.m_dataUpdatedListener = m_dataUpdatedListener;
	}
	
	public void setOnDataUpdateListener(IHeadlineDataUpdated listener){
		this.m_dataUpdatedListener.add(listener);
	}
	public void removeOnDataUpdateListener(IHeadlineDataUpdated listener){
		this.m_dataUpdatedListener.remove(listener);
	}
	
	/**
	 * A new task is built per call because an AsyncTask can execute only once; building it here
	 * also creates its ProgressDialog from m_ctx.
	 */
	public void startRetract(){
		headlineArticlesAsyncHttpRetract hahr = new headlineArticlesAsyncHttpRetract();
		hahr.execute();
	}
	
	public class headlineArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		ArrayList<ArticleStruct> headlineArticlesResult;
		private ProgressDialog dialog = new ProgressDialog(m_ctx);
		
		public headlineArticlesAsyncHttpRetract() {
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
				
				// The date is today's, formatted in Locale.US, so the "lu" value has the ASCII
				// digits and calendar that the feed reads.
				pageSource = "http://www.articlefeed.example/datafetch/headlines.php?lu="+Uri.encode(myDate)+"&li="+Uri.encode(limitNews);
				result = httputils.readPage(pageSource);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A response containing any of these markers is treated as a failed read: listeners
			// get onDataNotUpdated, headlineArticlesResult stays null, and onPostExecute then
			// shows the error toast and reports false.
			if(result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")){
				
				for (IHeadlineDataUpdated listener : m_dataUpdatedListener){
					listener.onDataNotUpdated();
				}
				
			}else{
				try {
					// The list is created before parsing; a parse failure part way drops it again,
					// since no listener got its entries.
					headlineArticlesResult = new ArrayList<ArticleStruct>();
					JSONArray ja = new JSONArray(result);
					for(int i = 0; i < ja.length(); i++){
						JSONObject jo = ja.getJSONObject(i);
						ArticleStruct as = new ArticleStruct();
						as.fromJSONObject(jo);
						headlineArticlesResult.add(as);
					}
					for (IHeadlineDataUpdated listener : m_dataUpdatedListener){
						listener.onDataUpdate(headlineArticlesResult);
					}
					
				} catch (JSONException e) {
					headlineArticlesResult = null;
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
			// An empty JSON array gives an empty list and counts as a failure, the same as a null
			// list after a failed read or parse.
			if(headlineArticlesResult != null && headlineArticlesResult.size()>0){
				setRetractStatus(true);
			}else{
				//error loading
				Toast.makeText(m_ctx, "Error Loading Article", Toast.LENGTH_SHORT).show();
				setRetractStatus(false);
			}
			for (IHeadlineDataUpdated listener : m_dataUpdatedListener){
				listener.onDataUpdateStatus(retractStatus);
			}
			super.onPostExecute(result);
		}
	}
	
}
