/*
 * Holds the main playback panel, inflated from view_play: previous, rewind, play/pause, forward
 * and next buttons. One click listener serves all five buttons, and the long-click listener is set
 * on rewind, play and forward. showPauseButton swaps the icons of the three middle buttons between
 * playing and paused. onChangedConfig tints the panel background and the button backgrounds from
 * G.cfgOpacBack and G.cfgOpacButt. The constructor calls onChangedConfig once, and the owner calls
 * it again after the configuration changes.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

//==============================================================================
// プレイ パネルの View
//==============================================================================
public class ViewPlay extends FrameLayout {
	private LinearLayout layoutPlayRoot = null;
	private ImageButton imageButtonPrev = null;
	private ImageButton imageButtonRewi = null;
	private ImageButton imageButtonPlay = null;
	private ImageButton imageButtonForw = null;
	private ImageButton imageButtonNext = null;

	//==============================================================================
	// コンストラクタ
	//==============================================================================
	public ViewPlay(Context context) {
		this(context, null);
	}
	public ViewPlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewPlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// レイアウト適用
		View root = LayoutInflater.from(context).inflate(R.layout.view_play, this);
		
		// リソースID取得
		layoutPlayRoot  = (LinearLayout)root.findViewById(R.id.linearLayoutPlayRoot);
		// These lookups assume the view_play layout contains each of these ids with the matching
		// widget type.
		imageButtonPrev = (ImageButton)root.findViewById(R.id.imageButtonPrev);
		imageButtonRewi = (ImageButton)root.findViewById(R.id.imageButtonRew);
		imageButtonPlay = (ImageButton)root.findViewById(R.id.imageButtonPlay);
		imageButtonForw = (ImageButton)root.findViewById(R.id.imageButtonFf);
		imageButtonNext = (ImageButton)root.findViewById(R.id.imageButtonNext);
		// None of the buttons takes focus, so the panel only reacts to touch.
		imageButtonPrev.setFocusable(false);
		imageButtonRewi.setFocusable(false);
		imageButtonPlay.setFocusable(false);
		imageButtonForw.setFocusable(false);
		imageButtonNext.setFocusable(false);
		
		// 環境設定による変更
		onChangedConfig();
	}
	
	//==============================================================================
	// リスナの設定
	//==============================================================================
	public void setOnClick(OnClickListener listener) {
		// A single listener receives clicks from all five buttons.
		imageButtonPrev.setOnClickListener(listener);
		imageButtonRewi.setOnClickListener(listener);
		imageButtonPlay.setOnClickListener(listener);
		imageButtonForw.setOnClickListener(listener);
		imageButtonNext.setOnClickListener(listener);
	}
	public void setOnLongClick(OnLongClickListener listener) {
		// Previous and next get no long-click listener. Only the three middle buttons react to a
		// long press.
		imageButtonRewi.setOnLongClickListener(listener);
		imageButtonPlay.setOnLongClickListener(listener);
		imageButtonForw.setOnLongClickListener(listener);
	}
	
	//==============================================================================
	// 再生・ポーズ ボタンの表示切替
	//==============================================================================
	public void showPauseButton(boolean flag) {
		// While playing, rewind and forward show media icons next to pause. While paused, the same
		// two buttons show step minus and step plus icons next to play.
		if (flag) {
			imageButtonRewi.setImageResource(R.drawable.ic_media_rewi);
			imageButtonPlay.setImageResource(R.drawable.ic_media_pause);
			imageButtonForw.setImageResource(R.drawable.ic_media_forw);
		} else {
			imageButtonRewi.setImageResource(R.drawable.ic_step_minus);
			imageButtonPlay.setImageResource(R.drawable.ic_media_play);
			imageButtonForw.setImageResource(R.drawable.ic_step_plus);
		}
	}
	
	//==============================================================================
	// 設定変更時の対応
	//==============================================================================
	public void onChangedConfig() {
		// オプション背景色
		layoutPlayRoot.setBackgroundColor(G.cfgOpacBack);
		
		// オプションボタン色
        PorterDuffColorFilter sf = new PorterDuffColorFilter(G.cfgOpacButt, PorterDuff.Mode.MULTIPLY);
        // A single MULTIPLY filter multiplies the cfgOpacButt colour into each button's background
        // drawable, tinting all five the same way.
        imageButtonPrev.getBackground().setColorFilter(sf);
        imageButtonRewi.getBackground().setColorFilter(sf);
        imageButtonPlay.getBackground().setColorFilter(sf);
        imageButtonForw.getBackground().setColorFilter(sf);
        imageButtonNext.getBackground().setColorFilter(sf);
	}
}
