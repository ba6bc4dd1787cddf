package app.sesame;

/**
 * The message handling that suits the platform version.
 */
interface HandlerImpl {
}
