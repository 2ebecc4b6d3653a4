// Stand-in for the MPAndroidChart library (v2 API), written for this project.
package com.github.mikephil.charting.components;

/** The chart's legend (a colour box and label per slice); shown unless disabled. */
public class Legend {
  private boolean enabled = true;

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
