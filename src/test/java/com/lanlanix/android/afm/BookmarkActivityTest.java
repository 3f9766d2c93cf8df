/*
 * Tests BookmarkActivity against bookmarks made through the folder context menu of a browser on a
 * temporary folder. Each test reads the list back by building every adapter row view. Reopening
 * the activity shows what was stored, as opposed to what is only held in memory.
 */
package com.lanlanix.android.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

	File root;

	@Before
	public void setUp() {
		Ui.device();
		root = Ui.folder("bookmarks");
	}

	@After
	public void tearDown() {
		Ui.delete(root);
	}

	/**
	 * Builds each row view from the adapter rather than reading on-screen children, so the rows
	 * are read without a layout pass.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	static ListView open() {
		return (ListView) Robolectric.buildActivity(BookmarkActivity.class).setup().get().findViewById(R.id.bookmark_list);
	}

	@Test
	public void listsOpensAndRemovesBookmarks() {
		File a = Ui.dir(root, "a");
		File b = Ui.dir(root, "b");
		FileListActivity browser = Ui.browse(root);
		// Position 6 of a folder's context menu adds a bookmark. Bookmarking a a second time must
		// not add a duplicate, so two rows are expected.
		Ui.context(browser, "a", 6);
		Ui.context(browser, "b", 6);
		Ui.context(browser, "a", 6);
		ListView list = open();
		assertEquals(List.of(a.getPath(), b.getPath()), rows(list));

		// The flag is set to true first, so the assertion below proves that the click itself
		// cleared it.
		FileListActivity.mIsBundleEmpty = true;
		list.performItemClick(null, 1, 1);
		assertEquals(FileListActivity.class.getName(), Ui.started().getComponent().getClassName());
		assertFalse(FileListActivity.mIsBundleEmpty);

		// The long-click listener is called directly with position 0, which removes path a.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(List.of(b.getPath()), rows(list));
		// A fresh activity reads the stored list, so the removal must have been saved and not only
		// made in memory.
		assertEquals(List.of(b.getPath()), rows(open()));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(List.of(), rows(open()));
	}

	@Test
	public void showsEmptyText() {
		ListView list = open();
		TextView empty = (TextView) list.getEmptyView();
		// With no bookmarks, setEmptyView shows the empty text and hides the ListView itself.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(Ui.string(R.string.no_bookmark_found), empty.getText().toString());
	}
}
