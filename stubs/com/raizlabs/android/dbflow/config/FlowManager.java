// Stand-in for DBFlow's FlowManager (DBFlow is not served by a Maven registry): opens the
// configured databases and finds the adapter object of a model class.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlowManager {
    private static Context context;
    private static final List<DatabaseDefinition> databases = new ArrayList<>();

    private FlowManager() {
    }

    /**
     * Builds only the databases listed in the config, by reflection on each class; DBFlow loads
     * its databases from its generated database holder.
     */
    public static synchronized void init(FlowConfig flowConfig) {
        context = flowConfig.context;
        databases.clear();
        for (DatabaseConfig config : flowConfig.databaseConfigs) {
            DatabaseDefinition definition;
            try {
                definition = (DatabaseDefinition) config.databaseClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create database " + config.databaseClass, e);
            }
            definition.openHelper = config.openHelperCreator.createHelper(definition, null);
            databases.add(definition);
        }
    }

    /**
     * Gives null before init, whereas DBFlow throws IllegalStateException here.
     */
    public static Context getContext() {
        return context;
    }

    public static synchronized Object getInstanceAdapter(Class<?> modelClass) {
        for (DatabaseDefinition definition : databases) {
            Object adapter = definition.adapters.get(modelClass);
            if (adapter != null) {
                return adapter;
            }
        }
        throw new IllegalArgumentException("No database stores " + modelClass.getName()
                + "; call FlowManager.init first");
    }
}
