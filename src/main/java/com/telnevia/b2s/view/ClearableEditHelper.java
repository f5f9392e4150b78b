/*
 * Links an EditText with a clear button, and optionally an extra view, so they are visible only
 * while the field has focus and text. A tap on the button empties the field. One of the bind
 * methods must be called before use, and detach removes the listeners again.
 */
package com.telnevia.b2s.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * 可清除编辑框助手
 */
public class ClearableEditHelper implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
    public EditText editText;
    public View clearButton;
    public View extraView;

    /**
     * Both getText and isEmpty trim, so text made only of spaces counts as empty.
     */
    public String getText() {
        return editText.getText().toString().trim();
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    public void bind(View layout, int idETxt, int idClear) {
        editText = (EditText) layout.findViewById(idETxt);
        clearButton = layout.findViewById(idClear);
        attachListeners();
    }

    public void bind(EditText eTxt, View clearView) {
        editText = eTxt;
        clearButton = clearView;
        attachListeners();
    }

    public void bind(View layout, int idETxt, int idClear, int idExtra) {
        editText = (EditText) layout.findViewById(idETxt);
        clearButton = layout.findViewById(idClear);
        extraView = layout.findViewById(idExtra);
        attachListeners();
    }

    public void setText(String string){
        // A null or empty string is ignored rather than clearing the field; onClick is the
        // clearing path.
        if(editText != null && !TextUtils.isEmpty(string)){
            editText.setText(string);
        }
    }

    /**
     * Both views must exist, since a missing id from findViewById makes these calls throw.
     */
    private void attachListeners() {
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this);
        clearButton.setOnClickListener(this);
    }

    public void detach() {
        if (editText != null) {
            editText.removeTextChangedListener(this);
            editText.setOnFocusChangeListener(null);
            editText = null;
        }

        if (clearButton != null) {
            clearButton.setOnClickListener(null);
            clearButton = null;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // The view stays INVISIBLE rather than GONE, so the layout does not shift when it toggles.
        // The extra view follows the clear button.
        if (clearButton == null) return;
        setClearVisible(TextUtils.isEmpty(text) == false);
    }

    @Override
    public void onClick(View v) {
        if (clearButton == null || editText == null) return;
        // Setting the text to empty also triggers afterTextChanged, which would hide the button as
        // well.
        setClearVisible(false);
        editText.setText("");
    }

    private void setClearVisible(boolean visible) {
        int newVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (clearButton.getVisibility() != newVisibility) {
            clearButton.setVisibility(newVisibility);
        }
        if (extraView != null) {
            if (extraView.getVisibility() != newVisibility) {
                extraView.setVisibility(newVisibility);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (clearButton == null || editText == null) return;
        setClearVisible(hasFocus && TextUtils.isEmpty(editText.getText()) == false);
    }
}
