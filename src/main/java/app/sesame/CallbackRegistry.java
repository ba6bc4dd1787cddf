/*
 * Abstract callback type whose subclasses receive integer state values through onStateChanged.
 */
package app.sesame;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class CallbackRegistry {
    private static final Map<Object, CallbackRegistry> instances = new WeakHashMap<>();
    private static final Object lock = new Object();

    public abstract void onStateChanged(int state);
}
