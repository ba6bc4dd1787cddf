/*
 * Each model class gets a subclass that supplies its SQL strings and binding code, and this base
 * class turns them into writes. insert, update and delete each compile their own statement on the
 * writable database. Each then lets the subclass bind the model through an SqlStatement wrapper,
 * executes the statement and closes it. save chooses between update and insert by asking the
 * subclass whether the model's row exists.
 */
package app.sesame;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Maps one model class to its table: the table's SQL, how a model's values are bound to it and
 * read back from a cursor. save, insert, update and delete run on the table's database.
 */
public abstract class EntityInfo<T> implements InsertAdapter<T>, UpdateAdapter<T>, DeleteAdapter<T> {
    private final Database database;

    protected EntityInfo(Database database) {
        this.database = database;
    }

    @SuppressWarnings("unchecked")
    static <T> EntityInfo<T> forClass(Class<T> modelClass) {
        // Returns the adapter DBFlow's FlowManager holds for the model class. The cast is
        // unchecked, so the compiler cannot confirm that the adapter handles T.
        return (EntityInfo<T>) FlowManager.getInstanceAdapter(modelClass);
    }

    public abstract Class<T> getEntityClass();

    public abstract String getTableName();

    public abstract T createEntity();

    public abstract String getInsertSql();

    public abstract String getUpdateSql();

    public abstract String getDeleteSql();

    public abstract String getCreateTableSql();

    public abstract void bindToInsertStatement(SqlStatement statement, T model);

    public abstract void bindToUpdateStatement(SqlStatement statement, T model);

    public abstract void bindToDeleteStatement(SqlStatement statement, T model);

    public abstract void bindContentValues(ContentValues values, T model);

    public abstract void readFromCursor(CursorHolder cursor, T model);

    public abstract boolean exists(T model, QueryState state);

    public abstract WhereClause primaryKeyQuery(T model);

    /**
     * Every write below gets its database through this method, so all of them run on the Database
     * given at construction.
     */
    SQLiteDatabase getWritableDatabase() {
        return database.getWritableDatabase();
    }

    /**
     * Updates the model's row when one with its key exists, else inserts it.
     */
    public synchronized void save(T model) {
        // The existence check gets a fresh QueryState on the same writable database. Because the
        // method is synchronized, the check and the write it chooses are not interleaved with
        // another save on this instance.
        if (exists(model, new QueryState(getWritableDatabase()))) {
            update(model);
        } else {
            insert(model);
        }
    }

    @Override
    public void insert(T model) {
        // A new statement is compiled on each call and none is kept. The finally closes it even
        // when binding or executing throws.
        SQLiteStatement statement = getWritableDatabase().compileStatement(getInsertSql());
        try {
            bindToInsertStatement(new SqlStatement(statement), model);
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    @Override
    public void update(T model) {
        SQLiteStatement statement = getWritableDatabase().compileStatement(getUpdateSql());
        try {
            bindToUpdateStatement(new SqlStatement(statement), model);
            // The count of affected rows is not read, so a key that matches no row changes nothing
            // and raises nothing.
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    @Override
    public void delete(T model) {
        SQLiteStatement statement = getWritableDatabase().compileStatement(getDeleteSql());
        try {
            bindToDeleteStatement(new SqlStatement(statement), model);
            // As in update, a model whose key matches no row deletes nothing and no error is
            // raised.
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
