/*
 * Builds video thumbnails on a dedicated HandlerThread and hands them to ImageViews on the UI
 * thread. The constructor starts the thread and binds MyHandler to its looper, so request can be
 * called as soon as construction returns. Each request queues one Thumb message, and the worker
 * handles these one at a time in the order they were posted. handleLoadThumbnail extracts a frame,
 * shrinks it to thumbPx and posts a RunnableSetImage, which fills the view only while the view's
 * tag is still null.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

/**
 *  ビデオサムネイル表示スレッド
 */
public class ThreadThumb extends HandlerThread {
	static final int REQ_LOAD  = 301;		// サムネイル作成要求

	private Activity  activity = null;		//!< 呼び出し元アクティビティ
	private int        thumbPx = 0;			//!< サムネイル幅(px)
	private Handler   handler  = null;		//!< スレッドハンドラー

	/**
	 *  スレッド登録
	 */
	public ThreadThumb(Context context_, String name_) {
		super(name_);
		debug(name_);
		activity = (Activity)context_;
		// The dimension is converted to pixels and truncated, then passed as the target size to
		// reduceAndCropCenter.
		thumbPx = (int)context_.getResources().getDimension(R.dimen.thumb_size);
		debug("thumbPx="+thumbPx);
		start();
		// getLooper waits until the started thread has prepared its looper, so start must be
		// called before this line.
		Looper looper = getLooper();
		handler = new MyHandler(looper);
	}

	/**
	 *  サムネイル作成要求
	 */
	public void request(Thumb thumb) {
		Message message = Message.obtain();
		message.what = REQ_LOAD;
		message.obj  = thumb;
		handler.sendMessage(message);
	}

	/**
	 *  サムネイル作成要求中断
	 */
	public void removeRequest() {
		// Only queued messages are dropped; a thumbnail already being built still reaches its
		// view.
		handler.removeMessages(REQ_LOAD);
	}
	public void removeRequest(Thumb thumb) {
		// Handler matches obj by reference, so only messages queued with this same Thumb instance
		// are removed.
		handler.removeMessages(REQ_LOAD,thumb);
	}

	/**
	 *  サムネイル作成要求 (CALLED_BY:workThread)
	 */
	private void handleLoadThumbnail(Message msg) {
		Thumb thumb = (Thumb)msg.obj;
		Bitmap bmp0 = MyMedia.createVideoThumbnail(activity, thumb.uri, thumb.timeUs);
		if(bmp0 != null) {
			Bitmap bmp1 = MyMedia.reduceAndCropCenter(bmp0,thumbPx);
			// The full-size frame is recycled at once, so only the reduced bitmap is kept. A null
			// from either step means nothing is posted.
			bmp0.recycle();
			bmp0 = bmp1;
		}
		if(bmp0 != null) {
			activity.runOnUiThread(new RunnableSetImage(thumb,bmp0));
		}
	}
	private void debug(String msg) {
	}

	/**
	 *  スレッドハンドラー
	 */
	private class MyHandler extends Handler {
		/**
		 *  HandlerWork 構築
		 */
		public MyHandler(Looper looper) {
			super(looper);
			// This call raises the priority of the enclosing worker thread, not of the thread
			// running the constructor.
			setPriority(Thread.MAX_PRIORITY);
		}
		/**
		 *  メッセージ受信
		 */
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			debug("handleMessage what="+what);
			switch(what) {
			case REQ_LOAD:
				handleLoadThumbnail(msg);
				break;
			}
		}
	} // end of class

	/**
	 *  ImageView 設定
	 */
	private class RunnableSetImage implements Runnable {
		private Thumb  thumb;
		private Bitmap bitmap;

		public RunnableSetImage(Thumb thumb_,Bitmap bitmap_) {
			thumb = thumb_;
			bitmap = bitmap_;
		}

		@Override
		public void run() {
			// The bitmap itself becomes the tag, so the first result delivered to a view wins and
			// later results for that view are ignored while the tag stays set.
			if(thumb.imageView.getTag() == null) {
				thumb.imageView.setTag(bitmap);
				thumb.imageView.setImageBitmap(bitmap);
				thumb.imageView.invalidate();
			}
		}
		
	} // end of class

	/**
	 *  サムネイル作成要求データ
	 */
	public static class Thumb {
		public ImageView  imageView = null;
		public Uri        uri = null;
		public long       timeUs = -1;

		public Thumb(ImageView imageView_, Uri uri_, long timeUs_) {
			imageView = imageView_;
			uri = uri_;
			timeUs = timeUs_;
		}
	}

}
