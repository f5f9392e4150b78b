/*
 * Shows a sentence built from a word array as styled, tappable text and reports taps to listeners.
 * setTextData and setScore fill parallel arrays; buildKeywords or showPlainText then join the
 * words with spaces into a SpannableStringBuilder, giving each word a span chosen by its score:
 * DicSpan or CoverSpan in keyword mode, KeywordSpan or ForegroundColorSpan in plain mode.
 * onTouchEvent records the touched line and offset on ACTION_DOWN, and the spans' onClick handlers
 * read them later to pick a sub-word or compute the word's on-screen box. One shared SelectBk span
 * marks the current selection, tracked by selectStart and selectEnd. onDraw adds patterned
 * rectangles over CoverSpan ranges and, once initView has run, guide lines.
 */
package com.telnevia.b2s.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.frame.ViewHelper;

import com.telnevia.b2s.R;
import com.gardenor.afast.log.Logger;

import java.io.Closeable;
import java.io.IOException;

/**
 * Implements ViewHelper through initView, which turns on the guide drawing done in onDraw.
 */
public class KeyWordTextView extends TextView implements ViewHelper {
    protected static final String TAG = "KeyWordTextView";

    private int highColor;
    private int midColor;
    private int lowColor;

    /**
     * Index i of texts, subTexts and scores describes the same word, and that index is what
     * DicSpan stores and uses in onClick.
     */
    private String[] texts; // 词
    private String[] subTexts; // 词对应的翻译
    private int[] scores; // 词对应的分数
    private OnKeywordListener keywordListener = null;
    private OnDicListener dicListener = null;
    private boolean underline = true;

    /**
     * Single highlight span shared by all words; created once by setSelectFlag and moved by
     * selectSpan, so at most one word is highlighted at a time.
     */
    private SelectBk selectBk = null;
    private boolean touchEnabled = true;
    /**
     * True in keyword mode, where the highlight is set by DicSpan.onClick and stays after the
     * finger lifts; false means the highlight follows the press and is cleared on release.
     */
    private boolean selectFlag = false;

    /**
     * Character range of the current highlight, with selectStart -1 when there is none;
     * removeFromText resets only selectStart, which is the field the rest of the code checks.
     */
    private int selectStart = -1;
    private int selectEnd = -1;
    /**
     * Line and offset of the last ACTION_DOWN that hit a ClickableSpan; span onClick handlers run
     * later, on release, and read these to know where the word was touched.
     */
    private int selectedLine = -1;
    private int selectedOffset = 0;

    /**
     * Top and bottom of the sample text relative to the baseline (top is negative), measured once
     * in initPaint and used to size the cover rectangles.
     */
    private int textTop;
    private int textBottom;
    private LinearGradient gradient;
    private RectF coverRect;

    public KeyWordTextView(Context context) {
        super(context);
    }

    public KeyWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyWordTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reports no focusable content even though setting a LinkMovementMethod makes the TextView
     * focusable.
     */
    @Override
    public boolean hasFocusable() {
        return false;
    }

    public void setOnKeywordListener(OnKeywordListener lis) {
        this.keywordListener = lis;
    }

    public void setOnDicListener(OnDicListener lis) {
        this.dicListener = lis;
    }

    /**
     * With texts null, buildKeywords and showPlainText return without touching the shown text.
     */
    public void clearData() {
        texts = null;
        subTexts = null;
        scores = null;
    }


    /**
     * Copy of the text paint carrying the patterned shader; stays null until buildKeywords needs
     * it for CoverSpans.
     */
    private Paint paint;
    /**
     * Also used as a sentinel: getScoreColor returns it for low scores in background mode, and
     * buildKeywords then covers the word instead of coloring it.
     */
    private static final int RGB_MASK = 0x00FFFFFF;

    /**
     * Must run before any CoverSpan is drawn, since drawCoverLine uses paint, coverRect, textTop
     * and textBottom, all set here.
     */
    private void initPaint() {
        paint = getPaint();
        coverRect = new RectF();
        Rect rect = new Rect();
        final String str = "TgQyYjJ";
        // Bounds come back relative to the baseline, so rect.top is negative and rect.bottom is
        // the depth below it.
        paint.getTextBounds(str, 0, str.length(), rect);
        textTop = rect.top;
        textBottom = rect.bottom;
        // Copies the paint so the shader set below does not change how the TextView draws its own
        // text.
        paint = new Paint(paint);

        int[] cs = new int[]{
                0xffe6e6e6, 0xffe6e6e6, 0xffacacac, 0xffacacac,
                0xffe6e6e6, 0xffe6e6e6
        };
        float[] ls = new float[]{
                0f, 0.31666666f, 0.33333334f, 0.48333335f,
                0.5f, 1f
        };
        // Neighbouring stops share colors, giving hard bands; the 0,0 to 6,6 vector with REPEAT
        // tiles those bands along the diagonal every 6 pixels in x and y.
        gradient = new LinearGradient(0, 0, 6, 6, cs, ls, Shader.TileMode.REPEAT);

        paint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text is drawn first so cover rectangles and guides end up on top of it.
        super.onDraw(canvas);
        drawCoverSpans(canvas);
        drawGuides(canvas);
    }

    /**
     * Paints over each CoverSpan range; a span that wraps is drawn as two pieces, from its start
     * to the right edge of its first line and from the left edge of its last line to its end.
     */
    private void drawCoverSpans(Canvas canvas) {
        CharSequence cs = getText();
        if (TextUtils.isEmpty(cs) || !(cs instanceof Spannable)) {
            return ;
        }
        Layout lay = getLayout();
        if (lay == null) return ;

        Spannable span = (Spannable) cs;
        CoverSpan[] spans = span.getSpans(0, span.length(), CoverSpan.class);
        if (spans == null || spans.length == 0) {
            return ;
        }

        for (CoverSpan sp : spans) {
            int start = span.getSpanStart(sp);
            int end = span.getSpanEnd(sp);

            int startLine = lay.getLineForOffset(start);
            int endLine = lay.getLineForOffset(end);
            if (startLine == endLine) {
                drawCoverLine(canvas, lay, startLine, start, end);
            } else {
                drawCoverLine(canvas, lay, startLine, start, -1);
                drawCoverLine(canvas, lay, endLine, -1, end);
            }
        }
    }

    /**
     * A start or end of -1 means use the line's edge. The box runs from baseline+textTop to
     * baseline+textBottom: with baseline 40, textTop -15 and textBottom 4 it spans 25 to 44, and
     * inset(-1,-1) widens it to 24 to 45 and by 1 pixel on each side.
     */
    private void drawCoverLine(Canvas canvas, Layout lay, int line, int start, int end) {
        float startX, endX;
        startX = start > -1 ? lay.getPrimaryHorizontal(start) : lay.getLineLeft(line);
        endX = end > -1 ? lay.getSecondaryHorizontal(end) : lay.getLineRight(line);
        int base = lay.getLineBaseline(line);
        int startY, endY;
        startY = base + textTop;
        endY = base + textBottom;

        coverRect.left = startX;
        coverRect.right = endX;
        coverRect.top = startY;
        coverRect.bottom = endY;
        coverRect.inset(-1, -1);

        canvas.drawRoundRect(coverRect, 2, 2, paint);
    }

    /**
     * Only the first call has effect: once selectBk exists later calls return, so the view keeps
     * the mode and highlight colors it was first given. Plain mode's text color is 0, which
     * SelectBk.updateDrawState treats as leave the text color as it is.
     */
    public void setSelectFlag(boolean flag) {
        if (selectBk != null) return ;

        this.selectFlag = flag;
        selectBk = flag ?
                new SelectBk(0xffff8200, 0xffffffff) :
                new SelectBk(0xff888888, 0x00000000);
    }

    /**
     * Any current highlight is removed whichever value is passed.
     */
    public void setTouchEnabled(boolean flag) {
        this.touchEnabled = flag;
        if (selectBk != null) {
            selectBk.removeFromText();
        }
    }

    public void setScoreColors(int highColor, int midColor, int lowColor) {
        this.highColor = highColor;
        this.midColor = midColor;
        this.lowColor = lowColor;
    }

    public void setTextData(String[] texts, String[] subTexts) {
        this.texts = texts;
        this.subTexts = subTexts;
    }

    public void setScore(int[] scores) {
        this.scores = scores;
    }

    /**
     * Scores above 69 give highColor, 50 to 69 midColor, 49 or less lowColor, or RGB_MASK when
     * isBG; an index outside scores counts as 0. E.g. 90 or 75 give highColor, 55 midColor, 40
     * with isBG RGB_MASK. With no scores the result is RGB_MASK or 0, and 0 leaves DicSpan's text
     * color unchanged.
     */
    public int getScoreColor(int index, boolean isBG) {
        if (scores != null) {
            int score = 0;
            if (index < scores.length && index > -1) {
                score = scores[index];
            }
            if (score > 84) {
                return highColor;
            } else if (score > 69) {
                return highColor;
            } else if (score > 49) {
                return midColor;
            } else {
                return isBG ? RGB_MASK : lowColor;
            }
        } else {
            return isBG ? RGB_MASK: 0;
        }
    }

    public void showKeywords(boolean isBG) {
        buildKeywords(isBG, true);
    }

    /**
     * Each word is appended with a trailing space and spanned without it: for {"hi","you"} the
     * text is "hi you " with spans 0..2 and 3..6. Words whose color is RGB_MASK get a CoverSpan,
     * the rest a clickable DicSpan, underlined when the word has a non-empty translation.
     */
    public void buildKeywords(boolean isBG, boolean addListener) {
        if (texts == null) return ;
        // Switches to keyword mode unless an earlier call already created the highlight span.
        setSelectFlag(true);

        SpannableStringBuilder sb = new SpannableStringBuilder();

        int lastIndex = 0;
        int nowIndex = 0;

        int color = 0;
        // The cover paint is only needed when isBG can produce CoverSpans, so it is built here on
        // first such use.
        if (isBG && paint == null) {
            initPaint();
        }

        for (int i=0; i<texts.length; i++) {
            sb.append(texts[i]).append(' ');
            nowIndex = sb.length();

            color = getScoreColor(i, isBG);
            if (color == RGB_MASK) {
                CoverSpan span = new CoverSpan(0xFF0000FF);
                sb.setSpan(span, lastIndex, nowIndex - 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                 DicSpan sp = new DicSpan(i, color, lastIndex, nowIndex - 1);
                 sp.setListener(dicListener).setUnderline(subTexts != null && !TextUtils.isEmpty(subTexts[i]));

                 sb.setSpan(sp, lastIndex, nowIndex - 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            lastIndex = nowIndex;
        }

        // Restores the previous highlight on the rebuilt text when its old range still fits inside
        // it.
        if (selectStart != -1 && selectEnd <= sb.length()) {
            sb.setSpan(selectBk, selectStart, selectEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(sb);
        // LinkMovementMethod is what delivers taps to DicSpan.onClick; without it those handlers
        // never run.
        if (addListener) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Plain mode: every word is colored by score, and only words with a translation become
     * clickable KeywordSpans.
     */
    public void showPlainText() {
        if (texts == null) return ;
        setSelectFlag(false);

        SpannableStringBuilder sb = new SpannableStringBuilder();

        int lastIndex = 0;
        int nowIndex = 0;

        boolean hasKey = false;

        for (int i=0; i<texts.length; i++) {
            sb.append(texts[i]).append(' ');
            nowIndex = sb.length();
            // applyWordSpan stays before the || so every word still gets its span after hasKey is
            // already true.
            hasKey = applyWordSpan(sb, i, lastIndex, nowIndex - 1) || hasKey;
            lastIndex = nowIndex;
        }
        setText(sb);
        // The movement method is removed when no word is clickable, so taps reach the TextView
        // unchanged.
        setMovementMethod(hasKey ? LinkMovementMethod.getInstance() : null);
    }

    /**
     * Thresholds differ from getScoreColor: mid starts above 59 here, so a score of 55 is midColor
     * there but lowColor here. key stays -1 when there are no scores; then a word without
     * translation gets no span and a word with one is drawn in midColor.
     */
    private boolean applyWordSpan(SpannableStringBuilder sb, int index, int start, int end) {
        int key = -1;
        if (scores != null) {
            int score = 0;
            if (index < scores.length && index > -1) {
                score = scores[index];
            }
            if (score > 84) {
                key = highColor;
            } else if (score > 69) {
                key = highColor;
            } else if (score > 59) {
                key = midColor;
            } else {
                key = lowColor;
            }
        } else {
            key = -1;
        }
        CharacterStyle span;
        boolean hasKey;

        if (subTexts[index] == null || subTexts[index].length() == 0) {
            span = key == -1 ? null : new ForegroundColorSpan(key);
            hasKey = false;
        } else {
            if (key == -1) key = midColor;
            span = new KeywordSpan(subTexts[index], start, end).setColor(key)
                    .setListener(keywordListener).setUnderline(underline);
            hasKey = true;
        }
        if (span != null) {
            sb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return hasKey;
    }

    /**
     * Clickable word in keyword mode; keeps its word index and character range so onClick can look
     * up the word and find the touched sub-word.
     */
    public class DicSpan extends ClickableSpan {
        private int color = 0xff000000;
        private boolean underline = false;
        private int index = 0;
        private int start = 0;
        private int end = 0;
        private OnDicListener listener = null;

        public DicSpan(int index, int color, int start, int end) {
            this.index = index;
            this.color = color;
            this.start = start;
            this.end = end;
        }

        public DicSpan setColor(int color) {
            this.color = color;
            return this;
        }

        public DicSpan setRange(int start, int end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public DicSpan setUnderline(boolean underline) {
            this.underline = underline;
            return this;
        }

        public DicSpan setListener(OnDicListener lis) {
            this.listener = lis;
            return this;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(underline);
            // A color of 0 means no score color, so the TextView's own text color stays.
            if (color != 0) {
                ds.setColor(color);
            }
        }

        /**
         * Runs on release through LinkMovementMethod, after onTouchEvent has saved selectedOffset
         * on the press.
         */
        @Override
        public void onClick(View view) {
            if (listener == null) {
                return;
            }
            String word = texts[index];
            String subText = subTexts != null ? subTexts[index] : null;

            String sWord;
            String sAll;
            String sSub;

            sAll = word;
            int bk = word.indexOf(' ');
            if (bk > -1) {
                // pick the space-separated part under the touched offset
                int off = selectedOffset - start;
                int find = bk;
                int newBk = -1;

                // Walks the spaces until the next one lies beyond the touched position. E.g. word
                // "New York" at start 10: a touch at offset 15 gives off 5, passes the space at 3
                // and finds none after, so sWord is "York"; a touch at 11 gives off 1, the loop
                // never runs, newBk stays -1 and sWord is "New".
                while (off >= find) {
                    newBk = find;
                    find = word.indexOf(' ', find + 1);
                    if (find <= -1) {
                        break;
                    }
                }
                if (find > -1) {
                    sWord = word.substring(newBk + 1, find);
                } else {
                    sWord = word.substring(newBk + 1);
                }
            } else {
                sWord = word;
            }
            // Strips the listed punctuation; if nothing is left the tap does nothing and no
            // highlight is set.
            sWord = sWord.replaceAll("[,.:;?!\"]", "");
            if (sWord.length() == 0) {
                return ;
            }
            sAll = sAll.replaceAll("[,.:;?!\"]", "");
            Spannable span = (Spannable) ((TextView) view).getText();

            // Highlights the whole span, not only the sub-word.
            selectSpan(span, this);
            // The whole phrase is passed only when a translation exists, and selectBk goes out as
            // a Closeable so the listener can clear the highlight.
            sSub = subText == null ? null : sAll;
            listener.onDicSelected(sWord, sSub, subText, selectBk);
        }
    }

    /**
     * close() lets a listener remove the highlight without holding a reference to the view.
     */
    private class SelectBk extends BackgroundColorSpan implements Closeable {
        private int textColor = 0;
        private int bgColor = 0;
        public SelectBk(int bgColor, int textColor) {
            super(bgColor);
            this.textColor = textColor;
            this.bgColor = bgColor;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // A text color of 0 keeps the color set by the word's own span.
            if (textColor != 0) {
                ds.setColor(textColor);
            }
            ds.bgColor = bgColor;
        }

        @Override
        public void close() throws IOException {
            removeFromText();
        }

        /**
         * Returns at once when no highlight is recorded; selectStart is cleared before the span is
         * removed, so a second call does nothing.
         */
        public void removeFromText() {
            if (selectStart == -1) return ;

            selectStart = -1;
            CharSequence cs = getText();
            if (TextUtils.isEmpty(cs) || !(cs instanceof Spannable)) {
                return ;
            }
            Spannable span = (Spannable) cs;
            span.removeSpan(this);
        }
    }

    /**
     * Clickable word in plain mode that reports its translation together with the word's on-screen
     * box.
     */
    public class KeywordSpan extends ClickableSpan {
        private int color = 0xff000000;
        private String word = null;
        private int start = 0;
        private int end = 0;
        private boolean underline = true;
        private OnKeywordListener listener = null;

        public KeywordSpan(String word, int start, int end) {
            this.word = word;
            this.start = start;
            this.end = end;
        }

        public KeywordSpan setColor(int color) {
            this.color = color;
            return this;
        }

        public KeywordSpan setWord(String word) {
            this.word = word;
            return this;
        }

        public KeywordSpan setRange(int start, int end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public KeywordSpan setUnderline(boolean underline) {
            this.underline = underline;
            return this;
        }

        public KeywordSpan setListener(OnKeywordListener lis) {
            this.listener = lis;
            return this;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Unlike DicSpan, the color is always applied, so the word takes the score color or
            // midColor.
            ds.setColor(color);
            ds.setUnderlineText(underline);
        }

        /**
         * Builds the word's box in window coordinates: first from the text layout, then shifted by
         * the total padding, by the offset of the visible part of the view and by the view's
         * position in the window.
         */
        @Override
        public void onClick(View view) {
            if (listener == null || word == null) {
                return ;
            }
            Layout lay = ((TextView) view).getLayout();

            Rect rect = new Rect();

            int startLine = lay.getLineForOffset(start);
            lay.getLineBounds(startLine, rect);

            int startX, endX, startY, endY;
            startX = (int) lay.getPrimaryHorizontal(start);

            int endLine = lay.getLineForOffset(end);
            // A wrapped word is measured on one line only: its first line, from the start to the
            // line's right bound, when the press was on that line, otherwise its last line from
            // the left bound to the end.
            if (startLine == endLine) {
                endX = (int) lay.getSecondaryHorizontal(end);
            } else if (selectedLine == startLine) {
                endX = rect.right;
            } else {
                lay.getLineBounds(endLine, rect);
                startX = rect.left;
                endX = (int) lay.getSecondaryHorizontal(end);
            }
            // rect still holds the bounds of the chosen line, so top and bottom come from it.
            startY = rect.top;
            endY =  rect.top;
            endY += (rect.bottom - rect.top);
            // layout coordinates to view coordinates
            int padLeft = ((TextView) view).getTotalPaddingLeft();
            int padTop = ((TextView) view).getTotalPaddingTop();
            startX += padLeft;
            endX += padLeft;
            startY += padTop;
            endY += padTop;

            // view-relative coordinates
            view.getLocalVisibleRect(rect);
            // A nonzero local visible origin means part of the view is scrolled or clipped away;
            // subtracting it makes the box relative to the visible part, which
            // getGlobalVisibleRect then places in the window.
            if (rect.left != 0) {
                startX -= rect.left;
                endX -= rect.left;
            }
            if (rect.top != 0) {
                startY -= rect.top;
                endY -= rect.top;
            }

            // window-relative coordinates
            view.getGlobalVisibleRect(rect);

            if (rect.left != 0) {
                startX += rect.left;
                endX += rect.left;
            }
            if (rect.top != 0) {
                startY += rect.top;
                endY += rect.top;
            }

            rect.set(startX, startY, endX, endY);
            listener.onKeywordClicked(view, rect, word);
        }
    }

    /**
     * Marker span: it colors its text, and drawCoverSpans finds its range to paint the pattern
     * over it.
     */
    private static class CoverSpan extends ForegroundColorSpan {
        public CoverSpan(int color) {
            super(color);
        }
    }

    /**
     * Moves the shared highlight to the span's range; skipped when the span is not in the text or
     * already starts at selectStart, so a repeated tap does not re-add it.
     */
    private void selectSpan(Spannable sb, ClickableSpan span) {
        if (selectBk == null) return ;

        int start = sb.getSpanStart(span);
        int end = sb.getSpanEnd(span);
        if (start < 0 || end < start) return ;
        if (start == selectStart) return ;

        sb.removeSpan(selectBk);
        selectStart = start;
        selectEnd = end;
        sb.setSpan(selectBk, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Acts only after a press has hit a link, which set selectedLine; resets that marker and
     * removes the highlight.
     */
    public void clearSelection(Spannable sb) {
        if (selectBk == null) return ;
        if (selectedLine < 0)  {
            return ;
        }

        selectedLine = -1;
        if (selectBk != null) {
            selectBk.removeFromText();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled every event is declined, so it goes to the parent.
        if (!touchEnabled) {
            return false;
        }
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                CharSequence content = getText();
                if (!TextUtils.isEmpty(content)
                        && content instanceof Spannable) {
                    Layout lay = getLayout();

                    if (lay != null) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        try {
                            // Converts the touch into layout coordinates: padding removed, scroll
                            // added.
                            x -= getTotalPaddingLeft();
                            y -= getTotalPaddingTop();

                            x += getScrollX();
                            y += getScrollY();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int line = lay.getLineForVertical(y);
                        int off = lay.getOffsetForHorizontal(line, x);

                        Spannable buffer = (Spannable) content;

                        ClickableSpan [] links = buffer.getSpans(off, off, ClickableSpan.class);

                        // On a link the press position is saved for onClick, plain mode highlights
                        // at once, and true is returned so the rest of the gesture, and the click
                        // on release, reaches this view.
                        if (links.length != 0) {
                            selectedLine = line;
                            selectedOffset = off;

                            if (!selectFlag) {
                                selectSpan(buffer, links[0]);
                            }

                            super.onTouchEvent(event);
                            // Drops any text selection set by LinkMovementMethod, so none is drawn
                            // over the word.
                            Selection.removeSelection(buffer);
                            return true;
                        } else {
                            super.onTouchEvent(event);
                            Selection.removeSelection(buffer);
                            if (!selectFlag) {
                                clearSelection(buffer);
                            }

                            // Returning false for a press off any link gives up the gesture, so
                            // its later events go to the parent.
                            return false;
                        }
                    }
                }
                super.onTouchEvent(event);
                return false;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // super runs first so LinkMovementMethod fires the span's onClick before plain
                // mode clears the highlight below; plain mode thus shows the highlight only while
                // pressed.
                super.onTouchEvent(event);
                CharSequence content = getText();
                if (TextUtils.isEmpty(content) || !(content instanceof Spannable)) {
                    return false;
                }

                Spannable buffer = (Spannable) content;

                Selection.removeSelection(buffer);

                if (!selectFlag) {
                    clearSelection(buffer);
                }

                return false;
            }

            default:
                break;
        }

        super.onTouchEvent(event);
        return false;
    }

    /**
     * rect is in window coordinates, as built by KeywordSpan.onClick.
     */
    public interface OnKeywordListener {
        public void onKeywordClicked(View view, Rect rect, String word);
    }

    /**
     * word is the touched sub-word, plain the whole phrase (null without a translation), trans the
     * translation, and deal removes the highlight when closed.
     */
    public interface OnDicListener {
        public void onDicSelected(String word, String plain, String trans, Closeable deal);
    }

    public void reset() {

    }

    /**
     * Reads the measured size, so it must run after measuring or the guides are drawn in a
     * zero-size area; setting initialized is what lets drawGuides draw.
     */
    public void initView(Context context) {
        initialized = true;
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        linePaint = new Paint();
        linePaint.setStrokeWidth(DensityUtil.dpToPx(5.0f));
        linePaint.setTypeface(Typeface.DEFAULT_BOLD);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.yellow_f6ff00));

        fontMetrics = getPaint().getFontMetrics();
        invalidate();
    }

    private float viewWidth, viewHeight;
    private Paint.FontMetrics fontMetrics;
    private Paint linePaint;
    private Paint circlePaint;

    private int lineColor = Integer.MIN_VALUE;

    private boolean initialized;

    /**
     * Draws a dot at the centre of the padded area and horizontal lines at the centre and at the
     * centre offset by the font's top and bottom metrics, logging the bounds on every draw.
     */
    private void drawGuides(Canvas canvas) {
        if (!initialized) {
            return;
        }
        float startX = getPaddingLeft();
        float endX = viewWidth - getPaddingRight();
        float startY = getPaddingTop();
        float endY = viewHeight - getPaddingBottom();

        Logger.i("startX=" + startX + ", endX=" + endX + ", startY=" + startY + ", endY=" + endY);

        float centerY = (startY + endY) / 2f;
        float centerX = (startX + endX) / 2f;

        canvas.drawCircle(centerX, centerY, 10, circlePaint);

        float upLineY = centerY + fontMetrics.top;
        linePaint.setColor(lineColor);
        canvas.drawLine(startX, upLineY, endX, upLineY, linePaint);

        linePaint.setColor(lineColor);
        canvas.drawLine(startX, centerY, endX, centerY, linePaint);

        float downLineY = centerY + fontMetrics.bottom;
        linePaint.setColor(lineColor);
        canvas.drawLine(startX, downLineY, endX, downLineY, linePaint);

        // E.g. centerY 50, top -30, bottom 10: the metric midpoint is -10, 50 - (-10) = 60,
        // doubled to 120, plus 50 puts the line at 170.
        float up2LineY = (centerY - (fontMetrics.top + (fontMetrics.bottom - fontMetrics.top) / 2f)) * 2f + centerY;
        linePaint.setColor(lineColor);
        canvas.drawLine(startX, up2LineY, endX, up2LineY, linePaint);

    }
}
