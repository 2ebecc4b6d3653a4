/*
 * Chart label formatter for MPAndroidChart that prints values as gigabytes, using the same pattern
 * for data entries and the Y axis.
 */
package com.cyvitia.storage.models;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class GigabyteValueFormatter
        implements ValueFormatter, YAxisValueFormatter {

    protected DecimalFormat formatter;

    public GigabyteValueFormatter(){
        // Uses grouping, up to two decimals and half-even rounding in the default locale. For
        // example, 1234.567 becomes "1,234.57" where a comma groups digits. Values are taken as
        // already in GB.
        formatter = new DecimalFormat("###,###.##");
    }

    @Override
    public String getFormattedValue(float value, Entry entry,
                                    int dataSetIndex, ViewPortHandler viewPortHandler) {

        return formatter.format(value) + " GB";
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return formatter.format(value) + " GB";
    }
}
