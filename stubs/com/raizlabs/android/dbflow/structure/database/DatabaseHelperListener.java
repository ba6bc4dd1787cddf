// Stand-in for DBFlow's DatabaseHelperListener (DBFlow is not served by a Maven registry): only
// the type is used; the app passes no listener.
package com.raizlabs.android.dbflow.structure.database;

public interface DatabaseHelperListener {
}
