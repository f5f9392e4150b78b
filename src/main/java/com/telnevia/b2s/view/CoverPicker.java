package com.telnevia.b2s.view;

/**
 * The picker item that ViewCallbacks reports on (onItemChanged); ViewCallbacks extends its
 * Callback. Written from those two uses alone: nothing else in the app names it.
 */
public class CoverPicker {

    public interface Callback {
    }
}
