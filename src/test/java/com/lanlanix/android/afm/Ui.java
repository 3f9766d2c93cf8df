package com.lanlanix.android.afm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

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
}
