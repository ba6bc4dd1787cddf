/*
 * Defines the app database, named "AppDatabase" at version 1, and registers its eight tables in
 * the constructor.
 */
package app.sesame;

/**
 * The app's database and its tables.
 */
public final class AppDatabase extends Database {

    public AppDatabase() {
        // The holder is given only to the device table; the other tables get the database alone.
        DatabaseHolder holder = new DatabaseHolder();
        addTable(new DeviceDataTable(holder, this));
        addTable(new UserDataEntityInfo(this));
        addTable(new GatewayDataEntityInfo(this));
        addTable(new PromotionDataTable(this));
        addTable(new SesameNotificationInfo(this));
        addTable(new ProfileDataTable(this));
        addTable(new DeviceActionLogTable(this));
        addTable(new XmppVCardColumns(this));
    }

    @Override
    public String getDatabaseName() {
        return "AppDatabase";
    }

    @Override
    public int getDatabaseVersion() {
        return 1;
    }
}
