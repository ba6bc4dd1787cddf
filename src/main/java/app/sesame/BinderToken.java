package app.sesame;

/**
 * Identifies a window by its token; equal tokens mean the same window.
 */
interface BinderToken {
}
