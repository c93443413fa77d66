/*
 * Draws a film-strip bitmap that can be slid sideways by a pixel phase, on a background colour
 * taken from the configuration. The constructor decodes the film drawable and starts the view
 * hidden. onMeasure sizes the view to two thirds of the bitmap and records one third as the wrap
 * width, and setPhase keeps the phase inside that width. show reveals or hides the view, and
 * onChangedConfig re-applies the background colour.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

//==============================================================================
// フィルム表示の View
//==============================================================================
public class ViewFilm extends View {
	/**
	 * Decoded once in the constructor. While it is null, measuring uses the default size and
	 * nothing is drawn.
	 */
	private Bitmap bitmap = null;
	/**
	 * Period of the phase, set to one third of the bitmap width by onMeasure. It stays 0 until a
	 * measure pass has run with a bitmap, and setPhase and onDraw do nothing while it is 0.
	 */
	private int width = 0;
    /**
     * Horizontal offset in pixels, kept in the range 0 to width - 1.
     */
    private int phase = 0;
    
	//==============================================================================
	// コンストラクタ
	//==============================================================================
	public ViewFilm(Context context) {
		this(context, null);
	}
	public ViewFilm(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewFilm(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// 初期設定
		setVisibility(View.INVISIBLE);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.film);
		
		// 環境設定による変更
		onChangedConfig();
	}
	
	//==============================================================================
	// サイズ計測
	//==============================================================================
	@Override
	protected void onMeasure(int measureSpecW, int measureSpecH) {
		super.onMeasure(measureSpecW, measureSpecH);
		int w = getDefaultSize(0, measureSpecW);
		int h = getDefaultSize(0, measureSpecH);
		debug("onMeasure " + w + "x" + h);
		if (bitmap != null) {
			// With a 300 px wide bitmap, the view is 200 px wide and width is 100 px. Any phase
			// from 0 to 99 then leaves at least 201 px of bitmap to the right of the view's left
			// edge, so the view is always fully covered.
			w = bitmap.getWidth() * 2 / 3;
			h = bitmap.getHeight();
			setMeasuredDimension(w, h);
			width = bitmap.getWidth() * 1 / 3;
		}
	}
	
	//==============================================================================
	// 描画
	//==============================================================================
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null) {
			if (width != 0) {
				// Shifts the bitmap left by phase pixels, which makes the film look as if it
				// scrolls.
				canvas.drawBitmap(bitmap, -phase, 0, null);
			}
		}
	}
	
	//==============================================================================
	// このViewの表示/非表示
	//==============================================================================
	public void show(boolean flag) {
		if (flag) {
			setVisibility(View.VISIBLE);
			// Each time the view is shown, the film starts from the unshifted position.
			phase = 0;
		} else {
			setVisibility(View.INVISIBLE);
		}
	}
	
	//==============================================================================
	// フェーズ設定
	//==============================================================================
	public void setPhase(int pix) {
		if (width != 0) {
			// Wraps any pixel count into one period. Java's % keeps the sign of pix, so with width
			// 100, pix 250 gives 50 and pix -30 gives -30, which the next line corrects to 70.
			phase = pix % width;
			if (phase < 0) phase += width;
			invalidate();
		}
	}
	
	//==============================================================================
	// 設定変更時の対応
	//==============================================================================
	public void onChangedConfig() {
		// オプション背景色
		setBackgroundColor(G.cfgOpacBack);
	}
	
	//==============================================================================
	// デバッグ
	//==============================================================================
	private void debug(String msg) {
	}
}
