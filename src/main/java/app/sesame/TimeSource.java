/*
 * Exposes a time reading as a single long returned by getTime.
 */
package app.sesame;

public interface TimeSource {
    long getTime();
}
