package app.sesame;

/**
 * Marks an activity that hosts the lock-position screen and shows its back button.
 */
public interface GatewayHost {
}
