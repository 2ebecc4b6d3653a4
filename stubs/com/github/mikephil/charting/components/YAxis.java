// Stand-in for the MPAndroidChart library (v2 API), written for this project.
package com.github.mikephil.charting.components;

/** A chart's y-axis. Only named as a formatter parameter here; pie charts have none. */
public class YAxis {
}
