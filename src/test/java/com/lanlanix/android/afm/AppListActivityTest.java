/*
 * Robolectric tests for AppListActivity. Each test installs fake packages whose apks are real
 * copies of the built resource apk, each padded to a different size and given a different age. The
 * tests then drive the list through taps, buttons, the sort dialog and the install/backup toggle.
 * They check the row maps in act.mAppList, the files in the backup folder, and the intents the
 * activity starts. Every apk written is recorded in apks so tearDown can delete it, and the backup
 * folder is emptied before and after each test.
 */
package com.lanlanix.android.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

	static final File APP_DIR = new File("/data/app");
	static final File BACKUP_DIR = new File("/sdcard/backup/apps");
	List<File> apks = new ArrayList<File>();
	AppListActivity act;

	@Before
	public void setUp() {
		Ui.device();
		Ui.delete(BACKUP_DIR);
	}

	@After
	public void tearDown() {
		// The apk files are deleted one by one because each install call writes a new file under
		// the shared /data/app folder.
		for (File apk : apks) apk.delete();
		Ui.delete(BACKUP_DIR);
	}

	/** Installs a package with a launcher activity, its apk under /data/app made from the project's resource apk. */
	void install(String name, String label, String version, int extraKb, long age) throws Exception {
		File apk = new File(APP_DIR, name + "-1.apk");
		APP_DIR.mkdirs();
		Files.copy(Paths.get("target/afm.ap_"), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Padding with extraKb KiB of zeros gives each package its own size. For example, 10 adds
		// 10240 bytes, so the size and date sorts have distinct keys.
		Files.write(apk.toPath(), new byte[extraKb * 1024], java.nio.file.StandardOpenOption.APPEND);
		// age is a long, so the days-to-milliseconds product is computed in long and cannot
		// overflow int. An age of 3 sets the time 259200000 ms back.
		apk.setLastModified(System.currentTimeMillis() - age * 24 * 3600 * 1000);
		apks.add(apk);
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.nonLocalizedLabel = label;
		Ui.install(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(name,
				RuntimeEnvironment.getApplication().getDrawable(R.drawable.file_apk));
	}

	void open() {
		act = Robolectric.buildActivity(AppListActivity.class).setup().get();
		Ui.idle();
	}

	/**
	 * Reads one key from every row map in display order, using toString, so booleans come back as
	 * "true" or "false".
	 */
	List<String> column(String key) {
		List<String> values = new ArrayList<String>();
		for (HashMap<String, Object> row : act.mAppList) values.add(row.get(key).toString());
		return values;
	}

	void tap(int row) {
		act.mAppListView.performItemClick(null, row, row);
		Ui.idle();
	}

	void click(int id) {
		act.findViewById(id).performClick();
		Ui.idle();
	}

	/**
	 * The install order differs from name order, so the first assertion shows the list is sorted
	 * rather than kept in install order.
	 */
	void installThree() throws Exception {
		install("com.example.b", "Beta", "2.0", 30, 1);
		install("com.example.a", "alpha", "1.0", 10, 3);
		install("com.example.c", "Gamma", "3.0", 20, 2);
		open();
	}

	@Test
	public void listsInstalledAppsAndSelectsAll() throws Exception {
		installThree();
		// Lowercase "alpha" comes before "Beta", so names are compared without regard to case. A
		// plain String compare would put uppercase letters first.
		assertEquals(List.of("alpha", "Beta", "Gamma"), column("app_name"));
		assertEquals(List.of("1.0", "2.0", "3.0"), column("app_version"));
		// Row 0 is alpha, the second package installed, hence apks.get(1). Its size is the apk
		// length in whole KiB, truncated by integer division.
		assertEquals(apks.get(1).length() / 1024 + "KB", column("app_size").get(0));
		assertEquals(act.getAppInstallDate(apks.get(1).lastModified()), column("app_date").get(0));
		((CheckBox) act.findViewById(R.id.cb_select_all)).setChecked(true);
		assertEquals(List.of("true", "true", "true"), column("app_checked"));
		((CheckBox) act.findViewById(R.id.cb_select_all)).setChecked(false);
		assertEquals(List.of("false", "false", "false"), column("app_checked"));
	}

	@Test
	public void overlappingLoadsListEachAppOnce() throws Exception {
		install("com.example.a", "alpha", "1.0", 10, 3);
		List<Runnable> loads = new ArrayList<Runnable>();
		// AsyncTasks are captured here instead of run. Every load queued so far, including those
		// from the two toggle changes, finishes only in the loop below.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		act = Robolectric.buildActivity(AppListActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) act.findViewById(R.id.tb_install_backup);
		toggle.setChecked(false);
		toggle.setChecked(true);
		// The captured loads run back to back after all of them have started. This is how the test
		// creates the overlap that must still leave alpha listed once.
		for (Runnable load : loads) load.run();
		Ui.idle();
		assertEquals(List.of("alpha"), column("app_name"));
	}

	@Test
	public void sortsInSixOrders() throws Exception {
		installThree();
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		// Alpha, Gamma and Beta have ages of 3, 2 and 1 days and padding of 10, 20 and 30 KiB. Age
		// and size therefore move together, so order 4 matches order 2 and order 5 matches order
		// 3.
		String[][] orders = {{"alpha", "Beta", "Gamma"}, {"Gamma", "Beta", "alpha"}, {"alpha", "Gamma", "Beta"},
				{"Beta", "Gamma", "alpha"}, {"alpha", "Gamma", "Beta"}, {"Beta", "Gamma", "alpha"}};
		for (int i = 5; i >= 0; i--) {
			act.onOptionsItemSelected(menu.findItem(R.id.menu_app_sort));
			// The sort dialog is reopened through the menu on each pass, and every time it must
			// offer six choices.
			assertEquals(6, shadowOf(Ui.dialog()).getItems().length);
			shadowOf(Ui.dialog()).clickOnItem(i);
			Ui.idle();
			assertEquals(List.of(orders[i]), column("app_name"));
		}
	}

	@Test
	public void backsUpCheckedApps() throws Exception {
		installThree();
		click(R.id.btn_backup);
		assertEquals("Ничего не выделено!", Ui.toast());
		// Rows 0 and 2 are alpha and Gamma, so only packages a and c should appear in the backup
		// folder.
		tap(0);
		tap(2);
		click(R.id.btn_backup);
		assertEquals("Восстановление всех выделенных приложений выполнено успешно!", Ui.toast());
		// Backup files are named package_version.apk, as in com.example.a_1.0.apk.
		assertEquals(List.of("com.example.a_1.0.apk", "com.example.c_3.0.apk"), List.of(BACKUP_DIR.list()).stream().sorted().toList());
		// The backup must be a byte-for-byte copy of the installed apk, padding included.
		assertTrue(Arrays.equals(Files.readAllBytes(apks.get(1).toPath()),
				Files.readAllBytes(new File(BACKUP_DIR, "com.example.a_1.0.apk").toPath())));
	}

	@Test
	public void uninstallsCheckedApps() throws Exception {
		installThree();
		// Rows 1 and 2 are Beta and Gamma, so delete requests are expected for packages b and c
		// only.
		tap(1);
		tap(2);
		click(R.id.btn_uninstall);
		Set<Uri> removed = new HashSet<Uri>();
		// Started intents are drained until none are left. Each checked app gets its own
		// ACTION_DELETE, and a set is used so their order does not matter.
		for (Intent intent = Ui.started(); intent != null; intent = Ui.started()) {
			assertEquals(Intent.ACTION_DELETE, intent.getAction());
			removed.add(intent.getData());
		}
		assertEquals(Set.of(Uri.parse("package:com.example.b"), Uri.parse("package:com.example.c")), removed);
	}

	@Test
	public void installsAndDeletesBackups() throws Exception {
		installThree();
		((CheckBox) act.findViewById(R.id.cb_select_all)).setChecked(true);
		click(R.id.btn_backup);
		((ToggleButton) act.findViewById(R.id.tb_install_backup)).setChecked(false);
		// Turning the toggle off switches the list to the apks in the backup folder, so apk_path
		// now holds backup files.
		Ui.idle();
		assertEquals(List.of(BACKUP_DIR + "/com.example.a_1.0.apk", BACKUP_DIR + "/com.example.b_2.0.apk",
				BACKUP_DIR + "/com.example.c_3.0.apk"), column("apk_path").stream().sorted().toList());
		tap(0);
		// In this mode the backup button installs the checked file, which is sent as an
		// ACTION_VIEW intent with the package-archive MIME type.
		click(R.id.btn_backup);
		Intent intent = Ui.started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(new File(column("apk_path").get(0))), intent.getData());
		File deleted = new File(column("apk_path").get(1));
		// Row 0 is tapped again so that, together with row 1, exactly one backup is removed. The
		// final size of 2 out of 3 confirms it.
		tap(0);
		tap(1);
		click(R.id.btn_uninstall);
		assertTrue(!deleted.exists());
		assertEquals(2, act.mAppList.size());
	}
}
