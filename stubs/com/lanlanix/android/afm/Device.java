package com.lanlanix.android.afm;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Device stand-in, not part of the app. Robolectric has no memory card and its StatFs reports 0
 * blocks for any path. The app reads fixed card paths under /sdcard, so this makes /sdcard on this
 * machine when it is missing, points Environment's external storage at it, marks it mounted, and
 * registers for it and for Environment.getDataDirectory() the block figures of this machine's
 * disk, read when it runs. Call it before each activity is started.
 */
public final class Device {

	public static final File SDCARD = new File("/sdcard");

	public static void setUp() {
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		registerDisk(SDCARD);
		registerDisk(Environment.getDataDirectory());
	}

	/** Registers the figures of the disk that holds path, or would hold it if it is missing. */
	static void registerDisk(File path) {
		File disk = path.getAbsoluteFile();
		while (!disk.exists()) disk = disk.getParentFile();
		long block = ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(path, (int) (disk.getTotalSpace() / block),
				(int) (disk.getFreeSpace() / block), (int) (disk.getUsableSpace() / block));
	}
}
