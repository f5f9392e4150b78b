/*
 * Drives CodeInputView through the EditText it contains and reads the shown digits back through
 * shown(). Listener calls are recorded in completed and lastChange. The test checks that each
 * digit reaches the boxes and that completion fires once at six digits. It also checks that a
 * seventh digit is dropped, that clear() empties the boxes, and that setText() with six digits
 * completes again.
 */
package com.telnevia.b2s.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeInputViewTest {
    /**
     * onInputComplete appends here, so the list size counts completions and their order.
     */
    private final List<String> completed = new ArrayList<>();
    /**
     * Holds the code from the latest onTextChanged call.
     */
    private String lastChange;

    /**
     * Returns the first direct EditText child, or null if there is none.
     */
    private static EditText editField(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }

    /** The digits the boxes show, left to right. */
    private static String shown(CodeInputView view) {
        // The boxes are the TextViews of the view's first child row; joining their text left to
        // right gives the shown code.
        ViewGroup row = (ViewGroup) view.getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            sb.append(((TextView) row.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    @Test
    public void typingTheLastDigitCompletesTheCodeOnceAndClearEmptiesTheBoxes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CodeInputView view = new CodeInputView(activity);
        activity.setContentView(view);
        view.setListener(new CodeInputView.OnCodeInputListener() {
            @Override
            public void onTextChanged(String code) {
                lastChange = code;
            }

            @Override
            public void onInputComplete(String code) {
                completed.add(code);
            }
        });

        view.requestFocus();
        EditText field = editField(view);
        for (char c : "12345".toCharArray()) {
            field.append(String.valueOf(c));
        }
        assertEquals("12345", shown(view));
        assertEquals("12345", lastChange);
        // Five digits update the text but do not complete the code.
        assertEquals(0, completed.size());

        field.append("6");
        assertEquals("123456", view.getText());
        // The sixth digit completes the code exactly once.
        assertEquals(1, completed.size());
        assertEquals("123456", completed.get(0));

        // a seventh digit does not go in
        field.append("7");
        assertEquals("123456", shown(view));

        view.clear();
        assertEquals("", shown(view));
        assertEquals("", view.getText());
        // clear() also reports "" through onTextChanged.
        assertEquals("", lastChange);

        // a pasted code fills the boxes at once
        view.setText("654321");
        assertEquals("654321", shown(view));
        // Six digits set at once count as a second completion.
        assertEquals(2, completed.size());
        assertEquals("654321", completed.get(1));
    }
}
