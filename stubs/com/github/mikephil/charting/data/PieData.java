// Stand-in for the MPAndroidChart library (v2 API), written for this project.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** The x-value labels of a pie plus its one data set, and how value texts look. */
public class PieData {
  private final List<String> xVals;
  private final PieDataSet dataSet;
  private ValueFormatter valueFormatter;
  private float valueTextSize = 13f;
  private Typeface valueTypeface;
  private int valueTextColor = Color.BLACK;

  public PieData(List<String> xVals, PieDataSet dataSet) {
    this.xVals = xVals != null ? xVals : new ArrayList<String>();
    this.dataSet = dataSet;
  }

  public void setValueFormatter(ValueFormatter formatter) {
    this.valueFormatter = formatter;
  }

  /** Text size in dp. */
  public void setValueTextSize(float size) {
    this.valueTextSize = size;
  }

  public void setValueTypeface(Typeface typeface) {
    this.valueTypeface = typeface;
  }

  public void setValueTextColor(int color) {
    this.valueTextColor = color;
  }

  public List<String> getXVals() {
    return xVals;
  }

  public PieDataSet getDataSet() {
    return dataSet;
  }

  /** May be null (the chart then uses its own number format). */
  public ValueFormatter getValueFormatter() {
    return valueFormatter;
  }

  public float getValueTextSize() {
    return valueTextSize;
  }

  public Typeface getValueTypeface() {
    return valueTypeface;
  }

  public int getValueTextColor() {
    return valueTextColor;
  }
}
