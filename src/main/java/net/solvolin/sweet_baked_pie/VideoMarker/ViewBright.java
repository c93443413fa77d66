/*
 * Shows a brightness bar that sets this activity window's screen brightness, plus a check box that
 * returns the window to the system level. The bar maps progress 0–254 to brightness
 * (progress+1)/255. adjustBrightness reads the window's current value, or the system setting when
 * the window follows it, back into the bar and the check box. Every change through either control
 * restarts myFadeOut, and onChangedConfig reapplies the background from G.cfgOpacBack. The context
 * must be an Activity, because its window is the one that gets changed.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 *  輝度バー
 */

public class ViewBright extends FrameLayout {
	private ContentResolver resolv = null;
	private Window          window = null;
	private MyFadeOut     myFadeOut = null;
	private LinearLayout    layoutBrightRoot = null;
	private SeekBar         seekBarBri   = null;
	private CheckBox        checkBoxBri  = null;

	/**
	 *  バー構築
	 */
	public ViewBright(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		resolv = context.getContentResolver();
		window = ((Activity)context).getWindow();
		// インストール
		LayoutInflater lif = LayoutInflater.from(context);
		View view = lif.inflate(R.layout.view_bright, this);
		// フェードアウタ
		myFadeOut = new MyFadeOut(view,2000L);
		// 変更直後に使用するリソース
		layoutBrightRoot = (LinearLayout)view.findViewById(R.id.linearLayoutBrightRoot);
		seekBarBri  = (SeekBar)view.findViewById(R.id.seekBarBri);
		seekBarBri.setOnSeekBarChangeListener(seekHdr);
		seekBarBri.setClickable(true);
		// Together with the +1 offset used below, this range turns progress 0–254 into levels
		// 1–255.
		seekBarBri.setMax(255-1);		// 0でscreen_brightness無効
		checkBoxBri = (CheckBox)view.findViewById(R.id.checkBoxBri);
		// clickHdr is driven by clicks, not by checked-state changes, so setChecked calls made
		// from code do not trigger it.
		checkBoxBri.setOnClickListener(clickHdr);
		// 変更
		onChangedConfig();				// 設定適用
	}
	public ViewBright(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	public ViewBright(Context context) {
		this(context,null);
	}

	/**
	 *  現在の輝度をバーに反映して表示
	 */
	public void adjustBrightness() {
		int glo = getGlobalBrightness();
		float blo = getBrightness();
		// A negative window value means the window follows the system setting, so the check box is
		// set and the bar shows the system level.
		if(blo < 0) {
			checkBoxBri.setChecked(true);
			seekBarBri.setProgress(glo-1);
		} else {
			if(blo == 0.0f) {
				// 0は設定が無効であり、最小値に置き換える
				blo = 1.0f/255;
			} else if(blo > 1.0f) {
				blo = 1.0f;
			}
			checkBoxBri.setChecked(false);
			// For example, a window value of 0.5 gives (int)127.5 - 1 = 126, which
			// onProgressChanged maps back to 127/255.
			seekBarBri.setProgress((int)(255*blo)-1);
		}

		// フェードアウト設定
		myFadeOut.restart();
	}

	/**
	 *  設定変更時
	 */
	public void onChangedConfig() {
		layoutBrightRoot.setBackgroundColor(G.cfgOpacBack);
	}

	/**
	 *  輝度バー
	 */
	private SeekBar.OnSeekBarChangeListener seekHdr = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress 254 gives 1.0 and progress 0 gives 1/255. Only user drags are applied, so
			// setProgress calls from adjustBrightness and clickHdr do not change the window.
			if(fromUser) {
				// 0は設定が無効であるため progress+1 を使う
				float bri = (float)(progress+1) / 255;
				setBrightness(bri);
				checkBoxBri.setChecked(false);
				myFadeOut.restart();	
			}
		}
	};

	/**
	 *  自動輝度ボタン
	 */
	private OnClickListener clickHdr = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.checkBoxBri:
				if(checkBoxBri.isChecked()) {
					int glo = getGlobalBrightness();
					seekBarBri.setProgress(glo-1);
					// -1 makes the window follow the system brightness. The bar is moved to the
					// system level first, so unchecking later resumes from that level.
					setBrightness(-1.0f);
				} else {
					// 0は設定が無効であるため progress+1 を使う
					int bri = seekBarBri.getProgress();
					setBrightness((float)(bri+1)/255);
				}
				myFadeOut.restart();	
				break;
			}
		}
	};

	/**
	 *  グローバルスクリーン輝度を得る
	 */
	private int getGlobalBrightness() {
		// 255 is the result when reading the setting throws.
		int gLevel = 255;
		try {
			gLevel = Settings.System.getInt(resolv,"screen_brightness");
			if(gLevel < 1) {
				gLevel = 1;				// progress が負にならないように
			} else if(gLevel > 255) {
				// Values above 255 are clamped so the progress stays within the bar's maximum of
				// 254.
				gLevel = 255;
			}
		} catch(Exception e) {
			
		}
		return gLevel;
	}

	/**
	 *  スクリーン輝度を設定
	 */
	private void setBrightness(float bri) {
		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.screenBrightness = bri;
		// The new value takes effect only through setAttributes.
		window.setAttributes(wmlp);
	}

	/**
	 *  スクリーン輝度を得る
	 */
	private float getBrightness() {
		WindowManager.LayoutParams wmlp = window.getAttributes();
		return wmlp.screenBrightness;
	}

}
