/*
 * Pairs a fixed key with a value. The Plain and Secure subclasses add no behaviour, so only their
 * type tells them apart.
 */
package app.sesame;

public abstract class NamedValue {
    public final String key;
    public final String value;

    public NamedValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static final class Plain extends NamedValue {
        public Plain(String key, String value) { super(key, value); }
    }

    public static final class Secure extends NamedValue {
        public Secure(String key, String value) { super(key, value); }
    }
}
