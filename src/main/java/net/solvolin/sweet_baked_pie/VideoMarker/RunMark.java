/*
 * Lists the marked scenes of one video in a panel with a start button labelled with that video's
 * title. As with the history list, each public method posts a Runnable to the Handler made in the
 * constructor. RedrawMarks queries the scenes for a given Vid, builds Mark items, replaces the
 * adapter's list only when it differs, and then shows the panel, which the constructor hides.
 * getMark formats each scene's start, end and length for the row text, and getView requests a
 * thumbnail per row unless the thumbnail setting is THUMB_NONE.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

// シーン履歴
public class RunMark {

	// コンストラクタで設定
	private Activity activity = null;		//activity
	private MyAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Hidden in the constructor and made visible only by RedrawMarks.
	 */
	private LinearLayout linearLayoutMark = null;
	private Button buttonStart = null;
	private Handler handlerUI = null;		//UI処理用
	private ThreadThumb threadThumb = null;

	/**
	 * Replaces ordinary spaces in the row text so the TextView cannot wrap inside a time value or
	 * between a sign and the time after it.
	 */
	static final char SPC = '\u00a0';		// no break space

	// コンストラクタ
	public RunMark(Context context) {
		 debug("RunMark");

		// フィールド設定
		activity = (Activity) context;
		View empty = activity.findViewById(R.id.textViewMarkEmpty);

		adapter = new MyAdapter(context);
		listView = (ListView) activity.findViewById(R.id.listViewMark);
		listView.setAdapter(adapter);
		listView.setEmptyView(empty);

		linearLayoutMark = (LinearLayout) activity.findViewById(R.id.linearLayoutMark);
		linearLayoutMark.setVisibility(View.INVISIBLE);

		buttonStart = (Button) activity.findViewById(R.id.buttonStart);

		if (!MyUty.isLandscape(activity)) {									//縦画面
			// In portrait the mask frame is removed from layout entirely, not just hidden.
			FrameLayout fl = (FrameLayout) activity.findViewById(R.id.frameLayoutMask);
			fl.setVisibility(View.GONE);
		}

		handlerUI = new Handler();

		// サムネール
		threadThumb = new ThreadThumb(context, "ThreadThumbMark");
	}

	// アイテムクリック時の処理を登録
	public void setItemListener(AdapterView.OnItemClickListener itemHdr, AdapterView.OnItemLongClickListener itemLongHdr) {
		listView.setOnItemClickListener(itemHdr);
		listView.setOnItemLongClickListener(itemLongHdr);
	}

	// リストのアイテムを取得
	public Mark getItem(int position) {
		// Reads the adapter without going through handlerUI; an out-of-range position throws
		// IndexOutOfBoundsException.
		return (Mark) adapter.getItem(position);
	}

	// スタートボタンのタイトルを設定
	public void setStartButton(Vid vid) {
		Runnable runnable = new SetStartButton(vid);
		handlerUI.post(runnable);
	}

	// シーンを再描画
	public void redrawMarks(Vid vid) {
		// The vid selects which scenes are queried and is stored in every Mark as the source of
		// its thumbnail.
		Runnable runnable = new RedrawMarks(vid);
		handlerUI.post(runnable);
	}

	// エントリ削除
	public void removeEntry(Mark mark) {
		Runnable runnable = new RemoveEntry(mark);
		handlerUI.post(runnable);
	}

	// クリア
	public void clear() {
		Runnable runnable = new Clear();
		handlerUI.post(runnable);
	}

	// 文字列生成
	public StringBuilder getMark(MyDb.Scene scene) {
		StringBuilder sb = new StringBuilder();
		// Builds "start - end = length", each value formatted by msec2str4; the length is b - a,
		// so it is negative when b is before a.
		sb.append(MyUty.msec2str4(scene.a).replace(' ', SPC));
		sb.append(" -" + SPC);
		sb.append(MyUty.msec2str4(scene.b).replace(' ', SPC));
		sb.append(" =" + SPC);
		sb.append(MyUty.msec2str4(scene.b - scene.a).replace(' ', SPC));

		return sb;
	}

	private void debug(String msg) {
	}

	// リストのクリア
	private class Clear implements Runnable {
		@Override
		public void run() {
			listView.setAdapter(null);				//UIスレッドからの変更
			// Queued thumbnail work is dropped before the adapter clears the ImageViews those
			// requests target.
			threadThumb.removeRequest();			//サムネール要求を全削除
			adapter.clear();						//全アイテムを削除
			listView.setAdapter(adapter);			//アダプタ再設定
			listView.invalidate();
		}
	}

	// シーンを再描画
	private class RedrawMarks implements Runnable {
		private Vid vid;

		public RedrawMarks(Vid vid) {
			this.vid = vid;
		}

		@Override
		public void run() {
			// DBをクエリしてシーン履歴を取得
			ArrayList<MyDb.Scene> arrayScene = new ArrayList<MyDb.Scene>();
			MyDb myDb = new MyDb(activity);
			// Only scenes matching vid are returned into arrayScene.
			myDb.getScenesByVid(activity, arrayScene, vid);		//vidで検索
			myDb.closeDb();
			debug("scene.size=" + arrayScene.size());

			// リストの要素を作る
			ArrayList<Mark> arrayMark = new ArrayList<Mark>();
			for (MyDb.Scene scene: arrayScene) {
				int icon = scene.vid.getIconResourceId();
				// The icon comes from the scene's own vid, but currentVid is the vid that was
				// queried.
				Mark mark = new Mark(icon, vid);
				mark.scene = scene;
				arrayMark.add(mark);
			}
			arrayScene.clear();				//ArrayList不要

			// 変更があれば設定、リスト再描画
			if (adapter.isDifferentFrom(arrayMark)) {
				listView.setAdapter(null);				//UIスレッドからの変更
				threadThumb.removeRequest();			//サムネール要求を全削除
				adapter.replace(arrayMark);
				listView.setAdapter(adapter);
				listView.invalidate();
			}

			// Show
			linearLayoutMark.setVisibility(View.VISIBLE);		//VISIBLE
		}
	}

	// エントリ削除
	private class RemoveEntry implements Runnable {
		private Mark mark;

		public RemoveEntry(Mark mark) {
			this.mark = mark;
		}

		@Override
		public void run() {
			// DB削除
			MyDb myDb = new MyDb(activity);
			// The row leaves the database first; notifyDataSetChanged then refreshes the
			// still-attached ListView.
			myDb.deleteScene(mark.scene);
			myDb.closeDb();

			// リストから削除
			adapter.remove(mark);
			adapter.notifyDataSetChanged();
		}
	}

	// スタートボタンのタイトルを設定
	private class SetStartButton implements Runnable {
		private Vid vid;

		public SetStartButton(Vid vid) {
			this.vid = vid;
		}

		@Override
		public void run() {
			String filename = null;
			// A null vid leaves the text null, which the button shows as empty.
			if (vid != null)
				filename = vid.getTitle(activity);
			buttonStart.setText(filename);
		}
	}

	// ■クラス

	public class Mark {
		public int icon = 0;
		public Vid currentVid = null;
		public ImageView imageView = null;
		public MyDb.Scene scene = null;

		// コンストラクタ
		public Mark(int icon, Vid currentVid) {
			this.icon = icon;
			this.currentVid = currentVid;
			this.imageView = null;
			this.scene = null;
		}

		// 内容に変化があったか
		public boolean isDifferentFrom(Mark target) {
			// A missing counterpart counts as a change; icon, vid and scene are then compared in
			// that order, and this Mark's currentVid and scene must be non-null.
			if (target == null)
				return true;

			if (this.icon != target.icon)
				return true;
			if (this.currentVid.isDifferentFrom(target.currentVid))
				return true;
			if (this.scene.isDifferentFrom(target.scene))
				return true;
			return false;
		}
	}

	// アダプタ
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater infl = null;		//レイアウト構築
		private ArrayList<Mark> arrayList = null;

		// コンストラクタ
		public MyAdapter(Context context) {
			infl = LayoutInflater.from(context);
			arrayList = new ArrayList<Mark>();
		}

		// 内容に変化があったか
		public boolean isDifferentFrom(ArrayList<Mark> target) {
			// Sizes are checked before elements, e.g. 2 shown versus 0 queried returns true at
			// once.
			if (arrayList.size() != target.size())		//先に要素数をチェック
				return true;

			for (int i=0; i<arrayList.size(); i++) {		//要素数が同じ場合は要素をチェック
				Mark mark = arrayList.get(i);
				if (mark.isDifferentFrom(target.get(i)))
					return true;
			}
			return false;
		}

		// 1アイテム削除
		public void remove(Mark mark) {
			// ImageView
			mark.imageView.setImageDrawable(null);
			// The tag is cleared before recycling so getView never reuses a recycled Bitmap as a
			// fetched thumbnail.
			Bitmap bmp = (Bitmap) mark.imageView.getTag();
			if (bmp != null) {
				mark.imageView.setTag(null);
				bmp.recycle();
			}
			mark.imageView = null;
			// Mark does not override equals, so removal is by identity.
			arrayList.remove(mark);
		}

		// 全アイテム削除
		public void clear() {
			for (Mark mark: arrayList) {
				// Items that never received an ImageView are skipped.
				if (mark.imageView != null) {
					mark.imageView.setImageDrawable(null);
					Bitmap bmp = (Bitmap) mark.imageView.getTag();
					if (bmp != null) {
						mark.imageView.setTag(null);
						bmp.recycle();
					}
					mark.imageView = null;
				}
			}
			arrayList.clear();
		}

		// 全アイテム置換
		public void replace(ArrayList<Mark> src) {
			clear();						//現アレイリストを全削除
			arrayList = null;				//古いオブジェクトを解放

			for (Mark mark: src) {
				// Every item gets a fresh ImageView preset to its icon; thumbnails are requested
				// again from getView.
				mark.imageView = MyMedia.createImageView(activity);
				mark.imageView.setImageResource(mark.icon);
			}

			arrayList = src;				//srcを結合
		}

		// 要素数
		@Override
		public int getCount() {
			return arrayList.size();
		}

		// アイテムを取得
		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		// アイテムID
		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convView, ViewGroup parent) {
			debug("getView pos=" + position);

			Holder holder;

			if (convView == null) {
				// Inflated with a null parent, hence the lint suppression.
				convView = infl.inflate(R.layout.list_mark, null);

				holder = new Holder();
				holder.fl = (FrameLayout) convView.findViewById(R.id.frameLayoutList);
				holder.tv = (TextView) convView.findViewById(R.id.textViewMark);
				holder.thumb = null;

				convView.setTag(holder);
			} else {
				holder = (Holder) convView.getTag();
				// A reused row drops the previous item's ImageView and cancels its queued
				// thumbnail request before the new item is bound.
				holder.fl.removeAllViews();
				if (holder.thumb != null) {
					threadThumb.removeRequest(holder.thumb);
					holder.thumb = null;
				}
			}

			// リスト項目を取得
			Mark mark = arrayList.get(position);

			// ImageView
			ViewGroup vg = (ViewGroup) mark.imageView.getParent();
			// The ImageView is detached from any older row even when thumbnails are off and it
			// will not be re-added.
			if (vg != null)
				vg.removeAllViews();

			// TextView
			holder.tv.setText(getMark(mark.scene));

			// 画像とサムネール
			if (G.cfgThumbSce != G.THUMB_NONE) {
				// The ImageView is added only when thumbnails are enabled; with THUMB_NONE the
				// frame is hidden and no request is made.
				holder.fl.addView(mark.imageView);

				// thumbnail request
				if (mark.currentVid.canGetThumbnail() && mark.imageView.getTag() == null) {			//サムネール未取得
					long timeUs = -1L;
					if (G.cfgThumbSce >= 0) {
						// A non-negative setting is seconds, e.g. 10 gives 10,000,000 µs; a
						// negative setting other than THUMB_SCEN leaves -1.
						timeUs = G.cfgThumbSce * 1000L * 1000L;
					} else if (G.cfgThumbSce == G.THUMB_SCEN) {
						// With THUMB_SCEN the thumbnail is taken at the scene start: scene.a in ms, times
						// 1000, gives µs.
						timeUs = mark.scene.a * 1000L;
					}
					Uri uri = mark.currentVid.toUri();

					ThreadThumb.Thumb thumb = new ThreadThumb.Thumb(mark.imageView, uri, timeUs);
					// Stored so a later reuse of this row can cancel the request.
					holder.thumb = thumb;
					threadThumb.request(thumb);
				}
			} else {
				holder.fl.setVisibility(View.GONE);
			}

			return convView;
		}

		private class Holder {
			public FrameLayout fl;
			public TextView tv;
			public ThreadThumb.Thumb thumb;
		}

	}

}
