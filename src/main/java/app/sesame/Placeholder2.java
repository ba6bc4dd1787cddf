/*
 * Declares an empty package-private final class with no members.
 */
package app.sesame;

final class Placeholder2 {
}
