/*
 * Shows a list of file paths passed in through the launching intent, with one row per file giving
 * its icon, size, modification time and a short permission string, and lets the user open a file
 * or its folder. onCreate turns the string array extra into File objects and calls populate. After
 * a short delay, populate rebuilds the shared row list and starts a background task. That task
 * walks the same rows, swaps the icon of image files for a decoded thumbnail, and then refreshes
 * the adapter. Tapping a row records its position so the options dialog knows which row to act on.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SearchResultActivity extends Activity{

	ListView mSearchResultLv;
	/**
	 * Row maps backing the adapter, keyed by the names bound in onCreate plus file_extension; the
	 * thumbnail task rewrites file_icon entries in place.
	 */
	List<HashMap<String, Object>> mSearchResultList;
	SimpleAdapter mSearchResultListAdapter;
	/**
	 * Handle to the running thumbnail task, so populate can cancel it and the task can check
	 * whether it has been cancelled.
	 */
	WeakReference<CreateThumbnailsTask> mCreateThumbnailsTaskRef;
	File[] mSearchResultArray;
	/**
	 * Index into mSearchResultList of the last tapped row, read later by the dialog click handler.
	 */
	int mPressedResultPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_result);
		setTitle("Файловый менеджер - Результаты поиска");
		mSearchResultList = new ArrayList<HashMap<String,Object>>();
		mSearchResultLv = (ListView)findViewById(R.id.lv_search_result);
		mSearchResultLv.setItemsCanFocus(false);
		mSearchResultLv.setFastScrollEnabled(true);

		mSearchResultLv.setEmptyView(findViewById(R.id.tv_empty));
		mSearchResultListAdapter = new SimpleAdapter(this, mSearchResultList, R.xml.file_row, new String[] {
				"file_icon", 
				"file_name", 
				"file_size", 
				"file_last_modified",
				"file_permission",
		}, new int[] {
				R.id.file_icon, 
				R.id.file_name, 
				R.id.file_size, 
				R.id.file_last_modified,
				R.id.file_permission,
		});

		// file_icon holds an int resource id at first, which SimpleAdapter binds by default; once
		// a thumbnail Drawable replaces it, this binder sets it and returns true so the default
		// binding is skipped.
		mSearchResultListAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean bound = false;
				if (data instanceof Drawable) {
					((ImageView) view).setImageDrawable((Drawable) data);
					bound = true;
				}
				return bound;
			}
		});

		mSearchResultLv.setAdapter(mSearchResultListAdapter);
		mSearchResultLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				if (position<mSearchResultList.size()){
					mPressedResultPos = position;
					// showDialog builds the dialog once through onCreateDialog and reuses it, so
					// the click handler reads mPressedResultPos at click time instead of capturing
					// the row.
					showDialog(DIALOG_FILE_OPTIONS);
				}
			}
		});

		//get search result file list
		Intent intent = getIntent();
		if (intent!=null) {
			Bundle extras = intent.getExtras();
			// If the extra is absent, mSearchResultArray stays null and populate produces an empty
			// list.
			String[] searchResultFiles = extras.getStringArray("bundle_search_result");

			if (searchResultFiles!=null) {
				mSearchResultArray = new File[searchResultFiles.length];
				for (int i=0; i<searchResultFiles.length; i++) {
					mSearchResultArray[i] = new File(searchResultFiles[i]);
				}
			}
		}
		populate();
	}

	static final int DIALOG_FILE_OPTIONS = Constants.DIALOG_SEARCH_RESULT_OPTION;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;

		switch(id) {
			case DIALOG_FILE_OPTIONS:
				// Item 0 opens a regular file in an external app or browses into a directory; item
				// 1 browses the parent folder.
				final CharSequence[] items = { "Открыть файл", "Открыть Каталог"};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						// file_name stores the full absolute path, not just the name, so it can be
						// turned back into a File.
						String fileLongPath = mSearchResultList.get(mPressedResultPos).get("file_name").toString();
						File f = new File(fileLongPath);
						if(item==0) {
							if (f.isFile()) {
								openFile(f);
							} else {
								// Cleared before every launch of FileListActivity from here,
								// together with the bundle_path extra.
								FileListActivity.mIsBundleEmpty = false;
								Intent i = new Intent();
								i.setClass(SearchResultActivity.this, FileListActivity.class);
								i.putExtra("bundle_path", fileLongPath);
								startActivity(i);
							}
						}
						if(item==1) {
							FileListActivity.mIsBundleEmpty = false;
							Intent i = new Intent();
							i.setClass(SearchResultActivity.this, FileListActivity.class);
							// For a path with no parent, getParent returns null and the extra is
							// null.
							i.putExtra("bundle_path", f.getParent());
							startActivity(i);
						}
					}
				});
				d = builder.create();
			break;

		default:
			d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	void openFile(File file){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// If no installed app handles this type, startActivity throws and a toast is shown
		// instead.
		intent.setDataAndType(Uri.fromFile(file), getFileMimeType(file));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), "Тип файла не найден!",Toast.LENGTH_SHORT).show();
		}
	}

	void populate() {
		// Asks any thumbnail task from an earlier call to stop, and drops the reference before the
		// rows are rebuilt.
		if (mCreateThumbnailsTaskRef!=null && mCreateThumbnailsTaskRef.get()!=null) {
			mCreateThumbnailsTaskRef.get().cancel(true);
			mCreateThumbnailsTaskRef.clear();
			mCreateThumbnailsTaskRef = null;
		}

		// Rows are built on the main thread's Handler 200 ms later, after onCreate has returned.
		new Handler().postDelayed(new Runnable() { 
			public void run() { 
				String tempFileLongPath;
				int tempFileIcon;
				String tempFileSize;
				String tempFileLastModified;
				String tempFilePermission;
				String tempExtension;

				// Rebuilds from scratch, so calling populate again does not duplicate rows.
				mSearchResultList.clear();
				if (mSearchResultArray!=null) {
					for(File f : mSearchResultArray) {
						tempFileLongPath = f.getAbsolutePath();

						if (f.isDirectory()){
							tempFileIcon = R.drawable.afm_medium;
							File[] children = f.listFiles();
							// listFiles returns null when the directory cannot be listed, so the
							// size text falls back to the unknown value.
							if (f.canRead() && children != null) 
								tempFileSize = children.length + " Файлов и папок";
							else 
								tempFileSize = "Неизвестно";

							tempFilePermission = getFilePermission(true, f.canRead(), f.canWrite());
							// Directories get a fixed extension value instead of a suffix from the
							// path.
							tempExtension = "0A0";
						} else {
							tempFileSize = getFormatedFileSize(f.length());
							tempFilePermission = getFilePermission(false, f.canRead(), f.canWrite());
							// Takes the text after the last dot; with no dot, lastIndexOf is -1
							// and the whole path is kept, so /sdcard/README gives /sdcard/README.
							tempExtension = tempFileLongPath.substring(tempFileLongPath.lastIndexOf(".")+1);

							// Checks run in order and the first match picks the icon; pdf and apk
							// are compared with the exact extension, and anything unmatched gets
							// the text icon.
							if (checkFileType(tempFileLongPath, getResources().getStringArray(R.array.imageExtensions))) {
								tempFileIcon = R.drawable.file_image;
							} else if (checkFileType(tempFileLongPath, getResources().getStringArray(R.array.webExtensions))) {
								tempFileIcon = R.drawable.file_web;
							} else if (checkFileType(tempFileLongPath, getResources().getStringArray(R.array.packExtensions))) {
								tempFileIcon = R.drawable.file_pack;
							} else if (checkFileType(tempFileLongPath, getResources().getStringArray(R.array.audioExtensions))) {
								tempFileIcon = R.drawable.file_audio;
							} else if (checkFileType(tempFileLongPath, getResources().getStringArray(R.array.videoExtensions))) {
								tempFileIcon = R.drawable.file_video;
							} else if (tempExtension.toLowerCase().equals("pdf")) {
								tempFileIcon = R.drawable.file_pdf;
							} else if (tempExtension.toLowerCase().equals("apk")) {
								tempFileIcon = R.drawable.file_apk;
							} else {
								tempFileIcon = R.drawable.file_text;
							}
						}
						tempFileLastModified = getFileLastModified(f.lastModified());
						HashMap<String, Object> fileRow = new HashMap<String, Object>();
						// Stored as a resource id; the thumbnail task may later replace it with a
						// Drawable.
						fileRow.put("file_icon", tempFileIcon);
						fileRow.put("file_name",tempFileLongPath);
						fileRow.put("file_size", tempFileSize);
						fileRow.put("file_last_modified", tempFileLastModified);
						fileRow.put("file_permission", tempFilePermission);
						fileRow.put("file_extension", tempExtension);
						mSearchResultList.add(fileRow);
						mSearchResultListAdapter.notifyDataSetChanged();
					}
				}

				mSearchResultListAdapter.notifyDataSetChanged();
				// Started only after the list is filled, since it iterates mSearchResultList; the
				// reference is kept so populate and the task itself can see cancellation.
				CreateThumbnailsTask task = new CreateThumbnailsTask();
				mCreateThumbnailsTaskRef = new WeakReference<CreateThumbnailsTask>(task);
				task.execute();
			} 
		}, 200); 

	}

	/**
	 * Builds " | drw" for a readable, writable directory or " | -r-" for a read-only file.
	 */
	String getFilePermission(boolean isDir, boolean isReadable, boolean isWritable){
		String permission = "-";
		if (isDir) permission = "d";

		if (isReadable)
			permission = permission + "r";
		else
			permission = permission + "-";

		if (isWritable)
			permission = permission + "w";
		else
			permission = permission + "-";

		return " | "+permission;

	}

	/**
	 * Takes a path or file name and tests its lowercased end against each entry as given. Entries
	 * must be lowercase to match.
	 */
	boolean checkFileType(String fileName, String[] fileExtensions){
		boolean isFoundType = false;

		// Stops at the first match; an empty array gives false.
		for (String fileExtension : fileExtensions)
			if (fileName.toLowerCase().endsWith(fileExtension)) {
				isFoundType = true;
				break;
			}
		return isFoundType;
	}

	String getFileLastModified(long t){
		// Month, day, two-digit year and 24-hour time, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
		return sdf.format(new Date(t));
	}

	String getFileMimeType(File f){
		String fileName = f.getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".")+1));
		if (type == null) {
			type = "*/*";
			if (checkFileType(fileName, getResources().getStringArray(R.array.imageExtensions))) {
				type = "image/*";
			} else if (checkFileType(fileName, getResources().getStringArray(R.array.audioExtensions))) {
				type = "audio/*";
			} else if (checkFileType(fileName, getResources().getStringArray(R.array.videoExtensions))) {
				type = "video/*";
			} else if (checkFileType(fileName, getResources().getStringArray(R.array.webExtensions))||checkFileType(fileName, new String[]{".txt"})) {
				type = "text/*";
			}
		}
		return type;
	}

	Double roundDouble(double val, int precision){
		double factor = Math.pow(10, precision);
		// Rounds half up: 1.456 with precision 2 gives floor(145.6 + 0.5) / 100 = 1.46.
		return Math.floor(val * factor + 0.5) / factor;
	}

	String getFormatedFileSize(long size){
		String formatedSize;
		// 1048576 is 1024*1024: 1572864 bytes gives 1.5M, 2048 gives 2.0K, and 500 gives 500B.
		if (size>=1048576){
			formatedSize = roundDouble((double)size/1048576,2)+"M";
		} else if(size<1048576 && size>=1024){
			formatedSize = roundDouble((double)size/1024,2)+"K";
		} else {
			formatedSize = size + "B";
		}
		return formatedSize;
	}

	/**
	 * Runs off the main thread over the same rows populate filled, replacing file_icon for image
	 * paths.
	 */
	class CreateThumbnailsTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Holds the row list's monitor for the whole pass.
			synchronized (mSearchResultList) {
				for (int i=0; i<mSearchResultList.size(); i++) {
					HashMap<String, Object> item = mSearchResultList.get(i);
					String path = item.get("file_name").toString();
					if (checkFileType(path, getResources().getStringArray(R.array.imageExtensions))) {
						Drawable imageThumbnail = createImageThumbnail(path);
						item.put("file_icon", imageThumbnail);
					}
					// After each row, checks through the shared reference whether the task was
					// cancelled, and ends the pass early if so.
					if (mCreateThumbnailsTaskRef!=null) {
						CreateThumbnailsTask task = mCreateThumbnailsTaskRef.get();
						if (task!=null && task.isCancelled()) {
							break;
						}
					}
				}
				return null;
			}
		}

		@Override
		protected void onCancelled() {
			// Drops the shared reference so the next populate finds no task to cancel.
			if (mCreateThumbnailsTaskRef!=null) {
				mCreateThumbnailsTaskRef.clear();
				mCreateThumbnailsTaskRef = null;
			}
		}

		@Override
		public void onPostExecute(Void results) {
			if (mCreateThumbnailsTaskRef!=null) {
				CreateThumbnailsTask task = mCreateThumbnailsTaskRef.get();
				// Refreshes the list once, after all thumbnails are set, and only if the task was
				// not cancelled.
				if (task!=null && !task.isCancelled()) {
					mSearchResultListAdapter.notifyDataSetChanged();
					mCreateThumbnailsTaskRef.clear();
				}
			}
		}

		Drawable createImageThumbnail(String path) {
			Drawable imageThumbnail = getResources().getDrawable(R.drawable.file_image);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image dimensions; no pixels are decoded.
			opts.inJustDecodeBounds = true;
			opts.outWidth = 0; 
			opts.outHeight = 0;
			opts.inSampleSize = 128;
			BitmapFactory.decodeFile(path, opts);

			// Aims for roughly 40 pixels on the longer side: 4000x3000 gives w=100 and h=75, so
			// the sample size is 100; images under 40 px give 0, which the decoder treats as 1.
			int w = opts.outWidth / 40;
			int h = opts.outHeight / 40;
			opts.inSampleSize = Math.max(h, w);
			opts.inJustDecodeBounds = false;

			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			// If decoding fails, the generic image icon is kept.
			if (bitmap!=null) {
				imageThumbnail = new BitmapDrawable(bitmap);
			}
			return imageThumbnail;
		}
	}

}
