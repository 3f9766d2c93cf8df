/*
 * Runs SearchActivity over a small tree made in setUp and checks the paths it passes to the result
 * screen in the "bundle_search_result" extra. It then drives SearchResultActivity with that same
 * intent. find types the keyword, clicks search, runs the main loop and returns the next started
 * activity. Results are compared as path sets, so their order does not matter.
 */
package com.lanlanix.android.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	File root, song, notes, top, songs, other;
	SearchActivity search;

	@Before
	public void setUp() throws Exception {
		Ui.device();
		root = Ui.folder("search");
		File music = Ui.dir(root, "Music");
		song = Ui.write(music, "Song.MP3", 3000);
		// Ten days old, so the 5-day older and newer bounds split it from the other files, which
		// were just written.
		song.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		notes = Ui.write(music, "song-notes.txt", 100);
		top = Ui.write(root, "SONG.txt", 10);
		songs = Ui.dir(root, "songs");
		other = Ui.write(songs, "other.txt", 10);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		intent.putExtra("bundle_path", root.getPath());
		search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		Ui.delete(root);
	}

	void tick(int id, boolean checked) {
		((CheckBox) search.findViewById(id)).setChecked(checked);
	}

	/**
	 * Ticking the box enables its field, as sizeAndAgeBounds checks, and then the bound is typed.
	 */
	void bound(int box, int field, String value) {
		tick(box, true);
		((EditText) search.findViewById(field)).setText(value);
	}

	/**
	 * Returns null when no activity was started, as for a blank keyword.
	 */
	Intent find(String keyword) {
		((EditText) search.findViewById(R.id.et_search)).setText(keyword);
		search.findViewById(R.id.btn_search).performClick();
		Ui.idle();
		return Ui.started();
	}

	static Set<String> paths(File... files) {
		Set<String> paths = new HashSet<String>();
		for (File file : files) paths.add(file.getPath());
		return paths;
	}

	Set<String> results(String keyword) {
		return new HashSet<String>(Arrays.asList(find(keyword).getStringArrayExtra("bundle_search_result")));
	}

	@Test
	public void optionsChangeWhatIsFound() {
		// With the defaults (case-insensitive, subfolders searched, folders not matched, bounds
		// off), "song" finds the three files with "song" in their names in any case.
		assertEquals(false, search.findViewById(R.id.et_greater_than).isEnabled());
		assertEquals(paths(song, notes, top), results("song"));
		assertNull(find("  "));
		// A case-sensitive "song" matches only song-notes.txt.
		tick(R.id.cb_case_insensitive, false);
		assertEquals(paths(notes), results("song"));
		tick(R.id.cb_case_insensitive, true);
		tick(R.id.cb_include_directory, true);
		// other.txt has no "song" in its name, yet it is found because it lies in the matching
		// songs folder. The "search" query returns nothing, which shows that the root's own name
		// is not matched.
		assertEquals(paths(song, notes, top, songs, other), results("song"));
		assertEquals(paths(), results("search"));
		// Without subfolders, only root's direct children are matched: SONG.txt and songs.
		tick(R.id.cb_include_subdirectory, false);
		assertEquals(paths(top, songs), results("song"));
	}

	@Test
	public void sizeAndAgeBounds() {
		// Greater than 2 keeps only the 3000-byte Song.MP3. Later, less than 1 keeps the 100-byte
		// and 10-byte files.
		bound(R.id.cb_greater_than, R.id.et_greater_than, "2");
		assertEquals(true, search.findViewById(R.id.et_greater_than).isEnabled());
		assertEquals(paths(song), results("song"));
		tick(R.id.cb_greater_than, false);
		bound(R.id.cb_less_than, R.id.et_less_than, "1");
		assertEquals(paths(notes, top), results("song"));
		tick(R.id.cb_less_than, false);
		bound(R.id.cb_older_than, R.id.et_older_than, "5");
		assertEquals(paths(song), results("song"));
		tick(R.id.cb_older_than, false);
		bound(R.id.cb_newer_than, R.id.et_newer_than, "5");
		assertEquals(paths(notes, top), results("song"));
	}

	@Test
	public void resultsOpenFileOrFolder() {
		// "mp3" matches only Song.MP3. Its 3000 bytes show as 2.93K, which is 3000/1024 = 2.9297
		// rounded to two places.
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, find("mp3")).setup().get();
		Ui.idle();
		ListView list = (ListView) result.findViewById(R.id.lv_search_result);
		assertEquals(1, list.getAdapter().getCount());
		HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(0);
		assertEquals(song.getPath(), row.get("file_name"));
		assertEquals("2.93K", row.get("file_size"));
		list.performItemClick(null, 0, 0);
		// Dialog item 0 opens the file with a VIEW intent typed by the activity's mime lookup.
		// Item 1, below, opens its folder in the browser.
		shadowOf(Ui.dialog()).clickOnItem(0);
		Intent open = Ui.started();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(song), open.getData());
		assertEquals(result.getFileMimeType(song), open.getType());
		list.performItemClick(null, 0, 0);
		shadowOf(Ui.dialog()).clickOnItem(1);
		Intent folder = Ui.started();
		assertEquals(FileListActivity.class.getName(), folder.getComponent().getClassName());
		assertEquals(song.getParent(), folder.getStringExtra("bundle_path"));
	}

	@Test
	public void emptyResultShowsText() {
		// A search with no match still gives an intent for the result screen, which then shows its
		// empty text.
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, find("nothing")).setup().get();
		Ui.idle();
		assertEquals(android.view.View.VISIBLE, result.findViewById(R.id.tv_empty).getVisibility());
	}
}
