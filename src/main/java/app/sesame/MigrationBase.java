package app.sesame;

import android.database.sqlite.SQLiteDatabase;

/**
 * A change to the table of one model class. onPreMigrate sets it up; migrate runs it.
 */
public abstract class MigrationBase<T> {
    protected final Class<T> table;

    protected MigrationBase(Class<T> table) {
        this.table = table;
    }

    public abstract void onPreMigrate();

    public abstract void migrate(SQLiteDatabase database);
}
