/*
 * Collects the player's control views from a layout the activity has already inflated and switches
 * them between a full panel and a minimal panel, using the G.cfg flags to decide which controls
 * appear in each mode. Callers register one click, long-click, seek and touch listener each, and
 * these are handed on to the child views. Positions, duration, A/B points and clip points pushed
 * in from outside are formatted with MyUty and forwarded to the seek bar and the buttons that show
 * them. Besides the view references, the only state held here is the A/B checked flag; panel mode
 * is read back from the title view's visibility.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * UI画面の制御
 * コントロールを描画し、タッチされたらコールバックする
 */
@SuppressWarnings("UnusedParameters")
public class MyViews {


    // データ
    private ViewTitle viewTitl = null;      // タイトル部分
    private ViewSeek viewSeek = null;       // シークバー
    private ViewPlay viewPlay = null;       // 再生ボタン
    private ViewSection viewSect = null;    // ABリピートボタン
    private ViewClip viewClip = null;       // クリップボタン
    private ViewSpot viewSpot = null;       // インデックスボタン
    private ViewMini viewMini = null;       // ミニボタン
    private ViewDrawer viewDraw = null;     // ドロワー

    // ワーク
    private FrameLayout frameLayoutGest = null; // ジャスチャー受信
    /**
     * Written only by setCheckedAB, so isCheckedAB() answers without asking any view.
     */
    private boolean isCheckedAB = false;        // ABリピートが有効か

    /**
     * コンストラクター
     * <p/>
     * @param activity この Activity で inflate したこと前提
     */
    public MyViews(Activity activity) {
        // Every lookup relies on the activity's layout containing these ids; findViewById returns
        // null otherwise, and the first later call on that field would throw.
        frameLayoutGest = (FrameLayout)activity.findViewById(R.id.frameLayoutGesture);

        viewTitl = (ViewTitle)activity.findViewById(R.id.viewTitle);
        viewSeek = (ViewSeek)activity.findViewById(R.id.viewSeek);
        viewPlay = (ViewPlay)activity.findViewById(R.id.viewPlay);
        viewSect = (ViewSection)activity.findViewById(R.id.viewSection);
        viewClip = (ViewClip)activity.findViewById(R.id.viewClip);
        viewSpot = (ViewSpot)activity.findViewById(R.id.viewSpot);
        viewMini = (ViewMini)activity.findViewById(R.id.viewMini);
        viewDraw = (ViewDrawer)activity.findViewById(R.id.viewDrawer);

        // Must come after all lookups, since showPanel touches every view except the drawer.
        showPanel(false);               //最小画面で開始
    }

    /**
     * UI画面の表示状態のセット
     *
     * @param show true=パネル表示 false=最小パネル
     */
    public void showPanel(boolean show) {
        // 各ビューの表示・非表示・消失の表示状態の切り替え
        if (show) {
            // パネル表示時
            viewTitl.setVisibility(View.VISIBLE);
            viewSeek.setVisibility(View.VISIBLE);
            viewPlay.setVisibility(View.VISIBLE);
            // In full mode the A/B and clip buttons follow their config flags, the spot buttons
            // are always GONE, and the mini button is INVISIBLE, so it keeps its layout space
            // while hidden.
            viewSect.setVisibility(G.cfgEnaABRep ? View.VISIBLE : View.GONE);
            viewClip.setVisibility(G.cfgEnaIndex ? View.VISIBLE : View.GONE);
            viewSpot.setVisibility(View.GONE);
            viewMini.setVisibility(View.INVISIBLE);
        }
        else {
            // 最小パネル時
            viewTitl.setVisibility(View.GONE);
            // In minimal mode only the seek bar, spot and mini controls can stay, each depending
            // on its flag; with hot spots off the mini button is again INVISIBLE rather than GONE.
            viewSeek.setVisibility(G.cfgSBAlways ? View.VISIBLE : View.GONE);
            viewPlay.setVisibility(View.GONE);
            viewSect.setVisibility(View.GONE);
            viewClip.setVisibility(View.GONE);
            viewSpot.setVisibility(G.cfgEnaIndex ? View.VISIBLE : View.GONE);
            viewMini.setVisibility(G.cfgEnaHotSp ? View.VISIBLE : View.INVISIBLE);
        }
        // Runs in both branches, so the seek bar learns the mode even when the minimal branch has
        // hidden it.
        viewSeek.setMaximalConsole(show);
    }

    /**
     * UI画面の表示状態を得る
     * パネル表示されているなら真
     */
    public boolean isPanelShown() {
        // The title is VISIBLE only after showPanel(true), so its visibility serves as the mode
        // flag; after gonePanel or showPanel(false) this returns false.
        return (viewTitl.getVisibility() == View.VISIBLE);
    }

    /**
     * UI画面の全てのビューを非表示にする
     */
    public void gonePanel() {
        // Unlike showPanel, this also hides the drawer; showPanel never shows it again.
        viewTitl.setVisibility(View.GONE);
        viewSeek.setVisibility(View.GONE);
        viewPlay.setVisibility(View.GONE);
        viewSect.setVisibility(View.GONE);
        viewClip.setVisibility(View.GONE);
        viewSpot.setVisibility(View.GONE);
        viewMini.setVisibility(View.GONE);
        viewDraw.setVisibility(View.GONE);
    }

    /**
     * コンフィグの変更を適用する
     */
    public void onChangedConfig() {
        // Reapplies the current mode first, so visibility rules that read G.cfg flags pick up the
        // new values; the spot view and the drawer get no onChangedConfig call.
        showPanel(this.isPanelShown());             // パネルを初期化
        viewTitl.onChangedConfig();
        viewSeek.onChangedConfig();
        viewPlay.onChangedConfig();
        viewSect.onChangedConfig();
        viewClip.onChangedConfig();
        viewMini.onChangedConfig();
        // ドロワーはコンフィグと矛盾してもよい
    }


    /**
     * 画面の回転を適用する
     * ドロワーは変化を無視する
     *
     * @param landscape
     *         true=横表示（横画面です）
     *         false=縦表示（縦画面です）
     */
    public void onRotatedScreen(boolean landscape) {
        // Only the mini view reacts to rotation; all other views are left as they are.
        viewMini.onRotatedScreen(landscape);
    }


    /**
     * クリックイベントの登録
     * 登録しないとクリックイベントは届かない
     *
     * @param clickHdr クリックイベントのリスナー
     */
    public void setOnClick(View.OnClickListener clickHdr) {
        // The seek bar gets no click listener; its events arrive only through setOnSeek.
        viewTitl.setOnClick(clickHdr);
        viewPlay.setOnClick(clickHdr);
        viewSect.setOnClick(clickHdr);
        viewClip.setOnClick(clickHdr);
        viewSpot.setOnClick(clickHdr);
        viewMini.setOnClick(clickHdr);
        viewDraw.setOnClick(clickHdr);
    }

    /**
     * ロングクリックイベントの登録
     * 登録しないとロングクリックイベントは届かない
     *
     * @param longHdr クリックイベントのリスナー
     */
    public void setOnLongClick(View.OnLongClickListener longHdr) {
        // The spot view and the drawer get click events but no long-click events.
        viewTitl.setOnLongClick(longHdr);
        viewPlay.setOnLongClick(longHdr);
        viewSect.setOnLongClick(longHdr);
        viewClip.setOnLongClick(longHdr);
        viewMini.setOnLongClick(longHdr);
    }

    /**
     * シークバーのイベントの登録
     * 登録しないとイベントは届かない
     *
     * @param seekHdr シークバーのイベントのリスナー
     */
    public void setOnSeek(SeekBar.OnSeekBarChangeListener seekHdr) {
        viewSeek.setOnSeek(seekHdr);
    }

    /**
     * ビュー全面でのGestureのイベントの登録
     * 登録しないとイベントは届かない
     *
     * @param touchHdr ジェスチャー（実際にはタッチ）イベントのリスナー
     */
    public void setOnGesture(View.OnTouchListener touchHdr) {
        // The layer is made clickable but not focusable before the touch listener is attached, so
        // it takes touches without taking key focus.
        frameLayoutGest.setClickable(true);
        frameLayoutGest.setFocusable(false);
        frameLayoutGest.setOnTouchListener(touchHdr);
    }

    /**
     * タイトルの設定
     *
     * @param str タイトルの文字列
     */
    public void setTitle(String str) {
        viewTitl.setTitle(str);
    }

    /**
     * シークバーなどに現在の位置を表示する
     * 合わせて、ScrollBarの位置も移動する
     *
     * @param msec ミリ秒の現在位置
     */
    public void setProgressNow(int msec) {
        // シークバーの現在の値を表示
        viewSeek.setTextNow(MyUty.msec2str4(msec));
        // Progress is set in milliseconds, the same unit setProgressEnd passes to setMax, so the
        // thumb position depends on both using milliseconds.
        viewSeek.setProgress(msec);
    }

    /**
     * シークバーなどに総時間を表示する
     * 合わせて、ScrollBarの終点位置も設定する
     *
     * @param msec ミリ秒の総時間
     */
    public void setProgressEnd(int msec) {
        // シークバーの終点を表示
        viewSeek.setTextEnd(MyUty.msec2str4(msec));
        viewSeek.setMax(msec);
    }

    /**
     * シークバーなどにバッファ進行中である旨の表示をする
     * Secondary Progress のこと
     *
     * @param progress バッファの進行状況
     */
    public void setSecondary(int progress) {
        viewSeek.setSecondary(progress);
    }


    /**
     * 再生ボタンの表示をする
     *
     * @param pause true->一時停止ボタンにする
     *              false->再生ボタンにする
     */
    public void showPauseButton(boolean pause) {
        // The pause/play state is mirrored on three views so that each mode shows the right icon.
        viewPlay.showPauseButton(pause);
        viewMini.showPauseButton(pause);
        viewDraw.showPauseButton(pause);
    }


    /**
     * ABリピートが有効か得る
     */
    public boolean isCheckedAB() {
        return this.isCheckedAB;
    }

    /**
     * ABリピートがチェックされたかをセットする
     * 各ボタン類に影響する
     */
    public void setCheckedAB(boolean checked) {
        // The flag is stored first, then pushed to the seek bar, section, mini and drawer views.
        this.isCheckedAB = checked;
        viewSeek.setCheckedAB(this.isCheckedAB);
        viewSect.setCheckedAB(this.isCheckedAB);
        viewMini.setCheckedAB(this.isCheckedAB);
        viewDraw.setCheckedAB(this.isCheckedAB);
    }

    /**
     * A点の表示をする
     *
     * @param msec ミリ秒の位置 -1 で消去
     */
    public void setPositionA(int msec) {
        // Any negative value clears the label: setPositionA(-1) calls setTextA(null). Points use
        // msec2str5, while the current time uses msec2str4.
        if (msec >= 0) {
            viewSect.setTextA(MyUty.msec2str5(msec));
        }
        else {
            viewSect.setTextA(null);
        }
    }

    /**
     * B点の表示をする
     *
     * @param msec ミリ秒の位置 -1 で消去
     */
    public void setPositionB(int msec) {
        if (msec >= 0) {
            viewSect.setTextB(MyUty.msec2str5(msec));
        }
        else {
            viewSect.setTextB(null);
        }
    }

    /**
     * AB点の表示をする
     * どちらかに無効な値 -1 を指定すると無効化する
     *
     * @param ptA A点のミリ秒の位置 -1 で未定
     * @param ptB B点のミリ秒の位置 -1 で未定
     */
    public void setSectionAB(int ptA, int ptB) {
        // The seek bar always receives the pair in ascending order: ptA=5000, ptB=2000 gives
        // pos1=2000, pos2=5000 and a difference label from 3000 ms. With ptA=-1, ptB=4000 the seek
        // bar still gets -1 and 4000, while the label is cleared and the A/B buttons are disabled.
        int pos1 = Math.min(ptA, ptB);
        int pos2 = Math.max(ptA, ptB);
        viewSeek.setSectionAB(pos1, pos2);

        if (ptA >= 0 && ptB >= 0) {
            viewSect.setTextDiff(MyUty.msec2str5(pos2 - pos1));
            viewSect.setEnabledAB(true);
            viewMini.setEnabledAB(true);
            viewDraw.setEnabledAB(true);
        }
        else {
            viewSect.setTextDiff(null);
            viewSect.setEnabledAB(false);
            viewMini.setEnabledAB(false);
            viewDraw.setEnabledAB(false);
        }
    }


    /**
     * フラグストップ有効時の表示モード変更
     * 主にシークバーの表示を制御する
     */
    public void setFlagStop(boolean checked) {
        viewSeek.setFlagStop(checked);
    }

    /**
     * クリップ点の表示をする
     * -1 が指定された場合は無効化する
     *
     * @param cno  クリップ番号 0-
     * @param msec ミリ秒の位置
     */
    public void setPositionC(int cno, int msec) {
        // cno selects the clip slot in all three views; a negative msec clears the text, disables
        // that spot button and passes -1 to the seek bar.
        if (msec >= 0) {
            viewClip.setText(cno, MyUty.msec2str5(msec)); // ClipViewに時間を表示する
            viewSpot.setEnabledClip(cno, true);            // SpotViewのclip用ボタンを有効化する
            viewSeek.setPositionC(cno, msec);               // SeekBarにクリップポイントを表示する
        }
        else {
            viewClip.setText(cno, null);
            viewSpot.setEnabledClip(cno, false);
            viewSeek.setPositionC(cno, -1);
        }
    }

}
