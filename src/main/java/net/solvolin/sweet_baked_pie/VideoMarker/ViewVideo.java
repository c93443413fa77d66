/*
 * Wraps VideoView to add what the base view lacks: a fixed display aspect ratio, audio track
 * choice, looping, playback speed, seeking with a mode, and a completion flag. The prepared,
 * completion and error listener setters register internal hooks with VideoView. Each hook captures
 * the MediaPlayer it is handed, then passes the event on to the caller's listener. Track, loop and
 * speed requests are kept in fields and replayed whenever a hook sees a different MediaPlayer
 * instance. The reflection targets are looked up once in the constructor and reused on each speed
 * or seek call.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.lang.reflect.Method;

// カスタムVideoView
public class ViewVideo extends VideoView {

  ///////////////////////////////////////////////////////////////////////////////
  // フィールド

  // 縦横比指定用
  private int ratioW  = 0;
  /**
   * onMeasure applies a ratio only when both values are positive; the zeros here mean the view
   * keeps the size VideoView measured.
   */
  private int ratioH  = 0;

  // トラック指定用
  private MediaPlayer mMediaPlayer = null;
  /**
   * Set by updateMediaPlayer and null until a prepared, completion or error hook fires, which
   * needs the matching listener setter to have been called first. Until then selectTrack (Jelly
   * Bean and later), setLoop and setPlaybackSpeed return false. A stream number of -1 means no
   * track was chosen.
   */
  private int currentStreamNo = -1;

  // ループ指定用
  private boolean isLoop = false;

  // 再生速度指定用
  static final int KEY_PARAMETER_PLAYBACK_RATE_PERMILLE   = 1300;
  /**
   * Speed in thousandths, so 1000 is normal speed; below Android M the key constant above is sent
   * with this value through the reflected setParameter.
   */
  private int currentSpeed = 1000;

  // Zone表示用
  private boolean isCompleted = false;

  // アップコール参照
  private MediaPlayer.OnPreparedListener prepUpcall   = null;
  private MediaPlayer.OnCompletionListener compUpcall = null;
  private MediaPlayer.OnErrorListener errorUpcall     = null;
  /**
   * buffUpcall never reaches VideoView; buffHdr is attached straight to each captured MediaPlayer
   * in updateMediaPlayer.
   */
  private MediaPlayer.OnBufferingUpdateListener buffUpcall   = null;

  // アップコール用フック
  private MediaPlayer.OnPreparedListener prepHdr =
    new MediaPlayer.OnPreparedListener() {
      // Captures the player before forwarding, so stored track, loop and speed are already
      // replayed when the caller's onPrepared runs.
      @Override
      public void onPrepared(MediaPlayer mp) {
        debug("onPrepared");
        updateMediaPlayer(mp);
        if (prepUpcall != null) {
          prepUpcall.onPrepared(mp);
        }
      }
    };
  private MediaPlayer.OnCompletionListener compHdr =
    new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        debug("onCompletion");
        updateMediaPlayer(mp);
        if (compUpcall != null) {
          compUpcall.onCompletion(mp);
        }
      }
    };
  private MediaPlayer.OnErrorListener errorHdr =
    new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        debug("onError what=" + what);
        updateMediaPlayer(mp);
        // With no caller listener the hook returns false, reporting the error as not handled.
        return (errorUpcall != null) ? errorUpcall.onError(mp, what, extra) : false;
      }
    };
  private MediaPlayer.OnBufferingUpdateListener buffHdr =
    new MediaPlayer.OnBufferingUpdateListener() {
      @Override
      public void onBufferingUpdate(MediaPlayer mp, int percent) {
        debug("onBufferingUpdate");
        if (buffUpcall != null) {
          buffUpcall.onBufferingUpdate(mp, percent);
        }
      }
    };

  // リフレクション用
  private Method setParameter = null;
  /**
   * Each stays null when the API level is outside its range or the lookup throws, and callers read
   * null as "not available".
   */
  private Method seekWithMode = null;

  ///////////////////////////////////////////////////////////////////////////////
  // コンストラクタ群

  public ViewVideo(Context context) {
    this(context, null);
  }

  public ViewVideo(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ViewVideo(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // ユーザ操作を受け付けない
    setClickable(false);
    setEnabled(false);
    setFocusable(false);
    // 縦横比のリセット
    ratioW = 0;
    ratioH = 0;
    // リフレクション
    getMethodSetParameter();
    getMethodSeekWithMode();
  }

  ///////////////////////////////////////////////////////////////////////////////
  // 縦横比指定用

  @Override
  protected void onMeasure(int measureSpecW, int measureSpecH) {
    super.onMeasure(measureSpecW, measureSpecH);
    // getDefaultSize with a zero minimum returns the size the parent offers, for AT_MOST and
    // EXACTLY specs alike, not the video-based size super just set.
    int w = getDefaultSize(0, measureSpecW);
    int h = getDefaultSize(0, measureSpecH);
    debug("onMeasure " + w + "x" + h);
    int w2, h2;
    if (ratioW > 0 && ratioH > 0) {
      // Fits the ratio inside the offered box. With 16:9, w=1080 and h=1920, w2 = min(1080,
      // 16*1920/9 = 3413) = 1080 and h2 = min(1920, 9*1080/16 = 607) = 607, since integer division
      // rounds down.
      w2 = Math.min(w, ratioW * h / ratioH);
      h2 = Math.min(h, ratioH * w / ratioW);
      setMeasuredDimension(w2, h2);
    }
  }

  // 縦横比指定
  public void setAspectRatio(int ratioW, int ratioH) {
    this.ratioW = ratioW;
    this.ratioH = ratioH;
    requestLayout();
  }

  ///////////////////////////////////////////////////////////////////////////////
  // トラック指定用

  // 音声トラック指定
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public boolean selectTrack(int streamNo) {
    boolean result = false;
    // Below Jelly Bean the player is not touched: the number is only stored and the call reports
    // success. From Jelly Bean on, a missing player or a throwing selectTrack returns false and
    // stores nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      if (mMediaPlayer == null) return result;
      try {
        mMediaPlayer.selectTrack(streamNo);
      }
      catch (Exception e) {
        return result;
      }
    }
    currentStreamNo = streamNo; // 保存
    result = true;
    return result;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // ループ指定用

  // ループ指定
  public boolean setLoop(boolean looping) {
    boolean result = false;
    // The loop flag is stored only after the player accepted it, so a failed call leaves the
    // earlier flag for replay.
    if (mMediaPlayer != null) {
      try {
        mMediaPlayer.setLooping(looping);
      }
      catch (Exception e) {
        return result;
      }
      isLoop = looping; // 保存
      result = true;
    }
    return result;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // 再生速度指定用

  // 再生速度指定可能か
  public boolean canSetPlaybackSpeed() {
    // True on Android M and later, where PlaybackParams is used; otherwise true only when the
    // reflective setParameter was found.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || (setParameter != null);
  }

  // 再生速度指定
  @TargetApi(Build.VERSION_CODES.M)
  public boolean setPlaybackSpeed(int permille) {
    boolean result = false;
    if (mMediaPlayer == null) {
      result = false;
    }
    else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PlaybackParams params = new PlaybackParams();
        // Converts thousandths to a factor, e.g. 1500 becomes 1.5f; an exception from the player
        // leaves result false and currentSpeed unchanged.
        params.setSpeed(permille / 1000f);
        try {
          mMediaPlayer.setPlaybackParams(params);
          result = true;
        }
        catch (Exception e) {
        }
      }
      else {
        // Before Android M the raw permille value goes through the reflected setParameter.
        if (invokeSetParameter(permille)) result = true;
      }
      if (result) {
        currentSpeed = permille; // 保存
      }
    }
    return result;
  }

  // ミュート音量指定
  public void setVolume4Mute(float volume) {
    // Has effect only once a player has been captured; the level is applied to the left and right
    // channels alike.
    if (mMediaPlayer != null) {
      try {
        mMediaPlayer.setVolume(volume, volume);
      }
      catch (Exception e) {
        // 例外にある異常ステートの場合も無視
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // 完了指定用

  // 完了状態取得
  public boolean isCompleted() { return  isCompleted; }
  // 完了設定
  public void onCompleted() { isCompleted = true; }

  ///////////////////////////////////////////////////////////////////////////////
  // オーバライド

  public void start(boolean flag) {
    // Only starting clears the completion flag; pausing keeps it.
    if (flag) {
      super.start();
      isCompleted = false;
    }
    else {
      super.pause();
    }
  }

  @Override
  public void setVideoPath(String path) {
    // Paths are refused; callers must use setVideoURI, which also resets the completion flag.
    throw new RuntimeException("do not use");
  }

  @Override
  public void setVideoURI(Uri uri) {
    super.setVideoURI(uri);
    isCompleted = false;
  }

  @Override
  public void seekTo(int msec) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Mode seeking needs API 26, a non-zero G.cfgSeekMode and a captured player. Every other
      // case falls back to the plain VideoView seek, and so does a failed reflective call.
      if (G.cfgSeekMode == 0) {
        super.seekTo(msec);
      }
      else {
        // シークモード指定でシーク（失敗時は通常シーク）
        if (mMediaPlayer == null) {
          super.seekTo(msec);
        }
        else {
          boolean result = invokeSeekWithMode(msec, G.cfgSeekMode);
          if (! result) super.seekTo(msec);
        }
      }
    }
    else {
      super.seekTo(msec);
    }
  }

  @Override
  public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
    prepUpcall = l;
    // VideoView holds the hook, not l, so passing null keeps the hook registered and only stops
    // the forwarding.
    super.setOnPreparedListener(prepHdr);
  }

  @Override
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
    compUpcall = l;
    super.setOnCompletionListener(compHdr);
  }

  @Override
  public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
    errorUpcall = l;
    super.setOnErrorListener(errorHdr);
  }

  public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
    // The hook reads buffUpcall on every event, so a listener set before or after a player is
    // captured receives events from the next buffering update.
    buffUpcall = l;
    // フック登録はMediaPlayer更新時に実施
  }

  ///////////////////////////////////////////////////////////////////////////////
  // 内部処理群

  // MediaPlayer情報の更新
  private void updateMediaPlayer(MediaPlayer mp) {
    if (mp == null) {
    }
    else {
      // The same instance already got the hook and the replay; only a new instance is processed.
      if (mMediaPlayer == mp) {
        // すでに更新済
      }
      else {
        // Assigned before the replays below, because selectTrack, setLoop and setPlaybackSpeed all
        // act on this field.
        mMediaPlayer = mp;
        // フック登録
        mMediaPlayer.setOnBufferingUpdateListener(buffHdr);
        // 保存している指定値があれば実施
        if (currentStreamNo > 0) selectTrack(currentStreamNo);
        if (isLoop) setLoop(isLoop);
        if (currentSpeed != 1000) {
          boolean result = setPlaybackSpeed(currentSpeed);
          debug("result="+result);
        }
        debug("MP updated");
      }
    }
  }

  // setParameterの保存 (リフレクション)
  private void getMethodSetParameter() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      try {
        setParameter = MediaPlayer.class.getDeclaredMethod("setParameter",
          Integer.TYPE, Parcel.class);
      }
      catch (Exception e) {
        // 例外スルー
      }
    }
  }

  // setParameterの実行 (リフレクション)
  private boolean invokeSetParameter(int permille) {
    boolean result = false;
    if (setParameter != null) {
      // The parcel carries only the permille int and is recycled in finally, whether invoke
      // succeeded or threw.
      Parcel p = Parcel.obtain();
      try {
        p.writeInt(permille);
        // Any failure turns into false, including an access error or an exception inside the
        // called method.
        setParameter.invoke(mMediaPlayer, KEY_PARAMETER_PLAYBACK_RATE_PERMILLE, p);
        result = true;
      }
      catch (Exception e) {
        // 例外スルー
      }
      finally {
        p.recycle();
      }
    }
    return result;
  }

  // seekWithModeの保存 (リフレクション)
  private void getMethodSeekWithMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // Looks up the MediaPlayer.seekTo(long, int) overload that takes a mode.
        seekWithMode = MediaPlayer.class.getDeclaredMethod("seekTo", long.class, int.class);
      }
      catch (Exception e) {
        // 例外スルー
      }
    }
  }

  // seekWithModeの実行 (リフレクション)
  private boolean invokeSeekWithMode(long msec, int mode) {
    boolean result = false;
    if (seekWithMode != null) {
      try {
        // msec and mode are boxed to Long and Integer for invoke; any exception yields false, so
        // seekTo falls back to a plain seek.
        seekWithMode.invoke(mMediaPlayer, msec, mode);
        result = true;
      }
      catch (Exception e) {
        // 例外スルー
      }
    }
    return result;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // 内部補助群

  private void debug(String msg) {
  }

}
