package app.sesame;

/**
 * Receives a CommandAction describing why a connection failed.
 */
public interface ConnectionListener2 {

    void onConnectionFailed(CommandAction connection);
}
