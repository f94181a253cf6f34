package com.valnerio.sdk.widget.datetimeview;

/**
 * Told when the user starts scrolling a wheel and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
