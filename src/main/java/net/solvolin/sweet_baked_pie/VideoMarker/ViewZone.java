/*
 * Draws a horizontal strip of markers over a 0..max value range: an A-B section, up to three
 * single positions and an optional stop line. Each setter stores a value and invalidates. onDraw
 * maps every value v to x = v * width / max, using the size captured in onMeasure. A value of -1
 * means unset and is not drawn.
 */
package net.solvolin.sweet_baked_pie.VideoMarker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

// カスタムビュー（Zone）
public class ViewZone extends View {

  private Paint paintAB = null; // Zone A-B color
  private Paint paintXX = null; // X color
  private Paint paintZZ = null; // Z color (check ab)
  private Paint paintC1 = null; // C1 color
  private Paint paintC2 = null; // C2 color
  private Paint paintC3 = null; // C3 color

  /**
   * Last positive measured size, kept when a later measure gives zero, so drawing keeps the
   * earlier scale.
   */
  private int sx = 0;
  private int sy = 0;
  private int max = 0;

  /**
   * Section bounds in the same units as max; -1 marks a bound as unset.
   */
  private int sectionMin = -1;
  private int sectionMax = -1;
  private boolean isCheckedAB = false;
  private boolean isFlagStop = false;

  private int positionC1 = -1;
  private int positionC2 = -1;
  private int positionC3 = -1;

  private RectF rectF = new RectF();

  public ViewZone(Context context) {
    this(context, null);
  }

  public ViewZone(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ViewZone(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    float density = dm.density;

    paintAB = new Paint(Paint.ANTI_ALIAS_FLAG);
    paintXX = new Paint(Paint.ANTI_ALIAS_FLAG);
    paintZZ = new Paint(Paint.ANTI_ALIAS_FLAG);
    paintC1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    paintC2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    paintC3 = new Paint(Paint.ANTI_ALIAS_FLAG);

    paintAB.setColor(MyUty.getColor(context, R.color.zone_ab));
    paintXX.setColor(MyUty.getColor(context, R.color.zone_xx));
    paintZZ.setColor(MyUty.getColor(context, R.color.zone_zz));
    paintC1.setColor(MyUty.getColor(context, R.color.zone_c1));
    paintC2.setColor(MyUty.getColor(context, R.color.zone_c2));
    paintC3.setColor(MyUty.getColor(context, R.color.zone_c3));
    paintAB.setStyle(Paint.Style.FILL);
    paintXX.setStyle(Paint.Style.STROKE);
    paintZZ.setStyle(Paint.Style.STROKE);
    paintC1.setStyle(Paint.Style.STROKE);
    paintC2.setStyle(Paint.Style.STROKE);
    paintC3.setStyle(Paint.Style.STROKE);
    // Line widths are 1.5 dp converted to pixels by density, e.g. 3 px at density 2.
    paintXX.setStrokeWidth(1.5f * density);
    paintZZ.setStrokeWidth(1.5f * density);
    paintC1.setStrokeWidth(1.5f * density);
    paintC2.setStrokeWidth(1.5f * density);
    paintC3.setStrokeWidth(1.5f * density);
  }

  @Override
  protected void onMeasure(int measureSpecW, int measureSpecH) {
    int w = MeasureSpec.getSize(measureSpecW);
    int h = MeasureSpec.getSize(measureSpecH);
    debug("onMeasure " + w + "x" + h);
    // A zero width or height leaves the previous sx and sy in place.
    if (w > 0 && h > 0) {
      sx = w;
      sy = h;
    }
    super.onMeasure(measureSpecW, measureSpecH);
  }

  public void setMax(int max) {
    this.max = max;
    invalidate();
  }

  public void setCheckedAB(boolean checked) {
    isCheckedAB = checked;
    invalidate();
  }

  public void setSectionAB(int min, int max) {
    this.sectionMin = min;
    this.sectionMax = max;
    invalidate();
  }

  public void setFlagStop(boolean isFlagStop) {
    this.isFlagStop = isFlagStop;
    invalidate();
  }

  public void setPositionC(int no, int position) {
    switch (no) {
      case 1:
        positionC1 = position;
        break;
      case 2:
        positionC2 = position;
        break;
      case 3:
        positionC3 = position;
        break;
      default:
        // Numbers other than 1 to 3 are ignored, with no redraw.
        return;
    }
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (isInEditMode()) return;
    // Nothing is drawn until size and max are known; the max check also keeps the divisions below
    // from dividing by zero.
    if (sx == 0 || sy == 0 || max == 0) return;
    // With both bounds set, the section is a filled band over the middle 30 percent of the height;
    // with only one set, each set bound is drawn as a full-height line.
    if (sectionMin >= 0 && sectionMax >= 0) {
      rectF.top = 0.35f * sy;
      rectF.bottom = 0.65f * sy;
      // Casting the first operand makes the whole product float, so a large position times the
      // width does not overflow int; e.g. sectionMin 15000, sx 600 and max 60000 give x = 150.
      rectF.left = (float) sectionMin * sx/max;
      rectF.right = (float) sectionMax * sx / max;
      canvas.drawRect(rectF, paintAB);
      // The full-height line at the section's right edge appears only when both the A-B check and
      // the stop flag are set.
      if (isCheckedAB && isFlagStop) {
        canvas.drawLine(rectF.right, 0f*sy, rectF.right, 1f * sy, paintZZ);
      }
    }
    else {
      if (sectionMin >= 0) {
        float x = (float) sectionMin * sx / max;
        canvas.drawLine(x, 0f * sy, x, 1f * sy, paintXX);
      }
      if (sectionMax >= 0) {
        float x = (float) sectionMax * sx / max;
        canvas.drawLine(x, 0f * sy, x, 1f * sy, paintXX);
      }
    }
    // The three markers get shorter in drawing order: full height, then 10 to 90 percent, then 20
    // to 80 percent. Where they share an x, the ends of the earlier lines still show past the
    // later ones.
    if (positionC1 >= 0) {
      float x = (float) positionC1*sx/max;
      canvas.drawLine(x, 0f*sy, x, 1f*sy, paintC1);
    }
    if (positionC2 >= 0) {
      float x = (float) positionC2*sx/max;
      canvas.drawLine(x, 0.1f*sy, x, 0.9f*sy, paintC2);
    }
    if (positionC3 >= 0) {
      float x = (float) positionC3*sx/max;
      canvas.drawLine(x, 0.2f*sy, x, 0.8f*sy, paintC3);
    }
  }

  private void debug(String msg) {
  }

}
