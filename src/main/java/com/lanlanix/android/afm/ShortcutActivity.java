/*
 * Forwards home-screen shortcuts to the file browser. createShortcutIntent wraps an intent aimed
 * at this activity with a folder path, label and icon, and when the shortcut is tapped, onCreate
 * passes that path on to FileListActivity.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class ShortcutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileListActivity.mIsBundleEmpty = false;
		// bundle_path is the extra set by createShortcutIntent.
		String path = getIntent().getStringExtra("bundle_path");
		Intent i = new Intent();
		i.setClass(getApplicationContext(), FileListActivity.class);
		i.putExtra("bundle_path", path);
		startActivity(i);
	}

	public static Intent createShortcutIntent(Context context, String path, int iconResId) {
		Intent in = new Intent();

		in.setClassName(context, ShortcutActivity.class.getName());
		// Starts the shortcut in its own task, clears activities above it, and keeps it out of
		// recents.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		in.putExtra("bundle_path", path);

		//create shortcut
		Intent shortcutMaker = new Intent();
		shortcutMaker.putExtra(Intent.EXTRA_SHORTCUT_INTENT, in);
		// The label is the last path segment, so /sdcard/Music gives Music.
		shortcutMaker.putExtra(Intent.EXTRA_SHORTCUT_NAME, path.substring(path.lastIndexOf("/")+1));
		Parcelable imageResource = Intent.ShortcutIconResource.fromContext(context, iconResId);
		shortcutMaker.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, imageResource);

		return shortcutMaker;

	}

}
