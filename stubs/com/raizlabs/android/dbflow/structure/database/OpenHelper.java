// Stand-in for DBFlow's OpenHelper (DBFlow is not served by a Maven registry): gives the opened
// database.
package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteDatabase;

public interface OpenHelper {
    SQLiteDatabase getDatabase();
}
