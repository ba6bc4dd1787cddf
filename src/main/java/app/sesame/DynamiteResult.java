package app.sesame;

/**
 * The versions a module policy saw and its choice: 0 none, -1 the local copy, 1 the remote one.
 */
public final class DynamiteResult {
    public int localVersion;
    public int remoteVersion;
    public int selection;
}
