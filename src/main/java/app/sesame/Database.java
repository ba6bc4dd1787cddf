/*
 * Base for a DBFlow database definition that keeps its tables in the order they are added.
 * addTable also registers each table as the adapter for its entity class, and createTables runs
 * every table's create SQL on the SQLiteDatabase it is given.
 */
package app.sesame;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A database and the tables it holds.
 */
public abstract class Database extends DatabaseDefinition {
    private final List<EntityInfo<?>> tables = new ArrayList<>();

    protected void addTable(EntityInfo<?> table) {
        tables.add(table);
        addAdapter(table.getEntityClass(), table);
    }

    SQLiteDatabase getWritableDatabase() {
        return getHelper().getDatabase();
    }

    /**
     * Creates the tables that don't exist yet.
     */
    void createTables(SQLiteDatabase database) {
        for (EntityInfo<?> table : tables) {
            database.execSQL(table.getCreateTableSql());
        }
    }
}
