package com.valnerio.sdk.widget.datetimeview;

import android.content.Context;

/**
 * Items of a WheelView. Index 0 is the first item; WheelView only asks for indexes below
 * getItemsCount().
 */
public abstract class AbstractWheelAdapter {

    protected final Context context;

    public AbstractWheelAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);
}
