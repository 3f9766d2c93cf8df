/*
 * Keeps the bookmark list as one ':'-joined string in the app's default shared preferences.
 */
package com.lanlanix.android.afm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public final class PrefStore {

	final static String PREF_BOOKMARK_LIST = "bookmark_list";
	final static String DEFAULT_BOOKMARK_LIST = null;

	static SharedPreferences getSharedPreferences(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context);

	}
	
	/**
	 * A missing or empty value gives an empty list. The trailing ':' written by setBookmarkList
	 * adds no empty last entry, because split drops trailing empty strings.
	 */
	static ArrayList<String> getBookmarkList(Context context) {
		
		ArrayList<String> bookmarkList = new ArrayList<String>();
		
		String strBookmarkList  = getSharedPreferences(context).getString(PREF_BOOKMARK_LIST, DEFAULT_BOOKMARK_LIST);
		if (strBookmarkList != null && !strBookmarkList.equals("")) {

			String strArray[] = strBookmarkList.split(":");
			int arraySize = strArray.length;

			for (int i=0; i<arraySize; i++) bookmarkList.add(strArray[i]);
			
		}
		
		return bookmarkList;
		
	}
	
	/**
	 * Writes each entry followed by ':', so ["/a", "/b"] becomes "/a:/b:". An entry that itself
	 * contains ':' comes back as several entries.
	 */
	static void setBookmarkList(Context context, ArrayList<String> bookmarkList) {
		
		StringBuilder strBookmarkList = new StringBuilder("");
		
		int arraySize = bookmarkList.size();
		
		for (int i=0; i<arraySize; i++) strBookmarkList.append(bookmarkList.get(i)).append(":");

		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putString(PREF_BOOKMARK_LIST, strBookmarkList.toString());
		editor.commit();
		
	}

}
