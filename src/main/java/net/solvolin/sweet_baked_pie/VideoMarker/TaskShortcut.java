/*
 * Creates a home-screen shortcut that reopens ActivityMain on a saved session, doing the slow work
 * off the main thread. The caller executes it with a MyDb.Session as params[0]. onPreExecute
 * copies the thumbnail setting on the main thread, and doInBackground optionally makes a cropped
 * thumbnail and builds the target Intent carrying the session's state. It then uses the launcher
 * broadcast below API 26 or a pin request through ShortcutManager, looked up by reflection, from
 * API 26. onPostExecute shows a toast only when the result is true, which only the broadcast path
 * returns.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.os.Process;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

// ショートカットの作成

public class TaskShortcut extends AsyncTask<Object, Void, Boolean> {

	// 実行時
	private Context context = null;
	/**
	 * Shortcut icon size in pixels from the dimension resource, used as the crop target.
	 */
	private int thumbPx = 0;
	private int cfgThumbIco = G.THUMB_NONE;		//G.cfgThumbIcoのコピー


	// コンストラクタ
	public TaskShortcut(Context context) {
		this.context = context;

		Resources res = context.getResources();
		thumbPx = (int) res.getDimension(R.dimen.shortcut_size);

		debug("thumbPx=" + thumbPx);
	}

	// タスク実行前にMainスレッドで実行：引数を渡す
	@Override
	protected void onPreExecute() {
		// Copied on the main thread so doInBackground works from one snapshot of the setting.
		cfgThumbIco = G.cfgThumbIco;
	}

	// タスク実行中にタスク内で実行：タスクの実行
	@Override
	protected Boolean doInBackground(Object... params) {
		// スレッドの優先順位：バックグラウンド
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		// params[0]: セッション
		MyDb.Session session = (MyDb.Session) params[0];

		// サムネイル作成
		Bitmap bitmap = null;

		// THUMB_NONE means no thumbnail. With no bitmap, both paths fall back to icon_shortcut.
		if (session.vid.canGetThumbnail() && cfgThumbIco != G.THUMB_NONE) {
			// request
			long timeUs = -1L;
			// A non-negative setting is seconds, e.g. 3 gives 3,000,000 µs; THUMB_SCEN scales
			// session.current by 1000; other negative values leave -1.
			if (cfgThumbIco >= 0) {
				timeUs = cfgThumbIco * 1000L * 1000L;
			} else if (cfgThumbIco == G.THUMB_SCEN) {
				timeUs = session.current * 1000L;
			}
			Uri uri = session.vid.toUri();

			// May yield null, in which case no crop is done and the default shortcut icon is used.
			bitmap = MyMedia.createVideoThumbnail(context, uri, timeUs);

			// 両端クロップ
			if (bitmap != null) {
				Bitmap bmpSrc = bitmap;
				// The full-size frame is recycled once the reduced, center-cropped copy exists.
				bitmap = MyMedia.reduceAndCropCenter(bmpSrc, thumbPx);
				bmpSrc.recycle();
			}
		}

		// インテント
		String title = session.vid.getTitle(context);
		String pkg = context.getPackageName();
		String cls = ActivityMain.class.getName();
		// Names ActivityMain explicitly so the shortcut opens this app's own activity.
		ComponentName cn = new ComponentName(pkg, cls);

		Intent itTarget = new Intent();
		itTarget.setAction(Intent.ACTION_VIEW);
		itTarget.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK lets the intent start from a launcher, and CLEAR_TASK replaces any existing
		// task for the activity.
		itTarget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		itTarget.setComponent(cn);

		// ★Intentで渡す項目

		// Vid
		itTarget.setData(session.vid.toUri());

		// A-B
		itTarget.putExtra("isShortcut", true);
		// These extra names and types must match what the receiving activity reads.
		itTarget.putExtra("AB", session.ab);
		itTarget.putExtra("positionA", session.a);
		itTarget.putExtra("positionB", session.b);

		// リピートとシャッフル
		itTarget.putExtra("index1", session.c1);
		itTarget.putExtra("index2", session.c2);
		itTarget.putExtra("index3", session.c3);
		itTarget.putExtra("current", session.current);

		// Below API 26 the launcher broadcast is used; from API 26 the pinned-shortcut request is
		// used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return requestShortcut(itTarget, title, bitmap);
		} else {
			// vid.decode() supplies the long label of the pinned shortcut.
			return requestShortcut26(itTarget, title, bitmap, session.vid.decode());
		}
	}

	// タスク実行後にMainスレッドで実行：結果を使う
	@Override
	protected void onPostExecute(Boolean result) {
		// Only the broadcast path returns true, so the toast appears only below API 26.
		if (result) {
			Toast.makeText(context, R.string.msg_created, Toast.LENGTH_SHORT).show();
		}
	}

	// ショートカットをリクエスト
	@SuppressWarnings("deprecation")
	private boolean requestShortcut(Intent itTarget, String title, Bitmap bitmap) {
			Intent itCre = new Intent();
			// The launcher broadcast; "duplicate" set to false asks the launcher not to add a
			// second copy.
			itCre.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			itCre.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			itCre.putExtra(Intent.EXTRA_SHORTCUT_INTENT, itTarget);
			itCre.putExtra("duplicate", false);

			if (bitmap == null) {
				// Without a thumbnail the app's drawable is passed as an icon resource instead of
				// a Bitmap.
				Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_shortcut);
				itCre.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			} else {
				itCre.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
			}

			context.sendBroadcast(itCre);

		return true;
	}

	// ショートカットをリクエスト
	@TargetApi(Build.VERSION_CODES.O)			//26
	private boolean requestShortcut26(Intent itTarget, String title, Bitmap bitmap, String description) {
		try {
			// The classes and methods are found by name at runtime; any lookup or invocation
			// failure lands in the catch below.
			Class<?> ShortcutM = Class.forName("android.content.pm.ShortcutManager");
			Class<?> ShortcutI = Class.forName("android.content.pm.ShortcutInfo");
			Class<?> ShortcutB = Class.forName("android.content.pm.ShortcutInfo$Builder");

			Class<?>[] typesB = new Class[2];
			typesB[0] = Context.class;
			typesB[1] = String.class;
			Constructor<?> constructorB = ShortcutB.getConstructor(typesB);
			// A random id per call makes each request a distinct shortcut.
			String id = UUID.randomUUID().toString();
			Object instB = constructorB.newInstance(context, id);

			Icon icon;
			if (bitmap == null) {
				icon = Icon.createWithResource(context, R.drawable.icon_shortcut);
			} else {
				icon = Icon.createWithBitmap(bitmap);		//bitmap
			}

			Method methodSL = ShortcutB.getMethod("setShortLabel", CharSequence.class);
			Method methodLL = ShortcutB.getMethod("setLongLabel", CharSequence.class);
			Method methodIc = ShortcutB.getMethod("setIcon", Icon.class);
			Method methodIt = ShortcutB.getMethod("setIntent", Intent.class);
			Method methodBu = ShortcutB.getMethod("build");

			methodSL.invoke(instB, title);
			methodLL.invoke(instB, description);
			methodIc.invoke(instB, icon);
			methodIt.invoke(instB, itTarget);
			Object instI = methodBu.invoke(instB);

			Object instM = context.getSystemService(Context.SHORTCUT_SERVICE);

			Method methodReq = ShortcutM.getMethod("requestPinShortcut", ShortcutI, IntentSender.class);
			// A null IntentSender asks for no callback when the user accepts the pin.
			methodReq.invoke(instM, instI, null);

		} catch (Exception e) {				//リフレクション失敗
			// The exception is only passed to debug, which does nothing, so a failure is silent.
			debug(e.toString());
		}

		// Returns false even after a successful request, so no toast is shown on this path.
		return false;
	}

	private void debug(String msg) {
	}
}
