/*
 * Holds the title panel, inflated from view_title: a title text area and five small icon views.
 * One click listener serves the text area and all five icons, and only the text area gets the
 * long-click listener. onChangedConfig sets the background colour and, using the configuration
 * flags and the platform version, shows or hides the mute, volume and brightness icons. It is
 * called once from the constructor and again whenever the configuration changes. The imageViewOF
 * icon is never hidden here and keeps the visibility set by the layout.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

//==============================================================================
// タイトル パネルの View
//==============================================================================
public class ViewTitle extends FrameLayout {
	private LinearLayout layoutTitleRoot = null;
	private LinearLayout layoutTitleText = null;
	private TextView    textViewTitle = null;
	private ImageView   imageViewMT = null;
	private ImageView   imageViewVD = null;
	private ImageView   imageViewVI = null;
	private ImageView   imageViewBH = null;
	private ImageView   imageViewOF = null;

	//==============================================================================
	// コンストラクタ
	//==============================================================================
	public ViewTitle(Context context) {
		this(context, null);
	}
	public ViewTitle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// レイアウト適用
		View root = LayoutInflater.from(context).inflate(R.layout.view_title, this);
    	
		// リソースID取得
		layoutTitleRoot = (LinearLayout)root.findViewById(R.id.linearLayoutTitleRoot);
		layoutTitleText = (LinearLayout)root.findViewById(R.id.linearLayoutTitleText);
		// The text area never takes focus, but it still receives the click and long-click
		// listeners.
		layoutTitleText.setFocusable(false);
        textViewTitle   = (TextView)root.findViewById(R.id.textViewTitle);
		imageViewMT     = (ImageView)root.findViewById(R.id.imageViewMute);
		imageViewVD     = (ImageView)root.findViewById(R.id.imageViewVolDec);
		imageViewVI     = (ImageView)root.findViewById(R.id.imageViewVolInc);
		imageViewBH     = (ImageView)root.findViewById(R.id.imageViewBriHalf);
		imageViewOF	    = (ImageView)root.findViewById(R.id.imageViewOF);
		// None of the icons takes focus, so they only react to touch.
		imageViewMT.setFocusable(false);
		imageViewVD.setFocusable(false);
		imageViewVI.setFocusable(false);
		imageViewBH.setFocusable(false);
		imageViewOF.setFocusable(false);

        // 環境設定による変更
		onChangedConfig();
	}
	
	//==============================================================================
	// リスナの設定
	//==============================================================================
	public void setOnClick(OnClickListener listener) {
		// One listener receives clicks from the title text and all five icons.
		layoutTitleText.setOnClickListener(listener);
		imageViewMT.setOnClickListener(listener);
		imageViewVD.setOnClickListener(listener);
		imageViewVI.setOnClickListener(listener);
		imageViewBH.setOnClickListener(listener);
		imageViewOF.setOnClickListener(listener);
	}
	public void setOnLongClick(OnLongClickListener listener) {
		// Only the title text area reacts to long clicks.
		layoutTitleText.setOnLongClickListener(listener);
	}
	
	//==============================================================================
	// タイトルを設定する
	//==============================================================================
	public void setTitle(String title) {
		// Shows the given title text.
		textViewTitle.setText(title);
	}
	
	//==============================================================================
	// 設定変更時の対応
	//==============================================================================
	public void onChangedConfig() {
		// オプション背景色
		layoutTitleRoot.setBackgroundColor(G.cfgOpacBack);

		// ボタンの表示/非表示
		if (G.cfgMuteButt&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The mute icon is shown only when cfgMuteButt is set and the device runs Android 6.0
			// (API 23, VERSION_CODES.M) or later. Otherwise it is GONE.
			imageViewMT.setVisibility(View.VISIBLE);
		} else {
			imageViewMT.setVisibility(View.GONE);
		}
		// One flag, cfgVolButto, shows or hides both volume icons together. GONE removes them from
		// the layout instead of leaving an empty gap.
		int v = G.cfgVolButto ? View.VISIBLE : View.GONE;
		imageViewVD.setVisibility(v);
		imageViewVI.setVisibility(v);
		imageViewBH.setVisibility(G.cfgBrightBu ? View.VISIBLE : View.GONE);
	}
}
