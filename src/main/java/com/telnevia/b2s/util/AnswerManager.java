package com.telnevia.b2s.util;

import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevia.b2s.view.ClickableUnderlineSpan;

import java.util.ArrayList;

import app.frame.PageHost;

/**
 * The blanks of a fill-in or word-order question. setup shows a sentence template in a TextView,
 * each "[word]" of it as a blank (a ClickableUnderlineSpan as wide as the word, "-" standing for
 * a space); the blanks are then filled by index (setAnswer) or in order (addAnswer), and
 * getAnswer joins what they hold with commas in blank order. A blank is empty while its label is
 * empty; its tag holds the option view that filled it.
 */
public class AnswerManager {

    /** The blank being typed into (fill-in by keyboard), -1 until one is tapped. */
    public int currentIndex = -1;

    private TextView textView;
    private ArrayList<ClickableUnderlineSpan> blanks = new ArrayList<ClickableUnderlineSpan>();

    public void setup(ClickableUnderlineSpan.SimpleClickListener listener, TextView view, String template) {
        textView = view;
        blanks.clear();
        currentIndex = -1;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (template != null) {
            int pos = 0;
            while (pos < template.length()) {
                int open = template.indexOf('[', pos);
                int close = open < 0 ? -1 : template.indexOf(']', open + 1);
                if (open < 0 || close < 0) {
                    sb.append(template.substring(pos));
                    break;
                }
                sb.append(template.substring(pos, open));
                String word = template.substring(open + 1, close).replace('-', ' ');
                if (word.length() == 0) {
                    word = " ";
                }
                ClickableUnderlineSpan span = new ClickableUnderlineSpan();
                span.setText(word);
                span.position = blanks.size();
                span.simpleListener = listener;
                int start = sb.length();
                sb.append(word);
                sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                blanks.add(span);
                pos = close + 1;
            }
        }
        if (view != null) {
            view.setText(sb);
            view.setMovementMethod(ClickableUnderlineSpan.linkMovement);
        }
    }

    /** Puts answer (and the option view that gave it) into blank index. */
    public void setAnswer(String answer, View option, int index) {
        updateAnswer(answer, option, index, true);
    }

    /**
     * Puts answer and option into blank index; redraw false leaves the TextView to be redrawn
     * later. An index outside the blanks changes nothing.
     */
    public void updateAnswer(String answer, View option, int index, boolean redraw) {
        if (index < 0 || index >= blanks.size()) {
            return;
        }
        ClickableUnderlineSpan span = blanks.get(index);
        span.label = answer;
        span.tag = option;
        if (redraw && textView != null) {
            textView.invalidate();
        }
    }

    /** Puts answer into the first empty blank and answers its index, or -1 when none is empty. */
    public int addAnswer(String answer, View option) {
        int index = nextEmptyIndex();
        if (index != -1) {
            setAnswer(answer, option, index);
        }
        return index;
    }

    /** The first empty blank, or -1 when every blank holds an answer. */
    public int nextEmptyIndex() {
        for (int i = 0; i < blanks.size(); i++) {
            if (TextUtils.isEmpty(blanks.get(i).label)) {
                return i;
            }
        }
        return -1;
    }

    /** What the blanks hold, in order, joined with commas (an empty blank gives ""). */
    public String getAnswer() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < blanks.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            String label = blanks.get(i).label;
            if (label != null) {
                sb.append(label);
            }
        }
        return sb.toString();
    }

    /**
     * Where blank span is drawn in view, in the view's own coordinates (padding and scroll
     * counted).
     */
    public RectF getSpanRect(TextView view, ClickableUnderlineSpan span) {
        RectF rect = new RectF();
        Layout layout = view.getLayout();
        if (layout == null || !(view.getText() instanceof Spanned)) {
            return rect;
        }
        Spanned text = (Spanned) view.getText();
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        if (start < 0) {
            return rect;
        }
        int line = layout.getLineForOffset(start);
        float left = layout.getPrimaryHorizontal(start);
        float right = layout.getLineForOffset(end) == line ? layout.getPrimaryHorizontal(end) : layout.getLineRight(line);
        if (right <= left) {
            right = layout.getLineRight(line);
        }
        float dx = view.getTotalPaddingLeft() - view.getScrollX();
        float dy = view.getTotalPaddingTop() - view.getScrollY();
        rect.set(left + dx, layout.getLineTop(line) + dy, right + dx, layout.getLineBottom(line) + dy);
        return rect;
    }

    /**
     * Lays the edit box over rect of target (both under the same window), shows it with the
     * keyboard, and puts the cursor at the end of its text.
     */
    public void placeEditText(PageHost host, TextView target, EditText input, RectF rect) {
        int[] targetPos = new int[2];
        int[] parentPos = new int[2];
        target.getLocationInWindow(targetPos);
        View parent = (View) input.getParent();
        if (parent != null) {
            parent.getLocationInWindow(parentPos);
        }
        ViewGroup.LayoutParams lp = input.getLayoutParams();
        if (lp != null && rect.width() > 0) {
            lp.width = (int) rect.width();
            input.setLayoutParams(lp);
        }
        input.setX(targetPos[0] - parentPos[0] + rect.left);
        input.setY(targetPos[1] - parentPos[1] + rect.top);
        input.setVisibility(View.VISIBLE);
        input.setSelection(input.getText().length());
        if (host != null) {
            host.setKeyboardVisible(true, input);
        } else {
            input.requestFocus();
        }
    }
}
