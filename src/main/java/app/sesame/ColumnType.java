package app.sesame;

/**
 * SQLite column types.
 */
public enum ColumnType {
    TEXT,
    INTEGER,
    REAL
}
