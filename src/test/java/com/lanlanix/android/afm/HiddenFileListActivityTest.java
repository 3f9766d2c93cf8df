/*
 * Drives HiddenFileListActivity under Robolectric: each test hides files through position 10 of
 * the browser's context menu, opens the hidden list, reads its rows from the static
 * mHiddenFileList, and taps rows to restore files. The store folder is wiped before and after each
 * test so no hidden entry from an earlier test reaches names(). tearDown also removes the plain
 * file that the last test restores to the card root.
 */
package com.lanlanix.android.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HiddenFileListActivityTest {

	File root;
	/**
	 * Folder that holds hidden entries. An entry's name is its file's full path with each "/"
	 * turned into "$", then "$", the file name and ".afm".
	 */
	File store = new File("/sdcard/.adaoTeam/data");

	@Before
	public void setUp() {
		Ui.device();
		Ui.delete(store);
		root = Ui.folder("hidden");
	}

	@After
	public void tearDown() {
		Ui.delete(root);
		Ui.delete(store);
		new File(Device.SDCARD, "ab").delete();
	}

	/**
	 * setup runs create, start and resume. idle then lets the delayed listing post run, so
	 * mHiddenFileList is filled before names() reads it.
	 */
	static ActivityController<HiddenFileListActivity> open() {
		ActivityController<HiddenFileListActivity> screen = Robolectric.buildActivity(HiddenFileListActivity.class).setup();
		Ui.idle();
		return screen;
	}

	static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (HashMap<String, Object> row : HiddenFileListActivity.mHiddenFileList) names.add(row.get("file_name").toString());
		return names;
	}

	@Test
	public void listsHiddenFilesAndRestoresOnTap() throws Exception {
		Ui.text(new File(root, "a.txt"), "a");
		Ui.text(new File(root, "b.png"), "b");
		FileListActivity browser = Ui.browse(root);
		Ui.context(browser, "a.txt", 10);
		Ui.context(browser, "b.png", 10);
		ActivityController<HiddenFileListActivity> screen = open();
		assertEquals(List.of("a.txt", "b.png"), names());

		// Tapping the first row restores a.txt into root with its content and drops it from the
		// list.
		screen.get().mHiddenFileListView.performItemClick(null, 0, 0);
		assertEquals("a", Ui.read(new File(root, "a.txt")));
		assertEquals(List.of("b.png"), names());

		// After pausing, b.png must still be in the store under its encoded name, and a fresh
		// screen lists it again.
		screen.pause();
		Ui.idle();
		assertTrue(new File(store, root.getPath().replace("/", "$") + "$b.png.afm").exists());
		open();
		assertEquals(List.of("b.png"), names());
	}

	@Test
	public void restoreFailsWhenFolderIsGone() throws Exception {
		File sub = Ui.dir(root, "sub");
		Ui.text(new File(sub, "a.txt"), "a");
		Ui.context(Ui.browse(sub), "a.txt", 10);
		// With the folder gone, the restore has nowhere to write, so the error toast shows and the
		// row is kept.
		Ui.delete(sub);
		open().get().mHiddenFileListView.performItemClick(null, 0, 0);
		assertEquals("Ошибка файла при смене с невидимого на видимый!", Ui.toast());
		assertEquals(List.of("a.txt"), names());
	}

	@Test
	public void sameNamesFromTwoFoldersAndPlainNames() throws Exception {
		File one = Ui.dir(root, "one"), two = Ui.dir(root, "two");
		Ui.text(new File(one, "a.txt"), "1");
		Ui.text(new File(two, "a.txt"), "2");
		Ui.context(Ui.browse(one), "a.txt", 10);
		Ui.context(Ui.browse(two), "a.txt", 10);
		ListView list = open().get().mHiddenFileListView;
		assertEquals(List.of("a.txt", "a.txt"), names());
		// A restored row leaves the list and the next one moves up, so two taps at position 0
		// restore both copies, each to its own folder.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		assertEquals("1", Ui.read(new File(one, "a.txt")));
		assertEquals("2", Ui.read(new File(two, "a.txt")));

		// A store file without the encoded path and the .afm suffix is listed by its bare name and
		// restored to the card root.
		Ui.text(new File(store, "ab"), "plain");
		list = open().get().mHiddenFileListView;
		assertEquals(List.of("ab"), names());
		list.performItemClick(null, 0, 0);
		assertEquals("plain", Ui.read(new File(Device.SDCARD, "ab")));
	}

	@Test
	public void showsEmptyText() {
		// With nothing hidden, the list is gone and its empty view shows.
		ListView list = open().get().mHiddenFileListView;
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
	}
}
