/*
 * Holds the small control panel: an A-B repeat checkbox, a previous button, a play/pause button
 * and a spacer, all inflated from view_mini. The owner sets one click listener for all three
 * controls and a long-click listener for play, then drives the panel's state through setCheckedAB,
 * setEnabledAB and showPauseButton. onChangedConfig reads the screen orientation and hands it to
 * onRotatedScreen. onRotatedScreen uses G.cfgHotRotat and G.cfgHotRight to choose whether the row
 * is laid out vertically or horizontally and which corner it sits in.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

//==============================================================================
// ミニ パネルの View
//==============================================================================
public class ViewMini extends FrameLayout {
	private LinearLayout layoutMiniRoot = null;
	private CheckBox     checkBoxAB = null;
	private ImageButton  imageButtonPrev = null;
	private ImageButton  imageButtonPlay = null;
	private FrameLayout  layoutMiniSpac = null;

	//==============================================================================
	// コンストラクタ
	//==============================================================================
	public ViewMini(Context context) {
		this(context, null);
	}
	public ViewMini(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewMini(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// レイアウト適用
		View root = LayoutInflater.from(context).inflate(R.layout.view_mini, this);
		
		// リソースID取得
		layoutMiniRoot = (LinearLayout)root.findViewById(R.id.linearLayoutMiniRoot);
		// The A-B checkbox starts disabled and invisible. It appears only once setEnabledAB(true)
		// is called.
		checkBoxAB     = (CheckBox)root.findViewById(R.id.checkBoxAB);
		checkBoxAB.setFocusable(false);
		checkBoxAB.setEnabled(false);
		checkBoxAB.setVisibility(View.INVISIBLE);
		imageButtonPrev = (ImageButton)root.findViewById(R.id.imageButtonPrevSpot);
		imageButtonPlay = (ImageButton)root.findViewById(R.id.imageButtonPlaySpot);
		// The panel buttons never take focus, so they only react to touch.
		imageButtonPrev.setFocusable(false);
		imageButtonPlay.setFocusable(false);
		layoutMiniSpac = (FrameLayout)root.findViewById(R.id.frameLayoutMiniSpace);
		
		// 当たり判定を広げる
        MyUty.enlargeHitRect(
        	checkBoxAB,
        	R.dimen.checkbox_width,
        	R.dimen.panel_height
        );
		
		// 環境設定による変更
		onChangedConfig();
	}
	
	//==============================================================================
	// リスナの設定
	//==============================================================================
	public void setOnClick(OnClickListener listener) {
		// The same listener receives clicks from all three controls.
		checkBoxAB.setOnClickListener(listener);
		imageButtonPrev.setOnClickListener(listener);
		imageButtonPlay.setOnClickListener(listener);		
	}
	/**
	 * Only the play button reacts to long clicks.
	 */
	public void setOnLongClick(OnLongClickListener listener) {
		imageButtonPlay.setOnLongClickListener(listener);
	}
	
	//==============================================================================
	// チェックボックスの設定
	//==============================================================================
	public void setCheckedAB(boolean checked) {
		checkBoxAB.setChecked(checked);
	}
	
	//==============================================================================
	// 区間リピート ボタンの表示切替
	//==============================================================================
	public void setEnabledAB(boolean enabled) {
		checkBoxAB.setEnabled(enabled);
		// Disabling the checkbox leaves its visibility as it is. Once the checkbox has been shown,
		// it stays visible but greyed out.
		if (enabled) checkBoxAB.setVisibility(View.VISIBLE);
	}
	
	//==============================================================================
	// 再生・ポーズ ボタンの表示切替
	//==============================================================================
	public void showPauseButton(boolean flag) {
		if (flag) {
			// true shows the pause icon and false shows the play icon, so the caller passes
			// whether playback is running.
			imageButtonPlay.setImageResource(R.drawable.select_pause);
		} else {
			imageButtonPlay.setImageResource(R.drawable.select_play);
		}
	}
	
	//==============================================================================
	// 設定変更時の対応
	//==============================================================================
	public void onChangedConfig() {
		boolean landscape = MyUty.isLandscape(this);
		onRotatedScreen(landscape);
	}

	//==============================================================================
	// ミニ パネルの表示方向
	//==============================================================================
	@SuppressLint("RtlHardcoded")
	public void onRotatedScreen(boolean landscape) {
		// The column layout is used only when hot rotation is on and the screen is landscape. In
		// the column layout the spacer is GONE and gives up its space. In the row layout it is
		// INVISIBLE, so it still takes its place in the row.
		if (G.cfgHotRotat && landscape) {
			layoutMiniRoot.setOrientation(LinearLayout.VERTICAL);
			layoutMiniSpac.setVisibility(View.GONE);
		} else {
			layoutMiniRoot.setOrientation(LinearLayout.HORIZONTAL);
			layoutMiniSpac.setVisibility(View.INVISIBLE);
		}
		// The gravity is built from a horizontal bit and a vertical bit. For example, with
		// cfgHotRight and cfgHotRotat both set in landscape, it becomes RIGHT | CENTER_VERTICAL.
		// With cfgHotRotat off it is always BOTTOM, whatever the orientation.
		int g = 0;
		if (G.cfgHotRight) {
			g |= Gravity.RIGHT;
		} else {
			g |= Gravity.LEFT;
		}
		if (G.cfgHotRotat) {
			g |= landscape ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
		} else {
			g |= Gravity.BOTTOM;
		}
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)layoutMiniRoot.getLayoutParams();
		// Writes the gravity into the root's existing FrameLayout params. If the root has no
		// params yet, nothing is changed.
		if (flp != null) flp.gravity = g;
	}
}
