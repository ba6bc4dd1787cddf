package app.sesame;

/**
 * Single abstract method, so a lambda or method reference can implement it within app.sesame.
 */
interface ResultCallback7 {
    void onResult(ResultHolder result);
}
