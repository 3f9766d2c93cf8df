/*
 * Lists the files kept in a fixed hidden folder on external storage and moves a tapped file back
 * to the folder its stored name records. Each stored name encodes the target folder with '$' for
 * '/', followed by the file name and ".afm". populate() decodes these names into row maps in the
 * shared static list, sorts them and starts CreateThumbnailsTask, which replaces the icons of
 * image rows with scaled bitmaps while holding the list's lock. onResume() posts populate(), and
 * the click listener renames a file out and drops its row. onPause() posts a pass that renames
 * every listed file into the encoded form.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HiddenFileListActivity extends Activity {

	/**
	 * Static, so rows outlive the activity instance; the list object is also the lock taken by
	 * populate(), the click handler and the thumbnail task. Each row maps file_icon (a resource
	 * id, later possibly a Drawable), file_name, key_unhide_path, hidden_name, file_extension and
	 * file_checked.
	 */
	static List<HashMap<String, Object>> mHiddenFileList = new ArrayList<HashMap<String, Object>>();
	static File mHiddenDir = new File("/sdcard/.adaoTeam/data/");
	
	ListView mHiddenFileListView;
	SimpleAdapter mHiddenFileListAdapter;
	
	/**
	 * Weak handle to the latest thumbnail task, which the task reads to see whether it was
	 * cancelled; populate() replaces it on each call.
	 */
	WeakReference<CreateThumbnailsTask> mCreateThumbnailsTaskRef;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// set layout and Title
		setContentView(R.layout.hidden_file_list);
		setTitle("Скрытые файлы");
		
		// init listView
		mHiddenFileListView = (ListView) findViewById(R.id.hidden_file_list);
		mHiddenFileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mHiddenFileListView.setItemsCanFocus(false);
		mHiddenFileListView.setFastScrollEnabled(true);
		mHiddenFileListView.setEmptyView(findViewById(R.id.tv_empty));
		mHiddenFileListAdapter = new SimpleAdapter(
				this,
				mHiddenFileList,
				R.xml.file_row,
				new String[]{"file_icon", "file_name", "file_checked"},
				new int[]{R.id.file_icon, R.id.file_name, R.id.file_checked}
				);
		// Drawable icons set by the thumbnail task are bound here; returning false for any other
		// value leaves SimpleAdapter's default binding, which handles the resource-id icon and the
		// Boolean checkbox.
		mHiddenFileListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				
				boolean result = false;
				
				if (data instanceof Drawable) {
					
					result = true;
					((ImageView) view).setImageDrawable((Drawable) data);
					
				}
				
				return result;
				
			}
		});
		mHiddenFileListView.setAdapter(mHiddenFileListAdapter);
		mHiddenFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Ignores a tap on a position that is no longer in the list.
				if (position < mHiddenFileList.size()) {
					
					String fileName = mHiddenFileList.get(position).get("file_name").toString();
					String fileFromPath = mHiddenDir.getAbsolutePath();
					String fileToPath = mHiddenFileList.get(position).get("key_unhide_path").toString();
					
					// A stored path outside /sdcard/, including the empty path of a name without
					// '$', restores the file into /sdcard/ itself.
					if (!fileToPath.startsWith("/sdcard/")) fileToPath = "/sdcard/";
					
					File from = new File(fileFromPath, mHiddenFileList.get(position).get("hidden_name").toString());
					File to = new File(fileToPath, fileName);
					
					// renameTo reports failure by returning false, and the row then stays listed.
					if (from.renameTo(to)) {
						
						synchronized (mHiddenFileList) {
							mHiddenFileList.remove(position);
						}
						mHiddenFileListAdapter.notifyDataSetChanged();
						Toast.makeText(
								HiddenFileListActivity.this,
								"Сделать видимым file: "+fileToPath+fileName,
								Toast.LENGTH_LONG
								).show();
						
					} else {
						
						Toast.makeText(
								HiddenFileListActivity.this,
								"Ошибка файла при смене с невидимого на видимый!",
								Toast.LENGTH_SHORT
								).show();
					
					}
					
				}
				
			}
		});
		
		if (mHiddenDir!=null && !mHiddenDir.exists()) mHiddenDir.mkdirs();
		
	}
	
	@Override
    protected void onResume() {

		super.onResume();

		// Posting runs populate() on the main thread after the resume call has finished, not
		// inside it.
		new Handler().post(new Runnable() {
            public void run() {
            	populate();
            }
		});
		
	}
	
	@Override
	protected void onPause() {

		super.onPause();

		// Runs after onPause() returns and renames each row's file to its '$'-encoded path plus
		// name plus ".afm": key_unhide_path "/sdcard/Music/" and name "a.mp3" give
		// "$sdcard$Music$a.mp3.afm". A file already in that form is renamed onto itself, and every
		// renameTo result is ignored.
		new Handler().post(new Runnable() {
            public void run() {
            	for (int i=0; i<mHiddenFileList.size(); i++) {
            		String fileName = mHiddenFileList.get(i).get("file_name").toString();
            		File from = new File(mHiddenDir, mHiddenFileList.get(i).get("hidden_name").toString());
            		File to = new File(
            				mHiddenDir,
            				mHiddenFileList.get(i).get("key_unhide_path").toString().replace("/", "$")+fileName+".afm"
            				);
					from.renameTo(to);
				}
            }
		});
		
	}

	void populate() {
		
		synchronized (mHiddenFileList) {

			mHiddenFileList.clear();
		
			File[] files = mHiddenDir.listFiles();
		
			if (files!=null) {
			
				for (File file: files) {
			
					String fileName = file.getName();
					// Everything up to and including the last '$' is the folder, so
					// "$sdcard$Music$a.mp3.afm" yields "/sdcard/Music/". With no '$', lastIndexOf
					// gives -1 and the path is empty.
					String fileToPath = fileName.substring(0, fileName.lastIndexOf("$")+1).replace("$", "/");
					// A name without the ".afm" suffix is shown as it is; onPause() gives it the encoded
					// form, with no path, so it is restored to /sdcard/.
					if (fileName.endsWith(".afm")) fileName = fileName.substring(fileName.lastIndexOf("$")+1, fileName.length()-4);
					// Text after the last '.'; a name with no dot yields the whole name as its
					// extension.
					String fileExtension = fileName.substring(fileName.lastIndexOf(".")+1);
	
					int imageId;
				
					// The first matching category wins, so an extension listed in two arrays gets
					// the earlier array's icon; anything unmatched gets the text icon.
					if (checkFileType(fileName, getResources().getStringArray(R.array.imageExtensions)))
						imageId = R.drawable.file_image;
					else if (checkFileType(fileName, getResources().getStringArray(R.array.webExtensions)))
						imageId = R.drawable.file_web;
					else if (checkFileType(fileName, getResources().getStringArray(R.array.packExtensions)))
						imageId = R.drawable.file_pack;
					else if (checkFileType(fileName, getResources().getStringArray(R.array.audioExtensions)))
						imageId = R.drawable.file_audio;
					else if (checkFileType(fileName, getResources().getStringArray(R.array.videoExtensions)))
						imageId = R.drawable.file_video;
					else if (fileExtension.toLowerCase().equals("pdf"))
						imageId = R.drawable.file_pdf;
					else if (fileExtension.toLowerCase().equals("apk"))
						imageId = R.drawable.file_apk;
					else
						imageId = R.drawable.file_text;
				
					HashMap<String,Object> fileRow = new HashMap<String,Object>();
					fileRow.put("file_icon", imageId);
					fileRow.put("file_name", fileName);
					fileRow.put("key_unhide_path", fileToPath);
					// The file keeps its encoded name on disk, so files of the same name from different
					// folders stay apart.
					fileRow.put("hidden_name", file.getName());
					fileRow.put("file_extension", fileExtension);
					// Feeds the row's checkbox view; false for every freshly loaded row.
					fileRow.put("file_checked", false);
	
					mHiddenFileList.add(fileRow);
			
					// Called once per file while the list is still being filled; the call after
					// sorting is the one that shows the final order.
					mHiddenFileListAdapter.notifyDataSetChanged();
				
				}
			
			}
		
			// Sorts case-insensitively on the shown name, so "b.txt" comes after "A.jpg".
			Collections.sort(mHiddenFileList, new Comparator<HashMap<String,Object>>() {
				@Override
				public int compare(HashMap<String,Object> m1, HashMap<String,Object> m2) {
					String s1 = m1.get("file_name").toString();
					String s2 = m2.get("file_name").toString();
					return s1.toLowerCase().compareTo(s2.toLowerCase());
				}
			});
		
		}
		
		mHiddenFileListAdapter.notifyDataSetChanged();
		
		// Started after sorting, so the task walks rows in displayed order; the weak reference is
		// stored before execute() so the task can read it.
		CreateThumbnailsTask task = new CreateThumbnailsTask();
		mCreateThumbnailsTaskRef = new WeakReference<CreateThumbnailsTask>(task);
		task.execute();
		
		setListViewAnimation(mHiddenFileListView);
		
	}
	
	/**
	 * Each row fades in while sliding down from one own height above, over 150 ms. The 0.5 delay
	 * starts each next row half a duration (75 ms) after the previous one.
	 */
	void setListViewAnimation(ListView v) {
		
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(150);
		set.addAnimation(animation);
		
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(150);
		set.addAnimation(animation);

		LayoutAnimationController controller =
			new LayoutAnimationController(set, 0.5f);
		
		v.setLayoutAnimation(controller);
		
		set.startNow();
		
	}
	
	/**
	 * Matches by suffix on the lower-cased name, so an entry with uppercase letters never matches.
	 * Stops at the first hit and returns false for an empty array.
	 */
	boolean checkFileType(String strFileName, String[] fileExtensions) {
		
		boolean result = false;
		
		for (String strExt : fileExtensions) if (strFileName.toLowerCase().endsWith(strExt)) {
			
			result = true;
			break;
		
		}
		
		return result;
		
	}
	
	String getFileMimeType(File file) {
		
		String fileName = file.getName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".")+1));
		
		// если тип неизвестен, определяем по спискам расширений
		if (mimeType==null) {
			mimeType = "*/*";
			if (checkFileType(fileName, getResources().getStringArray(R.array.imageExtensions))) {
				mimeType = "image/*";
			} else if (checkFileType(fileName, getResources().getStringArray(R.array.audioExtensions))) {
				mimeType = "audio/*";
			} else if (checkFileType(fileName, getResources().getStringArray(R.array.videoExtensions))) {
				mimeType = "video/*";
			} else if (checkFileType(fileName, getResources().getStringArray(R.array.webExtensions)) || checkFileType(fileName, new String[]{".txt"})) {
				mimeType = "text/*";
			}
		}
		
		return mimeType;
	
	}
	
	/**
	 * A helper AsyncTask that creates thumbnails for the hidden image files
	 *
	 */
	class CreateThumbnailsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// Holds the list's lock for the whole pass, so populate() and the click handler wait
			// until the thumbnails are done or the task stops.
			synchronized (mHiddenFileList) {
				
				for (int i=0; i<mHiddenFileList.size(); i++) {
					
					HashMap<String,Object> fileRow = mHiddenFileList.get(i);
					String strFileName = fileRow.get("file_name").toString();
		
					if (checkFileType(strFileName, getResources().getStringArray(R.array.imageExtensions))) {
						
						// Reads the file by its stored, encoded name, since file_name is only the
						// decoded display name.
						Drawable imageThumbnail = createImageThumbnail(mHiddenDir.getAbsolutePath() + "/" + fileRow.get("hidden_name"));
						fileRow.put("file_icon", imageThumbnail);
						
					}
	
					// Cancellation is checked after each row, so a cancelled task stops between
					// files rather than during a decode.
					if (mCreateThumbnailsTaskRef != null) {
						
		                CreateThumbnailsTask task = mCreateThumbnailsTaskRef.get();
		                if (task != null && task.isCancelled())
		                	return null;
		            
		            }
					
				}
				
			}
	
			return null;
		}
		
		@Override
		protected void onCancelled () {

			if (mCreateThumbnailsTaskRef != null) {
				
				mCreateThumbnailsTaskRef.clear();
				mCreateThumbnailsTaskRef = null;
			
			}
        }

        @Override
        public void onPostExecute(Void result) {

        	// Refreshes the list only for a task that is still reachable and not cancelled, then
        	// drops the reference.
        	if (mCreateThumbnailsTaskRef != null) {
                CreateThumbnailsTask task = mCreateThumbnailsTaskRef.get();
                if (task != null && !task.isCancelled()) {
                	
                	mHiddenFileListAdapter.notifyDataSetChanged();
                	
                	mCreateThumbnailsTaskRef.clear();
                
                }
            }
           
        }
		
		/**
		 * Falls back to the generic image icon when decoding yields null or throws an Error such
		 * as running out of memory.
		 */
		Drawable createImageThumbnail(String filePath) {
			
			Drawable imageThumbnail = getResources().getDrawable(R.drawable.file_image);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Get the resolution of the bitmap without allocating the memory
			options.inJustDecodeBounds = true;
			options.outWidth = 0;
			options.outHeight = 0;
			options.inSampleSize = 1;
			BitmapFactory.decodeFile(filePath, options);
	
			final int targetResolution = 40;
	
			// Integer division: a 1600x1200 image gives max(30, 40) = 40. Images under 40 px on
			// both sides give 0, which BitmapFactory treats like 1.
			int scaleFactor = Math.max(options.outHeight/targetResolution, options.outWidth/targetResolution);
	
			//setting inSampleSize value allows to load a scaled down version of the original image
			options.inSampleSize = scaleFactor;
			
			//inJustDecodeBounds set to false to load the actual bitmap
			options.inJustDecodeBounds = false;
	
			Bitmap bitmap = null;
			
			try {
				
				bitmap = BitmapFactory.decodeFile(filePath, options);
		
			}
			catch(Error e) {
				
			}
			
			if (bitmap != null) {
			
				imageThumbnail = new BitmapDrawable(bitmap);
			
			}
			
			return imageThumbnail;
			
		}
		
	}
	
}
