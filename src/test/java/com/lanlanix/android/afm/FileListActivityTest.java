/*
 * Robolectric tests for FileListActivity, the file browser, run on a temporary folder tree. They
 * cover listing and row details, navigation history, multi-select, copy, move and delete with
 * overwrite prompts, renaming, sorting, zipping and extracting, hiding, and the intents the
 * browser starts. The activity keeps its current folder, its multi-select mode and its clipboard
 * in static fields. So the tests read FileListActivity.mCurrFile, mIsMultiSelect and mSrcFileList
 * directly, and actions chain within a test through that shared state. Edit dialog entries and
 * context menu entries are chosen by position, so each test's numbers depend on the order of those
 * lists.
 */
package com.lanlanix.android.afm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

	File root;
	FileListActivity act;

	@Before
	public void setUp() {
		Ui.device();
		root = Ui.folder("browser");
	}

	@After
	public void tearDown() {
		Ui.delete(root);
	}

	void open(File dir) {
		act = Ui.browse(dir);
	}

	List<String> names() {
		return Ui.names();
	}

	HashMap<String, Object> row(String name) {
		return Ui.row(name);
	}

	void tap(String name) {
		Ui.tap(act, name);
	}

	/**
	 * position is the entry index in the item's context menu. The folder menu and the file menu
	 * are laid out differently from position 6 on.
	 */
	void context(String name, int position) {
		Ui.context(act, name, position);
	}

	void click(int id) {
		act.findViewById(id).performClick();
		Ui.idle();
	}

	/**
	 * Positions used in these tests: 0 copies, 2 pastes, 3 deletes and 4 selects all.
	 */
	void edit(int position) {
		click(R.id.btn_edit);
		Ui.item(R.id.edit_list, position);
	}

	void check(String... names) {
		// The button switches multi-select on and off, so it is pressed only when the mode is off.
		// Otherwise a second call would end the mode.
		if (!FileListActivity.mIsMultiSelect) click(R.id.btn_multi_select);
		for (String name : names) tap(name);
	}

	String message() {
		return shadowOf(Ui.dialog()).getMessage().toString();
	}

	@Test
	public void listsFolderWithIconsSizesAndFoldersFirst() throws IOException {
		Ui.write(root, "a.txt", 1536);
		Ui.write(root, "b.mp3", 10);
		Ui.write(root, "c.ZIP", 10);
		Ui.write(root, "d.apk", 10);
		// setLength makes a 5 MiB file without writing the data, which exercises the megabyte size
		// format.
		try (RandomAccessFile pdf = new RandomAccessFile(new File(root, "e.pdf"), "rw")) {
			pdf.setLength(5 * 1024 * 1024);
		}
		Files.copy(Paths.get("src/main/res/drawable/file_image.png"), new File(root, "f.png").toPath());
		Ui.write(Ui.dir(root, "z"), "x", 1);
		open(root);
		// The folder comes first even though its name sorts last, and the files follow in name
		// order.
		assertEquals(List.of("z", "a.txt", "b.mp3", "c.ZIP", "d.apk", "e.pdf", "f.png"), names());
		assertEquals(R.drawable.afm_medium, row("z").get("file_icon"));
		// A folder's size column shows its entry count instead of a byte size. Here z holds one
		// file.
		assertEquals("1 Файлов и папок", row("z").get("file_size"));
		assertEquals(" | drw", row("z").get("file_permission"));
		assertEquals(R.drawable.file_text, row("a.txt").get("file_icon"));
		// 1536 bytes is 1.5 KiB, and sizes keep one decimal place.
		assertEquals("1.5K", row("a.txt").get("file_size"));
		assertEquals(R.drawable.file_audio, row("b.mp3").get("file_icon"));
		// The upper-case ZIP extension still gets the archive icon, so extension matching ignores
		// case.
		assertEquals(R.drawable.file_pack, row("c.ZIP").get("file_icon"));
		assertEquals(R.drawable.file_apk, row("d.apk").get("file_icon"));
		assertEquals(R.drawable.file_pdf, row("e.pdf").get("file_icon"));
		assertEquals("5.0M", row("e.pdf").get("file_size"));
		assertTrue(row("f.png").get("file_icon") instanceof Drawable);
		assertEquals(root.getPath(), act.getTitle().toString());
	}

	/**
	 * The requested folder does not exist, so a toast names it and the browser goes to the card
	 * root instead.
	 */
	@Test
	public void missingFolderFallsBackToCard() {
		open(new File(root, "gone"));
		assertEquals("Каталог " + root + "/gone еще не создан!", Ui.toast());
		assertEquals(Device.SDCARD, FileListActivity.mCurrFile);
	}

	@Test
	public void tapEntersFolderAndOpensFile() throws IOException {
		File sub = Ui.dir(root, "sub");
		File file = Ui.write(sub, "note.txt", 3);
		open(root);
		tap("sub");
		assertEquals(sub, FileListActivity.mCurrFile);
		assertEquals(List.of("note.txt"), names());
		tap("note.txt");
		Intent intent = Ui.started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals(act.getFileMimeType(file), intent.getType());
		assertTrue(intent.getType().startsWith("text/"));
	}

	@Test
	public void homeParentBackForwardAndBackKey() {
		File a = Ui.dir(root, "a");
		File b = Ui.dir(a, "b");
		open(root);
		tap("a");
		tap("b");
		// History runs root, a, b. Back steps to a and then to root, and forward replays a and b.
		click(R.id.btn_back);
		assertEquals(a, FileListActivity.mCurrFile);
		click(R.id.btn_back);
		assertEquals(root, FileListActivity.mCurrFile);
		click(R.id.btn_forward);
		assertEquals(a, FileListActivity.mCurrFile);
		click(R.id.btn_forward);
		assertEquals(b, FileListActivity.mCurrFile);
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(a, FileListActivity.mCurrFile);
		click(R.id.btn_parent);
		assertEquals(root, FileListActivity.mCurrFile);
		// Home jumps to the card root. The back after it returns to root, so the home jump itself
		// is recorded in history.
		click(R.id.btn_home);
		assertEquals(Device.SDCARD, FileListActivity.mCurrFile);
		click(R.id.btn_back);
		assertEquals(root, FileListActivity.mCurrFile);
	}

	/**
	 * In multi-select a tap only toggles the row's check and opens nothing. Leaving the mode
	 * clears every check, and select-all turns the mode back on.
	 */
	@Test
	public void multiSelectAndSelectAll() throws IOException {
		Ui.write(root, "a", 1);
		Ui.write(root, "b", 1);
		open(root);
		click(R.id.btn_multi_select);
		assertEquals(Ui.string(R.string.multi_select_on), Ui.toast());
		tap("a");
		assertEquals(true, row("a").get("file_checked"));
		assertEquals(false, row("b").get("file_checked"));
		assertNull(Ui.started());
		click(R.id.btn_multi_select);
		assertEquals(false, row("a").get("file_checked"));
		edit(4);
		assertTrue(FileListActivity.mIsMultiSelect);
		assertEquals(true, row("a").get("file_checked"));
		assertEquals(true, row("b").get("file_checked"));
	}

	@Test
	public void copyPasteAsksOverwriteSkipAndSkipAll() throws IOException {
		File src = Ui.dir(root, "src");
		File dst = Ui.dir(root, "dst");
		for (String name : new String[] {"a", "b", "c", "d"}) Ui.text(new File(src, name), "new " + name);
		for (String name : new String[] {"a", "b", "c"}) Ui.text(new File(dst, name), "old " + name);
		open(src);
		// All four source files are checked. Copying them with edit 0 also ends multi-select, as
		// the next assertion shows.
		check("a", "b", "c", "d");
		edit(0);
		assertFalse(FileListActivity.mIsMultiSelect);
		click(R.id.btn_parent);
		tap("dst");
		edit(2);
		// Conflicts are asked about in reverse order: c, then b, then a. File d has no clash and
		// is copied without a question.
		assertEquals("Файл c уже существует. Перезаписать?", message());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Файл b уже существует. Перезаписать?", message());
		Ui.button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Файл a уже существует. Перезаписать?", message());
		// Neutral means skip all, so a keeps its old content. Positive overwrote c and negative
		// skipped b.
		Ui.button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("old a", Ui.read(new File(dst, "a")));
		assertEquals("old b", Ui.read(new File(dst, "b")));
		assertEquals("new c", Ui.read(new File(dst, "c")));
		assertEquals("new d", Ui.read(new File(dst, "d")));
		assertEquals(0, Ui.openFiles(root));
		assertEquals("new a", Ui.read(new File(src, "a")));
		// After the paste the sources are untouched and the clipboard is empty, so a second paste
		// would be refused.
		assertTrue(FileListActivity.mSrcFileList.isEmpty());
	}

	@Test
	public void pasteRefusals() throws IOException {
		Ui.write(root, "a", 1);
		open(root);
		edit(0);
		assertEquals(Ui.string(R.string.no_file_selected), Ui.toast());
		edit(2);
		assertEquals(Ui.string(R.string.no_file_in_clipboard), Ui.toast());
		// Context entry 0 copies a, but pasting into the folder the file came from is refused with
		// a toast.
		context("a", 0);
		edit(2);
		assertEquals(Ui.string(R.string.paste_file_into_other_directory), Ui.toast());
	}

	@Test
	public void moveAndPasteOverwrites() throws IOException {
		File src = Ui.dir(root, "src");
		File dst = Ui.dir(root, "dst");
		Ui.text(new File(src, "m"), "new");
		Ui.text(new File(src, "n"), "n");
		Ui.text(new File(dst, "m"), "old");
		open(src);
		// Context entry 1 marks m for moving. Entry 2 on the dst folder then pastes into it,
		// asking first because dst already has an m.
		context("m", 1);
		click(R.id.btn_parent);
		context("dst", 2);
		assertEquals("Файл m уже существует. Перезаписать?", message());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("new", Ui.read(new File(dst, "m")));
		// A move removes the source, so only n is left in src.
		assertArrayEquals(new String[] {"n"}, src.list());
	}

	@Test
	public void deleteAfterConfirmation() throws IOException {
		Ui.write(root, "a", 1);
		Ui.write(Ui.dir(root, "b"), "x", 1);
		Ui.write(root, "c", 1);
		Ui.write(root, "d", 1);
		open(root);
		// Deleting a folder that has content still needs one confirmation, and the message lists
		// the names to be deleted.
		context("b", 3);
		assertEquals("Вы дествительно уверены что хотите удалить эти файлы: b", message());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "b").exists());
		check("a", "c");
		edit(3);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("d"), names());
	}

	@Test
	public void newFolderRefusesTakenName() {
		Ui.dir(root, "x");
		open(root);
		click(R.id.btn_create);
		Ui.dialog().<EditText>findViewById(R.id.et_new_dir_name).setText("y");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(root, "y").isDirectory());
		assertEquals(List.of("x", "y"), names());
		// Reusing an existing name gives a toast instead of a dialog error.
		click(R.id.btn_create);
		Ui.dialog().<EditText>findViewById(R.id.et_new_dir_name).setText("x");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("x Уже существует!", Ui.toast());
	}

	@Test
	public void renameAndOverwriteConfirmation() throws IOException {
		Ui.text(new File(root, "a"), "a");
		Ui.text(new File(root, "c"), "c");
		open(root);
		context("a", 4);
		EditText name = Ui.dialog().findViewById(R.id.et_new_file_name);
		assertEquals("a", name.getText().toString());
		name.setText("b");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("b", "c"), names());
		// Renaming onto an existing name asks to overwrite. Confirming leaves one file, c, holding
		// a's old content.
		context("b", 4);
		Ui.dialog().<EditText>findViewById(R.id.et_new_file_name).setText("c");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Файл c уже существует. Перезаписать?", message());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("c"), names());
		assertEquals("a", Ui.read(new File(root, "c")));
	}

	void sort(int position) {
		click(R.id.btn_sort);
		Ui.item(R.id.sort_list, position);
	}

	/**
	 * The fixtures give each sort key a different order. Sizes are 3000, 2000 and 100 bytes, and
	 * ages are 3, 1, 2 and 4 days, with d being the folder.
	 */
	@Test
	public void sortsByEachKeyAndReverses() throws IOException {
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		Ui.write(root, "b.txt", 3000).setLastModified(now - 3 * day);
		Ui.write(root, "a.zip", 2000).setLastModified(now - day);
		Ui.write(root, "c.mp3", 100).setLastModified(now - 2 * day);
		Ui.dir(root, "d").setLastModified(now - 4 * day);
		open(root);
		assertEquals(List.of("d", "a.zip", "b.txt", "c.mp3"), names());
		// Entry 0 reverses the current list as a whole, so the folder moves to the end as well.
		sort(0);
		assertEquals(List.of("c.mp3", "b.txt", "a.zip", "d"), names());
		// Entry 1 sorts by date, oldest first (4, 3, 2, 1 days). Choosing the same key again flips
		// the order.
		sort(1);
		assertEquals(List.of("d", "b.txt", "c.mp3", "a.zip"), names());
		sort(1);
		assertEquals(List.of("a.zip", "c.mp3", "b.txt", "d"), names());
		// Entry 2 sorts by size, with the folder first and then 100, 2000 and 3000 bytes.
		sort(2);
		assertEquals(List.of("d", "c.mp3", "a.zip", "b.txt"), names());
		sort(2);
		assertEquals(List.of("b.txt", "a.zip", "c.mp3", "d"), names());
		// Entry 3 orders by extension: d has none, then mp3, txt and zip.
		sort(3);
		assertEquals(List.of("d", "c.mp3", "b.txt", "a.zip"), names());
		sort(3);
		assertEquals(List.of("a.zip", "b.txt", "c.mp3", "d"), names());
	}

	@Test
	public void detailsOfFolderTreeAndFile() throws IOException {
		File sub = Ui.dir(root, "sub");
		Ui.write(sub, "x", 1024);
		Ui.write(Ui.dir(sub, "deep"), "y", 512);
		Ui.write(root, "f", 100);
		open(root);
		context("sub", 5);
		// A folder's size is added up through nested folders: 1024 bytes plus 512 bytes gives
		// 1.5K.
		assertTrue(message(), message().startsWith("Имя: sub\nРазмер: 1.5K\nПрава доступа:  drw\nПоследнее изменение: "));
		context("f", 5);
		assertEquals("Имя: f\nРазмер: 100B\nПрава доступа:  -rw\nПоследнее изменение: " + row("f").get("file_last_modified"), message());
	}

	@Test
	public void zipThenExtract() throws IOException {
		File sub = Ui.dir(root, "sub");
		Ui.text(new File(sub, "x"), "xx");
		Ui.text(new File(root, "y"), "yy");
		Ui.text(new File(root, "z"), "zz");
		open(root);
		// A folder is zipped from entry 7 of its menu into an archive named after the current
		// folder. Entries carry that folder's name as a prefix, and only files get entries, so the
		// count is 1.
		context("sub", 7);
		File zip = new File(root, "browser.zip");
		try (ZipFile archive = new ZipFile(zip)) {
			assertEquals(1, archive.size());
			assertTrue(archive.getEntry("browser/sub/x") != null);
		}
		assertEquals(0, Ui.openFiles(root));
		zip.delete();
		check("sub", "y");
		context("y", 8);
		try (ZipFile archive = new ZipFile(zip)) {
			assertEquals(2, archive.size());
		}
		// Entry 9 of a file's menu extracts an archive, and any other file is refused.
		context("y", 9);
		assertEquals(Ui.string(R.string.zip_file_only), Ui.toast());
		check("y", "z");
		context("browser.zip", 9);
		assertEquals(Ui.string(R.string.one_zip_file_each_time), Ui.toast());
		// Leaving multi-select clears the checks, so the extract acts on the single archive
		// instead of refusing.
		click(R.id.btn_multi_select);
		context("browser.zip", 9);
		// The archive is extracted into a folder named after it, so the entry browser/sub/x ends
		// up under browser/browser.
		assertEquals("xx", Ui.read(new File(root, "browser/browser/sub/x")));
		assertEquals("yy", Ui.read(new File(root, "browser/browser/y")));
	}

	@Test
	public void hideMovesFileIntoHiddenStore() throws IOException {
		File file = Ui.write(root, "secret.txt", 5);
		open(root);
		context("secret.txt", 10);
		// A hidden file is stored under the card's data store, named by its full path with each
		// slash turned into $ and with .afm added.
		File hidden = new File("/sdcard/.adaoTeam/data/" + file.getPath().replace("/", "$") + ".afm");
		try {
			assertFalse(file.exists());
			assertTrue(hidden.exists());
			assertEquals(List.of(), names());
		} finally {
			// Deleted in finally so a failed assertion does not leave the moved file on the card.
			hidden.delete();
		}
	}

	@Test
	public void openAsAndSendTo() throws IOException {
		File file = Ui.write(root, "a.bin", 5);
		open(root);
		context("a.bin", 6);
		Ui.item(R.id.open_as_list, 1);
		Intent intent = Ui.started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals(Uri.fromFile(file), intent.getData());
		context("a.bin", 7);
		intent = Ui.started();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shortcutBroadcastAndForwarding() throws Exception {
		File music = Ui.dir(root, "Music");
		open(root);
		context("Music", 8);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent maker = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", maker.getAction());
		assertEquals("Music", maker.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = maker.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
		// ShortcutActivity must have FLAG_NO_HISTORY so that it only forwards and does not stay on
		// the back stack.
		assertTrue((act.getPackageManager().getActivityInfo(shortcut.getComponent(), 0).flags
				& ActivityInfo.FLAG_NO_HISTORY) != 0);
		Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup();
		Intent forwarded = Ui.started();
		assertEquals(FileListActivity.class.getName(), forwarded.getComponent().getClassName());
		assertEquals(music.getPath(), forwarded.getStringExtra("bundle_path"));
	}

	@Test
	public void helpDialog() {
		open(root);
		click(R.id.btn_help);
		assertEquals("Помощь", shadowOf(Ui.dialog()).getTitle());
		assertTrue(Ui.dialog().isShowing());
	}

	@Test
	public void optionsMenuItems() {
		open(root);
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		// The options menu has eight items, and each one below is matched to the screen or dialog
		// it opens.
		assertEquals(8, menu.size());
		assertEquals(Ui.string(R.string.menu_exit), menu.findItem(R.id.menu_exit).getTitle());
		act.onOptionsItemSelected(menu.findItem(R.id.menu_multi_select));
		assertTrue(FileListActivity.mIsMultiSelect);
		act.onOptionsItemSelected(menu.findItem(R.id.menu_edit));
		assertTrue(Ui.dialog().findViewById(R.id.edit_list) != null);
		act.onOptionsItemSelected(menu.findItem(R.id.menu_sort));
		assertTrue(Ui.dialog().findViewById(R.id.sort_list) != null);
		act.onOptionsItemSelected(menu.findItem(R.id.menu_create));
		assertEquals(Ui.string(R.string.ui_dialog_create_title), shadowOf(Ui.dialog()).getTitle());
		act.onOptionsItemSelected(menu.findItem(R.id.menu_help));
		assertEquals("Помощь", shadowOf(Ui.dialog()).getTitle());
		act.onOptionsItemSelected(menu.findItem(R.id.menu_bookmark));
		assertEquals(BookmarkActivity.class.getName(), Ui.started().getComponent().getClassName());
		act.onOptionsItemSelected(menu.findItem(R.id.menu_search));
		Intent search = Ui.started();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(root.getPath(), search.getStringExtra("bundle_path"));
		// Exit finishes the activity.
		act.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
		assertTrue(act.isFinishing());
	}
}
