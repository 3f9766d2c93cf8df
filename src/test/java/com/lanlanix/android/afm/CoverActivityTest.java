/*
 * Robolectric tests for CoverActivity, the start screen. They check its storage summary lines and
 * the progress bar range against StatFs, and that each entry starts the right activity or path.
 * They also cover the dialogs for the not-ready card, the root warning, the missing companion app
 * and the hidden-files password. Each test starts the screen through start(), and the controller
 * is kept in screen so a test can pause and resume it.
 */
package com.lanlanix.android.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.StatFs;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

	ActivityController<CoverActivity> screen;
	CoverActivity cover;

	@Before
	public void setUp() {
		Ui.device();
	}

	void start() {
		screen = Robolectric.buildActivity(CoverActivity.class).setup();
		cover = screen.get();
	}

	void click(int id) {
		cover.findViewById(id).performClick();
		Ui.idle();
	}

	/**
	 * Builds the expected summary text from the same StatFs figures. For example, 100 MiB total
	 * with 25 MiB used gives "label(25M / 100M) 25%", with every division truncated.
	 */
	static String line(String label, String path) {
		StatFs stat = new StatFs(path);
		long block = stat.getBlockSize();
		// getBlockSize returns an int, but block is a long, so the block count times block size is
		// computed in long and cannot overflow for large volumes.
		long total = stat.getBlockCount() * block / 1024 / 1024;
		long used = (stat.getBlockCount() - stat.getAvailableBlocks()) * block / 1024 / 1024;
		// Checked first because the percentage below divides by total.
		assertTrue(total > 0);
		return label + "(" + used + "M / " + total + "M) " + used * 100 / total + "%";
	}

	@Test
	public void showsCardAndPhoneStorage() {
		start();
		assertEquals(line("Карта памяти", "/sdcard"), ((TextView) cover.findViewById(R.id.tv_sdcard)).getText().toString());
		assertEquals(line("Приложения", Environment.getDataDirectory().getPath()),
				((TextView) cover.findViewById(R.id.tv_app)).getText().toString());
		ProgressBar bar = (ProgressBar) cover.findViewById(R.id.pb_sdcard);
		StatFs stat = new StatFs("/sdcard");
		// The card bar's maximum is the total size in MiB, so its progress can be given directly
		// in MiB.
		assertEquals(stat.getBlockCount() * (long) stat.getBlockSize() / 1024 / 1024, bar.getMax());
	}

	@Test
	public void cardEntriesOpenTheirFolders() {
		start();
		// Matched with paths by index: the whole card entry opens /sdcard, gallery opens DCIM and
		// downloads opens download.
		int[] ids = {R.id.ll_sdcard, R.id.tv_gallery, R.id.tv_download};
		String[] paths = {"/sdcard", "/sdcard/DCIM", "/sdcard/download"};
		for (int i = 0; i < ids.length; i++) {
			click(ids[i]);
			Intent intent = Ui.started();
			assertEquals(FileListActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(paths[i], intent.getStringExtra("bundle_path"));
		}
	}

	@Test
	public void cardNotReadyGivesToast() {
		// With no stats registered for /sdcard, the card counts as not ready. The label shows that
		// state and card entries only give a toast.
		ShadowStatFs.unregisterStats("/sdcard");
		start();
		assertEquals("Карта памяти(Не готова)", ((TextView) cover.findViewById(R.id.tv_sdcard)).getText().toString());
		click(R.id.tv_gallery);
		assertNull(Ui.started());
		assertEquals(Ui.string(R.string.prepare_sdcard_first), Ui.toast());

		Ui.device();
		// The test expects the card state to be read again on resume, so the gallery entry opens
		// after pause and resume.
		screen.pause().resume();
		click(R.id.tv_gallery);
		assertEquals("/sdcard/DCIM", Ui.started().getStringExtra("bundle_path"));
	}

	@Test
	public void phoneOpensRootAfterWarning() {
		start();
		click(R.id.tv_phone);
		assertNull(Ui.started());
		// Root is opened only once the warning dialog's positive button is pressed. Until then,
		// nothing is started.
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("/", Ui.started().getStringExtra("bundle_path"));
	}

	@Test
	public void appManagerOpensAppList() {
		start();
		click(R.id.ll_app);
		assertEquals(AppListActivity.class.getName(), Ui.started().getComponent().getClassName());
	}

	@Test
	public void atmPromptsInstallWhenMissing() {
		start();
		click(R.id.tv_atm);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		Intent intent = Ui.started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Constants.URI_ATM, intent.getDataString());
	}

	@Test
	public void atmStartsInstalledApp() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.lanlanix.android.atm";
		start();
		// The expected target is the component that this install call returned, so the launch must
		// go to that installed entry point.
		ComponentName main = Ui.install(info);
		click(R.id.tv_atm);
		assertEquals(main, Ui.started().getComponent());
	}

	void password(int id, String text) {
		((EditText) Ui.dialog().findViewById(id)).setText(text);
	}

	void dialogClick(int id) {
		Ui.dialog().findViewById(id).performClick();
		Ui.idle();
	}

	@Test
	public void hiddenFilesNeedPassword() {
		start();
		click(R.id.tv_hidden_files);
		// Pressing set with both fields empty gives a toast and must not store a password.
		dialogClick(R.id.btn_set);
		assertEquals("Пожалуйста сначала введите пароль!", Ui.toast());
		password(R.id.et_password1, "abc");
		password(R.id.et_password2, "abd");
		dialogClick(R.id.btn_set);
		assertEquals("Введенные пароли не совпадают!", Ui.toast());
		password(R.id.et_password2, "abc");
		dialogClick(R.id.btn_set);
		// The matched password is stored in plain form in the prefs_afm preferences. After that,
		// the dialog switches to the login form.
		assertEquals("abc", cover.getSharedPreferences("prefs_afm", 0).getString("Пароль", null));
		assertEquals("Имя пользователя", shadowOf(Ui.dialog()).getTitle());

		// A wrong password gives a toast and starts nothing. Only the stored value opens
		// HiddenFileListActivity.
		password(R.id.et_password1, "abd");
		dialogClick(R.id.btn_login);
		assertEquals("Некорректный пароль!", Ui.toast());
		assertNull(Ui.started());
		password(R.id.et_password1, "abc");
		dialogClick(R.id.btn_login);
		assertEquals(HiddenFileListActivity.class.getName(), Ui.started().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionAndRates() {
		start();
		click(R.id.tv_about);
		assertEquals(AboutActivity.class.getName(), Ui.started().getComponent().getClassName());
		// AboutActivity is built separately because the intent above is only recorded, not
		// launched.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btn_rate).performClick();
		Intent intent = Ui.started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Constants.URI_RATE, intent.getDataString());
	}
}
