/*
 * Shows the playback-session history in a ListView, building one Hist per MyDb session and giving
 * each an icon ImageView that ThreadThumb may later fill with a video thumbnail. The public
 * redraw, remove and clear methods only post Runnables to the Handler made in the constructor, so
 * the list, the adapter and the database work all run on that Handler's thread. RedrawHistory
 * swaps in freshly built items only when they differ from the current ones. Every swap or clear
 * first detaches the adapter and drops queued thumbnail requests, and any Bitmap held in an item's
 * ImageView tag is recycled when the item is removed or replaced.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

// 再生履歴
public class RunHist {

	// コンストラクタで設定
	private Activity activity = null;		//activity
	/**
	 * Holds the items currently shown; it is changed only inside the Runnables posted to
	 * handlerUI.
	 */
	private MyAdapter adapter = null;
	private ListView listView = null;
	/**
	 * new Handler() binds to the looper of the thread running the constructor, so the constructor
	 * is expected to run on the UI thread, since the posted Runnables change views.
	 */
	private Handler handlerUI = null;		//UI処理用
	private ThreadThumb threadThumb = null;

	// コンストラクタ
	public RunHist(Context context) {
		 debug("RunHist");

		// フィールド設定
		activity = (Activity) context;
		// The ListView shows this view instead of rows whenever the adapter's count is 0.
		View empty = activity.findViewById(R.id.textViewHistEmpty);

		adapter = new MyAdapter(context);
		listView = (ListView) activity.findViewById(R.id.listViewHist);
		listView.setAdapter(adapter);
		listView.setEmptyView(empty);

		handlerUI = new Handler();

		// サムネール
		threadThumb = new ThreadThumb(context, "ThreadThumbHist");
	}

	// アイテムクリック時の処理を登録
	public void setItemListener(AdapterView.OnItemClickListener itemHdr, AdapterView.OnItemLongClickListener itemLongHdr) {
		listView.setOnItemClickListener(itemHdr);
		listView.setOnItemLongClickListener(itemLongHdr);
	}

	// リストのアイテムを取得
	public Hist getItem(int position) {
		// Reads the adapter directly rather than via handlerUI, so it reflects the last applied
		// redraw; a position outside 0..getCount()-1 throws IndexOutOfBoundsException.
		return (Hist) adapter.getItem(position);
	}

	// 履歴を再描画
	public void redrawHistory() {
		// Each call queues its own redraw; a queued redraw that finds no difference leaves the
		// list and its thumbnails untouched.
		Runnable runnable = new RedrawHistory();
		handlerUI.post(runnable);
	}

	// エントリ削除
	public void removeEntry(Hist hist) {
		// hist must be the same object held by the adapter and must still have its ImageView,
		// because MyAdapter.remove dereferences it.
		Runnable runnable = new RemoveEntry(hist);
		handlerUI.post(runnable);
	}

	// クリア
	public void clear() {
		Runnable runnable = new Clear();
		handlerUI.post(runnable);
	}

	// ■プライベートメソッド

	private void debug(String msg) {
	}

	// リストのクリア
	private class Clear implements Runnable {
		@Override
		public void run() {
			// Detaching the adapter first stops the ListView asking for rows while items and their
			// ImageViews are torn down.
			listView.setAdapter(null);				//UIスレッドからの変更
			threadThumb.removeRequest();			//サムネール要求を全削除
			adapter.clear();						//全アイテムを削除
			listView.setAdapter(adapter);			//アダプタ再設定
			listView.invalidate();
		}
	}

	// 履歴を再描画
	private class RedrawHistory implements Runnable {
		@Override
		public void run() {
			// DBをクエリして再生履歴を取得
			ArrayList<MyDb.Session> arraySess = new ArrayList<MyDb.Session>();
			// A MyDb is opened and closed on each redraw, and because this runs on handlerUI's
			// thread the query blocks that thread.
			MyDb myDb = new MyDb(activity);
			myDb.getAllSessions(arraySess);
			myDb.closeDb();
			debug("sess.size=" + arraySess.size());

			// リストの要素を作る
			ArrayList<Hist> arrayHist = new ArrayList<Hist>();
			for (MyDb.Session session: arraySess) {
				int icon = session.vid.getIconResourceId();
				String name = session.vid.getTitle(activity);
				// The second constructor argument is ignored by Hist, so null is passed;
				// thumbnails come later from getView.
				Hist hist = new Hist(icon, null, name);
				hist.session = session;
				arrayHist.add(hist);
			}
			arraySess.clear();				//ArrayList不要

			// 変更があれば設定、リスト再描画
			if (adapter.isDifferentFrom(arrayHist)) {
				listView.setAdapter(null);				//UIスレッドからの変更
				threadThumb.removeRequest();			//サムネール要求を全削除
				// replace gives every new Hist a fresh ImageView showing only the icon, so
				// thumbnails are requested again after any change.
				adapter.replace(arrayHist);
				listView.setAdapter(adapter);
				listView.invalidate();
			}
		}
	}

	// エントリ削除
	private class RemoveEntry implements Runnable {
		private Hist hist;

		public RemoveEntry(Hist hist) {
			this.hist = hist;
		}

		@Override
		public void run() {
			// DB削除
			MyDb myDb = new MyDb(activity);
			// The database row goes first; the adapter stays attached here, so
			// notifyDataSetChanged is what drops the row from the ListView.
			myDb.deleteSession(hist.session);
			myDb.closeDb();

			// リストから削除
			adapter.remove(hist);
			adapter.notifyDataSetChanged();
		}
	}

	// ■クラス

	public class  Hist {
		public int icon = 0;
		public String name = null;
		/**
		 * Created in MyAdapter.replace and moved by getView into whichever row shows the item; its
		 * tag is read as the thumbnail Bitmap, with null meaning none fetched yet.
		 */
		public ImageView imageView = null;
		public MyDb.Session session = null;

		// コンストラクタ
		public Hist(int icon, String fqpn, String name) {
			this.icon = icon;
			this.name = name;
			this.imageView = null;
			this.session = null;
		}

		// 内容に変化があったか
		public boolean isDifferentFrom(Hist target) {
			// Compares icon, then name with a null-safe equals, then session; the ImageView is
			// ignored, and both sessions must be non-null, which RedrawHistory ensures.
			if (this.icon != target.icon)
				return true;
			if (!TextUtils.equals(this.name, target.name))
				return true;
			if (this.session.isDifferentFrom(target.session))
				return true;
			return false;
		}
	}

	// アダプタ
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater infl = null;		//レイアウト構築
		private ArrayList<Hist> arrayList = null;

		// コンストラクタ
		public MyAdapter(Context context) {
			infl = LayoutInflater.from(context);
			arrayList = new ArrayList<Hist>();
		}

		// 内容に変化があったか
		public boolean isDifferentFrom(ArrayList<Hist> target) {
			// Different sizes settle it without touching any element, e.g. 3 shown versus 4
			// queried returns true at once.
			if (arrayList.size() != target.size())		//先に要素数をチェック
				return true;

			for (int i=0; i<arrayList.size(); i++) {		//要素数が同じ場合は要素をチェック
				Hist hist = arrayList.get(i);
				if (hist.isDifferentFrom(target.get(i)))
					return true;
			}
			return false;
		}

		// 1アイテム削除
		public void remove(Hist hist) {
			// ImageView
			hist.imageView.setImageDrawable(null);
			// The tag is cleared before recycling so getView never treats a recycled Bitmap as a
			// fetched thumbnail.
			Bitmap bmp = (Bitmap) hist.imageView.getTag();
			if (bmp != null) {
				hist.imageView.setTag(null);
				bmp.recycle();
			}
			hist.imageView = null;
			// Hist does not override equals, so this removes by identity and only an object taken
			// from this list is matched.
			arrayList.remove(hist);
		}

		// 全アイテム削除
		public void clear() {
			for (Hist hist: arrayList) {
				// Items that were never given an ImageView are skipped.
				if (hist.imageView != null) {
					hist.imageView.setImageDrawable(null);
					Bitmap bmp = (Bitmap) hist.imageView.getTag();
					if (bmp != null) {
						hist.imageView.setTag(null);
						bmp.recycle();
					}
					hist.imageView = null;
				}
			}
			arrayList.clear();
		}

		// 全アイテム置換
		public void replace(ArrayList<Hist> src) {
			clear();						//現アレイリストを全削除
			arrayList = null;				//古いオブジェクトを解放

			for (Hist hist: src) {
				// Each item gets its own ImageView preset to its icon; getView later requests a
				// thumbnail only while its tag is null.
				hist.imageView = MyMedia.createImageView(activity);
				hist.imageView.setImageResource(hist.icon);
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
			// The id is just the position, so it does not stay with an item when the list changes.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convView, ViewGroup parent) {
			debug("getView pos=" + position);

			Holder holder;

			if (convView == null) {
				// Inflated with a null parent, hence the lint suppression; a recycled row skips
				// this and reuses its Holder.
				convView = infl.inflate(R.layout.list_item, null);

				holder = new Holder();
				holder.fl = (FrameLayout) convView.findViewById(R.id.frameLayoutList);
				holder.tv = (TextView) convView.findViewById(R.id.textViewList);
				holder.thumb = null;

				convView.setTag(holder);
			} else {
				holder = (Holder) convView.getTag();
				// A reused row still holds the previous item's ImageView and possibly a queued
				// thumbnail request, both cleared before binding the new item.
				holder.fl.removeAllViews();
				if (holder.thumb != null) {
					threadThumb.removeRequest(holder.thumb);
					holder.thumb = null;
				}
			}

			// リスト項目を取得
			Hist hist = arrayList.get(position);

			// ImageView
			ViewGroup vg = (ViewGroup) hist.imageView.getParent();
			// A view can have only one parent, so the ImageView is first pulled out of whatever
			// row frame still holds it; addView would otherwise throw IllegalStateException.
			if (vg != null)
				vg.removeAllViews();
			holder.fl.addView(hist.imageView);

			// TextView
			holder.tv.setText(hist.name);

			// thumbnail request
			if (G.cfgThumbSce != G.THUMB_NONE && hist.session.vid.canGetThumbnail() && hist.imageView.getTag() == null) {		//サムネール未取得
				// A non-negative setting is seconds, e.g. 5 gives 5,000,000 µs; THUMB_SCEN scales
				// session.current by 1000, e.g. 2500 gives 2,500,000; any other negative setting
				// leaves -1.
				long timeUs = -1L;
				if (G.cfgThumbSce >= 0) {
					timeUs = G.cfgThumbSce * 1000L * 1000L;
				} else if (G.cfgThumbSce == G.THUMB_SCEN) {
					timeUs = hist.session.current * 1000L;
				}
				Uri uri = hist.session.vid.toUri();

				ThreadThumb.Thumb thumb = new ThreadThumb.Thumb(hist.imageView, uri, timeUs);
				// Kept in the Holder so a later reuse of this row can cancel the request.
				holder.thumb = thumb;
				threadThumb.request(thumb);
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
