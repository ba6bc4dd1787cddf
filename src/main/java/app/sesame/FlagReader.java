package app.sesame;

/**
 * Base of the readers of one flag type.
 */
public abstract class FlagReader<T> {
}
