/*
 * Empty package-private class with no members or behaviour.
 */
package app.sesame;

final class Placeholder {
}
