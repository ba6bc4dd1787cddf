/*
 * Empty final class; its only role is to implement Marker2.
 */
package app.sesame;

public final class ParcelHolder implements Marker2 {
}
