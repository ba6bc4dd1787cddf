package app.sesame;

final public class ObjectHelper {
    /**
     * Wraps the given object into a ObjectWrapper.
     * @param value the value to wrap
     * @return the ObjectWrapper instance
     */
    public static ObjectWrapper wrapObject(Object value) {
        return new ObjectWrapper(value);
    }

    /**
     * Compares two potentially null references.
     * @param a the first reference
     * @param b the second reference
     * @return true if both references are null or equal, false otherwise
     */
    public static boolean safeEquals(Object a, Object b) {
        // The identity check covers two nulls; equals runs only on a non-null a, so b may be null.
        return a == b || (a != null && a.equals(b));
    }
}
