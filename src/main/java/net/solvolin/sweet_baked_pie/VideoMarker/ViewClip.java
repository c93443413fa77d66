/*
 * Shows three clip buttons, each paired with an icon and a label, inflated into this frame.
 * Callers attach one shared click listener and one shared long-click listener to all three
 * buttons. Each slot is updated by number through setText, which switches its icon between an add
 * image and a jump image. onChangedConfig applies the colors from G; it runs during construction
 * and can be called again later.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 *  ３つのクリップボタン
 */

public class ViewClip extends FrameLayout {
	private FrameLayout    layoutClipRoot = null;
	private Button         buttonC1 = null;
	private Button         buttonC2 = null;
	private Button         buttonC3 = null;
	private ImageView      imageViewC1 = null;
	private ImageView      imageViewC2 = null;
	private ImageView      imageViewC3 = null;
	private TextView       textViewC1 = null;
	private TextView       textViewC2 = null;
	private TextView       textViewC3 = null;

	/**
	 *  クリップ構築
	 */
	public ViewClip(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// インストール
		LayoutInflater lif = LayoutInflater.from(context);
		View view = lif.inflate(R.layout.view_clip, this);
		// 変更直後に使用するリソース
		layoutClipRoot = (FrameLayout)view.findViewById(R.id.frameLayoutClipRoot);
		buttonC1 = (Button)view.findViewById(R.id.buttonC1);
		buttonC2 = (Button)view.findViewById(R.id.buttonC2);
		buttonC3 = (Button)view.findViewById(R.id.buttonC3);
		// The buttons take no focus; they act only through the listeners set later.
		buttonC1.setFocusable(false);
		buttonC2.setFocusable(false);
		buttonC3.setFocusable(false);
		// 変更後に使用するリソース
		imageViewC1 = (ImageView)view.findViewById(R.id.imageViewC1);
		imageViewC2 = (ImageView)view.findViewById(R.id.imageViewC2);
		imageViewC3 = (ImageView)view.findViewById(R.id.imageViewC3);
		textViewC1 = (TextView)view.findViewById(R.id.textViewC1);
		textViewC2 = (TextView)view.findViewById(R.id.textViewC2);
		textViewC3 = (TextView)view.findViewById(R.id.textViewC3);
		// 表示
		textViewC1.setText(null);
		textViewC2.setText(null);
		textViewC3.setText(null);
		// 色設定
		onChangedConfig();
	}
	public ViewClip(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	public ViewClip(Context context) {
		this(context,null);
	}

	/**
	 *  クリック設定
	 */
	public void setOnClick(OnClickListener listener) {
		// One listener serves all three buttons and receives the pressed button, so it has to tell
		// them apart by that view.
		buttonC1.setOnClickListener(listener);
		buttonC2.setOnClickListener(listener);
		buttonC3.setOnClickListener(listener);		
	}
	public void setOnLongClick(OnLongClickListener listener) {
		buttonC1.setOnLongClickListener(listener);
		buttonC2.setOnLongClickListener(listener);
		buttonC3.setOnLongClickListener(listener);			
	}

	/**
	 *  クリップ番号の表示設定
	 */
	public void setText(int no,String str) {
		TextView  tv;
		ImageView iv;
		switch(no) {
		case 1: tv=textViewC1; iv=imageViewC1; break;
		case 2: tv=textViewC2; iv=imageViewC2; break;
		case 3: tv=textViewC3; iv=imageViewC3; break;
		// Slot numbers are 1 to 3; any other number is ignored without error.
		default: return;
		}
		// null marks an empty slot: the label is cleared and the add icon is shown. Any text shows
		// the jump icon instead.
		if(str==null) {
			tv.setText(null);
			iv.setImageResource(R.drawable.ic_clip_add);
		} else {
			tv.setText(str);
			iv.setImageResource(R.drawable.ic_clip_jmp);
		}
	}

	/**
	 *  設定変更
	 */
	public void onChangedConfig() {
		layoutClipRoot.setBackgroundColor(G.cfgOpacBack);
		// MULTIPLY tints each button background by G.cfgOpacButt, scaling the drawable's colors
		// and alpha rather than replacing them.
		PorterDuffColorFilter filter = new PorterDuffColorFilter(G.cfgOpacButt,PorterDuff.Mode.MULTIPLY);
		// The filter is set on each button's current background drawable, so a background replaced
		// later would not carry it.
		buttonC1.getBackground().setColorFilter(filter);
		buttonC2.getBackground().setColorFilter(filter);
		buttonC3.getBackground().setColorFilter(filter);
	}
}
