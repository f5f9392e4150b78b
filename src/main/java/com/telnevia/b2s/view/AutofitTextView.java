package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view for android that scales down its text size to fit its box.
 */
public class AutofitTextView extends TextView implements AutoFitTextHelper.TextSizeListener {


    /**
     * Helper for sizing text.
     */
    private AutoFitTextHelper helper;


    /**
     * Fits text through AutoFitTextHelper and forwards size and line settings to it.
     */
    public AutofitTextView(Context context) {
        super(context);
        initHelper(context, null, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper(context, attrs, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper(context, attrs, defStyle);
    }

    /**
     * Setters called during TextView construction run before helper is assigned, hence the null
     * checks in the overrides.
     */
    private void initHelper(Context context, AttributeSet attrs, int defStyle) {
        helper = AutoFitTextHelper.of(this, attrs, defStyle)
                .addSizeListener(this);
    }

    /**
     * This view registers itself as a size listener, but a size change needs no action here.
     */
    @Override
    public void onTextSizeChange(float textSize, float oldTextSize) {
        // Intentionally empty.
    }

    /**
     * The helper receives every explicit size as well, so the view and helper stay in step.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        if (helper != null) {
            helper.setTextSize(unit, size);
        }
    }

    @Override
    public void setLines(int lines) {
        // setLines is forwarded as a max-lines limit, so the helper sees the same limit whichever
        // setter is used.
        super.setLines(lines);

        if (helper != null) {
            helper.setMaxLines(lines);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);

        if (helper != null) {
            helper.setMaxLines(maxLines);
        }
    }

    public AutoFitTextHelper getAutofitHelper() {
        return helper;
    }

    /**
     * These delegates assume helper is set, which holds once any constructor has returned.
     */
    public boolean isSizeToFit() {
        return helper.isEnabled();
    }

    /**
     * Enables automatic fitting of the text size.
     */
    public void enableSizeToFit() {
        setSizeToFit(true);
    }

    /**
     * Sets whether or not the text size should be automatically fitted.
     */
    public void setSizeToFit(boolean sizeToFit) {
        helper.setEnabled(sizeToFit);
    }

    public float getMaxTextSize() {
        return helper.getMaxTextSize();
    }

    /**
     * Sets the maximum text size.
     */
    public void setMaxTextSize(float size) {
        helper.setMaxTextSizeSp(size);
    }

    /**
     * Sets the maximum text size in units specified by the unit parameter.
     */
    public void setRawTextSize(int unit, float size) {
        // Despite its name, this sets the maximum size, in the given unit. setMaxTextSize always
        // uses SP.
        helper.setMaxTextSize(unit, size);
    }

    public float getMinTextSize() {
        return helper.getMinTextSize();
    }

    /**
     * Sets the minimum text size in SP units.
     */
    public void setMinTextSize(int minTextSize) {
        helper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, minTextSize);
    }
    /**
     * This sets the minimum size in the given unit. setMinTextSize fixes the unit to SP and takes
     * whole numbers only.
     */
    public void setRawTextSizeUnit(int unit,float minTextSize) {
        helper.setMinTextSize(unit, minTextSize);
    }

    public float getPrecision() {
        return helper.getPrecision();
    }

    /**
     * Sets the precision for resizing text.
     */
    public void setPrecision(float precision) {
        helper.setPrecision(precision);
    }
}
