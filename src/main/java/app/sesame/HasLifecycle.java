package app.sesame;

/**
 * Single accessor. LifecycleHolder extends it with registry access.
 */
public interface HasLifecycle {
    Lifecycle getLifecycle();
}
