/*
 * Declares an empty public class with no members or behaviour.
 */
package app.sesame;

public class PlaceholderStub {}
