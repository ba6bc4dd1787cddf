package app.sesame;

/**
 * Version-specific view operations used by transitions.
 */
interface ViewUtilsApi {
}
