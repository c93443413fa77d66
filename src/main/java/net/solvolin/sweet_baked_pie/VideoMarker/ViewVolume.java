/*
 * Shows a volume bar and mute icons for the music stream and keeps them in step with AudioManager.
 * A user drag on the bar sets the stream volume directly. adjustVolume, toggleMute and setMute
 * instead change the volume through AudioManager. When G.cfgVolAlter is true they refresh the bar
 * and icon here; when it is false they show the system volume panel instead. Mute handling exists
 * only from Android M on: below it the mute calls do nothing and isMuted returns false.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

// カスタム再生音量ビュー
public class ViewVolume extends FrameLayout {

  // 対象ストリームタイプ
  static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

  // View
  private MyFadeOut myFadeOut = null;
  private LinearLayout layoutVolumeRoot = null;

  // 各種参照
  private AudioManager audioManager = null;
  private SeekBar seekBarVol = null;
  private ImageView imageViewM0 = null;
  private ImageView imageViewM1 = null;

  // SeekBar通知をフック
  private SeekBar.OnSeekBarChangeListener seekHdr = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags act, so the setProgress calls in updateSeekBar do not feed back into
      // setStreamVolume.
      if (fromUser) {
        audioManager.setStreamVolume(STREAM_TYPE,
          progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Mute解除
        if (progress > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) setMute23(false, false);
        // Runs after the unmute above, so the icon shows the mute state that results from the
        // drag.
        updateMuteIcon();
        myFadeOut.restart();
      }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
  };

  ///////////////////////////////////////////////////////////////////////////////
  // コンストラクタ群

  public ViewVolume(Context context) {
    this(context, null);
  }
  public ViewVolume(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  public ViewVolume(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // レイアウト
    View root = LayoutInflater.from(context).inflate(R.layout.view_volume, this);
    // フェードアウト用クラス
    myFadeOut = new MyFadeOut(root, 1500L);
    // View物
    layoutVolumeRoot = (LinearLayout) root.findViewById(R.id.linearLayoutVolumeRoot);
    // 音量の割り振り
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The bar's max is the stream's maximum index, so progress and volume index map one to one:
    // progress 7 on a 15-step stream is index 7.
    int max = audioManager.getStreamMaxVolume(STREAM_TYPE);
    // SeekBar
    seekBarVol = (SeekBar) root.findViewById(R.id.seekBarVol);
    seekBarVol.setOnSeekBarChangeListener(seekHdr);
    seekBarVol.setClickable(true);
    seekBarVol.setMax(max);
    imageViewM0 = (ImageView) root.findViewById(R.id.imageViewMute0);
    imageViewM1 = (ImageView) root.findViewById(R.id.imageViewMute1);
    // The muted icon starts hidden; from Android M on, updateMuteIcon chooses between the two
    // icons.
    imageViewM1.setVisibility(View.GONE);

    // 色などの設定
    onChangedConfig();
  }

  ///////////////////////////////////////////////////////////////////////////////
  // 公開処理群

  // リスナ登録
  public void setOnFadedOutListener(MyFadeOut.OnFadedOutListener listener) {
    myFadeOut.setOnFadedOutListener(listener);
  }

  // ボリューム調整
  public void adjustVolume(int sign) {
    int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
    // With G.cfgVolAlter false the system volume panel is shown and this view is not refreshed;
    // with it true the panel is left out and the bar and icon are updated below.
    if (! G.cfgVolAlter) flags |= AudioManager.FLAG_SHOW_UI;
    // Only a negative sign lowers the volume; 0 or any positive value raises it.
    int sn = (sign < 0) ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE;
    audioManager.adjustStreamVolume(STREAM_TYPE, sn, flags);
    if (G.cfgVolAlter) {
      updateSeekBar();
      updateMuteIcon();
      myFadeOut.restart();
    }
  }

  // Mute操作
  public void toggleMute() {
    // Below Android M this does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (G.cfgVolAlter) {
        toggleMute23(false); // UI無効
        updateSeekBar();
        updateMuteIcon();
        myFadeOut.restart();
      }
      else {
        toggleMute23(true); // UI有効
      }
    }
  }

  // Mute設定
  public void setMute(boolean muted) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (G.cfgVolAlter) {
        setMute23(muted, false); // UI無効
        updateSeekBar();
        updateMuteIcon();
        myFadeOut.restart();
      }
      else {
        setMute23(muted, true); // UI有効
      }
    }
  }

  // Mute状態取得
  public boolean isMuted() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return isMuted23();
    else return false;
  }

  // コンフィグ変更への対応
  public void onChangedConfig() {
    // Reads layoutVolumeRoot, so the constructor calls this only after the layout fields are
    // found.
    layoutVolumeRoot.setBackgroundColor(G.cfgOpacBack);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // 内部処理群

  // SeekBarの更新
  private void updateSeekBar() {
    int volume = audioManager.getStreamVolume(STREAM_TYPE);
    // Reads the actual stream volume, so the bar also follows changes made through AudioManager
    // rather than by dragging.
    seekBarVol.setProgress(volume);
  }

  // ミュートアイコン切替
  private void updateMuteIcon() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        boolean isMuted = isMuted23();
        imageViewM0.setVisibility((isMuted) ? View.GONE : View.VISIBLE);
        imageViewM1.setVisibility((isMuted) ? View.VISIBLE : View.GONE);
      }
      catch (Exception e) {
        // If the mute query throws, the unmuted icon is shown.
        imageViewM0.setVisibility(View.VISIBLE);
        imageViewM1.setVisibility(View.GONE);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Mute操作（API 23以上のみ）

  // Toggle
  @TargetApi(Build.VERSION_CODES.M)
  private void toggleMute23(boolean useUI) {
    int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
    // The system panel flag is added only when the caller asks for it.
    if (useUI) flags |= AudioManager.FLAG_SHOW_UI;
    int sn = AudioManager.ADJUST_TOGGLE_MUTE;
    audioManager.adjustStreamVolume(STREAM_TYPE, sn, flags);
  }

  // Mute
  @TargetApi(Build.VERSION_CODES.M)
  private void setMute23(boolean muted, boolean useUI) {
    int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
    if (useUI) flags |= AudioManager.FLAG_SHOW_UI;
    int sn = (muted)? AudioManager.ADJUST_MUTE: AudioManager.ADJUST_UNMUTE;
    audioManager.adjustStreamVolume(STREAM_TYPE, sn, flags);
  }

  // Mute状態取得
  @TargetApi(Build.VERSION_CODES.M)
  private boolean isMuted23() {
    return audioManager.isStreamMute(STREAM_TYPE);
  }

}
