/*
 * Holds a timed segment; the getters format from and end to three decimals.
 */
package com.telnevia.b2s.bean.picbooks;

public class PicBookRecBean {
    public int ms;
    public float end;
    public float from;

    public String getFrom() {
        // Uses the default locale, so 1.5f gives "1.500", or "1,500" in comma-decimal locales.
        return String.format("%.3f", from);
    }

    public String getEnd() {
        return String.format("%.3f", end);
    }
}
