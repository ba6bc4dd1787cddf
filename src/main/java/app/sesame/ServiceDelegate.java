package app.sesame;

/**
 * The side of a service connection that hears back from it.
 */
public abstract class ServiceDelegate {
    /** Hears the results a custom tabs session reports. */
    public interface ResultCallback {
    }
}
