package app.sesame;

/**
 * The record of the calls an API manager has run; a call that succeeds is handed it.
 */
final class ApiResponse {
}
