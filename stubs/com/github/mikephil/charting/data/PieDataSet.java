// Stand-in for the MPAndroidChart library (v2 API), written for this project.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** The slices of a pie: one entry per slice, coloured in turn from the colour list. */
public class PieDataSet {
  /** Where the value and label texts of a slice are drawn. */
  public enum ValuePosition {
    INSIDE_SLICE,
    OUTSIDE_SLICE
  }

  private final List<Entry> yVals;
  private final String label;
  private List<Integer> colors = new ArrayList<>();
  private ValuePosition yValuePosition = ValuePosition.INSIDE_SLICE;
  private ValuePosition xValuePosition = ValuePosition.INSIDE_SLICE;

  public PieDataSet(List<Entry> yVals, String label) {
    this.yVals = yVals != null ? yVals : new ArrayList<Entry>();
    this.label = label;
    colors.add(Color.rgb(140, 234, 255));
  }

  public void setColors(List<Integer> colors) {
    this.colors = new ArrayList<>(colors);
  }

  public void setYValuePosition(ValuePosition position) {
    this.yValuePosition = position;
  }

  public void setXValuePosition(ValuePosition position) {
    this.xValuePosition = position;
  }

  public List<Entry> getYVals() {
    return yVals;
  }

  public String getLabel() {
    return label;
  }

  /** The colour for the slice at this index (the colour list repeats). */
  public int getColor(int index) {
    return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
  }

  public ValuePosition getYValuePosition() {
    return yValuePosition;
  }

  public ValuePosition getXValuePosition() {
    return xValuePosition;
  }
}
