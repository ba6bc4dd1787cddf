package app.sesame;

/**
 * A lock's command counter: the value signed into a peek, and the next value a command uses.
 */
public final class CounterState {
    public int currentCount;
    public int nextCount;
}
