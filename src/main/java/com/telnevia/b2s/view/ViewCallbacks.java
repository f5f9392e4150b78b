/*
 * Extends CoverPicker.Callback with bounds-change and item-change notifications.
 */
package com.telnevia.b2s.view;

public interface ViewCallbacks extends CoverPicker.Callback {
    void onBoundsChanged(int x, int y, int w, int h);

    void onItemChanged(CoverPicker itemView);
}
