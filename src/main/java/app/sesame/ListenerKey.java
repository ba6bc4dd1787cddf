/*
 * Serves as a lookup key for a listener. Two keys are equal only when they hold the very same
 * listener object and equal names. The name must not be null, because equals and hashCode both
 * call methods on it.
 */
package app.sesame;

/**
 * Identifies a registered listener by the listener object and a name.
 */
public final class ListenerKey<L> {
    private final L listener;
    private final String name;

    ListenerKey(L listener, String name) {
        this.listener = listener;
        this.name = name;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ListenerKey)) {
            return false;
        }
        ListenerKey<?> key = (ListenerKey<?>) other;
        return this.listener == key.listener && this.name.equals(key.name);
    }

    @Override
    public final int hashCode() {
        // Uses the identity hash of the listener to match the identity comparison in equals. This
        // way, listeners that override equals or hashCode still map by instance.
        return System.identityHashCode(this.listener) * 31 + this.name.hashCode();
    }
}
