package app.sesame;

/**
 * Message handling before API 18.
 */
final class FallbackHandlerImpl implements HandlerImpl {
}
