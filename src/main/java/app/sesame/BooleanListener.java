package app.sesame;

/**
 * Hears a yes-or-no result.
 */
interface BooleanListener {
    void onResult(boolean result);
}
