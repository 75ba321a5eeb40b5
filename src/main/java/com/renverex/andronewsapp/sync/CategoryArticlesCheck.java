/*
 * Asks the feed server how many articles exist for a set of category ids since a saved checkpoint,
 * and reports that count to registered listeners. startCheck runs
 * categoryArticlesCheckAsyncHttpRetract, which builds the request from ids, lastCheckDate and
 * lastCheckTime. A reply containing a marker string counts as a failure; otherwise the task parses
 * a JSON array and calls onDataUpdate with the ids and the array length. All listener calls come
 * from the worker thread.
 */
package com.renverex.andronewsapp.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.renverex.andronewsapp.struct.ArticleStruct;
import com.renverex.andronewsapp.utils.cHTTPUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryArticlesCheck {

	public static String TAG = "CategoryArticlesCheck";
	
	private Context m_ctx = null;
	/**
	 * Sent URL-encoded as the catids value, and echoed back to listeners as the categoryID
	 * argument.
	 */
	private String ids = "";
	/**
	 * Date part of the checkpoint, in yyyy-MM-dd form; it is filled in on the first check if both
	 * this and lastCheckTime are empty.
	 */
	private String lastCheckDate = "";
	/**
	 * Time part of the checkpoint as four digits from the HHmm pattern; for example, 09:05 becomes
	 * 0905.
	 */
	private String lastCheckTime = "";
	
	public interface IDataUpdated{
		void onDataUpdate(String categoryID, int counter);
		void onDataNotUpdated();
	}
	
	private ArrayList<IDataUpdated> m_dataUpdatedListener = new ArrayList<CategoryArticlesCheck.IDataUpdated>();

	public CategoryArticlesCheck(Context ctx){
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
	public String getLastCheckDate() {
		return lastCheckDate;
	}
	public void setLastCheckDate(String lastCheckDate) {
		this.lastCheckDate = lastCheckDate;
	}
	public String getLastCheckTime() {
		return lastCheckTime;
	}
	public void setLastCheckTime(String lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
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
	
	public void startCheck(){
		categoryArticlesCheckAsyncHttpRetract cachr = new categoryArticlesCheckAsyncHttpRetract();
		cachr.execute();
	}
	
	//classes
	
	public class categoryArticlesCheckAsyncHttpRetract extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Without a context nothing is requested and no listener is called.
			if(m_ctx != null){
				Thread.currentThread().setName(TAG);
				cHTTPUtils httputils = new cHTTPUtils();
				String result = "";
				try{
					Date currentDate = null;
					String myDate = "";
					String myTime = "";
					SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
					SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm",Locale.US);
					// The current moment is captured and saved into the fields only when both
					// parts are empty. Later checks reuse that same checkpoint until the setters
					// change it, and if just one part is empty, both are sent as they are.
					if("".equals(lastCheckDate) && "".equals(lastCheckTime)){
						currentDate = new Date();
						myDate = sdfDate.format(currentDate);
						lastCheckDate = myDate;
						myTime = sdfTime.format(currentDate);
						lastCheckTime = myTime;
					}else{
						myDate = lastCheckDate;
						myTime = lastCheckTime;
					}			
					String pageSource =   "http://www.dailyfeed.example/datafetch/articles2.php?catids="	
					+ Uri.encode(ids) + "&lu=" + Uri.encode(myDate) + "&tm=" + Uri.encode(myTime) + "&na=" + Uri.encode("1");
					result = httputils.readPage(pageSource);
				}catch (Exception e){
					e.printStackTrace();
				}
				// If the read threw, result stays empty, so none of the markers match. The JSON
				// parse below then fails instead, which also ends in onDataNotUpdated.
				if(result.contains("HttpResponse:") || result.contains("InputStreamReader:") || result.contains("BufferedReader:")){
					for (IDataUpdated listener : m_dataUpdatedListener) {
						listener.onDataNotUpdated();
					}
				}else{
					try{
						ArrayList<ArticleStruct> categoryArticlesResult = new ArrayList<ArticleStruct>();
						JSONArray ja = new JSONArray(result);
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							ArticleStruct as = new ArticleStruct();
							as.fromJSONObject(jo);
							categoryArticlesResult.add(as);
						}
						for (IDataUpdated listener : m_dataUpdatedListener) {
							// Only the count of returned items is reported; the parsed list is
							// built but not passed on.
							listener.onDataUpdate(ids, ja.length());
						}
					}catch (JSONException e) {
						// A reply that is not a JSON array is a failed read too.
						e.printStackTrace();
						for (IDataUpdated listener : m_dataUpdatedListener) {
							listener.onDataNotUpdated();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}

}
