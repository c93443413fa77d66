/*
 * Holds the seek panel, inflated from view_seek: a row with the current and end time texts, a
 * SeekBar, and a ViewZone drawn with it. Every touch on the root layout is forwarded to the
 * SeekBar, so the whole panel acts as the slider. The range and the section, stop and
 * clip-position setters are passed on to the ViewZone, and setMax sets the same maximum on both
 * widgets. setMaximalConsole shows or hides the time texts and the bar backdrop. onChangedConfig
 * re-applies colours and picks the thumb drawable.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

//==============================================================================
// SEEKバー・コントロール・パネルの View
//==============================================================================
public class ViewSeek extends FrameLayout {
	private LinearLayout layoutSeekRoot = null;
	private LinearLayout layoutSeekText = null;
	private FrameLayout  layoutSeekBar  = null;
	private TextView     textViewNow = null;
	private TextView     textViewEnd = null;
	private SeekBar      seekBar = null;
	/**
	 * Receives the same maximum as the SeekBar through setMax. The section and clip positions
	 * should therefore be given in progress units.
	 */
	private ViewZone     viewZone = null;
	
	// SeekBar領域のタッチイベントにこのビューが対応する
	@SuppressLint("ClickableViewAccessibility")
	private OnTouchListener touchHdr = new OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent me) {
			seekBar.dispatchTouchEvent(me);
			return true;
		}
	};

	//==============================================================================
	// コンストラクタ
	//==============================================================================
	public ViewSeek(Context context) {
		this(context, null);
	}
	public ViewSeek(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewSeek(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// レイアウト適用
		View root = LayoutInflater.from(context).inflate(R.layout.view_seek, this);
		
		// リソースID取得
		layoutSeekRoot = (LinearLayout)root.findViewById(R.id.linearLayoutSeekRoot);
		layoutSeekText = (LinearLayout)root.findViewById(R.id.linearLayoutSeekText);
		layoutSeekBar  = (FrameLayout)root.findViewById(R.id.frameLayoutSeekBar);
		textViewNow = (TextView)root.findViewById(R.id.textViewNow);
		textViewEnd = (TextView)root.findViewById(R.id.textViewEnd);
		seekBar = (SeekBar)root.findViewById(R.id.seekBar);
		// The SeekBar never takes focus. It is driven by touch forwarded from the root layout.
		seekBar.setFocusable(false);
		viewZone = (ViewZone)root.findViewById(R.id.viewZone);
		
		// リスナの設定
		layoutSeekRoot.setOnTouchListener(touchHdr);

		// 環境設定による変更
		onChangedConfig();
	}
	
	//==============================================================================
	// リスナの設定
	//==============================================================================
	public void setOnSeek(SeekBar.OnSeekBarChangeListener listener) {
		// The owner receives progress changes, including those caused by the forwarded touches.
		seekBar.setOnSeekBarChangeListener(listener);
	}
	
	//==============================================================================
	// コンソール最大表示
	//==============================================================================
	public void setMaximalConsole(boolean flag) {
		// In maximal mode the time row is shown and the bar gets the background colour. Otherwise
		// the row is GONE and setBackgroundResource(0) removes the bar's background.
		if (flag) {
			layoutSeekText.setVisibility(View.VISIBLE);
			layoutSeekBar.setBackgroundColor(G.cfgOpacBack);
		} else {
			layoutSeekText.setVisibility(View.GONE);
			layoutSeekBar.setBackgroundResource(0);
		}
	}
	
	//==============================================================================
	// テキスト設定
	//==============================================================================
	public void setTextNow(String str) {
		textViewNow.setText(str);
	}
	public void setTextEnd(String str) {
		textViewEnd.setText(str);
	}
	
	//==============================================================================
	// 設定
	//==============================================================================
	public void setProgress(int progress) {
		// Sets the played position on the SeekBar.
		seekBar.setProgress(progress);
	}
	/**
	 * Sets the secondary progress on the SeekBar.
	 */
	public void setSecondary(int progress) {
		seekBar.setSecondaryProgress(progress);
	}
	public void setMax(int max) {
		// Keeps the SeekBar and the ViewZone on one scale. Call this before passing positions to
		// the ViewZone setters.
		seekBar.setMax(max);
		viewZone.setMax(max);
	}
	public void setCheckedAB(boolean checked) {
		// These setters only pass their values on to the ViewZone.
		viewZone.setCheckedAB(checked);
	}
	public void setSectionAB(int min, int max) {
		viewZone.setSectionAB(min, max);
	}
	public void setFlagStop(boolean isFlagStop) {
		viewZone.setFlagStop(isFlagStop);
	}
	public void setPositionC(int no, int position) {
		viewZone.setPositionC(no, position);
	}
	
	//==============================================================================
	// 設定変更時の対応
	//==============================================================================
	public void onChangedConfig() {
		// オプション背景色
		textViewNow.setBackgroundColor(G.cfgOpacBack);
		// The time texts get the background colour on every configuration change, even while their
		// row is hidden.
		textViewEnd.setBackgroundColor(G.cfgOpacBack);
		// Recolored only while the time texts are visible, that is in maximal mode. Otherwise the
		// background is left as setMaximalConsole set it.
		if (layoutSeekText.getVisibility() == View.VISIBLE) {
			layoutSeekBar.setBackgroundColor(G.cfgOpacBack);
		}
		
		// SeekBarの丸ポチ
        Drawable thumb;
        // cfgSeekThum chooses the thumb drawable. A new drawable is fetched and set on every
        // configuration change.
        if (G.cfgSeekThum) {
        	thumb  = MyUty.getDrawable(this, R.drawable.thumb);
        } else {
        	thumb  = MyUty.getDrawable(this, R.drawable.thumb_holo);
        }
    	seekBar.setThumb(thumb);
	}
}
