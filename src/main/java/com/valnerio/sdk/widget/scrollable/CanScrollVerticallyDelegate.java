package com.valnerio.sdk.widget.scrollable;

/**
 * Tells a ScrollableLayout whether its scrolling content can still scroll.
 */
public interface CanScrollVerticallyDelegate {

    /**
     * @param direction negative for up (towards the top), positive for down, as in
     *                  View.canScrollVertically
     */
    boolean canScrollVertically(int direction);
}
