/*
 * Lists either the launchable apps installed under /data/app and /data/app-private or the apk
 * files kept in a backup folder, and acts on the rows the user ticks. The toggle mInstallBackupTb
 * picks the mode. populateAppList reads it to choose the source, and the two buttons read it to
 * choose between copying apks to the backup folder or installing backed-up apks, and between
 * uninstalling packages or deleting apk files. Every row is a HashMap in mAppList, which the
 * adapter, the select-all box, sortApps and the three background tasks all share. LoadTask
 * rebuilds the list on start, on each toggle and after a deletion, then applies the sort order
 * kept in mSortBy.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppListActivity extends Activity {

    // Sort orders selectable in the sort dialog
    final static int SORT_BY_NAME = Constants.SORT_BY_NAME_ASCE;
    final static int SORT_BY_NAME_REV = Constants.SORT_BY_NAME_DESC;
    final static int SORT_BY_SIZE = Constants.SORT_BY_SIZE_ASCE;
    final static int SORT_BY_SIZE_REV = Constants.SORT_BY_SIZE_DESC;
    final static int SORT_BY_DATE = Constants.SORT_BY_DATE_ASCE;
    final static int SORT_BY_DATE_REV = Constants.SORT_BY_DATE_DESC;

    ListView mAppListView;
    SimpleAdapter mAppListAdapter;
    /**
     * Backing list of the adapter, one map per row with the keys app_icon, app_name, app_version,
     * app_size, app_date, app_checked, pack_name and apk_path. It is final and only ever cleared,
     * refilled or sorted in place, so the adapter keeps pointing at the same list. pack_name and
     * apk_path are not shown on screen but feed every action.
     */
    final ArrayList<HashMap<String, Object>> mAppList = new ArrayList<HashMap<String, Object>>();
    /**
     * Kept across reloads: LoadTask calls sortApps after each load, so a chosen order stays until
     * the sort dialog changes it.
     */
    int mSortBy = SORT_BY_NAME;
    /**
     * Target folder of BackupTask and the folder listed when the toggle is unchecked; install and
     * DeleteTask act on the files found here.
     */
    final File mBackupDir = new File("/sdcard/backup/apps/");
    Button mBackupBtn;
    Button mUninstallBtn;
    CheckBox mSelectAllCb;
    ToggleButton mInstallBackupTb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_list);
        setTitle(R.string.title_app_manager);

        mAppListView = (ListView) findViewById(R.id.app_list);
        mAppListView.setItemsCanFocus(true);

        mAppListAdapter = new SimpleAdapter(
                this,
                mAppList,
                R.xml.app_row,
                new String[]{
                    "app_icon",
                    "app_name",
                    "app_version",
                    "app_size",
                    "app_date",
                    "app_checked"
                },
                new int[]{
                    R.id.app_icon,
                    R.id.app_name,
                    R.id.app_version,
                    R.id.app_size,
                    R.id.app_date,
                    R.id.app_checked
                });
        // Returning false for anything but a Drawable leaves the text values and the Boolean
        // app_checked value to SimpleAdapter's default binding. The icon needs this binder because
        // the default ImageView binding only takes a resource id or a string.
        mAppListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean bound = false;
                if (data instanceof Drawable) {
                    ((ImageView) view).setImageDrawable((Drawable) data);
                    bound = true;
                }
                return bound;
            }
        });

        mAppListView.setAdapter(mAppListAdapter);
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                // The flip of the row's app_checked flag is posted to the UI thread's queue
                // instead of running inline. Because the flag lives in the row map rather than the
                // view, it survives scrolling, and it is what every action reads.
                new Handler().post(new Runnable() {

                    public void run() {
                        // Every row is built with app_checked set, so the unboxing here always has
                        // a value.
                        boolean isChecked = (Boolean) mAppList.get(pos).get("app_checked");

                        mAppList.get(pos).put("app_checked", !isChecked);
                        mAppListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // Created up front so BackupTask has a folder to write into and the backup listing has a
        // folder to read.
        if (!mBackupDir.exists()) {
            mBackupDir.mkdirs();
        }

        mBackupBtn = (Button) findViewById(R.id.btn_backup);
        // The same button backs up the ticked installed apps when the toggle is checked and
        // installs the ticked backup files when it is not.
        mBackupBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mInstallBackupTb.isChecked()) {
                    new BackupTask().execute();
                } else {
                    install();
                }
            }
        });

        mUninstallBtn = (Button) findViewById(R.id.btn_uninstall);
        // In installed mode this uninstalls the ticked packages; in backup mode it deletes the
        // ticked apk files.
        mUninstallBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mInstallBackupTb.isChecked()) {
                    uninstall();
                } else {
                    new DeleteTask().execute();
                }
            }
        });

        mSelectAllCb = (CheckBox) findViewById(R.id.cb_select_all);
        // Writes the flag into every row rather than into the views, so rows that are off screen
        // follow too. Unchecking clears all ticks.
        mSelectAllCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (HashMap<String, Object> appRow : mAppList) {
                        appRow.put("app_checked", Boolean.TRUE);
                    }
                } else {
                    for (HashMap<String, Object> appRow : mAppList) {
                        appRow.put("app_checked", Boolean.FALSE);
                    }
                }
                mAppListAdapter.notifyDataSetChanged();
            }
        });

        mInstallBackupTb = (ToggleButton) findViewById(R.id.tb_install_backup);
        mInstallBackupTb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Resets the select-all box so it does not show as checked over the reloaded list,
                // whose rows all start unticked. If the box is already unchecked, no change event
                // fires.
                mSelectAllCb.setChecked(false);
                if (isChecked) {
                    mBackupBtn.setText("Восстановить");
                    mUninstallBtn.setText("Удалить");
                } else {
                    mBackupBtn.setText("Установить");
                    mUninstallBtn.setText("Удалить");
                }
                // populateAppList reads the toggle's state, which is already updated when this
                // listener runs, so the reload lists the newly chosen source.
                new LoadTask().execute();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads each time the activity becomes visible after being stopped, for example after it
        // was hidden behind another screen.
        new LoadTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = false;
        switch (item.getItemId()) {
            case R.id.menu_app_sort:
                // showDialog builds the dialog once through onCreateDialog and reuses that
                // instance on later calls.
                showDialog(DIALOG_SORT_APP_ID);
                isHandle = true;
                break;
            default:
                isHandle = super.onOptionsItemSelected(item);
                break;
        }
        return isHandle;
    }
    /**
     * Dialog id shared by showDialog, onCreateDialog and dismissDialog.
     */
    final static int DIALOG_SORT_APP_ID = Constants.DIALOG_SORT;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SORT_APP_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Passing -1 as the checked item starts with no entry marked. The tapped position
                // in R.array.sort is mapped below as 0 and 1 to name, 2 and 3 to size, and 4 and 5
                // to date, ascending first; the array's order must match this mapping.
                builder.setSingleChoiceItems(R.array.sort, -1, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, final int item) {
                        new Handler().post(new Runnable() {

                            public void run() {
                                // A position outside 0 to 5 leaves mSortBy unchanged, and the list
                                // is re-sorted in its current order.
                                dismissDialog(DIALOG_SORT_APP_ID);
                                if (item == 0) {
                                    mSortBy = SORT_BY_NAME;
                                }
                                if (item == 1) {
                                    mSortBy = SORT_BY_NAME_REV;
                                }
                                if (item == 2) {
                                    mSortBy = SORT_BY_SIZE;
                                }
                                if (item == 3) {
                                    mSortBy = SORT_BY_SIZE_REV;
                                }
                                if (item == 4) {
                                    mSortBy = SORT_BY_DATE;
                                }
                                if (item == 5) {
                                    mSortBy = SORT_BY_DATE_REV;
                                }
                                // Sorts mAppList in place and redraws it. The chosen order also
                                // applies to every later load.
                                sortApps();
                                mAppListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Only appends to rows, so the caller must pass an empty list (LoadTask does) or rows are
     * duplicated. The toggle decides the source: checked lists installed apps, unchecked lists
     * apk files in mBackupDir.
     */
    void populateAppList(List<HashMap<String, Object>> rows) {
        Context context = getApplicationContext();
        PackageManager packMgr = context.getPackageManager();

        if (mInstallBackupTb.isChecked()) {
            // Only activities in the launcher category are found, one ResolveInfo per activity, so
            // an app with two launcher entries yields two rows.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> appList = packMgr.queryIntentActivities(mainIntent, 0);
            int count = appList.size();
            for (int i = 0; i < count; i++) {
                File file = new File(appList.get(i).activityInfo.applicationInfo.sourceDir);
                String apkPath = file.getAbsolutePath();

                // Keeps only apps whose apk sits under /data/app or /data/app-private, so apps
                // installed anywhere else, such as under /system, are left out.
                if ((apkPath.startsWith("/data/app/")
                        || apkPath.startsWith("/data/app-private/"))
                        && apkPath.endsWith(".apk")) {
                    String packName = "";

                    // The package name is taken from the apk file name, without any "-N" suffix
                    if (apkPath.startsWith("/data/app/")) {
                        // 10 is the length of "/data/app/". With no dash, lastIndexOf gives -1 and
                        // the name ends at the last dot instead. Example:
                        // "/data/app/com.example.foo-1.apk" gives "com.example.foo", and
                        // "/data/app/com.example.foo.apk" gives the same name.
                        if (apkPath.lastIndexOf("-") > 10) {
                            packName = apkPath.substring(10, apkPath.lastIndexOf("-"));
                        } else {
                            packName = apkPath.substring(10, apkPath.lastIndexOf("."));
                        }

                    }

                    if (apkPath.startsWith("/data/app-private/")) {
                        // 18 is the length of "/data/app-private/". That prefix has its own dash
                        // at index 9, so only a dash past index 18 counts as the suffix; otherwise
                        // the name ends at the last dot.
                        if (apkPath.lastIndexOf("-") > 18) {
                            packName = apkPath.substring(18, apkPath.lastIndexOf("-"));

                        } else {
                            packName = apkPath.substring(18, apkPath.lastIndexOf("."));
                        }
                    }

                    HashMap<String, Object> appItem = new HashMap<String, Object>();
                    // A package that cannot be found under the derived name is skipped, and the
                    // partly filled map is dropped with it.
                    try {
                        PackageInfo packInfo = packMgr.getPackageInfo(packName, 0);
                        appItem.put("app_icon",
                                packMgr.getApplicationIcon(packName));
                        appItem.put("app_name",
                                packMgr.getApplicationLabel(packInfo.applicationInfo));
                        appItem.put("app_version",
                                packInfo.versionName == null ? "0.0.0" : packInfo.versionName);
                        // Uses integer division into whole KB: 1572864 bytes gives "1536KB", and
                        // anything under 1024 bytes gives "0KB". The size comparators in sortApps
                        // parse this text back.
                        appItem.put("app_size",
                                file.length() / 1024 + "KB");
                        // The date is the apk file's modification time, kept only to the day.
                        appItem.put("app_date",
                                getAppInstallDate(file.lastModified()));
                        appItem.put("app_checked",
                                Boolean.FALSE);
                        appItem.put("pack_name",
                                packName);
                        appItem.put("apk_path",
                                apkPath);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    rows.add(appItem);
                }
            }
        } else {
            // listFiles returns null when the folder is missing or unreadable, which leaves the
            // list empty. Files not ending in .apk are skipped.
            File[] backupApps = mBackupDir.listFiles();
            if (null != backupApps) {
                int count = backupApps.length;
                for (int i = 0; i < count; i++) {
                    String apkPath = backupApps[i].getAbsolutePath();
                    String apkName = backupApps[i].getName();

                    if (apkName.endsWith(".apk")) {
                        HashMap<String, Object> appItem = new HashMap<String, Object>();
                        try {
                            // getPackageArchiveInfo returns null for a file it cannot parse. The
                            // NullPointerException that follows on the next line is caught below,
                            // and the file is skipped.
                            PackageInfo packInfo = packMgr.getPackageArchiveInfo(apkPath, 0);
                            // The icon and label are read from the archive only when its path is set.
                            packInfo.applicationInfo.sourceDir = apkPath;
                            packInfo.applicationInfo.publicSourceDir = apkPath;
                            appItem.put("app_icon",
                                    packMgr.getApplicationIcon(packInfo.applicationInfo));
                            appItem.put("app_name",
                                    packMgr.getApplicationLabel(packInfo.applicationInfo));
                            appItem.put("app_version",
                                    packInfo.versionName == null ? "0.0.0" : packInfo.versionName);
                            appItem.put("app_size",
                                    backupApps[i].length() / 1024 + "KB");
                            appItem.put("app_date",
                                    getAppInstallDate(backupApps[i].lastModified()));
                            appItem.put("app_checked",
                                    Boolean.FALSE);
                            appItem.put("pack_name",
                                    packInfo.packageName);
                            appItem.put("apk_path",
                                    apkPath);
                        } catch (NullPointerException e) {
                            continue;
                        }
                        rows.add(appItem);
                    }
                }
            }

        }
    }

    /**
     * Clears the list, loads the rows in the background and redraws it, with a modal spinner in
     * between. The rows are put into mAppList only on the UI thread, in place of whatever it holds
     * then, so a load that overlaps another leaves no duplicates.
     */
    class LoadTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog loadProgressDialog;
        /**
         * Owned by this task alone, so two loads running at once never fill the same list.
         */
        final ArrayList<HashMap<String, Object>> loadedList = new ArrayList<HashMap<String, Object>>();

        @Override
        protected void onPreExecute() {
            // Emptying the list first means the actions find no rows while the new ones load.
            mAppList.clear();
            mAppListAdapter.notifyDataSetChanged();
            mSelectAllCb.setChecked(false);
            loadProgressDialog = ProgressDialog.show(AppListActivity.this, "", "Загрузка...", true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            populateAppList(loadedList);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dismiss is skipped if the dialog has already gone.
            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
            mAppList.clear();
            mAppList.addAll(loadedList);
            // The stored order is applied before the first draw. The layout animation is set
            // before notifyDataSetChanged, so the new rows animate in.
            sortApps();
            setListViewAnimation(mAppListView);
            mAppListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the apk of each ticked row into mBackupDir as <pack_name>_<app_version>.apk, with a
     * progress bar counting bytes per file. A file that fails to copy does not stop the loop; its
     * path is appended to failedResult. onPostExecute compares failedResult with its starting text
     * to tell full success from partial failure. Backing up the same version twice overwrites the
     * earlier copy, because FileOutputStream truncates an existing file.
     */
    class BackupTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog copyProgressDialog;
        /**
         * Stays true until a ticked row is found; it decides whether the nothing-selected toast is
         * shown.
         */
        boolean isNothingSelected = true;
        StringBuffer failedResult;

        @Override
        public Void doInBackground(Void... files) {
            failedResult = new StringBuffer("Восстановить ");

            FileChannel inChannel = null;
            FileChannel outChannel = null;

            // Refuses to run under a foreign package name
            String myPackName = getPackageName();
            if (!myPackName.equals("com.lanlanix.android.afm")) {
                throw new InternalError();
            }

            try {
                for (int i = 0; i < mAppList.size(); i++) {
                    HashMap<String, Object> appRow = mAppList.get(i);
                    final String apkPath = appRow.get("apk_path").toString();
                    final String packName = appRow.get("pack_name").toString();
                    final String appVersion = appRow.get("app_version").toString();
                    boolean isChecked = (Boolean) appRow.get("app_checked");
                    if (isChecked) {
                        if (isNothingSelected) {
                            isNothingSelected = false;
                        }
                        final File srcFile = new File(apkPath);
                        // Example: package com.example.foo at version 2.1 becomes
                        // com.example.foo_2.1.apk. Installed apps with no versionName were given
                        // "0.0.0" by populateAppList.
                        File destFile = new File(mBackupDir, packName + "_" + appVersion + ".apk");
                        long transferredCount = 0;
                        try {
                            inChannel = new FileInputStream(srcFile).getChannel();
                            outChannel = new FileOutputStream(destFile).getChannel();

                            int bufferSize = 32768;
                            long srcFileSize = inChannel.size();
                            // The bar's maximum is set to each file's byte count, so the bar
                            // restarts for every apk.
                            copyProgressDialog.setMax((int) srcFileSize);

                            // Changing the message is a view update, so it is posted to the UI
                            // thread from this background thread.
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    copyProgressDialog.setMessage("Копирование " + srcFile.getName());
                                }
                            });

                            // transferTo may move fewer bytes than asked for. The loop therefore
                            // adds what each call returns and asks again from the new position, at
                            // most 32768 bytes at a time. Each running total goes to the bar
                            // through onProgressUpdate.
                            while (transferredCount < srcFileSize) {
                                transferredCount = transferredCount + inChannel.transferTo(transferredCount, bufferSize, outChannel);
                                publishProgress((int) transferredCount);
                            }
                            // Closing here after each file keeps channels from piling up across
                            // iterations. The finally block below closes the channels of the last
                            // file again; closing an already closed channel has no effect.
                            outChannel.close();
                            inChannel.close();
                        } catch (Exception e) {
                            // Any error on one file, such as an unreadable source or an unwritable
                            // target, records that file's path and moves on to the next row.
                            failedResult.append(apkPath).append(" ");
                        }
                    }
                }
            } finally {
                try {
                    if (outChannel != null) {
                        outChannel.close();
                    }
                    if (inChannel != null) {
                        inChannel.close();
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Three outcomes: nothing was ticked; every copy succeeded, so failedResult still
            // equals its starting text; or some copies failed, and their paths are listed in the
            // toast.
            copyProgressDialog.dismiss();

            if (!isNothingSelected) {
                if (failedResult.toString().equals("Восстановить ")) {
                    Toast.makeText(AppListActivity.this, "Восстановление всех выделенных приложений выполнено успешно!", Toast.LENGTH_LONG).show();
                } else {
                    failedResult.append("Ошибка, вам нужны права ROOT!");
                    Toast.makeText(AppListActivity.this, failedResult.toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(AppListActivity.this, "Ничего не выделено!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            copyProgressDialog.setProgress(progress[0]);
        }

        /**
         * Runs before doInBackground, so the bar exists before the copy loop updates it.
         */
        protected void onPreExecute() {
            copyProgressDialog = new ProgressDialog(AppListActivity.this);
            copyProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            copyProgressDialog.setMessage("Копирование...");
            copyProgressDialog.setCancelable(false);
            copyProgressDialog.show();
        }
    }

    /**
     * Deletes the backup apk file of each ticked row and reloads the list when anything was
     * ticked. isFailed records whether any delete returned false, but the toast does not say which
     * files failed.
     */
    class DeleteTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog deleteProgressDialog;
        boolean isNothingSelected = true;
        boolean isFailed = false;

        public Void doInBackground(Void... files) {
            for (HashMap<String, Object> appRow : mAppList) {
                String apkPath = appRow.get("apk_path").toString();
                boolean isChecked = (Boolean) appRow.get("app_checked");
                if (isChecked) {
                    if (isNothingSelected) {
                        isNothingSelected = false;
                    }
                    File selectedFile = new File(apkPath);
                    // File.delete returns false rather than throwing when a file cannot be
                    // removed.
                    if (!selectedFile.delete()) {
                        isFailed = true;
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            deleteProgressDialog.dismiss();
            if (!isNothingSelected) {
                // The reload drops the deleted files from the list, and the toast shows while the
                // new list loads.
                new LoadTask().execute();
                Toast.makeText(AppListActivity.this, isFailed ? "Ошибка удаления!" : "Удаление всех выделенных приложений выполнено успешно!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AppListActivity.this, "Ничего не выделено!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            deleteProgressDialog = new ProgressDialog(AppListActivity.this);
            deleteProgressDialog.setIndeterminate(true);
            deleteProgressDialog.setMessage("Удаление apk файлов...");
            deleteProgressDialog.setCancelable(false);
            deleteProgressDialog.show();
        }
    }

    /**
     * Starts one system uninstall request per ticked row, identified by a package: Uri built from
     * pack_name. Each request opens its own screen that the user must confirm. The rows are not
     * removed here; they stay until the next LoadTask, such as the one onStart runs.
     */
    void uninstall() {
        boolean isNothingSelected = true;
        int size = mAppList.size();
        for (int i = 0; i < size; i++) {
            boolean isChecked = (Boolean) mAppList.get(i).get("app_checked");
            if (isChecked) {
                Uri packageUri = Uri.parse("package:" + mAppList.get(i).get("pack_name").toString());
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                startActivity(uninstallIntent);
                if (isNothingSelected) {
                    isNothingSelected = false;
                }

            }
        }
        if (isNothingSelected) {
            Toast.makeText(this, "Ничего не выделено!", Toast.LENGTH_SHORT).show();
        }
        mAppListAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the system installer once for each ticked backup apk. It sends an ACTION_VIEW intent
     * with the file Uri of apk_path, typed as an Android package archive, so each file gets its
     * own screen.
     */
    void install() {
        boolean isNothingSelected = true;
        int size = mAppList.size();
        for (int i = 0; i < size; i++) {
            boolean isChecked = (Boolean) mAppList.get(i).get("app_checked");
            if (isChecked) {
                if (isNothingSelected) {
                    isNothingSelected = false;
                }
                File selectedFile = new File(mAppList.get(i).get("apk_path").toString());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(selectedFile), "application/vnd.android.package-archive");
                startActivity(intent);
            }
        }
        if (isNothingSelected) {
            Toast.makeText(this, "Ничего не выделено!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sorts mAppList in place according to mSortBy. Only one of the six cases can match; a value
     * that matches none leaves the order unchanged. Collections.sort is stable, so rows that
     * compare equal keep their previous order.
     */
    void sortApps() {
        if (mSortBy == SORT_BY_NAME) {
            Collections.sort(mAppList, new Comparator<HashMap<String, Object>>() {

                public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
                    // Names are compared after lowercasing, so "apple" and "Apple" compare as
                    // equal.
                    return m1.get("app_name").toString().toLowerCase().
                            compareTo(m2.get("app_name").toString().toLowerCase());
                }
            });
        }

        if (mSortBy == SORT_BY_NAME_REV) {
            Collections.sort(mAppList, new Comparator<HashMap<String, Object>>() {

                public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
                    return m2.get("app_name").toString().toLowerCase().
                            compareTo(m1.get("app_name").toString().toLowerCase());
                }
            });
        }

        if (mSortBy == SORT_BY_SIZE) {
            Collections.sort(mAppList, new Comparator<HashMap<String, Object>>() {

                public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
                    String formatedSize1 = m1.get("app_size").toString();
                    String formatedSize2 = m2.get("app_size").toString();
                    // "app_size" always has the form "<n>KB", so dropping the last two characters
                    // leaves the number; "1536KB" gives 1536 * 1024 = 1572864.
                    long size1 = (long) (Double.valueOf(formatedSize1.substring(0, formatedSize1.length() - 2)) * 1024);
                    long size2 = (long) (Double.valueOf(formatedSize2.substring(0, formatedSize2.length() - 2)) * 1024);
                    // Returns the difference of the two byte counts as an int: "1536KB" against
                    // "2048KB" gives -524288, which puts the smaller size first.
                    return (int)(size1 - size2);
                }
            });
        }

        if (mSortBy == SORT_BY_SIZE_REV) {
            Collections.sort(mAppList, new Comparator<HashMap<String, Object>>() {

                public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
                    String formatedSize1 = m1.get("app_size").toString();
                    String formatedSize2 = m2.get("app_size").toString();
                    long size1 = (long) (Double.valueOf(formatedSize1.substring(0, formatedSize1.length() - 2)) * 1024);
                    long size2 = (long) (Double.valueOf(formatedSize2.substring(0, formatedSize2.length() - 2)) * 1024);
                    // Same parsing as the ascending case, with the operands swapped so the largest
                    // size comes first.
                    return (int)(size2 - size1);
                }
            });
        }

        if (mSortBy == SORT_BY_DATE) {
            // Parses with the same pattern that getAppInstallDate writes, so only the day counts
            // and apps from the same day compare as equal.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Collections.sort(mAppList, new Comparator<HashMap<String, Object>>() {

                public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
                    int result = 0;
                    try {
                        // If either date fails to parse, the pair compares as equal.
                        result = sdf.parse(m1.get("app_date").toString())
                                .compareTo(sdf.parse(m2.get("app_date").toString()));
                    } catch (ParseException e) {
                    }
                    return result;
                }
            });
        }

        if (mSortBy == SORT_BY_DATE_REV) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Collections.sort(mAppList, new Comparator<HashMap<String, Object>>() {

                public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
                    int result = 0;
                    try {
                        // Operands are swapped so the newest date comes first.
                        result = sdf.parse(m2.get("app_date").toString())
                                .compareTo(sdf.parse(m1.get("app_date").toString()));
                    } catch (ParseException e) {
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Builds an entrance animation for each row: the row fades from transparent to opaque while
     * sliding down from one row height above its place, both over 150 ms. The 0.5 delay starts
     * each row half an animation (75 ms) after the previous one, so the rows appear in turn. The
     * controller takes effect on the next layout, which the notifyDataSetChanged call in LoadTask
     * triggers.
     */
    void setListViewAnimation(ListView v) {
        AnimationSet animSet = new AnimationSet(true);
        Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(150);
        animSet.addAnimation(alphaAnim);
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(150);
        animSet.addAnimation(anim);
        LayoutAnimationController animController = new LayoutAnimationController(animSet, 0.5f);
        v.setLayoutAnimation(animController);
        animSet.startNow();
    }

    /**
     * Formats a millisecond timestamp as yyyy-MM-dd in the device's default time zone. The date
     * comparators in sortApps parse this text back.
     */
    String getAppInstallDate(long ms) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(ms));
    }
}
