/*
 * Fetches article lists for a set of category ids from the feed server in three modes and feeds
 * them to registered listeners. startFirstRetract loads today's list with a progress dialog and
 * reports success through onDataUpdateStatus. startNewRetract requests today's list with na set to
 * 1, and startOldRetract requests the list for lastOldDate. Each task parses a JSON array in
 * doInBackground and calls onDataUpdate from the worker thread, with fresh true for the first two
 * modes and false for the older load. Each onPostExecute then calls onDataSetChanged followed by
 * onRefreshCompleted on the UI thread.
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

public class CategoryArticlesFetch {

	public static String TAG = "CategoryArticlesFetch";
	
	private Context m_ctx = null;
	/**
	 * Sent URL-encoded as the catids value of every request.
	 */
	private String ids = "";
	/**
	 * Must hold a date in yyyy-MM-dd form before startOldRetract, because it is parsed and
	 * reformatted. A value that does not parse means no request is sent, and listeners get no
	 * data.
	 */
	private String lastOldDate = "";
	/**
	 * Set only by the first-load task: false when it starts, and true after it returns at least
	 * one article.
	 */
	private Boolean retractStatus = false;
	
	public interface IDataUpdated{
		void onDataUpdate(boolean fresh, ArrayList<ArticleStruct> articleStructures);
		void onDataUpdateStatus(boolean status);
		void onRefreshCompleted();
		void onDataSetChanged();
	}
	private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<CategoryArticlesFetch.IDataUpdated>();
	
	public CategoryArticlesFetch(Context ctx){
		super();
		this.m_ctx = ctx;
	}
	
	//getter setter
	
	public String getIds() {
		return ids;
	}
	public void setIds(String ids) {
		this.ids = ids;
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
	public void setM_dataUpdatedListener(
			ArrayList<IDataUpdated> m_dataUpdatedListener) {
		this.m_dataUpdatedListener = m_dataUpdatedListener;
	}
	
	//functions
	
	public void setOnDataUpdateListener(IDataUpdated iDataUpdated){
		m_dataUpdatedListener.add(iDataUpdated);
	}
	
	public void removeOnDataUpdateListener(IDataUpdated iDataUpdated){
		m_dataUpdatedListener.remove(iDataUpdated);
	}
	
	public void startFirstRetract(){
		firstCategoryArticlesAsyncHttpRetract fcahr = new firstCategoryArticlesAsyncHttpRetract();
		fcahr.execute();
	}
	
	public void startNewRetract(){
		newCategoryArticlesAsyncHttpRetract ncahr = new newCategoryArticlesAsyncHttpRetract();
		ncahr.execute();
	}
	
	public void startOldRetract(){
		oldCategoryArticlesAsyncHttpRetract ocahr = new oldCategoryArticlesAsyncHttpRetract();
		ocahr.execute();
	}
	
	//classes
	
	public class firstCategoryArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		
		ArrayList<ArticleStruct> categoryArticlesResult;
		
		/** progress dialog shown while the articles are loading. */
		private ProgressDialog dialog = new ProgressDialog(m_ctx);

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName(TAG);
			cHTTPUtils httputils = new cHTTPUtils();
			String result = "";
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
				// The date is today on the device, formatted with Locale.US so the digits stay
				// ASCII whatever the device locale.
				String myDate = sdf.format(new Date());
				String pageSource =   "http://www.dailyfeed.example/datafetch/articles2.php?catids="	
				+ Uri.encode(ids) + "&lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("0");
				result = httputils.readPage(pageSource);
			}catch (Exception e){
				e.printStackTrace();
			}
			try{
				categoryArticlesResult = new ArrayList<ArticleStruct>();
				// A read that threw leaves result empty, so this parse throws and onDataUpdate is
				// not called. onPostExecute still runs and reports the empty list as a failure.
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					ArticleStruct as = new ArticleStruct();
					as.fromJSONObject(jo);
					categoryArticlesResult.add(as);
				}
				for (IDataUpdated listener : m_dataUpdatedListener) {
					listener.onDataUpdate(true, categoryArticlesResult);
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
			// onDataSetChanged and onRefreshCompleted fire before the dialog closes and before the
			// status is decided. In those calls, getRetractStatus still returns the false set in
			// onPreExecute.
			for (IDataUpdated listener : m_dataUpdatedListener) {
				listener.onDataSetChanged();
			}
			for (IDataUpdated listener : m_dataUpdatedListener) {
				listener.onRefreshCompleted();
			}
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// Any non-empty list counts as success; an empty one shows a short toast and keeps the
			// status false.
			if(categoryArticlesResult.size() > 0){
				setRetractStatus(true);
			}else{
				Toast.makeText(m_ctx, "Error Loading Article", Toast.LENGTH_SHORT).show();
				setRetractStatus(false);
			}
			for (IDataUpdated listener : m_dataUpdatedListener) {
				listener.onDataUpdateStatus(retractStatus);
			}
			super.onPostExecute(result);
		}
		
	}
	
	public class newCategoryArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		
		/**
		 * Holds this run's parsed list, but no status is derived from it, so a failed read shows
		 * only as the missing onDataUpdate call.
		 */
		ArrayList<ArticleStruct> categoryArticlesResult;

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName(TAG);
			cHTTPUtils httputils = new cHTTPUtils();
			String result = "";
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
				String myDate = sdf.format(new Date());
				String pageSource =   "http://www.dailyfeed.example/datafetch/articles2.php?catids="	
				+ Uri.encode(ids) + "&lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("1");
				result = httputils.readPage(pageSource);
			}catch (Exception e){
				e.printStackTrace();
			}
			try{
				categoryArticlesResult = new ArrayList<ArticleStruct>();
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					ArticleStruct as = new ArticleStruct();
					as.fromJSONObject(jo);
					categoryArticlesResult.add(as);
				}
				for (IDataUpdated listener : m_dataUpdatedListener) {
					listener.onDataUpdate(true, categoryArticlesResult);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Listeners are told the data changed and the refresh ended even when parsing failed and
		 * onDataUpdate was never called.
		 */
		@Override
		protected void onPostExecute(Void result){	
			for (IDataUpdated listener : m_dataUpdatedListener) {
				listener.onDataSetChanged();
			}
			for (IDataUpdated listener : m_dataUpdatedListener) {
				listener.onRefreshCompleted();
			}
			super.onPostExecute(result);
		}
		
	}
	
	public class oldCategoryArticlesAsyncHttpRetract extends AsyncTask<Void, Void, Void>{
		
		ArrayList<ArticleStruct> categoryArticlesResult;

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName(TAG);
			cHTTPUtils httputils = new cHTTPUtils();
			String result = "";
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
				// Parsing and reformatting lastOldDate normalises it to yyyy-MM-dd. If it does not
				// parse, the exception skips the read, result stays empty and the parse below
				// fails.
				String myDate = sdf.format(sdf.parse(lastOldDate));
				String pageSource =   "http://www.dailyfeed.example/datafetch/articles2.php?catids="	
				+ Uri.encode(ids) + "&lu=" + Uri.encode(myDate) + "&na=" + Uri.encode("0");
				result = httputils.readPage(pageSource);
			}catch (Exception e){
				e.printStackTrace();
			}
			try{
				categoryArticlesResult = new ArrayList<ArticleStruct>();
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					ArticleStruct as = new ArticleStruct();
					as.fromJSONObject(jo);
					categoryArticlesResult.add(as);
				}
				for (IDataUpdated listener : m_dataUpdatedListener) {
					// fresh is false here, so listeners can tell this older batch apart from
					// today's lists.
					listener.onDataUpdate(false, categoryArticlesResult);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){	
			for (IDataUpdated listener : m_dataUpdatedListener) {
				listener.onDataSetChanged();
			}
			for (IDataUpdated listener : m_dataUpdatedListener) {
				listener.onRefreshCompleted();
			}
			super.onPostExecute(result);
		}
		
	}

}
