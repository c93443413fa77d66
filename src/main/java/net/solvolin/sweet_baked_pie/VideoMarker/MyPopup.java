/*
 * Wraps a MyPie in a PopupWindow and drives it from touches on an anchor view. setAnchorView
 * installs a touch listener whose ACTION_DOWN records the touch x. showAt sizes, rotates and
 * places the pie along the anchor's bottom edge or against its left or right side, and turns
 * hit-testing on. ACTION_MOVE highlights the segment under the finger, ACTION_UP reports it to the
 * OnItemClickListener, and both UP and CANCEL dismiss the popup. wingL, wingR, popupW and popupH
 * are computed once in the constructor and reused by showAt.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/** 画面回転にも対応するポップアップウィンドウのクラス
 */
public class MyPopup
{
    // 定数
    static final int HORIZONTAL = 0;
    static final int LEFT_SIDE = 1;
    static final int RIGHT_SIDE = 2;
    static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    // イベントリスナ
    public interface OnItemClickListener
    {
        /**
         * ownerID is the id of the anchor view that was touched, and index is the zero-based
         * segment number.
         */
        public void onItemClick(int ownerID, int index);
    }
    private OnItemClickListener listener = null;

    // クラス変数
    private float wingL = 0;
    private float wingR = 0;
    private int popupW = 0;
    private int popupH = 0;
    private MyPie myPie = null;
    private PopupWindow popupWindow = null;
    /**
     * The x of the last ACTION_DOWN in the anchor's own coordinates, and -1 until one arrives.
     */
    private int lastX = -1;

    //---------------------------------------------------------------------
    // コンストラクタ
    @SuppressLint({"InflateParams","ClickableViewAccessibility"})
    public MyPopup(Context ctx, float offsetAngle, float sweepAngle,
        int nameArrayID)
    {
        // 文字列
        Resources res = ctx.getResources();
        String[] titles = res.getStringArray(nameArrayID);

        // 大きさ
        float density = res.getDisplayMetrics().density;
        // 128 dp converted to pixels.
        float radius = 128 * density;

        // 幅と高さ
        float lastAngle = offsetAngle + sweepAngle;
        // These are the horizontal offsets of the fan's two ends from the centre; for offsetAngle
        // 30 and sweepAngle 120 they are +0.866r and -0.866r, so popupW is about 1.73r, while
        // popupH is always r.
        wingL = radius * (float)Math.cos(Math.toRadians(offsetAngle));
        wingR = radius * (float)Math.cos(Math.toRadians(lastAngle));
        popupW = (int)(wingL - wingR);
        popupH = (int)(radius);

        // Viewの用意 (FrameLayoutに扇を1個だけ表示)
        FrameLayout root = new FrameLayout(ctx);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(WC, WC);
        root.setLayoutParams(flp);
        myPie = new MyPie(ctx, density, radius, offsetAngle, sweepAngle,
                          titles);
        ViewGroup.LayoutParams lp =
            new ViewGroup.LayoutParams(popupW, popupH);
        // The pie is first laid out at its unrotated size, and showAt rewrites these params for
        // each placement.
        myPie.setLayoutParams(lp);
        root.addView(myPie);

        // PopupWindowの用意
        popupWindow = new PopupWindow(ctx);
        popupWindow.setWidth(WC);
        popupWindow.setHeight(WC);
        // A null background leaves only the pie visible.
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(root);
    }

    //---------------------------------------------------------------------
    // 扇形を選択するリスナをセットする
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    //---------------------------------------------------------------------
    // 起点になるタッチイベントをセットする
    public void setAnchorView(View anchor)
    {
        // This replaces any touch listener the anchor already had.
        anchor.setOnTouchListener(touchHdr);
    }

    // タッチイベントの判定
    private View.OnTouchListener touchHdr = new View.OnTouchListener()
    {
        @Override public boolean onTouch(View view, MotionEvent me)
        {
            switch (me.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                // 押した座標のX値を記憶しておく
                lastX = (int)me.getX();
                break;

            case MotionEvent.ACTION_MOVE: {
                // 指の下にある扇形を選択表示しておく
                float ptX = me.getRawX();
                float ptY = me.getRawY();
                int index = myPie.getHitButton(view, ptX, ptY);
                myPie.updateHitButton(index);
                break; }

            case MotionEvent.ACTION_UP: {
                // 指の下にある扇形のIDをリスナに渡す
                float ptX = me.getRawX();
                float ptY = me.getRawY();
                int index = myPie.getHitButton(view, ptX, ptY);
                // index is -1 for a touch outside the ring, on a masked segment, or while the pie
                // is not shown.
                if (index != -1 && listener != null)
                {
                    listener.onItemClick(view.getId(), index);
                } }

            // ACTION_UP has no break and falls into this case, so a release, like a cancel,
            // dismisses the popup and disables hit-testing until the next showAt.
            case MotionEvent.ACTION_CANCEL:
                if (popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                }
                myPie.setShown(false);
                break;
            }

            // Returning false lets the anchor's own touch handling run as well.
            return false;
        }
    };

    //---------------------------------------------------------------------
    // mask=各ボタンの非表示ビットマスク
    public void showAt(int side, View anchor, int mask)
    {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        float r = 0;
        float ox = 0;
        float oy = 0;

        // ポップアップの表示を一旦消す
        if (popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
        // Turns hit-testing on with the new mask and no highlighted segment.
        myPie.setShown(true);
        myPie.setMask(mask);
        myPie.updateHitButton(-1);

        switch (side)
        {
        // Rotating by 90 turns the fan to open rightwards and swaps width and height; the centre
        // lies on the popup's left edge, wingL down from its top, which puts it at the anchor's
        // vertical middle on its left edge.
        case LEFT_SIDE:
            x = 0;
            y = anchor.getHeight() / 2 + (int)wingL;
            w = popupH;
            h = popupW;
            r = 90;
            ox = 0;
            oy = wingL;
            break;

        case RIGHT_SIDE:
            // Rotating by -90 makes the fan open leftwards; the centre lies on the popup's right
            // edge, which is the anchor's right edge, at the anchor's vertical middle.
            x = anchor.getWidth() - popupH;
            y = anchor.getHeight() / 2 - (int)wingR;
            w = popupH;
            h = popupW;
            r = -90;
            ox = popupH;
            oy = -wingR;
            break;

        default:
            // The centre falls at x + wingL, which equals lastX when the fan is symmetric; y =
            // popupH puts the popup's bottom edge, and with it the centre, on the anchor's bottom
            // edge.
            x = lastX - popupW / 2;
            y = popupH;
            w = popupW;
            h = popupH;
            r = 0;
            ox = wingL;
            oy = popupH;
            break;
        }
        // The pie's own layout params are changed in place before the popup is shown.
        ViewGroup.LayoutParams vglp = myPie.getLayoutParams();
        if (vglp != null)
        {
            vglp.width = w;
            vglp.height = h;
        }
        myPie.setWindowOffset(r, ox, oy);
        // showAsDropDown places the popup's top-left at the anchor's bottom-left plus the offset,
        // so -y moves it upwards.
        popupWindow.showAsDropDown(anchor, x, -y);
        popupWindow.update();
    }
}
