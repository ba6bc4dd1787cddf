/*
 * deliver receives the listener, and onFailure runs when delivery cannot happen.
 */
package app.sesame;

public interface Notifier<L> {
    void deliver(L l);

    void onFailure();
}
