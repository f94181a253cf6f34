package com.valnerio.sdk.widget.datetimeview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel items taken from a list of strings. A null list means no items.
 */
public class StringWheelAdapter extends AbstractWheelAdapter {

    private final List<String> values = new ArrayList<String>();

    public StringWheelAdapter(Context context) {
        super(context);
    }

    public void setTheValue(List<String> list) {
        values.clear();
        if (list != null) {
            values.addAll(list);
        }
    }

    @Override
    public int getItemsCount() {
        return values.size();
    }

    /**
     * An index outside the list gives "".
     */
    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= values.size()) {
            return "";
        }
        String text = values.get(index);
        return text == null ? "" : text;
    }
}
