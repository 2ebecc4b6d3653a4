// Stand-in for the MPAndroidChart library (v2 API), written for this project.
package com.github.mikephil.charting.data;

/** One value of a data set, at an x-index (the position of its label in the chart's x-values). */
public class Entry {
  private float val;
  private int xIndex;

  public Entry(float val, int xIndex) {
    this.val = val;
    this.xIndex = xIndex;
  }

  public float getVal() {
    return val;
  }

  public int getXIndex() {
    return xIndex;
  }
}
