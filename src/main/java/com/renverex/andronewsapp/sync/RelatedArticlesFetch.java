/*
 * Fetches articles related to a set of category ids in the background and hands the parsed list to
 * registered listeners. startRetract runs a new task whose doInBackground builds the request from
 * ids, popular, limitNews and today's date. It reads the response, parses the JSON array into
 * ArticleStruct objects and calls onDataUpdate on each listener from the worker thread. No
 * progress dialog, status flag or post-execute step is involved.
 */
package com.renverex.andronewsapp.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.utils.cHTTPUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedArticlesFetch {
	private Context m_context = null;
	private String ids = "0";
	/**
	 * Sent as the po parameter; it has no setter, so every request carries its initial value.
	 */
	private String popular = "1";
	private String  limitNews = "5";
	private ArrayList<IRelatedDataUpdated> m_dataUpdatedListener = new ArrayList<IRelatedDataUpdated>();
	
	
	/**
	 * Called only after a whole response parsed, from the worker thread; a failed read or parse
	 * produces no call at all.
	 */
	public interface IRelatedDataUpdated{
		void onDataUpdate(ArrayList<ArticleStruct> articles);
	}
	
	public RelatedArticlesFetch(Context ctx){
		m_context = ctx;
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
	public ArrayList<IRelatedDataUpdated> getM_dataUpdatedListener() {
		return m_dataUpdatedListener;
	}
	public void setM_dataUpdatedListener(
			ArrayList<IRelatedDataUpdated> m_dataUpdatedListener) {
		this.m_dataUpdatedListener = m_dataUpdatedListener;
	}
	
	public void setOnDataUpdateListener(IRelatedDataUpdated listener){
		this.m_dataUpdatedListener.add(listener);
	}
	public void removeOnDataUpdateListener(IRelatedDataUpdated listener){
		this.m_dataUpdatedListener.remove(listener);
	}
	
	/**
	 * Each call creates a new task, since an AsyncTask executes only once.
	 */
	public void startRetract(){
		relatedArticlesAsyncHttpRetract rahr = new relatedArticlesAsyncHttpRetract();
		rahr.execute();
	}
	
	public class relatedArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		
		public relatedArticlesAsyncHttpRetract() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a context the task does nothing and listeners are not called.
			if(m_context != null){
				cHTTPUtils httputils = new cHTTPUtils();
				String pageSource;
				String result = "";
				try {
					Calendar cal = Calendar.getInstance();
					int mYear = cal.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based
					int mMonth = cal.get(Calendar.MONTH) + 1;
					int mDay = cal.get(Calendar.DAY_OF_MONTH);
					// Unlike the yyyy-MM-dd format of the other fetchers, fields are not
					// zero-padded: month 3 and day 5 give "year-3-5".
					String myDate = new StringBuilder().append(mYear).append("-").
							append(mMonth).append("-").append(mDay).toString();
					
					// artids is always sent as 0, and ids goes out as catids.
					pageSource = "http://www.articlefeed.example/datafetch/relateds.php?catids="+Uri.encode(ids)+"&artids="+
					Uri.encode("0")+"&lu="+Uri.encode(myDate)+"&po="+Uri.encode(popular)+"&li="+Uri.encode(limitNews);
					result = httputils.readPage(pageSource);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					ArrayList<ArticleStruct> relatedArticlesResult = new ArrayList<ArticleStruct>();
					JSONArray ja = new JSONArray(result);
					for(int i = 0; i < ja.length(); i++){
						JSONObject jo = ja.getJSONObject(i);
						ArticleStruct as = new ArticleStruct();
						as.fromJSONObject(jo);
						relatedArticlesResult.add(as);
					}
					for (IRelatedDataUpdated listener : m_dataUpdatedListener){
						listener.onDataUpdate(relatedArticlesResult);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
	
}
