/*
 * Shows the saved bookmark paths in a list and reloads them from PrefStore on every resume. A tap
 * opens the chosen path in FileListActivity. A long press deletes the entry and writes the shorter
 * list straight back to PrefStore.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the folders saved by the folder context menu. A tap opens the folder in FileListActivity,
 * a long press removes the bookmark.
 */
public class BookmarkActivity extends Activity {

	ListView mBookmarkLv;
	/**
	 * The adapter keeps this exact list instance, so later changes clear and refill it in place
	 * rather than replacing it.
	 */
	ArrayList<String> mBookmarkList = new ArrayList<String>();
	ArrayAdapter<String> mBookmarkAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark);
		setTitle("Файловый менеджер - Закладки");

		mBookmarkLv = (ListView) findViewById(R.id.bookmark_list);
		mBookmarkLv.setEmptyView(findViewById(R.id.tv_empty));
		mBookmarkAdapter = new ArrayAdapter<String>(this, R.xml.shortcut_row, R.id.shortcut_title, mBookmarkList);
		mBookmarkLv.setAdapter(mBookmarkAdapter);
		mBookmarkLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The guard stops a position past the end of the list, such as a footer row or a
				// stale click, from reaching get().
				if (position < mBookmarkList.size()) {
					// The flag is static, so it is set on the class itself just before the launch
					// that carries bundle_path.
					FileListActivity.mIsBundleEmpty = false;
					Intent i = new Intent();
					i.setClass(BookmarkActivity.this, FileListActivity.class);
					i.putExtra("bundle_path", mBookmarkList.get(position));
					startActivity(i);
				}
			}
		});
		mBookmarkLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= mBookmarkList.size()) return false;
				mBookmarkList.remove(position);
				// The removal is saved right away, so a bookmark removed here stays gone after the
				// next onResume reload.
				PrefStore.setBookmarkList(BookmarkActivity.this, mBookmarkList);
				mBookmarkAdapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is cleared before the reload so that each resume does not add the saved paths a
		// second time.
		mBookmarkList.clear();
		mBookmarkList.addAll(PrefStore.getBookmarkList(this));
		mBookmarkAdapter.notifyDataSetChanged();
	}
}
