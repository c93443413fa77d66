/*
 * Keeps the app's settings as public static fields that other classes read directly, each starting
 * at a built-in default, plus the thumbnail kind constants and the default extension lists. MyDb
 * reads cfgBasename when it looks up scenes, and MyMedia reads cfgAddedExt and cfgExcluExt when it
 * decides whether a file counts as a video. Nothing here loads or saves the values, so whatever
 * assigns them must do so before those readers run.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

public class G {

    // サムネイル種別
    static final int THUMB_NONE = -2;
    static final int THUMB_SCEN = -3;
    /**
     * THUMB_TIME is zero while the other two kinds are negative; the three cfgThumb fields all
     * start at THUMB_NONE.
     */
    static final int THUMB_TIME = 0;

    // デフォルトの拡張子
    static final String[] DEFAULT_ADDEDEXT = { "flv", "mkv" };  // メディアファイルとする追加拡張子
    static final String[] DEFAULT_EXCLUEXT = {};    // メディアファイルとしない除外拡張子

    // 設定：ファイル選択
    public static boolean cfgCheckExt = true;       // true=拡張子判定する
    /**
     * These start as null, but MyMedia.isMediaFile loops over both arrays, so they need array
     * values before it is called; empty strings inside them are skipped.
     */
    public static String[] cfgAddedExt = null;      // 拡張子判定する場合に有効とする追加拡張子
    public static String[] cfgExcluExt = null;      // 拡張子判定する場合に有効とする除外拡張子
    public static boolean cfg2ndFiler = false;      // true=ファイル選択で絞り込む
    public static boolean cfgRecently = true;       // true=最近見た動画を表示する
    public static boolean cfgFullpath = false;      // true=履歴でフルパスを表示する
    /**
     * When this is true, MyDb.getScenesByVid and MyDb.isScene match stored paths by their trailing
     * key from Vid.getKeyBasename instead of by the exact full path.
     */
    public static boolean cfgBasename = false;      // true=履歴対象を同名ファイルにする
    public static int     cfgThumbFil = THUMB_NONE; // ファイルのサムネイル表示関数
    public static int     cfgThumbSce = THUMB_NONE; // 履歴のサムネイル表示関数
    public static int     cfgThumbIco = THUMB_NONE; // タイムシークのサムネイル表示関数
    public static boolean cfgUpdByIco = false;      // インデックス画面でサムネイルを更新する(*)

    // 設定：画面
    public static boolean cfgHideStat = true;       // true=情報表示してから画面遷移する(*)
    public static boolean cfgHideNavi = false;      // true=起動毎にナビゲーションバーをしまう(*)
    public static boolean cfgDisSleep = false;      // true=再生中に画面ロックしない(*)
    public static int     cfgAftTaste = -1;         // 停止で画像をフェードする(0-100, -1=無効)(*)
    public static boolean cfgBrightBu = false;      // true=バックライトを点ける(*)
    public static int     cfgOpacBack = -1;         // カバー画像の不透明度を設定する(0-100, -1=無効)
    public static int     cfgOpacButt = -1;         // ボタンの不透明度を設定する(0-100, -1=無効)

    // 設定：回転
    public static boolean cfgLandEnab = false;      // true=再生時に画面縦固定を無効にする
    public static boolean cfgLandIfLk = true;       // true=本体がロックされていたら(機能し)ない(*)
    public static boolean cfgLandLeft = false;      // true=左回転の連続再生に対応する(*)

    // 設定：音声
    public static boolean cfgVolAlter = true;       // true=音量ボタンで代替する
    public static boolean cfgFadeNavi = false;      // true=停止中に操作パネルをフェードする(*)
    public static boolean cfgVolButto = false;      // true=再生開始時に音量最大でセットする(*)
    public static boolean cfgMuteButt = false;      // true=再生開始時にミュートでセットする(*)
    public static boolean cfgMuteSlow = true;       // true=開始位置ではミュートを外さない(*)

    // 設定：シーク
    public static boolean cfgSeekThum = true;       // true=シーク位置を画面に表示する
    public static boolean cfgSeekPrev = false;      // true=再生中に前後逆方向でポーズする
    public static boolean cfgSeekMute = true;       // true=ドラッグ始点ではミュートを無効にする(*)
    public static boolean cfgSwipIcon = true;       // true=スワイプ中にアイコンを表示する(*)
    public static int     cfgSwipSens = -1;         // スワイプの感度設定(0-100, -1=自動)
    public static int     cfgSeekMode = -1;         // 矢印シーク時の単位(-1=初期値, 1-20=秒数)

    // 設定：ABリピート
    public static boolean cfgEnaABRep = true;       // true=ABリピート有効にする(*)
    public static boolean cfgABAutoOn = true;       // true=起動時にAB位置からリピート再生にする(*)
    public static boolean cfgABReplay = true;       // true=ABリピートで履歴に残す

    // 設定：章・目印
    public static boolean cfgEnaIndex = true;       // true=章・目印を有効にする
    public static boolean cfgIxReplay = true;       // true=章・目印で履歴に残す
    public static boolean cfgSBAlways = false;      // true=シークバーを常に表示する(*)

    // 設定：ホットスポット
    public static boolean cfgEnaHotSp = true;       // true=ホットスポットを有効にする(*)
    public static boolean cfgHotRotat = true;       // true=ホットスポットで縦回転、奇数で繰り返す
    public static boolean cfgHotRight = false;      // true=ホットスポットで右回転する

    // 設定：メディアキー
    public static boolean cfgMediaKey = false;      // true=ヘッドフックでタンザクを起動する
    public static boolean cfgHeadHook = true;       // true=ヘッドホンフックするとポーズ/再生に切り替え
    public static boolean cfgSwapPrev = false;      // true=上・左キーのキーコードを入れ替え(*)
    public static boolean cfgSwapNext = false;      // true=下・右キーのキーコードを入れ替え(*)
}
