package com.lanlanix.android.afm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

/** What the tests share: the device, the main loop, dialogs, toasts and started activities. */
final class Ui {

	/** Sets up the device stand-in and runs AsyncTasks in the calling thread. */
	static void device() {
		Device.setUp();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs the main loop, delayed posts (the 200 ms listings, 600 ms dialogs) included. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Taps a row of the latest dialog's list. */
	static void item(int listId, int position) {
		ListView list = (ListView) dialog().findViewById(listId);
		list.performItemClick(null, position, position);
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Installs a package with one launcher activity, as the launcher and the app manager find it. */
	static ComponentName install(PackageInfo info) {
		PackageManager packMgr = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
		shadowOf(packMgr).installPackage(info);
		shadowOf(packMgr).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(packMgr).addIntentFilterForActivity(main, filter);
		return main;
	}

	/** A new empty folder under /sdcard for one test. */
	static File folder(String name) {
		File dir = new File(Device.SDCARD, "afm-test/" + name);
		delete(dir);
		dir.mkdirs();
		return dir;
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	static File write(File dir, String name, int size) throws IOException {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	static File dir(File parent, String name) {
		File dir = new File(parent, name);
		dir.mkdirs();
		return dir;
	}

	/** How many files under dir this process holds open. */
	static long openFiles(File dir) throws IOException {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(dir.toPath());
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	static void text(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes());
	}

	/** Starts the browser on dir, with the static state of an app just started. */
	static FileListActivity browse(File dir) {
		FileListActivity.mFileList.clear();
		FileListActivity.mNavHistory.clear();
		FileListActivity.mNavPosition = 0;
		FileListActivity.mIsNavMode = false;
		FileListActivity.mIsMultiSelect = false;
		FileListActivity.mSelectedFileNumber = 0;
		FileListActivity.mSrcFileList.clear();
		FileListActivity.mRepeatedFileList.clear();
		FileListActivity.mSrcFile = null;
		FileListActivity.mSortBy = 24;
		FileListActivity.mIsBundleEmpty = false;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListActivity.class);
		intent.putExtra("bundle_path", dir.getPath());
		FileListActivity act = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
		idle();
		return act;
	}

	static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (HashMap<String, Object> row : FileListActivity.mFileList) names.add(row.get("file_name").toString());
		return names;
	}

	static HashMap<String, Object> row(String name) {
		return FileListActivity.mFileList.get(names().indexOf(name));
	}

	static void tap(FileListActivity act, String name) {
		act.mFileListView.performItemClick(null, names().indexOf(name), 0);
		idle();
	}

	/** Long-presses a row of the browser and picks a position of its context menu. */
	static void context(FileListActivity act, String name, int position) {
		int row = names().indexOf(name);
		act.mFileListView.getOnItemLongClickListener().onItemLongClick(act.mFileListView, null, row, row);
		item(new File(FileListActivity.mCurrFile, name).isDirectory() ? R.id.dir_context_list : R.id.file_context_list, position);
	}
}
