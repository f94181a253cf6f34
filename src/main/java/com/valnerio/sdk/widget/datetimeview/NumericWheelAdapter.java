package com.valnerio.sdk.widget.datetimeview;

import android.content.Context;

/**
 * Numbers from min to max; item i shows min + i, formatted when a format is set, followed by the
 * label (e.g. "05月").
 */
public class NumericWheelAdapter extends AbstractWheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;
    private String label;

    public NumericWheelAdapter(Context context) {
        super(context);
    }

    /**
     * format is a String.format pattern such as "%02d".
     */
    public void setData(int min, int max, String format) {
        this.minValue = min;
        this.maxValue = max;
        this.format = format;
    }

    /**
     * Same as setData with no format.
     */
    public void setValue(int min, int max) {
        setData(min, max, null);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int getItemsCount() {
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return "";
        }
        int value = minValue + index;
        String text = format != null ? String.format(format, value) : Integer.toString(value);
        return label != null ? text + label : text;
    }
}
