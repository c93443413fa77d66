/*
 * Places two touch strips on the left and right edges. Pressing a strip pops up an operation panel
 * on that side, and the same finger then slides onto a panel button and lifts to trigger it. The
 * strip keeps receiving the whole gesture, so touchHdr converts each move into panel coordinates
 * and marks the enabled child under the finger as pressed. On release it calls performClick on
 * that child, then clears the pressed states and dismisses the popup. Callers register one click
 * listener with setOnClick and drive the A-B state and the play icon through the setters. On
 * Android Q and later each strip excludes itself from system edge gestures.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 左右スワイプでポップアップするオペレーションバー
 */
@SuppressLint("RtlHardcoded")
public class ViewDrawer extends FrameLayout {
	private static final int WC = LayoutParams.WRAP_CONTENT;
	private Edge edgeL = null;					// edge to open layoutBody
	private Edge edgeR = null;
	private LinearLayout layoutBody = null;
	private FrameLayout layoutBoxAB = null;		// ([A][B])
	private CheckBox    checkBoxAB  = null;
	private ImageButton imageButtonPrev = null;	// [|<]
	private ImageButton imageButtonPlay = null;	// [>||]
	private PopupWindow popupWindow = null;     // popup showing layoutBody

	/**
	 * { Constructor }
	 */
	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public ViewDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// edge
		Resources res = context.getResources();
		int w = (int) res.getDimension(R.dimen.edge_width);
		int h = (int) res.getDimension(R.dimen.edge_height);
		edgeL = new Edge(context, true);
		edgeR = new Edge(context, false);
		edgeL.setClickable(true);
		edgeR.setClickable(true);
		edgeL.setOnTouchListener(touchHdr);
		edgeR.setOnTouchListener(touchHdr);
		// Both strips are centered vertically against their edges and sized by edge_width and
		// edge_height.
		addView(edgeL, new LayoutParams(w, h, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		addView(edgeR, new LayoutParams(w, h, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

		// popup
		LayoutInflater lif = LayoutInflater.from(context);
		// The panel is inflated without a parent because it lives in the PopupWindow, not in this
		// layout.
		View view = lif.inflate(R.layout.view_drawer, null);
		layoutBody = (LinearLayout) view.findViewById(R.id.linearLayoutDrawerBody);

		layoutBoxAB = (FrameLayout) view.findViewById(R.id.frameLayoutBoxAB);
		layoutBoxAB.setFocusable(false);
		layoutBoxAB.setClickable(true);
		// The A-B box is clickable but starts disabled. updateHit skips disabled children, so the
		// box cannot be triggered until setEnabledAB(true) is called.
		layoutBoxAB.setEnabled(false);
		checkBoxAB = (CheckBox) view.findViewById(R.id.checkBoxAB);
		checkBoxAB.setFocusable(false);
		checkBoxAB.setEnabled(false);
		imageButtonPrev = (ImageButton) view.findViewById(R.id.imageButtonPrevSpot);
		imageButtonPlay = (ImageButton) view.findViewById(R.id.imageButtonPlaySpot);
		imageButtonPrev.setFocusable(false);
		imageButtonPlay.setFocusable(false);

		// window
		popupWindow = new PopupWindow(context);
		// The popup sizes itself to the panel's content.
		popupWindow.setWidth(WC);
		popupWindow.setHeight(WC);
		popupWindow.setContentView(view);
	}

	public ViewDrawer(Context context) {
		this(context,null); 
	}
	public ViewDrawer(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	/**
	 * オペレーションボタンのクリックを登録
	 * @param listener
	 */
	public void setOnClick(OnClickListener listener) {
		// During the slide-and-release gesture, these clicks arrive through the performClick calls
		// in updateHit.
		layoutBoxAB.setOnClickListener(listener);
		imageButtonPrev.setOnClickListener(listener);
		imageButtonPlay.setOnClickListener(listener);
	}

	/**
	 * A-Bチェック
	 * @param checked
	 */
	public void setCheckedAB(boolean checked) {
		checkBoxAB.setChecked(checked);
	}

	/**
	 * A-B操作許可
	 * @param enabled
	 */
	public void setEnabledAB(boolean enabled) {
		layoutBoxAB.setEnabled(enabled);
		checkBoxAB.setEnabled(enabled);
	}

	/**
	 * ポーズボタンの表示切換
	 * @param flag
	 */
	public void showPauseButton(boolean flag) {
		if(flag) {
			imageButtonPlay.setImageResource(R.drawable.ic_media_pause);
		} else {
			imageButtonPlay.setImageResource(R.drawable.ic_media_play);
		}
	}

	/**
	 * ウィンドウのセパレーションタッチ判定
	 */
	private View.OnTouchListener touchHdr = new View.OnTouchListener() {
		// These scratch objects are reused on every event. location is shared by showPopup and
		// updateHit, so the strip's position is copied into offsetX and offsetY before it is
		// overwritten.
		private Rect rect = new Rect();
		private int[] location = new int[2];
		private int offsetX = 0;
		private int offsetY = 0;
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent me) {
			final int action = me.getAction();
			switch(action) {
			case MotionEvent.ACTION_DOWN:
				showPopup(view, me);
				break;
			case MotionEvent.ACTION_UP:
				// There is no break here: a release also runs the cancel steps, clearing pressed
				// states and dismissing the popup after any click.
				updateHit(me, true);
			case MotionEvent.ACTION_CANCEL:
				// No child stays pressed into the next popup.
				for(int i = 0; i<layoutBody.getChildCount(); ++i) {
					layoutBody.getChildAt(i).setPressed(false);
				}
				if(popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				updateHit(me, false);
				break;
			}
			// Consuming every event keeps the strip as the target for the rest of the gesture,
			// which is what lets the slide reach the popup's buttons.
			return true;
		}

		/**
		 * Show ViewDrawer popupWindow
		 * @param view
		 * @param me
		 */
		private void showPopup(View view, MotionEvent me){
			// The popup opens on the side of the touched strip with zero offsets. The strip's
			// screen position is then recorded so later touch coordinates can be converted.
			boolean isLeft = ((Edge) view).isLeft();
			int gravity = isLeft?Gravity.LEFT:Gravity.RIGHT;
			popupWindow.showAtLocation(ViewDrawer.this, gravity, 0, 0);	// parent でよいよう
			view.getLocationOnScreen(location);
			offsetX = location[0];
			offsetY = location[1];
		}

		/**
		 * Update pressed by view coords
		 * @param me
		 * @param actionUp
		 */
		private void updateHit(MotionEvent me, boolean actionUp) {
			layoutBody.getLocationOnScreen(location);
			// This converts the touch from strip coordinates to panel coordinates. For example, a
			// strip at screen x 1040, a touch at x 10 and a panel at screen x 900 give 1040 + 10 -
			// 900 = 150, which is then compared with each child's hit rect in the panel's frame.
			int locationX = (int)me.getX() + offsetX - location[0];
			int locationY = (int)me.getY() + offsetY - location[1];
			for(int i = 0; i<layoutBody.getChildCount(); ++i) {
				View child = layoutBody.getChildAt(i);
				boolean pressed = false;
				// Disabled children are never pressed or clicked, and every other child is
				// explicitly unpressed, so only children under the finger look pressed.
				if(child.isEnabled()) {
					child.getHitRect(rect);
					pressed = rect.contains(locationX, locationY);
				}
				child.setPressed(pressed);
				if(pressed && actionUp) {
					// On release, each enabled child containing the point is clicked.
					child.performClick();
				}
			}
		}
	};

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Only GONE dismisses the popup; INVISIBLE leaves a showing popup in place.
		if(visibility == View.GONE && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * ViewDrawer edge
	 */
	private class Edge extends View {
		/**
		 * A plain View used as a touch target. isLeft picks the popup's side, and on Q and later
		 * list holds the single rect registered as a gesture exclusion.
		 */
		private boolean isLeft = false;
		private List<Rect> list = null;
		private Rect rect = null;

		public Edge(Context context, boolean isLeft) {
			super(context);
			this.isLeft = isLeft;
			// rect is added to list once, so onLayout can update it in place and pass the same
			// list each time.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				list = new ArrayList<> ();
				rect = new Rect();
				list.add(rect);
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// システムのバックジェスチャーを無効にする
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && changed) {
				// The rect is in this view's own coordinates.
				rect.left = 0;
				rect.top = 0;
				rect.right = right - left;
				rect.bottom = bottom - top;
				try {
					// The method is looked up by reflection, and any failure is swallowed, leaving
					// the strip without an exclusion but still working as a touch target. The rect
					// is refreshed only when the layout changed.
					Method method = View.class.getMethod("setSystemGestureExclusionRects",List.class);
					method.invoke(this, list);
				} catch (Exception e) {}				
			}
		}

		public boolean isLeft() {
			return isLeft;
		}
	}
}
