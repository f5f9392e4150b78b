/*
 * Holds one object reference that can be swapped, cleared, or closed when it is Closeable.
 */
package ext.cache;

import java.io.Closeable;
import java.io.IOException;

public class ValueHolder implements Closeable {

    public Object value = null;


    public ValueHolder() {
    }

    public ValueHolder(Object value) {
        this.value = value;
    }

    /**
     * Returns the old value so the caller can close or reuse it.
     */
    public Object swapValue(Object nv) {
        Object ov = value;
        value = nv;
        return ov;
    }

    public void clearValue() {
        value = null;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void close() throws IOException {
        if (value == null) return;
        if (value instanceof Closeable) {
            Closeable closable = (Closeable) value;
            // The field is cleared before closing, so a repeat or re-entrant close sees null, and
            // the holder stays empty even if close throws.
            value = null;
            closable.close();
        } else {
            value = null;
        }
    }

    public String describe() {
        // Uses the holder's hashCode, not the value's.
        return value != null ? (value.getClass().getName() + "@" + this.hashCode()) : "null@null";
    }

    public int identityHash() {
        return this.hashCode();
    }

    @Override
    protected void finalize() throws Throwable {
        // Only drops the reference; the value is not closed.
        clearValue();
        super.finalize();
    }

}
