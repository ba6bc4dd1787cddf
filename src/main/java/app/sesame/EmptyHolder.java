/*
 * Final class with no fields or methods, so it holds nothing.
 */
package app.sesame;

public final class EmptyHolder {

}
