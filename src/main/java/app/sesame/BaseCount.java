package app.sesame;

/**
 * Base of the count results.
 */
public abstract class BaseCount {
}
