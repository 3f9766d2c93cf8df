/*
 * Lists one directory at a time and runs file operations on its entries: browsing, back and
 * forward history, multi-select, copy, move, delete, rename, sorting, zip, unzip and image
 * thumbnails. Most state lives in static fields, so the current folder, history, clipboard and
 * sort order are shared by the listeners, the reused dialogs and the background tasks, and they
 * outlive one activity instance. Every change of folder goes through browseTo, which records
 * history and calls populate; populate rebuilds mFileList on the main thread after a short delay,
 * sorts it and starts a thumbnail task. Copy and move first fill mSrcFileList, and paste then
 * checks the target for name clashes and asks about them one at a time before CopyTask or
 * doMoveSelectedFile runs. Each operation ends by calling browseTo on the current folder, which
 * also sends a media-mounted broadcast when mIsSdcardChanged was set.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Activity untuk menampilkan daftar file manager.
 * 
 */
public class FileListActivity extends Activity {
	ListView mFileListView;
	/**
	 * Binds the rows of the shared mFileList by key; any change to mFileList, including flipped
	 * check flags and new thumbnail icons, needs notifyDataSetChanged before the list view redraws
	 * it.
	 */
	SimpleAdapter mFileListAdapter;
	/**
	 * One HashMap per directory entry with the keys file_icon, file_name, file_size,
	 * file_last_modified, file_permission, file_extension and file_checked. Rows are addressed by
	 * list position, so stored indices such as mLongPressedFileId point into this list in its
	 * sorted order and become stale after a relist. populate and CreateThumbnailsTask both
	 * synchronize on this list object.
	 */
	static List<HashMap<String, Object>> mFileList = new ArrayList<HashMap<String, Object>>();
	/**
	 * mLongPressedFileId is the row index of the last long-pressed entry and is what the context,
	 * rename, detail, delete and zip code act on; populate also scrolls to it outside history
	 * moves. mSelectedFileNumber counts checked rows and is reset to 0 when multi-select is turned
	 * off.
	 */
	static int mLongPressedFileId, mSelectedFileNumber;
	/**
	 * Folder being shown. It starts at /sdcard and browseTo replaces it only when the target is a
	 * directory.
	 */
	static File mCurrFile = new File("/sdcard");
	/**
	 * Index into mNavHistory. After ordinary navigation it equals the history size, one past the
	 * last entry, which is why going back subtracts 2 in that case; after a history move it is the
	 * index of the entry being shown.
	 */
	static int mNavPosition = 0;
	/**
	 * History of visited folders as absolute paths. When a folder is left, its entry gets "#" plus
	 * the scroll position appended, e.g. "/sdcard#5", which back and forward later split apart
	 * again.
	 */
	static ArrayList<String> mNavHistory = new ArrayList<String>();
	/**
	 * True while moving through history with back or forward; browseTo then leaves the history
	 * untouched, and the next ordinary navigation first cuts the entries after mNavPosition and
	 * clears this flag.
	 */
	static boolean mIsNavMode = false;
	/**
	 * Row position saved with the folder being left, and the row populate scrolls to when the
	 * listing comes from a history move.
	 */
	static int mPreviousPosition = 0;
	/**
	 * When true, taps flip a row's file_checked flag instead of opening it. browseTo switches it
	 * off on every folder change, which also clears all checks.
	 */
	static boolean mIsMultiSelect = false;
	/**
	 * Clipboard of files picked by copy or move, as absolute File objects. Paste reads it; the
	 * confirmation dialogs may remove entries, and CopyTask and doMoveSelectedFile empty it when
	 * they finish.
	 */
	static ArrayList<File> mSrcFileList = new ArrayList<File>();
	/**
	 * Selects what paste does with the clipboard: true copies through CopyTask, false moves
	 * through doMoveSelectedFile.
	 */
	static boolean mIsCopy = true;
	/**
	 * Clipboard files whose names already exist in the paste target. The confirmation dialogs take
	 * them from the end of the list, one file per dialog, until it is empty.
	 */
	static ArrayList<File> mRepeatedFileList = new ArrayList<File>();
	/**
	 * The clash named in the copy or move confirmation message, taken from the end of
	 * mRepeatedFileList; onPrepareDialog shows an empty name when it is null.
	 */
	static File mFileToOverwrite;
	/**
	 * Set after any operation that changes files; the next browseTo sends ACTION_MEDIA_MOUNTED for
	 * the external storage directory and resets it to false.
	 */
	static boolean mIsSdcardChanged = false;
	/**
	 * Name typed in the rename dialog that matched an existing entry, kept for the overwrite
	 * confirmation and its message.
	 */
	static String mFileNameToRename;
	/**
	 * Set once the launching intent's bundle_path extra has been read, so later calls to onResume
	 * keep the current folder instead of jumping back to that path.
	 */
	static boolean mIsBundleEmpty = false;
	/**
	 * One of the Constants.SORT_BY_* codes for name, size, date or type, each ascending or
	 * descending.
	 */
	static int mSortBy = Constants.SORT_BY_NAME_ASCE;
	/**
	 * mSrcFile is the folder the clipboard was taken from and paste refuses a target equal to it;
	 * mDestFile is the paste target that CopyTask, doMoveSelectedFile and the clash check read.
	 */
	static File mSrcFile, mDestFile;
	/**
	 * Weak reference to the latest thumbnail task; populate cancels through it before a new
	 * listing, and the task's own callbacks clear it.
	 */
	WeakReference<CreateThumbnailsTask> mCreateThumbnailsTaskRef;

	/**
	 * Builds the list view and wires every button to the same actions as the options menu; no
	 * listing happens here, since onResume calls browseTo on each resume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);
		
		mFileListView = (ListView) findViewById(R.id.file_list);
		// Multiple-choice mode is switched on, but the checked state shown in each row comes from
		// the row's file_checked value bound by the adapter.
		mFileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mFileListView.setItemsCanFocus(false);
		mFileListView.setFastScrollEnabled(true);
		// Keys and view ids pair up by position in the two arrays; file_extension stays in the row
		// only for the type sort and is not bound to a view.
		mFileListAdapter = new SimpleAdapter(this, mFileList, R.xml.file_row, 
				new String[] {"file_icon", "file_name", "file_size", 
						"file_last_modified", "file_permission", 
						"file_checked"},
				new int[] {R.id.file_icon, R.id.file_name, R.id.file_size, 
						R.id.file_last_modified, R.id.file_permission, 
						R.id.file_checked});
		// Integer icon ids in file_icon are bound by SimpleAdapter itself; this binder takes over
		// only when CreateThumbnailsTask has put a Drawable there, and returns false otherwise so
		// default binding still applies.
		mFileListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean isBind = false;
				if (data instanceof Drawable) {
					((ImageView) view).setImageDrawable((Drawable) data);
			        isBind = true;
				}
				return isBind;
			}
		});
		mFileListView.setAdapter(mFileListAdapter);
		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= mFileList.size()) return; // ignore positions beyond the file list
				if (!mIsMultiSelect) {
					// The row name is resolved against mCurrFile; browseTo enters it when it is a
					// folder and otherwise hands it to openFile.
					File file = new File(mCurrFile, mFileList.get(position).get("file_name").toString());
					// drop the forward history
					if (mIsNavMode) {
						mNavHistory.subList(mNavPosition + 1, mNavHistory.size()).clear();
						mIsNavMode = false;
					}
					// Saved so browseTo can store this row as the scroll position of the folder
					// being left, restored when coming back through history.
					mPreviousPosition = position;
					browseTo(file);
				} else {
					// Flips the flag in the row map and moves mSelectedFileNumber with it; copy,
					// move and delete use that count to refuse an empty selection.
					boolean isChecked = (Boolean) mFileList.get(position).get("file_checked");
					mFileList.get(position).put("file_checked", !isChecked);
					mFileListAdapter.notifyDataSetChanged();
					if (!isChecked) {
						mSelectedFileNumber++;
					} else {
						mSelectedFileNumber--;
					}
				}
			}
		});
		mFileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= mFileList.size()) return false; // ignore positions beyond the file list
				// Stored because the context dialogs are built once and reused; every item in them
				// reads this index to find its row.
				mLongPressedFileId = position;
				File file = new File(mCurrFile, mFileList.get(position).get("file_name").toString());
				// Folders and files get different context dialogs.
				if (file.isDirectory()) {
					showDialog(Constants.DIALOG_CONTEXT_DIR);
				} else {
					showDialog(Constants.DIALOG_CONTEXT_FILE);
				}
				return true;
			}
		});
		
		// Hook up button presses to the appropriate event handler
		Button buttonHome = (Button) findViewById(R.id.btn_home);
		buttonHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { navigateToHome(); }
		});
		Button buttonParent = (Button) findViewById(R.id.btn_parent);
		buttonParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { navigateToParent(); }
		});
		Button buttonMultiSelect = (Button) findViewById(R.id.btn_multi_select);
		buttonMultiSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { toggleMultiSelect(); }
		});
		Button buttonEdit = (Button) findViewById(R.id.btn_edit);
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { showDialog(Constants.DIALOG_EDIT); }
		});
		Button buttonBookmark = (Button) findViewById(R.id.btn_bookmark);
		buttonBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Bookmarks open in a separate activity; nothing is passed to it.
				Intent intent = new Intent();
				intent.setClass(FileListActivity.this, BookmarkActivity.class);
				startActivity(intent);
			}
		});
		Button buttonSearch = (Button) findViewById(R.id.btn_search);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Search gets the current folder's absolute path in the bundle_path extra, the
				// same key onResume reads for a starting folder.
				Intent intent = new Intent();
				intent.setClass(FileListActivity.this, SearchActivity.class);
				intent.putExtra("bundle_path", mCurrFile.getAbsolutePath());
				startActivity(intent);
			}
		});
		Button buttonCreate = (Button) findViewById(R.id.btn_create);
		buttonCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { showDialog(Constants.DIALOG_CREATE); }
		});
		Button buttonBack = (Button) findViewById(R.id.btn_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { navigateToBack(); }
		});
		Button buttonForward = (Button) findViewById(R.id.btn_forward);
		buttonForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { navigateToForward(); }
		});
		Button buttonSort = (Button) findViewById(R.id.btn_sort);
		buttonSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { showDialog(Constants.DIALOG_SORT); }
		});
		Button buttonRefresh = (Button) findViewById(R.id.btn_refresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { browseTo(mCurrFile); }
		});
		Button buttonHelp = (Button) findViewById(R.id.btn_help);
		buttonHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { showDialog(Constants.DIALOG_HELP); }
		});
		
		registerForContextMenu(mFileListView);
	}
	
	/**
	 * Reads bundle_path from the launching intent only on the first resume, guarded by
	 * mIsBundleEmpty, and falls back to /sdcard when the extra is missing or the folder does not
	 * exist. Every resume then relists mCurrFile, so changes made by other activities appear.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Bundle extras = getIntent().getExtras(); 
		if (extras != null && !mIsBundleEmpty) {
			String path = extras.getString("bundle_path");
			if (path != null) {
				mCurrFile = new File(path);
				if (mCurrFile == null || !mCurrFile.exists()) {
					Toast.makeText(this, "Каталог " + path + " еще не создан!", 
							Toast.LENGTH_LONG).show();
					mCurrFile = new File("/sdcard");
				}
			} else {
				mCurrFile = new File("/sdcard");
			}
			mIsBundleEmpty = true;
		}
		
		// Runs whether or not an extra was read, so returning from search or bookmarks relists the
		// folder.
		browseTo(mCurrFile);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Items mirror the toolbar buttons; only the create entry checks write permission on the
	 * current folder before showing its dialog, while the create button shows it directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_multi_select:
			toggleMultiSelect();
			handled = true;
			break;
		case R.id.menu_edit:
			showDialog(Constants.DIALOG_EDIT);
			handled = true;
			break;
		case R.id.menu_sort:
			showDialog(Constants.DIALOG_SORT);
			handled = true;
			break;
		case R.id.menu_create:
			// canWrite is checked on mCurrFile, the folder the new directory would be made in.
			if (mCurrFile.canWrite()) {
				showDialog(Constants.DIALOG_CREATE);
			} else {
				Toast.makeText(this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
			}
			handled = true;
			break;
		case R.id.menu_bookmark:
			Intent intent = new Intent();
			intent.setClass(this, BookmarkActivity.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.menu_search:
			Intent searchIntent = new Intent();
			searchIntent.setClass(this, SearchActivity.class);
			searchIntent.putExtra("bundle_path", mCurrFile.getAbsolutePath());
			startActivity(searchIntent);
			handled = true;
			break;
		case R.id.menu_help:
			showDialog(Constants.DIALOG_HELP);
			handled = true;
			break;
		case R.id.menu_exit:
			finish();
			// Force stop of even the background processes
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			am.restartPackage("com.lanlanix.android.afm");
			handled = true;
			break;
		}
		// Unhandled ids fall through to the default menu handling.
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The back key steps through history exactly like navigateToBack; when mNavPosition is 0
	 * nothing is handled and the default handling, which finishes the activity, runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mNavPosition > 0) {
				mIsNavMode = true;
				// Example: history ["/sdcard#3", "/sdcard/DCIM"] with mNavPosition 2 equal to its
				// size gives index 0, opening /sdcard and scrolling to row 3; that entry is sure
				// to have a "#" because browseTo wrote it on leaving.
				if(mNavPosition > 1 && mNavPosition == mNavHistory.size()) {
					mNavPosition -= 2;
					String[] position = mNavHistory.get(mNavPosition).split("#");
					File file = new File(position[0]);
					mPreviousPosition = Integer.parseInt(position[1]);
					browseTo(file);
				} else {
					mNavPosition--;
					String[] position = mNavHistory.get(mNavPosition).split("#");
					File file = new File(position[0]);
					if (position.length > 1) {
						mPreviousPosition = Integer.parseInt(position[1]);
					} else {
						mPreviousPosition = 0;
					}
					browseTo(file);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each case builds a dialog once; list-style dialogs map the clicked position to an action, so
	 * row order in each menu list must match the position tests in its click handler.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater = null;
		
		// showDialog builds each dialog once per activity and reuses it, so per-use text is set
		// in onPrepareDialog.
		switch(id) {
		// Create-folder dialog: the typed name is checked against the current listing and then
		// made with mkdir in mCurrFile.
		case Constants.DIALOG_CREATE:
			inflater = LayoutInflater.from(this);
			final View createView = inflater.inflate(R.layout.create, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.ui_dialog_create_title)
			.setView(createView)
			.setPositiveButton(getString(R.string.ui_dialog_create_positive_button_label), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					StringBuffer message = new StringBuffer();
					EditText etNewDirName = (EditText) createView.findViewById(R.id.et_new_dir_name);
					String newDirName = etNewDirName.getText().toString();
					// check the duplication
					for (HashMap<String, Object> fileRow : mFileList) {
						if (fileRow.get("file_name").toString().equals(newDirName)) {
							message.append(newDirName)
								   .append(" Уже существует!");
							Toast.makeText(FileListActivity.this, message, Toast.LENGTH_LONG).show();
							return;
						}
					}
					// mkdir returns false when the folder cannot be made, for example an invalid
					// name or no write access; only success relists the folder.
					File newDir = new File(mCurrFile, newDirName);
					if (newDir.mkdir()) {
						message.append("Создать каталог ")
							   .append(newDirName).append(" Успешно!");
						Toast.makeText(FileListActivity.this, message, Toast.LENGTH_LONG).show();
						browseTo(mCurrFile);
					} else {
						message.append("Создать каталог ")
							   .append(newDirName)
							   .append(" Ошибка, проверьте введенное имя!");
						Toast.makeText(FileListActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}).setNegativeButton(getString(R.string.dialog_btn_label_cancel), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CREATE);
				}
			})
			.create();
			break;
		// Edit menu for the multi-select workflow, shown from the edit button or menu.
		case Constants.DIALOG_EDIT:
			inflater = LayoutInflater.from(this);
			final View editMenuView = inflater.inflate(R.layout.edit, null);
			// Row order fixes the positions tested below: 0 copy, 1 move, 2 paste, 3 delete, 4
			// select all.
			List<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> menuRow = new HashMap<String, Object>();
			menuRow.put("menu_icon", R.drawable.menu_copy);
			menuRow.put("menu_name", getString(R.string.menu_copy));
			menuList.add(menuRow);
			menuRow = new HashMap<String, Object>();
			menuRow.put("menu_icon", R.drawable.menu_move);
			menuRow.put("menu_name", getString(R.string.menu_move));
			menuList.add(menuRow);
			menuRow = new HashMap<String, Object>();
			menuRow.put("menu_icon", R.drawable.menu_paste);
			menuRow.put("menu_name", getString(R.string.menu_paste));
			menuList.add(menuRow);
			menuRow = new HashMap<String, Object>();
			menuRow.put("menu_icon", R.drawable.menu_delete);
			menuRow.put("menu_name", getString(R.string.menu_delete));
			menuList.add(menuRow);
			menuRow = new HashMap<String, Object>();
			menuRow.put("menu_icon", R.drawable.menu_select_all);
			menuRow.put("menu_name", getString(R.string.menu_select_all));
			menuList.add(menuRow);
			
			ListView listEditMenu = (ListView) editMenuView.findViewById(R.id.edit_list);
			SimpleAdapter menuAdapter = new SimpleAdapter(
					this, 
					menuList, 
					R.xml.menu_row,
					new String[] {"menu_icon", "menu_name"},
					new int[] {R.id.menu_icon, R.id.menu_name});
			listEditMenu.setAdapter(menuAdapter);
			listEditMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog is dismissed before any action, so later dialogs such as the
					// delete confirmation can open on top.
					FileListActivity.this.dismissDialog(Constants.DIALOG_EDIT);
					if (position == 0) { // COPY
						if (mSelectedFileNumber == 0) {
							Toast.makeText(FileListActivity.this, 
									R.string.no_file_selected, Toast.LENGTH_SHORT).show();
							return;
						}
						mIsCopy = true;
						// The current folder becomes the source and the checked rows go to the
						// clipboard; -1 means no single row, and with multi-select off the count
						// check above has already returned. Leaving multi-select afterwards clears
						// the checks while mSrcFileList keeps the files.
						mSrcFile = mCurrFile;
						populateSrcFileList(-1);
						toggleMultiSelect();
					}
					if (position == 1) { // MOVE
						if (mSelectedFileNumber == 0) {
							Toast.makeText(FileListActivity.this, 
									R.string.no_file_selected, Toast.LENGTH_SHORT).show();
							return;
						}
						// Move renames files out of the source folder, so that folder must be
						// writable.
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, 
									R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						mIsCopy = false;
						mSrcFile = mCurrFile;
						populateSrcFileList(-1);
						toggleMultiSelect();
					}
					if (position == 2) { // PASTE
						if (mSrcFileList.size() == 0) {
							Toast.makeText(FileListActivity.this, 
									R.string.no_file_in_clipboard, Toast.LENGTH_SHORT).show();
							return;
						}
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, 
									R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						// The folder on screen is the paste target; pasting into the folder the
						// clipboard came from is refused before the clash check.
						mDestFile = mCurrFile;
						if (mDestFile.equals(mSrcFile)) {
							Toast.makeText(FileListActivity.this, 
									R.string.paste_file_into_other_directory, Toast.LENGTH_SHORT).show();
							return;
						}
						if (mIsCopy) {
							prepareCopySelectedFile();
						} else {
							prepareMoveSelectedFile();
						}
					}
					if (position == 3) { // DELETE
						if (mSelectedFileNumber == 0) {
							Toast.makeText(FileListActivity.this, 
									R.string.no_file_selected, Toast.LENGTH_SHORT).show();
							return;
						}
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, 
									R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						// The confirmation message is built in onPrepareDialog from the checked
						// rows; the positive button then calls deleteSelectedFile.
						showDialog(Constants.DIALOG_CONFIRM_DELETE);
					}
					if (position == 4) { // SELECT ALL
						// Runs on a later turn of the main loop, after the dismissal above; it
						// turns multi-select on if needed and counts only rows that were not yet
						// checked, so the count ends equal to the number of rows.
						new Handler().post(new Runnable() {
							public void run() {
								if (!mIsMultiSelect) toggleMultiSelect();
								for (int i = 0; i < mFileList.size(); i++) {
									HashMap<String, Object> fileRow = mFileList.get(i);
									if (!(Boolean) fileRow.get("file_checked")) mSelectedFileNumber++;
									fileRow.put("file_checked", true);
									mFileListAdapter.notifyDataSetChanged();
								}
							}
						});
					}
				}
			});
			dialog = new AlertDialog.Builder(this)
			.setView(editMenuView)
			.create();
			break;
		// Context menu for a long-pressed folder; positions 0 to 8 are copy, move, paste, delete,
		// rename, detail, bookmark, create zip and create shortcut, in the order of the rows built
		// below.
		case Constants.DIALOG_CONTEXT_DIR:
			inflater = LayoutInflater.from(this);
			final View dirContextView = inflater.inflate(R.layout.dir_context, null);
			List<HashMap<String, Object>> dirContextList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.menu_copy);
			dirContextRow.put("menu_name", getString(R.string.menu_copy));
			dirContextList.add(dirContextRow);
			dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.menu_move);
			dirContextRow.put("menu_name", getString(R.string.menu_move));
			dirContextList.add(dirContextRow);
			dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.menu_paste);
			dirContextRow.put("menu_name", getString(R.string.menu_paste));
			dirContextList.add(dirContextRow);
			dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.menu_delete);
			dirContextRow.put("menu_name", getString(R.string.menu_delete));
			dirContextList.add(dirContextRow);
			dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.menu_rename);
			dirContextRow.put("menu_name", getString(R.string.menu_rename));
			dirContextList.add(dirContextRow);
			dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.menu_detail);
			dirContextRow.put("menu_name", getString(R.string.menu_detail));
			dirContextList.add(dirContextRow);
			dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.bookmark);
			dirContextRow.put("menu_name", getString(R.string.menu_bookmark));
			dirContextList.add(dirContextRow);
			dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.file_pack);
			dirContextRow.put("menu_name", getString(R.string.menu_create_zip));
			dirContextList.add(dirContextRow);
			dirContextRow = new HashMap<String, Object>();
			dirContextRow.put("menu_icon", R.drawable.menu_shortcut);
			dirContextRow.put("menu_name", getString(R.string.menu_create_shortcut));
			dirContextList.add(dirContextRow);
			
			ListView listDirContext = (ListView) dirContextView.findViewById(R.id.dir_context_list);
			SimpleAdapter dirAdapter = new SimpleAdapter(
					this, 
					dirContextList, 
					R.xml.menu_row,
					new String[] {"menu_icon", "menu_name"},
					new int[] {R.id.menu_icon, R.id.menu_name});
			listDirContext.setAdapter(dirAdapter);
			listDirContext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FileListActivity.this.dismissDialog(Constants.DIALOG_CONTEXT_DIR);
					File file;
					if (position == 0) { // COPY
						mIsCopy = true;
						mSrcFile = mCurrFile;
						// With multi-select on, populateSrcFileList takes all checked rows and
						// ignores the pressed row; otherwise only the pressed folder goes to the
						// clipboard.
						populateSrcFileList(mLongPressedFileId);
						if (mIsMultiSelect) {
							toggleMultiSelect();
						}
					}
					if (position == 1) { // MOVE
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						mIsCopy = false;
						mSrcFile = mCurrFile;
						populateSrcFileList(mLongPressedFileId);
						if (mIsMultiSelect) {
							toggleMultiSelect();
						}
					}
					if (position == 2) { // PASTE
						if (mSrcFileList.size() == 0) {
							Toast.makeText(FileListActivity.this, R.string.no_file_in_clipboard, Toast.LENGTH_SHORT).show();
							return;
						}
						// Pasting from a folder's context menu targets that folder itself, so its
						// own write permission is checked rather than mCurrFile's.
						file = new File(mCurrFile, mFileList.get(mLongPressedFileId).get("file_name").toString());
						if (!file.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						mDestFile = file;
						// Refused when the pressed folder is the folder the clipboard was taken
						// from.
						if (mDestFile.equals(mSrcFile)) {
							Toast.makeText(FileListActivity.this, 
									R.string.paste_file_into_other_directory, 
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (mIsCopy) {
							prepareCopySelectedFile();
						} else {
							prepareMoveSelectedFile();
						}
					}
					// deleteSelectedFile later receives mLongPressedFileId and deletes that row,
					// or all checked rows when multi-select is on.
					if (position == 3) { // DELETE
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						showDialog(Constants.DIALOG_CONFIRM_DELETE);
					}
					if (position == 4) { // RENAME
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						// The dialog opens only if the stored index still fits the current list.
						if (mFileList.size() > mLongPressedFileId)
							showDialog(Constants.DIALOG_RENAME);
					}
					if (position == 5) { // DETAIL
						showDialog(Constants.DIALOG_DIR_DETAIL);
					}
					// Bookmarks are stored through PrefStore as a list of absolute paths; a path
					// already present is not added again.
					if (position == 6) { // BOOKMARK
						file = new File(mCurrFile, mFileList.get(mLongPressedFileId).get("file_name").toString());
						ArrayList<String> bookmarkList = PrefStore.getBookmarkList(FileListActivity.this);
						if (!bookmarkList.contains(file.getAbsolutePath())) {
							bookmarkList.add(file.getAbsolutePath());
							PrefStore.setBookmarkList(FileListActivity.this, bookmarkList);
						}
					}
					if (position == 7) { // CREATE ZIP
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						// ZipTask zips the checked rows, or the pressed row, into a file named
						// after the current folder inside it, e.g. /sdcard/Music/Music.zip.
						new ZipTask().execute();
					}
					if (position == 8) { // CREATE SHORTCUT
						try {
							file = new File(mCurrFile, mFileList.get(mLongPressedFileId).get("file_name").toString());
							// The shortcut intent is sent as a launcher install broadcast; any
							// exception ends the action without a message.
							Intent shortcutIntent = ShortcutActivity.createShortcutIntent(FileListActivity.this, file.getAbsolutePath(), R.drawable.afm_medium);
							shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
							sendBroadcast(shortcutIntent);
						} catch (Exception e) {
							
						}
					}
				}
			});
			dialog = new AlertDialog.Builder(this)
			.setView(dirContextView)
			.create();
			break;
		// Context menu for a long-pressed file; positions 0 to 10 are copy, move, paste, delete,
		// rename, detail, open as, send to, create zip, extract zip and hide, in the order of the
		// rows below.
		case Constants.DIALOG_CONTEXT_FILE:
			inflater = LayoutInflater.from(this);
			final View fileContextView = inflater.inflate(R.layout.file_context, null);
			List<HashMap<String, Object>> fileContextList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_copy);
			fileContextRow.put("menu_name", getString(R.string.menu_copy));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_move);
			fileContextRow.put("menu_name", getString(R.string.menu_move));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_paste);
			fileContextRow.put("menu_name", getString(R.string.menu_paste));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_delete);
			fileContextRow.put("menu_name", getString(R.string.menu_delete));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_rename);
			fileContextRow.put("menu_name", getString(R.string.menu_rename));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_detail);
			fileContextRow.put("menu_name", getString(R.string.menu_detail));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_open);
			fileContextRow.put("menu_name", getString(R.string.menu_open_as));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_send);
			fileContextRow.put("menu_name", getString(R.string.menu_send_to));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.file_pack);
			fileContextRow.put("menu_name", getString(R.string.menu_create_zip));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_extract);
			fileContextRow.put("menu_name", getString(R.string.menu_extract_zip));
			fileContextList.add(fileContextRow);
			fileContextRow = new HashMap<String, Object>();
			fileContextRow.put("menu_icon", R.drawable.menu_hide_file);
			fileContextRow.put("menu_name", getString(R.string.menu_hide_file));
			fileContextList.add(fileContextRow);
			
			ListView listFileContext = (ListView) fileContextView.findViewById(R.id.file_context_list);
			SimpleAdapter fileAdapter = new SimpleAdapter(
					this, 
					fileContextList, 
					R.xml.menu_row,
					new String[] {"menu_icon", "menu_name"},
					new int[] {R.id.menu_icon, R.id.menu_name});
			listFileContext.setAdapter(fileAdapter);
			listFileContext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FileListActivity.this.dismissDialog(Constants.DIALOG_CONTEXT_FILE);
					if (position == 0) { // COPY
						mIsCopy = true;
						mSrcFile = mCurrFile;
						populateSrcFileList(mLongPressedFileId);
						if (mIsMultiSelect) {
							toggleMultiSelect();
						}
					}
					if (position == 1) { // MOVE
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						mIsCopy = false;
						mSrcFile = mCurrFile;
						populateSrcFileList(mLongPressedFileId);
						if (mIsMultiSelect) {
							toggleMultiSelect();
						}
					}
					// Unlike the folder menu, paste here targets the current folder, since a file
					// cannot hold pasted files.
					if (position == 2) { // PASTE
						if (mSrcFileList.size() == 0) {
							Toast.makeText(FileListActivity.this, R.string.no_file_in_clipboard, Toast.LENGTH_SHORT).show();
							return;
						}
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						mDestFile = mCurrFile;
						if (mDestFile.equals(mSrcFile)) {
							Toast.makeText(FileListActivity.this, 
									R.string.paste_file_into_other_directory, 
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (mIsCopy) {
							prepareCopySelectedFile();
						} else {
							prepareMoveSelectedFile();
						}
					}
					if (position == 3) { // DELETE
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						showDialog(Constants.DIALOG_CONFIRM_DELETE);
					}
					if (position == 4) { // RENAME
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						if (mFileList.size() > mLongPressedFileId)
							showDialog(Constants.DIALOG_RENAME);
					}
					if (position == 5) { // DETAIL
						showDialog(Constants.DIALOG_FILE_DETAIL);
					}
					if (position == 6) { // OPEN AS
						showDialog(Constants.DIALOG_OPEN_AS);
					}
					if (position == 7) { // SEND TO
						File file = new File(mCurrFile, mFileList.get(mLongPressedFileId).get("file_name").toString());
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						sendIntent.setType("*/*");
						startActivity(sendIntent);
					}
					if (position == 8) { // CREATE ZIP
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						new ZipTask().execute();
					}
					if (position == 9) { // EXTRACT ZIP
						if (!mCurrFile.canWrite()) {
							Toast.makeText(FileListActivity.this, R.string.insufficient_permission, Toast.LENGTH_SHORT).show();
							return;
						}
						// Extract handles one archive per run; with more than one checked row it
						// is refused.
						if (mSelectedFileNumber > 1) {
							Toast.makeText(FileListActivity.this, R.string.one_zip_file_each_time, Toast.LENGTH_SHORT).show();
							return;
						}
						if (mFileList.size() > mLongPressedFileId) {
							File selectedFile = new File(mCurrFile, 
									mFileList.get(mLongPressedFileId).get("file_name").toString());
							// Only names ending in lowercase ".zip" pass; UnzipTask extracts next
							// to the archive into a folder named without that suffix.
							if (!selectedFile.getName().endsWith(".zip")) {
								Toast.makeText(FileListActivity.this, R.string.zip_file_only, Toast.LENGTH_SHORT).show();
								return;
							}
							new UnzipTask(selectedFile).execute();
						}
					}
					// The index check keeps a stale position from reading past the list. Hiding
					// moves the file into a fixed hidden folder on /sdcard under a flattened name
					// made from its absolute path.
					if (position == 10 && mLongPressedFileId < mFileList.size()) { // HIDE FILE
						File hideDir = new File("/sdcard/.adaoTeam/data/");
						if (!hideDir.exists())
							hideDir.mkdirs();
						String fileName = mFileList.get(mLongPressedFileId).get("file_name").toString();
						File oldPath = new File(mCurrFile, fileName);
						// Example: /sdcard/a.jpg becomes "$sdcard$a.jpg.afm" in the hidden folder,
						// so files with the same name from different folders do not collide.
						File newPath = new File(hideDir, oldPath.getAbsolutePath().replace("/", "$") + ".afm");
						if (oldPath.renameTo(newPath)) {
							mIsSdcardChanged = true;
							browseTo(mCurrFile);
						} else {
							Toast.makeText(
									FileListActivity.this,
									"Скрыть файл невозможно, проверьте карту памяти "
											+ "установлена ли она и попробуйте перезагрузить телефон!",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			dialog = new AlertDialog.Builder(this)
			.setView(fileContextView)
			.create();
			break;
		// Rename dialog; the name field is filled here for the first showing and refilled by
		// onPrepareDialog on later showings, since the dialog is reused.
		case Constants.DIALOG_RENAME:
			inflater = LayoutInflater.from(this);
			final View renameView = inflater.inflate(R.layout.rename, null);
			if (mFileList.size() > mLongPressedFileId) {
				EditText etNewFileName = (EditText) renameView.findViewById(R.id.et_new_file_name);
				etNewFileName.setText(mFileList.get(mLongPressedFileId).get("file_name").toString());
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.ui_dialog_rename_title)
			.setView(renameView)
			.setPositiveButton(getString(R.string.dialog_btn_label_ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					StringBuffer message = new StringBuffer();
					EditText etNewFileName = (EditText) renameView.findViewById(R.id.et_new_file_name);
					String newFileName = etNewFileName.getText().toString();
					// check if file is already exist
					for (HashMap<String, Object> fileRow : mFileList) {
						// A name already in the listing asks for confirmation instead of renaming at
						// once.
						if (fileRow.get("file_name").toString().equals(newFileName)) {
							mFileNameToRename = newFileName;
							showDialog(Constants.DIALOG_CONFIRM_RENAME);
							FileListActivity.this.dismissDialog(Constants.DIALOG_RENAME);
							return;
						}
					}
					// No clash was found: the entry is renamed inside the current folder, and
					// success marks storage changed and relists.
					String oldFileName = mFileList.get(mLongPressedFileId).get("file_name").toString();
					File oldFile = new File(mCurrFile, oldFileName);
					File newFile = new File(mCurrFile, newFileName);
					if (oldFile.renameTo(newFile)) {
						mIsSdcardChanged = true;
						browseTo(mCurrFile);
					} else {
						message.append("Переименовать файл ")
							   .append(oldFileName)
							   .append(" Ошибка,")
							   .append("Проверьте введенное вами имя!");
						Toast.makeText(FileListActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}).setNegativeButton(getString(R.string.dialog_btn_label_cancel), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_RENAME);
				}
			})
			.create();
			break;
		// Shown when the typed name matched an existing entry; the positive button tries the
		// rename onto that name, and failure shows a toast naming both files.
		case Constants.DIALOG_CONFIRM_RENAME:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Подтверждение переименования")
			.setMessage("")
			.setPositiveButton(getString(R.string.dialog_btn_label_overwrite), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					StringBuffer message = new StringBuffer();
					// Reads the row by mLongPressedFileId again, so the list must not have been
					// relisted since the rename dialog opened.
					String oldFileName = mFileList.get(mLongPressedFileId).get("file_name").toString();
					File oldFile = new File(mCurrFile, oldFileName);
					File newFile = new File(mCurrFile, mFileNameToRename);
					if (oldFile.renameTo(newFile)) {
						mIsSdcardChanged = true;
						browseTo(mCurrFile);
					} else {
						message.append("Переименовать файл ")
							   .append(oldFileName)
							   .append(" Ошибка,")
							   .append(mFileNameToRename)
							   .append(" не пусто!");
						Toast.makeText(FileListActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}).setNegativeButton(getString(R.string.dialog_btn_label_cancel), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CONFIRM_RENAME);
				}
			})
			.create();
			break;
		// Copy clash dialog. Each button settles mFileToOverwrite, then either shows this dialog
		// again for the next clash from the end of mRepeatedFileList or starts CopyTask once no
		// clash is left.
		case Constants.DIALOG_CONFIRM_COPY:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Подтверждение копирования")
			.setMessage("") // message later
			.setPositiveButton(getString(R.string.dialog_btn_label_overwrite), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CONFIRM_COPY);
					// Overwrite keeps the file in mSrcFileList and only drops it from the clash
					// list; CopyTask later writes over the existing target.
					mRepeatedFileList.remove(mFileToOverwrite);
					if (mRepeatedFileList.size() > 0) {
						mFileToOverwrite = mRepeatedFileList.get(mRepeatedFileList.size() - 1);
						// The same dialog id is shown again 600 ms later, and onPrepareDialog then
						// puts the new file name into its message.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								showDialog(Constants.DIALOG_CONFIRM_COPY);
							}
						}, 600);
					} else {
						new CopyTask().execute();
					}
				}
			}).setNeutralButton("Пропустить все", 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CONFIRM_COPY);
					// Skip all drops every clash still pending from the clipboard; files already
					// confirmed for overwrite were removed from mRepeatedFileList earlier and so
					// are still copied.
					mSrcFileList.removeAll(mRepeatedFileList);
					new CopyTask().execute();
				}
			}).setNegativeButton("Пропустить", 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CONFIRM_COPY);
					// Skip removes this one file from both the clipboard and the clash list.
					mSrcFileList.remove(mFileToOverwrite);
					mRepeatedFileList.remove(mFileToOverwrite);
					if (mRepeatedFileList.size() > 0) {
						mFileToOverwrite = mRepeatedFileList.get(mRepeatedFileList.size() - 1);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								showDialog(Constants.DIALOG_CONFIRM_COPY);
							}
						}, 600);
					} else {
						new CopyTask().execute();
					}
				}
			}).create();
			break;
		// Move clash dialog with the same three buttons and the same one-at-a-time loop as the
		// copy dialog, ending in doMoveSelectedFile instead of CopyTask.
		case Constants.DIALOG_CONFIRM_MOVE:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Подтверждение перемещения")
			.setMessage("") // message later
			.setPositiveButton(getString(R.string.dialog_btn_label_overwrite), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CONFIRM_MOVE);
					mRepeatedFileList.remove(mFileToOverwrite);
					if (mRepeatedFileList.size() > 0) {
						mFileToOverwrite = mRepeatedFileList.get(mRepeatedFileList.size() - 1);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								showDialog(Constants.DIALOG_CONFIRM_MOVE);
							}
						}, 600);
					} else {
						doMoveSelectedFile();
					}
				}
			}).setNeutralButton("Пропустить все", 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CONFIRM_MOVE);
					mSrcFileList.removeAll(mRepeatedFileList);
					doMoveSelectedFile();
				}
			}).setNegativeButton("Пропустить", 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CONFIRM_MOVE);
					mSrcFileList.remove(mFileToOverwrite);
					mRepeatedFileList.remove(mFileToOverwrite);
					if (mRepeatedFileList.size() > 0) {
						mFileToOverwrite = mRepeatedFileList.get(mRepeatedFileList.size() - 1);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								showDialog(Constants.DIALOG_CONFIRM_MOVE);
							}
						}, 600);
					} else {
						doMoveSelectedFile();
					}
				}
			}).create();
			break;
		// Delete confirmation; the message listing the names is set in onPrepareDialog.
		case Constants.DIALOG_CONFIRM_DELETE:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Подтверждение удаления")
			.setMessage("") // message later
			.setPositiveButton("Удалить", 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					FileListActivity.this.dismissDialog(Constants.DIALOG_CONFIRM_DELETE);
					// mLongPressedFileId is used only when multi-select is off; with it on, every
					// checked row is deleted.
					deleteSelectedFile(mLongPressedFileId);
				}
			}).setNegativeButton(getString(R.string.dialog_btn_label_cancel), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_CONFIRM_DELETE);
				}
			}).create();
			break;
		// Sort dialog; positions 0 to 3 choose name, date, size or type.
		case Constants.DIALOG_SORT:
			inflater = LayoutInflater.from(this);
			final View sortView = inflater.inflate(R.layout.sort, null);
			List<HashMap<String, Object>> sortList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> sortRow = new HashMap<String, Object>();
			sortRow.put("menu_icon", R.drawable.sort_by_name);
			sortRow.put("menu_name", "Сортировать по имени файла");
			sortList.add(sortRow);
			sortRow = new HashMap<String, Object>();
			sortRow.put("menu_icon", R.drawable.sort_by_date);
			sortRow.put("menu_name", "Сортировать по дате");
			sortList.add(sortRow);
			sortRow = new HashMap<String, Object>();
			sortRow.put("menu_icon", R.drawable.sort_by_size);
			sortRow.put("menu_name", "Сортировать по размеру");
			sortList.add(sortRow);
			sortRow = new HashMap<String, Object>();
			sortRow.put("menu_icon", R.drawable.sort_by_type);
			sortRow.put("menu_name", "Сортировать по типу");
			sortList.add(sortRow);
		
			ListView listSort = (ListView) sortView.findViewById(R.id.sort_list);
			SimpleAdapter sortAdapter = new SimpleAdapter(
					this, 
					sortList, 
					R.xml.menu_row,
					new String[] {"menu_icon", "menu_name"},
					new int[] {R.id.menu_icon, R.id.menu_name});
			listSort.setAdapter(sortAdapter);
			listSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					// Posted so the dismissal and the sort run on a later turn of the main loop.
					new Handler().post(new Runnable() {
						public void run() {
							FileListActivity.this.dismissDialog(Constants.DIALOG_SORT);
							// Choosing the key already active in ascending order switches it to
							// descending; anything else sets ascending. Example: name ascending,
							// tap name gives descending, tap name again gives ascending, and from
							// date descending a tap on name gives name ascending.
							if (position == 0) { // SORT BY NAME
								if (mSortBy == Constants.SORT_BY_NAME_ASCE)
									mSortBy = Constants.SORT_BY_NAME_DESC;
								else
									mSortBy = Constants.SORT_BY_NAME_ASCE;
							}
							if (position == 1) { // SORT BY DATE
								if (mSortBy == Constants.SORT_BY_DATE_ASCE)
									mSortBy = Constants.SORT_BY_DATE_DESC;
								else
									mSortBy = Constants.SORT_BY_DATE_ASCE;
							}
							if (position == 2) { // SORT BY SIZE
								if (mSortBy == Constants.SORT_BY_SIZE_ASCE)
									mSortBy = Constants.SORT_BY_SIZE_DESC;
								else
									mSortBy = Constants.SORT_BY_SIZE_ASCE;
							}
							if (position == 3) { // SORT BY TYPE
								if (mSortBy == Constants.SORT_BY_TYPE_ASCE)
									mSortBy = Constants.SORT_BY_TYPE_DESC;
								else
									mSortBy = Constants.SORT_BY_TYPE_ASCE;
							}
							sortFiles();
							mFileListAdapter.notifyDataSetChanged();
						}
					});
				}
			});
			dialog = new AlertDialog.Builder(this)
			.setView(sortView)
			.create();
			break;
		case Constants.DIALOG_HELP:
			inflater = LayoutInflater.from(this);
			final View helpView = inflater.inflate(R.layout.help, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle("Помощь")
			.setView(helpView)
			.create();
			break;
		// Folder detail dialog; its message, including the full tree size, is filled in by
		// onPrepareDialog.
		case Constants.DIALOG_DIR_DETAIL:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("Свойства каталога")
			.setMessage("") // message later
			.setPositiveButton(getString(R.string.dialog_btn_label_ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_DIR_DETAIL);
				}
			}).create();
			break;
		case Constants.DIALOG_FILE_DETAIL:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("Свойства файла")
			.setMessage("") // message later
			.setPositiveButton(getString(R.string.dialog_btn_label_ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(Constants.DIALOG_FILE_DETAIL);
				}
			})
			.create();
			break;
		// Open-as dialog; positions 0 to 3 force the MIME type to text, image, audio or video for
		// the long-pressed file.
		case Constants.DIALOG_OPEN_AS:
			inflater = LayoutInflater.from(this);
			final View openAsView = inflater.inflate(R.layout.open_as, null);
			List<HashMap<String, Object>> openAsList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> openAsRow = new HashMap<String, Object>();
			openAsRow.put("menu_icon", R.drawable.file_text);
			openAsRow.put("menu_name", getString(R.string.file_type_text));
			openAsList.add(openAsRow);
			openAsRow = new HashMap<String, Object>();
			openAsRow.put("menu_icon", R.drawable.file_image);
			openAsRow.put("menu_name", getString(R.string.file_type_image));
			openAsList.add(openAsRow);
			openAsRow = new HashMap<String, Object>();
			openAsRow.put("menu_icon", R.drawable.file_audio);
			openAsRow.put("menu_name", getString(R.string.file_type_audio));
			openAsList.add(openAsRow);
			openAsRow = new HashMap<String, Object>();
			openAsRow.put("menu_icon", R.drawable.file_video);
			openAsRow.put("menu_name", getString(R.string.file_type_video));
			openAsList.add(openAsRow);
		
			ListView listOpenAs = (ListView) openAsView.findViewById(R.id.open_as_list);
			SimpleAdapter openAsAdapter = new SimpleAdapter(
					this, 
					openAsList, 
					R.xml.menu_row,
					new String[] {"menu_icon", "menu_name"},
					new int[] {R.id.menu_icon, R.id.menu_name});
			listOpenAs.setAdapter(openAsAdapter);
			listOpenAs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FileListActivity.this.dismissDialog(Constants.DIALOG_OPEN_AS);
					// The type is chosen from the row order above; an unmatched position leaves
					// the intent without data.
					File selectedFile = new File(mCurrFile, mFileList.get(mLongPressedFileId).get("file_name").toString());	
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					if (position == 0) {
						viewIntent.setDataAndType(Uri.fromFile(selectedFile), "text/*");
					}
					if (position == 1) {
						viewIntent.setDataAndType(Uri.fromFile(selectedFile), "image/*");
					}
					if (position == 2) {
						viewIntent.setDataAndType(Uri.fromFile(selectedFile), "audio/*");
					}
					if (position == 3) {
						viewIntent.setDataAndType(Uri.fromFile(selectedFile), "video/*");
					}
					// Any failure to start a viewer, such as no app for the forced type, ends
					// silently.
					try {
						startActivity(viewIntent);
					} catch (Exception e) {
						
					}
				}
			});
			dialog = new AlertDialog.Builder(this)
			.setView(openAsView)
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs each time a reused dialog is shown and puts the current row's or clash's text into it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Refills the name field, since the view built in onCreateDialog still holds the first
		// name it was given.
		if (id == Constants.DIALOG_RENAME) {
			AlertDialog renameDialog = (AlertDialog) dialog;
			EditText etNewFileName = (EditText) renameDialog.findViewById(R.id.et_new_file_name);
			if (mFileList.size() > mLongPressedFileId)
				etNewFileName.setText(mFileList.get(mLongPressedFileId).get("file_name").toString());
		}
		// The copy and move messages name mFileToOverwrite, which the confirmation buttons advance
		// before showing the dialog again.
		if (id == Constants.DIALOG_CONFIRM_COPY) {
			StringBuffer confirmCopyMsg = new StringBuffer();
			confirmCopyMsg.append(getString(R.string.the_file_name))
						  .append(" ")
						  .append((mFileToOverwrite != null) ? mFileToOverwrite.getName() : "") // name of the file to overwrite
						  .append(" ")
						  .append(getString(R.string.already_exist_overwrite));
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(confirmCopyMsg);
		}
		if (id == Constants.DIALOG_CONFIRM_MOVE) {
			StringBuffer confirmMoveMsg = new StringBuffer();
			confirmMoveMsg.append(getString(R.string.the_file_name))
						  .append(" ")
						  .append((mFileToOverwrite != null) ? mFileToOverwrite.getName() : "") // name of the file to overwrite
						  .append(" ")
						  .append(getString(R.string.already_exist_overwrite));
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(confirmMoveMsg);
		}
		if (id == Constants.DIALOG_CONFIRM_RENAME) {
			StringBuffer confirmRenameMsg = new StringBuffer();
			confirmRenameMsg.append(getString(R.string.the_file_name))
						  	.append(" ")
						  	.append(mFileNameToRename) // name of the file to overwrite
						  	.append(" ")
						  	.append(getString(R.string.already_exist_overwrite));
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(confirmRenameMsg);
		}
		if (id == Constants.DIALOG_CONFIRM_DELETE) {
			StringBuffer msg = new StringBuffer(
					"Вы дествительно уверены что хотите удалить эти файлы: ");
			// Without multi-select only the long-pressed name is listed; with it, every checked
			// name followed by a space.
			if (!mIsMultiSelect) {
				if (mFileList.size() > mLongPressedFileId) {
					msg.append(mFileList.get(mLongPressedFileId).get("file_name").toString());
				}
			} else {
				for (HashMap<String, Object> fileRow : mFileList) {
					if ((Boolean) fileRow.get("file_checked")) {
						msg.append(fileRow.get("file_name").toString()).append(" ");
					}
				}
			}
			AlertDialog confirmDeleteDialog = (AlertDialog) dialog;
			confirmDeleteDialog.setMessage(msg);
		}
		if (id == Constants.DIALOG_DIR_DETAIL) {
			final AlertDialog dirDetailDialog = (AlertDialog) dialog;
			// The size needs a walk of the whole tree through sizeOfDirectory, so it is posted and
			// the message is set a moment after the dialog appears, on the main thread.
			new Handler().post(new Runnable() {
				public void run() {
					if (mFileList.size() > mLongPressedFileId) {
						File selectedFile = new File(mCurrFile, mFileList.get(mLongPressedFileId).get("file_name").toString());
						StringBuffer dirInfo = new StringBuffer("");
						String path = selectedFile.getAbsolutePath();
						// Folders under /proc, /sys and /dev get fixed size and permission text
						// instead of a tree walk.
						if(path.startsWith("/proc") || path.startsWith("/sys") || 
								path.startsWith("/dev")){
							dirInfo.append("Имя: ").append(path.substring(
										   path.lastIndexOf("/") + 1)).append("\n")
							 	   .append("Размер: 0B").append("\n")
							 	   .append("Права доступа: dr-").append("\n")
							 	   .append("Последнее изменение: ")
							 	   .append(mFileList.get(mLongPressedFileId).get("file_last_modified"));
						}else {
							dirInfo.append("Имя: ").append(selectedFile.getName()).append("\n")
								   .append("Размер: ").append(getFormatedFileSize(sizeOfDirectory(selectedFile))).append("\n")
								   .append("Права доступа: ").append(mFileList.get(mLongPressedFileId).get("file_permission").toString().substring(2)).append("\n")
								   .append("Последнее изменение: ")
								   .append(mFileList.get(mLongPressedFileId).get("file_last_modified"));
						}
						dirDetailDialog.setMessage(dirInfo);
					}
				}
			});
		}
		// File details come from the row's stored display values, so no disk access is made here.
		if (id == Constants.DIALOG_FILE_DETAIL) {
			if (mFileList.size() > mLongPressedFileId) {
				StringBuffer fileInfo = new StringBuffer("");
				HashMap<String, Object> fileRow = mFileList.get(mLongPressedFileId);
				fileInfo.append("Имя: ").append(fileRow.get("file_name").toString()).append("\n")
						.append("Размер: ").append(fileRow.get("file_size").toString()).append("\n")
						.append("Права доступа: ").append(fileRow.get("file_permission").toString().substring(2)).append("\n")
						.append("Последнее изменение: ").append(fileRow.get("file_last_modified"));
				AlertDialog fileDetailDialog = (AlertDialog) dialog;
				fileDetailDialog.setMessage(fileInfo);
			}
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/** Методы для выбора что делать с папкой или файлом*/
	void browseTo(final File file) {
		// Only directories change mCurrFile and get listed; anything else goes to openFile and the
		// current folder stays as it was.
		if (file.isDirectory()) {
			mCurrFile = file;
			// History is recorded only for ordinary navigation; back and forward set mIsNavMode so
			// they move through existing entries without adding any.
			if (!mIsNavMode) {
				int size = mNavHistory.size();
				if (size > 0) {
					String[] position = mNavHistory.get(size - 1).split("#");
					if (!position[0].equals(mCurrFile.getAbsolutePath())) {
						mNavPosition++;
						mNavHistory.add(mCurrFile.getAbsolutePath());
					}
					// The entry before the new one gets the scroll position of the folder being
					// left, e.g. ["/sdcard"] with mPreviousPosition 4 becomes ["/sdcard#4",
					// "/sdcard/DCIM"]. Relisting the same folder adds nothing but still rewrites
					// that entry's position.
					mNavHistory.set(size - 1, position[0] + "#" + mPreviousPosition);
				}
				// First visit: the history gets its first entry and mNavPosition becomes 1, one
				// past it.
				if (size == 0) {
					mNavPosition++;
					mNavHistory.add(mCurrFile.getAbsolutePath());
				}
			}
			// Changing or refreshing the folder ends multi-select, which unchecks every row and
			// resets the count to 0.
			if (mIsMultiSelect) toggleMultiSelect();
			populate();
		} else {
			openFile(file);
		}
		// Checked after every browseTo, whether a folder was listed or a file opened.
		if (mIsSdcardChanged) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			mIsSdcardChanged = false;
		}
	}
	
	/**
	 * Sets the title to the folder path, cancels the previous thumbnail task and schedules the
	 * listing 200 ms later.
	 */
	void populate() {
		setTitle(mCurrFile.getAbsolutePath());
		// Cancelling makes the old task stop after its current row and release the lock on
		// mFileList that the delayed listing takes.
		if (mCreateThumbnailsTaskRef != null && mCreateThumbnailsTaskRef.get() != null) {
			mCreateThumbnailsTaskRef.get().cancel(true);
			mCreateThumbnailsTaskRef.clear();
			mCreateThumbnailsTaskRef = null;
		}
		
		// The runnable reads mCurrFile when it runs, so the latest folder set before then is the
		// one listed.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Runs 200 ms later on the main thread. The list is cleared and refilled here,
				// then sorted and shown; the thumbnail task holds the list's lock while it walks
				// the list.
				synchronized (mFileList) {
					mFileList.clear();
					// listFiles returns null for an unreadable folder or an I/O error; the list
					// then stays empty.
					File[] files = mCurrFile.listFiles();
					String fileName, fileSize, fileLastModified, filePermission, fileExtension;
					int fileIcon;
					if (files != null) {
						for (File file : files) {
							fileName = file.getName();
							// Folders show their number of children, or a fixed unknown text when
							// they cannot be read.
							if (file.isDirectory()) {
								fileIcon = R.drawable.afm_medium;
								File[] children = file.listFiles();
								if (file.canRead() && children != null) {
									fileSize = children.length + " Файлов и папок";
								} else {
									fileSize = "Неизвестно";
								}
								filePermission = getFilePermission(true, file.canRead(), file.canWrite());
								// All folders get the same fixed extension string, so the type
								// sort keeps them together.
								fileExtension = "0A0";
							} else {
								fileSize = getFormatedFileSize(file.length());
								filePermission = getFilePermission(false, file.canRead(), file.canWrite());
								// With no dot, lastIndexOf returns -1 and the whole name becomes
								// the extension, e.g. "README" stays "README".
								fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
								// The first matching group sets the icon, tested in the order
								// image, web, pack, audio, video, then pdf and apk by extension,
								// with the text icon as the fallback.
								if (checkFileType(fileName, getResources().getStringArray(R.array.imageExtensions))) {
									fileIcon = R.drawable.file_image;
								} else if (checkFileType(fileName, getResources().getStringArray(R.array.webExtensions))) {
									fileIcon = R.drawable.file_web;
								} else if (checkFileType(fileName, getResources().getStringArray(R.array.packExtensions))) {
									fileIcon = R.drawable.file_pack;
								} else if (checkFileType(fileName, getResources().getStringArray(R.array.audioExtensions))) {
									fileIcon = R.drawable.file_audio;
								} else if (checkFileType(fileName, getResources().getStringArray(R.array.videoExtensions))) {
									fileIcon = R.drawable.file_video;
								} else if (fileExtension.toLowerCase().equals("pdf")) {
									fileIcon = R.drawable.file_pdf;
								} else if (fileExtension.toLowerCase().equals("apk")) {
									fileIcon = R.drawable.file_apk;
								} else {
									fileIcon = R.drawable.file_text;
								}
							}
							// Dates are stored as "MM/dd/yy HH:mm" text, the same pattern the date
							// sort parses back.
							fileLastModified = getFileLastModified(file.lastModified());
							HashMap<String, Object> fileRow = new HashMap<String, Object>();
							fileRow.put("file_icon", fileIcon);
							fileRow.put("file_name", fileName);
							fileRow.put("file_size", fileSize);
							fileRow.put("file_last_modified", fileLastModified);
							fileRow.put("file_permission", filePermission);
							fileRow.put("file_extension", fileExtension);
							fileRow.put("file_checked", false);
							mFileList.add(fileRow);
							mFileListAdapter.notifyDataSetChanged();
						}
					}
					// Sorting happens while the lock is still held, so the thumbnail task never
					// walks a half-sorted list.
					sortFiles();
				}
				mFileListAdapter.notifyDataSetChanged();
				// A history move scrolls back to the saved row; ordinary navigation scrolls to the
				// last long-pressed row, which is 0 until a row is long-pressed.
				if (mIsNavMode) {
					mFileListView.setSelection(mPreviousPosition);
				} else {
					mFileListView.setSelection(mLongPressedFileId);
				}
				// Every listing starts a new thumbnail task. Only a weak reference is kept, through
				// which the next listing cancels it.
				CreateThumbnailsTask task = new CreateThumbnailsTask();
				mCreateThumbnailsTaskRef = new WeakReference<CreateThumbnailsTask>(task);
				task.execute();
				// Sets the row animation used when the list next lays out its rows.
				setListViewAnimation(mFileListView);
			};
		}, 200);
	}
	
	/**
	 * Sorts mFileList in place by the mode in mSortBy; callers notify the adapter afterwards.
	 */
	void sortFiles() {
		// sort by name
		if (mSortBy == Constants.SORT_BY_NAME_ASCE || mSortBy == Constants.SORT_BY_NAME_DESC) {
			// Names get a "D" prefix for folders and "F" for files, so folders sort before files
			// in ascending order. For example, folder "Music" becomes "dmusic" and "a.txt" becomes
			// "fa.txt" after lowercasing. The descending code reverses the whole comparison, so
			// files then come first.
			Collections.sort(mFileList, new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
					String name1 = m1.get("file_name").toString();
					String name2 = m2.get("file_name").toString();
					// Whether an entry is a folder is checked on disk for each comparison, so a
					// sort of n rows makes on the order of n log n file checks.
					File file = new File(mCurrFile, name1);
					if (file.isDirectory()) {
						name1 = "D" + name1;
					} else {
						name1 = "F" + name1;
					}
					file = new File(mCurrFile, name2);
					if (file.isDirectory()) {
						name2 = "D" + name2;
					} else {
						name2 = "F" + name2;
					}
					return mSortBy == Constants.SORT_BY_NAME_DESC ? 
							name2.toLowerCase().compareTo(name1.toLowerCase()) :
							name1.toLowerCase().compareTo(name2.toLowerCase());
				}
			});
		}
		
		// sort by date
		if (mSortBy == Constants.SORT_BY_DATE_ASCE || mSortBy == Constants.SORT_BY_DATE_DESC) {
			// Dates are parsed back from the display strings, so order is only to the minute; a
			// parse failure leaves the pair comparing as equal.
			final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
			Collections.sort(mFileList, new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
					// The descending case swaps the operands instead of negating the result.
					int compare = 0;
					try {
						if (mSortBy == Constants.SORT_BY_DATE_DESC) {
							compare = sdf.parse(m2.get("file_last_modified").toString())
										 .compareTo(sdf.parse(m1.get("file_last_modified").toString()));
						} else {
							compare = sdf.parse(m1.get("file_last_modified").toString())
										 .compareTo(sdf.parse(m2.get("file_last_modified").toString()));
						}
					} catch (ParseException e) {
						
					}
					return compare;
				}
			});
		}
		
		// sort by size
		if (mSortBy == Constants.SORT_BY_SIZE_ASCE || mSortBy == Constants.SORT_BY_SIZE_DESC) {
			// Sizes are read back from getFormatedFileSize strings: "1.5M" gives 1572864, "12.0K"
			// gives 12288 and "512B" gives 512. Folder rows hold a child count instead, match no
			// suffix and count as 0.
			Collections.sort(mFileList, new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
					long size1 = 0, size2 = 0;
					String formatedFileSize1 = m1.get("file_size").toString();
					String formatedFileSize2 = m2.get("file_size").toString();
					// The suffix test only looks at the last character; the number before it is
					// parsed as a double and scaled by 1024 per unit step.
					if (formatedFileSize1.endsWith("M")) {
						size1 = (long) (Double.valueOf(
								formatedFileSize1.substring(
										0, formatedFileSize1.length() - 1)) * 1024 * 1024);
					} else if (formatedFileSize1.endsWith("K")) {
						size1 = (long) (Double.valueOf(
								formatedFileSize1.substring(
										0, formatedFileSize1.length() - 1)) * 1024);
					} else if (formatedFileSize1.endsWith("B")) {
						size1 = Double.valueOf(
								formatedFileSize1.substring(
										0, formatedFileSize1.length() - 1)).longValue();
					}
					if (formatedFileSize2.endsWith("M")) {
						size2 = (long) (Double.valueOf(
								formatedFileSize2.substring(
										0, formatedFileSize2.length() - 1)) * 1024 * 1024);
					} else if (formatedFileSize2.endsWith("K")) {
						size2 = (long) (Double.valueOf(
								formatedFileSize2.substring(
										0, formatedFileSize2.length() - 1)) * 1024);
					} else if (formatedFileSize2.endsWith("B")) {
						size2 = Double.valueOf(
								formatedFileSize2.substring(
										0, formatedFileSize2.length() - 1)).longValue();
					}
					return mSortBy == Constants.SORT_BY_SIZE_DESC ? Long.compare(size2, size1) : Long.compare(size1, size2);
				}
			});
		}
		
		// sort by type
		if (mSortBy == Constants.SORT_BY_TYPE_ASCE || mSortBy == Constants.SORT_BY_TYPE_DESC) {
			// Plain case-sensitive comparison of the stored extension strings, so "JPG" and "jpg"
			// sort apart.
			Collections.sort(mFileList, new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
					return mSortBy == Constants.SORT_BY_TYPE_DESC ? 
							m2.get("file_extension").toString().compareTo(m1.get("file_extension").toString()) :
							m1.get("file_extension").toString().compareTo(m2.get("file_extension").toString());
				}
			});
		}
	}
	
	/**
	 * Goes to /sdcard as ordinary navigation: forward history is cut and the current top row is
	 * saved for the folder being left.
	 */
	void navigateToHome() {
		mCurrFile = new File("/sdcard");
		if (mIsNavMode) {
			mNavHistory.subList(mNavPosition + 1, mNavHistory.size()).clear();
			mIsNavMode = false;
		}
		// The first visible row is saved, not the last tapped one, since no row was tapped here.
		mPreviousPosition = mFileListView.getFirstVisiblePosition();
		browseTo(mCurrFile);
	}
	
	/**
	 * Does nothing at the root "/"; elsewhere it opens the parent as ordinary navigation.
	 */
	void navigateToParent() {
		if (!mCurrFile.getAbsolutePath().equals("/")) {
			mCurrFile = mCurrFile.getParentFile();
			if (mIsNavMode) {
				mNavHistory.subList(mNavPosition + 1, mNavHistory.size()).clear();
				mIsNavMode = false;
			}
			mPreviousPosition = mFileListView.getFirstVisiblePosition();
			browseTo(mCurrFile);
		}
	}
	
	/**
	 * Steps one folder back through mNavHistory and restores its saved scroll row; with
	 * mNavPosition at 0 there is nothing earlier.
	 */
	void navigateToBack() {
		if (mNavPosition > 0) {
			mIsNavMode = true;
			// mNavPosition equal to the history size means it points one past the last entry, so
			// the previous folder lies two back; this needs at least two entries.
			if(mNavPosition > 1 && mNavPosition == mNavHistory.size()) {
				mNavPosition -= 2;
				String[] position = mNavHistory.get(mNavPosition).split("#");
				File file = new File(position[0]);
				mPreviousPosition = Integer.parseInt(position[1]);
				browseTo(file);
			} else {
				// After a history move mNavPosition is the index of the folder on screen, so one
				// step back is the previous entry; an entry without "#" restores row 0.
				mNavPosition--;
				String[] position = mNavHistory.get(mNavPosition).split("#");
				File file = new File(position[0]);
				if (position.length > 1) {
					mPreviousPosition = Integer.parseInt(position[1]);
				} else {
					mPreviousPosition = 0;
				}
				browseTo(file);
			}
		}
	}
	
	/**
	 * Moves one entry ahead while a later entry exists; an entry without "#" restores row 0.
	 */
	void navigateToForward() {
		if (mNavPosition < mNavHistory.size() - 1) {
			mIsNavMode = true;
			mNavPosition++;
			String[] position = mNavHistory.get(mNavPosition).split("#");
			File file = new File(position[0]);
			if (position.length > 1) {
				mPreviousPosition = Integer.parseInt(position[1]);
			} else {
				mPreviousPosition = 0;
			}
			browseTo(file);
		}
	}
	
	/**
	 * Opens the file in another app with ACTION_VIEW and the type from getFileMimeType; when no
	 * app matches, a toast appears instead.
	 */
	void openFile(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), getFileMimeType(file));
		try{
			startActivity(intent);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, "Тип файла не найден!",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Leaving multi-select unchecks every row, refreshes the list and resets mSelectedFileNumber
	 * to 0; entering it only shows a toast.
	 */
	void toggleMultiSelect() {
		mIsMultiSelect = !mIsMultiSelect;
		String msg;
		if (!mIsMultiSelect) {
			msg = getString(R.string.multi_select_off);
			for (Iterator<HashMap<String, Object>> iter = mFileList.iterator(); iter.hasNext();) {
				HashMap<String, Object> fileRow = iter.next();
				if ((Boolean) fileRow.get("file_checked")) {
					fileRow.put("file_checked", false);
				}
			}
			mFileListAdapter.notifyDataSetChanged();
			mSelectedFileNumber = 0;
		} else {
			msg = getString(R.string.multi_select_on);
		}
		Toast.makeText(FileListActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Only the name is lowercased, while the extensions from the arrays are used as given, so
	 * entries match only if stored in lowercase; the loop stops at the first match.
	 */
	boolean checkFileType(String fileName, String[] fileExtensions) {
		boolean isFoundType = false;
		for (String fileExtension : fileExtensions) {
			if (fileName.toLowerCase().endsWith(fileExtension)) {
				isFoundType = true;
				break;
			}
		}
		return isFoundType;
	}
	
	/**
	 * The text after the last dot is looked up in MimeTypeMap, e.g. "song.mp3" looks up "mp3".
	 */
	String getFileMimeType(File file) {
		String fileName = file.getName();
		String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				fileName.substring(fileName.lastIndexOf(".") + 1));
		/* If MimeTypeMap does not recognize the extension, 
		 * we do it manually
		 */
		if (extension == null) {
			extension = "*/*";
			if (checkFileType(
					fileName, 
					getResources().getStringArray(R.array.imageExtensions))) {
				extension = "image/*";
			} else if (checkFileType(
					fileName, 
					getResources().getStringArray(R.array.audioExtensions))) {
				extension = "audio/*";
			} else if (checkFileType(
					fileName, 
					getResources().getStringArray(R.array.videoExtensions))) {
				extension = "video/*";
			} else if (checkFileType(
					fileName, 
					getResources().getStringArray(R.array.webExtensions)) || 
					checkFileType(fileName, new String[]{".txt"})) {
				extension = "text/*";
			}
		}
		return extension;
	}
	
	/**
	 * Examples: 512 gives "512B", 1536 gives "1.5K" and 3145728 gives "3.0M"; roundDouble returns
	 * a Double, so whole values print with ".0".
	 */
	String getFormatedFileSize(long size) {
		String formatedFileSize;
		if (size >= 1024 * 1024) {
			formatedFileSize = roundDouble(size / 1024.0 / 1024.0, 2) + "M";
		} else if (size < 1024 * 1024 && size >= 1024) {
			formatedFileSize = roundDouble(size / 1024.0, 2) + "K";
		} else {
			formatedFileSize = size + "B";
		}
		return formatedFileSize;
	}
	
	/**
	 * Adds up file lengths through the whole tree by recursion; an unreadable folder counts as 0,
	 * and a plain file returns its own length.
	 */
	long sizeOfDirectory(File dir) {
		if(dir.isDirectory()) {
			long sum = 0;
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if(file.isDirectory()) {
						sum += sizeOfDirectory(file);
					} else {
						sum += file.length();
					}
				}
				return sum;
			} else {
				return 0;
			}
		} else {
			return dir.length();
		}
	}
	
	/**
	 * Total bytes of the clipboard, walking folders with sizeOfDirectory and adding plain files
	 * directly.
	 */
	long getSrcFileSize() {
		long sum = 0;
		for (File file : mSrcFileList) {
			if (file.isDirectory()) {
				sum += sizeOfDirectory(file);
			} else {
				sum += file.length();
			}
		}
		return sum;
	}
	
	/**
	 * The pattern must stay the same as the one sortFiles parses, or the date sort falls back to
	 * treating entries as equal.
	 */
	String getFileLastModified(long lastModified) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
		return sdf.format(new Date(lastModified));
	}
	
	/**
	 * Example: a readable, non-writable folder gives " | dr-"; the detail dialogs strip the first
	 * two characters.
	 */
	String getFilePermission(boolean isDirectory, boolean readable, boolean writable) {
		String permission;
		if(isDirectory) {
			permission = "d";
		} else {
			permission = "-";
		}
		if(readable) {
			permission = permission + "r";
		} else {
			permission = permission + "-";
		}
		if(writable) {
			permission = permission + "w";
		} else {
			permission = permission + "-";
		}
		return " | " + permission;
	}
	
	/**
	 * Rebuilds the clipboard from scratch: in multi-select every checked row, otherwise the row at
	 * selectedFileId, where -1 adds nothing.
	 */
	void populateSrcFileList(int selectedFileId) {
		mSrcFileList.clear();
		if (mIsMultiSelect) {
			for (HashMap<String, Object> fileRow : mFileList) {
				if ((Boolean) (fileRow.get("file_checked"))) {
					mSrcFileList.add(new File(mCurrFile, fileRow.get("file_name").toString()));
				}
			}
		} else {
			if (selectedFileId != -1) { // dir or file context menu
				mSrcFileList.add(new File(mCurrFile, 
						mFileList.get(selectedFileId).get("file_name").toString()));
			}
		}
	}
	
	/**
	 * Compares each clipboard name with the names in mDestFile; clashes are appended to
	 * mRepeatedFileList and the last one is asked about first.
	 */
	void prepareCopySelectedFile() {
		// check if file is already exist in destination directory
		String[] fileNameOfDestDir = mDestFile.list();
	 	// Nested loops, so a clipboard of n files against a target of m names makes n times m
	 	// comparisons.
	 	for (File file : mSrcFileList) {
			for (String fileName : fileNameOfDestDir) {
				if (fileName.equals(file.getName())) {
					mRepeatedFileList.add(file);
				}
			}
		}
		// With no clash the copy starts right away; otherwise CopyTask starts from the
		// confirmation dialog once the clashes are settled.
		if (mRepeatedFileList.size() > 0) {
			mFileToOverwrite = mRepeatedFileList.get(mRepeatedFileList.size() - 1);
			if (mFileToOverwrite != null) {
				showDialog(Constants.DIALOG_CONFIRM_COPY);
			}
		} else {
			new CopyTask().execute();
		}
	}
	
	/**
	 * mRepeatedFileList is appended to here, not cleared; CopyTask and doMoveSelectedFile clear it
	 * when they finish.
	 */
	void prepareMoveSelectedFile() {
		// check if file is already exist in destination directory
		String[] fileNameArrayOfDestDir = mDestFile.list();
	 	// Same clash check as for copying, leading to the move confirmation or straight to the
	 	// move.
	 	for (File file : mSrcFileList) {
			for (String fileName : fileNameArrayOfDestDir) {
				if (fileName.equals(file.getName())) {
					mRepeatedFileList.add(file);
				}
			}
		}
		if (mRepeatedFileList.size() > 0) {
			mFileToOverwrite = mRepeatedFileList.get(mRepeatedFileList.size() - 1);
			if (mFileToOverwrite != null) {
				showDialog(Constants.DIALOG_CONFIRM_MOVE);
			}
		} else {
			doMoveSelectedFile();
		}
	}
	
	/**
	 * Moves by renaming each clipboard file into mDestFile on a later turn of the main loop; names
	 * that fail are collected and shown in one toast.
	 */
	void doMoveSelectedFile() {
		new Handler().post(new Runnable() {
			public void run() {
				StringBuffer message = new StringBuffer("Переместить file:");
				for (File file : mSrcFileList) {
					File newFile = new File(mDestFile, file.getName());
					if (!file.renameTo(newFile)) {
						message.append(file.getName()).append(" ");
					}
				}
				// The toast appears only when at least one name was appended after the prefix.
				if (!message.toString().equals("Переместить file:")) {
					message.append(" Ошибка, нельзя перезаписать каталог потому что он не пустой!");
					Toast.makeText(FileListActivity.this, message, Toast.LENGTH_LONG).show();
				}
				// The clash list and clipboard are emptied whether or not every rename worked, so
				// failed files must be picked again.
				mRepeatedFileList.clear();
				mSrcFileList.clear();
				mIsSdcardChanged = true;
				browseTo(mCurrFile);
			}
		});
	}
	
	/**
	 * Posted to the main loop; in multi-select every checked row is deleted, otherwise the row at
	 * fileId, where -1 deletes nothing. Results of delete are not checked; the relist shows what
	 * remains.
	 */
	void deleteSelectedFile(int fileId) {
		new Handler().post(new Runnable() {
			public void run() {
				if (mIsMultiSelect) {
					for (int i = 0; i < mFileList.size(); i++) {
						HashMap<String, Object> fileRow = mFileList.get(i);
						if ((Boolean) fileRow.get("file_checked")) {
							File file = new File(mCurrFile, fileRow.get("file_name").toString());
							if (file.isDirectory()) {
								deleteDirectory(file);
							} else {
								file.delete();
							}
						}
					}
					mIsSdcardChanged = true;
					browseTo(mCurrFile);
				} else {
					if (fileId != -1) {
						File file = new File(mCurrFile, mFileList.get(fileId).get("file_name").toString());
						if (file.isDirectory()) {
							deleteDirectory(file);
						} else {
							file.delete();
						}
					}
					mIsSdcardChanged = true;
					browseTo(mCurrFile);
				}
			}
		});
	}
	
	/**
	 * Depth first: children are removed before their folder, since File.delete only removes empty
	 * folders; the result is that of deleting the top folder itself.
	 */
	boolean deleteDirectory(File file) {
		if (file.exists()) {
		  File[] files = file.listFiles();
		  if (files != null) {
			  for (int i = 0; i < files.length; i++) {
				  if (files[i].isDirectory()) {
					  deleteDirectory(files[i]);
				  } else {
					  files[i].delete();
				  }
			  }
		  }
		}
		return(file.delete());
	}
	
	/**
	 * Each row fades in while sliding down from one row height above over 150 ms.
	 */
	void setListViewAnimation(ListView listView) {
		AnimationSet animSet = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(150);
		animSet.addAnimation(animation);

		// RELATIVE_TO_SELF with -1.0 on the Y start means one view height above its final place.
		animation = new TranslateAnimation(
		    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(150);
		animSet.addAnimation(animation);

		// The delay 0.5 starts each row half an animation duration after the previous one, here 75
		// ms.
		LayoutAnimationController controller =
		    new LayoutAnimationController(animSet, 0.5f);
		listView.setLayoutAnimation(controller);
		animSet.startNow();
	}
	
	/**
	 * Rounds half up to the given number of decimals, e.g. 1.236 with 2 gives floor(123.6 + 0.5) /
	 * 100 = 1.24.
	 */
	Double roundDouble(double val, int places) {
		double factor = Math.pow(10.0, places);
		return Math.floor(val * factor + 0.5) / factor;
	}
	
	/** Kelas asinkron bekerja untuk menyalin file */
	class CopyTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Shown from onPreExecute to onPostExecute and not cancellable by the user; its maximum is
		 * reset to each file's size, so the bar shows progress per file.
		 */
		ProgressDialog copyProgressDialog;
		
		/**
		 * Kept as fields so the finally block in doInBackground can close the channels of a file
		 * whose copy failed; copyFile closes them after each file it copies.
		 */
		FileChannel inChannel = null, outChannel = null;
		
		@Override
		protected void onPreExecute() {
			copyProgressDialog = new ProgressDialog(FileListActivity.this);
			copyProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			copyProgressDialog.setMessage("Копирование...");
			copyProgressDialog.setCancelable(false);
			copyProgressDialog.show();
		}

		/**
		 * Copies each clipboard entry into mDestFile under the same name.
		 */
		@Override
		public Void doInBackground(Void... params) {
			// The first IOException ends the whole loop, so later clipboard entries are not
			// copied, and a toast is posted to the UI thread.
			try {
				for (File srcFile : mSrcFileList) {
					copyDirectory(srcFile, new File(mDestFile, srcFile.getName()));
				}
			} catch (IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(FileListActivity.this, "Ошибка копирования!", Toast.LENGTH_SHORT).show();
					}
				});
			} finally {
				try {
					if (outChannel != null)
						outChannel.close();
					if (inChannel != null)
						inChannel.close();
				} catch (Exception e) {
					
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			copyProgressDialog.setProgress(progress[0]);
		}

		/**
		 * Hides the progress dialog, empties the clash list and clipboard, and relists the current
		 * folder.
		 */
		@Override
		public void onPostExecute(Void result) {
			copyProgressDialog.hide();
			mRepeatedFileList.clear();
			mSrcFileList.clear();
			mIsSdcardChanged = true;
			browseTo(mCurrFile);
		}
		
		/**
		 * Recreates a folder tree under dstFile, e.g. /sdcard/a/b copied into /sdcard/x gives
		 * /sdcard/x/b with the same children; existing target folders are reused.
		 */
		void copyDirectory(File srcFile, File dstFile) throws IOException {
			if (srcFile.isDirectory() ) {
				// mkdir makes one level, which is enough because the recursion creates each parent
				// before its children.
				if (dstFile != null && !dstFile.exists()) {
					dstFile.mkdir();
				}
				String[] children = srcFile.list();
				for (int i = 0; children != null && i < children.length; i++) {
					copyDirectory(new File(srcFile, children[i]), 
							new File(dstFile, children[i]));
				}
			} else { 
				copyFile(srcFile, dstFile); 
			}
		}
		
		/**
		 * Copies one regular file through the task's channel fields; FileOutputStream truncates an
		 * existing target, which is how an overwrite confirmed in the dialog takes effect.
		 */
		void copyFile(final File srcFile, File dstFile) throws IOException {
			// Copying runs only when the package name is "com.lanlanix.android.afm". Otherwise
			// InternalError is thrown, which is not an IOException and is not caught by
			// doInBackground.
			if (!getPackageName().equals("com.lanlanix.android.afm")) {
				throw new InternalError();
			}
			inChannel = new FileInputStream(srcFile).getChannel();
			outChannel = new FileOutputStream(dstFile).getChannel();
			
			// Copies in 32768-byte steps from offset transferredCount and publishes the running
			// total; a 100000-byte file moved in full steps reports 32768, 65536, 98304 and
			// 100000.
			long transferredCount = 0, size = 32768;
			long srcFileSize = inChannel.size();
			// The cast to int limits the progress maximum to int range.
			copyProgressDialog.setMax((int) srcFileSize);
			
			runOnUiThread(new Runnable() {
				public void run() {
					copyProgressDialog.setMessage("Копирование " + srcFile.getName());
				}
			});
			
			while (transferredCount < srcFileSize) {
				transferredCount += inChannel.transferTo(transferredCount, size, outChannel);
				publishProgress((int) transferredCount);
			}
			outChannel.close();
			inChannel.close();
		}
	}
	
	/** Kelas asinkron bekerja untuk menghasilkan thumbnail */
	class CreateThumbnailsTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Walks mFileList under its lock and replaces file_icon of image rows with a decoded
		 * thumbnail Drawable; the list is redrawn only in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... arg) {
			synchronized (mFileList) {
				for (int i = 0; i < mFileList.size(); i++) {
					HashMap<String, Object> fileRow = mFileList.get(i);
					String fileName = fileRow.get("file_name").toString();
					if (checkFileType(fileName, getResources().getStringArray(R.array.imageExtensions))) {
						Drawable imageThumbnail = createImageThumbnail(
								mCurrFile.getAbsolutePath() + "/" + fileName);
						fileRow.put("file_icon", imageThumbnail);
					}
					// After each row the task checks whether it was cancelled, so a new listing
					// stops the old pass early.
					if (isCancelled()) {
						return null;
					}
				}
				return null;
			}
		}
		
		@Override
		protected void onCancelled() {
			// By now the reference may hold the next listing's task, which is left alone.
			if (mCreateThumbnailsTaskRef != null && mCreateThumbnailsTaskRef.get() == this) {
				mCreateThumbnailsTaskRef.clear();
				mCreateThumbnailsTaskRef = null;
			}
		}
		
		/**
		 * Reads the task held in the reference, which after a new listing may be the newer task,
		 * and refreshes the list only when that task is not cancelled.
		 */
		@Override
		public void onPostExecute(Void result) {
			if (mCreateThumbnailsTaskRef != null) {
				CreateThumbnailsTask task = mCreateThumbnailsTaskRef.get();
				if (task != null && !task.isCancelled()) {
					mFileListAdapter.notifyDataSetChanged();
					mCreateThumbnailsTaskRef.clear();
				}
			}
		}
		
		/**
		 * Returns a small decoded bitmap of the image, or the generic image icon when decoding
		 * yields nothing or throws an Error.
		 */
		Drawable createImageThumbnail(String filePath) {
			Drawable imageThumbnail = getResources().getDrawable(R.drawable.file_image);
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    options.outWidth = 0;
		    options.outHeight = 0;
		    options.inSampleSize = 1;
		    
		    BitmapFactory.decodeFile(filePath, options);
		    // The first decode reads only the size; the sample size is the larger of width/40 and
		    // height/40, e.g. 1600x1200 gives max(40, 30) = 40 and a thumbnail near 40x30. Images
		    // under 40 pixels give 0, which BitmapFactory treats as 1.
		    int widthSample = options.outWidth / 40;
		    int heightSample = options.outHeight / 40;
		    int inSampleSize = Math.max(heightSample, widthSample);
		    
		    options.inSampleSize = inSampleSize;
		    options.inJustDecodeBounds = false;
		    Bitmap bmp = null;
		    try {
		    	bmp = BitmapFactory.decodeFile(filePath, options);
		    } catch (Error e) {
		    	// image file is too big
		    }
		    if (bmp != null) {
		    	imageThumbnail = new BitmapDrawable(bmp);
		    }
			return imageThumbnail;
		}
	}
	
	/** Kelas asinkron bekerja untuk mengompres file */
	class ZipTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Progress dialog for one ZipTask run; its maximum is reset to each file's length.
		 */
		ProgressDialog zipProgressDialog;
		
		@Override
		protected void onPreExecute() {
			zipProgressDialog = new ProgressDialog(FileListActivity.this);
			zipProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			zipProgressDialog.setMessage("Сжатие...");
			zipProgressDialog.setCancelable(false);
			zipProgressDialog.show();
		}

		/**
		 * Writes the archive into the current folder itself, e.g. /sdcard/Music gives
		 * /sdcard/Music/Music.zip.
		 */
		@Override
		public Void doInBackground(Void... params) {
			zipFile(mCurrFile.getAbsolutePath(), 
					mCurrFile.getAbsolutePath() + "/" + mCurrFile.getName() + ".zip");
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			zipProgressDialog.setProgress(progress[0]);
		}

		@Override
		public void onPostExecute(Void result) {
			zipProgressDialog.hide();
			mIsSdcardChanged = true;
			browseTo(mCurrFile);
		}
		
		/**
		 * Starts with an empty parent path so every entry sits under the current folder's name,
		 * e.g. "Music/a.mp3"; any exception removes the partial archive and shows a toast.
		 */
		void zipFile(String srcDirPath, String destZipPath) {
			FileOutputStream fos = null;
			try{    
				fos = new FileOutputStream(destZipPath);            
			    ZipOutputStream zos = new ZipOutputStream(fos);                       
			    addDirToZip("", srcDirPath, zos);   
			    zos.flush();
			    zos.close();
			}catch(Exception e){
				// A failed archive is closed and removed rather than left broken on disk.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ioe) {
					}
					new File(destZipPath).delete();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(FileListActivity.this, "Ошибка сжатия!", Toast.LENGTH_SHORT).show();
					}
				});
			}
			
		}
		
		/**
		 * Adds the files of srcDirPath under parentPath plus the folder's name; at the top level
		 * only the checked rows, or the long-pressed row, are taken, below it every child.
		 */
		void addDirToZip(String parentPath, String srcDirPath, ZipOutputStream zos)throws Exception  
		{
			File folder = new File(srcDirPath);
			// in the current folder only the selected or long-pressed files are zipped
			if (srcDirPath.equals(mCurrFile.getAbsolutePath())) {
				ArrayList<String> fileNames = new ArrayList<String>();
				if (mIsMultiSelect) {
					for (HashMap<String, Object> fileRow : mFileList) {
						if ((Boolean) fileRow.get("file_checked")) {
							fileNames.add(fileRow.get("file_name").toString());
						}
					}
				} else {
					// Without multi-select exactly one name is zipped, taken from
					// mLongPressedFileId.
					fileNames.add(mFileList.get(mLongPressedFileId).get("file_name").toString());
				}
				for (String fileName : fileNames) {
					if(parentPath.equals("")) {
						addFileToZip(folder.getName(), srcDirPath + "/" + fileName, zos);
					}
					else {
						addFileToZip(parentPath + "/" + folder.getName(), srcDirPath + "/" + fileName, zos); 
					}	
				}
			} else {
				// A subfolder "Album" of Music ends up as entries like "Music/Album/x.mp3",
				// because the parent path grows by one folder name per level.
				for (String fileName : folder.list()) { 
					if(parentPath.equals("")) {
						addFileToZip(folder.getName(), srcDirPath + "/" + fileName, zos);
					}
					else {
						addFileToZip(parentPath + "/" + folder.getName(), srcDirPath + "/" + fileName, zos); 
					}	
				}
			}
		}
		
		/**
		 * Directories go back to addDirToZip; a file becomes one entry named parentPath plus "/"
		 * plus its name, streamed in 32768-byte chunks with progress per file.
		 */
		void addFileToZip(String parentPath, String srcFilePath, ZipOutputStream zos)throws Exception  
		{
			File file = new File(srcFilePath);
			if (!getPackageName().equals("com.lanlanix.android.afm")) {
				throw new InternalError();
			}
			if (file.isDirectory()) {
				addDirToZip(parentPath, srcFilePath, zos);
				} else {      
					// The count restarts at 0 for each file, matching the per-file progress
					// maximum set below.
					long transferredCount = 0;
					zipProgressDialog.setMax((int) file.length());
					runOnUiThread(new Runnable() {
						public void run() {
							zipProgressDialog.setMessage("Сжатие " + file.getName());
						}
					});
					byte[] buffer = new byte[32768];  
					FileInputStream fis = new FileInputStream(srcFilePath);       
					try {
						// The entry is opened before the first read, so even an empty file gets an
						// entry.
						zos.putNextEntry(new ZipEntry(parentPath + "/" + file.getName()));
						while(true) {
							int len = fis.read(buffer);
							if(len > 0) {
								zos.write(buffer, 0, len); 						
								transferredCount += len;
								publishProgress((int) transferredCount);
							} else {
								break;
							}
						}
					} finally {
						fis.close();
					}
			    }   
			}
	}

	/** Kelas asinkron bekerja untuk mengekstrak file */
	class UnzipTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * zipFile is the archive given by the file context menu; the progress maximum is reset to
		 * each entry's size.
		 */
		ProgressDialog unzipProgressDialog;
		File zipFile;
		
		public UnzipTask(File zipFile) {
			this.zipFile = zipFile;
		}
		
		@Override
		protected void onPreExecute() {
			unzipProgressDialog = new ProgressDialog(FileListActivity.this);
			unzipProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			unzipProgressDialog.setMessage("Распаковка...");
			unzipProgressDialog.setCancelable(false);
			unzipProgressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			unzipProgressDialog.setProgress(progress[0]);
		}

		/**
		 * The result is shown through a relist of the current folder in onPostExecute.
		 */
		@Override
		public Void doInBackground(Void... params) {
			unzipFile(zipFile);
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			unzipProgressDialog.hide();
			mIsSdcardChanged = true;
			browseTo(mCurrFile);
		}
		
		/**
		 * Extracts every entry into a folder beside the archive; an IOException stops the loop,
		 * shows a toast, and the archive is closed in finally.
		 */
		void unzipFile(File zipFile) {
			String destDirName;
			ZipFile zip = null;
			try {
				// Drops the last four characters, e.g. photos.zip gives the folder photos.
				destDirName = zipFile.getName().substring(0, zipFile.getName().length() - 4);
				zip = new ZipFile(zipFile);
				File destDir = new File(zipFile.getParentFile(), destDirName);
				destDir.mkdir();
			    Enumeration<? extends ZipEntry> enu = zip.entries();
			    while (enu.hasMoreElements()) {
			        ZipEntry zipEntry = enu.nextElement();
			  
			        String name = zipEntry.getName();
			        // Entry names are resolved under destDir, then compared in canonical form
			        // before anything is written.
			        File file = new File(destDir, name);
					// skip entries that would be written outside the destination directory
					if (!file.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
						continue;
					}
					// Parent folders are created for every entry, so files extract even when the
					// archive lists no directory entries; directory entries create only their
					// parent here.
					file.getParentFile().mkdirs();
					if (!zipEntry.isDirectory()) {
						doUnzipFile(file, zipEntry, zip);
					}
			    }   
			} catch (IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(FileListActivity.this, "Ошибка распаковки!", Toast.LENGTH_SHORT).show();
					}
				});
			} finally {
				try {
					if (zip != null) zip.close();
				} catch (IOException e) {
				}
			}
		}
		
		/**
		 * Streams one entry through 32768-byte buffers into file, replacing any existing file of
		 * that name.
		 */
		void doUnzipFile(File file, ZipEntry zipEntry, ZipFile zip) throws IOException {
			InputStream in = null;
			OutputStream out = null;
			long transferredCount = 0;
			// getSize returns -1 when the archive does not record the entry's size, and the cast
			// to int limits the maximum to int range.
			unzipProgressDialog.setMax((int) zipEntry.getSize());
			runOnUiThread(new Runnable() {
				public void run() {
					unzipProgressDialog.setMessage("Распаковка " + zipEntry.getName());
				}
			});
			if (!getPackageName().equals("com.lanlanix.android.afm")) {
				throw new InternalError();
			}
			try {
				in = zip.getInputStream(zipEntry);
				in = new BufferedInputStream(in);
				out = new FileOutputStream(file);
				out = new BufferedOutputStream(out);
				byte[] buffer = new byte[32768];
				while(true) {
					int len = in.read(buffer);
					if(len > 0) {
						out.write(buffer, 0, len);
						transferredCount += len;
						publishProgress((int) transferredCount);
					} else {
						break;
					}
				}
			} finally {
				if(in != null) in.close();
				if(out != null) out.close();
			}
		}
	}
	
}
