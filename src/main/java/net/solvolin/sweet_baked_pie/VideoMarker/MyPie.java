/*
 * Draws a ring-shaped pie menu with one segment per title and maps screen touch points back to a
 * segment index. The constructor builds a Path and a label position for each segment around the
 * origin. onDraw shifts that drawing to (offsetX, offsetY) and rotates it by rotate, values that
 * setWindowOffset supplies. getHitButton inverts the same geometry using the view's position on
 * screen. Bits in mask grey segments out and exclude them from hits, chosenNo picks the
 * highlighted segment, and no touch counts until setShown(true) has been called.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** 扇形のビューを表示するクラス
 */
public class MyPie extends View
{
    // クラス変数
    private String[] titles = null;
    /**
     * Outer radius in pixels; the ring's inner edge is at half this value.
     */
    private float radius = 0;
    private float offsetAngle = 0;
    private float sweepAngle = 0;
    private Paint paintBack = null;
    private Paint paintHigh = null;
    private Paint paintHide = null;
    private Paint paintText = null;
    private Path[] path = null;
    private float[] textPosX = null;
    private float[] textPosY = null;
    /**
     * Reused buffer for getLocationOnScreen, so a touch event allocates no array.
     */
    private int[] location = new int[2];
    private boolean isShown = false;
    private float rotate = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Bit i set means segment i is drawn in the hidden colour and cannot be hit; only bits 0 to 31
     * exist.
     */
    private int mask = 0;
    /**
     * -1 means no segment is highlighted.
     */
    private int chosenNo = -1;

    //---------------------------------------------------------------------
    // コンストラクタ
    public MyPie(Context context, float density, float radius,
            float offsetAngle, float sweepAngle, String[] titles)
    {
        super(context);
        this.titles = titles;
        this.radius = radius;
        this.offsetAngle = offsetAngle;
        this.sweepAngle = sweepAngle;

        // 色
        paintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHigh = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHide = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBack.setColor(MyUty.getColor(context, R.color.back_popup));
        paintHigh.setColor(MyUty.getColor(context, R.color.high_popup));
        paintHide.setColor(MyUty.getColor(context, R.color.hide_popup));
        paintBack.setStyle(Paint.Style.FILL);
        paintHigh.setStyle(Paint.Style.FILL);
        paintHide.setStyle(Paint.Style.FILL);

        // ラベル
        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(Color.BLACK);
        // 14 times the display density, so labels are about 14 dp tall.
        paintText.setTextSize(14 * density);
        paintText.setTextAlign(Paint.Align.CENTER);
        // If any title is longer than 11 characters, every label is squeezed to 65% of its width.
        for (int i = 0; i < titles.length; i++)
        {
            if (titles[i].length() > 11)
            {
                paintText.setTextScaleX(0.65f);
                break;
            }
        }

        // 扇形
        RectF outer = new RectF(-radius, -radius, radius, radius);
        RectF inner = new RectF(-radius / 2, -radius / 2,
            radius / 2, radius / 2);
        int div = titles.length;
        // Each segment gets an equal share of the sweep, for example 180 / 3 = 60 degrees.
        float ang = sweepAngle / div;

        path = new Path[div];
        textPosX = new float[div];
        textPosY = new float[div];
        for (int i = 0; i < div; i++)
        {
            path[i] = new Path();
            // Angles run clockwise from the +x axis with y pointing down, and the added 180 starts
            // segment 0 on the left of the centre. The outer arc is trimmed by 2% of a segment at
            // each end to leave gaps; with offsetAngle 0 and ang 60, segment 0 runs from 181.2 for
            // 57.6 degrees.
            path[i].addArc(outer, offsetAngle + 180 + ang * (i + 0.02f),
                ang * 0.96f);
            // arcTo draws a line from the end of the outer arc to the inner arc, which then runs
            // backwards and is trimmed 4% at each end; filling with drawPath closes the shape.
            path[i].arcTo(inner, offsetAngle + 180 + ang * (i + 0.96f),
                -ang * 0.92f);

            // テキスト位置
            float rad = offsetAngle + 180 + ang * (i + 0.5f);
            double radian = Math.toRadians(rad);
            textPosX[i] = radius * 0.8f * (float)Math.cos(radian);
            textPosY[i] = radius * 0.8f * (float)Math.sin(radian) +
                          radius * 0.07f;
        }
    }

    //---------------------------------------------------------------------
    // ウィンドウ内の座標を指定して扇形を選択する
    public int getHitButton(View view, float ptX, float ptY)
    {
        int no = -1;

        // The do-while(false) lets each failed check break out to the single return with -1.
        do
        {
            // 親ウィンドウと親ビューの移動距離を取得
            if (!isShown)
            {
                break;
            }
            // The view's screen position plus the drawing offset gives the ring centre in the same
            // raw screen coordinates as the touch.
            getLocationOnScreen(location);
            float baseX = location[0];
            float baseY = location[1];
            // The vector points from the touch towards the centre, so its atan2 equals the touch
            // direction plus 180 degrees, which cancels the 180 added when the paths were built.
            float dx = baseX + offsetX - ptX;
            float dy = baseY + offsetY - ptY;

            // タッチした点が一定半径内か調べる
            float work = dx * dx + dy * dy;
            float calc = (float)Math.sqrt(work);
            // Only touches inside the ring itself, between half the radius and the full radius,
            // count.
            if (calc > radius || calc < radius / 2)
            {
                break;
            }

            // タッチした角度からボタンを選択する
            float atan2 = (float)Math.atan2(dy, dx);
            float degree = (float)Math.toDegrees(atan2);
            degree -= offsetAngle + rotate;
            // A single wrap brings most angles into 0 to 360; any value still outside gives an
            // index outside the range, which the next check turns into -1.
            if (degree < 0)
            {
                degree += 360;
            }
            else if (degree >= 360)
            {
                degree -= 360;
            }
            int div = titles.length;
            float ang = sweepAngle / div;
            // For example, with offsetAngle 0, rotate 0 and ang 60, a touch straight above the
            // centre gives atan2 = 90 degrees, so no = 1.
            no = (int)(degree / ang);
            if (no < 0 || no >= div)
            {
                no = -1;
                break;
            }

            // マスクされていないか調べる
            if ((mask & (0x00000001 << no)) != 0)
            {
                no = -1;
            }
        }
        while(false);

        return no;
    }

    //---------------------------------------------------------------------
    // setter
    public void setShown(boolean isShown)
    {
        this.isShown = isShown;
    }

    public void setWindowOffset(float rotate, float offsetX, float offsetY)
    {
        this.rotate = rotate;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setMask(int mask)
    {
        this.mask = mask;
    }

    public void updateHitButton(int no)
    {
        // The view redraws only when the selection changes, so repeated move events over the same
        // segment cost nothing.
        if (no != chosenNo)
        {
            chosenNo = no;
            invalidate();
        }
    }

    //---------------------------------------------------------------------
    // Viewの描画処理
    @Override protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Translating before rotating makes the rotation turn about the pie's centre.
        canvas.translate(offsetX, offsetY);
        canvas.rotate(rotate);

        // 扇形
        for (int i = 0; i < path.length; i++)
        {
            // The masked colour takes priority over the highlight.
            if ((mask & (0x00000001 << i)) != 0)
            {
                canvas.drawPath(path[i], paintHide);
            }
            else if (i == chosenNo)
            {
                canvas.drawPath(path[i], paintHigh);
            }
            else
            {
                canvas.drawPath(path[i], paintBack);
            }
        }

        // テキスト
        for (int i = 0; i < titles.length; i++)
        {
            canvas.drawText(titles[i], textPosX[i], textPosY[i], paintText);
        }
    }
}
