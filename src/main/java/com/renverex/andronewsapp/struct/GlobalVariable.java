/*
 * Process-wide holder for screen size, application name and the current categories id, reached
 * through getInstance.
 */
package com.renverex.andronewsapp.struct;

public class GlobalVariable {

	private static GlobalVariable mInstance = null;

	private int ScreenWidth;
	private int ScreenHeight;
	private String ApplicationName;
	private String CurrentCategoriesId;


	/**
	 * Creates the instance on the first call and returns that same one afterwards, so values set
	 * by one caller are seen by all; fields read 0 or null until set.
	 */
	public static GlobalVariable getInstance() {
		if(mInstance == null)
	    {
	        mInstance = new GlobalVariable();
	    }
		return mInstance;
	}
	
	public String getAppName() {
		return this.ApplicationName;
	}
	
	public void setAppName(String appName) {
		this.ApplicationName = appName;
	}

	public int getScreenHeight() {
		return this.ScreenHeight;
	}
	
	public void setScreenHeight(int screenHeight) {
		this.ScreenHeight = screenHeight;
	}	
	
	public int getScreenWidth() {
		return this.ScreenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.ScreenWidth = screenWidth;
	}
	
	public String getCurrentCategoriesId()
	{
		return this.CurrentCategoriesId;
	}
	
	public void setCurrentCategoriesId(String currentCategoriesId)
	{
		this.CurrentCategoriesId = currentCategoriesId;
	}

}
