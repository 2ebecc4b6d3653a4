// Stand-in for the MPAndroidChart library (v2 API), written for this project.
package com.github.mikephil.charting.highlight;

/** A highlighted value: its x-index in the data set. */
public class Highlight {
  private final int xIndex;

  public Highlight(int xIndex) {
    this.xIndex = xIndex;
  }

  public int getXIndex() {
    return xIndex;
  }
}
