/*
 * Base callback whose onEvent hook does nothing until a subclass overrides it.
 */
package app.sesame;

public abstract class AbstractCallback {
    public void onEvent() {
    }
}
