package app.sesame;

/**
 * Marks a screen that needs the signed-in session; when the session is lost there, the user is
 * told and sent back to the start screen.
 */
public interface SessionActivity {
}
