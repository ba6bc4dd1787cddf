package app.sesame;

/**
 * Marks a screen that stays usable on an app older than the server's minimum version, so the
 * update dialog is not shown over it.
 */
public interface LegacyActivity {
}
