package com.renverex.andronewsapp.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image from its URL in the background and puts it in the ImageView; the view keeps
 * what it shows when the download fails.
 */
public class LoadImageFromUrl extends AsyncTask<String, Void, Bitmap> {

	private static final String TAG = LoadImageFromUrl.class.getCanonicalName();

	private ImageView mImageView;
	private Bitmap mBitmap;

	public LoadImageFromUrl(ImageView imageView, Bitmap bitmap) {
		mImageView = imageView;
		mBitmap = bitmap;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			mBitmap = result;
			mImageView.setImageBitmap(mBitmap);
		}
	}
}
