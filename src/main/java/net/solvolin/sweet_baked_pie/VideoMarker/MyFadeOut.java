/*
 * Shows a view, keeps it fully opaque for offset milliseconds, then fades it in steps posted every
 * TICK ms on the view, hides it, and notifies the listener. The constructor hides the view, and
 * each restart begins the sequence again.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.view.View;

public class MyFadeOut implements Runnable {

    // 動作間隔
    static final long TICK = 100;
    // メンバ変数
    private View target;
    private long offset;
    private OnFadedOutListener listener;
    private int timer = 0;

    // コンストラクタ
    public MyFadeOut(View target, long offset) {
        this.target = target;
        this.offset = offset;
        listener = null;
        target.setVisibility(View.INVISIBLE);
    }

    // フェードアウトリスナーを設定する
    public void setOnFadedOutListener(OnFadedOutListener listener) {
        this.listener = listener;
    }

    // フェードアウトさせる
    public void restart() {
        if (target != null) {
            timer = 5;
            target.setVisibility(View.VISIBLE);
            target.setAlpha(1);
            // Removing the pending run first means a restart in the middle of a fade cancels the
            // old chain instead of running two at once.
            target.removeCallbacks(this);
            target.postDelayed(this, offset);
        }
    }

    @Override
    public void run() {
        // timer starts at 5. The runs take it to 4, 3, 2 and 1, setting alpha to 0.8, 0.6, 0.4 and
        // 0.2 at 100 ms intervals. The fifth run reaches 0 and hides the view, which happens
        // offset plus 400 ms after restart.
        timer--;
        if (timer > 0) {
            if (timer < 5) {
                target.setAlpha(timer * 0.2f);
            }
            target.postDelayed(this, TICK);
        } else {
            target.setVisibility(View.INVISIBLE);
            if (listener != null) listener.onFadedOut();
        }
    }

    public interface OnFadedOutListener {
        public void onFadedOut();
    }
}
