/*
 * Holds a tag and a name pair, set once in the constructor and read through two getters.
 */
package com.alderix.ui.Table;

public class UiCompareTable {
	private String mUITag="";
	private String mUIName="Null"; 
	
	public UiCompareTable(String Tag,String Name){
		mUITag=Tag;
		mUIName=Name;
	}
	
	public String getUIName(){return mUIName;}
	public String getUITAG(){return mUITag;}
}
