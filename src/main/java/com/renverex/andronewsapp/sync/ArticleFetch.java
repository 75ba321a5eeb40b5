/*
 * Loads one article by id from the feed server on a background task and hands it to registered
 * listeners. startRetract runs articleAsyncHttpRetract, which shows a progress dialog and clears
 * retractStatus. In doInBackground it fetches and parses a JSON array and passes the first element
 * to each listener's onDataUpdate. Then onPostExecute sets retractStatus from the item count and
 * reports it through onDataUpdateStatus. The id must be set with setArticleId before startRetract,
 * because the task reads the field when it runs.
 */
package com.renverex.andronewsapp.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.utils.cHTTPUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFetch {

	public static String TAG = "ArticleFetch";
	
	private Context m_ctx = null;
	
	//other
	private String articleId = "0";
	/**
	 * True only after a fetch that returned exactly one article; it is reset to false in
	 * onPreExecute on every run.
	 */
	private Boolean retractStatus = false;
	
	public interface IArticleDataUpdated{
		void onDataUpdate(ArticleStruct article);
		void onDataUpdateStatus(Boolean status);
	}
	private ArrayList<IArticleDataUpdated> m_dataUpdatedListener = new ArrayList<ArticleFetch.IArticleDataUpdated>();
	
	public ArticleFetch(Context ctx){
		super();
		this.m_ctx = ctx;
	}
	
	//getter setter
	
	public String getArticleId() {
		return articleId;
	}
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
	public Boolean getRetractStatus() {
		return retractStatus;
	}
	public void setRetractStatus(Boolean retractStatus) {
		this.retractStatus = retractStatus;
	}
	public ArrayList<IArticleDataUpdated> getM_dataUpdatedListener() {
		return m_dataUpdatedListener;
	}
	public void setM_dataUpdatedListener(
			ArrayList<IArticleDataUpdated> m_dataUpdatedListener) {
		this.m_dataUpdatedListener = m_dataUpdatedListener;
	}
	
	//functions
	
	public void setOnDataUpdateListener(IArticleDataUpdated iArticleDataUpdated){
		m_dataUpdatedListener.add(iArticleDataUpdated);
	}
	
	public void removeOnDataUpdateListener(IArticleDataUpdated iArticleDataUpdated){
		m_dataUpdatedListener.remove(iArticleDataUpdated);
	}
	
	public void startRetract(){
		articleAsyncHttpRetract ahr = new articleAsyncHttpRetract();
		ahr.execute();
	}
	
	//classes
	
	public class articleAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		
		ArrayList<ArticleStruct> articleResultArray;
		/**
		 * The dialog is built when the task object is created, on the thread that calls
		 * startRetract, using the outer context.
		 */
		private ProgressDialog dialog = new ProgressDialog(m_ctx);

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName(TAG);
			cHTTPUtils httputils = new cHTTPUtils();
			String result = "";
			try{
				// The id is URL-encoded into the artids query value; if the read throws, result
				// stays empty and the JSON parse below fails.
				String pageSource =   "http://www.dailyfeed.example/datafetch/article.php?artids="	+ Uri.encode(articleId);
				result = httputils.readPage(pageSource);
			}catch (Exception e){
				e.printStackTrace();
			}
			try{
				articleResultArray = new ArrayList<ArticleStruct>();
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					ArticleStruct articleResult = new ArticleStruct();
					articleResult.fromJSONObject(jo);
					articleResultArray.add(articleResult);
				}
				// Listeners receive only the first parsed article, and they receive it on the
				// worker thread. An empty array makes get(0) throw, which the generic catch
				// absorbs, so onDataUpdate is not called.
				for (IArticleDataUpdated listener : m_dataUpdatedListener) {
					listener.onDataUpdate(articleResultArray.get(0));
				}
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute(){
			dialog.setMessage("Loading...");
			dialog.show();
			setRetractStatus(false);
		}
		
		@Override
		protected void onPostExecute(Void result){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// articleResultArray is assigned before parsing, so it is non-null here. With two or
			// more items neither branch runs, and the flag keeps the false set in onPreExecute.
			if(articleResultArray.size() == 1){
				setRetractStatus(true);
			}else if(articleResultArray.size() == 0){
				Toast.makeText(m_ctx, "Error", Toast.LENGTH_SHORT).show();
				setRetractStatus(false);
			}
			for (IArticleDataUpdated listener : m_dataUpdatedListener) {
				listener.onDataUpdateStatus(retractStatus);
			}
			super.onPostExecute(result);
		}
		
	}

}
