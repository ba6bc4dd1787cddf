/*
 * Builds one UPDATE on the model's table from setGroup's assignments, filtered by whereGroup when
 * that is set, and runs it on the given database when migrate is called. A subclass has to fill
 * setGroup before migrate runs.
 */
package app.sesame;

import android.database.sqlite.SQLiteDatabase;

/**
 * Sets columns of a model's table (setGroup) in the rows that match whereGroup.
 */
public abstract class UpdateMigration<T> extends MigrationBase<T> {
    protected WhereClause setGroup;
    protected WhereClause whereGroup;

    protected UpdateMigration(Class<T> table) {
        super(table);
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        onPreMigrate();
        SetClause<T> set = new SetClause<>(new UpdateQuery<>(table), table);
        // The assignments are copied into the SetClause's own group, so setGroup itself is left as
        // it was.
        set.conditionGroup.conditions.addAll(setGroup.conditions);
        // whereGroup is optional; when it is null, the executor is built with no condition group.
        QueryExecutor<T> update = whereGroup == null ? new QueryExecutor<>(set) : new QueryExecutor<>(set, whereGroup);
        update.executeOn(database);
    }
}
