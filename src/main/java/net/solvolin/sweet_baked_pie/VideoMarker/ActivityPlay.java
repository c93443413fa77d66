/*
 * Shows the find screen, which either answers a launcher shortcut request or lets the user pick a
 * file. On a shortcut request it returns a shortcut intent that points back to this activity, then
 * finishes. On a normal start it loads the video-only preference and opens the system document
 * picker, or the legacy pick action on older releases. A returned URI is passed to ActivityMain
 * with ACTION_VIEW. The activity finishes either way.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

// プレイ画面

public class ActivityPlay extends Activity {
	//
	final static int REQ_CODE_CFG = 101;	//設定

	/**
	 * Sent to MyConfig as the "rotation" extra. It becomes nonzero only when lockScreenAsLandscape
	 * reports success.
	 */
	private int rotation = 0;	// 0:横画面ロックなし
								// 1:横画面ロック(右)
								// -1:横画面ロック(左)

	private MyPlayer myPlayer = null;
	/**
	 * Created at the end of onCreate. It stays null when onCreate finishes early, and onResume
	 * checks for that.
	 */
	private Handler handler = null;
	/**
	 * Index into aspectResIds, where 0 means automatic; hideMenuItem uses it to check the current
	 * ratio.
	 */
	private int aspectId = 0;		// アスペクト比
	
	/**
	 * Set by onResume and cleared by onPause. The runnable tests it before each tick, so the loop
	 * ends on its own instead of being removed.
	 */
	private boolean run_flg = false;
    private Runnable runnableMain = new Runnable() {
    	public void run() {
        	if ( run_flg ) {
        		myPlayer.runner();
        		// Reposts itself 100 ms later, so runner() runs about ten times a second while the
        		// activity is resumed.
        		handler.postDelayed( runnableMain, 100 );
            }
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( savedInstanceState == null ) {
		    debug("onCreate(null)");
		} else {
		    debug("onCreate(savedInstanceState)");
		}

		// 設定をメモリ上に展開
		ActivityMain.loadConfig( this );
		
		// ステータスバーを隠す
		if ( G.cfgHideStat ) {
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		}

		// スクリーンロック禁止
		if ( G.cfgDisSleep ) {
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		}

		setContentView( R.layout.layout_play );

		// インテントからセッションを取り出す
		Intent it = getIntent();
		Serializable obj = it.getSerializableExtra("session");
		// A missing extra, a wrong type or a session that fails isValid finishes the activity
		// before myPlayer and handler exist, so both stay null.
		if ( obj == null || !(obj instanceof MyDb.Session) ) {
			finish();
			return;
		}
		MyDb.Session session = (MyDb.Session)obj;
		if ( !session.isValid() ) {
			finish();
			return;
		}
		
		// ショートカットの有無を取り出す
		boolean isShortcut = it.getBooleanExtra( "isShortcut", false );

		// 画面方向
		rotation = 0;
		// Example: with cfgLandEnab on, cfgLandIfLk on and the device's auto-rotation enabled,
		// flag becomes false. No lock is applied and rotation stays 0.
		if ( G.cfgLandEnab ) {
			// 横画面対応あり
			boolean flag = true;
			if ( G.cfgLandIfLk ) {
				// 端末が画面自動回転ロックの場合に限る
				flag = (!MyUty.isAutoRotation( this ));
			}
			if ( flag ) {
				// 画面をロックする
				if ( MyUty.lockScreenAsLandscape( this, G.cfgLandLeft ) ) {
					// cfgLandLeft true gives -1 and false gives 1, matching the rotation field's
					// encoding.
					rotation = G.cfgLandLeft ? -1 : 1;
				}
			}
		}
		
		// Navigationbar の色
		MyUty.darkNavigationBar( this, true, G.cfgHideNavi );

		// 初期化
		myPlayer = new MyPlayer( this, session, isShortcut );
		handler = new Handler();
		// A new screen always starts with the automatic ratio, which matches the first entry of
		// aspectResIds.
		aspectId = 0;	// アスペクト比
		debug("- play -");
	}

	//--------
	// Activityの状態遷移
	//--------
	@Override
	protected void onResume() {
		super.onResume();
		debug("onResume()");
		// myPlayer is null when onCreate finished early.
		if ( myPlayer != null ) {
			myPlayer.onResume();
		}
    	// 周期処理開始(setRepeating()の代替)
    	if ( handler != null ) {
        	run_flg = true;
        	// A chain still queued from before the last pause is dropped, so one chain runs.
        	handler.removeCallbacks( runnableMain );
    		// post, not postDelayed, so the first runner() call happens right after resume.
    		handler.post( runnableMain );
    	}
	}
	// 戻りボタンが押された直後(onPause()の前に呼ばれる)
	@Override
	public void onBackPressed() {
		debug("onBackPressed");
		if ( myPlayer != null ) {
			myPlayer.onBackPressed();
		}
		// MyPlayer is told before super, because super finishes the activity.
		super.onBackPressed();	// onPause()もコールされる
	}
	@Override
	protected void onPause() {
		super.onPause();
		debug("onPause()");
        // A tick already queued still runs once, sees false and does not repost, so the loop
        // stops.
        run_flg = false;	// 周期処理停止
        if ( myPlayer != null ) {
        	myPlayer.onPause();
        }
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		debug("onDestroy()");
	}
	//--------
	// 画面回転に呼ばれる
	//--------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		debug("onConfigurationChanged");
		
		// Only a landscape/not-landscape flag is passed on; the finer orientation value is not.
		boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		// 画面が回転された
		if ( myPlayer != null ) {
			myPlayer.onRotatedScreen( isLandscape );
		}
	}

	//----
	// キーイベント
	//----
	private final static int KEYCODE_MEDIA_NEXT  = KeyEvent.KEYCODE_MEDIA_NEXT;		// 87
	private final static int KEYCODE_MEDIA_PREV  = KeyEvent.KEYCODE_MEDIA_PREVIOUS;	// 88
	private final static int KEYCODE_MEDIA_FF    = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;	// 90
	private final static int KEYCODE_MEDIA_REW   = KeyEvent.KEYCODE_MEDIA_REWIND;	// 89
	private final static int KEYCODE_MEDIA_PP    = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;	// 85
	private final static int KEYCODE_MEDIA_PLAY  = KeyEvent.KEYCODE_MEDIA_PLAY;		// 126
	private final static int KEYCODE_MEDIA_PAUSE = KeyEvent.KEYCODE_MEDIA_PAUSE;	// 127
	private final static int KEYCODE_MUTE        = KeyEvent.KEYCODE_VOLUME_MUTE;	// 164 要Android6.0(API23)
	private final static int KEYCODE_HHOOK       = KeyEvent.KEYCODE_HEADSETHOOK;	// 79
	
	// キー押下処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 処理されたらtrue
		switch ( keyCode ) {
		// Volume keys are always consumed and sent to MyPlayer instead of the system volume
		// handler. onKeyUp consumes their up events as well.
		case KeyEvent.KEYCODE_VOLUME_UP:
			// 音量を上げる
			myPlayer.adjustVolume( 1 );
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// 音量を下げる
			myPlayer.adjustVolume( -1 );
			return true;
		// With cfgMediaKey off these cases break out to super, so the system handles the key.
		case KEYCODE_MEDIA_PP:
		case KEYCODE_MEDIA_PLAY:
		case KEYCODE_MEDIA_PAUSE:
			if ( G.cfgMediaKey ) {
				// 再生 or 一時停止
				myPlayer.mediaKey( R.id.imageButtonPlay );
				return true;
			}
			break;
		// cfgSwapNext trades the fast-forward and next-scene buttons. With it on, the FF key
		// presses the Next button and the Next key presses the FF button; cfgSwapPrev does the
		// same for rewind and previous.
		case KEYCODE_MEDIA_FF:
			if ( G.cfgMediaKey ) {
				// 早送り or 次フレーム
				myPlayer.mediaKey( G.cfgSwapNext ? R.id.imageButtonNext : R.id.imageButtonFf );
				return true;
			}
			break;
		case KEYCODE_MEDIA_REW:
			if ( G.cfgMediaKey ) {
				// 巻戻し or 前フレーム
				myPlayer.mediaKey( G.cfgSwapPrev ? R.id.imageButtonPrev : R.id.imageButtonRew );
				return true;
			}
			break;
		case KEYCODE_MEDIA_NEXT:
			if ( G.cfgMediaKey ) {
				// 次シーン
				myPlayer.mediaKey( G.cfgSwapNext ? R.id.imageButtonFf : R.id.imageButtonNext );
				return true;
			}
			break;
		case KEYCODE_MEDIA_PREV:
			if ( G.cfgMediaKey ) {
				// 前シーン
				myPlayer.mediaKey( G.cfgSwapPrev ? R.id.imageButtonRew : R.id.imageButtonPrev );
				return true;
			}
			break;
		case KEYCODE_HHOOK:
			if ( G.cfgHeadHook ) {
				// 再生/一時停止
				myPlayer.mediaKey( R.id.imageButtonPlay );
				return true;
			}
			break;
		// Mute is handled only on API 23 and later; on older releases it falls through to super.
		case KEYCODE_MUTE:
			if ( G.cfgMediaKey ) {
				// ミュート(AudioManager.isStreamMute() ※ ApiLevel23から) 
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
					myPlayer.mediaKey( R.id.imageViewMute );
					return true;
				}
			}
			break;
		}
		return super.onKeyDown( keyCode, event );
	}
	// キー解除処理
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res;
		// 処理されたらtrue
		switch ( keyCode ) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// 音量を上げる
			res = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// 音量を下げる
			res = true;
			break;
		case KEYCODE_HHOOK:
			if ( G.cfgHeadHook ) {
				// 再生/一時停止
				res = true;
				break;
			}
			res = super.onKeyUp( keyCode, event );
			break;
		case KEYCODE_MUTE:
			if ( G.cfgMediaKey && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				// ミュート
				res = true;
				break;
			}
			res = super.onKeyUp( keyCode, event );
			break;
		case KEYCODE_MEDIA_PLAY:
		case KEYCODE_MEDIA_PAUSE:
		case KEYCODE_MEDIA_PP:
		case KEYCODE_MEDIA_NEXT:
		case KEYCODE_MEDIA_PREV:
		case KEYCODE_MEDIA_FF:
		case KEYCODE_MEDIA_REW:
			// When cfgMediaKey is off, control falls through into default and the up event goes to
			// super.
			if ( G.cfgMediaKey ) {
				// メディアキー
				res = true;
				break;
			}
		default:
			res = super.onKeyUp( keyCode, event );
			break;
		}
		return res;
	}

	//--------
	// ダイアログ
	// データ受け渡し方法:
	//	・CreateDialog()～
	//	・　-->ダイアログオブジェクトを作成し、ダイアログオブジェクトを形成するviewにリスナを登録する	
	//	・　-->ダイアログオブジェクトはダイアログスタックに保持される	
	//	・showDialog()～
	//	・　-->必要なbuddleデータを作成する(ダイアログオブジェクトが具備するviewに設定する)
	//	・　-->ダイアログスタックから指定したダイアログオブジェクトを取り出して表示する
	//	・　pressedボタンのリスナが呼ばれる
	//--------
	// ダイアログ：作成時のコールバック
	final static int DIALOG_ADJ = 601;
	@Override
	protected AlertDialog onCreateDialog( int id ) {
		super.onCreateDialog( id );
		debug("onCreateDialog id="+id );
		switch( id ) {
		case DIALOG_ADJ:	// Shift POI位置
			return dialogAdjust();
		}
		return null;
	}

	// ダイアログ：再表示時のコールバック
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bunInit) {
		super.onPrepareDialog(id, dialog);
		debug("onPrepareDialog id="+id );
		switch( id ) {
		case DIALOG_ADJ:
			// When the dialog is shown without a bundle, the fields, labels and preview keep their
			// previous state.
			if ( bunInit != null ) {
				// 位置IDを覚える
				dialogPosId = bunInit.getInt( "posId", 0 );
				// 位置統合名を設定する
				String posName = bunInit.getString( "posName" );
				// 位置統合名の色
				int textColor = bunInit.getInt( "textColor", 0 );
				// 対象範囲
				dialogPosition = bunInit.getInt( "position", 0 );
				// ダイアログに表示する
				textViewPosName.setText( posName );
				textViewPosName.setTextColor( textColor );
				// dialogPosition is in milliseconds; the adjust buttons step it by 100 for a short
				// press or 1000 for a long press.
				textViewPosition.setText( MyUty.msec2str5( dialogPosition ) );
				// プレビュー開始
				myPlayer.beforePreviewMode( dialogPosition );
			}
			break;
		}
	}
	//----
	// 位置調整ダイアログ
	//----
	private Window  dialogWindow = null;
	/**
	 * Id of the position being edited. It is passed back to changePosition when OK is pressed.
	 */
	private int     dialogPosId = 0;
	/**
	 * Current preview position. After each step it holds the value changePreview returns, which is
	 * what is finally applied.
	 */
	private int     dialogPosition = 0;
	private TextView textViewPosName = null;
	private TextView textViewPosition = null;
	@SuppressLint("InflateParams")
	private AlertDialog dialogAdjust() {
		ContextThemeWrapper theme = new ContextThemeWrapper( this, R.style.DiaTheme );
		LayoutInflater infl = LayoutInflater.from( theme );
		View popup = infl.inflate( R.layout.dialog_adjust, null );
		///
		textViewPosName = (TextView)popup.findViewById( R.id.textViewPosName );
		textViewPosition = (TextView)popup.findViewById( R.id.textViewPosition );
		//
		ImageButton ibPin = (ImageButton)popup.findViewById( R.id.imageButtonPin );
		// dialogWindow is assigned when dialogAdjust creates the dialog, which happens before any
		// button can be clicked.
		View.OnClickListener ibHdr = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// ピンボタン: 表示位置を下/中央で切り替える
				LayoutParams lp = dialogWindow.getAttributes();
				// Toggles between the two placements: BOTTOM becomes CENTER, and any other gravity
				// becomes BOTTOM.
				lp.gravity = (lp.gravity == Gravity.BOTTOM) ? Gravity.CENTER : Gravity.BOTTOM;
				dialogWindow.setAttributes( lp );
			}
		};
		ibPin.setOnClickListener( ibHdr );
		///
		Button buttonAdjP = (Button)popup.findViewById( R.id.buttonAdjPlus );
		Button buttonAdjM = (Button)popup.findViewById( R.id.buttonAdjMinus );
		View.OnClickListener buttonHdr = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// "0.1秒"調整
				int adj;
				switch ( v.getId() ) {
				case R.id.buttonAdjPlus:
					adj = 100;
					break;
				case R.id.buttonAdjMinus:
					adj = -100;
					break;
				default:
					return;
				}
				// Example: at 12300 a plus click asks for 12400; whatever changePreview returns
				// becomes both the stored value and the label text.
				dialogPosition = myPlayer.changePreview( dialogPosition + adj );
				textViewPosition.setText( MyUty.msec2str5( dialogPosition ) );
			}
		};
		// A long press steps by one second. Returning true consumes the press so the click
		// listener does not also fire.
		View.OnLongClickListener longHdr = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				// "１秒"調整
				int adj;
				switch ( v.getId() ) {
				case R.id.buttonAdjPlus:
					adj = 1000;
					break;
				case R.id.buttonAdjMinus:
					adj = -1000;
					break;
				default:
					return false;
				}
				dialogPosition = myPlayer.changePreview( dialogPosition + adj );
				textViewPosition.setText( MyUty.msec2str5( dialogPosition ) );
				return true;
			}
		};
		buttonAdjP.setOnClickListener( buttonHdr );
		buttonAdjM.setOnClickListener( buttonHdr );
		buttonAdjP.setOnLongClickListener( longHdr );
		buttonAdjM.setOnLongClickListener( longHdr );
		// ダイアログの生成と表示
		DialogInterface.OnClickListener dialogHdr = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				switch ( which ) {
				// OK has no break, so it applies changePosition and then falls into the CANCEL
				// case. Both buttons therefore end the preview.
				case DialogInterface.BUTTON_POSITIVE:	// OK
					// 位置の変更
					myPlayer.changePosition( dialogPosId, dialogPosition );
				case DialogInterface.BUTTON_NEGATIVE:	// CANCEL
					// プレビュー終了
					myPlayer.afterPreviewMode();
					break;
				default:
					break;
				}
			}
		};
		// Back or touching outside the dialog ends the preview without changing the position.
		DialogInterface.OnCancelListener backHdr = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// プレビュー終了
				myPlayer.afterPreviewMode();
			}
		};
		AlertDialog.Builder adb = new AlertDialog.Builder( theme );
		adb.setView( popup );
		adb.setPositiveButton( R.string.face_ok, dialogHdr );
		adb.setNegativeButton( R.string.face_cancel, dialogHdr );
		adb.setOnCancelListener( backHdr );
		AlertDialog alertDialog = adb.create();
		// 下に移動
		dialogWindow = alertDialog.getWindow();
		LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		// The dialog opens at the bottom, so the first tap on the pin moves it to the center.
		dialogWindow.setAttributes( lp );
		return alertDialog;
	}

	//----
	// オプションメニュー
	//----
	// PopupMenuのコールバック
	public void showPopupMenu( View v ) {
		// PopupMenu needs API 11; older releases fall back to the standard options menu.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			// メニュー項目: 押下時のコールバック
			PopupMenu.OnMenuItemClickListener popupHdr = new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onMenuItemSub( item );
				}
			};
			// PopupMenuの生成
			ContextThemeWrapper theme = new ContextThemeWrapper( this, R.style.DiaTheme );
			PopupMenu popup = new PopupMenu( theme, v );
			popup.setOnMenuItemClickListener( popupHdr );
	
			//
			MenuInflater infl = popup.getMenuInflater();
			Menu menu = popup.getMenu();
			
			infl.inflate( R.menu.menu_play, menu );
			// Runs the same state update as onPrepareOptionsMenu, so the popup and options menus
			// show the same checks and visibility.
			hideMenuItem( menu );
			popup.show();
		} else {
			openOptionsMenu();
		}
	}

	// オプションメニューの作製
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_play, menu);
        return true;
    }
    // アクションバーのメニュー表示時のコールバック
    // invalidateOptionsMenu()の時もコールされる
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
		// 不要項目を隠す
		hideMenuItem( menu );
        return true;
    }
    // メニュー項目：アスペクト比
	final static int[] aspectResIds = {
		R.id.menu_aspect_auto,	// 自動
		R.id.menu_aspect_0101,	//   1:1
		R.id.menu_aspect_0504,	//   5:4
		R.id.menu_aspect_0403,	//	 4:3
		R.id.menu_aspect_0302,	//	 3:2
		R.id.menu_aspect_0503,	//	 5:3
		R.id.menu_aspect_1609,	//	16:9
		R.id.menu_aspect_0201,	//   2:1
	};
    /**
     * Position in getAudioTracks' list, which is also the order of the items in the language
     * submenu.
     */
    private int  audioTrackIndex = 0;	//現在の言語設定
    private boolean isLoop = false;		//自動リピート
    /**
     * Besides hiding items, this checks the current aspect ratio, audio track, repeat and mute
     * items.
     */
    private void hideMenuItem(Menu menu) {
		// アスペクト比
		int resId = aspectResIds[ aspectId ];
		MenuItem itemAR = menu.findItem( resId );
		if ( itemAR != null ) {
			itemAR.setChecked( true );
		}
		// 多言語
		MenuItem itemML = menu.findItem( R.id.menu_multilingual );
		if ( itemML != null ) {
			// 音声ストリーム
			ArrayList<MyPlayer.Track> arrayTrack = myPlayer.getAudioTracks();
			// A null track list hides the language entry altogether.
			if ( arrayTrack == null ) {
				itemML.setVisible( false );
			} else {
				// サブメニューの枝に以下を追加
				Menu menuML = itemML.getSubMenu();
				if ( menuML != null ) {
					// The submenu is rebuilt each time so it matches the current tracks. Every
					// item shares the group_multilingual id and gets order i, which onMenuItemSub
					// uses to tell them apart.
					menuML.clear();
					for ( int i = 0; i<arrayTrack.size(); i++ ) {
						MyPlayer.Track track = arrayTrack.get( i );
						menuML.add( R.id.group_multilingual, R.id.group_multilingual, i, track.lang );
					}
					// Exclusive checking makes the language items behave as radio choices.
					menuML.setGroupCheckable( R.id.group_multilingual, true, true );
					// 選択されているメニューをチェック
					if ( 0 <= audioTrackIndex && audioTrackIndex < menuML.size() ) {
						menuML.getItem( audioTrackIndex ).setChecked( true );
					}
				}
			}
		}
		// repeat play
		if ( isLoop ) {
			MenuItem item = menu.findItem( R.id.menu_repeat );
			if ( item != null ) {
				item.setChecked( true );
			}
		}
		// mute
		MenuItem itemMT = menu.findItem( R.id.menu_mute );
		if ( itemMT != null ) {
			// Mute state can only be shown from API 23 on; earlier releases hide the item.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				boolean isMuted = myPlayer.isMuted();
				itemMT.setChecked( isMuted );
			} else {
				itemMT.setVisible( false );
			}
		}
	}

    // オプションメニューが選択された時の処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if ( onMenuItemSub( item ) ) {
			return true;
		}
		return super.onOptionsItemSelected(item);
    }

    // ポップアップ・メニュー項目・オプションメニュー項目の処理の共通化
    private boolean onMenuItemSub( MenuItem item ) {
		// Shared by the popup and options menus. It returns false only for ids it does not handle,
		// so the caller can pass those to super.
		switch ( item.getItemId() ) {
		case R.id.menu_settings:
			// 設定画面へ遷移
			Intent itConfig = new Intent( this, MyConfig.class );
			itConfig.putExtra( "rotation", rotation );
			startActivityForResult( itConfig, REQ_CODE_CFG );
			break;
		case R.id.menu_shortcut:
			closeOptionsMenu();
			break;
		case R.id.menu_shortcut_cre:
			// ショートカット作成
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				// 再生中なら一時停止
				myPlayer.pauseIfPlaying();
			}
			MyDb.Session session = myPlayer.getSession();
			TaskShortcut taskShortcut = new TaskShortcut( this );
			taskShortcut.execute( session );
			break;
		case R.id.menu_aspect_auto:
			// "自動"
			aspectId = 0;
			// Each ratio case stores its index in aspectResIds and passes the ratio to MyPlayer;
			// 0, 0 stands for automatic.
			myPlayer.setAspectRatio( 0, 0 );
			closeOptionsMenu();
			break;
		case R.id.menu_aspect_0101:
			// 1:1
			aspectId = 1;
			myPlayer.setAspectRatio( 1, 1 );
			closeOptionsMenu();
			break;
		case R.id.menu_aspect_0504:
			// 5:4
			aspectId = 2;
			myPlayer.setAspectRatio( 5, 4 );
			closeOptionsMenu();
			break;
		case R.id.menu_aspect_0403:
			// 4:3
			aspectId = 3;
			myPlayer.setAspectRatio( 4, 3 );
			closeOptionsMenu();
			break;
		case R.id.menu_aspect_0302:
			// 3:2
			aspectId = 4;
			myPlayer.setAspectRatio( 3, 2 );
			closeOptionsMenu();
			break;
		case R.id.menu_aspect_0503:
			// 5:3
			aspectId = 5;
			myPlayer.setAspectRatio( 5, 3 );
			closeOptionsMenu();
			break;
		case R.id.menu_aspect_1609:
			// 16:9
			aspectId = 6;
			myPlayer.setAspectRatio( 16, 9 );
			closeOptionsMenu();
			break;
		case R.id.menu_aspect_0201:
			// 2:1
			aspectId = 7;
			myPlayer.setAspectRatio( 2, 1 );
			closeOptionsMenu();
			break;
		case R.id.group_multilingual:	// メニュー項目：言語(group_multilingual)
			// 選択された言語で設定する
			ArrayList<MyPlayer.Track> arrayTrack = myPlayer.getAudioTracks();
			if ( arrayTrack != null ) {
				// メニューサブ項目の順番を参照する(作成順に並んでいる)
				int no = item.getOrder();
				if ( 0 <= no && no < arrayTrack.size() && no != audioTrackIndex ) {
					MyPlayer.Track track = arrayTrack.get( no );
					// The index is remembered only when selectTrack succeeds, so the check mark
					// keeps matching the track that is playing.
					if ( myPlayer.selectTrack( track.streamNo ) ) {
						// 成功したら覚える
						audioTrackIndex = no;
					} else {
						toast( R.string.msg_can_not_set );
					}
				}
			}
			closeOptionsMenu();
			break;
		case R.id.menu_repeat:
			// この１回の再生時、自動リピートを行う
			if ( myPlayer.setLoop( !isLoop ) ) {
				// 成功
				isLoop = !isLoop;
				// Forces onPrepareOptionsMenu to run again so the repeat check mark shows the new
				// state.
				invalidateOptionsMenu();	// 選択表示を更新
			} else {
				toast( R.string.msg_can_not_set );
			}
			break;
		case R.id.menu_mute:
			// この再生時、ミュートを行う
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				// The item's check state was set from myPlayer.isMuted in hideMenuItem, so the
				// opposite value toggles mute.
				boolean isMuted = item.isChecked();
				myPlayer.setMute( !isMuted );
			}
			break;
		case R.id.menu_clear:
			// いったんすべて削除する
			myPlayer.clearAllInputs( true );
			break;
		default:
			return false;
		}
    	return true;
    }

	// アクティビティ終了時(設定画面など)のコールバック
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		super.onActivityResult(requestCode, resultCode, it);
        debug("onActivityResult req=" + requestCode +" result=" + resultCode);

		switch ( requestCode ) {
        case REQ_CODE_CFG:
			// Old values are kept before the reload so that only flags whose setting changed are
			// added or cleared.
			boolean oldHideStat = G.cfgHideStat;
			boolean oldHideNavi = G.cfgHideNavi;
			boolean oldDisSleep = G.cfgDisSleep;
        	// 設定を再ロード
			ActivityMain.loadConfig( this );
			// ステータスバーを隠す
			if ( G.cfgHideStat != oldHideStat ) {
				Window win = getWindow();
				if ( G.cfgHideStat ) {
					win.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
				} else {
					win.clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
				}

			}
			// Navigationbar の色
			if ( G.cfgHideNavi != oldHideNavi ) {
				MyUty.darkNavigationBar( this, false, G.cfgHideNavi );
			}
			// スクリーンロック禁止
			if ( G.cfgDisSleep != oldDisSleep ) {
				Window win = getWindow();
				if ( G.cfgDisSleep ) {
					win.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				} else {
					win.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
			}
			// 設定変更を反映
			myPlayer.onChangedConfig();
			break;
        }
	}

	//-------
	// トースト
	//-------
	private void toast( int resId ) {
		// Short toast that shows a string resource.
		Toast.makeText( this, resId, Toast.LENGTH_SHORT ).show();
	}
	//------------
	// デバッグ用ログ出力
	//------------
    private void debug(String msg) {}
}
