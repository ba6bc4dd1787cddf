package app.sesame;

/**
 * A view taking part in nested scrolling.
 */
public interface NestedScrollBase {
}
