/*
 * Holds three clip index buttons, inflated from view_spot, that start disabled. The owner sets one
 * click listener for all three and enables each button by number through setEnabledClip.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

//==============================================================================
// CLIP スポット・パネルの View
//==============================================================================
public class ViewSpot extends FrameLayout {
	private Button buttonIndex1 = null;
	private Button buttonIndex2 = null;
	private Button buttonIndex3 = null;

	//==============================================================================
	// コンストラクタ
	//==============================================================================
	public ViewSpot(Context context) {
		this(context, null);
	}
	public ViewSpot(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewSpot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// レイアウト適用
		View root = LayoutInflater.from(context).inflate(R.layout.view_spot, this);
		
		// リソースID取得
		buttonIndex1 = (Button)root.findViewById(R.id.buttonIndex1);
		buttonIndex2 = (Button)root.findViewById(R.id.buttonIndex2);
		buttonIndex3 = (Button)root.findViewById(R.id.buttonIndex3);
		// The buttons never take focus and only react to touch.
		buttonIndex1.setFocusable(false);
		buttonIndex2.setFocusable(false);
		buttonIndex3.setFocusable(false);
		
		// 初期設定
		buttonIndex1.setEnabled(false);
		buttonIndex2.setEnabled(false);
		buttonIndex3.setEnabled(false);
	}
	
    //==============================================================================
	// リスナの設定
	//==============================================================================
	public void setOnClick(OnClickListener listener) {
		// A single listener receives clicks from all three buttons.
		buttonIndex1.setOnClickListener(listener);
		buttonIndex2.setOnClickListener(listener);
		buttonIndex3.setOnClickListener(listener);
	}
	
	//==============================================================================
	// 表示切替
	//==============================================================================
	public void setEnabledClip(int no, boolean enabled) {
		// The numbers are 1-based: 1, 2 and 3 select buttonIndex1 to 3. Any other number is
		// silently ignored.
		switch (no) {
		case 1: buttonIndex1.setEnabled(enabled); break;
		case 2: buttonIndex2.setEnabled(enabled); break;
		case 3: buttonIndex3.setEnabled(enabled); break;
		}
	}
}
