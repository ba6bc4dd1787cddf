package app.sesame;

/**
 * A stream that counts what is written for the task set last.
 */
public interface KeySetter {
    void setKey(SnackbarTask key);
}
