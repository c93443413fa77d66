/*
 * Runs the app's main screen: a file browser over two remembered directories plus a ViewFlipper
 * holding a marks list (child 0) and a history list (child 1), from which a MyDb.Session is sent
 * to ActivityPlay. A VIEW intent skips building the lists and forwards its URI straight to the
 * player, and the activity finishes when the player returns. The handlers share state:
 * currentDirNo picks which of currentDir0 and currentDir1 a navigation changes, and currentVid is
 * the video whose marks are listed. Directories are saved on pause, settings are reloaded after
 * the config screen returns, and finished playback sessions are written to MyDb.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Every directory change goes through the same three steps: update the active slot's field, set
 * label -1 and the active slot's label, then redraw runFile with the new path.
 */
public class ActivityMain extends Activity {

	/**
	 * Name of the private preferences file that holds only the directory state read by loadPrefDir
	 * and written by savePrefDir.
	 */
	static final String PREF_DIR = "dir";

	/**
	 * Request codes let onActivityResult tell the settings, player and permission screens apart.
	 */
	static final int REQ_CODE_CFG = 101;
	static final int REQ_CODE_PLY = 102;
	static final int REQ_CODE_PER = 103;

	/**
	 * Ids for the managed dialogs; onCreateDialog builds each one once and onPrepareDialog fills
	 * it in before every show.
	 */
	static final int DIALOG_HIST = 201;
	static final int DIALOG_MARK = 202;

	private ViewFlipper viewFlipper = null;
	private RunFile runFile = null;
	private RunHist runHist = null;
	private RunMark runMark = null;
	private ReceiverMount receiverMount = null;

	/**
	 * Index of the active directory slot, only ever 0 or 1, and read by every navigation handler
	 * to pick currentDir0 or currentDir1.
	 */
	private int    currentDirNo = 0;
	private String currentDir0  = null;
	private String currentDir1  = null;
	/**
	 * Video whose marks list and start button are shown; null until a file or history entry is
	 * chosen, and saved across recreation in onSaveInstanceState.
	 */
	private Vid    currentVid   = null;
	private AdView adView = null;
	private AdRequest adRequest = null;

	/**
	 * Switches the active slot and redraws that slot's directory; ids other than the two radio
	 * buttons return early, so no state changes for them.
	 */
	private final RadioGroup.OnCheckedChangeListener radioHdr = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			debug("onCheckedChanged");
			switch (checkedId) {
			case R.id.radioDir0:
				currentDirNo = 0;
				break;
			case R.id.radioDir1:
				currentDirNo = 1;
				break;
			default:
				return;
			}

			String dir = (currentDirNo==0) ? currentDir0 : currentDir1;

			// Label -1 is given the new path here as in every other navigation handler, along with
			// the slot's own label.
			runFile.setDirectoryLabel(-1, dir);
			runFile.switchCurrentDirectory(currentDirNo);
			runFile.redrawDirectory(dir);
		}
	};

	/**
	 * Handles a tap in the file list by the item's icon: a directory icon descends, the up icon
	 * goes to the parent, a file icon selects it, and any other icon does nothing.
	 */
	private final AdapterView.OnItemClickListener fileHdr = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			debug("onItemClick pos="+pos);
			RunFile.Item item = runFile.getItem(pos);

			switch (item.icon) {
			case R.drawable.ic_type_dir:
				{	// go to sub directory
					// The sub path is both stored in the active slot and redrawn, so the slot
					// keeps its place on a later radio switch.
					String dir;
					if (currentDirNo == 0) {
						dir = MyFile.getSubDir(currentDir0, item.name);
						currentDir0 = dir;
					} else {
						dir = MyFile.getSubDir(currentDir1, item.name);
						currentDir1 = dir;
					}
					runFile.setDirectoryLabel(-1, dir);
					runFile.setDirectoryLabel(currentDirNo, dir);
					runFile.redrawDirectory(dir);
				}
				break;

			case R.drawable.ic_type_up2:
				{	// move to parent directory
					String dir;
					if (currentDirNo == 0) {
						dir = MyFile.getParent(currentDir0);
						currentDir0 = dir;
					} else {
						dir = MyFile.getParent(currentDir1);
						currentDir1 = dir;
					}
					runFile.setDirectoryLabel(-1, dir);
					runFile.setDirectoryLabel(currentDirNo, dir);
					runFile.redrawDirectory(dir);
				}
				break;

			// Choosing a file only selects it and shows its marks; playback begins from the start
			// button, a mark, or a long click.
			case R.drawable.ic_type_file:
				{	// select a file
					String dir = (currentDirNo==0) ? currentDir0 : currentDir1;
					currentVid = new Vid(dir, item.name);
					runMark.setStartButton(currentVid);
					runMark.redrawMarks(currentVid);
					// Flips to the marks view only when it isn't already shown, and refreshes the
					// options menu because its visible items depend on the displayed child.
					if (viewFlipper.getDisplayedChild() != 0) {
						viewFlipper.setDisplayedChild(0);
						invalidateOptionsMenu();
					}
				}
				break;

			default:
				// when 'no filer icon'
				break;
			}
		}
	};

	/**
	 * A long click on a file plays it at once with a fresh session; for any other icon the click
	 * is still consumed by returning true.
	 */
	private final AdapterView.OnItemLongClickListener fileLongHdr = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			debug("onItemLongClick pos="+pos);
			RunFile.Item item = runFile.getItem(pos);

			if (item.icon == R.drawable.ic_type_file) {
				// The video is built from the item's own path rather than the active slot's
				// directory.
				Vid vid = new Vid(item.path, item.name);
				MyDb.Session session = new MyDb.Session();
				session.vid = vid;
				startActivityPlay(session, false);
				// Assigned after starting the player so that, on return, onResume shows the marks
				// of the video just played.
				currentVid = session.vid;
			}
			return true;
		}
	};

	/**
	 * Replays a history entry with the stored session as is, so its saved positions go to the
	 * player.
	 */
	private final AdapterView.OnItemClickListener histHdr = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			debug("onItemClick pos="+pos);
			RunHist.Hist hist = runHist.getItem(pos);
			startActivityPlay(hist.session, false);
			currentVid = hist.session.vid;
		}
	};

	/**
	 * The position is passed in a Bundle because showDialog hands it on to onPrepareDialog, which
	 * stores it in dialogPos for the click handler.
	 */
	private final AdapterView.OnItemLongClickListener histLongHdr = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			debug("onItemLongClick pos="+pos);
			Bundle extra = new Bundle();
			extra.putInt("pos", pos);
			showDialog(DIALOG_HIST, extra);
			return true;
		}
	};

	/**
	 * Plays one mark as an A-B range: the session takes the scene's a and b, clears c1 to c3 to -1
	 * and starts at a; a scene with a=1000 and b=5000 gives ab=true, current=1000.
	 */
	private final AdapterView.OnItemClickListener markHdr = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			debug("onItemClick pos="+pos);

			RunMark.Mark mark = runMark.getItem(pos);
			MyDb.Session session = new MyDb.Session();
			session.vid = mark.currentVid;
			session.ab = true;
			session.a = mark.scene.a;
			session.b = mark.scene.b;
			session.c1 = -1;
			session.c2 = -1;
			session.c3 = -1;
			session.current = mark.scene.a;

			startActivityPlay(session, false);
		}
	};

	private final AdapterView.OnItemLongClickListener markLongHdr = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			debug("onItemLongClick pos="+pos);
			Bundle extra = new Bundle();
			extra.putInt("pos", pos);
			showDialog(DIALOG_MARK, extra);
			return true;
		}
	};

	/**
	 * Copies of the last stored directory preferences; savePrefDir compares against them to skip
	 * writes when nothing changed.
	 */
	private int savedCurrentDirNo = 0;
	private String savedCurrentDir0 = null;
	private String savedCurrentDir1 = null;

	/**
	 * Row index of the item a context dialog was opened for, set in onPrepareDialog and read later
	 * by the dialog's click handler.
	 */
	private int dialogPos = -1;

	/**
	 * Maps each dynamically added Open folder submenu item to its directory path; rebuilt on each
	 * createSubMenu and read by openFolder.
	 */
	private HashMap<MenuItem, String> hashSubMenu = new HashMap<MenuItem, String>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) debug("onCreate(null)");
		else                            debug("onCreate(savedInstanceState)");

		setTheme(android.R.style.Theme_Holo);	// this line must be before "setContentView()"
		setContentView(R.layout.layout_main);

		// load configurations
		loadConfig(this);
		// main viewFlipper
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// With the recent-list option on, the screen starts on the history child; otherwise it
		// stays on the marks child.
		if (G.cfgRecently) {
			viewFlipper.setDisplayedChild(1);
		}

		// when the activity started by clicking shortcut icon
		Intent it = getIntent();
		String action = it.getAction();
		debug("action="+action);

		// For a VIEW intent the list helpers are never created, so runFile, runHist, runMark and
		// receiverMount stay null; onResume then skips redraws and onActivityResult finishes the
		// activity when the player returns.
		if (Intent.ACTION_VIEW.equals(action)) {
			// parse URI
			Vid vid = new Vid(it.getData());
			if (! vid.isValidScheme()) {
				toast(R.string.msg_can_not_play);
				finish();
				return;
			}

			// is this intent from shortcut icon ?
			boolean isShortcut = it.getBooleanExtra("isShortcut", false);
			debug("isShortcut="+isShortcut);

			// A shortcut intent carries the saved A-B flag, positions, three indexes and current
			// position as extras; any missing extra falls back to -1, or 0 for current.
			if (isShortcut) {
				// restore session
				MyDb.Session session = new MyDb.Session();
				session.vid = vid;
				session.ab         = it.getBooleanExtra("AB", false);
				session.a          = it.getIntExtra("positionA", -1);
				session.b          = it.getIntExtra("positionB", -1);
				session.c1         = it.getIntExtra("index1", -1);
				session.c2         = it.getIntExtra("index2", -1);
				session.c3         = it.getIntExtra("index3", -1);
				session.current    = it.getIntExtra("current", 0);

				// start ActivityPlay
				startActivityPlay(session, true);
			}
			else {
				// start ActivityPlay
				MyDb.Session session = new MyDb.Session();
				session.vid = vid;
				startActivityPlay(session, false);
			}
		}
		else {

			// variable initialize
			runFile = new RunFile(this);
			runHist = new RunHist(this);
			runMark = new RunMark(this);

			// create list
			createListFile();
			createListHist();
			createListMark();

			receiverMount = new ReceiverMount();

			// AdView
			adView = (AdView) findViewById(R.id.adView);
			// Startup stops with a RuntimeException when the ad view is missing or when either
			// MyUty check returns false.
			if (adView == null) throw new RuntimeException();

			// Check device type and setting for this application
			if (! MyUty.hasPermissions(this)) throw new RuntimeException();
			if (! MyUty.isGenuine(this))      throw new RuntimeException();

			// request for AdMob
			try {
				// Any exception from building or loading the ad request is caught and ignored, so
				// ad failures never stop the screen.
				adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
			catch (Exception e) {}
		}

		debug("- main -");
	}

	/**
	 * Restores both directories from preferences, then sets the three labels and attaches the list
	 * and radio listeners.
	 */
	private void createListFile() {
		// create tab, contents and radio button
		loadPrefDir();
		String dir = (currentDirNo==0) ? currentDir0 : currentDir1;

		runFile.setDirectoryLabel(-1, dir);
		runFile.setDirectoryLabel(0, currentDir0);
		runFile.setDirectoryLabel(1, currentDir1);
		// When the second filer is off, -1 is passed instead of the active slot number.
		runFile.switchCurrentDirectory( G.cfg2ndFiler ? currentDirNo : -1 );
		runFile.setItemListener(fileHdr, fileLongHdr);
		runFile.setRadioListener(radioHdr);
	}

	private void createListHist() {
		runHist.setItemListener(histHdr, histLongHdr);
	}

	private void createListMark() {
		runMark.setItemListener(markHdr, markLongHdr);
		// Starts with no selected video, so the marks list stays empty until one is chosen.
		currentVid = null;
	}

	/**
	 * Every playback goes through this method, so every player result arrives in onActivityResult
	 * under REQ_CODE_PLY with the session and shortcut flag.
	 */
	private void startActivityPlay(MyDb.Session session, boolean isShortcut) {
		Intent itPlay = new Intent(this, ActivityPlay.class);
		itPlay.putExtra("session", session);
		itPlay.putExtra("isShortcut", isShortcut);
		startActivityForResult(itPlay, REQ_CODE_PLY);
		// Passing 0 for both animations switches to the player with no transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		debug("onResume");

		// The null check skips the redraw when the activity was opened by a VIEW intent; otherwise
		// all three lists refresh so changes made in the player appear.
		if (runFile!=null && runHist!=null && runMark!=null) {
			// redraw list
			String dir = (currentDirNo==0) ? currentDir0 : currentDir1;
			runFile.redrawDirectory(dir);
			runHist.redrawHistory();
			runMark.setStartButton(currentVid);
			if (currentVid != null) runMark.redrawMarks(currentVid);
		}

		// The receiver is registered here and unregistered in onPause, so registration is paired
		// with the visible lifetime.
		if (receiverMount != null) {
			receiverMount.register(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		debug("onPause");

		// Directories are stored on every pause, so the last browsed paths survive even if the
		// process is killed afterwards.
		savePrefDir();
		// Removing the managed dialogs makes them be rebuilt on the next show instead of reusing a
		// stale cached instance.
		removeDialog(DIALOG_HIST);
		removeDialog(DIALOG_MARK);

		if (receiverMount != null) {
			receiverMount.register(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		debug("onDestroy");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		debug("onSaveInstanceState");
		// save currentVid
		outState.putSerializable("currentVid", currentVid);
		// Saves the displayed child so onRestoreInstanceState can bring back the marks or history
		// view.
		outState.putInt("flipNo", viewFlipper.getDisplayedChild());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		debug("onRestoreInstanceState");

		// restore currentVid
		currentVid = (Vid) savedInstanceState.getSerializable("currentVid");
		// restore view flipper
		int savedFlipNo = savedInstanceState.getInt("flipNo", 0);
		int flipNo = viewFlipper.getDisplayedChild();
		// The saved child is restored only when the recent-list option is on; with it off the
		// marks view is forced, since the history view then has no menu item to switch back.
		if (G.cfgRecently) {
			if (flipNo != savedFlipNo) viewFlipper.setDisplayedChild(savedFlipNo);
		}
		else {
			if (flipNo != 0) viewFlipper.setDisplayedChild(0);
		}
	}

	// click "request upper permission" button
	public void onClickPerm(View view) {
		Intent itPerm = new Intent(this, MyPerm.class);
		startActivityForResult(itPerm, REQ_CODE_PER);
	}

	// click "home directory" button
	public void onClickHome(View view) {
		// Resets only the active slot to the default directory; the other slot keeps its path.
		String dir = MyFile.getDefaultDir();

		if (currentDirNo == 0) {
			currentDir0 = dir;
		} else {
			currentDir1 = dir;
		}
		runFile.setDirectoryLabel(-1, dir);
		runFile.setDirectoryLabel(currentDirNo, dir);
		runFile.redrawDirectory(dir);
	}

	// click "go to parent directory" button
	public void onClickUp(View view) {
		String dir;

		if (currentDirNo == 0) {
			// At the root the click is ignored, so the stored path never moves above the root.
			if (MyFile.isRootDir(currentDir0)) return;
			dir = MyFile.getParent(currentDir0);
			currentDir0 = dir;
		} else {
			if (MyFile.isRootDir(currentDir1)) return;
			dir = MyFile.getParent(currentDir1);
			currentDir1 = dir;
		}
		runFile.setDirectoryLabel(-1, dir);
		runFile.setDirectoryLabel(currentDirNo, dir);
		runFile.redrawDirectory(dir);
	}

	// click "start video" button
	public void onClickStart(View view) {
		// Does nothing until a video has been chosen.
		if (currentVid != null) {
			MyDb.Session session = new MyDb.Session();
			session.vid = currentVid;
			startActivityPlay(session, false);
		}
	}

	/**
	 * Load preferences for current directories
	 */
	private void loadPrefDir() {
		// Reads the stored slot and paths; a missing path becomes the default directory and a
		// stored one has a slash ensured by addSlash.
		SharedPreferences pref = getSharedPreferences(PREF_DIR, Context.MODE_PRIVATE);
		savedCurrentDirNo = pref.getInt("currentDirNo", 0);
		savedCurrentDir0  = pref.getString("currentDir", null);
		savedCurrentDir1  = pref.getString("currentDir1", null);

		// Any stored slot number other than 0 maps to 1, keeping currentDirNo within the two
		// slots.
		currentDirNo = (savedCurrentDirNo==0) ? 0 : 1;
		if (savedCurrentDir0 == null) currentDir0  = MyFile.getDefaultDir();
		else                          currentDir0  = MyFile.addSlash(savedCurrentDir0);
		if (savedCurrentDir1 == null) currentDir1  = MyFile.getDefaultDir();
		else                          currentDir1  = MyFile.addSlash(savedCurrentDir1);
	}

	/**
	 * Save preferences for current directories
	 */
	private void savePrefDir() {
		// Writes only when the slot or a path differs from the last loaded or saved copy, then
		// updates the copies so the next pause sees no change.
		boolean isChanged = false;
		if (currentDirNo != savedCurrentDirNo) isChanged = true;
		if (! TextUtils.equals(currentDir0, savedCurrentDir0)) isChanged = true;
		if (! TextUtils.equals(currentDir1, savedCurrentDir1)) isChanged = true;

		if (isChanged) {
			SharedPreferences pref = getSharedPreferences(PREF_DIR, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("currentDirNo", currentDirNo);
			editor.putString("currentDir", currentDir0);
			editor.putString("currentDir1", currentDir1);
			// commit writes synchronously, so the values are stored before the pause continues.
			editor.commit();

			savedCurrentDirNo = currentDirNo;
			savedCurrentDir0  = currentDir0;
			savedCurrentDir1  = currentDir1;
		}
	}

	/**
	 * After this method is called, it calls "onPrepareDialog"
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Returns null for unknown ids, so only the history and mark dialogs can be shown.
		super.onCreateDialog(id);
		debug("onCreateDialog id="+id);

		AlertDialog dialog;
		switch (id) {
		case DIALOG_HIST:
			dialog = dialogHist();
			break;

		case DIALOG_MARK:
			dialog = dialogMark();
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Called every time the popup menu is displayed
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		super.onPrepareDialog(id, dialog, bundle);
		debug("onPrepareDialog id="+id);

		switch (id) {
		case DIALOG_HIST:
			// The row index comes from the Bundle given to showDialog; without a Bundle or with a
			// negative index the title is left as it was.
			if (bundle != null) {
				dialogPos = bundle.getInt("pos", -1);

				if (dialogPos >= 0) {
					RunHist.Hist hist = runHist.getItem(dialogPos);
					TextView tvT;
					tvT = (TextView)dialog.findViewById(R.id.textViewTitle);
					// With the full-path option the decoded path is shown in smaller text;
					// otherwise the title text is shown larger.
					if (G.cfgFullpath) {
						String fullpath = hist.session.vid.decode();
						tvT.setText(fullpath);
						tvT.setTextSize(14);
					}
					else {
						// get filename
						String filename = hist.session.vid.getTitle(this);
						tvT.setText(filename);
						tvT.setTextSize(18);
					}
				}
			}
			break;

		case DIALOG_MARK:
			if (bundle != null) {
				dialogPos = bundle.getInt("pos", -1);

				if (dialogPos >= 0) {
					RunMark.Mark mark = runMark.getItem(dialogPos);
					TextView tvT;
					TextView tvM;
					tvT = (TextView)dialog.findViewById(R.id.textViewTitle);
					tvM = (TextView)dialog.findViewById(R.id.textViewMark);
					if (G.cfgFullpath) {
						String fullpath = mark.scene.vid.decode();
						tvT.setText(fullpath);
						tvT.setTextSize(14);
					}
					else {
						// get filename
						String filename = mark.scene.vid.getTitle(this);
						tvT.setText(filename);
						tvT.setTextSize(18);
					}
					// The mark dialog's second line shows the scene's mark text from runMark.
					tvM.setText(runMark.getMark(mark.scene));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the history context dialog with a custom title view that onPrepareDialog fills in
	 * before each show.
	 */
	@SuppressLint("InflateParams")
	private AlertDialog dialogHist() {
		Context context = new ContextThemeWrapper(this, R.style.DiaTheme);

		View head = LayoutInflater.from(context).inflate(R.layout.head_hist, null);

		DialogInterface.OnClickListener clickHdr = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choice 0 deletes the history entry at dialogPos; choice 1 selects that entry's
				// video and switches to its marks list.
				switch (which) {
				case 0:	// remove entry
					{
						RunHist.Hist hist = runHist.getItem(dialogPos);
						runHist.removeEntry(hist);
					}
					break;

				case 1:	// change to "Marks"
					{
						RunHist.Hist hist = runHist.getItem(dialogPos);
						currentVid = hist.session.vid;
						runMark.setStartButton(currentVid);
						runMark.redrawMarks(currentVid);
						viewFlipper.setDisplayedChild(0);
						invalidateOptionsMenu();
					}
					break;

				default:
					break;
				}
			}
		};

		// The items come from the context_hist array, whose order must match the indexes handled
		// in clickHdr.
		String[] items = getResources().getStringArray(R.array.context_hist);

		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setCustomTitle(head);
		adb.setItems(items, clickHdr);
		return adb.create();
	}

	/**
	 * Builds the mark context dialog; its only handled choice, index 0, deletes the mark at
	 * dialogPos.
	 */
	@SuppressLint("InflateParams")
	private AlertDialog dialogMark() {
		Context context = new ContextThemeWrapper(this, R.style.DiaTheme);

		View head = LayoutInflater.from(context).inflate(R.layout.head_mark, null);

		DialogInterface.OnClickListener clickHdr = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:	// remove entry
					{
						RunMark.Mark mark = runMark.getItem(dialogPos);
						runMark.removeEntry(mark);
					}
					break;

				default:
					break;
				}
			}
		};

		String[] items = getResources().getStringArray(R.array.context_mark);

		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setCustomTitle(head);
		adb.setItems(items, clickHdr);
		return adb.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem itemMark = menu.findItem(R.id.menu_view_mark);
		MenuItem itemHist = menu.findItem(R.id.menu_view_hist);

		// With the recent-list option on, only the menu item that switches to the hidden view is
		// visible; with it off both are hidden and the marks view is the only one.
		if (G.cfgRecently) {
			boolean isMarkShown = (viewFlipper.getDisplayedChild() == 0);
			itemMark.setVisible(!isMarkShown);
			itemHist.setVisible(isMarkShown);
		}
		else {
			itemMark.setVisible(false);
			itemHist.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {

		// Items added by createSubMenu are given no id of their own, so they arrive here with id 0
		// and are resolved through hashSubMenu.
		case 0:	// sub menu
			openFolder(item);
			break;

		case R.id.menu_settings:
			{
				Intent itConfig = new Intent(this, MyConfig.class);
				startActivityForResult(itConfig, REQ_CODE_CFG);
			}
			break;

		// Selecting Open folder rebuilds its submenu each time, so mounted volumes and default
		// directories are read fresh.
		case R.id.menu_open_folder:
			createSubMenu(item);
			break;

		case R.id.menu_view_mark:
			viewFlipper.setDisplayedChild(0);
			invalidateOptionsMenu();
			break;

		case R.id.menu_view_hist:
			viewFlipper.setDisplayedChild(1);
			invalidateOptionsMenu();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private void createSubMenu(MenuItem item) {
		// set sub menu
		SubMenu sm = item.getSubMenu();
		// The submenu and hashSubMenu are cleared together so stale MenuItems never map to old
		// paths.
		sm.clear();
		hashSubMenu.clear();
		MenuItem itemMV;
		MenuItem itemDL;
		MenuItem itemPC;
		// Movie, download and podcast folders are added only for paths that come back non-null.
		String pathMV = MyFile.getDefaultDirByType(Environment.DIRECTORY_MOVIES);
		String pathDL = MyFile.getDefaultDirByType(Environment.DIRECTORY_DOWNLOADS);
		String pathPC = MyFile.getDefaultDirByType(Environment.DIRECTORY_PODCASTS);

		if (pathMV != null) {
			itemMV = sm.add(R.string.menu_path_movies);
			hashSubMenu.put(itemMV, pathMV);
		}
		if (pathDL != null) {
			itemDL = sm.add(R.string.menu_path_download);
			hashSubMenu.put(itemDL, pathDL);
		}
		if (pathPC != null) {
			itemPC = sm.add(R.string.menu_path_podcasts);
			hashSubMenu.put(itemPC, pathPC);
		}

		// get path list of storage
		StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		if (storageManager != null) {
			try {
				// Volumes are read through reflection on getVolumeList, getPath and
				// getDescription; an exception anywhere ends the loop silently, keeping the items
				// added before it.
				Method getVolumeList  = storageManager.getClass().getDeclaredMethod("getVolumeList");
				Object[] volumes = (Object[]) getVolumeList.invoke(storageManager);

				for (Object volume : volumes) {
					Method getPath = volume.getClass().getDeclaredMethod("getPath");
					Method getDesc = volume.getClass().getDeclaredMethod("getDescription", Context.class);

					String pathVL = (String)getPath.invoke(volume);
					String descVL = (String)getDesc.invoke(volume, this);

					// A volume is listed only when both path and description are non-empty, and
					// the path gets a trailing slash to match the other directories; for example
					// /storage/sdcard1 becomes /storage/sdcard1/.
					if (pathVL != null && pathVL.length()!=0 && descVL != null && descVL.length()!=0) {
						if (pathVL.charAt(pathVL.length()-1) != '/') {
							pathVL += '/';
						}
						MenuItem itemVL = sm.add(descVL);
						hashSubMenu.put(itemVL, pathVL);
					}
				}
			}
			catch (Exception e) {}
		}
	}

	/**
	 * An item not in hashSubMenu yields null and is ignored; otherwise the path becomes the active
	 * slot's directory.
	 */
	private void openFolder(MenuItem item) {
		String dir = hashSubMenu.get(item);
		if (dir != null) {
			if (currentDirNo == 0) {
				currentDir0 = dir;
			} else {
				currentDir1 = dir;
			}
			runFile.setDirectoryLabel(-1, dir);
			runFile.setDirectoryLabel(currentDirNo, dir);
			runFile.redrawDirectory(dir);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		super.onActivityResult(requestCode, resultCode, it);
		debug("onActivityResult req="+requestCode+" result="+resultCode);

		switch (requestCode) {
		case REQ_CODE_CFG:
			{
				// Old values are captured before loadConfig so each changed setting can be
				// handled; the checks are separate ifs, so several changes are all applied.
				boolean old2ndFiler = G.cfg2ndFiler;
				boolean oldRecently = G.cfgRecently;
				int oldThumbFil = G.cfgThumbFil;
				int oldThumbSce = G.cfgThumbSce;
				loadConfig(this);

				if (G.cfg2ndFiler != old2ndFiler) {
					runFile.switchCurrentDirectory(G.cfg2ndFiler ? currentDirNo : -1);
				} if (G.cfgRecently != oldRecently) {
					// Turning the recent-list option off forces the marks view because its menu
					// items are then hidden.
					if (! G.cfgRecently) viewFlipper.setDisplayedChild(0);
					invalidateOptionsMenu();
				} if (G.cfgThumbFil != oldThumbFil) {
					// A thumbnail setting change clears the affected lists so their items are
					// rebuilt with the new setting.
					runFile.clear();
				} if (G.cfgThumbSce != oldThumbSce) {
					runHist.clear();
					runMark.clear();
				}
			}
			break;

		case REQ_CODE_PLY:
			// The session is stored only when the player returned RESULT_OK, the recent-list
			// option is on and, for a shortcut launch, cfgUpdByIco is on; with the option on, a
			// shortcut launch and cfgUpdByIco off, nothing is written.
			boolean update = G.cfgRecently;
			boolean isShortcut;

			if (resultCode == RESULT_OK) {
				if (update) {
					isShortcut = it.getBooleanExtra("isShortcut", false);
					if (isShortcut && !G.cfgUpdByIco) update = false;
				}
				if (update) {
					Serializable serializable = it.getSerializableExtra("session");
					// The database is updated only when the returned extra is a MyDb.Session and
					// takePersistablePermission returns true for its video.
					if (serializable != null && serializable instanceof MyDb.Session) {
						MyDb.Session session = (MyDb.Session) serializable;
						// persist permission to read URI
						if (session.vid.takePersistablePermission(this)) {
							// update database
							MyDb myDb = new MyDb(this);
							myDb.replaceSession(session);
							myDb.closeDb();
						}
					}
				}
			}
			// Null helpers mean the activity was opened only to forward a VIEW intent, so it
			// closes once the player is done.
			if (runFile==null || runHist==null || runMark==null) {
				finish();
			}
			break;

		case REQ_CODE_PER:
			// re-display file list for permission request
			String dir = (currentDirNo==0) ? currentDir0 : currentDir1;
			// After the permission screen returns, the active directory is listed again so any
			// newly readable files appear.
			runFile.redrawDirectory(dir);
			break;
		}
	}

	/**
	 * in class method
	 */
	public static void loadConfig(Context context) {
		// read from preference
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		G.cfgCheckExt = pref.getBoolean("cfgCheckExt", true);
		String strAddedExt = pref.getString("cfgAddedExt", null);
		String strExcluExt = pref.getString("cfgExcluExt", null);

		G.cfg2ndFiler = pref.getBoolean("cfg2ndFiler", false);
		G.cfgRecently = pref.getBoolean("cfgRecently", true);
		G.cfgFullpath = pref.getBoolean("cfgFullpath", false);
		G.cfgBasename = pref.getBoolean("cfgBasename", false);
		G.cfgThumbFil = str2int(pref.getString("cfgThumbFil", null), G.THUMB_NONE);
		G.cfgThumbSce = str2int(pref.getString("cfgThumbSce", null), G.THUMB_NONE);

		// Extension lists are stored as one space-separated string; a missing value uses the
		// built-in default array.
		if (strAddedExt == null) G.cfgAddedExt = G.DEFAULT_ADDEDEXT;
		else                     G.cfgAddedExt = strAddedExt.split(" ");
		if (strExcluExt == null) G.cfgExcluExt = G.DEFAULT_EXCLUEXT;
		else                     G.cfgExcluExt = strExcluExt.split(" ");

		G.cfgThumbIco = str2int(pref.getString("cfgThumbIco", null), G.THUMB_NONE);
		G.cfgUpdByIco = pref.getBoolean("cfgUpdByIco", false);
		// Dependent options are forced off whenever their parent option is off, here and in the
		// blocks below.
		if (! G.cfgRecently) G.cfgUpdByIco = false;

		G.cfgHideStat  = pref.getBoolean("cfgHideStat",  true);
		G.cfgHideNavi  = pref.getBoolean("cfgHideNavi", false);
		G.cfgDisSleep  = pref.getBoolean("cfgDisSleep", false);
		G.cfgAftTaste  = str2int(pref.getString("cfgAftTaste", null), 5);
		G.cfgBrightBu  = pref.getBoolean("cfgBrightBu", false);
		G.cfgOpacBack  = str2int(pref.getString("cfgOpacBack", null), 4);
		G.cfgOpacButt  = str2int(pref.getString("cfgOpacButt", null), 5);
		// An opacity level n becomes alpha n*0x11 in the top byte: the default 4 gives 0x44000000,
		// and the default 5 for buttons gives 0x55FFFFFF, white with that alpha.
		G.cfgOpacBack  = (G.cfgOpacBack * 0x11) << 24;
		G.cfgOpacButt  = 0xffffff | (G.cfgOpacButt * 0x11) << 24;

		G.cfgLandEnab  = pref.getBoolean("cfgLandEnab", false);
		G.cfgLandIfLk  = pref.getBoolean("cfgLandIfLk", true);
		G.cfgLandLeft  = pref.getBoolean("cfgLandLeft", false);
		if (! G.cfgLandEnab) G.cfgLandIfLk = false;
		if (! G.cfgLandEnab) G.cfgLandLeft = false;

		G.cfgVolAlter = pref.getBoolean("cfgVolAlter", true);
		G.cfgFadeNavi = pref.getBoolean("cfgFadeNavi", false);
		G.cfgVolButto = pref.getBoolean("cfgVolButto", false);
		G.cfgMuteButt = pref.getBoolean("cfgMuteButt", false);
		G.cfgMuteSlow = pref.getBoolean("cfgMuteSlow", true);
		if (! G.cfgVolAlter) G.cfgFadeNavi = false;

		G.cfgSeekThum = pref.getBoolean("cfgSeekThum", true);
		G.cfgSeekPrev = pref.getBoolean("cfgSeekPrev", false);
		G.cfgSeekMute = pref.getBoolean("cfgSeekMute", true);
		G.cfgSwipIcon = pref.getBoolean("cfgSwipIcon", true);
		G.cfgSwipSens = str2int(pref.getString("cfgSwipSens", null), 40);
		G.cfgSeekMode = str2int(pref.getString("cfgSeekMode", null),  0);
		if (! G.cfgSeekPrev) G.cfgSeekMute = false;
		// Swipe sensitivity is kept at least 1, and a seek mode outside 0 to 3 falls back to 0.
		if (G.cfgSwipSens < 1) G.cfgSwipSens = 1;
		if (G.cfgSeekMode < 0 || G.cfgSeekMode > 3) G.cfgSeekMode = 0;

		G.cfgEnaABRep = pref.getBoolean("cfgEnaABRep", true);
		G.cfgABAutoOn = pref.getBoolean("cfgABAutoOn", true);
		G.cfgABReplay = pref.getBoolean("cfgABReplay", true);
		if (! G.cfgEnaABRep) G.cfgABAutoOn = false;
		if (! G.cfgEnaABRep) G.cfgABReplay = false;

		G.cfgEnaIndex = pref.getBoolean("cfgEnaIndex", true);
		G.cfgIxReplay = pref.getBoolean("cfgIxReplay", true);
		if (! G.cfgEnaIndex) G.cfgIxReplay = false;

		G.cfgSBAlways = pref.getBoolean("cfgSBAlways", false);
		G.cfgEnaHotSp = pref.getBoolean("cfgEnaHotSp", true);
		G.cfgHotRotat = pref.getBoolean("cfgHotRotat", true);
		G.cfgHotRight = pref.getBoolean("cfgHotRight", false);
		if (! G.cfgEnaHotSp) G.cfgHotRotat = false;
		if (! G.cfgEnaHotSp) G.cfgHotRight = false;

		G.cfgMediaKey = pref.getBoolean("cfgMediaKey", false);
		G.cfgHeadHook = pref.getBoolean("cfgHeadHook", true);
		G.cfgSwapPrev = pref.getBoolean("cfgSwapPrev", false);
		G.cfgSwapNext = pref.getBoolean("cfgSwapNext", false);
		if (! G.cfgMediaKey) G.cfgHeadHook = false;
		if (! G.cfgMediaKey) G.cfgSwapPrev = false;
		if (! G.cfgMediaKey) G.cfgSwapNext = false;
	}

	/**
	 * Returns defValue for null or non-numeric text, since Integer.parseInt throws
	 * NumberFormatException for both; "12" gives 12 and "abc" gives defValue.
	 */
	private static int str2int(String str, int defValue) {
		try {
			defValue = Integer.parseInt(str);
		}
		catch (NumberFormatException e) {}
		return defValue;
	}

	/**
	 * Redraws the active directory when storage is mounted, so newly available files appear while
	 * the screen is visible.
	 */
	private class ReceiverMount extends BroadcastReceiver {
		private IntentFilter intentFilter = null;

		public ReceiverMount() {
			intentFilter = new IntentFilter();
			intentFilter.addAction( Intent.ACTION_MEDIA_MOUNTED );
			// The file scheme is needed because media-mount broadcasts carry a file URI as data,
			// and a filter without a scheme does not match intents that have data.
			intentFilter.addDataScheme( "file" );
		}
		public void register(boolean flag) {
			if (flag)
				registerReceiver( this, intentFilter );
			else
				unregisterReceiver( this );
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// runFile is checked for null because the list helpers are not created when the
			// activity was opened by a VIEW intent.
			if (runFile != null) {
				String dir = (currentDirNo==0) ? currentDir0 : currentDir1;
				runFile.redrawDirectory(dir);
			}
		}
	};

	private void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The body is empty, so every debug call above has no effect.
	 */
	private void debug(String msg) {
	}

}
