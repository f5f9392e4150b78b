/*
 * Shows a verification code as a row of boxes, while an invisible, number-only EditText laid over
 * the row holds the real text. Every edit to that field runs afterTextChanged, which redraws the
 * boxes through showCode and then passes the code to the listener. setText, getText and clear all
 * go through the same field, so the boxes and the listener follow them just as they follow typing.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.frame.ViewHelper;

/**
 * A verification code input: one box per digit over an edit field that takes the typing. Each
 * change is reported with onTextChanged; filling the last box reports onInputComplete with the
 * whole code.
 */
public class CodeInputView extends FrameLayout implements TextWatcher, ViewHelper {

    public interface OnCodeInputListener {
        void onTextChanged(String code);

        void onInputComplete(String code);
    }

    /** The server's SMS codes have six digits. */
    private static final int CODE_LENGTH = 6;
    /**
     * Border of any box other than the one the next digit goes in.
     */
    private static final int COLOR_EMPTY = 0xFFCCCCCC;
    private static final int COLOR_CURRENT = 0xFF07A2EE;

    private EditText editText;
    private TextView[] boxes = new TextView[CODE_LENGTH];
    private OnCodeInputListener listener;

    public CodeInputView(Context context) {
        super(context);
        init(context);
    }

    public CodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextColor(0xFF333333);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            // Each box is 40 by 48 dp with 5 dp on each side, so the row of six needs 300 dp of
            // width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtil.dpToPx(40.0F), DensityUtil.dpToPx(48.0F));
            lp.leftMargin = lp.rightMargin = DensityUtil.dpToPx(5.0F);
            row.addView(box, lp);
            boxes[i] = box;
        }
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The edit field covers the boxes and takes the typing, showing nothing of its own.
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the text at six digits, so setText with a longer code keeps only its first six.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setTextColor(Color.TRANSPARENT);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.addTextChangedListener(this);
        // Added after the row, the field lies on top of it, so a tap anywhere on the boxes focuses
        // the field and opens the number keyboard.
        addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Gives every box its border at once and marks the first box before anything is typed.
        showCode("");
    }

    public void setListener(OnCodeInputListener listener) {
        this.listener = listener;
    }

    /** Puts a code in, as far as the boxes go. */
    public void setText(String code) {
        editText.setText(code);
        // Puts the cursor at the end, so further typing adds digits after the code instead of
        // before it.
        editText.setSelection(editText.length());
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void clear() {
        // Runs afterTextChanged like any edit, so the boxes empty and the listener gets an empty
        // code.
        editText.setText("");
    }

    private void showCode(String code) {
        for (int i = 0; i < CODE_LENGTH; i++) {
            // For code "12", boxes 0 and 1 show 1 and 2 and box 2 gets the blue border; with all
            // six digits no index equals the length, so no box is marked.
            boxes[i].setText(i < code.length() ? String.valueOf(code.charAt(i)) : "");
            GradientDrawable frame = new GradientDrawable();
            frame.setCornerRadius(DensityUtil.dpToPx(4.0F));
            // The box the next digit goes in is marked.
            frame.setStroke(DensityUtil.dpToPx(1.0F), i == code.length() ? COLOR_CURRENT : COLOR_EMPTY);
            boxes[i].setBackgroundDrawable(frame);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String code = s.toString();
        showCode(code);
        if (listener == null) {
            return;
        }
        listener.onTextChanged(code);
        // Fires each time the text reaches six digits, which can happen more than once, for
        // example after a digit is deleted and typed again.
        if (code.length() == CODE_LENGTH) {
            listener.onInputComplete(code);
        }
    }
}
