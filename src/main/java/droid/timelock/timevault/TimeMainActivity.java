/*
 * Shows the files hidden in the vault folder as a list or grid, lets the user open files, browse
 * into folders, and in edit mode select items to restore to public storage, move or delete. The
 * folder being shown lives in the static AppConfig.currentPath; loadFiles reads it in a background
 * task, then swaps in a new static fileItems list and builds a fresh FileAdapter over it, while
 * sort choices reorder that same list in place. Restore, unhide and delete tasks do their disk
 * work in the background and change fileItems and the adapter in onPostExecute. Results from the
 * import, note and move screens clear the list and reload it. After onStop, a delayed check closes
 * the screen when a call is active, another app is in front or the screen is off.
 */
package droid.timelock.timevault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.config.AppConfig;

import chooser.DirectoryAdapter;

import gallery.adapter.FileAdapter;

import org.apache.commons.io.FileUtils;

import com.daimajia.numberprogressbar.NumberProgressBar;

import velrezo.applock.AppDialogs;
import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeListApplicationActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimerTask;

@SuppressLint("NewApi") public class TimeMainActivity extends Activity implements OnClickListener, OnItemClickListener, OnItemLongClickListener{
	
	/**
	 * Loads a banner ad into adContainer at the end of onCreate.
	 */
	AdManager adManager;
	/**
	 * Set by enterEditMode and cleared by exitEditMode; onBackPressed tests it first, so back
	 * leaves edit mode before it navigates anywhere.
	 */
	boolean inEditMode;
	/**
	 * Read from the "isGrid", "isNewFirst" and "foldersFirst" preferences in onCreate and written
	 * back whenever the user changes them.
	 */
	boolean gridMode, newestFirst, foldersFirst;
	FrameLayout listStyleButton, gridStyleButton;
	TextView emptyText;
	ImageButton addButton,applockButton;	
	ListView listView;	
	RelativeLayout headerEditLayout,headerLayout,addBtnLayout;	
	/**
	 * Refilled in the background with the same items loadFiles loads, and cleared alongside
	 * fileItems when a result comes back.
	 */
	ArrayList<FileItem> displayedItems = new ArrayList<FileItem>();
	/**
	 * Set in onCreate and used as the Context for the hint, list animations and the app-lock
	 * screen.
	 */
	public static TimeMainActivity instance;	
	/**
	 * Static, so it outlives this instance; the live adapter holds this list, so changes must
	 * happen on the main thread and be followed by notifyDataSetChanged.
	 */
	public static ArrayList<FileItem> fileItems=new ArrayList<FileItem>();
	FileAdapter adapter;
	GridView gridView;	
	/**
	 * Position in fileItems of the last file opened from the list.
	 */
	static int lastClickedPos;
	/**
	 * Name of the vault root folder under getFilesDir(); a folder with this name counts as the
	 * root, where the app-lock button shows and back needs a double press.
	 */
	private String lockerFolderName="locker1762";
	/**
	 * animateNextList is set only when entering a folder; backPressedOnce stays true for two
	 * seconds after the first back press at the root.
	 */
	boolean animateNextList,backPressedOnce;		
	
	SensorManager sensorManager;
	Sensor faceSensor;
	public int faceDownAction;
	String urlToOpen;
	boolean faceDownTriggered;
	
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	SharedPreferences prefs;
	Editor prefsEditor;
	/**
	 * Read here and stored plus one in onDestroy; the usage hint fires when it is exactly 10.
	 */
	int appUseCount;
	/**
	 * Kept as a field so radioListener can dismiss the popup after applying a choice.
	 */
	PopupWindow sortPopup;
	View nightModeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is shown; onDestroy clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		setContentView(R.layout.activity_main);
		prefs = PreferenceManager.getDefaultSharedPreferences(TimeMainActivity.this);

		gridMode = prefs.getBoolean("isGrid", false); // grid or list
		newestFirst=prefs.getBoolean("isNewFirst", false);
		foldersFirst  = prefs.getBoolean("foldersFirst", true);
		// A single Editor is shared by the whole class; every write goes through it and is
		// committed at once.
		prefsEditor=prefs.edit();
		
		// Must be set before the delayed hint and loadFiles run, since both use instance as their
		// Context.
		instance = this;
		
		nightModeView= findViewById(R.id.viewNightMode);
		AppLockUtils.applyNightMode(nightModeView);
		
		emptyText = (TextView) findViewById(R.id.textView2);
		emptyText.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
		
		appUseCount = prefs.getInt("appUse", 0);
		// The hint shows on every launch while "showHinttNew" keeps its default of true, or once
		// more when the usage count is exactly 10 and "forgetHintNew" is not set, for example on
		// the eleventh launch.
		if (prefs.getBoolean("showHinttNew", true)
				|| (!prefs.getBoolean("forgetHintNew", false) && appUseCount == 10)) {
				new Handler().postDelayed(new HintRunnable(), 1000);
		}		
		
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// This static flag is cleared so the adapters built here start outside selection mode.
		FileAdapter.selectionMode=false;
		
		
	final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The pixel size of the default display is stored in AppConfig statics.
		AppConfig.screenHeight = metrics.heightPixels;
		AppConfig.screenWidth = metrics.widthPixels;
		
		headerLayout=(RelativeLayout) findViewById(R.id.header);
		headerLayout.setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		addBtnLayout=(RelativeLayout) findViewById(R.id.rl_addBtn);
				
		headerEditLayout=(RelativeLayout) findViewById(R.id.header_edit);		
		
		// currentPath is static and survives a new instance, so it is set to the vault root only
		// the first time; mkdirs makes sure the later listFiles has a directory to read.
		if(AppConfig.currentPath == null)
			AppConfig.currentPath = getFilesDir() + "/" + lockerFolderName;
		File storageDir = new File(AppConfig.currentPath);
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		
		addButton=(ImageButton) findViewById(R.id.add_btn);
		addButton.setOnClickListener(this);	
		
		gridStyleButton=(FrameLayout) findViewById(R.id.grid_style);
		gridStyleButton.setOnClickListener(this);
		listStyleButton=(FrameLayout) findViewById(R.id.list_style);
		listStyleButton.setOnClickListener(this);		
		findViewById(R.id.rlCalc).setOnClickListener(this);
		findViewById(R.id.rlSetting).setOnClickListener(this);		
		findViewById(R.id.rlSort).setOnClickListener(this);
		findViewById(R.id.rlCancel).setOnClickListener(this);
		findViewById(R.id.rlRestore).setOnClickListener(this);
		findViewById(R.id.rlMove).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		findViewById(R.id.rlInfo).setOnClickListener(this);
		
		applockButton=(ImageButton) findViewById(R.id.btn_applock);
		applockButton.setOnClickListener(this);	
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);		
		listView.setOnItemLongClickListener(this);
		gridView=(GridView)findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		
		// Only the button for the other layout is shown: in grid mode the list button appears, and
		// the reverse.
		if(gridMode)
		{
			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);
		}
		else
		{
			gridStyleButton.setVisibility(View.VISIBLE);
			listStyleButton.setVisibility(View.GONE);
		}
		
		
			// Loading is asynchronous, so adapter stays null until the first onPostExecute.
			loadFiles();
		
		
		// When the "isNew" preference is true, TimeAppIntruderActivity is opened on top of this
		// screen.
		if(prefs.getBoolean("isNew", false))
			startActivity(new Intent(getApplicationContext(),TimeAppIntruderActivity.class));
		
		// The face-down feature is wired only when the "faceDown" preference is on; any exception
		// while setting it up is swallowed and the screen carries on without it.
		try {
			if(prefs.getBoolean("faceDown",false))
			{
				faceDownAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				// Takes the first accelerometer the device lists.
				faceSensor=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(faceDownListener,faceSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			
		} catch (Exception e) {}
		
		
		// The ad is loaded last, after the list and sensor setup.
		adManager=new AdManager();
		RelativeLayout adContainer=(RelativeLayout) findViewById(R.id.adContainer);
	    adManager.load(getApplicationContext(),adContainer, true, com.google.android.gms.ads.AdSize.BANNER);
	}
	
	/**
	 * Acts once per activity instance: faceDownTriggered is set on the first match and the shown
	 * code never clears it. Action 0 goes to the home screen, 1 launches the stored package, 2
	 * opens the stored URL.
	 */
	private SensorEventListener faceDownListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// values[2] is acceleration along the screen's z axis in m/s²; lying face down it
				// reads about -9.8, which falls in the -10 to -9 window, while face up reads about
				// 9.8 and does not.
				float z = event.values[2];
				// triggers when the device lies face down
				if (!(z > 9 && z < 10) && (z > -10 && z < -9)
						&& !faceDownTriggered) {
					// The flag is set before acting so later sensor events cannot fire the action
					// again.
					faceDownTriggered = true;

					// Action 1 launches the package stored under "Package_Name"; action 2 opens
					// the address stored under "URL_Name".
					if (faceDownAction == 1) {
						AppLockUtils.launchApp(getApplicationContext(),
								getPackageManager(),
								prefs.getString("Package_Name", null));
					}

					if (faceDownAction == 2) {
						
						urlToOpen = prefs.getString("URL_Name", null);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(urlToOpen)));
					}

					// NEW_TASK lets the home screen start as its own task; any exception from
					// these launches is caught and dropped.
					if (faceDownAction == 0) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
					}
				}
			} catch (Exception e) {

			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

	};
	
	/**
	 * Posted from onCreate with a one-second delay; hands the shared editor to AppHelper.showHint
	 * so the hint can record its own state.
	 */
	class HintRunnable implements Runnable {

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			
			AppHelper.showHint(TimeMainActivity.instance,
					prefsEditor);

		}

	}
	

	

	/**
	 * Only turns the "add files" text on when the adapter is empty and never hides it; it reads
	 * adapter, so it must not run before the first load ends.
	 */
	private void updateEmptyView()
	{
		if(adapter.getCount()<1)
		{
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getResources().getString(R.string.add_files_string));
		}
	}
	
	/**
	 * Empties a directory depth first but leaves the directory itself, which every caller deletes
	 * afterwards.
	 */
	private void deleteRecursive(File dir)
	{
		
		for(File f:dir.listFiles())
		{
			if(f.isDirectory())
			{
				deleteRecursive(f);
			}
			// Runs after the recursive call so a subfolder is already empty; File.delete returns
			// false rather than throwing on a non-empty directory.
			f.delete();
		}
	}

	/**
	 * Runs in three steps: onPreExecute on the main thread checks the path and shows "Loading
	 * data...", doInBackground reads the folder, and onPostExecute installs the list and a new
	 * adapter in whichever view the mode selects.
	 */
	private void loadFiles()
	{
		new AsyncTask<Void, Void, Void>() {
			ArrayList<FileItem> loaded;
			
			@Override
			protected void onPreExecute() {
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText("Loading data...");
				emptyText.setTypeface(AppLockUtils.typeface);
				
				// A null path, or one shorter than five characters, is reset to the vault root.
				if(AppConfig.currentPath==null || AppConfig.currentPath.length()<5)
					AppConfig.currentPath=getFilesDir() + "/" + lockerFolderName;
				
				// The app-lock button appears only while the vault root itself is shown.
				if(new File(AppConfig.currentPath).getName().equals(lockerFolderName))
					applockButton.setVisibility(View.VISIBLE);
				else
					applockButton.setVisibility(View.GONE);
				
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				
				// The new list replaces fileItems only in onPostExecute, on the main thread, where
				// a fresh adapter is built over it; the shown rows keep their list until then.
				loaded = getFileItems(AppConfig.currentPath);
				// displayedItems gets the same items in the same order as the loaded list.
				displayedItems.clear();
				for(FileItem f:loaded)
				{
					displayedItems.add(f);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Swaps in the new list; any older adapter still holds the previous list object.
				fileItems = loaded;
				if(gridMode)
				{
					// The static row layout is set before the adapter is built so it matches the
					// view the adapter is attached to.
					FileAdapter.layoutResId=R.layout.raw_item_grid;
					adapter = new FileAdapter(TimeMainActivity.this, fileItems,false);
					gridView.setVisibility(View.VISIBLE);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(TimeMainActivity.this);		
					gridView.setOnItemLongClickListener(TimeMainActivity.this);
					// Only a move into a folder animates the new list; back navigation clears the
					// flag first.
					if(animateNextList)
						gridView.startAnimation(AnimationUtils.loadAnimation(instance,R.anim.activitychange));
				}				
				else 
				{
					FileAdapter.layoutResId=R.layout.raw_item_list;
					adapter = new FileAdapter(TimeMainActivity.this, fileItems,false);
					listView.setVisibility(View.VISIBLE);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(TimeMainActivity.this);		
					listView.setOnItemLongClickListener(TimeMainActivity.this);
					if(animateNextList)
						listView.startAnimation(AnimationUtils.loadAnimation(instance,R.anim.activitychange));
				}
				
				// The "add files" text is hidden only when the folder has at least one entry.
				if(fileItems.size()>0)
					emptyText.setVisibility(View.GONE);
				else{
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(getResources().getString(R.string.add_files_string));
				}
				super.onPostExecute(result);
			}
			
		}.execute();
	}

	/**
	 * Makes two passes over one listFiles result, first for folders and then for files; each group
	 * keeps listFiles order, is reversed when newestFirst is set, and the two are joined in the
	 * order foldersFirst picks.
	 */
	private ArrayList<FileItem> getFileItems(String path) {
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		ArrayList<FileItem> folderItems = new ArrayList<FileItem>();
		// This local list hides the static field of the same name inside this method.
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		
		File[] files = new File(path).listFiles();
		for (File file : files) {
			if (file.isDirectory()){
				String absPath=file.getAbsolutePath();
				// The display name is the text after the last '/', so ".../Trips" gives "Trips";
				// the false second argument marks the item as a folder.
				FileItem item = new FileItem(absPath,false, absPath.substring(absPath.lastIndexOf("/") + 1,absPath.length()),false,AppConfig.TYPE_FOLDER);
				folderItems.add(item);
			}				
		}
		// newestFirst only reverses the order listFiles returned; no dates are compared.
		if (newestFirst) {
			if (!folderItems.isEmpty()) {
				Collections.reverse(folderItems);
			}
		}
		
		String name;
		boolean isMedia;
		int type;
		for (File file : files) {
			if (!file.isDirectory()) {
				isMedia=false;
				type=AppConfig.TYPE_IMAGE;
				String absPath = file.getAbsolutePath();
				name=file.getName();
				// Matching looks for the text anywhere in the file name, in this order: image,
				// video, then "txt". Anything unmatched keeps TYPE_IMAGE with isMedia false.
				if (name.contains("jpg") || name.contains("jpeg") || name.contains("JPG") || name.contains("JPEG")
						|| name.contains("PNG") || name.contains("png") || name.contains("gif")) 
				{
					isMedia=true;
					type=AppConfig.TYPE_IMAGE;
				} 
				else if (name.contains("mp4") || name.contains("3gp")|| name.contains("avi") 
						|| name.contains("wmv") || name.contains("mkv")) 
				{
					isMedia=true;
					type=AppConfig.TYPE_VIDEO;
				} 
				else if (name.contains("txt"))
					type=AppConfig.TYPE_NOTE;	
				// The true second argument marks the item as a file; for example "clip.mp4.jpg"
				// contains "jpg" and so becomes an image, and "notes.txt" becomes a note with
				// isMedia false.
				FileItem item = new FileItem(absPath,true, name, isMedia,type);
				fileItems.add(item);
			} 
		}
		if (newestFirst) {
			if (!fileItems.isEmpty()) {
				Collections.reverse(fileItems);
				
			}
		}
		// For example, folders [A] and files [x, y] give [A, x, y] with foldersFirst on and [x, y,
		// A] with it off.
		if (foldersFirst) {
			items.addAll(folderItems);
			items.addAll(fileItems);
		} else {
			items.addAll(fileItems);
			items.addAll(folderItems);
		}


		return items;

	}
	
	/**
	 * Shows the info dialog two seconds later through AppHelper, posted on the main thread's
	 * Handler.
	 */
	void showInfoDialog()
	{
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() 
            {
            	AppHelper.showInfoDialog(TimeMainActivity.this,prefsEditor);
            }
        }, 2000);
		
	}
	/**
	 * Undoes enterEditMode: restores the normal status bar colour, hides the selection boxes,
	 * brings back the add button and swaps the edit header back to the normal one.
	 */
	private void exitEditMode()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			Window w = getWindow(); 
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}
		inEditMode=false;
		// The selection is cleared before the notify so rows redraw with no box ticked.
		adapter.setSelectionVisibility(View.GONE);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		
		addBtnLayout.setVisibility(View.VISIBLE);
		addButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaleup_and_come));
		
		// The app-lock button animates back only when it is visible, which is only at the vault
		// root.
		if(applockButton.getVisibility()==View.VISIBLE)
			applockButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaleup_and_come));
		
		// The edit header is hidden only when its exit animation ends, so it stays on screen while
		// it slides away.
		Animation animation=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rev_header_animation);
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				headerEditLayout.setVisibility(View.GONE);
			}
		});
		headerEditLayout.startAnimation(animation);
		headerLayout.setVisibility(View.VISIBLE);
		headerLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rev_header_edit_animation));
	}
	
	/**
	 * A second back press within two seconds of the first runs the normal back action; otherwise
	 * the flag is armed, a hint toast shows, and a delayed runnable disarms it.
	 */
	private void exitOnDoubleBack()
	{
		if (backPressedOnce) 
			super.onBackPressed();
		else 
		{
			backPressedOnce=true;
			Toast.makeText(this, "back twice to exit", Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {					
					backPressedOnce=false;				
				}
			}, 2000);
		}
	}
	
	/**
	 * Order matters: edit mode is left first, the vault root needs a double press to exit, and
	 * anywhere else the view moves up one folder.
	 */
	@Override
	public void onBackPressed()
	{
		if (inEditMode)
		{
			exitEditMode();
			return;
		}
			
		File f = new File(AppConfig.currentPath);		
		// The root is recognised by folder name, ignoring case and surrounding spaces.
		if(f.getName().trim().equalsIgnoreCase(lockerFolderName))
		{
			exitOnDoubleBack();
			return;
		}
			
		// The path moves to the parent before any load; the list reloads when the exit animation
		// ends through ExitAnimationListener.
		AppConfig.currentPath = f.getParent();
		animateNextList=false;
		Animation animation=AnimationUtils.loadAnimation(instance, R.anim.exit);
		animation.setAnimationListener(new ExitAnimationListener());
		// An empty list has nothing to animate, so it reloads at once.
		if(fileItems.size()>0)
		{
			if(gridMode)
				gridView.startAnimation(animation);	
			else 
				listView.startAnimation(animation);
		}		
		else
			loadFiles();
	}
		
	/**
	 * Triggers loadFiles once the exit animation finishes, so the new folder appears after the old
	 * one has animated out.
	 */
	class ExitAnimationListener implements AnimationListener
	{

		public ExitAnimationListener() {	}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			loadFiles();		
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
	}
	
	/**
	 * Switches to the edit header with the selected status bar colour and shows selection boxes,
	 * ticking the long-pressed position; a negative pos enters edit mode with nothing ticked.
	 */
	private void enterEditMode(int pos)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(getResources().getColor(R.color.toolbar_color_selected_dark));
		}
		headerEditLayout.setVisibility(View.VISIBLE);		
		addButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaledown_and_go));
		
		Animation animation=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaledown_and_go);
		
		if(applockButton.getVisibility()==View.VISIBLE)
			applockButton.startAnimation(animation);
		
		Animation headerAnimation=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.header_animation);
		headerAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The normal header and add button disappear only after the header animation ends.
				headerLayout.setVisibility(View.GONE);
				addBtnLayout.setVisibility(View.GONE);
								
			}
		});
		headerLayout.startAnimation(headerAnimation);		
		
		headerEditLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.header_edit_animation));
		
		adapter.setSelectionVisibility(View.VISIBLE);
		if(pos>=0)
			adapter.selectPosition(pos);
		
		adapter.notifyDataSetChanged();
		// The flag is set last, after the adapter has been switched into selection display.
		inEditMode=true;	
	}
	
	
	
	/**
	 * Builds a fresh sort popup each time, anchored under the sort button, with radio buttons for
	 * newest/oldest and folders/files first.
	 */
	private void showSortPopup()
	{		
		sortPopup = new PopupWindow(this);
		LayoutInflater inflater=getLayoutInflater();
		View layout = inflater.inflate(R.layout.sort_popup,null);
		RadioButton rbNew=(RadioButton)layout.findViewById(R.id.radioNew);
		RadioButton rbOld=(RadioButton) layout.findViewById(R.id.radioOld);
		RadioButton rbFolder=(RadioButton) layout.findViewById(R.id.radioFolders);
		RadioButton rbFiles=(RadioButton) layout.findViewById(R.id.radioFiles);
		if(newestFirst)
			rbNew.setChecked(true);
		else
			rbOld.setChecked(true);
			
		if(foldersFirst)
			rbFolder.setChecked(true);
		else
			rbFiles.setChecked(true);
		
		RadioGroup rgFolders=(RadioGroup) layout.findViewById(R.id.radioGroup2);
		RadioGroup rgNew=(RadioGroup) layout.findViewById(R.id.radioGroup1);
		// Listeners are attached after the buttons are pre-checked, so setting the current state
		// does not fire radioListener.
		rgNew.setOnCheckedChangeListener(radioListener);
		rgFolders.setOnCheckedChangeListener(radioListener);
		sortPopup.setContentView(layout);
		sortPopup.setHeight(LayoutParams.WRAP_CONTENT);
		// A non-null background lets the outside-touch setting dismiss the popup when the user
		// taps elsewhere.
		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		sortPopup.setOutsideTouchable(true);
		sortPopup.setFocusable(true);
		sortPopup.setWidth((int)AppLockUtils.dpToPx(150, this));
		// Offsets the drop-down 10 pixels right and 50 dp up from the sort button.
		sortPopup.showAsDropDown(findViewById(R.id.rlSort), 10, -(int)AppLockUtils.dpToPx(50, this));		
		
	}
	
	/**
	 * Reorders fileItems in memory without reading the disk again. Starting from [A, B, x, y] with
	 * folders first, choosing files first gives [x, y, A, B], and then choosing newest reverses
	 * both groups to give [y, x, B, A].
	 */
	RadioGroup.OnCheckedChangeListener radioListener=new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(checkedId)
			{
			case R.id.radioFiles:
				foldersFirst=false;
				break;
			case R.id.radioFolders:
				foldersFirst=true;
				break;
			case R.id.radioNew:
				newestFirst=true;
				break;
			case R.id.radioOld:
				newestFirst=false;
				break;
			}
			
			// Items are split on isFile, so folders and files stay in their current relative
			// order.
			ArrayList<FileItem> folders = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem item : fileItems) {
				if (item.isFile)
					files.add(item);
				else
					folders.add(item);
			}

			// Reversal happens only for the order group; the callback fires only on a real change,
			// so checking the already-checked button reverses nothing.
			if (checkedId==R.id.radioNew || checkedId==R.id.radioOld) {
				if (!folders.isEmpty())
					Collections.reverse(folders);
				if (!files.isEmpty())
					Collections.reverse(files);
			}
			// The same list object is cleared and refilled, so the current adapter keeps pointing
			// at it.
			fileItems.clear();
			if(foldersFirst){
				fileItems.addAll(folders);
				fileItems.addAll(files);
			}
			else{
				fileItems.addAll(files);
				fileItems.addAll(folders);
			}			
			if(gridMode)
				gridView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			else
				listView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			adapter.notifyDataSetChanged();
			// Both sort choices are saved so the next getFileItems builds the list the same way.
			prefsEditor.putBoolean("isNewFirst", newestFirst);
			prefsEditor.putBoolean("foldersFirst", foldersFirst);
			prefsEditor.commit();
			sortPopup.dismiss();				
		}
	};
	

	
	/**
	 * Handles the note viewer (423), move screen (9510) and import screen (98794); any cancelled
	 * or other result returns without reloading.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results trigger a reload.
		if(resultCode!=RESULT_OK) return;
		switch(requestCode)
		{
		case 423:
			fileItems.clear();
			displayedItems.clear();
			break;
		case 9510:
			exitEditMode();
			fileItems.clear();
			displayedItems.clear();
			showToast("File(s) Moved");
			break;
		case 98794:
			// The info dialog follows an import while the stored "addCount" is below 2.
			if(prefs.getInt("addCount", 0)<2)
				showInfoDialog();
		
			// rateCount is read before it is raised, so with a start of 0 the rate prompt comes on
			// the sixth and ninth successful import, unless "neverRate" is set.
			if ((prefs.getInt("rateCount", 0) == 5 || prefs.getInt("rateCount", 0)==8) && !prefs.getBoolean("neverRate", false))
				AppHelper.promptRate(instance, prefs);
			
			// rateCount goes up by one on every successful import.
			prefsEditor.putInt("rateCount",prefs.getInt("rateCount", 0)+1);
			prefsEditor.commit();
			
			fileItems.clear();
			displayedItems.clear();		
			showToast("File Added");
			break;
		default:
			// Unknown request codes leave without touching the list.
			return;
		}		
		// A screen made anew to take this result has no adapter until its first load ends.
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		loadFiles();
		
	}
	
	
	
	/**
	 * Restores a single item by its index in fileItems, not by its place in the adapter.
	 */
	public void restoreFile(int position){
		new RestoreTask(fileItems.get(position)).execute();
		
	}
	
	/**
	 * Posts the toast one second later on the main thread's Handler.
	 */
	public void showToast(String msg){		
		new Handler().postDelayed(new ToastRunnable(msg), 1000);
	}

	
	/**
	 * Puts a folder entry named "IntruderSelfie" for the given path at the top of the list;
	 * nothing is written to disk here and the adapter must already exist.
	 */
	public void addIntruderSelfie(String path)
	{
		FileItem item=new FileItem(path,false,"IntruderSelfie", false,AppConfig.TYPE_FOLDER);
		fileItems.add(0,item);
		adapter.notifyDataSetChanged();
	}
		
	/**
	 * Deletes the item at this index in fileItems through DeleteTask.
	 */
	public void deleteItem(int position)
	{		
		new DeleteTask(fileItems.get(position)).execute();		
	}
	
	/**
	 * List.remove(Object) matches by equals, so only the first matching entry is removed before
	 * the view refreshes.
	 */
	public void removeDeleted(FileItem item)
	{
		fileItems.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Deleted");
	}
	
	public void removeExported(FileItem item) {
		fileItems.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Exported");
	}

	/**
	 * Dispatches every button in both headers, the add and app-lock buttons, and the restore, move
	 * and delete actions of edit mode.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		// Import is started for a result so a successful add reloads the folder.
		case R.id.add_btn:
			startActivityForResult(new Intent(getApplicationContext(),TimeImportActivity.class), 98794);
			break;
		case R.id.btn_applock:
			startActivity(new Intent(instance, TimeListApplicationActivity.class));
			break;
		case R.id.rlCalc:			
			// Closes this screen with a shrink/grow transition.
			finish();
			overridePendingTransition(R.anim.shrink_to_middle, R.anim.grow_from_middle);
			break;
		case R.id.rlSetting:
			startActivity(new Intent(getApplicationContext(),TimeSettingActivity.class));
			overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
			break;
		case R.id.rlSort:
			showSortPopup();
			break;
		case R.id.rlCancel:
			exitEditMode();
			break;
		// Switching layout rebuilds the adapter over the same fileItems without reading the disk
		// and clears the static selection flag; the grid case mirrors it.
		case R.id.list_style:	
			gridMode=false;
			prefsEditor.putBoolean("isGrid", false);
			prefsEditor.commit();
			FileAdapter.layoutResId=R.layout.raw_item_list;
			FileAdapter.selectionMode=false;
			listStyleButton.setVisibility(View.GONE);
			gridStyleButton.setVisibility(View.VISIBLE);
			adapter= new FileAdapter(this, fileItems,false);
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			break;
		case R.id.grid_style:
			gridMode=true;
			prefsEditor.putBoolean("isGrid", true);
			prefsEditor.commit();
			FileAdapter.layoutResId=R.layout.raw_item_grid;
			FileAdapter.selectionMode=false;
			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);
			adapter= new FileAdapter(this, fileItems,false);
			gridView.setAdapter(adapter);
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		case R.id.rlInfo:
			AppHelper.showInfoDialog(this,prefsEditor);		
			break;
			
		case R.id.rlRestore:
			// By default, restored files go to a folder named after the app at the root of
			// external storage.
			if(AppConfig.restorePath==null)
				AppConfig.restorePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
		
			ArrayList<String> names=new ArrayList<String>();
			final ArrayList<String> paths=new ArrayList<String>();
			
			names.add("Timer folder (internal memory)");
			paths.add(AppConfig.restorePath);
			
			// getExternalFilesDirs puts the primary volume first and removable volumes after it,
			// so index 1 is the first secondary volume such as an SD card.
			File[] externalDirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Timer");
			if(externalDirs!=null && externalDirs.length>1)
			{
				File externalDir=externalDirs[1];
				String path=new File(externalDir, "").getAbsolutePath();
				// Stripping the app-specific part turns
				// "/storage/card/Android/data/<package>/files/Timer" into "/storage/card/Timer".
				path=path.replace("/Android/data/"+getPackageName()+"/files", "");
				// If the strip did not take, the path still holds the package name and the card is
				// not offered.
				if(!path.contains(getPackageName()))
				{
					names.add("Timer folder (external sdcard)");
					paths.add(path);
				}				
			}
							
			 // The dialog lists names and paths in parallel, so a tap at position i restores into
			 // paths.get(i).
			 final Dialog dialog=new Dialog(this,R.style.CustomDialogTheme);
			 LayoutInflater inflater=getLayoutInflater();
			 View dialogView = inflater.inflate(R.layout.dialog_restore_chooser,null);
			 ((TextView)dialogView.findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);			 
			 ListView lvDirs=(ListView) dialogView.findViewById(R.id.lvDirs);
			 DirectoryAdapter dirAdapter=new DirectoryAdapter(names,paths, getApplicationContext());
			 lvDirs.setAdapter(dirAdapter);
			 // Restoring starts from RestoreDirClickListener once a target folder is picked.
			 lvDirs.setOnItemClickListener(new RestoreDirClickListener(dialog,paths));
			 dialog.setContentView(dialogView);
			 dialog.show();	
			 break;
				
		case R.id.rlDelete:

			final Dialog deleteDialog=new Dialog(this,R.style.CustomDialogTheme);
			 View dialogLayout = getLayoutInflater().inflate(R.layout.delete_dialog,null);
			((TextView)dialogLayout.findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
			((TextView)dialogLayout.findViewById(R.id.tv_dialogText)).setTypeface(AppLockUtils.typeface);
			deleteDialog.setContentView(dialogLayout);
			dialogLayout.findViewById(R.id.rlConfirm).setOnClickListener(new ConfirmDeleteListener(deleteDialog));
			dialogLayout.findViewById(R.id.rlCancel).setOnClickListener(new CancelClickListener(deleteDialog));
			deleteDialog.show();				
			break;
		
		 case R.id.rlMove:
			 // Move needs at least one ticked item; the move screen gets the paths and its OK
			 // result (9510) leaves edit mode and reloads.
			 ArrayList<String> moveablePaths= adapter.getSelectedPaths();	
			 if(moveablePaths.size()>0)
			 {
					Intent intent=new Intent(getApplicationContext(),TimeMoveFileActivity.class);
					intent.putExtra("filePaths", moveablePaths);
					startActivityForResult(intent, 9510);
			 }				 
			 else
				 showToast("Select atleast one item");
			 break;
			
		}
	}
	
	/**
	 * Dismisses the delete dialog without deleting anything.
	 */
	class CancelClickListener implements View.OnClickListener
	{
		private final Dialog dialog;
		CancelClickListener(Dialog d) { 
			dialog=d; 
		}
		@Override
		public void onClick(View view) {
			dialog.dismiss();			
		}		
	}
	
	/**
	 * Runs after a restore target is picked: the path becomes AppConfig.restorePath, an empty
	 * selection shows a message, and otherwise UnhideTask moves the ticked items.
	 */
	class RestoreDirClickListener implements AdapterView.OnItemClickListener
	{
		private final Dialog dialog;
		private final  ArrayList<String> paths;
		RestoreDirClickListener(Dialog d,ArrayList<String> paths) {
			dialog=d;
			this.paths=paths;
		}
		@SuppressWarnings("deprecation")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
			dialog.dismiss();
			// The chosen path stays in restorePath until UnhideTask's onPostExecute resets it to
			// the default.
			AppConfig.restorePath=paths.get(position);
			ArrayList<FileItem> selectedItems = adapter.getSelectedItems();
			if(selectedItems.size()<1)
			{
				AppDialogs.showMessage(TimeMainActivity.this,"No items selected to restore");
				return;
			}
			if(AppConfig.restorePath==null)
				AppConfig.restorePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
			
			// The target root is created up front; moveFile creates deeper parent folders as it
			// goes.
			File restoreDir=new File(AppConfig.restorePath);
			if(!restoreDir.exists())
					restoreDir.mkdirs();
			new UnhideTask(selectedItems).execute();
		}
	}
	
	/**
	 * Confirms the delete dialog: the selection is read, the dialog closes, and DeleteSelectedTask
	 * removes the items unless nothing is ticked.
	 */
	class ConfirmDeleteListener implements View.OnClickListener
	{
		private final Dialog dialog;
		ConfirmDeleteListener(Dialog d) { 
			dialog=d; 
		}
		@Override
		public void onClick(View view) {
			// The selection is taken before the dialog closes, while the adapter still holds it.
			ArrayList<FileItem> selectedItems = adapter.getSelectedItems();
			dialog.dismiss();
			if(selectedItems.size()<1)
				AppDialogs.showMessage(TimeMainActivity.this,"No items selected to delete");
			else
				new DeleteSelectedTask(selectedItems).execute();
			
		}		
	}
		

	/**
	 * Saves the usage count plus one before the screen goes away and drops the keep-screen-on
	 * flag.
	 */
	@Override
	protected void onDestroy() {	
		if(prefsEditor!=null)
		{
			prefsEditor.putInt("appUse", appUseCount+1);
			prefsEditor.commit();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * position is used as an index into fileItems directly, so the adapter must show that list in
	 * the same order; any exception while opening is swallowed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{	
		
		try {
		// Files open a viewer chosen by type; folders become the new current path.
		FileItem item = fileItems.get(position);
		if (item.isFile) 
		{
			lastClickedPos = position;
			
			if (item.type==AppConfig.TYPE_NOTE) 
			{
				Intent intent = new Intent(getApplicationContext(), ViewNoteActivity.class);
				intent.putExtra("filePath", item.path);
				// Only notes are opened for a result, so a successful return (423) reloads the
				// folder.
				startActivityForResult(intent, 423);

			}
			else if (item.type==AppConfig.TYPE_IMAGE) 
			{	
				// The image viewer gets only the file name, while notes and videos get the full
				// path.
				Intent intent = new Intent(getApplicationContext(), ViewImageActivity.class);
				intent.putExtra("name", item.name);
				startActivity(intent);
			}
			else if (item.type==AppConfig.TYPE_VIDEO) 
			{				
				Intent intent = new Intent(getApplicationContext(), VideoViewNEWActivity.class);
				intent.putExtra("videoPath", item.path);
				startActivity(intent);
			}
			
		} 
		else 
		{
			// The old rows are cleared and the view refreshed before the background load, so they
			// don't linger while the new folder is read.
			FileAdapter.selectionMode=false;
			fileItems.clear();
			adapter.notifyDataSetChanged();
			AppConfig.currentPath = item.path;
			animateNextList=true;
			loadFiles();
		}
		}
		catch (Exception e) {
		
		}
		
	}

	/**
	 * Long press enters edit mode with that row ticked; returning true consumes the press so no
	 * click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) 
	{
		enterEditMode(position);
		return true;
	}

		
	/**
	 * The sensor listener is removed here and added back in onResume.
	 */
	@Override
	public void onStop() {
		super.onStop();		
				
		try {
			if(sensorManager!=null)
				sensorManager.unregisterListener(faceDownListener);
		} catch (Exception e) {}
		
		if(telephonyManager!=null)
		{
			// One second after stopping, LockCheckTask decides whether this screen should close.
			AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
		}
	}
	/**
	 * Both checks always run: a call or another app in front finishes the screen, and a screen
	 * that is off also finishes it and brings TimeFirstActivity to the top with CLEAR_TOP.
	 */
	class LockCheckTask extends TimerTask 
	{
		@SuppressLint("NewApi")
		@Override
		public void run() 
		{				
				try 
				{					
					// getForegroundPackage is compared with this app's package name; any other app
					// in front counts as leaving the vault.
					if (AppLockUtils.isInCall(telephonyManager)
							|| !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
					{
						finish();
					}
					
					// Any exception from these checks is printed and the screen stays as it is.
					if (!AppLockUtils.isScreenOn(powerManager))
					{
						finish();
						Intent intent = new Intent(getApplicationContext(), TimeFirstActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Reapplies night mode and re-registers the face-down listener that onStop removed; prefs is
	 * reloaded if it was lost.
	 */
	@Override
	protected void onResume() {
		if (nightModeView != null)
			AppLockUtils.applyNightMode(nightModeView);
		if(prefs==null)
			prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		try {
			// sensorManager is non-null only when onCreate set up the face-down feature.
			if(sensorManager!=null)
				sensorManager.registerListener(faceDownListener,faceSensor, SensorManager.SENSOR_DELAY_NORMAL);

		} catch (Exception e) {}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	/**
	 * Deletes one item from disk in the background; fileItems and the view are changed only in
	 * onPostExecute, on the main thread.
	 */
	public class DeleteTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The item to delete; it is also the object later removed from fileItems by equals.
		 */
		FileItem item;
		ProgressDialog progressDialog;
		public DeleteTask(FileItem item)
		{
			this.item=item;
		}
		@Override
		protected void onPreExecute() {
			 progressDialog=new ProgressDialog(TimeMainActivity.this);
			 progressDialog.setTitle("Please wait...");
			 progressDialog.setMessage("It takes a while, depending on file size");
			 progressDialog.setCancelable(false);
			 progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// A directory is emptied by deleteRecursive first, since File.delete only removes
			// empty directories.
			File file=new File(item.path);
			if(file.isDirectory())
				deleteRecursive(file);
			file.delete();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				 if(progressDialog!=null && progressDialog.isShowing())
					 progressDialog.dismiss();
			} catch (Exception e) {}
			// The item leaves the list whether or not the disk delete worked.
			fileItems.remove(item);			
			adapter.notifyDataSetChanged();
			updateEmptyView();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Moves one vault item out to AppConfig.restorePath, reporting copy progress as percent
	 * strings that onProgressUpdate parses back into numbers.
	 */
	class RestoreTask extends AsyncTask<Void, String, File>
	{		
		FileItem item;
		String mimeType;
		ProgressDialog progressDialog;
		int fileCount;		
		
		public RestoreTask(FileItem item)
		{
			this.item=item;
			File file=new File(item.path);
			countFiles(file);
		}
			
		/**
		 * Counts every entry below a directory, subfolders included, so a folder with two files
		 * and a subfolder holding one file gives 4; a plain file lists null and adds nothing.
		 */
		private void countFiles(File file)
		{
			File[] files=file.listFiles();
			if(files==null) return;
			for (int i=0;i<files.length;i++)
            {
				fileCount++;
				File f=files[i];
				if(f.isDirectory())
					countFiles(f);
            }			
		}
		
		@Override
		protected void onPreExecute() {
			 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
				 progressDialog=new ProgressDialog(TimeMainActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert);
			 else
				 progressDialog=new ProgressDialog(TimeMainActivity.this);
			 progressDialog.setCancelable(false);
			 progressDialog.setTitle("Restoring ...");
			 progressDialog.setMessage("please do not press home button or Lock the screen.");
			 progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected File doInBackground(Void... params) {
			File file=new File(item.path);
			if(file.isDirectory())
			{
				// An empty directory is not walked; it is just deleted.
				if(file.list().length>0)
					restoreDirectory(file);
				file.delete();
			}
			else
				moveFile(file);
			// Returns the original File so onPostExecute can tell from its existence whether it
			// left the vault.
			return file;
		}
		@Override
		protected void onPostExecute(File result) {
			try {
				// restorePath is set back to the default folder once the task ends.
				AppConfig.restorePath=Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
				 if(progressDialog!=null && progressDialog.isShowing())
					 progressDialog.dismiss();				 
			} catch (Exception e) {}
			// The item leaves the list only once it has left the vault folder.
			if(!result.exists())
				fileItems.remove(item);						
			adapter.notifyDataSetChanged();
			updateEmptyView();
			if(!result.exists())
				Toast.makeText(TimeMainActivity.this, "File restored", Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
		@Override
		protected void onProgressUpdate(String... values) {
			// Values come in as decimal strings from publishProgress(percent+"").
			progressDialog.setProgress(Integer.parseInt(values[0]));
			super.onProgressUpdate(values);
		}
		
		
		/**
		 * Finds the target path, sets a MIME type from the extension, then tries a rename and
		 * falls back to a byte copy followed by deleting the source.
		 */
		private void moveFile(File file) 
		{		
			// The target swaps the currentPath part of the path for restorePath, so
			// currentPath/Trips/a.jpg becomes restorePath/Trips/a.jpg.
			String fPath=file.getAbsolutePath().replace(AppConfig.currentPath, AppConfig.restorePath);
			String name=file.getName().toLowerCase();
			// The extension is the lower-cased text after the last dot; a name with no dot yields
			// the whole name, which matches no type.
			String type = name.substring(name.lastIndexOf(".") + 1, name.length());		
			
			if(type.equals("jpg") || type.equals("jpeg") || type.equals("png") || type.equals("gif"))
			{
				mimeType="image/*";
			}
			else if(type.equals("mp4") || type.equals("3gp") || type.equals("avi") || type.equals("mkv") || type.equals("wmv"))
			{
				mimeType="video/*";
			}
			else
			{
				// An empty MIME type means the media scan is skipped, because the scan runs only
				// when the type is longer than two characters.
				mimeType="";
			}		
			
			final File fMove=new File(fPath);
			if(!fMove.getParentFile().exists())
			{
				fMove.getParentFile().mkdirs();
			}
			// renameTo can't cross mount points, so moves to another volume fail it and take the
			// copy path.
			if(!file.renameTo(fMove))
			{			
				try (InputStream input=new FileInputStream(file);
					OutputStream output = new FileOutputStream(fMove)) {			
			        byte[] buffer = new byte[1024];
			        int length;
			        long copied=0;
			        // available() serves as the total size for the percentage.
			        long fSize=input.available();	       
			        int percent=0;
			        while ((length = input.read(buffer)) != -1) 
			        {
			        	copied+=length;
			        	// For example, 512 of 2048 bytes copied gives 100*512/2048 = 25.
			        	percent=(int)(100*copied/fSize);
			        	publishProgress(percent+"");
			        	output.write(buffer, 0, length);
			        }
			        output.flush();
			        output.close();
			        input.close();
			        // When a plain delete fails, commons-io forceDelete is tried, and it throws if
			        // it also fails.
			        if(!file.delete())
						FileUtils.forceDelete(file);
			        // Only images and videos are passed to the media scanner.
			        if(mimeType.length()>2)
			        	AppLockUtils.scanFile(getApplicationContext(), fMove, mimeType);
				} 
				catch (Exception e) {
					// If the copy throws, a second attempt goes through FileUtils.moveFile; only an IOException
					// from that attempt reaches the user, posted to the UI thread because this
					// runs in the background.
					try {				
						FileUtils.moveFile(file, fMove);
						if(mimeType.length()>2)				
							AppLockUtils.scanFile(getApplicationContext(), fMove, mimeType);				
					} 
					catch (IOException ex) 
					{
						runOnUiThread(new RestoreFailedToast());						
					}
				}
			}
		}
		
		/**
		 * Moves files and recurses into subfolders, deleting each subfolder once it has been
		 * emptied.
		 */
		private void restoreDirectory(File file)
		{
			for(File f:file.listFiles())
			{
				
				if(!f.isDirectory())
					moveFile(f);
				else
				{					
					restoreDirectory(f);
					// The subfolder is deleted after its contents have been moved out.
					f.delete();
				}				
			}			
		}
		/**
		 * Posted to the UI thread when the fallback move fails too.
		 */
		class RestoreFailedToast implements Runnable
		{
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Exception,File Export Failed..", Toast.LENGTH_SHORT).show();			
			}			
		}
	}
	
	/**
	 * Restores several items into AppConfig.restorePath with a custom progress layout: an
	 * "n/total" counter for the item and a bar for each file's copy.
	 */
	class UnhideTask extends AsyncTask<Void, Integer, Void>
	{		
		ArrayList<FileItem> items;
		String mimeType;
		ProgressDialog progressDialog;
		/**
		 * processed starts at 1 so the first item reads "1/total"; it goes up after each item.
		 */
		int total,processed=1;	
		NumberProgressBar progressBar;
		TextView countText;
		int lastProgress=-1;
		
		public UnhideTask(ArrayList<FileItem> items)
		{
			this.items=items;
		}			
	
		@Override
		protected void onPreExecute() {
			 progressDialog=new ProgressDialog(TimeMainActivity.this);
			 View view=getLayoutInflater().inflate(R.layout.progress_dialog,null);						 
			 // The dialog is shown before setContentView, because a ProgressDialog sets its own
			 // content when it is first shown and would overwrite the custom layout.
			 progressDialog.show();
			 progressDialog.setContentView(view);
			 progressDialog.setCancelable(false);
			 progressBar = (NumberProgressBar) view.findViewById(R.id.progressBar1);
			 TextView tvHint=(TextView)view.findViewById(R.id.textView2);
			 TextView tvTitle=(TextView)view.findViewById(R.id.tvTitle);	
			 tvTitle.setText("Unhiding..");
			 countText=(TextView) view.findViewById(R.id.tvCount);
			 total=items.size();
			 countText.setText("1/"+total);
			 countText.setTypeface(AppLockUtils.typeface);
			 tvHint.setTypeface(AppLockUtils.typeface);
			 tvHint.startAnimation(AnimationUtils.loadAnimation(TimeMainActivity.this, R.anim.textslidedown));
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			for(FileItem item:items)
			{
				File file=new File(item.path);
				// The counter text is posted to the UI thread before each item is worked on.
				TimeMainActivity.this.runOnUiThread(new ProgressTextUpdater(file));			
				if(file.isDirectory())
				{
					// As in RestoreTask, an empty directory is deleted without being walked.
					if(file.list().length>0)
						restoreDirectory(file);
					file.delete();
				}
				else
					moveFile(file);
				// Resetting lastProgress and publishing 0 makes the bar restart for the next item.
				lastProgress=-1;
				publishProgress(0);
				processed++;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				AppConfig.restorePath=Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
				 if(progressDialog!=null && progressDialog.isShowing())
					 progressDialog.dismiss();				 
			} catch (Exception e) {}
			// Items leave the list only once they have left the vault folder.
			boolean restored=true;
			for(FileItem item:items)
			{
				if(new File(item.path).exists())
					restored=false;
				else
					fileItems.remove(item);
			}
			adapter.notifyDataSetChanged();
			updateEmptyView();
			// When edit mode is on, this call takes the edit-mode branch of onBackPressed and only
			// leaves edit mode.
			onBackPressed();
			if(restored)
				Toast.makeText(TimeMainActivity.this, "Files are restored", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The bar only moves forward: 40 followed by 35 is ignored, and after a reset to -1 a
			// 0 is shown.
			if(values[0] - lastProgress>0)
			{
				progressBar.setProgress(values[0]);
				lastProgress=values[0];
			}				
			super.onProgressUpdate(values);
		}
		
		
		/**
		 * Uses the same path mapping, type detection and rename-then-copy fallback as
		 * RestoreTask.moveFile, but publishes integer percentages.
		 */
		private void moveFile(File file) 
		{			
			String fPath=file.getAbsolutePath().replace(AppConfig.currentPath, AppConfig.restorePath);
			String name=file.getName().toLowerCase();
			String type = name.substring(name.lastIndexOf(".") + 1, name.length());		
			
			if(type.equals("jpg") || type.equals("jpeg") || type.equals("png") || type.equals("gif"))
			{
				mimeType="image/*";
			}
			else if(type.equals("mp4") || type.equals("3gp") || type.equals("avi") || type.equals("mkv") || type.equals("wmv"))
			{
				mimeType="video/*";
			}
			else
			{
				mimeType="";
			}		
			
			final File fMove=new File(fPath);
			if(!fMove.getParentFile().exists())
			{
				fMove.getParentFile().mkdirs();
			}
			// When the rename fails, the bytes are copied instead, with progress published to the
			// bar.
			if(!file.renameTo(fMove))
			{			
				try (InputStream input=new FileInputStream(file);
					OutputStream output = new FileOutputStream(fMove)) {			
			        byte[] buffer = new byte[1024];
			        int length;
			        long copied=0;
			        long fSize=input.available();
			        int percent=0;
			        while ((length = input.read(buffer)) != -1) 
			        {
			        	copied+=length;
			        	percent=(int)(100*copied/fSize);
			        	publishProgress(percent);
			        	output.write(buffer, 0, length);
			        }
			        output.flush();
			        output.close();
			        input.close();
			        if(!file.delete())
						FileUtils.forceDelete(file);
			        if(mimeType.length()>2)
			        	AppLockUtils.scanFile(getApplicationContext(), fMove, mimeType);
				} 
				catch (Exception e) {
					try {				
						FileUtils.moveFile(file, fMove);
						if(mimeType.length()>2)				
							AppLockUtils.scanFile(getApplicationContext(), fMove, mimeType);				
					} 
					catch (IOException ex) 
					{
						TimeMainActivity.this.runOnUiThread(new UnhideFailedToast());						
					}
				}
			}
		}
		
		/**
		 * Each file in a directory restarts the bar at 0 before it is moved.
		 */
		private void restoreDirectory(File file)
		{
			for(File f:file.listFiles())
			{				
				if(!f.isDirectory())
				{
					// Same reset as after each item, so a file's copy starts from an empty bar.
					lastProgress=-1;
					publishProgress(0);
					moveFile(f);
				}					
				else
				{					
					restoreDirectory(f);
					f.delete();
				}				
			}			
		}
		class UnhideFailedToast implements Runnable
		{
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Exception,File Export Failed..", Toast.LENGTH_SHORT).show();			
			}			
		}
		
		/**
		 * Shows the counter for the current item, adding a "(directory)" line when it is a folder.
		 */
		class ProgressTextUpdater implements Runnable
		{
			private final File file;

			ProgressTextUpdater(File file) {
				this.file=file;
			}

			@Override
			public void run() {
			
				// processed is read when this runs on the UI thread.
				if(file.isDirectory())
					countText.setText(processed+"/"+total+"\n(directory)");
				else
					countText.setText(processed+"/"+total);
			}
			
		}
	}
	
	/**
	 * Deletes the ticked items in the background, raising a progress bar sized to the item count
	 * by one per item.
	 */
	class DeleteSelectedTask extends AsyncTask<Void, Integer, Void>
	{
		ArrayList<FileItem> items;
		ProgressDialog progressDialog;
		public DeleteSelectedTask(ArrayList<FileItem> items)
		{
			this.items=items;
		}
		@Override
		protected void onPreExecute() {
			 progressDialog=new ProgressDialog(TimeMainActivity.this);
			 progressDialog.setTitle("Please wait...");
			 progressDialog.setMessage("It takes a while, depending on file size");
			 progressDialog.setCancelable(false);
			 progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 progressDialog.show();
			 // The maximum is the item count, so three items step the bar 1, 2, 3 of 3.
			 progressDialog.setMax(items.size());
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			int count=0;
			for(FileItem item:items)
			{
				File file=new File(item.path);
				if(file.isDirectory())
					deleteRecursive(file);
				file.delete();
				count++;
				// Published after each item, including directories that deleteRecursive emptied
				// first.
				publishProgress(count);
			}			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				 if(progressDialog!=null && progressDialog.isShowing())
					 progressDialog.dismiss();
			} catch (Exception e) {}
			// Edit mode is left before the items are removed; removeAll matches them by equals.
			exitEditMode();
			fileItems.removeAll(items);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			super.onPostExecute(result);
		}		
	}
	
	/**
	 * Shows a short toast with the stored message; showToast posts it with a delay.
	 */
	class ToastRunnable implements Runnable
	{

		private final String msg;
		ToastRunnable(String msg) { this.msg=msg;}
		@Override
		public void run() {
			Toast.makeText(TimeMainActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
		
	}

}
