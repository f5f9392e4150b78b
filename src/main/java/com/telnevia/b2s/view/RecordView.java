package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The record view a word page holds. Its page only declares it; it has no members of its own.
 */
public class RecordView extends View {

    public RecordView(Context context) {
        super(context);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
