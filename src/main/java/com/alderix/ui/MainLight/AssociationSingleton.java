/*
 * Keeps one shared list of ITypeArrayList devices for the whole process, where devices are added,
 * read back and cleared. Only getInstance is synchronized, so the list methods give no thread
 * guarantees, and every method creates the list again if it is null before using it.
 */
package com.alderix.ui.MainLight;

import com.alderix.pagerView.ITypeArrayList;

import java.util.ArrayList;

public class AssociationSingleton {
	
	private static final String TAG = "AssociationSingleton";
	
	private static final int SEVERAL_COUNT = 1;
	
	private static Object instanceLock = new Object();
	private static AssociationSingleton instance = null;
	private ArrayList<ITypeArrayList> mList = new ArrayList<ITypeArrayList>();
	
	public static AssociationSingleton getInstance(){
		synchronized(instanceLock) {
            if (instance == null) {
                instance = new AssociationSingleton();
            }
        }
        return instance;
	}
	
	public void clean(){
		if(mList==null){
			mList = new ArrayList<ITypeArrayList>();
		}
		mList.clear();
	}
	
	public void addAssociationDevice(ITypeArrayList device){
		if(mList==null){
			mList = new ArrayList<ITypeArrayList>();
		}
		mList.add(device);
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes go straight into the shared state.
	 */
	public ArrayList<ITypeArrayList> getAssociationDevices(){
		if(mList==null){
			mList = new ArrayList<ITypeArrayList>();
		}
		return mList;
	}	
	
	public boolean isSeveralAssociationDevice(){
		if(mList==null){
			mList = new ArrayList<ITypeArrayList>();
			return false;
		} else {
			// With SEVERAL_COUNT at 1, this returns true as soon as one device has been added, not
			// only for two or more.
			return mList.size()>=SEVERAL_COUNT;
		}		
	}
}
