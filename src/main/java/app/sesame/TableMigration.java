/*
 * Collects column definitions for one model's table and, when migrate runs, adds each one with its
 * own ALTER TABLE statement in the order they were added. addColumn has to be called before
 * migrate, because migrate only runs what the list holds at that moment.
 */
package app.sesame;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds columns to a model's table.
 */
public abstract class TableMigration<T> extends MigrationBase<T> {
    private final List<String> columns = new ArrayList<>();

    protected TableMigration(Class<T> table) {
        super(table);
    }

    protected void addColumn(ColumnType type, String name) {
        // Stored as a ready SQL fragment, with the type's name() as the SQL type: a TEXT type and
        // name note give `note` TEXT.
        columns.add("`" + name + "` " + type.name());
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        onPreMigrate();
        String tableName = EntityInfo.forClass(table).getTableName();
        for (String column : columns) {
            // SQLite's ALTER TABLE adds one column per statement, so each entry needs its own
            // statement.
            database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column);
        }
    }
}
