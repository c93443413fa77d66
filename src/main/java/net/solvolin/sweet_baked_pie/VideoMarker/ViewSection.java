/*
 * Holds the A-B section panel, inflated from view_section. It contains a section checkbox, buttons
 * A and B showing the section ends, a frame showing the A-B difference, and a mark button. Clicks
 * are wired to the checkbox, A, B and mark, and long clicks to A, B, the difference frame and
 * mark. The checkbox and mark button start disabled until setEnabledAB(true) is called. The
 * setText methods only write their strings into the widgets. onChangedConfig tints the panel and
 * button backgrounds from the configuration, and the constructor calls it once.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

//==============================================================================
// 拡張説明 パネルの View
//==============================================================================
public class ViewSection extends FrameLayout {
	private LinearLayout layoutSectionRoot = null;
	private CheckBox  checkBox = null;
	private Button    buttonA = null;
	private Button    buttonB = null;
	private FrameLayout layoutDiff = null;
	private TextView  textViewDiff = null;
	private ImageButton  imageButtonMark = null;

	//==============================================================================
	// コンストラクタ
	//==============================================================================
	public ViewSection(Context context) {
		this(context, null);
	}
	public ViewSection(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewSection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// レイアウト適用
		View root = LayoutInflater.from(context).inflate(R.layout.view_section, this);
		
		// リソースID取得
		layoutSectionRoot = (LinearLayout)root.findViewById(R.id.linearLayoutSectionRoot);
		// The checkbox starts disabled and is enabled only through setEnabledAB.
		checkBox = (CheckBox)root.findViewById(R.id.checkBoxEnaAB);
		checkBox.setFocusable(false);
		checkBox.setEnabled(false);
		buttonA  = (Button)root.findViewById(R.id.buttonA);
		buttonB  = (Button)root.findViewById(R.id.buttonB);
		buttonA.setFocusable(false);
		buttonB.setFocusable(false);
		// The difference frame is made clickable so that it can receive the long-click listener,
		// but it never takes focus.
		layoutDiff = (FrameLayout)root.findViewById(R.id.frameLayoutDiffAB);
		layoutDiff.setFocusable(false);
		layoutDiff.setClickable(true);
		textViewDiff = (TextView)root.findViewById(R.id.textViewDiffAB);
		// The mark button starts disabled, like the checkbox. The two are enabled and disabled
		// together.
		imageButtonMark = (ImageButton)root.findViewById(R.id.imageButtonMark);
		imageButtonMark.setFocusable(false);
		imageButtonMark.setEnabled(false);
		
		// 当たり判定を広げる
        MyUty.enlargeHitRect(
    		checkBox,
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
		// The difference frame is left out of the click listener and reacts only to long clicks.
		checkBox.setOnClickListener(listener);
		buttonA.setOnClickListener(listener);
		buttonB.setOnClickListener(listener);
		imageButtonMark.setOnClickListener(listener);
	}
	public void setOnLongClick(OnLongClickListener listener) {
		buttonA.setOnLongClickListener(listener);
		buttonB.setOnLongClickListener(listener);
		layoutDiff.setOnLongClickListener(listener);
		imageButtonMark.setOnLongClickListener(listener);
	}
	
	//==============================================================================
	// チェックボックスの設定
	//==============================================================================
	public void setCheckedAB(boolean checked) {
		checkBox.setChecked(checked);
	}
	
	//==============================================================================
	// 各ボタンの種表示切替
	//==============================================================================
	public void setEnabledAB(boolean enabled) {
		// setEnabledAB switches only the checkbox and the mark button. Buttons A and B stay
		// enabled all the time.
		checkBox.setEnabled(enabled);
		imageButtonMark.setEnabled(enabled);
	}
	
	//==============================================================================
	// ボタンの文字設定
	//==============================================================================
	public void setTextA(String str) {
		// Shows the given text on button A.
		buttonA.setText(str);
	}
	public void setTextB(String str) {
		buttonB.setText(str);
	}
	/**
	 * Shows the given text in the difference frame.
	 */
	public void setTextDiff(String str) {
		textViewDiff.setText(str);
	}
	
	//==============================================================================
	// 設定変更時の対応
	//==============================================================================
	public void onChangedConfig() {
		// オプション背景色
		layoutSectionRoot.setBackgroundColor(G.cfgOpacBack);
		
		// オプションボタン色
        PorterDuffColorFilter sf = new PorterDuffColorFilter(G.cfgOpacButt, PorterDuff.Mode.MULTIPLY);
        // MULTIPLY tints the backgrounds of A, B and mark with cfgOpacButt. The checkbox is not
        // tinted.
        buttonA.getBackground().setColorFilter(sf);
        buttonB.getBackground().setColorFilter(sf);
        imageButtonMark.getBackground().setColorFilter(sf);
	}
}
