/*
 * Lets the user search a folder tree for entries whose name or relative path contains a keyword,
 * with optional size and modification-age filters. onCreate reads the root folder from the
 * launching intent and wires up the option controls. The search button copies the keyword and
 * filter settings into a SearchTask. The task shows a progress dialog and walks the tree
 * recursively on a background thread, reporting each visited path as it goes. It stores the
 * matches in mSearchResult and then opens SearchResultActivity with them as a string array.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class SearchActivity extends Activity {
	EditText mSearchEt;
	Button mSearchBtn;
	
	LinearLayout mShowOptionLl;
	ImageView mShowOptionIv;
	TextView mShowOptionTv;
	
	CheckBox mIncludeDirectoryCb;
	CheckBox mIncludeSubdirectoryCb;
	CheckBox mCaseInsensitiveCb;
	
	CheckBox mGreaterThanCb;
	EditText mGreaterThanEt;
	
	CheckBox mLessThanCb;
	EditText mLessThanEt;
	
	CheckBox mOlderThanCb;
	EditText mOlderThanEt;
	
	CheckBox mNewerThanCb;
	EditText mNewerThanEt;
	
	/**
	 * Set from the trimmed input on each button press; the walk replaces it with its lower-case
	 * form when case is ignored.
	 */
	String mSearchKeyword;
	/**
	 * Root of the search, taken from the bundle_path extra; its length is also used to cut the
	 * root prefix off paths when directories are included.
	 */
	String mCurrPath;
	
	/**
	 * Matches of the latest search; written by the background walk and read in onPostExecute after
	 * the walk ends.
	 */
	ArrayList<String> mSearchResult;
    
    /**
     * Holds a copy of the option values taken when the button is pressed; the walk reads only
     * these and the activity's keyword, root and result fields, not the widgets.
     */
    class SearchTask extends AsyncTask<Void, String, Void> {
    	ProgressDialog searchDialog;
    	
    	boolean isIncludeDirectory = false;
    	boolean isIncludeSubdirectory = true;
    	boolean isCaseInsensitive = true;
    	
    	boolean isGreaterThan = false;
    	/**
    	 * Size limits are in kilobytes: search multiplies them by 1024L, so 10 means 10240 bytes.
    	 */
    	int greaterThanSize = 0;
    	
    	boolean isLessThan = false;
	    int lessThanSize = 0;
	    
	    boolean isOlderThan = false;
	    /**
	     * Day counts become milliseconds as days × 24 × 3600 × 1000, with long arithmetic; 7 gives
	     * 604,800,000.
	     */
	    int olderThanDays = 0;
	    
	    boolean isNewerThan = false;
	    int newerThanDays = 0;

		public SearchTask(boolean isIncludeDirectory,
				boolean isIncludeSubdirectory, boolean isCaseInsensitive,
				boolean isGreaterThan, int greaterThanSize,
				boolean isLessThan, int lessThanSize, boolean isOlderThan,
				int olderThanDays, boolean isNewerThan, int newerThanDays) {
			this.isIncludeDirectory = isIncludeDirectory;
			this.isIncludeSubdirectory = isIncludeSubdirectory;
	    	this.isCaseInsensitive = isCaseInsensitive;
	    	this.isGreaterThan = isGreaterThan;
	    	this.greaterThanSize = greaterThanSize;
	    	this.isLessThan = isLessThan;
	    	this.lessThanSize = lessThanSize;
	    	this.isOlderThan = isOlderThan;
	    	this.olderThanDays = olderThanDays;
	    	this.isNewerThan = isNewerThan;
	    	this.newerThanDays = newerThanDays;
		}

		@Override
		protected void onPreExecute() {
			searchDialog = new ProgressDialog(SearchActivity.this);
			searchDialog.setTitle("Поиск...");
			searchDialog.setIndeterminate(true);
			// The user cannot dismiss the dialog, so it stays up until onPostExecute closes it.
			searchDialog.setCancelable(false);
			searchDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// A list left from an earlier search is emptied before the new list replaces the
			// field.
			if (mSearchResult != null && !mSearchResult.isEmpty()) {
				mSearchResult.clear();
			}
			mSearchResult = search(new File(mCurrPath));
			
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			// Shows the path most recently passed to publishProgress in search.
			searchDialog.setMessage(values[0]);
		}
		@Override
		protected void onPostExecute(Void result) {
			searchDialog.dismiss();
			
			// Copies the matches into an array, the form placed in the bundle_search_result extra.
			String [] searchResult = new String[mSearchResult.size()];
			for (int i = 0; i < searchResult.length; i++) {
				searchResult[i] = mSearchResult.get(i);
			}
			
			Intent searchResultIntent = new Intent();
			searchResultIntent.setClass(SearchActivity.this, SearchResultActivity.class);
			searchResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			searchResultIntent.putExtra("bundle_search_result", searchResult);
			startActivity(searchResultIntent);
		}
		
		/**
		 * Returns the absolute paths of matching entries under dir, in listing order. Each
		 * subfolder's matches are inserted where that folder appears. Returns an empty list when
		 * listFiles yields null, such as for a folder that cannot be read.
		 */
		ArrayList<String> search(File dir) {
	    	ArrayList<String> result = new ArrayList<String>();
	    	
	    	File[] entries = dir.listFiles();
	    	// Refuse to run under a different package name
	    	if (!getPackageName().equals("com.lanlanix.android.afm")) {
	    		throw new InternalError();
	    	}
	    	if (entries == null) {
	    		return result;
	    	} else {
	    		for (File entry : entries) {
	    			String filePath = entry.getAbsolutePath();
	    			String fileName = entry.getName();
	    			publishProgress(filePath);
	    			
	    			// When this is on, only the comparison ignores case; the result keeps the
	    			// path as it is on disk.
	    			if (isCaseInsensitive) {
	    				filePath = filePath.toLowerCase();
	    				fileName = fileName.toLowerCase();
	    				// This lowers the shared keyword field itself, so it stays lower case for
	    				// the rest of the walk.
	    				mSearchKeyword = mSearchKeyword.toLowerCase();
	    			}
	    			
	    			// Folders skip the size filters. Recursion happens before the date checks, so
	    			// a folder's contents are searched even when the folder itself fails them.
	    			if (entry.isDirectory()) {
	    				if (isIncludeSubdirectory) {
	    					result.addAll(search(entry));
	    				}
	    			} else {
	    				long size = entry.length();
	    				// With greaterThanSize 10, a 5000-byte file is skipped because 5000 <
	    				// 10240. A limit of 0 skips nothing.
	    				if (isGreaterThan && size < greaterThanSize * 1024L) {
	    					continue;
	    				}
	    				// A limit of 0, which is also what unparseable text gives, keeps only
	    				// empty files.
	    				if (isLessThan && size > lessThanSize * 1024L) {
	    					continue;
	    				}
	    			}
	    			
	    			long modifiedTime = entry.lastModified();
	    			// An entry changed 3 days ago fails a 7-day older-than check and is skipped.
	    			// The date checks apply to folders as well as files.
	    			if (isOlderThan && (System.currentTimeMillis() - modifiedTime) < (olderThanDays * 24L * 3600 * 1000)) {
	    				continue;
	    			}
	    			// Keeps entries changed within the last newerThanDays days; one changed 2 days
	    			// ago passes a 7-day limit.
	    			if (isNewerThan && (System.currentTimeMillis() - modifiedTime) > (newerThanDays * 24L * 3600 * 1000)) {
	    				continue;
	    			}
	    			
	    			// With directories included, the keyword is matched against the path below the
	    			// starting folder, so every entry under a matching folder matches. Otherwise only
	    			// plain files whose name contains it are kept.
	    			if (isIncludeDirectory) {
	    				// For root /sdcard and entry /sdcard/music/a.mp3, the tested text is
	    				// /music/a.mp3. The unlowered absolute path is what gets added.
	    				if (filePath.substring(mCurrPath.length()).contains(mSearchKeyword)) {
	    					result.add(entry.getAbsolutePath());
	    				}
	    			} else {
	    				// isFile drops folders here, so with directories excluded a folder never
	    				// appears in the result, though its contents may.
	    				if (entry.isFile() && fileName.contains(mSearchKeyword)) {
	    					result.add(entry.getAbsolutePath());
	    				}
	    			}
	    		}
	    		
	    		return result;
	    	}
	    }

    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		Intent intent = getIntent();
		// mCurrPath is set only when the launching intent carries the bundle_path extra.
		if (intent != null) {
			String path = intent.getStringExtra("bundle_path");
			if (path != null) {
				mCurrPath = path;
				setTitle("Файловый менеджер - Поиск:" + mCurrPath);
			}
		}
		
		mSearchEt = (EditText) findViewById(R.id.et_search);
		mSearchBtn = (Button) findViewById(R.id.btn_search);
		mShowOptionLl = (LinearLayout) findViewById(R.id.ll_show_option);
		// The advanced options start hidden.
		mShowOptionLl.setVisibility(View.GONE);
		mShowOptionIv = (ImageView) findViewById(R.id.iv_show_option);
		mShowOptionTv = (TextView) findViewById(R.id.tv_show_option);
		// The arrow and its label run the same toggle. It switches the options panel between
		// hidden and shown and updates the icon and text to match.
		mShowOptionIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShowOptionLl.getVisibility() == View.GONE) {
					mShowOptionIv.setImageResource(R.drawable.expander_ic_maximized);
					mShowOptionTv.setText("Скрыть дополнительные настройки");
					mShowOptionLl.setVisibility(View.VISIBLE);
				} else {
					mShowOptionIv.setImageResource(R.drawable.expander_ic_minimized);
					mShowOptionTv.setText("Показать дополнительные настройки");
					mShowOptionLl.setVisibility(View.GONE);
				}
			}
		});
		mShowOptionTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShowOptionLl.getVisibility() == View.GONE) {
					mShowOptionIv.setImageResource(R.drawable.expander_ic_maximized);
					mShowOptionTv.setText("Скрыть дополнительные настройки");
					mShowOptionLl.setVisibility(View.VISIBLE);
				} else {
					mShowOptionIv.setImageResource(R.drawable.expander_ic_minimized);
					mShowOptionTv.setText("Показать дополнительные настройки");
					mShowOptionLl.setVisibility(View.GONE);
				}
			}
		});
		
		mIncludeDirectoryCb = (CheckBox) findViewById(R.id.cb_include_directory);
		mIncludeSubdirectoryCb = (CheckBox) findViewById(R.id.cb_include_subdirectory);
		mCaseInsensitiveCb = (CheckBox) findViewById(R.id.cb_case_insensitive);
		mGreaterThanCb = (CheckBox) findViewById(R.id.cb_greater_than);
		mGreaterThanEt = (EditText) findViewById(R.id.et_greater_than);
		// Each filter checkbox enables its number field only while checked. The field's text is
		// read only if the box is checked at search time.
		mGreaterThanCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mGreaterThanEt.setEnabled(true);
				} else {
					mGreaterThanEt.setEnabled(false);
				}
			}
		});
		
		mLessThanCb = (CheckBox) findViewById(R.id.cb_less_than);
		mLessThanEt = (EditText) findViewById(R.id.et_less_than);
		mLessThanCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mLessThanEt.setEnabled(true);
				} else {
					mLessThanEt.setEnabled(false);
				}
			}
		});
		
		mOlderThanCb = (CheckBox) findViewById(R.id.cb_older_than);
		mOlderThanEt = (EditText) findViewById(R.id.et_older_than);
		mOlderThanCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mOlderThanEt.setEnabled(true);
				} else {
					mOlderThanEt.setEnabled(false);
				}
			}
		});
		
		mNewerThanCb = (CheckBox) findViewById(R.id.cb_newer_than);
		mNewerThanEt = (EditText) findViewById(R.id.et_newer_than);
		mNewerThanCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mNewerThanEt.setEnabled(true);
				} else {
					mNewerThanEt.setEnabled(false);
				}
			}
		});
		
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or all-space keyword makes the press do nothing.
				mSearchKeyword = mSearchEt.getText().toString().trim();
				if (mSearchKeyword != null && !mSearchKeyword.equals("")) {
					boolean isGreaterThan = mGreaterThanCb.isChecked();
					int greaterThanSize = 0;
					if (isGreaterThan) {
						try {
							// Text that fails to parse, including empty text, gives 0 for that
							// limit while the filter stays on.
							greaterThanSize = Integer.parseInt(mGreaterThanEt.getText().toString());
						} catch (Exception e) {
							greaterThanSize = 0;
						}
					}
					
					boolean isLessThan = mLessThanCb.isChecked();
					int lessThanSize = 0;
					if (isLessThan) {
						try {
							lessThanSize = Integer.parseInt(mLessThanEt.getText().toString());
						} catch (Exception e) {
							lessThanSize = 0;
						}
					}
					
					boolean isOlderThan = mOlderThanCb.isChecked();
					int olderThanDays = 0;
					if (isOlderThan) {
						try {
							olderThanDays = Integer.parseInt(mOlderThanEt.getText().toString());
						} catch (Exception e) {
							olderThanDays = 0;
						}
					}
					
					boolean isNewerThan = mNewerThanCb.isChecked();
					int newerThanDays = 0;
					if (isNewerThan) {
						try {
							newerThanDays = Integer.parseInt(mNewerThanEt.getText().toString());
						} catch (Exception e) {
							newerThanDays = 0;
						}
					}
					
					boolean isIncludeDirectory = mIncludeDirectoryCb.isChecked();
					boolean isIncludeSubdirectory = mIncludeSubdirectoryCb.isChecked();
					boolean isCaseInsensitive = mCaseInsensitiveCb.isChecked();
					
					// Each press starts a new task with the settings as they are at that moment.
					new SearchTask(isIncludeDirectory, isIncludeSubdirectory, isCaseInsensitive,
							       isGreaterThan, greaterThanSize, isLessThan, lessThanSize, 
							       isOlderThan, olderThanDays, isNewerThan, newerThanDays).execute();
				}
			}
		});
	}
}
