package droid.timelock.timevault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

import app.config.AppConfig;
import velrezo.applock.AppLockUtils;
import velrezo.applock.AppDialogs;
import gallery.adapter.FileAdapter;

/**
 * Lets the user browse the locker folder tree and move the selected file or files into the folder
 * currently shown. It returns RESULT_OK after a move and RESULT_CANCELED on cancel or on back from
 * the locker root.
 */
public class TimeMoveFileActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * This list is static and is replaced by each load, on the main thread. onItemClick indexes it
	 * by list position, so it must stay the same list the adapter was built from.
	 */
	public static ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

	String sourcePath;
	ArrayList<String> selectedPaths = new ArrayList<String>();
	private String lockerDirName = "locker1762";
	ListView fileList;
	FileAdapter fileAdapter;
	TextView statusText;
	String currentDir = AppConfig.currentPath;
	PowerManager powerManager;
	TelephonyManager telephonyManager;

	private void loadFiles() {
		new FileLoadTask().execute();
	}

	class FileLoadTask extends AsyncTask<Void, Void, Void> {
		ArrayList<FileItem> loaded;

		@Override
		protected Void doInBackground(Void... params) {
			String dir = null;
			// If currentDir is null or only one character long, the locker root under the app's
			// files directory is used, and becomes currentDir, the move target.
			if (currentDir == null || currentDir.length() <= 1)
				dir = currentDir = TimeMoveFileActivity.this.getFilesDir() + "/" + lockerDirName;
			else
				dir = currentDir;

			// This is built on the background thread. It replaces fileItems, and the adapter is
			// built from it, in onPostExecute on the main thread.
			loaded = buildFileList(dir);

			return null;
		}

		@Override
		protected void onPreExecute() {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText("Loading Directories...");

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			// The static item layout is set before the adapter is constructed, so this list uses
			// raw_item_list.
			fileItems = loaded;
			FileAdapter.layoutResId = R.layout.raw_item_list;
			fileAdapter = new FileAdapter(TimeMoveFileActivity.this, fileItems, true);
			fileList.setVisibility(View.VISIBLE);
			fileList.setAdapter(fileAdapter);

			fileList.setOnItemClickListener(TimeMoveFileActivity.this);
			statusText.setVisibility(View.GONE);
			// An empty folder is still a valid target, so the status text prompts the user to move
			// files here.
			if (fileAdapter.getCount() < 1) {
				Log.d("sure", "list empty");
				statusText.setVisibility(View.VISIBLE);
				statusText.setText("Move Here...");
			}

			super.onPostExecute(result);
		}

		private ArrayList<FileItem> buildFileList(String dir) {
			// Directories are listed first, then files

			ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
			File currentDir = new File(dir);
			File[] filesAndDirs = currentDir.listFiles();
			for (File file : filesAndDirs) {
				if (file.isDirectory()) {
					String name = file.getAbsolutePath();
					// Keeps only the last path segment, e.g. "/data/x/locker1762/Trips" becomes
					// "Trips".
					name = name.substring(name.lastIndexOf("/") + 1, name.length());
					fileItems.add(new FileItem(file.getAbsolutePath(), false, name, false, AppConfig.TYPE_FOLDER));
				}

			}
			for (File file : filesAndDirs) {
				if (!file.isDirectory()) {
					String name = file.getAbsolutePath();
					name = name.substring(name.lastIndexOf("/") + 1, name.length());

					boolean isMedia = false;
					int fileType = AppConfig.TYPE_IMAGE;

					// Only the file name is searched. Image patterns are tried before video, then
					// text. A file matching none keeps TYPE_IMAGE with isMedia false.
					if (name.contains("jpg") || name.contains("jpeg") || name.contains("JPG") || name.contains("JPEG")
							|| name.contains("PNG") || name.contains("png") || name.contains("gif")) {
						isMedia = true;
						fileType = AppConfig.TYPE_IMAGE;
					} else if (name.contains("mp4") || name.contains("3gp") || name.contains("avi") || name.contains("mkv")) {
						isMedia = true;
						fileType = AppConfig.TYPE_VIDEO;
					} else if (name.contains("txt")) {
						isMedia = false;
						fileType = AppConfig.TYPE_NOTE;
					}

					fileItems.add(new FileItem(file.getAbsolutePath(), true, name, isMedia, fileType));

				}
			}

			return fileItems;
		}

	}

	@Override
	public void onBackPressed() {
		if (currentDir != null) {
			File file = new File(currentDir);
			// At the locker root (case-insensitive name match), back closes the picker. Anywhere
			// else it goes up one level and reloads.
			if (file.getName().trim().equalsIgnoreCase(lockerDirName)) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				currentDir = file.getParent();
				loadFiles();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Error. try again", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_move_file);
		findViewById(R.id.rl_header_content).setBackgroundColor(this.getResources().getColor(R.color.toolbar_color_unselected));
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));

		statusText = (TextView) findViewById(R.id.textView2);

		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		// statusText must already be assigned, because onPreExecute runs synchronously inside
		// execute(). onPostExecute runs only after onCreate returns, so fileList is set by then.
		loadFiles();
		fileList = (ListView) findViewById(R.id.listView1);
		fileList.setOnItemClickListener(this);

		findViewById(R.id.rlCancel).setOnClickListener(new CancelClickListener());
		findViewById(R.id.rlMove).setOnClickListener(new MoveClickListener());

		sourcePath = getIntent().getStringExtra("filePath");

		// When this list is non-empty, it is used instead of the single filePath extra.
		selectedPaths = getIntent().getStringArrayListExtra("filePaths");
		if (selectedPaths == null)
			selectedPaths = new ArrayList<String>();

		((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
	}

	class CancelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			TimeMoveFileActivity.this.setResult(RESULT_CANCELED);
			TimeMoveFileActivity.this.finish();

		}
	}

	class MoveClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// For a batch, each file is renamed into currentDir under its own name, and leaves the
			// batch once moved. Any false renameTo return, as a single file's, keeps the picker
			// open with a message, so the rest can go to another folder.
			if (selectedPaths.size() > 0) {
				boolean success = true;
				for (String path : new ArrayList<String>(selectedPaths)) {
					File file = new File(path);
					if (file.renameTo(new File(currentDir + "/" + file.getName())))
						selectedPaths.remove(path);
					else
						success = false;
				}
				if (success) {
					TimeMoveFileActivity.this.setResult(RESULT_OK);
					TimeMoveFileActivity.this.finish();
				} else {
					AppDialogs.showMessage(TimeMoveFileActivity.this, "Source and Destination is same.Please select another folder.");
				}
			} else {
				File file = new File(sourcePath);
				boolean success = file.renameTo(new File(currentDir + "/" + file.getName()));
				if (success) {
					TimeMoveFileActivity.this.setResult(RESULT_OK);
					TimeMoveFileActivity.this.finish();
				} else {
					AppDialogs.showMessage(TimeMoveFileActivity.this, "Source and Destination is same.Please select another folder.");
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = fileItems.get(position);
		// Files cannot be entered; only folders change currentDir.
		if (item.isFile) {
			try {
				Toast.makeText(getApplicationContext(), "Select Directory or Paste here", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
		} else {
			currentDir = item.path;
			loadFiles();
		}
	}

	@Override
	protected void onPause() {
		if (telephonyManager != null) {
			// This is a one-shot check one second after pausing. It runs on the Timer's own
			// thread.
			AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
		}
		overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Closes the vault when a call is active, another app is in front or the screen is off
	class LockCheckTask extends TimerTask {
		@Override
		public void run() {
			try {

				// During a call, or when another package is in front, both the main activity and
				// this one are closed.
				if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					TimeMainActivity.instance.finish();
					finish();
				}
				// When the screen is off, TimeFirstActivity is started before both activities
				// close.
				if (!AppLockUtils.isScreenOn(powerManager)) {

					startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));

					TimeMainActivity.instance.finish();
					finish();
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.slideup, android.R.anim.fade_out);
		super.onResume();
	}
}
