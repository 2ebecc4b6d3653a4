// Stand-in for the MPAndroidChart library (v2 API), written for this project.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The chart's drawing area, handed to value formatters. */
public class ViewPortHandler {
  private final RectF contentRect = new RectF();

  public RectF getContentRect() {
    return contentRect;
  }

  public void setChartDimens(float width, float height) {
    contentRect.set(0, 0, width, height);
  }
}
