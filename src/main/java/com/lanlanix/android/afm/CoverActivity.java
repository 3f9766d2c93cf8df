/*
 * Home screen that shows storage usage for the external card and the internal data partition, and
 * sends each tile to a file browser, the app list, the about page or a password flow. onResume
 * recomputes both usage bars every time the screen comes back. It also sets the mIsSdcardPrepared
 * flag, which the card-based click handlers and the advanced-user dialog check before they open
 * FileListActivity. Dialogs are built by id in onCreateDialog. The hidden-files tile picks between
 * setting a password and logging in from a flag in the prefs_afm preferences, and a successful
 * setup goes straight on to the login dialog.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * 封面页面
 * 
 */
public class CoverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cover);

		/** 上下文 */
		final Context context = CoverActivity.this.getApplicationContext();
		/** 包管理器 */
        final PackageManager packMgr = context.getPackageManager();

        // The phone tile does not browse at once: it first shows a non-cancelable warning, and
        // only that dialog's OK button opens the root path "/".
        findViewById(R.id.tv_phone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(Constants.DIALOG_ADVANCED_USER_PROMPT);
			}
		});
		findViewById(R.id.ll_sdcard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This reads the flag from the most recent onResume, so a card mounted or removed
				// while the screen stays visible is not noticed until the next resume.
				if (mIsSdcardPrepared) {
					Intent intent = new Intent();
					intent.setClass(context, FileListActivity.class);
					// The starting directory goes to FileListActivity as the Constants.BUNDLE_PATH
					// extra, as a fixed path rather than the one returned by Environment.
					intent.putExtra(Constants.BUNDLE_PATH, "/sdcard");
					startActivity(intent);
				} else {
					Toast.makeText(CoverActivity.this, R.string.prepare_sdcard_first, Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.tv_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsSdcardPrepared) {
					Intent intent = new Intent();
					intent.setClass(context, FileListActivity.class);
					intent.putExtra(Constants.BUNDLE_PATH, "/sdcard/DCIM");
					startActivity(intent);
				} else {
					Toast.makeText(CoverActivity.this, R.string.prepare_sdcard_first, Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.tv_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsSdcardPrepared) {
					Intent intent = new Intent();
					intent.setClass(context, FileListActivity.class);
					intent.putExtra(Constants.BUNDLE_PATH, "/sdcard/download");
					startActivity(intent);
				} else {
					Toast.makeText(CoverActivity.this, R.string.prepare_sdcard_first, Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.ll_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, AppListActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.tv_atm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// getLaunchIntentForPackage returns null when the package is not installed or
					// has no launcher activity, and that case shows the install prompt instead.
					Intent intent = packMgr.getLaunchIntentForPackage(CoverActivity.this.getString(R.string.pkg_name_atm));
					if (null == intent) {
						showDialog(Constants.DIALOG_INSTALL_PROMPT);
					} else {
						// The intent is started from the application context, not from an
						// Activity, so Android requires FLAG_ACTIVITY_NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				} catch (Exception e) {
				}
			}
		});
		findViewById(R.id.tv_hidden_files).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The is_set_password flag is written only by the set-password dialog, so the
				// first tap on a fresh install always goes to setup.
				SharedPreferences prefs = getSharedPreferences("prefs_afm", MODE_PRIVATE);
	            boolean isSetPwd = prefs.getBoolean("is_set_password", false);
	            if (!isSetPwd) {
					showDialog(Constants.DIALOG_SET_PASSWORD);
	            } else {
	            	// Removing the cached dialog first forces onCreateDialog to build a fresh
	            	// login view, so text typed in an earlier attempt is not shown again.
	            	removeDialog(Constants.DIALOG_LOGIN);
					showDialog(Constants.DIALOG_LOGIN);
	            }
			}
		});
		findViewById(R.id.tv_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, AboutActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		// Storage figures are recomputed on every resume, so the bars reflect changes made in the
		// screens this one launches.
		super.onResume();
		/** 格式化容器 */
		StringBuffer sb = new StringBuffer();
        /** 块大小 */
        long blockSize = 0;
        /** 总块 */
        long totalBlocks = 0;
        /** 可供使用的块 */
        long availableBlocks = 0;
        /** 总容量 */
        long sdTotal = 0;
        /** 已使用容量 */
        long sdUseSize = 0;
        /** 已使用百分比 */
        long sdUsePercent = 0;

        /** 获取 SDcard 信息 */
        mIsSdcardPrepared = true;
        // The flag is reset to true before probing; any exception while reading the card marks it
        // unprepared for this pass.
        try {
	        File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getAbsolutePath());
	        blockSize = stat.getBlockSize();
	        totalBlocks = stat.getBlockCount();
	        availableBlocks = stat.getAvailableBlocks();
	        // Sizes are whole megabytes, truncated. Example: blockSize 4096, totalBlocks 1,000,000
	        // and availableBlocks 250,000 give a total of 3906M and 2929M used. Then 2929*100/3906
	        // gives 74%.
	        sdTotal = totalBlocks * blockSize / 1024 / 1024;
	        sdUseSize = (totalBlocks - availableBlocks) * blockSize / 1024 / 1024;
	        // A zero total throws ArithmeticException here, which the catch treats as an
	        // unprepared card.
	        sdUsePercent = sdUseSize * 100 / sdTotal;
        } catch (Exception e) {
        	mIsSdcardPrepared = false;
        }
        if (mIsSdcardPrepared) {
        	sb.append("\u041a\u0430\u0440\u0442\u0430 \u043f\u0430\u043c\u044f\u0442\u0438(").append(sdUseSize).append("M").append(" / ")
        	.append(sdTotal).append("M) ").append(sdUsePercent).append("%");
        } else {
        	// In this branch sdTotal and sdUseSize stay 0, so the progress bar below gets max 0
        	// and progress 0.
        	sb.append("\u041a\u0430\u0440\u0442\u0430 \u043f\u0430\u043c\u044f\u0442\u0438(\u041d\u0435 \u0433\u043e\u0442\u043e\u0432\u0430)");
        }

        TextView tvSdcard = (TextView) findViewById(R.id.tv_sdcard);
        ProgressBar pbSdcard = (ProgressBar) findViewById(R.id.pb_sdcard);
        // Values are in megabytes, which keeps the int casts in range for the progress bar.
        pbSdcard.setMax((int) sdTotal);
        pbSdcard.setProgress((int) sdUseSize);
        tvSdcard.setText(sb.toString());

        /** 获取手机内部信息 */
        File path = Environment.getDataDirectory();
        // The internal data partition is measured the same way, but outside any try block.
        StatFs stat = new StatFs(path.getPath());
        blockSize = stat.getBlockSize();
        totalBlocks = stat.getBlockCount();
        availableBlocks = stat.getAvailableBlocks();
        sdTotal = totalBlocks*blockSize/1024/1024;
        sdUseSize = (totalBlocks - availableBlocks)*blockSize/1024/1024;
        sb = new StringBuffer();
        sb.append("\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f(").append(sdUseSize).append("M").append(" / ")
        	.append(sdTotal).append("M) ").append(sdUseSize * 100 / sdTotal).append("%");

        TextView tvApp = (TextView) findViewById(R.id.tv_app);
        ProgressBar pbApp = (ProgressBar) findViewById(R.id.pb_app);
        pbApp.setMax((int) sdTotal);
        pbApp.setProgress((int) sdUseSize);
        tvApp.setText(sb.toString());

        /** 标记 Bundle 不为空 */
        FileListActivity.mIsBundleEmpty = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		/** 安装提示对话框 */
		case Constants.DIALOG_INSTALL_PROMPT:
			// The OK button opens the Market search for the missing package.
			dialog = new AlertDialog.Builder(CoverActivity.this)
				.setTitle(R.string.dialog_install_prompt_title)
				.setMessage(R.string.dialog_install_prompt_msg)
				.setPositiveButton(R.string.dialog_btn_label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Uri uri = Uri.parse(Constants.URI_ATM);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.dialog_btn_label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
			.create();
			break;
        case Constants.DIALOG_ADVANCED_USER_PROMPT:
            dialog = new AlertDialog.Builder(this)
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.setTitle(R.string.dialog_advanced_user_prompt_title)
                .setMessage(R.string.dialog_advanced_user_prompt_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_label_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
			        		if (mIsSdcardPrepared) {
								Intent intent = new Intent();
								intent.setClass(CoverActivity.this, FileListActivity.class);
								intent.putExtra(Constants.BUNDLE_PATH, "/");
								startActivity(intent);
							} else {
								Toast.makeText(CoverActivity.this, R.string.prepare_sdcard_first, Toast.LENGTH_LONG).show();
							}
						}
					})
                .setNegativeButton(R.string.dialog_btn_label_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
			.create();
            break;
        case Constants.DIALOG_SET_PASSWORD:
        	// The buttons belong to an inflated custom view, not to the AlertDialog, so each
        	// handler closes the dialog itself with dismissDialog.
        	final View setPwdView = LayoutInflater.from(CoverActivity.this).inflate(R.layout.set_password, null);
            Button btnOk = (Button) setPwdView.findViewById(R.id.btn_set);
            Button btnCancel = (Button) setPwdView.findViewById(R.id.btn_later);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String input1 = ((EditText) setPwdView.findViewById(R.id.et_password1)).getText().toString().trim();
					String input2 = ((EditText) setPwdView.findViewById(R.id.et_password2)).getText().toString().trim();
					// Only input that is empty in both fields gets the "enter a password" message.
					// One empty and one filled field fails the equality check on the next branch.
					// Inputs are trimmed first, so "  ab " and "ab" count as equal and are stored
					// as "ab".
					if (input1.equals("") && input2.equals("")) {
						Toast.makeText(CoverActivity.this, "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0441\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c!", Toast.LENGTH_LONG).show();
					} else if (!input1.equals(input2)) {
						Toast.makeText(CoverActivity.this, "\u0412\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0435 \u043f\u0430\u0440\u043e\u043b\u0438 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u044e\u0442!", Toast.LENGTH_LONG).show();
					} else {
						// The flag and the password are written together in one commit, so later
						// taps on the hidden-files tile take the login branch.
						dismissDialog(Constants.DIALOG_SET_PASSWORD);
						SharedPreferences prefs = getSharedPreferences("prefs_afm", MODE_PRIVATE);
			            SharedPreferences.Editor editor = prefs.edit();
			            editor.putBoolean("is_set_password", true);
			            editor.putString("\u041f\u0430\u0440\u043e\u043b\u044c", input1);
			            editor.commit();
			            Toast.makeText(CoverActivity.this, "\u0423\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0430\u0440\u043e\u043b\u044f \u043f\u0440\u043e\u0448\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e!", Toast.LENGTH_LONG).show();
			            // Login follows setup directly, rebuilt from scratch for the same reason
			            // as in the hidden-files handler.
			            removeDialog(Constants.DIALOG_LOGIN);
						showDialog(Constants.DIALOG_LOGIN);
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(Constants.DIALOG_SET_PASSWORD);
				}
			});
			dialog = new AlertDialog.Builder(CoverActivity.this).setTitle("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c")
					.setView(setPwdView).create();
			break;
        case Constants.DIALOG_LOGIN:
        	final View loginView = LayoutInflater.from(CoverActivity.this).inflate(R.layout.login, null);
        	final EditText loginEt = (EditText) loginView.findViewById(R.id.et_password1);
        	// The field is cleared explicitly each time the dialog is built.
        	loginEt.setText("");
        	Button btnLogin = (Button) loginView.findViewById(R.id.btn_login);
        	Button btnCancel2 = (Button) loginView.findViewById(R.id.btn_cancel);
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String input1 = loginEt.getText().toString().trim();
					SharedPreferences prefs = getSharedPreferences("prefs_afm", MODE_PRIVATE);
					// The entered text is trimmed and compared with the stored value. An empty
					// default is used if nothing was saved, but empty input is rejected before
					// that comparison is reached.
					if (input1.equals("")) {
						Toast.makeText(CoverActivity.this, "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0441\u043d\u0430\u0447\u0430\u043b\u0430 \u043f\u0430\u0440\u043e\u043b\u044c!", Toast.LENGTH_LONG).show();
					} else if (!input1.equals(prefs.getString("\u041f\u0430\u0440\u043e\u043b\u044c", ""))) {
						Toast.makeText(CoverActivity.this, "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c!", Toast.LENGTH_LONG).show();
					} else {
						// The dialog is dismissed, not removed, before HiddenFileListActivity
						// starts. A later tap on the tile removes it anyway, so the next login
						// starts blank.
						dismissDialog(Constants.DIALOG_LOGIN);
						Intent intent = new Intent();
						intent.setClass(CoverActivity.this, HiddenFileListActivity.class);
						startActivity(intent);
					}
				}
			});
			btnCancel2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(Constants.DIALOG_LOGIN);
				}
			});
			dialog = new AlertDialog.Builder(CoverActivity.this).setTitle("\u0418\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f")
					.setView(loginView).create();
			break;
        default:
        	// Ids not handled here fall through to the framework default.
        	dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/** 判断 SDcard 是否准备好 */
	boolean mIsSdcardPrepared = true;
	
}
