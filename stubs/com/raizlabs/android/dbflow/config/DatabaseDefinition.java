// Stand-in for DBFlow's DatabaseDefinition (DBFlow is not served by a Maven registry): one
// database, its open helper and the adapter object of each model class it stores.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.database.OpenHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class DatabaseDefinition {
    final Map<Class<?>, Object> adapters = new HashMap<>();
    OpenHelper openHelper;

    protected void addAdapter(Class<?> modelClass, Object adapter) {
        adapters.put(modelClass, adapter);
    }

    public OpenHelper getHelper() {
        return openHelper;
    }

    public abstract String getDatabaseName();

    public abstract int getDatabaseVersion();
}
