package com.renverex.andronewsapp.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class to do Basic HTTP Utils such as reading a page with GET.
 * 
 * 
 */
public class cHTTPUtils {
	/**
	 * Read the content of a page with an HTTP GET request
	 * 
	 * @param url
	 *            the page address
	 * @return the page content, or an error description prefixed with the
	 *         failing step
	 */
	public String readPage(String url) {
		HttpGet httpGet = new HttpGet(url);

		HttpParams httpParameters = new BasicHttpParams();
		// Connection setup may take up to 10000 ms, while each read waits at most 5000 ms between
		// packets.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpResponse httpResponse;

		// initialize result to empty string
		String result = new String();
		// Each failure returns a string prefixed with the step that failed ("HttpResponse:",
		// "InputStreamReader:", "BufferedReader:"), so callers cannot tell an error from page
		// content by type alone.
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = "HttpResponse:" + e.getMessage();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = "HttpResponse:" + e.getMessage();
			return result;
		}

		InputStreamReader isr;
		try {
			// The reader uses the platform default charset, not the charset declared in the
			// response.
			isr = new InputStreamReader(httpResponse.getEntity().getContent());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			result = "InputStreamReader:" + e.getMessage();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = "InputStreamReader:" + e.getMessage();
			return result;
		}
		try {
			BufferedReader rd = new BufferedReader(isr);
			String line;
			// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
			while ((line = rd.readLine()) != null) {
				result = result + line;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// A read failure replaces any text already gathered with the error description.
			result = "BufferedReader:" + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			result = "BufferedReader:" + e.getMessage();
		}
		return result;
	}

}
