/*
 * Opens the SQLite file named after a DBFlow database definition, and has the Database build its
 * tables both when the file is first created and when its version changes.
 */
package app.sesame;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseHelperListener;
import com.raizlabs.android.dbflow.structure.database.OpenHelper;

/**
 * Opens a Database's SQLite file and creates its tables.
 */
public class CipherOpenHelper extends SQLiteOpenHelper implements OpenHelper {
    private final Database database;

    public CipherOpenHelper(DatabaseDefinition definition, DatabaseHelperListener listener) {
        // The file name is the definition's name plus ".db", and its version decides whether
        // onCreate or onUpgrade runs; null selects the default cursor factory.
        super(FlowManager.getContext(), definition.getDatabaseName() + ".db", null,
                definition.getDatabaseVersion());
        // The cast requires the definition to be a Database; any other definition throws
        // ClassCastException here.
        this.database = (Database) definition;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        database.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade runs the same table creation as onCreate; no table is dropped here.
        database.createTables(db);
    }
}
