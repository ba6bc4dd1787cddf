package app.sesame;

/**
 * Message handling on API 18 and later.
 */
final class ApiHandlerImpl implements HandlerImpl {
}
