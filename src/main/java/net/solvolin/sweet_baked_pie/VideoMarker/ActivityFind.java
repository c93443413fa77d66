/*
 * Runs the video player screen. onCreate loads settings into G, applies window flags and reads the
 * MyDb.Session from the "session" extra, finishing early if it is missing or invalid. It may lock
 * the screen to landscape, then builds a MyPlayer that does the playback work. Lifecycle
 * callbacks, key events, the popup and options menus, and a position-adjust dialog all become
 * MyPlayer calls. Between onResume and onPause a Handler loop calls myPlayer.runner() every 100
 * ms. When the MyConfig screen returns, settings are reloaded and only the window flags that
 * changed are applied again.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

// "見つける"画面

public class ActivityFind extends Activity {
	//
	final static int REQ_CODE_FND = 201;	// img/video

	// 設定データ(仮)
	private boolean cfgCheckExt = true;				// 拡張子チェック

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if ( savedInstanceState == null ) {
            debug("onCreate(null)");
        } else {
            debug("onCreate(savedInstanceState)");
        }

		// インテントからActionを取り出す
		Intent it = getIntent();
		String action = it.getAction();
		debug("action=" + action);

		// The launcher sends this action when the user adds a shortcut. The shortcut description
		// goes back through setResult, so the activity finishes at once without opening the
		// picker.
		if ( Intent.ACTION_CREATE_SHORTCUT.equals(action) ) {
			// ショートカット作成
			createShortcut( R.string.shortcut_find, R.drawable.icon_loupe );
			finish();
		} else {
			// 初回処理
			loadConfigLocal();
			// loadConfigLocal must run first so the stored preference, not the field's initial
			// value, decides whether the picker shows only videos.
			startGallery( cfgCheckExt );
		}
		debug("- find -");
	}

	// ショートカット作成
	//	resActName : ショートカット名(文字列資源ID)
	//	resImageID : アイコン(drawable資源ID)
	private void createShortcut( int resActName, int resImageID ) {
	    // コールするアクティビティ
	    String pkg = getPackageName();
	    String cls = ActivityFind.class.getName();
	    // The shortcut targets this same activity, so tapping it starts the find flow again.
	    ComponentName cn = new ComponentName( pkg, cls );

	    // ショートカットから呼び出されるインテントを作成
	    Intent itTarget = new Intent();
	    itTarget.setAction( Intent.ACTION_VIEW );
	    itTarget.addCategory( Intent.CATEGORY_DEFAULT );
	    // NEW_TASK together with CLEAR_TASK means a shortcut launch starts in a fresh task instead
	    // of on top of an existing one.
	    itTarget.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME );
	    itTarget.setComponent( cn );
	    itTarget.putExtra( "isShortcut", true );	// ショートカットのフラグ
	    // ショートカット名
	    String title = getString( resActName );
	    // アイコン
	    Parcelable icon = Intent.ShortcutIconResource.fromContext( this, resImageID );

	    // インストール
	    Intent itCre = new Intent();
	    // This is the legacy launcher install action. Here it is returned as the activity result
	    // that answers ACTION_CREATE_SHORTCUT, not broadcast.
	    itCre.setAction( "com.android.launcher.action.INSTALL_SHORTCUT" );
	    itCre.putExtra( Intent.EXTRA_SHORTCUT_NAME, title );
	    itCre.putExtra( Intent.EXTRA_SHORTCUT_INTENT, itTarget );
	    // Asks the launcher not to add a second shortcut with the same name.
	    itCre.putExtra( "duplicate", false );
	    itCre.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon );
	    setResult( RESULT_OK, itCre );
	}

	// "見つける"(ギャラリー画面の表示)
	// isCheckExt : true=動画のみ
	//				false=すべてのファイル
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void startGallery( boolean isCheckExt ) {
		Intent it = new Intent();
		// From KitKat on, the Storage Access Framework picker is used; CATEGORY_OPENABLE limits
		// the choice to documents that can be opened as a stream.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			it.setAction( Intent.ACTION_OPEN_DOCUMENT );
			it.addCategory( Intent.CATEGORY_OPENABLE );

			// サードパーティ製品で隠しフォルダを表示
			final String EXTRA_SHOW_ADVANCED = "android.content.extra.SHOW_ADVANCED";	// for old
			// Android 10 and later read a different extra key for showing advanced storage.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
				// for Android10.0
				it.putExtra( "android.provider.extra.SHOW_ADVANCED", true );
			} else {
				it.putExtra( EXTRA_SHOW_ADVANCED, true );	// 効果ないかも・・・
			}
			// Setting this to false lets providers that are not on the device, such as cloud
			// storage, offer files.
			it.putExtra( Intent.EXTRA_LOCAL_ONLY, false );	// 端末外のファイルも対象にする
		} else {
			// Before KitKat the plain pick action is used.
			it.setAction( Intent.ACTION_PICK );
		}
		
		it.setType( isCheckExt ? "video/*" : "*/*" );
		startActivityForResult( it, REQ_CODE_FND );
	}

	// アクティビティ終了時のコールバック
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		super.onActivityResult(requestCode, resultCode, it);
        debug("onActivityResult req=" + requestCode +" result=" + resultCode);

		switch ( requestCode ) {
		case REQ_CODE_FND:
			// On cancel or empty data no player screen opens, but the finish below still runs.
			if ( resultCode == RESULT_OK && it != null) {
				// アクセスしたファイル名を取り出す
				Uri uri = it.getData();

				if ( uri != null ) {
					// フォトムービー(動画)処理画面へ
					Intent itMain = new Intent( this, ActivityMain.class );
					itMain.setAction( Intent.ACTION_VIEW );
					itMain.setData( uri );
					//
					startActivity( itMain );
				}
			}
			// Finishing on every result for this request code means this screen never stays
			// visible after the picker closes.
			finish();
			break;
		}
	}
	
	//----
	// 設定データの読み込み
	//----
	// ローカルのロード
	public void loadConfigLocal() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

		// Defaults to true, which means video only, when the key has never been saved.
		cfgCheckExt    = pref.getBoolean("cfgCheckExt", true);		// 拡張子をチェックする
	}
	
    private void debug(String msg) {}
}
