// Stand-in for the MPAndroidChart library (v2 API), written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A pie chart: one slice per entry of the data set, sized by its value and filled with the data
 * set's colours, starting at the top and going clockwise. Each slice shows its label (the x-value
 * at the entry's x-index) and its value text through the data's formatter.
 */
public class PieChart extends View {
  private static final String NO_DATA_TEXT = "No chart data available.";

  private PieData data;
  private final Legend legend = new Legend();
  private final ViewPortHandler viewPortHandler = new ViewPortHandler();
  private final DecimalFormat defaultFormat = new DecimalFormat("###,###,##0.0");
  private String description = "";
  private Highlight highlight;
  private boolean usePercentValues;
  private boolean drawHoleEnabled = true;
  private boolean touchEnabled = true;
  private boolean rotationEnabled = true;
  private boolean highlightPerTapEnabled = true;

  private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF oval = new RectF();

  public PieChart(Context context) {
    this(context, null);
  }

  public PieChart(Context context, AttributeSet attrs) {
    super(context, attrs);
    slicePaint.setStyle(Paint.Style.FILL);
    holePaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.CENTER);
  }

  public void setData(PieData data) {
    this.data = data;
    this.highlight = null;
  }

  public PieData getData() {
    return data;
  }

  /** Highlights (pulls out) one slice; null clears the highlight. */
  public void highlightValue(Highlight highlight) {
    this.highlight = highlight;
    invalidate();
  }

  public Legend getLegend() {
    return legend;
  }

  /** Text drawn in the bottom-right corner; empty for none. */
  public void setDescription(String description) {
    this.description = description != null ? description : "";
  }

  /** When true the values passed to the formatter are percentages of the total. */
  public void setUsePercentValues(boolean usePercentValues) {
    this.usePercentValues = usePercentValues;
  }

  /** When true a white hole is drawn in the middle (a donut). */
  public void setDrawHoleEnabled(boolean enabled) {
    this.drawHoleEnabled = enabled;
  }

  /**
   * In this stub these three setters only store their flag, and nothing handles touch; in
   * MPAndroidChart the pie chart takes touch input when enabled, turning when dragged if rotation
   * is enabled and highlighting a slice when tapped if highlight per tap is enabled.
   */
  public void setTouchEnabled(boolean enabled) {
    this.touchEnabled = enabled;
  }

  public void setRotationEnabled(boolean enabled) {
    this.rotationEnabled = enabled;
  }

  public void setHighlightPerTapEnabled(boolean enabled) {
    this.highlightPerTapEnabled = enabled;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth() - getPaddingLeft() - getPaddingRight();
    float height = getHeight() - getPaddingTop() - getPaddingBottom();
    viewPortHandler.setChartDimens(getWidth(), getHeight());
    if (width <= 0 || height <= 0) {
      return;
    }
    PieDataSet dataSet = data != null ? data.getDataSet() : null;
    List<Entry> entries = dataSet != null ? dataSet.getYVals() : null;
    float total = 0f;
    if (entries != null) {
      for (Entry entry : entries) {
        total += Math.abs(entry.getVal());
      }
    }
    if (total <= 0f) {
      textPaint.setColor(Color.rgb(247, 189, 51));
      textPaint.setTextSize(dp(12));
      textPaint.setTypeface(null);
      canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, textPaint);
      return;
    }

    float legendHeight = legend.isEnabled() ? dp(20) : 0f;
    float radius = Math.min(width, height - legendHeight) / 2f - dp(8);
    if (radius <= 0) {
      return;
    }
    float cx = getPaddingLeft() + width / 2f;
    float cy = getPaddingTop() + (height - legendHeight) / 2f;
    float pullOut = dp(6);

    // Slices, clockwise from the top.
    float angle = 270f;
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      float sweep = Math.abs(entry.getVal()) / total * 360f;
      float shift = isHighlighted(entry) ? pullOut : 0f;
      double mid = Math.toRadians(angle + sweep / 2f);
      float dx = (float) Math.cos(mid) * shift;
      float dy = (float) Math.sin(mid) * shift;
      oval.set(cx - radius + dx, cy - radius + dy, cx + radius + dx, cy + radius + dy);
      slicePaint.setColor(dataSet.getColor(i));
      canvas.drawArc(oval, angle, sweep, true, slicePaint);
      angle += sweep;
    }

    float textRadius = radius * 0.6f;
    if (drawHoleEnabled) {
      float holeRadius = radius * 0.5f;
      // This stub draws only the hole; MPAndroidChart's pie chart by default also draws a
      // semi-transparent circle just outside the hole.
      canvas.drawCircle(cx, cy, holeRadius, holePaint);
      textRadius = (radius + holeRadius) / 2f;
    }

    // Value texts and slice labels.
    textPaint.setColor(data.getValueTextColor());
    textPaint.setTextSize(dp(data.getValueTextSize()));
    textPaint.setTypeface(data.getValueTypeface());
    float lineHeight = textPaint.getFontSpacing();
    ValueFormatter formatter = data.getValueFormatter();
    angle = 270f;
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      float sweep = Math.abs(entry.getVal()) / total * 360f;
      double mid = Math.toRadians(angle + sweep / 2f);
      angle += sweep;
      if (sweep == 0f) {
        continue;
      }
      boolean outside = dataSet.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
      float r = outside ? radius + lineHeight : textRadius;
      float x = cx + (float) Math.cos(mid) * r;
      float y = cy + (float) Math.sin(mid) * r;

      float value = usePercentValues ? Math.abs(entry.getVal()) / total * 100f : entry.getVal();
      String valueText = formatter != null
          ? formatter.getFormattedValue(value, entry, 0, viewPortHandler)
          : defaultFormat.format(value) + (usePercentValues ? " %" : "");
      String label = labelOf(entry);
      if (label != null && !label.isEmpty()) {
        canvas.drawText(label, x, y - lineHeight * 0.1f, textPaint);
        canvas.drawText(valueText, x, y + lineHeight * 0.9f, textPaint);
      } else {
        canvas.drawText(valueText, x, y + lineHeight * 0.35f, textPaint);
      }
    }

    if (legend.isEnabled()) {
      drawLegend(canvas, entries, dataSet);
    }
    if (!description.isEmpty()) {
      textPaint.setColor(Color.BLACK);
      textPaint.setTextSize(dp(9));
      textPaint.setTypeface(null);
      textPaint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(description, getWidth() - getPaddingRight() - dp(4),
          getHeight() - getPaddingBottom() - dp(4), textPaint);
      textPaint.setTextAlign(Paint.Align.CENTER);
    }
  }

  private void drawLegend(Canvas canvas, List<Entry> entries, PieDataSet dataSet) {
    float box = dp(8);
    float x = getPaddingLeft() + dp(4);
    float baseline = getHeight() - getPaddingBottom() - dp(6);
    textPaint.setColor(Color.BLACK);
    textPaint.setTextSize(dp(10));
    textPaint.setTypeface(null);
    textPaint.setTextAlign(Paint.Align.LEFT);
    for (int i = 0; i < entries.size(); i++) {
      String label = labelOf(entries.get(i));
      slicePaint.setColor(dataSet.getColor(i));
      canvas.drawRect(x, baseline - box, x + box, baseline, slicePaint);
      x += box + dp(4);
      if (label != null) {
        canvas.drawText(label, x, baseline, textPaint);
        x += textPaint.measureText(label) + dp(10);
      }
    }
    textPaint.setTextAlign(Paint.Align.CENTER);
  }

  private boolean isHighlighted(Entry entry) {
    return highlight != null && highlight.getXIndex() == entry.getXIndex();
  }

  private String labelOf(Entry entry) {
    List<String> xVals = data.getXVals();
    int index = entry.getXIndex();
    return index >= 0 && index < xVals.size() ? xVals.get(index) : null;
  }

  private float dp(float value) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        getResources().getDisplayMetrics());
  }
}
