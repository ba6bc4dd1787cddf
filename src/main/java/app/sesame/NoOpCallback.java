package app.sesame;

/* 
 * An empty implementation of {@link SnackbarManager.Callback2}
 */
class NoOpCallback implements SnackbarManager.Callback2 {
}
