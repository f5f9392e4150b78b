package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.telnevia.b2s.R.styleable;

import java.util.ArrayList;

/**
 * A helper for auto-fitting text size in TextView widgets.
 * <p>
 * Assign an instance of this class with a {@code TextView} to active the feature. Clients
 * can set various options, like minimum size and other relevant parameters to customize the behavior.
 */
public class AutoFitTextHelper {
	
	/**
	 * Debug logging is off; TAG and DEBUG are not read anywhere in this class.
	 */
	private static final String TAG = "AutoFitTextHelper";
    private static final boolean DEBUG = false;
    private static final int DEFAULT_MIN_SP = 8; // sp

    /**
     * Default value for the increment precision for text size value in pixels.
     */
    private static final float DEFAULT_PRECISION = 0.5f;

    /**
     * Constructor with text view.
     */
    public static AutoFitTextHelper of(TextView textView) {
        // With no attributes the helper is enabled with the default minimum size and precision.
        return of(textView, null, 0);
    }

    /**
     * Constructor with text view and attributes.
     */
    public static AutoFitTextHelper of(TextView textView, AttributeSet attrs) {
        return of(textView, attrs, 0);
    }

    /**
     * Constructor with text view, attributes and style default.
     */
    public static AutoFitTextHelper of(TextView textView, AttributeSet attrs, int defStyle) {
        // The constructor fills in defaults, which act as fallbacks for any attribute left unset.
        AutoFitTextHelper helper = new AutoFitTextHelper(textView);
        boolean enabled = true;
        if (attrs != null) {
            final Context context = textView.getContext();

            // Cast to int because getDimensionPixelSize takes an int default; the value is already
            // in pixels.
            int minTextSize = (int) helper.getMinTextSize();
            float precision = helper.getPrecision();

            final TypedArray ta = context.obtainStyledAttributes(attrs,
                    styleable.AutofitTextView, defStyle, 0);

            // Attributes are read by index, so 0, 1 and 2 must match the order in
            // R.styleable.AutofitTextView.
            enabled = ta.getBoolean(2, true);
            minTextSize = ta.getDimensionPixelSize(0, minTextSize);
            precision = ta.getFloat(1, precision);

            // Recycle only after all reads; the TypedArray must not be used afterwards.
            ta.recycle();

            // COMPLEX_UNIT_PX keeps the pixel value from the attribute unscaled.
            helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize)
                    .setPrecision(precision);
        }

        // The field starts false, so passing true registers the listeners and fits once, while
        // false is a no-op.
        helper.setEnabled(enabled);

        return helper;
    }

    /**
     * TextWatcher instance.
     */
    private TextWatcher textWatcher = new AutoFitTextWatcher();

    /**
     * Listener instance.
     * Using Object type to maintain compatibility with <= 10 API levels
     */
    private Object layoutListener = null;

    /**
     * {@link TextView} instance.
     */
    private TextView textView;

    /**
     * TextPaint instance used to avoid garbage allocation.
     */
    private TextPaint textPaint;

    /**
     * Min text size allowed. Default value is set from {@code DEFAULT_MIN_SP} sp to pixels.
     */
    private float minTextSize;

    /**
     * Max text size allowed. Default value is {@code originalTextSize}
     */
    private float maxTextSize;

    /**
     * Original text size.
     */
    private float originalTextSize;

    /**
     * Max number of lines for the text to span.
     */
    private int maxLines;

    /**
     * Current AutoFitTextHelper state.
     */
    private boolean enabled;

    /**
     * Value for increment/decrement precision.
     */
    private float precision;

    /**
     * True only while autoFit sets the view's size, so setTextSize calls made during the fit do
     * not overwrite originalTextSize.
     */
    private boolean adjusting;

    /**
     * Created on the first addSizeListener call; stays null until then.
     */
    private ArrayList<TextSizeListener> sizeListeners;

    public interface TextSizeListener {
        void onTextSizeChange(float newSize, float oldSize);
    }
    
    /**
     * The view's text size and max lines are read once here; later changes on the view are not
     * seen unless passed in through the setters.
     */
    private AutoFitTextHelper(TextView textView) {
        final Context context = textView.getContext();
        final Resources resources = context.getResources();
        final float scaledDensity = resources.getDisplayMetrics().scaledDensity;

        this.textView = textView;
        this.textPaint = new TextPaint();
        setOriginalTextSizeInternal(textView.getTextSize());
        this.maxLines = getMaxLinesOf(textView);
        
        // Default minimum in pixels, e.g. scaledDensity 3.0 gives 3.0 * 8 = 24 px.
        this.minTextSize = scaledDensity * DEFAULT_MIN_SP;
        // The text cannot grow beyond the size the view started with unless setMaxTextSize is
        // called.
        this.maxTextSize = originalTextSize;
        this.precision = DEFAULT_PRECISION;
    }

    public AutoFitTextHelper addSizeListener(TextSizeListener listener) {
        if (sizeListeners == null) sizeListeners = new ArrayList<>();
        sizeListeners.add(listener);
        return this;
    }

    public AutoFitTextHelper removeSizeListener(TextSizeListener listener) {
        if (sizeListeners != null) sizeListeners.remove(listener);
        return this;
    }

    /**
     * Returns the current increment precision value in pixels.
     */
    public float getPrecision() {
        return precision;
    }

    /**
     * Sets the precision for the auto-fit operation.
     */
    public AutoFitTextHelper setPrecision(float precision) {
        // Refits only when the value changes; assigning the same precision does nothing.
        if (this.precision != precision) {
            this.precision = precision;
            refitText();
        }
        return this;
    }


    /**
     * Returns the minimum text size allowed in pixels.
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Sets the minimum text size allowed in sp.
     */
    public AutoFitTextHelper setMinTextSizeSp(float minTextSize) {
        return setMinTextSize(TypedValue.COMPLEX_UNIT_SP, minTextSize);
    }
    
    /**
     * Sets the minimum text size allowed using the specified unit and size.
     */
    public AutoFitTextHelper setMinTextSize(int unit, float size) {
        final Context context = textView.getContext();
        // Falls back to system display metrics when the view has no context.
        final Resources resources = context == null ? Resources.getSystem() : context
                .getResources();
        // Converted to pixels, e.g. 12 sp with scaledDensity 2.0 gives 24 px; an equal pixel value
        // skips the refit.
        setMinTextSizeInternal(TypedValue.applyDimension(unit, size,
                resources.getDisplayMetrics()));
        return this;
    }
    
    private void setMinTextSizeInternal(float minTextSize) {
        if (minTextSize != this.minTextSize) {
            this.minTextSize = minTextSize;
            refitText();
        }
    }
    
    /**
     * Returns the maximum text size allowed in pixels.
     */
    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * Sets the maximum text size allowed in sp.
     */
    public AutoFitTextHelper setMaxTextSizeSp(float maxTextSize) {
        return setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
    }

    /**
     * Sets the maximum text size allowed using the specified unit and size.
     */
    public AutoFitTextHelper setMaxTextSize(int unit, float size) {
        final Context context = textView.getContext();
        final Resources resources = context == null ? Resources.getSystem() : context
                .getResources();
        setMaxTextSizeInternal(TypedValue.applyDimension(unit, size,
                resources.getDisplayMetrics()));
        return this;
    }

    private void setMaxTextSizeInternal(float maxTextSize) {
        if (maxTextSize != this.maxTextSize) {
            this.maxTextSize = maxTextSize;
            refitText();
        }
    }

    /**
     * Returns the maximum number of lines.
     */
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Sets the maximum number of lines for text to span.
     */
    public AutoFitTextHelper setMaxLines(int maxLines) {
        if (this.maxLines != maxLines) {
            this.maxLines = maxLines;
            refitText();
        }
        return this;
    }

    /**
     * Returns whether is enabled or not.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether this AutoFitTextHelper is enabled or not.
     */
    public AutoFitTextHelper setEnabled(boolean enabled) {
        // Guarded so repeated calls with the same value never register the listeners twice.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                textView.addTextChangedListener(textWatcher);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The listener is created once and reused, so the removal below finds the same
                    // instance.
                    if (layoutListener == null) {
                        layoutListener = new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4,
                                                       int i5, int i6, int i7) {
                                refitText();
                            }
                        };
                    }
                    textView.addOnLayoutChangeListener((View.OnLayoutChangeListener) layoutListener);
                }
                // If the view has no width yet, autoFit returns early and the layout listener
                // refits once layout happens.
                refitText();
            } else {
                textView.removeTextChangedListener(textWatcher);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && layoutListener != null) {
                    textView.removeOnLayoutChangeListener((View.OnLayoutChangeListener) layoutListener);
                }
                // Disabling restores the size the view had before fitting.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            }
        }
        return this;
    }

    /**
     * Returns the original text size.
     */
    public float getOriginalTextSize() {
        return originalTextSize;
    }

    /**
     * Sets the original text size, in pixels to use this as maximum value for auto-fit.
     */
    public void setOriginalTextSize(float originalTextSize) {
        // The value is passed as PX, so it is used unscaled and becomes the auto-fit maximum.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        if (!adjusting) setMaxTextSizeInternal(this.originalTextSize);
    }

    public void setTextSize(int unit, float size) {
        // Ignored while a fit is running, so the size chosen by autoFit is not taken as the new
        // original.
        if (adjusting) return;

        final Context context = textView.getContext();
        final Resources resources = context == null ? Resources.getSystem() : context
                .getResources();
        // Only the stored original size changes; maxTextSize and the view's current size are left
        // as they are.
        setOriginalTextSizeInternal(TypedValue.applyDimension(unit, size,
                resources.getDisplayMetrics()));
    }

    private void setOriginalTextSizeInternal(float originalTextSize) {
        if (this.originalTextSize != originalTextSize) {
            this.originalTextSize = originalTextSize;
        }
    }

    /**
     * Listeners are notified only when the fit actually changed the view's size.
     */
    private void refitText() {
        final float oldSize = textView.getTextSize();
        adjusting = true;
        autoFit(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);
        adjusting = false;
        float newSize = textView.getTextSize();
        if (newSize != oldSize) notifySizeListeners(newSize, oldSize);
    }

    private void notifySizeListeners(float newSize, float oldSize) {
        if (sizeListeners == null) return;
        for (TextSizeListener listener : sizeListeners) {
            listener.onTextSizeChange(newSize, oldSize);
        }
    }

    /**
     * Re-sizes the textSize of the TextView so that the text fits within the bounds of the View.
     *
     */
    private static void autoFit(TextView textView, TextPaint textPaint, float minTextSize,
                                float maxTextSize, int maxLines, float precision) {
        // -1 (no max lines known) and Integer.MAX_VALUE (unlimited lines) leave the size
        // unchanged.
        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            return; // Will not fix auto-size with infinity value.
        }

        final int targetWidth = textView.getWidth() - textView.getPaddingLeft()
                - textView.getPaddingRight();

        if (targetWidth <= 0) {
            return; // Will not fix auto-size with zero value, the view haven't been layout yet.
        }

        CharSequence text = textView.getText();
        // Measure the text as displayed, e.g. after a single-line transformation replaces line
        // breaks.
        final TransformationMethod method = textView.getTransformationMethod();

        if (method != null) {
            text = method.getTransformation(text, textView);
        }

        final Context context = textView.getContext();
        Resources resources = Resources.getSystem();
        DisplayMetrics displayMetrics;

        if (context != null) {
            resources = context.getResources();
        }

        displayMetrics = resources.getDisplayMetrics();

        // Measuring uses a copy, so the view's own paint keeps its size until the final
        // setTextSize.
        textPaint.set(textView.getPaint()); // step 1: keep the text attributes from the original textPaint.

        textPaint.setTextSize(maxTextSize); // step 2: start measuring at the maximum text size.

        // Single-line text is checked by width, because a StaticLayout would wrap it and hide the
        // overflow; multi-line text is checked by line count.
        if ((maxLines == 1 && textPaint.measureText(text, 0, text.length()) > targetWidth)
                || lineCountAt(text, textPaint, maxTextSize, targetWidth, displayMetrics) > maxLines) {
            // The search runs between 0 and the maximum, so the result never exceeds maxTextSize.
            maxTextSize = binarySearchSize(text, textPaint, targetWidth, maxLines, 0, maxTextSize,
                    precision, displayMetrics);
        }

        // The minimum wins over the fit, so text can still overflow at the minimum size.
        if ((maxTextSize < minTextSize)) {
            maxTextSize = minTextSize;
        }

        // step 3: resize the textPaint and set the result into textView.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    /**
     * Uses binary search to effectively fit {@code text} into a {@link android.widget.TextView}'s width
     *
     * @return the largest text size that fits within the TextView's width
     * given a range (low - high).
     */
    private static float binarySearchSize(CharSequence text, TextPaint textPaint,
                                          float targetWidth, int maxLines, float low,
                                          float high, float precision, DisplayMetrics displayMetrics) {
        // E.g. low 0 and high 40 give mid 20; COMPLEX_UNIT_PX leaves mid unchanged, so sizes stay
        // in pixels.
        float mid = (low + high) / 2.0f;
        int lineCount = 1;
        StaticLayout layout = null;

        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));

        // For a single line, lineCount stays 1 and only the width check below applies.
        if (maxLines != 1) {
            layout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, true);

            lineCount = layout.getLineCount();
        }

        // Returning low gives the largest size already found to fit, or 0 if none did.
        if (lineCount > maxLines) {
            // The text spans over more lines than required, so reduce the text.
            return (high - low) < precision ? low : binarySearchSize(text, textPaint, targetWidth,
                    maxLines, low, mid, precision, displayMetrics);
        } else if (lineCount < maxLines) {
            return binarySearchSize(text, textPaint, targetWidth, maxLines, mid, high, precision,
                    displayMetrics);
        } else {
            // Maximum number of lines achieved, verify if the text fits the layout.
            float maxLineWidth = 0f;

            // A single line is measured without wrapping, since no layout was built for it.
            if (maxLines == 1) {
                maxLineWidth = textPaint.measureText(text, 0, text.length());
            } else  {
                for (int i = 0; i < lineCount; i++) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }

            if ((high - low) < precision) return low; // precision reached
            else if (maxLineWidth > targetWidth) return binarySearchSize(text, textPaint,
                    targetWidth, maxLines, low, mid, precision, displayMetrics); // width overflow
            else if (maxLineWidth < targetWidth) return binarySearchSize(text, textPaint,
                    targetWidth, maxLines, mid, high, precision, displayMetrics); // room left, try larger
            else return mid; // just right
        }
    }

    /**
     * Returns the number of lines when using {@code textSize} for the text size.
     */
    private static int lineCountAt(CharSequence text, TextPaint textPaint, float maxTextSize,
                                   float targetWidth, DisplayMetrics displayMetrics) {
        // Uses the same layout parameters as binarySearchSize, so both count lines the same way.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                maxTextSize, displayMetrics));
        return new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, true).getLineCount();
    }

    /**
     * Returns the maximum number of lines of {@code textView}.
     * {@link android.widget.TextView#getMaxLines} is available since Build.VERSION_CODES#JELLY_BEAN,
     * so on earlier versions -1 is returned unless the view is single-line.
     */
    private static int getMaxLinesOf(TextView textView) {
        boolean isAboveOrEqualsJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

        // A single-line transformation means one line on every API level.
        if (textView.getTransformationMethod() != null && textView.getTransformationMethod()
                instanceof SingleLineTransformationMethod) {
            return 1;
        } else {
            // -1 makes autoFit skip fitting, since it rejects maxLines <= 0.
            return isAboveOrEqualsJellyBean ? textView.getMaxLines() : -1;
        }
    }
    
    /**
     * Refits the text whenever it changes.
     */
    private class AutoFitTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Refits on every text change, including text set from code.
            refitText();
        }
    }
}
